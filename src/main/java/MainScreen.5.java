import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

final class MainScreen extends GameCanvas implements Runnable, CommandListener {
    // bullet spawn offsets of the players, by direction
    private static int[] playerShotOffsetX = {0, 0, -36, 36};
    private static int[] playerShotOffsetY = {-58, 8, -26, -26};
    // bullet spawn offsets of the enemies, by direction
    private static int[] enemyShotOffsetX = {2, 0, -25, 25};
    private static int[] enemyShotOffsetY = {-25, 10, -10, -10};
    private static int[] largeShotOffsetY = {-58, 8, -36, -36};
    private static int[] initialValues = {0, 0, 65535, 0, 50, 100, 0, 0, 0, 65535, 150};
    // level maps, one byte per cell; cell index = (row << 7) + column, cells are 22 x 20 pixels
    private static byte[] tileMap = new byte[1024];
    private static byte[] tileHealth = new byte[1024];
    private static byte[] unitMap = new byte[1024];
    private static byte[] bulletMap = new byte[1024];
    private static byte[] overlayMap = new byte[1024];
    private static byte[] itemMap = new byte[1024];
    /**
     * Number of updates each effect type lasts, indexed by effect type.
     */
    private static byte[] effectDurations = {0, 1, 7, 9, 7, 7, 1, 7, 12};
    /**
     * Effect type shown when a tile of each kind breaks, indexed by tile kind.
     */
    private static byte[] tileBreakEffects = {0, 6, 7, 3, 2, 2, 2, 2};
    // 127 units of 9 ints each: x, y, direction, kind, frame, health, state, timer and one more;
    // unit 125 (offset 1125) is the second player, unit 126 (offset 1134) the player
    private static int[] units = new int[1143];
    private static int[] animSpeed;
    private static int[] playerStats = new int[7];
    private static int[] partnerStats = new int[playerStats.length];
    private static int[] fireSpeed;
    private static int[] bulletFlags;
    private static int[] bulletDamage;
    private static int[] hitDamage;
    private static int scrollY;
    // 32 bullets of 4 ints each: flags, x, y, strength
    private static int[] bullets;
    private static int enemiesLeft;
    private static int[] killScores;
    private static byte[] tileDrops;
    private static int[] oppositeDir;
    private static int hitCount;
    private static boolean keepRubble;
    private static int[] weaponAmmo;
    private static int enemyFireFrame;
    private static int lockX;
    private static int lockY;
    private static int lockTimer;
    private static boolean playerDying;
    private static boolean playerHit;
    private static int deathFrame;
    private static byte[] itemType;
    private static int[] itemX;
    private static int[] itemY;
    private static byte[] itemState;
    private static int[] effectPosX;
    private static int[] effectPosY;
    private static byte[] effectTimer;
    private static byte[] effectType;
    private static int propCount;
    private static int[] propX;
    private static byte[] propType;
    private static int[] propState;
    private static int[] triggerState;
    private static int[] triggerCell;
    private static boolean countingDown;
    private static int netFlags;
    private static boolean networkGame;
    private static byte[] netBuffer;

