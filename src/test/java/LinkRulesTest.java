import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.intel.bluetooth.MicroeditionConnector;

/**
 * BluetoothLink's framing and the game messages, seen from a partner that speaks the bytes
 * itself through the relay stand-in.
 */
class LinkRulesTest {
    @TempDir
    Path home;

    private DataInputStream in;
    private OutputStream out;

    @Test
    void framesMessagesAndTheirReplay() throws Exception {
        int[] ports = new int[2];
        Process relay = Game.startRelay(ports);
        try (Game game = startHost(ports[0])) {
            try (Socket peer = join(game, ports[1])) {
                // a game message: total length, five parts, each with its length, the last first
                byte[] message;
                // 13 bytes is the least a five-part message can take: 3 header bytes and five
                // 2-byte lengths. Shorter payloads are skipped.
                while ((message = read()).length < 13) {
                }
                // The message's first two bytes give its own total length, low byte first,
                // counting those two bytes. frame() puts a second length around it.
                assertEquals(message.length, message[0] & 0xff | (message[1] & 0xff) << 8);
                assertEquals(5, message[2]);
                int[] lengths = new int[5];
                int pos = 3;
                // Parts go out last first, so lengths[4] is read first.
                for (int part = 4; part >= 0; part--) {
                    lengths[part] = message[pos] & 0xff | (message[pos + 1] & 0xff) << 8;
                    pos += 2 + lengths[part];
                }
                assertEquals(message.length, pos);
                assertEquals(2, lengths[4]);
                assertEquals(0, lengths[3] % 17, "units go out as 17-byte records");
                assertEquals(6, lengths[1]);
                assertEquals(1, lengths[0]);

                // the partner's message: its position, a web on it (7) and a broken crate (8)
                int crate = (4 << 7) + 11;
                // the partner's record was above the map, as when it rose after going down
                game.send("set MainScreen.unitTable[1126] -100");
                // Parts 0 to 4. Part 1 holds three little-endian shorts, 110, 100 and 3. Part 2
                // holds the two event codes and the crate's index.
                frame(message(new byte[]{0}, new byte[]{110, 0, 100, 0, 3, 0},
                        new byte[]{7, 8, (byte) crate, (byte) (crate >> 8)}, new byte[0], new byte[]{0, 0}));
                game.await("MainScreen.unitTable[1125]", "110", 5000);
                assertEquals("100", game.get("MainScreen.unitTable[1126]"));
                // The index is (5 << 7) + 5 = 645.
                assertEquals(126, game.getInt("MainScreen.gridUnits[" + ((5 << 7) + 5) + "]"));
                assertEquals("10", game.get("MainScreen.gridTiles[" + crate + "]"));
                assertTrue(game.getInt("MainScreen.partnerWebTimer") > 0);

                // a keep-alive is no message; -3 is the partner's level end; the close marker
                // ends the link
                out.write(new byte[]{-1, -1});
                frame(new byte[]{-3});
                game.await("MainScreen.levelComplete", "true", 5000);
                // The raw length 0xFFFE, low byte first, is the close marker.
                out.write(new byte[]{-2, -1});
                game.await("MainScreen.menuState", "15", 5000);
            }
        } finally {
            relay.destroy();
        }
    }

    @Test
    void leavingAQuietPartnerEndsTheLinkAtOnce() throws Exception {
        int[] ports = new int[2];
        Process relay = Game.startRelay(ports);
        try (Game game = startHost(ports[0]); Socket peer = join(game, ports[1])) {
            // the partner stays quiet; the game's menu starts a new game, which ends the link
            game.pressUntil(Game.FIRE, "MainScreen.readyPanelDone", "true", 10000);
            game.key(Game.SOFT);
            game.key(Game.DOWN);
            game.key(Game.FIRE);
            byte[] message;
            // Payloads are skipped up to the one-byte end message, -2. The close marker must
            // follow as the next length.
            while ((message = read()).length != 1 || message[0] != -2) {
            }
            long end = System.currentTimeMillis();
            assertEquals(0xFFFE, in.readUnsignedByte() | in.readUnsignedByte() << 8);
            assertTrue(System.currentTimeMillis() - end < 4000,
                    "the close marker comes a second after the end message, not once disconnect's wait gives up");
        } finally {
            relay.destroy();
        }
    }

