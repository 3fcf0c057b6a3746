/*
 * Runs a sound settings menu and plays sound effects and looping music from bundled audio
 * resources. updateMenu sets up the menu on its first call, while soundIndex is negative: it
 * probes MIDI support, loads the saved "sound" choice and paints the background. Later calls draw
 * the options and handle keys, and confirming saves the choice. playTrack and playMusic both read
 * soundIndex, so effects play only when it is 1 and music only when it is 2. Both use createPlayer
 * to find a resource in one of several audio formats.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Gestion des sons et musiques (création des players pour assets audio + effets sonores) et menu de config son
final class SoundManager {


  /**
   * Negative until the menu is first set up. After that it holds the chosen option, from 0 up to
   * soundMode.
   */
  public static int soundIndex = -1;

  // gestion des effets sonores
  private static Player[] players;
  private static Player musicPlayer;
  private static int playerCount;
  private static int currentTrack;
  private static String currentName;
  /**
   * Text lines for the menu, one entry per option row, loaded from the "sound" text resource.
   */
  private static byte[][] items;

  /**
   * The highest option the menu allows: 2 when the device lists audio/midi as supported, otherwise
   * 1.
   */
  static int soundMode;
  /**
   * Selects how playTrack plays effects: 0 keeps one current player, 1 stops every player before
   * starting, and 2 plays tones.
   */
  private static int playMode;

  // Menu réglage sonore, stocké sous la clé "sound"

  public static boolean updateMenu(Graphics g) {
    GameMidlet.setFontSet(0);
    if (soundIndex < 0) {
      items = GameMidlet.splitText("sound");
      playMode = 0;
      // mode de lecture 1 pour certains téléphones (Nokia/SonyEricsson)
      String platform;
      if ((platform = System.getProperty("microedition.platform")) != null) {
        platform = platform.toUpperCase();
        if (platform.indexOf("NOKIA") != -1 || platform.indexOf("SONYERICSSON") != -1) {
          playMode = 1;
        }
      }
      playMode = 1;
      // vérifier support MIDI téléphone
      var contentTypes = Manager.getSupportedContentTypes(null);
      soundMode = 1;
      // Walks the supported content types from last to first and stops at the first exact match.
      for (var i = contentTypes.length; --i >= 0;) {
        if (contentTypes[i].compareTo("audio/midi") == 0) {
          soundMode = 2;
          break;
        }
      }
      // sans MIDI : retirer l'option musique du menu
      if (soundMode != 2) {
        soundMode = 1;
        int n = items.length;
        // With n entries, the last two entries move up one slot and the final slot is left empty,
        // which removes the entry at n-3.
        items[n - 3] = items[n - 2];
        items[n - 2] = items[n - 1];
        items[n - 1] = new byte[0];
      }
      
      // The default applies only when reading the saved record fails.
      soundIndex = soundMode;
      try {
        soundIndex = RecordStorage.getRecord("sound")[0];
      } catch (Exception ignored) {
      }
      // effacer fond
      g.setClip(0, 0, 352, 416);
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, 352, 416);
      g.setColor(0xC0C0C0);
      // Draws grey lines every second row, starting at y 414 and ending at y 0.
      for (var i = 416; (i -= 2) >= 0;) {
        g.drawLine(0, i, 352, i);
      }
      MainScreen.resetInput();


    }
    var item = soundMode + 3;
    // Centres all rows vertically, then moves the block down by a fixed 104 pixels.
    var y = (416 - (GameMidlet.rowHeight * items.length)) >> 1;
    y += 104;

    // Rows are drawn from the last item to the first, and j reaches 0 on the row whose index
    // equals soundIndex. For example, with soundMode 2 and soundIndex 2, j starts at -2, so
    // items[2] is highlighted and drawn as the third row.
    int j = -item + 1 + soundIndex;
    while (--item >= 0) {
      GameMidlet.setFontSet(j++ == 0 ? 1 : 0);
      GameMidlet.drawBytesCentered(items[item], 176, y, g);
      y += GameMidlet.rowHeight;
    }
    switch (GameMidlet.keyAction) {
      case 1:
      case 4:
        // Wraps past the highest option, so with soundMode 2 the value 2 goes back to 0.
        soundIndex = (soundIndex + 1) % (soundMode + 1);
        GameMidlet.resetInput();
        break;
      case 2:
      case 8:
        if (--soundIndex < 0) {
          soundIndex = soundMode;
        }
        GameMidlet.resetInput();
        break;
      case 16:
        GameMidlet.resetInput();
        items = null;
        // Stores the choice as a single byte and then saves it.
        RecordStorage.putRecord("sound", new byte[]{(byte) soundIndex});
        RecordStorage.saveRecords();
        return true;
    }
    return false;
  }

  public static void setSound(int n) {
    soundIndex = n;
    RecordStorage.putRecord("sound", new byte[]{(byte) n});
    RecordStorage.saveRecords();
  }

  // Créer player selon format audio trouvé dans resources (AMR / WAV / MIDI)
  private static Player createPlayer(String path) {
    // Tries the formats in the order AMR, WAV, .mid and .midi, each in its own try, so a failure
    // moves on to the next format. Returns null if none matches, and only a .midi file is set to
    // loop without end.
    System.gc();
    path = '/' + path;
    try {
      if (GameMidlet.resourceExists(path + ".amr")) {
        return Manager.createPlayer(GameMidlet.instance.getClass().getResourceAsStream(path + ".amr"), "audio/amr");
      }
    } catch (Exception ex) {
    }
    try {
      if (GameMidlet.resourceExists(path + ".wav")) {
        return Manager.createPlayer(GameMidlet.instance.getClass().getResourceAsStream(path + ".wav"), "audio/x-wav");
      }
    } catch (Exception ex) {
    }
    try {
      if (GameMidlet.resourceExists(path + ".mid")) {
        return Manager.createPlayer(GameMidlet.instance.getClass().getResourceAsStream(path + ".mid"), "audio/midi");
      }
    } catch (Exception ex) {
    }
    try {
      if (GameMidlet.resourceExists(path + ".midi")) {
        Player p = Manager.createPlayer(GameMidlet.instance.getClass().getResourceAsStream(path + ".midi"), "audio/midi");
        p.setLoopCount(-1);
        return p;
      }
    } catch (Exception ex) {
    }
    return null;
  }

  // lecture d'un effet sonore (players préparés au premier appel)
  public static void playTrack(int n) {
    if (soundIndex != 1) {
      return;
    }
    try {
      if (players == null) {
        String filename;
        try {
          // Counts numbered resources in a row, from 0 upward, stopping at the first number with
          // no file in any listed format.
          for (; GameMidlet.resourceExists((filename = String.valueOf(playerCount)) + ".wav") || GameMidlet.resourceExists(filename + ".amr") || GameMidlet.resourceExists(filename + ".mid") || GameMidlet.resourceExists(filename + ".midi") || GameMidlet.resourceExists(filename + ".mmf");) {
            playerCount++;
          }
          
          players = new Player[playerCount];
          for (var j = playerCount; --j >= 0;) {
            players[j] = createPlayer(String.valueOf(j));
            players[j].realize();
            try {
              ((VolumeControl) players[j].getControl("javax.microedition.media.control.VolumeControl")).setLevel(50);
            } catch (Exception ignored) {
            }
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
      switch (playMode) {
        case 0 ->                {
          // When the track changes, the previous player is stopped and freed. The same track is
          // not restarted while it is still playing.
          if (n != currentTrack) {
            players[currentTrack].stop();
            players[currentTrack].deallocate();
          } else if (players[currentTrack].getState() == Player.STARTED) {
            return;
          }
          players[currentTrack = n].start();
          return;
        }
        case 1 ->                {
          for (var j = playerCount; --j >= 0;) {
            players[j].stop();
          }
          players[n].start();
          return;
        }
        case 2 -> {
          switch (n) {
            case 0 ->                    {
              // The arguments are note, duration in milliseconds and volume.
              Manager.playTone(80, 100, 50);
              return;
            }
            case 1 ->                    {
              Manager.playTone(40, 50, 50);
              Manager.playTone(40, 50, 50);
              return;
            }
            case 2 ->                    {
              Manager.playTone(60, 200, 50);
              return;
            }
            case 3 ->                    {
              Manager.playTone(20, 500, 50);
              return;
            }
            case 4 ->                    {
              Manager.playTone(50, 500, 50);
              return;
            }
            case 5 ->                    {
              Manager.playTone(100, 100, 50);
              return;
            }
          }
          return;
        }
      }
    } catch (Exception ex) {
      // If playback fails in mode 0, later calls fall back to tones. A failure in any other mode
      // resets to mode 0 with track 0 and releases every player.
      if (playMode == 0) {
        playMode = 2;
      } else {
        currentTrack = 0;
        playMode = 0;
        for (var l = playerCount; --l >= 0;) {
          try {
            players[l].stop();
            players[l].deallocate();
          } catch (Exception ignored) {
          }
        }
        ex.printStackTrace();
      }
    }
  }

  // lecture musique en boucle + réglage volume
  public static void playMusic(String filename) {
    if (soundIndex != 2) {
      return;
    }
    try {
      // Releases any earlier music first, so only one music player exists at a time.
      stopMusic();
      musicPlayer = createPlayer(filename);
      musicPlayer.realize();
      musicPlayer.setLoopCount(-1);
      try {
        musicPlayer.setMediaTime(0L);
      } catch (Exception ignored) {
      }
      try {
        ((VolumeControl) musicPlayer.getControl("javax.microedition.media.control.VolumeControl")).setLevel(50);
      } catch (Exception ignored) {
      }
      musicPlayer.start();
      // Set only after start succeeds, so isPlaying reports only music that actually started.
      currentName = filename;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public static void stopMusic() {
    if (musicPlayer != null) {
      try {
        musicPlayer.deallocate();
        musicPlayer.close();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      musicPlayer = null;
    }
    // Cleared even when no player existed, so isPlaying then returns false for every name.
    currentName = null;
  }

  public static boolean isPlaying(String fileName) {
    // Compares the exact name given to playMusic.
    if (currentName != null && currentName.compareTo(fileName) == 0) {
      return true;
    }
    return false;
  }
}