    private static void updateEnemy(int unit) {
        int state = units[unit + 6];
        int targetX = units[1134];
        int targetY = units[1135];
        if (networkGame) {
            // chase whichever player is closer
            int x = units[unit];
            int y = units[unit + 1];
            int partnerX = units[1125];
            int partnerY = units[1126];
            // These are Manhattan distances; on a tie the player at 1134 stays the target.
            if ((x > partnerX ? x - partnerX : partnerX - x) + (y > partnerY ? y - partnerY : partnerY - y)
                    < (x > targetX ? x - targetX : targetX - x) + (y > targetY ? y - targetY : targetY - y)) {
                targetX = partnerX;
                targetY = partnerY;
            }
        }
        if ((state & 0x200) != 0) {
            // dead: take the unit off the unit map
            int id = unit / 9 + 1;
            units[unit + 5] = 0;
            // An out-of-range cell, such as from a negative y, is caught and falls through to the
            // column search.
            try {
                int cell = (units[unit + 1] / 20 << 7) + units[unit] / 22;
                if (unitMap[cell] == id) {
                    unitMap[cell] = 0;
                    spawnDrop(0, false, units[unit], units[unit + 1], 0);
                    enemiesLeft += countingDown ? -1 : 1;
                    if (networkGame) {
                        netBuffer[0] = (byte) (unit / 9);
                        sendNet(0);
                    }
                    return;
                }
            } catch (Exception e) {}
            // This is the fallback: the first match in the top 8 rows of the unit's column is
            // cleared, with no drop and no change to enemiesLeft.
            int cell = units[unit] / 22;
            int rows = 8;
            while (--rows >= 0) {
                if (unitMap[cell] == id) {
                    unitMap[cell] = 0;
                    return;
                }
                cell += 128;
            }
            if (networkGame) {
                netBuffer[0] = (byte) (unit / 9);
                sendNet(0);
            }
            return;
        }
        if ((state & 0x100) != 0) {
            // entering from above: the target row is kept in the top byte of the state
            if ((state & ~0xffffff) == 0) {
                int y = units[unit + 1];
                // The y target is stored plus one, so a target of 0 still leaves the top byte
                // non-zero. It must stay below 255 to fit in 8 bits, and reads use >>> so values
                // of 128 or more do not sign-extend.
                state |= y + 1 << 24;
                // The unit starts 416 pixels above its target and moves 10 per update. E.g. a
                // target y of 100 starts at -316 and is snapped back to 100 after 42 updates.
                units[unit + 4] = y - 416;
                units[unit + 6] = state;
                units[unit + 2] = 1;
            }
            int y = units[unit + 4] += 10;
            units[unit + 1] = y;
            if (y > state >>> 24) {
                units[unit + 1] = (state >>> 24) - 1;
                units[unit + 4] = 0;
                units[unit + 6] = 0;
            }
            return;
        }
        if ((state & 0x400) != 0) {
            units[unit + 2] = state & 0xff;
            // 16777216 is one in the top byte. hitUnit sets that byte to 8, so the knockback lasts
            // 8 updates.
            if (((units[unit + 6] -= 16777216) & ~0xffffff) == 0) {
                units[unit + 6] = 0;
            }
            return;
        }
        if ((state & 0x800) != 0) {
            // attacking
            if (units[unit + 7] > 0) {
                units[unit + 7]--;
                return;
            }
            int frame = units[unit + 4] += animSpeed[units[unit + 3] & 7];
            // This is exact equality: animSpeed for this kind must step the frame onto
            // enemyFireFrame, or this attack fires nothing.
            if (frame == enemyFireFrame) {
                // In a network game only a side with a bit of 0xc in netFlags spawns enemy shots.
                // It sends x and y as low-first 16-bit values, then the direction and bullet type
                // 4.
                if (!networkGame || (netFlags & 0xc) != 0) {
                    int dir = units[unit + 2];
                    int shotX = units[unit] + enemyShotOffsetX[dir];
                    int shotY = units[unit + 1] + enemyShotOffsetY[dir];
                    spawnBullet(shotX, shotY, dir, 4, 0);
                    if (networkGame) {
                        netBuffer[0] = (byte) shotX;
                        netBuffer[1] = (byte) (shotX >> 8);
                        netBuffer[2] = (byte) shotY;
                        netBuffer[3] = (byte) (shotY >> 8);
                        netBuffer[4] = (byte) dir;
                        netBuffer[5] = 4;
                        sendNet(6);
                        return;
                    }
                }
            } else if (frame >= 32) {
                // 1073741824 puts 64 in the top byte, which the last line counts down: a 64-update
                // pause before the next move. Clearing kind bit 0x20 ends the attack pose.
                units[unit + 6] = 1073741824;
                units[unit + 3] &= 7;
                units[unit + 4] = 0;
            }
            return;
        }
        if ((state & ~0xffffff) == 0) {
            if ((state & 0xff) == 0) {
                // choose a direction towards the target
                int y = units[unit + 1];
                int distY = y > targetY ? y - targetY : targetY - y;
                int x = units[unit];
                int distX = x > targetX ? x - targetX : targetX - x;
                // The larger axis wins and ties go vertical. Walking codes are bit flags (1 up, 2
                // down, 4 left, 8 right), unlike the facing values 0 to 3.
                int dir = distX > distY ? x > targetX ? 4 : 8 : y > targetY ? 1 : 2;
                // 0x20 in bits 16 to 23 allows 32 steps in this direction.
                units[unit + 6] = 0x200000 | dir;
                return;
            }
            if (((units[unit + 6] -= 65536) & 0xff0000) == 0) {
                // This keeps bits 8 to 15, clears the walking code and puts a 32-update pause in
                // the top byte. The next idle update then picks a new direction.
                units[unit + 6] = units[unit + 6] & 0xff00 | 0x20000000;
                return;
            }
            int y = units[unit + 1];
            int x = units[unit];
            // The Manhattan distance must be below 66, which is three cells of 22 pixels.
            if ((y > targetY ? y - targetY : targetY - y) + (x > targetX ? x - targetX : targetX - x) < 66) {
                // close enough and in line with the target: start an attack
                if (y / 20 == targetY / 20) {
                    units[unit + 6] = 2048;
                    units[unit + 7] = 32;
                    units[unit + 4] = 0;
                    units[unit + 3] |= 0x20;
                    units[unit + 2] = x > targetX ? 2 : 3;
                    return;
                }
                if (x / 22 == targetX / 22) {
                    units[unit + 6] = 2048;
                    units[unit + 7] = 32;
                    units[unit + 4] = 0;
                    units[unit + 3] |= 0x20;
                    units[unit + 2] = y > targetY ? 0 : 1;
                    return;
                }
            }
            switch (state & 0xff) {
                case 1:
                    moveUp(unit);
                    return;
                case 2:
                    moveDown(unit);
                    return;
                case 4:
                    moveLeft(unit);
                    return;
                case 8:
                    moveRight(unit);
                    return;
                default:
                    return;
            }
        }
        units[unit + 6] -= 16777216;
    }