    @Test
    void l2capPacketsCarryTheFrames() throws Exception {
        int[] port = new int[1];
        Process stack = Game.startStack(port, home.resolve("stack.txt"));
        try (Game game = new Game(Files.createDirectories(home.resolve("game")), "-Dbluecove.emu.rmiRegistryPort=" + port[0])) {
            System.setProperty("bluecove.stack", "emulator");
            System.setProperty("bluecove.emu.rmiRegistryPort", String.valueOf(port[0]));
            game.toMenu();
            game.key(Game.DOWN);
            game.key(Game.FIRE);
            game.key(Game.FIRE);
            game.key(Game.FIRE);
            game.key(Game.FIRE);
            game.await("MainScreen.menuState", "10", 10000);
            // this test joins the game's service as the other phone
            String url = LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(
                    new UUID("1020304050D0708093A1B121D1E1F100", false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            L2CAPConnection link = (L2CAPConnection) MicroeditionConnector.open(url);
            try {
                // every message starts in a packet with its length; 0xFFFF is a keep-alive packet
                assertEquals("2,0,4,0", bytes(packet(link)));
                // on a phone that pads every packet, a frame of exactly one MTU is one packet
                game.send("set BluetoothLink.inokia true");
                game.call("BluetoothLink.send " + String.join(",", Collections.nCopies(286, "7")));
                game.send("set BluetoothLink.inokia false");
                assertEquals(288, packet(link).length);
                // A keep-alive, then the partner's handshake answer, as join() sends it.
                link.send(new byte[]{-1, -1});
                link.send(new byte[]{2, 0, 4, 0});
                byte[] next = packet(link);
                assertTrue(next[0] != 0 || next[1] != 0, "no empty message follows it");
                game.await("MainScreen.currentStage", "1", 10000);

                // a message of 523 bytes with its length goes in packets of 288 bytes at most
                byte[] message = message(new byte[500], new byte[]{110, 0, 100, 0, 3, 0}, new byte[0], new byte[0], new byte[2]);
                byte[] framed = new byte[message.length + 2];
                framed[0] = (byte) message.length;
                framed[1] = (byte) (message.length >> 8);
                System.arraycopy(message, 0, framed, 2, message.length);
                link.send(Arrays.copyOfRange(framed, 0, 288));
                link.send(Arrays.copyOfRange(framed, 288, framed.length));
                game.await("MainScreen.unitTable[1125]", "110", 5000);
                byte[] packet;
                // 15 = 2 length bytes + the 13 of the smallest five-part message.
                while ((packet = packet(link)).length < 15) {
                }
                assertTrue(packet.length <= 288);
                // The length in bytes 2 and 3 covers the whole rest of the packet.
                assertEquals(packet.length - 2, packet[2] & 0xff | (packet[3] & 0xff) << 8, "a short message fits one packet");
            } finally {
                link.close();
            }
        } finally {
            stack.destroy();
        }
    }

    /** The next L2CAP packet of the game, keep-alives passed over. */
    private static byte[] packet(L2CAPConnection link) throws Exception {
        // 288 is the packet size these tests expect at most.
        byte[] buffer = new byte[288];
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            if (link.ready()) {
                int length = link.receive(buffer);
                // Both bytes 0xFF AND to -1, so keep-alive packets are skipped.
                if (length >= 2 && (buffer[0] & buffer[1]) != -1) {
                    return Arrays.copyOf(buffer, length);
                }
            } else {
                Thread.sleep(20);
            }
        }
        throw new AssertionError("no packet");
    }

    /**
     * The partner joins the game's room through the relay, answers the role, gets the start and
     * answers the handshake, the host's co-op bits 4; then the game plays level 1. The partner
     * sends nothing unasked, so the game's frames go out while nothing comes in.
     */
    private Socket join(Game game, int socketPort) throws Exception {
        Socket peer = new Socket("127.0.0.1", socketPort);
        // A read gives up after 10 seconds rather than hanging the test.
        peer.setSoTimeout(10000);
        in = new DataInputStream(peer.getInputStream());
        out = peer.getOutputStream();
        // 1, then the room name's length 8 and its 8 bytes.
        frame(new byte[]{1, 8, ':', ':', ':', '-', 'C', 'O', 'O', 'P'});
        assertEquals("0", bytes(read()));
        frame(new byte[]{0, 0});
        assertEquals("", bytes(read()));
        assertEquals("4,0", bytes(read()));
        frame(new byte[]{4, 0});
        game.await("MainScreen.currentStage", "1", 10000);
        return peer;
    }

    private Game startHost(int httpPort) throws Exception {
        Game game = new Game(home, "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + httpPort);
        game.toMenu();
        game.key(Game.DOWN);
        game.key(Game.FIRE);
        game.key(Game.DOWN);
        game.key(Game.FIRE);
        game.key(Game.FIRE);
        game.key(Game.FIRE);
        game.await("BluetoothLink.connStatus", "1", 10000);
        return game;
    }

    private static byte[] message(byte[]... parts) {
        int total = 3;
        for (byte[] part : parts) {
            total += 2 + part.length;
        }
        byte[] message = new byte[total];
        // The total counts its own two length bytes, as the game's messages do.
        message[0] = (byte) total;
        message[1] = (byte) (total >> 8);
        message[2] = (byte) parts.length;
        int pos = 3;
        // Parts are written last first, the order framesMessagesAndTheirReplay reads.
        for (int part = parts.length; --part >= 0;) {
            message[pos] = (byte) parts[part].length;
            System.arraycopy(parts[part], 0, message, pos + 2, parts[part].length);
            pos += 2 + parts[part].length;
        }
        return message;
    }

    /** Sends a payload with its two-byte length, low byte first. */
    private void frame(byte[] payload) throws Exception {
        // write(int) keeps only the low 8 bits, so these two calls give the low byte, then the
        // high byte.
        out.write(payload.length);
        out.write(payload.length >> 8);
        out.write(payload);
        out.flush();
    }

    /** The next payload, keep-alives (length 0xFFFF) passed over. */
    private byte[] read() throws Exception {
        int length;
        // The left operand is read first, so the first byte is the low one.
        while ((length = in.readUnsignedByte() | in.readUnsignedByte() << 8) == 0xFFFF) {
        }
        byte[] payload = new byte[length];
        in.readFully(payload);
        return payload;
    }

    private static String bytes(byte[] data) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            b.append(i > 0 ? "," : "").append(data[i]);
        }
        return b.toString();
    }
}
