import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Runs the level, the bombs and the HUD, and owns all per-level state that resetGame restores.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    public boolean triggersLoaded = false;
    public boolean paused = false;
    private boolean eventStarted = false;
    private int eventTimer;
    private boolean shakeUp;
    private int shakeBaseX;
    private int shakeBaseY;
    // 各房间在雷达上的相对位置
    private int[][] roomOffsets = {{0, 0}, {0, 6}, {6, 6}, {6, 0}, {-6, 6}, {0, -6}};
    private boolean globalRadar = false;
    private int[][] enemySlots = new int[2][4];
    private boolean enemiesSpawned;
    private int enemySide;
    private boolean planeActive;
    private boolean planeDone;
    private int[][] spawnData = {{1, 2, 1, 0}, {1, 16, 5, 0}, {1, 10, 12, 0}};
    private int planeIndex;
    private int planeTimer;
    private int[][] planePath = {{0, 0}, {0, -8}, {-12, -16}, {-24, -24}, {-36, -32}, {-48, -24}, {-60, -16}, {-72, -8}};
    private boolean bossActive;
    private int bossTimer;
    private boolean bossDefeated;
    private int planesShot;
    private boolean introPending = true;
    private boolean introShown;
    private boolean cutscenePlaying;
    private boolean cutsceneDone;
    private boolean canFire = true;
    private int fireDelay = 6;
    private boolean scrollStarted;
    private boolean scrollDone;
    private int scrollPosX = -248;
    private int scrollPosY = -60;
    private int scrollSpeed = 3;
    private boolean bannerShown;
    private boolean bannerDone;
    private int bannerX = -64;
    private int bannerY = 32;
    public int panelX = 196;
    public int panelY = 144;
    private boolean keyCollected = false;
    private int keyTimer;
    private boolean secondPartFound = false;
    private boolean firstPartFound = false;
    private int[] slotStates = {1, 1, 1, 1};
    private byte[] slotItems = {0, 1, 2, 4};
    private int progressWidth;
    private int progressTimer;
    private Image overlayImage;
    private boolean bombsFrozen = false;
    private boolean stageCleared = false;
    // 每个阶段的目标：x、y、房间
    private byte[][][] objectiveTargets = {{{11, 11, 1}, {1, 17, 2}, {9, 9, 2}, {7, 10, 3}, {9, 12, 5}, {4, 8, 1}},
            {{16, 1, 5}, {10, 13, 1}, {14, 2, 3}, {14, 2, 3}, {14, 2, 3}, {14, 2, 3}}};
    private int objectiveIndex;
    private boolean playing = false;
    private boolean gameOver = false;
    private byte dialogPage;
    private byte dialogLine;
    private boolean dialogOpen;
    private int dialogTimer;
    private byte textIndex;
    private byte textLength;
    private StringBuffer textBuffer = new StringBuffer();
    private int stage = 0;
    private int radarPulse = 0;
    private boolean stageComplete = false;
    private int stageTimer;
    private int stageTicks;
    private boolean warning = false;
    private int invulnerableTimer;
    private int health = 5;
    public Vector effects = new Vector<>();
    // 爆炸后留下的瓦片
    private byte[][] debrisTiles = {{20, 19, 22}, {21, 23, 25}, {24, 27, 26}};
    public boolean levelWon = false;
    public boolean levelLost = false;
    public boolean levelQuit = false;
    private short[][] sandParticles;
    private static Random rng = new Random();
    private long startTime;
    private boolean timerRunning;
    private boolean invincible = false;
    private boolean bonusActive = false;
    private byte selectedItem;
    private byte levelType;
    private Vector bullets;
    private byte room;
    public Actor[][] objects = new Actor[10][];
    public Actor[][] specialObjects = new Actor[4][];
    public Actor[] enemies = new Actor[4];
    public Actor[] extras;
    public Actor player;
    public Actor[] bombs = new Actor[3];
    public Actor[] explosions = new Actor[3];
    public Actor[] smokes = new Actor[3];
    public Actor[] splashes = new Actor[3];
    public Actor[] bombShadows = new Actor[3];
    public Actor boss;
    public Actor bossPart;
    public Actor helicopter;
    public Actor helicopterShadow;
    public Actor pickup;
    public byte[] tiles;
    public byte[] objectLayer;
    public int cameraX = 0;
    public int cameraY = 0;
    public int mapWidth = 20;
    public int mapHeight = 20;
    public static Graphics graphics;
    public long frameCount;
    public int score;
    public byte terrainType;
    public boolean mapDirty = true;

    // 重置关卡状态
    private final void resetGame()
    {
        levelWon = false;
        levelLost = false;
        levelQuit = false;
        startTime = 0L;
        timerRunning = false;
        invincible = false;
        bonusActive = false;
        room = 0;
        cameraX = 0;
        cameraY = 0;
        health = 5;
        player.x = Main.screenWidth >> 1;
        player.y = Main.screenHeight >> 1;
        stageTimer = 0;
        stageTicks = 0;
        warning = false;
        playing = false;
        dialogPage = 0;
        dialogLine = 0;
        dialogOpen = false;
        dialogTimer = 0;
        textIndex = 0;
        textLength = 0;
        textBuffer = new StringBuffer();
        objectiveIndex = 0;
        stage = 0;
        stageCleared = false;
        bombsFrozen = false;
        gameOver = false;
        progressTimer = 0;
        progressWidth = 0;
        slotStates[0] = 1;
        slotStates[1] = 1;
        slotStates[2] = 1;
        slotStates[3] = 1;
        slotItems[0] = 0;
        slotItems[1] = 1;
        slotItems[2] = 2;
        slotItems[3] = 4;
        keyCollected = false;
        keyTimer = 0;
        firstPartFound = false;
        secondPartFound = false;
        stageComplete = false;
        bullets = null;
        effects = null;
        bullets = new Vector<>();
        effects = new Vector<>();
        for (byte slot = 0; slot < enemies.length; slot++) {
            enemies[slot] = null;
        }
        bossActive = false;
        introPending = true;
        introShown = false;
        cutscenePlaying = false;
        cutsceneDone = false;
        canFire = true;
        fireDelay = 6;
        scrollStarted = false;
        scrollDone = false;
        scrollPosX = -248;
        scrollPosY = -60;
        scrollSpeed = 3;
        bannerShown = false;
        bannerDone = false;
        bannerX = -64;
        bannerY = 32;
        planesShot = 0;
        bossDefeated = false;
        planeTimer = 0;
        planeIndex = 0;
        bossTimer = 0;
        enemySlots = new int[2][4];
        enemiesSpawned = false;
        planeDone = false;
        spawnData[0][3] = 0;
        spawnData[1][3] = 0;
        spawnData[2][3] = 0;
        resetEnemies();
        // Gives 0 or 1.
        enemySide = randomInt(2);
        eventStarted = false;
        eventTimer = 0;
        // Cleared here and set again only after loadTriggers runs in startNewGame.
        triggersLoaded = false;
        overlayImage = null;
    }

    private void startNewGame()
    {
        // resetGame must come first because it clears triggersLoaded and the effect lists that the
        // rest of this setup fills.
        resetGame();
        boss = null;
        bossPart = null;
        helicopter = null;
        helicopterShadow = null;
        pickup = null;
        extras = null;
        loadTriggers("triggers0.bin", 0);
        triggersLoaded = true;
        playSound(6, true);
        playing = true;
        room = 0;
        loadRoom(0);
        player.dirX = 0;
        player.dirY = 0;
        player.moving = false;
        player.tileX = 19;
        player.tileY = 10;
        // The pixel position is derived from the tile, so the tile must be set first.
        player.x = tileToX(player.tileX, player.tileY);
        player.y = tileToY(player.tileX, player.tileY);
        score = 0;
        levelType = 4;
        terrainType = 6;
        // Runs last so the camera uses the player's final position.
        centerCamera();
    }

    // 初始化风沙粒子
    private void initSandParticles()
    {
        sandParticles = new short[40][5];
        for (int i = 0; i < sandParticles.length; i++) {
            // Particles start spread evenly over one screen height above the top, with 0 to 2 px
            // of jitter. With a height of 200, particle 20 starts near -100.
            sandParticles[i][0] = (short) (i * Main.screenHeight / sandParticles.length + randomInt(3) - Main.screenHeight);
            // x starts 0 to 79 px past the right edge. Each frame x moves 5 to 8 px left and y
            // moves 1 to 4 px up.
            sandParticles[i][1] = (short) (randomInt(80) + Main.screenWidth);
            sandParticles[i][2] = (short) (randomInt(4) - 4);
            sandParticles[i][3] = (short) (randomInt(4) - 8);
            sandParticles[i][4] = (short) randomInt(4);
        }
    }

    private void drawSandParticles()
    {
        graphics.setClip(0, 0, Main.screenWidth, Main.screenHeight);
        for (int i = 0; i < sandParticles.length; i++) {
            sandParticles[i][0] += sandParticles[i][2];
            sandParticles[i][1] += sandParticles[i][3];
            // A coordinate wraps by adding one screen size once. A particle that starts at exactly
            // -height can stay just off screen for a frame before it wraps.
            if (sandParticles[i][0] < 0) {
                sandParticles[i][0] += Main.screenHeight;
            }
            if (sandParticles[i][1] < 0) {
                sandParticles[i][1] += Main.screenWidth;
                // Field 4 is re-rolled to 0–3 on every horizontal wrap.
                sandParticles[i][4] = (short) randomInt(4);
            }
            graphics.setColor(250, 195, 115);
            graphics.fillRect(sandParticles[i][1], sandParticles[i][0], 2, 2);
        }
    }

    // 返回 [0, bound) 内的非负随机数
    private int randomInt(int bound)
    {
        if (bound > 0) {
            // Shifting left then unsigned right clears the sign bit, so the remainder is never
            // negative. For example, nextInt() = -5 gives 0x7FFFFFFB before the modulo. A bound of
            // zero or less returns 0 instead of dividing by zero.
            return (rng.nextInt() << 1 >>> 1) % bound;
        }
        return 0;
    }

    // 更新炸弹下落与爆炸，结束时返回 true
    public final boolean updateBomb(int targetX, int targetY, int type, int index)
    {
        try {
            if (type == 0) {
                // The pair -5000/-5000 marks an idle bomb slot. The first call only places the
                // bomb 100 px above the camera top and its shadow on the target, and draws
                // nothing.
                if (bombs[index].x == -5000 && bombs[index].y == -5000) {
                    bombs[index].x = targetX;
                    bombs[index].y = -100 + cameraY;
                    bombShadows[index].x = targetX;
                    bombShadows[index].y = targetY;
                    return false;
                }
                if (bombs[index].y < targetY) {
                    // bombsFrozen stops only type-0 bombs from falling. The splash type below
                    // always falls 10 px per call.
                    if (!bombsFrozen) {
                        bombs[index].y += 10;
                    }
                    bombShadows[index].draw(cameraX, cameraY);
                    bombs[index].draw(cameraX, cameraY);
                    if (bombs[index].y >= targetY) {
                        explosions[index].x = targetX;
                        explosions[index].y = targetY;
                        explosions[index].draw(cameraX, cameraY);
                        shakeUp = false;
                        if (levelType == 4 && terrainType == 6) {
                            shakeBaseX = cameraX;
                            shakeBaseY = cameraY;
                        }
                        if (terrainType == 6) {
                            // 摧毁爆炸范围内的瓦片
                            for (byte dx = -1; dx < 2; dx++) {
                                for (byte dy = -1; dy < 2; dy++) {
                                    // Only blast cells inside the map are touched. At a map edge
                                    // the 3x3 square shrinks to the cells that exist.
                                    if (bombs[index].tileX + dx >= 0 && bombs[index].tileX + dx <= mapWidth - 1 && bombs[index].tileY + dy >= 0
                                            && bombs[index].tileY + dy <= mapHeight - 1) {
                                        if (tiles[(bombs[index].tileY + dy) * mapWidth + bombs[index].tileX + dx] > 0
                                                && tiles[(bombs[index].tileY + dy) * mapWidth + bombs[index].tileX + dx] <= 9
                                                || tiles[(bombs[index].tileY + dy) * mapWidth + bombs[index].tileX + dx] == 29) {
                                            // Tiles 1 to 9 and 29 take the debris tile for their
                                            // place in the 3x3 blast, indexed [dx + 1][dy + 1].
                                            // The top-left neighbour gets debrisTiles[0][0].
                                            tiles[(bombs[index].tileY + dy) * mapWidth + bombs[index].tileX + dx] = debrisTiles[dx + 1][dy + 1];
                                            mapDirty = true;
                                        } else if (tiles[(bombs[index].tileY + dy) * mapWidth + bombs[index].tileX + dx] != 10
                                                && tiles[(bombs[index].tileY + dy) * mapWidth + bombs[index].tileX + dx] != 11) {
                                            if (objectLayer[(bombs[index].tileY + dy) * mapWidth + bombs[index].tileX + dx] > 39
                                                    && objectLayer[(bombs[index].tileY + dy) * mapWidth + bombs[index].tileX + dx] < 54) {
                                                // Object-layer values 40 to 53 index
                                                // objectTable[room][value - 40]. Its first entry
                                                // minus 1 picks the objects group and its second
                                                // picks the actor in that group.
                                                objects[objectTable[room][objectLayer[(bombs[index].tileY + dy) * mapWidth + bombs[index].tileX + dx] - 40][0]
                                                        - 1][objectTable[room][objectLayer[(bombs[index].tileY + dy) * mapWidth + bombs[index].tileX + dx]
                                                        - 40][1]].setAnimation(1);
                                            }
                                        } else if (tiles[(bombs[index].tileY + dy) * mapWidth + bombs[index].tileX + dx] == 10) {
                                            // Tile 10 is rubbled together with the cell below it,
                                            // and tile 11 (the else branch) with the cell above
                                            // it. Both get a random value from 30 to 35.
                                            tiles[(bombs[index].tileY + dy) * mapWidth + bombs[index].tileX + dx] = (byte) (randomInt(6) + 30);
                                            tiles[(bombs[index].tileY + dy + 1) * mapWidth + bombs[index].tileX + dx] = (byte) (randomInt(6) + 30);
                                        } else {
                                            tiles[(bombs[index].tileY + dy) * mapWidth + bombs[index].tileX + dx] = (byte) (randomInt(6) + 30);
                                            tiles[(bombs[index].tileY + dy - 1) * mapWidth + bombs[index].tileX + dx] = (byte) (randomInt(6) + 30);
                                        }
                                        if (objectLayer[(bombs[index].tileY + dy) * mapWidth + bombs[index].tileX + dx] == 13) {
                                            specialObjects[2][0].setAnimation(3);
                                        }
                                    }
                                }
                            }
                        }
                        // Damage applies in a 5x5 tile box around the impact, only outside the
                        // invulnerability window. A direct hit always costs health. A near miss
                        // does not while the player shows animation 15.
                        if (stage == 0 && levelType == 0 && !invincible && player.tileX >= bombs[index].tileX - 2 && player.tileX <= bombs[index].tileX + 2
                                && player.tileY >= bombs[index].tileY - 2 && player.tileY <= bombs[index].tileY + 2 && terrainType == 6 && invulnerableTimer == 0) {
                            if (player.tileX == bombs[index].tileX && player.tileY == bombs[index].tileY) {
                                player.setAnimation(14);
                                invulnerableTimer = 20;
                                // Health is clamped so repeated hits never take it below 0.
                                health = Math.max(health - 1, 0);
                                return false;
                            }
                            if (player.animation != 15) {
                                player.setAnimation(14);
                                invulnerableTimer = 20;
                                health = Math.max(health - 1, 0);
                            }
                            return false;
                        }
                    }
                    return false;
                }
                // Stays here until the explosion animation finishes. The smoke for kind 3 is drawn
                // 3 px right of and 20 px above the target.
                if (bombs[index].y >= targetY && !explosions[index].finished) {
                    if (explosions[index].kind == 3) {
                        smokes[index].x = targetX + 3;
                        smokes[index].y = targetY - 20;
                        smokes[index].draw(cameraX, cameraY);
                    }
                    // 爆炸时屏幕上下震动
                    if (shakeUp) {
                        if (levelType == 4 && terrainType == 6) {
                            cameraX = shakeBaseX;
                            cameraY = shakeBaseY - 4;
                        }
                        shakeUp = false;
                    } else {
                        if (levelType == 4 && terrainType == 6) {
                            cameraX = shakeBaseX;
                            cameraY = shakeBaseY + 4;
                        }
                        shakeUp = true;
                    }
                    // For kind 3 the camera goes straight back to the base in the same call, so
                    // that explosion kind never visibly shakes.
                    if (explosions[index].kind == 3 && levelType == 4 && terrainType == 6) {
                        cameraX = shakeBaseX;
                        cameraY = shakeBaseY;
                    }
                    explosions[index].draw(cameraX, cameraY);
                    return false;
                }
                if (explosions[index].finished && !smokes[index].finished) {
                    smokes[index].draw(cameraX, cameraY);
                    return false;
                }
                // Returns true only once the whole fall, explosion and smoke sequence has ended.
                // The slot is put back to the idle sentinel, so the next call starts a new drop.
                if (smokes[index].finished) {
                    explosions[index].reset();
                    smokes[index].reset();
                    bombShadows[index].reset();
                    bombs[index].x = -5000;
                    bombs[index].y = -5000;
                    bombs[index].tileX = 0;
                    bombs[index].tileY = 0;
                    bombs[index].frame = 0;
                    return true;
                }
                return false;
            }
            // Only types 0 and 1 are animated; any other type never finishes.
            if (type != 1) {
                return false;
            }
            if (bombs[index].x == -5000 && bombs[index].y == -5000) {
                bombs[index].x = targetX;
                bombs[index].y = -100 + cameraY;
                bombShadows[index].x = targetX;
                bombShadows[index].y = targetY;
                return false;
            }
            // Type 1 ends in a splash. It destroys no tiles and hurts the player in any stage or
            // level type.
            if (bombs[index].y < targetY) {
                bombs[index].y += 10;
                bombShadows[index].draw(cameraX, cameraY);
                bombs[index].draw(cameraX, cameraY);
                if (bombs[index].y >= targetY) {
                    splashes[index].x = targetX;
                    splashes[index].y = targetY;
                    splashes[index].draw(cameraX, cameraY);
                    if (player.tileX >= bombs[index].tileX - 2 && player.tileX <= bombs[index].tileX + 2 && player.tileY >= bombs[index].tileY - 2
                            && player.tileY <= bombs[index].tileY + 2 && invulnerableTimer == 0 && player.animation != 15 && !invincible) {
                        player.setAnimation(14);
                        invulnerableTimer = 20;
                        health = Math.max(health - 1, 0);
                        return false;
                    }
                }
                return false;
            }
            if (bombs[index].y >= targetY && !splashes[index].finished) {
                splashes[index].x = targetX;
                splashes[index].y = targetY;
                splashes[index].draw(cameraX, cameraY);
                return false;
            }
            if (!splashes[index].finished) {
                return false;
            }
            splashes[index].reset();
            bombShadows[index].reset();
            bombs[index].x = -5000;
            bombs[index].y = -5000;
            bombs[index].tileX = 0;
            bombs[index].tileY = 0;
            bombs[index].frame = 0;
            return true;
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("test").append(targetX).append(" ").append(targetY).append(" ").append(type)
                    .append(" ").append(index).append(" ").append(ex.toString()).toString());
            return false;
        }
    }

    // 绘制生命值、道具栏与雷达
    public final void drawHud()
    {
        int emptySlots = 0;
        graphics.setClip(0, 0, Main.screenWidth, Main.screenHeight);
        if (stage != 0 && stage != 3) {
            if (stage == 1) {
                graphics.setColor(108, 138, 151);
                graphics.drawRect(15, Main.screenHeight - 31, 63, 11);
                graphics.setColor(60, 86, 97);
                graphics.drawRect(16, Main.screenHeight - 30, 61, 9);
                graphics.setColor(255, 255, 0);
                // The inner frame spans x 16 to 77, so a progressWidth of up to 60 stays inside
                // it.
                graphics.fillRect(17, Main.screenHeight - 29, progressWidth, 8);
            }
        } else {
            for (byte slot = 0; slot < 5; slot++) {
                // Five pips 13 px apart; a pip is filled when health exceeds its slot. Health 3
                // fills slots 0 to 2.
                if (health > slot) {
                    graphics.setColor(255, 0, 116);
                    graphics.fillRoundRect(2 + slot * 13, Main.screenHeight - Main.fontHeight - 14, 12, 6, 10, 10);
                }
                graphics.setColor(0, 255, 230);
                graphics.drawRoundRect(2 + slot * 13, Main.screenHeight - Main.fontHeight - 14, 12, 6, 10, 10);
                if (health > slot) {
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(4 + slot * 13, Main.screenHeight - Main.fontHeight - 12, 2, 1);
                    graphics.setColor(255, 166, 206);
                    graphics.fillRect(6 + slot * 13, Main.screenHeight - Main.fontHeight - 12, 4, 1);
                }
            }
            if (stage == 3) {
                graphics.setColor(255, 255, 255);
                graphics.drawString(new StringBuffer().append("\u98de\u673a\u51fb\u843d\u6570\uff1a ").append(planesShot)
                        .append(" / 3").toString(), 2, Main.screenHeight - Main.fontHeight, 0);
            }
        }
        if (stage < 3) {
            for (byte slot = 0; slot < 3; slot++) {
                graphics.setClip(0, 0, Main.screenWidth, Main.screenHeight);
                graphics.setColor(108, 138, 151);
                graphics.drawRect(2 + slot * 18, Main.screenHeight - 18, 16, 16);
                graphics.setColor(60, 86, 97);
                graphics.drawRect(3 + slot * 18, Main.screenHeight - 17, 14, 14);
                graphics.setColor(255, 255, 255);
                graphics.fillRect(4 + slot * 18, Main.screenHeight - 16, 13, 13);
                if (stage == 1) {
                    if (slot == 1 && firstPartFound) {
                        // Each found part shows a different clipped region of the same image, so
                        // the offsets and clip sizes must stay paired.
                        graphics.setClip(2 + slot * 18 + 9 - 6, Main.screenHeight - 18 + 10 - 2, 12, 5);
                        graphics.drawImage(Main.images[15], 2 + slot * 18 + 9 - 6 - 16, Main.screenHeight - 18 + 10 - 2 - 11, 0);
                    } else if (slot == 2 && secondPartFound) {
                        graphics.setClip(2 + slot * 18 + 9 - 5, Main.screenHeight - 18 + 10 - 5, 10, 10);
                        graphics.drawImage(Main.images[15], 2 + slot * 18 + 9 - 5 - 16, Main.screenHeight - 18 + 10 - 5, 0);
                    } else if (slot == 0) {
                        graphics.setClip(2 + slot * 18 + 9 - 8, Main.screenHeight - 18 + 10 - 8, 16, 16);
                        graphics.drawImage(Main.images[15], 2 + slot * 18 + 9 - 8, Main.screenHeight - 18 + 10 - 8, 0);
                    }
                }
                if (slotStates[slot] == 0) {
                    emptySlots++;
                }
                // Slot 3 has no box of its own. Its state is counted while slot 2 is drawn, so the
                // number shown in stage 1 covers all four slotStates.
                if (slot == 2 && slotStates[3] == 0) {
                    emptySlots++;
                }
            }
            graphics.setClip(0, 0, Main.screenWidth, Main.screenHeight);
            if (stage == 1) {
                graphics.setColor(255, 255, 255);
                graphics.drawString(new StringBuffer().append("").append(emptySlots).toString(), 4, Main.screenHeight - 32, 0);
            }
            graphics.setClip(0, 0, Main.screenWidth, Main.screenHeight);
            // The radar appears from objectiveIndex 2 in stage 0 and from 4 in stage 1. Targets
            // are read at objectiveIndex - 2, so index 2 shows entry 0 and the limit of 8 keeps it
            // within the six entries per stage.
            if (objectiveIndex > 1 && stage == 0 || objectiveIndex > 3 && stage == 1) {
                graphics.drawImage(Main.images[14], Main.screenWidth - 42, Main.screenHeight - 38, 20);
                // The ring grows 4 px per frame (2 in global mode) until it reaches at least 30,
                // then restarts at 0. The locally drawn sizes are 0, 4, …, 32.
                if (radarPulse < 30) {
                    if (globalRadar) {
                        radarPulse += 2;
                    } else {
                        radarPulse += 4;
                    }
                } else {
                    radarPulse = 0;
                }
                if (!globalRadar) {
                    graphics.setColor(0, 255, 0);
                } else {
                    graphics.setColor(255, 255, 0);
                }
                graphics.drawArc(Main.screenWidth - 42 + 20 - radarPulse / 2, Main.screenHeight - 38 + 18 - radarPulse / 2, radarPulse, radarPulse, 0, 360);
                // 目标在当前房间时按瓦片位置显示，否则按房间位置显示
                if (objectiveIndex < 8 && !globalRadar) {
                    // In stage 1 at objectiveIndex 5, entries 0 and 1 are shown until each part is
                    // found. Once both are found, entry 3 (objectiveIndex - 2) is shown instead.
                    if (objectiveIndex == 5 && stage == 1) {
                        graphics.setColor(255, 0, 0);
                        // Dots are drawn on even frames only, so they blink.
                        if (!secondPartFound && objectiveTargets[stage][1][2] == room && frameCount % 2L == 0L) {
                            // In local mode a target is 1 px per tile away from the radar centre,
                            // relative to the player's tile, and shown only if it is in the
                            // current room. For example, a target 3 tiles right and 2 up is drawn
                            // at (+3, -2).
                            graphics.fillRect(Main.screenWidth - 42 + 20 + (objectiveTargets[stage][1][0] - player.tileX),
                                    Main.screenHeight - 38 + 18 + (objectiveTargets[stage][1][1] - player.tileY), 3, 3);
                        }
                        if (!firstPartFound && objectiveTargets[stage][0][2] == room && frameCount % 2L == 0L) {
                            graphics.fillRect(Main.screenWidth - 42 + 20 + (objectiveTargets[stage][0][0] - player.tileX),
                                    Main.screenHeight - 38 + 18 + (objectiveTargets[stage][0][1] - player.tileY), 3, 3);
                        }
                        if (firstPartFound && secondPartFound && objectiveTargets[stage][objectiveIndex - 2][2] == room && frameCount % 2L == 0L) {
                            graphics.fillRect(Main.screenWidth - 42 + 20 + (objectiveTargets[stage][objectiveIndex - 2][0] - player.tileX),
                                    Main.screenHeight - 38 + 18 + (objectiveTargets[stage][objectiveIndex - 2][1] - player.tileY), 3, 3);
                            return;
                        }
                    } else if (objectiveTargets[stage][objectiveIndex - 2][2] == room && frameCount % 2L == 0L) {
                        graphics.setColor(255, 0, 0);
                        graphics.fillRect(Main.screenWidth - 42 + 20 + (objectiveTargets[stage][objectiveIndex - 2][0] - player.tileX),
                                Main.screenHeight - 38 + 18 + (objectiveTargets[stage][objectiveIndex - 2][1] - player.tileY), 3, 3);
                        return;
                    }
                } else if (objectiveIndex < 8 && globalRadar) {
                    if (objectiveIndex == 5 && stage == 1) {
                        graphics.setColor(255, 0, 0);
                        if (!secondPartFound && frameCount % 2L == 0L) {
                            // In global mode the dot uses the room offsets, 6 px per room step, so
                            // targets in other rooms are shown too.
                            graphics.fillRect(Main.screenWidth - 42 + 20 - (roomOffsets[room][0] - roomOffsets[objectiveTargets[stage][1][2]][0]),
                                    Main.screenHeight - 38 + 18 - (roomOffsets[room][1] - roomOffsets[objectiveTargets[stage][1][2]][1]), 3, 3);
                        }
                        if (!firstPartFound && frameCount % 2L == 0L) {
                            graphics.fillRect(Main.screenWidth - 42 + 20 - (roomOffsets[room][0] - roomOffsets[objectiveTargets[stage][0][2]][0]),
                                    Main.screenHeight - 38 + 18 - (roomOffsets[room][1] - roomOffsets[objectiveTargets[stage][0][2]][1]), 3, 3);
                        }
                        if (firstPartFound && secondPartFound && frameCount % 2L == 0L) {
                            graphics.fillRect(Main.screenWidth - 42 + 20 - (roomOffsets[room][0] - roomOffsets[objectiveTargets[stage][objectiveIndex - 2][2]][0]),
                                    Main.screenHeight - 38 + 18 - (roomOffsets[room][1] - roomOffsets[objectiveTargets[stage][objectiveIndex - 2][2]][1]), 3, 3);
                            return;
                        }
                    } else if (frameCount % 2L == 0L) {
                        graphics.setColor(255, 0, 0);
                        graphics.fillRect(Main.screenWidth - 42 + 20 - (roomOffsets[room][0] - roomOffsets[objectiveTargets[stage][objectiveIndex - 2][2]][0]),
                                Main.screenHeight - 38 + 18 - (roomOffsets[room][1] - roomOffsets[objectiveTargets[stage][objectiveIndex - 2][2]][1]), 3, 3);
                    }
                }
            }
        }
    }
}