    private static void updatePlayer(int unit) {
        int[] stats = playerStats;
        if (networkGame && unit == 1125) {
            stats = partnerStats;
        }
        // The player is pinned to the lock position while lockTimer runs; the partner is not.
        if (lockTimer > 0 && unit != 1125) {
            lockTimer--;
            units[unit] = lockX;
            units[unit + 1] = lockY;
        }
        int state = units[unit + 6];
        int busy = 0;
        if ((state & 0x200) != 0) {
            if (!networkGame || networkGame && unit != 1125) {
                playerDying = true;
            }
            units[unit + 2] = 0;
            units[unit + 3] = 64;
            // deathFrame wraps to 0 once it reaches 64, which is eight steps of 8.
            if ((deathFrame += animSpeed[units[unit + 3] & 7]) >> 3 >= 8) {
                deathFrame = 0;
            }
            // Steps 0 to 3 play forward and steps 4 to 7 mirror back: step 5 gives (5 ^ 7) << 3 =
            // 16.
            units[unit + 4] = deathFrame >> 3 < 4 ? deathFrame : (deathFrame >> 3 ^ 7) << 3;
            // The body rises one pixel per update. At -208 it is taken off the unit map, searched
            // in the top 8 rows of its column.
            if (--units[unit + 1] < -208) {
                units[unit + 1] = -208;
                int id = unit / 9 + 1;
                int cell = units[unit] / 22;
                int rows = 8;
                while (--rows >= 0) {
                    if (unitMap[cell] == id) {
                        unitMap[cell] = 0;
                    }
                    cell += 128;
                }
            }
            return;
        }
        if ((state & 0x20) != 0) {
            if (!playerHit) {
                playerHit = true;
                if (networkGame && unit == 1125) {
                    // The partner loses no health locally; it only enters recovery.
                    units[unit + 6] |= 0x40;
                } else if ((units[unit + 5] -= units[unit + 7]) > 1) {
                    units[unit + 6] |= 0x40;
                } else {
                    units[unit + 6] |= 0x200;
                    units[unit + 5] = 1;
                    deathFrame = 0;
                    if (unit != 1125) {
                        Audio.playMusic("intro");
                        if (networkGame) {
                            netBuffer[0] = 125;
                            sendNet(0);
                        }
                    }
                }
                units[unit + 4] = 0;
                // Each hit lowers the strength given to new shots by one, but not below 0.
                if (stats[4] > 0) {
                    stats[4]--;
                }
                Audio.playEffect(4);
                return;
            }
            busy = 1;
            stats[2] = 0;
            units[unit + 3] &= 7;
            // The push back only happens during the first 4 animation steps.
            if ((units[unit + 4] >> 3 & 7) < 4) {
                // pushed back two steps
                switch (units[unit + 6] & 0xf) {
                    case 0:
                        moveUp(unit);
                        moveUp(unit);
                        break;
                    case 1:
                        moveDown(unit);
                        moveDown(unit);
                        break;
                    case 2:
                        moveLeft(unit);
                        moveLeft(unit);
                        break;
                    case 3:
                        moveRight(unit);
                        moveRight(unit);
                        break;
                    default:
                        break;
                }
                units[unit + 2] = oppositeDir[units[unit + 2]];
            }
        }
        if ((state & 0x40) != 0) {
            busy = 1;
            if ((state & 0x1000000) != 0) {
                // Bit 24 is the lowest bit of that counter, so the sprite kind alternates between
                // 128 and 0 on every update.
                units[unit + 3] = 128;
            } else {
                units[unit + 3] = 0;
            }
            // The top byte counts up by one per update. The 0x40 bit below it makes 0x08000040
            // exceed 134217728, so recovery ends when the counter reaches 8.
            if (state > 134217728) {
                units[unit + 6] = 0;
                hitCount = 0;
                playerHit = false;
            } else {
                units[unit + 6] += 16777216;
            }
        }
        if (stats[3] > 0) {
            // reloading
            if (--stats[3] == 0) {
                stats[1] = weaponAmmo[stats[0]];
            }
            return;
        }
        if ((state & 0x80) != 0) {
            // firing
            busy = 1;
            units[unit + 3] = 32;
            units[unit + 4] += fireSpeed[stats[0]];
            int frame;
            // stats[2] limits each cycle to one bullet, spawned at step 2.
            if ((frame = units[unit + 4] >> 3) == 2 && stats[2] == 0) {
                stats[2] = 1;
                int dir = units[unit + 2];
                // Bit 256 marks the partner's bullets; the low byte is the strength.
                spawnBullet(units[unit] + playerShotOffsetX[dir], units[unit + 1] + playerShotOffsetY[dir], dir, stats[0], stats[4] | (unit == 1125 ? 256 : 0));
            }
            if (frame > 3) {
                // Ammo drops once per cycle. At 0 an 8-update reload starts, with a sound only for
                // the local player.
                if (--stats[1] == 0) {
                    stats[3] = 8;
                    if (stats != partnerStats) {
                        Audio.playEffect(1);
                    }
                }
                stats[2] = 0;
                units[unit + 6] = 0;
                units[unit + 4] = 0;
            }
        }
        // Any state not handled above is cleared after one update.
        if (busy == 0) {
            units[unit + 6] = 0;
        }
    }

    private static int spawnBullet(int x, int y, int dir, int type, int strength) {
        // There are 32 slots of 4 ints, searched from offset 124 down. The method returns -1 when
        // all are taken.
        int slot = 128;
        try {
            do {
                slot -= 4;
                if (slot < 0) {
                    return -1;
                }
            } while (bullets[slot] != 0);
            int cell = ((y + scrollY) / 20 << 7) + x / 22;
            bullets[slot + 1] = x;
            bullets[slot + 2] = y;
            // 0x400 keeps the word non-zero even for direction 0, type 0 and no flags, since 0
            // marks a free slot. It is set before the hit check, which reads the direction and may
            // clear the word.
            bullets[slot] = dir << 24 | type << 16 | 0x400 | bulletFlags[type];
            bullets[slot + 3] = strength;
            // try the next cell in the firing direction, step back if nothing is hit there
            switch (dir) {
                case 0:
                    cell += 128;
                    bullets[slot + 2] += 20;
                    if (!checkBulletHit(cell, slot, type, true, false)) {
                        cell -= 128;
                        bullets[slot + 2] -= 20;
                    }
                    break;
                case 1:
                    cell -= 128;
                    bullets[slot + 2] -= 20;
                    if (!checkBulletHit(cell, slot, type, true, false)) {
                        cell += 128;
                        bullets[slot + 2] += 20;
                    }
                    break;
                case 2:
                    bullets[slot + 1] += 22;
                    cell++;
                    if (!checkBulletHit(cell, slot, type, true, false)) {
                        bullets[slot + 1] -= 22;
                        cell--;
                    }
                    break;
                case 3:
                    cell--;
                    bullets[slot + 1] -= 22;
                    if (!checkBulletHit(cell, slot, type, true, false)) {
                        cell++;
                        bullets[slot + 1] += 22;
                    }
                    break;
                default:
                    break;
            }
            // A bullet spent on its first cell is never entered in bulletMap. Entries are slot / 4
            // + 1, so 0 means empty.
            if (bullets[slot] != 0) {
                bulletMap[cell] = (byte) (slot / 4 + 1);
                return slot;
            }
            return -1;
        } catch (Exception e) {
            // A cell outside the maps frees the slot again.
            bullets[slot] = 0;
        }
        return -1;
    }

    private static boolean checkBulletHit(int cell, int bullet, int type, boolean showImpact, boolean friendlyFire) {
        try {
            if (type == 4) {
                int target;
                // Only the player at 1134 is caught, and not while already locked, dying (0x200)
                // or recovering (0x40). The player is pinned for 64 updates and pushed opposite to
                // its facing, and this bullet is not removed.
                if (unitMap[cell] != 0 && lockTimer <= 0 && (target = (unitMap[cell] - 1) * 9) == 1134 && (units[target + 6] & 0x240) == 0) {
                    lockX = units[target];
                    lockY = units[target + 1];
                    lockTimer = 64;
                    units[target + 6] = 0x60 | oppositeDir[units[target + 2]];
                    units[target + 7] = hitDamage[1];
                    if (networkGame) {
                        sendNet(7);
                    }
                    return true;
                }
                return false;
            }
            if (type == 5) {
                int target;
                // This writes the player's fields by fixed offsets 1136, 1138, 1140 and 1141.
                if (unitMap[cell] != 0 && (target = (unitMap[cell] - 1) * 9) == 1134 && (units[1140] & 0x240) == 0) {
                    units[1140] = 0x60 | oppositeDir[units[1136]];
                    units[1141] = hitDamage[3];
                    units[1138] = 0;
                    bullets[bullet] = 0;
                    addEffect(units[target], units[target + 1] - 11, 1);
                    return true;
                }
                return false;
            }
            int bulletX = bullets[bullet + 1];
            int rowBase = (bullets[bullet + 2] + scrollY) / 20 << 7;
            int hitCell = cell;
            // The given cell is checked first, then the cell under the bullet's x plus 11 (half a
            // cell width) in the bullet's own row. hitCell ends up on the cell that was hit.
            if ((tileMap[cell] & 0x80) != 0 || (tileMap[hitCell = rowBase + (bulletX + 11) / 22] & 0x80) != 0) {
                // a solid tile was hit
                int strength = bullets[bullet + 3] & 0xff;
                // Type 1 never loses strength. Other types lose one per hit and are removed when
                // strength is already 0, so strength n is removed on hit n + 1.
                if (type != 1) {
                    if (strength <= 0) {
                        bullets[bullet] = 0;
                    } else {
                        bullets[bullet + 3]--;
                    }
                }
                int shotX = bullets[bullet + 1];
                int prop = propCount;
                while (--prop >= 0) {
                    // Props within 88 pixels (four cells) on either side react.
                    if (propX[prop] < shotX + 88 && propX[prop] > shotX - 88) {
                        propState[prop] = propType[prop] == 2 ? 0 : 64;
                    }
                }
                int tileX = hitCell % 128 * 22;
                int tileY = (hitCell >> 7) * 20;
                int impactX;
                int impactY;
                int impactEffect;
                // Shots flagged in 0xff00, which updatePlayer sets for the partner, only show an
                // impact and deal no tile damage here.
                if (networkGame && (bullets[bullet + 3] & 0xff00) != 0) {
                    impactX = bulletX;
                    impactY = bullets[bullet + 2];
                    impactEffect = 6;
                } else {
                    // Damage is bulletDamage times (strength before it was lowered, plus one):
                    // strength 2 with damage 3 takes 9. Tiles with health 0 or less never break.
                    if (tileHealth[hitCell] > 0 && (tileHealth[hitCell] -= bulletDamage[type] * ++strength) <= 0) {
                        int tile = tileMap[hitCell] & 0x7f;
                        spawnDrop(tileDrops[tile], false, tileX, tileY, 0);
                        addEffect(bulletX, bullets[bullet + 2], type == 3 ? 5 : (int) tileBreakEffects[tile]);
                        destroyTile(hitCell);
                        Audio.playEffect(3);
                        onTileDestroyed(0, tileX, tileY);
                        if (networkGame) {
                            // The cell goes out as two bytes, low byte first.
                            netBuffer[0] = (byte) hitCell;
                            netBuffer[1] = (byte) (hitCell >> 8);
                            sendNet(8);
                        }
                        return true;
                    }
                    if (!showImpact) {
                        return true;
                    }
                    impactX = bulletX;
                    impactY = bullets[bullet + 2];
                    if (type == 3) {
                        impactEffect = 5;
                    } else {
                        impactEffect = 6;
                    }
                }
                addEffect(impactX, impactY, impactEffect);
                return true;
            }
            int opponent = -1;
            // With a bit of 0xa in netFlags the other player is an opponent: partner shots target
            // 1134 and own shots target 1125.
            if (networkGame && (netFlags & 0xa) != 0) {
                opponent = (bullets[bullet + 3] & 0xff00) != 0 ? 1134 : 1125;
            }
            int dir = bullets[bullet] >> 24;
            int target;
            // The opponent is hit even while dying. Other units must not be dying. friendlyFire
            // false spares the player, and in a network game the partner too unless it is the
            // opponent.
            if (unitMap[cell] != 0 && ((target = (unitMap[cell] - 1) * 9) == opponent || target != (friendlyFire ? -1 : 1134) && (units[target + 6] & 0x200) == 0)
                    && (!networkGame || target != (friendlyFire ? -1 : 1125) || target == opponent)) {
                hitUnit(bullet, target, type);
                return true;
            }
            // Vertical shots also hit a unit in the next cell to the right if it sits in the left
            // half of that cell. Horizontal shots also check the row below. An index past the map
            // is caught and counts as a miss.
            if (dir <= 1) {
                int neighbour;
                if (unitMap[cell + 1] != 0 && ((neighbour = (unitMap[cell + 1] - 1) * 9) == opponent
                        || neighbour != (friendlyFire ? -1 : 1134) && (units[neighbour + 6] & 0x200) == 0 && units[neighbour] % 22 < 11)
                        && (!networkGame || neighbour != (friendlyFire ? -1 : 1125) || neighbour == opponent)) {
                    hitUnit(bullet, neighbour, type);
                    return true;
                }
            } else {
                int neighbour;
                if (unitMap[cell + 128] != 0 && ((neighbour = (unitMap[cell + 128] - 1) * 9) == opponent
                        || neighbour != (friendlyFire ? -1 : 1134) && (units[neighbour + 6] & 0x200) == 0)
                        && (!networkGame || neighbour != (friendlyFire ? -1 : 1125) || neighbour == opponent)) {
                    hitUnit(bullet, neighbour, type);
                    return true;
                }
            }
        } catch (Exception e) {}
        return false;
    }

    private static void destroyTile(int cell) {
        int tile;
        // Only kinds 0 to 7 break. Kind 2 also sets every trigger on this cell to 16384.
        if ((tile = tileMap[cell] & 0x7f) <= 7) {
            if (tile == 2) {
                int n = triggerCell.length;
                while (--n >= 0) {
                    if (triggerCell[n] == cell) {
                        triggerState[n] = 16384;
                    }
                }
            }
            if (keepRubble) {
                // A solid tile is stored as 0x80 plus its kind, which is a negative byte.
                // Subtracting 121 wraps it to the kind plus 7 without the solid bit, e.g. 0x83
                // (kind 3) becomes 10.
                tileMap[cell] -= 121;
                return;
            }
            tileMap[cell] = 0;
        }
    }

    private static void hitUnit(int bullet, int unit, int type) {
        int dir = bullets[bullet] >>> 24;
        int strength = bullets[bullet + 3] & 0xff;
        if (type != 1) {
            // A spent bullet still hits as strength 1, so strengths 0 and 1 both deal twice
            // bulletDamage.
            if (strength <= 0) {
                bullets[bullet] = 0;
                strength = 1;
            } else {
                bullets[bullet + 3]--;
            }
        }
        // For partner shots, damage to the player only counts in opponent mode. Enemies are held
        // at health 2 here instead of dying.
        if (networkGame && (bullets[bullet + 3] & 0xff00) != 0) {
            addEffect(bullets[bullet + 1], bullets[bullet + 2], 1);
            if (unit == 1134 && networkGame && (netFlags & 0xa) != 0) {
                if ((units[unit + 5] -= bulletDamage[type] * ++strength) <= 1) {
                    units[unit + 5] = 1;
                    int kind = units[unit + 3] & 7;
                    if (unit == 1134) {
                        playerStats[6] += killScores[kind];
                    }
                    units[unit + 6] = 512;
                    units[unit + 4] = kind == 4 ? 0 : 63;
                    addEffect(bullets[bullet + 1], bullets[bullet + 2], 6);
                    if (networkGame) {
                        netBuffer[0] = 125;
                        sendNet(0);
                        return;
                    }
                    if ((bullets[bullet + 3] & 0xff00) == 0) {
                        Audio.playEffect(2);
                        return;
                    }
                }
            } else if (unit < 1125 && (units[unit + 5] -= bulletDamage[type] * ++strength) <= 1) {
                units[unit + 5] = 2;
                return;
            }
        } else {
            // Type 3 only shows effect 5 and deals no damage to units.
            if (type == 3) {
                addEffect(bullets[bullet + 1], bullets[bullet + 2], 5);
                return;
            }
            // In opponent mode the partner's health is not lowered here.
            if (unit != 1125 || !networkGame || (netFlags & 0xa) == 0) {
                if ((units[unit + 5] -= bulletDamage[type] * ++strength) <= 1) {
                    units[unit + 5] = 1;
                    int kind = units[unit + 3] & 7;
                    if (unit == 1134) {
                        playerStats[6] += killScores[kind];
                    }
                    units[unit + 6] = 512;
                    units[unit + 4] = kind == 4 ? 0 : 63;
                    addEffect(bullets[bullet + 1], bullets[bullet + 2], 6);
                    if (networkGame && unit == 1134) {
                        netBuffer[0] = 125;
                        sendNet(0);
                        return;
                    }
                    if ((bullets[bullet + 3] & 0xff00) == 0) {
                        Audio.playEffect(2);
                        return;
                    }
                    return;
                }
                // A surviving enemy that is not entering from above is knocked back for 8 updates,
                // facing away from the bullet's direction.
                if (unit != 1134 && (units[unit + 6] & 0x100) == 0) {
                    units[unit + 6] = 0x8000400 | oppositeDir[dir];
                }
            }
            addEffect(bullets[bullet + 1], bullets[bullet + 2], 1);
        }
    }

    private static void clearItems() {
        int slot = 24;
        while (--slot >= 0) {
            // -1 marks a free item slot.
            itemState[slot] = -1;
        }
    }

    private static int addItem(int x, int y, int type) {
        int slot = 24;
        try {
            while (--slot >= 0) {
                if (itemState[slot] < 0) {
                    // The map entry is written first, so an out-of-range cell leaves the slot
                    // free. Entries are slot + 1.
                    itemMap[((y + scrollY) / 20 << 7) + x / 22] = (byte) (slot + 1);
                    itemX[slot] = x;
                    itemY[slot] = y;
                    itemType[slot] = (byte) type;
                    itemState[slot] = 3;
                    return slot;
                }
            }
        } catch (Exception e) {}
        return -1;
    }

    private static void addEffect(int x, int y, int type) {
        int slot = 24;
        while (--slot >= 0) {
            // A timer of 0 marks a free slot, and with all 24 slots busy the effect is dropped.
            // Type 0 has duration 0 and so never holds a slot.
            if (effectTimer[slot] == 0) {
                effectTimer[slot] = effectDurations[type];
                effectPosX[slot] = x;
                effectPosY[slot] = y;
                effectType[slot] = (byte) type;
                return;
            }
        }
    }

    private static void killUnitAt(int cell) {
        byte id;
        int unit;
        // This never kills the player, nor the partner in a network game. Cells outside 0 to 1023
        // are ignored.
        if (cell < 1024 && cell >= 0 && (id = unitMap[cell]) != 0 && (unit = (id - 1) * 9) != 1134 && (!networkGame || unit != 1125)) {
            units[unit + 6] = 512;
            units[unit + 4] = units[unit + 3] == 4 ? 0 : 63;
        }
    }
}
