import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    public byte[][] stageImageIds = {{0, 7, 2, 10, 11, 14, 17, 18, 6, 8, 12, 3, 5, 4, 9, 23, 24},
            {0, 7, 2, 14, 17, 18, 6, 8, 1, 15, 3, 5, 4, 9}, {19, 20, 21, 22, 5, 1, 12, 10}};
    public boolean imagesPending = false;
    public boolean ready = false;
    private boolean suspended = false;
    private int tickCount;
    private boolean toggled;
    private int[][] neighborOffsets = {{0, 0}, {0, 6}, {6, 6}, {6, 0}, {-6, 6}, {0, -6}};
    private boolean locked = false;
    private int depth;
    private static final int[][] DEFAULT_PATHS = {
        {1, 3, 2, 4}, {2, 1, 3, 4}
    };
    private int[][] spawnTable = {{1, 2, 1, 0}, {1, 16, 5, 0}, {1, 10, 12, 0}};
    private int[][] jumpOffsets = {{0, 0}, {0, -8}, {-12, -16}, {-24, -24}, {-36, -32}, {-48, -24}, {-60, -16},
            {-72, -8}};
    private boolean awaitingInput;
    private boolean inputLocked = true;
    private boolean triggered;
    public int centerX = 196;
    public int centerY = 144;
    private int phase2;
    private byte currentLevel;
    /**
     * Computed from getWidth() during construction and cast to byte: a width of 240 gives (240 -
     * 12) / 18 = 12.
     */
    private final byte cellSize2 = (byte) ((getWidth() - 6 - 6) / 18);
    private int stage = 0;
    private int cursorX;
    private int cursorY;
    private short score;
    private byte animTick;
    private byte animPhase;
    private byte activeMenu;
    private byte currentSlot;
    private byte actionFlag;
    private byte[][] frameSizes = {{2, 2}, {3, 2}, {2, 3}, {4, 2}, {3, 4}, {2, 8}, {2, 4}, {4, 4}, {4, 4}, {8, 6}};
    private byte[] animFrameCounts = {22, 9, 3, 1, 2, 1, 2, 1, 2, 1};
    private byte currentStage;
    private byte[] itemTypes = {2, 19, 11, 8, 1, 0, 2, 4};
    private byte[] enemyCounts = {8, 4, 1, 1};

    public Sprite[][] actorFrames = new Sprite[10][];

    public Sprite[][] effectFrames = new Sprite[8][];

    public Sprite[][] bossFrames = new Sprite[4][];

    public Sprite player;

    public Sprite[] chaserSprites = new Sprite[3];

    public Sprite[] coins = new Sprite[3];

    public Sprite[] archers = new Sprite[3];

    public Sprite[] bonuses = new Sprite[3];

    public Sprite[] decoySprites = new Sprite[3];

    public Sprite[][] blocks = new Sprite[9][];

    public Sprite boss;

    public Image backBuffer;
    public Graphics backGraphics;
    public int mapColumns = 20;
    public int mapHeight = 20;
    public int cellDrawWidth = 32;
    public int tileWidth = 16;
    public int tileHeight = 8;
    /**
     * 83 ms per frame is about 12 frames a second.
     */
    private long frameDelay = 83L;
    public static Graphics screenGraphics;
    public long frameCounter2;
    public int currentLevel2;
    public byte gameState;
    public boolean exitRequested3;
    public boolean running;
    public boolean facingLeft;
    /**
     * -1 means no track yet; releasePlayer and stopMusic then do nothing.
     */
    public int currentTrack = -1;
    /**
     * Replays left for the current track: positive counts down, negative loops forever, 0 means
     * none.
     */
    public int levelIndex = 0;
    public int playerCount = 4;
    public boolean[] playerStale;
    public static Player[] audioPlayers;
    /**
     * When true, the next drawMap repaints every visible cell into the back buffer.
     */
    public boolean dirty = true;
    public int lastCellX;
    public int lastCellY;
    public int bufferWidth;
    public int bufferHeight;

    /**
     * running and gameState 3 are set first; gameState takes the requested value only if every
     * load succeeds, otherwise it stays 3 and the exception is only printed.
     */
    private void loadState(int state, boolean force) {
        try {
            running = true;
            gameState = 3;
            switch (state) {
                case 98:
                    GameAssets.levelSprites = new Image[4];
                    for (byte t = 0; t < 3; t++) {
                        // Index 0 of levelSprites is left null; only 1..3 are loaded.
                        GameAssets.levelSprites[t + 1] = Image.createImage(
                                "/t".concat(String.valueOf(t + 1)).concat(".png"));
                    }
                    break;
                case 25:
                    GameAssets.stageIndex = 25;
                    // Array length 25 bounds every value in stageImageIds, which index it
                    // directly.
                    GameAssets.sprites = new Image[GameAssets.stageIndex];
                    for (int k = 0; k < stageImageIds[stage].length; k++) {
                        if (GameAssets.sprites[stageImageIds[stage][k]] == null) {
                            GameAssets.sprites[stageImageIds[stage][k]] = Image.createImage(
                                    "/".concat(String.valueOf(stageImageIds[stage][k])).concat(".png"));
                        }
                    }
                    for (byte t = 0; t < actorFrames.length; t++) {
                        GameAssets.loadLevel(2, t + 1);
                        actorFrames[t] = new Sprite[animFrameCounts[t]];
                        for (byte c = 0; c < actorFrames[t].length; c++) {
                            actorFrames[t][c] = new Sprite(2, t + 1);
                            actorFrames[t][c].setAction(0);
                            actorFrames[t][c].stepX = frameSizes[t][0];
                            actorFrames[t][c].stepY = frameSizes[t][1];
                        }
                    }
                    GameAssets.loadLevel(4, 0);
                    for (byte t = 0; t < effectFrames.length; t++) {
                        // Types with a count of 0 leave their slot null, so effectFrames[5] is
                        // never filled with the current itemTypes.
                        if (itemTypes[t] > 0) {
                            effectFrames[t] = new Sprite[itemTypes[t]];
                            for (byte c = 0; c < effectFrames[t].length; c++) {
                                effectFrames[t][c] = new Sprite(4, t + 1);
                                switch (t) {
                                    case 0:
                                        effectFrames[t][c].setAction(5);
                                        break;
                                    case 1:
                                        effectFrames[t][c].setAction(10);
                                        break;
                                    case 2:
                                        effectFrames[t][c].setAction(6);
                                        break;
                                    case 3:
                                        effectFrames[t][c].setAction(8);
                                        break;
                                    case 4:
                                        effectFrames[t][c].setAction(2);
                                        break;
                                    case 5:
                                        effectFrames[t][c].setAction(3);
                                        break;
                                    case 6:
                                        effectFrames[t][c].setAction(4);
                                        break;
                                    case 7:
                                        effectFrames[t][c].setAction(4);
                                        effectFrames[t][c].flipped = true;
                                        break;
                                }
                                effectFrames[t][c].stepX = 1;
                                effectFrames[t][c].stepY = 2;
                            }
                        }
                    }
                    for (byte t = 0; t < chaserSprites.length; t++) {
                        chaserSprites[t] = new Sprite(4, 0);
                        chaserSprites[t].setAction(11);
                    }
                    GameAssets.loadLevel(5, 0);
                    for (byte t = 0; t < bossFrames.length; t++) {
                        bossFrames[t] = new Sprite[enemyCounts[t]];
                        for (byte c = 0; c < bossFrames[t].length; c++) {
                            bossFrames[t][c] = new Sprite(5, t + 1);
                            switch (t) {
                                case 0:
                                    bossFrames[t][c].setAction(5);
                                    break;
                                case 1:
                                    bossFrames[t][c].setAction(5);
                                    bossFrames[t][c].flipped = true;
                                    break;
                                case 2:
                                    bossFrames[t][c].setAction(2);
                                    break;
                                case 3:
                                    bossFrames[t][c].setAction(3);
                                    break;
                            }
                            bossFrames[t][c].stepX = 1;
                            bossFrames[t][c].stepY = 2;
                        }
                    }
                    for (byte t = 0; t < coins.length; t++) {
                        coins[t] = new Sprite(5, 0);
                        coins[t].setAction(0);
                    }
                    for (byte t = 0; t < archers.length; t++) {
                        archers[t] = new Sprite(5, 0);
                        archers[t].setAction(4);
                    }
                    for (byte t = 0; t < bonuses.length; t++) {
                        bonuses[t] = new Sprite(5, 0);
                        bonuses[t].setAction(1);
                    }
                    GameAssets.loadLevel(3, 0);
                    player = new Sprite(3, 1);
                    player.setAction(2);
                    player.x = GameAssets.screenWidth >> 1;
                    player.y = GameAssets.screenHeight - 50;
                    player.stepX = 1;
                    player.stepY = 2;
                    player.direction = 1;
                    GameAssets.loadLevel(6, 0);
                    for (byte t = 0; t <= decoySprites.length - 1; t++) {
                        decoySprites[t] = new Sprite(6, 1);
                        decoySprites[t].setAction(0);
                    }
                    cursorX = randomBelow(20);
                    cursorY = randomBelow(50) + 80;
                    GameAssets.loadLevel(7, 0);
                    blocks[8] = new Sprite[2];
                    for (byte t = 0; t < blocks[8].length; t++) {
                        blocks[8][t] = new Sprite(7, 0);
                        blocks[8][t].setAction(4);
                    }
                    // These positions are relative to player, which must already be placed above.
                    blocks[8][0].x = player.x - 32;
                    blocks[8][1].x = player.x - 64;
                    blocks[8][0].y = player.y - 32;
                    blocks[8][1].y = player.y;
                    // Only the first of the five slots is filled.
                    blocks[0] = new Sprite[5];
                    blocks[0][0] = new Sprite(7, 0);
                    blocks[0][0].setAction(2);
                    GameAssets.loadLevel(8, 0);
                    boss = new Sprite(8, 0);
                    initSnow();
                    initBuffers();
                    loadLevel(0);
                    // Must run before any playMusic call, which returns at once while audioPlayers
                    // is null.
                    initPlayers();
                    loadTextOffsets("/text.txb");
                    // playMusic starts playback only while this is true.
                    facingLeft = true;
                    break;
                case 6:
                    if (imagesPending) {
                        // Only images 0..22 are dropped; 23 and 24 stay loaded across this reload.
                        for (int k = 0; k < 23; k++) {
                            GameAssets.sprites[k] = null;
                        }
                        if (stage == 1) {
                            loadImages();
                        }
                        for (int k = 0; k < stageImageIds[stage].length; k++) {
                            if (GameAssets.sprites[stageImageIds[stage][k]] == null) {
                                GameAssets.sprites[stageImageIds[stage][k]] = Image.createImage(
                                        "/".concat(String.valueOf(stageImageIds[stage][k])).concat(".png"));
                            }
                        }
                        imagesPending = false;
                    } else if (!force) {
                        loadLevel(currentStage);
                    }
                    break;
            }
            currentLevel2 = 0;
            gameState = (byte) state;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fixed-step loop: nothing updates while running is false, and each frame busy-yields until
     * frameDelay ms have passed. The delay >= 0 test ends the wait at once if the clock steps
     * backwards.
     */
    public final void run() {
        while (!exitRequested3) {
            Thread.yield();
            if (running) {
                long start = System.currentTimeMillis();
                updateState();
                flush();
                frameCounter2++;
                long delay;
                do {
                    Thread.yield();
                } while ((delay = System.currentTimeMillis() - start) < frameDelay && delay >= 0);
            }
        }
        GMIDlet.quit();
    }

    public final void flush() {
        repaint();
        // Blocks until paint has run, so the next updateState never overlaps a paint.
        serviceRepaints();
    }

    public final void drawLoading() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
        screenGraphics.setColor(65280);
        screenGraphics.drawString("数据载入中...", GameAssets.screenWidth / 2, GameAssets.screenHeight - 20, 17);
    }

    public final void drawMenu() {
        screenGraphics.setColor(128);
        screenGraphics.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
        // row steps x and col steps y across 32 px tiles, plus one to cover a partial tile; the
        // byte counters limit this to screens under 4096 px.
        for (byte row = 0; row < (GameAssets.screenWidth >> 5) + 1; row++) {
            for (byte col = 0; col < (GameAssets.screenHeight >> 5) + 1; col++) {
                screenGraphics.drawImage(GameAssets.levelSprites[3], row << 5, col << 5, 0);
            }
        }
        for (int i = 0; i < menuLabels[currentSlot].length; i++) {
            // Items are spaced 46 px. Unselected items show the image 41 px higher in a 34 px
            // clip; the selected one shows it from its top in a 41 px clip, so a different part of
            // the image appears.
            screenGraphics.setClip(GameAssets.screenWidth / 2 - 50, (2 + (i * 46)) + 10, 99, 34);
            screenGraphics.drawImage(GameAssets.levelSprites[2],
                    GameAssets.screenWidth / 2, ((2 + (i * 46)) - 41) + 10, 17);
            screenGraphics.setColor(0);
            screenGraphics.drawString(menuLabels[currentSlot][i],
                    GameAssets.screenWidth / 2, ((2 + (i * 46)) + 8) + 10, 17);
        }
        screenGraphics.setClip(GameAssets.screenWidth / 2 - 50, (actionFlag * 46) + 10, 99, 41);
        screenGraphics.drawImage(GameAssets.levelSprites[2],
                GameAssets.screenWidth / 2, (actionFlag * 46) + 10, 17);
        screenGraphics.setColor(0);
        screenGraphics.drawString(menuLabels[currentSlot][actionFlag],
                GameAssets.screenWidth / 2, ((2 + (actionFlag * 46)) + 8) + 10, 17);
        drawSnow();
    }

    public final void drawEnding() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
        screenGraphics.setColor(14079846);
        screenGraphics.drawString("游戏暂停中", GameAssets.screenWidth / 2, 42, 17);
        screenGraphics.drawString("按左软键返回游戏", GameAssets.screenWidth / 2, 60, 17);
    }

    public final void drawCutscene() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
        for (byte row = 0; row < (GameAssets.screenWidth >> 5) + 1; row++) {
            for (byte col = 0; col < (GameAssets.screenHeight >> 5) + 1; col++) {
                screenGraphics.drawImage(GameAssets.levelSprites[3], row << 5, col << 5, 0);
            }
        }
        for (int i = 0; i < creditTexts.length; i++) {
            screenGraphics.drawString(creditTexts[i], 40, (i * GameAssets.levelId) + 40, 0);
        }
        drawSnow();
    }

    public final void drawHelp() {
        screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
        for (byte row = 0; row < (GameAssets.screenWidth >> 5) + 1; row++) {
            for (byte col = 0; col < (GameAssets.screenHeight >> 5) + 1; col++) {
                screenGraphics.drawImage(GameAssets.levelSprites[3], row << 5, col << 5, 0);
            }
        }
        screenGraphics.drawString("游戏帮助", GameAssets.screenWidth >> 1, 3, 17);
        screenGraphics.setClip(10, 20, GameAssets.screenWidth, 13 * GameAssets.levelId);
        // 只绘制可见的 13 行
        for (int idx = score / GameAssets.levelId; idx < (score / GameAssets.levelId + 13 >= introTexts.length ? introTexts.length : score / GameAssets.levelId + 13); idx++) {
            screenGraphics.drawString(introTexts[idx],
                    10, 22 + idx * GameAssets.levelId - score, 20);
        }
        drawSnow();
    }

    private void scrollHelp(int direction) {
        if (currentLevel2 == 2 || currentLevel2 == 56) {
            // Scrolling stops once the last 13 lines are in view, and upward scrolling only while
            // score is above 10; each step is one line height.
            if (score < (introTexts.length - 13) * GameAssets.levelId) {
                score += GameAssets.levelId;
            }
        } else if (currentLevel2 == 1 || currentLevel2 == 50) {
            if (score > 10) {
                score -= GameAssets.levelId;
            }
        } else if (currentLevel2 == 7 || currentLevel2 == 11) {
            // Leaves help for state animPhase and restarts that state's music.
            changeState(animPhase);
            handleKey();
        }
    }

    public final void clearScreen() {
        screenGraphics.setColor(128);
        screenGraphics.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
    }

    public final void initPlayers() throws Exception {
        playerStale = new boolean[playerCount];
        audioPlayers = new Player[playerCount];
    }

    /**
     * One Player per track, built from "/<track>.mid" on first use and kept; playerStale forces a
     * rebuild. Tracks at or above playerCount are ignored. repeat < 0 loops forever, repeat > 0
     * plays that many times in all, and repeat 0 plays only if a count is still pending from
     * before.
     */
    public final void playMusic(int track, int repeat) {
        if (audioPlayers == null || track >= playerCount) {
            return;
        }
        try {
            if (track != currentTrack) {
                // Switching tracks resets levelIndex to 0 here, before the new repeat count is set
                // below.
                releasePlayer();   // 先释放旧资源
            }
            if (audioPlayers[track] == null || playerStale[track]) {
                audioPlayers[track] = Manager.createPlayer(getClass().getResourceAsStream("/" + track + ".mid"), "audio/midi");
                audioPlayers[track].realize();
                audioPlayers[track].prefetch();
                audioPlayers[track].addPlayerListener(this);
                playerStale[track] = false;
            }
            if (repeat < 0) {
                levelIndex = -1;
            }
            if (facingLeft && levelIndex != 0) {
                audioPlayers[track].prefetch();
                audioPlayers[track].start();
                if (repeat > 0) {
                    // The first play counts as one: repeat 3 leaves 2 replays for playerUpdate.
                    levelIndex = repeat - 1;
                }
            } else {
                stopMusic();
            }
            currentTrack = track;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void releasePlayer() {
        if (audioPlayers == null || currentTrack < 0) {
            return;
        }
        try {
            if (audioPlayers[currentTrack] != null) {
                audioPlayers[currentTrack].stop();
                // deallocate frees the prefetched data; the Player object is kept and playMusic
                // prefetches again before start.
                audioPlayers[currentTrack].deallocate();
            }
            levelIndex = 0;
        } catch (Exception e) {
            // 静默忽略
        }
    }

    public final void stopMusic() {
        if (audioPlayers == null || currentTrack < 0) {
            return;
        }
        try {
            if (audioPlayers[currentTrack] != null) {
                audioPlayers[currentTrack].stop();
            }
        } catch (Exception e) {
            // 静默忽略
        }
    }

    private void handleKey() {
        if (gameState == 6) {
            if (activeMenu == 0) {
                if (stage == 0) {
                    playMusic(1, -1);
                } else if (stage == 1) {
                    playMusic(2, -1);
                } else if (stage == 3) {
                    playMusic(3, -1);
                }
            } else if (activeMenu == 4) {
                if (stage == 0 && phase2 == 0) {
                    playMusic(0, -1);
                } else if (stage == 0 && (phase2 > 0 && phase2 < 7)) {
                    playMusic(1, -1);
                } else if (stage == 0 && phase2 == 7) {
                    playMusic(0, -1);
                } else if (stage == 1) {
                    playMusic(2, -1);
                } else if (stage == 2) {
                    playMusic(0, -1);
                } else if (stage == 3) {
                    playMusic(0, -1);
                }
            }
        } else if (gameState == 98
                || (gameState == 5 && currentSlot == 0)) {
            playMusic(0, -1);
        }
    }

    /**
     * On end of media, replays while levelIndex is positive, counting it down, and forever while
     * it is negative; at 0 the track simply ends. The count is shared by all tracks.
     */
    public final void playerUpdate(Player binary, String event, Object eventData) {
        try {
            if (event.equals(PlayerListener.END_OF_MEDIA)) {
                if (levelIndex > 0) {
                    binary.prefetch();
                    binary.start();
                    levelIndex--;
                } else if (levelIndex < 0) {
                    binary.prefetch();
                    binary.start();
                }
            }
        } catch (Exception e) {
        }
    }

    public final void drawMap(Graphics g, int camX, int camY) {
        int startCol = floorDiv(camX, tileWidth);
        int endCol = startCol + GameAssets.screenWidth / tileWidth + 1;
        int startRow = floorDiv(camY, tileHeight);
        int endRow = startRow + GameAssets.screenHeight / tileHeight + 1;
        // A full redraw of the visible cells into the back buffer. Afterwards only the column or
        // row newly exposed by the camera move is painted, so camera steps larger than one tile
        // per frame leave stale cells unless dirty is set again.
        if (dirty) {
            dirty = false;
            drawTiles(startCol, startRow, endCol + 1, endRow);
            lastCellX = startCol;
            lastCellY = startRow;
        }
        if (lastCellX != startCol) {
            int fromCol;
            int toCol;
            if (lastCellX < startCol) {
                fromCol = endCol;
                toCol = endCol + 1;
            } else {
                fromCol = startCol;
                toCol = startCol + 1;
            }
            drawTiles(fromCol, startRow, toCol, endRow);
            lastCellX = startCol;
        }
        if (lastCellY != startRow) {
            int fromRow;
            int toRow;
            if (lastCellY < startRow) {
                fromRow = endRow;
                toRow = endRow;
            } else {
                fromRow = startRow;
                toRow = startRow;
            }
            // fromRow and toRow are equal here, so exactly one row is redrawn.
            drawTiles(startCol, toRow, endCol + 1, fromRow);
            lastCellY = startRow;
        }
        // The back buffer is used as a ring: bx,by is where the camera's top-left sits in it,
        // remX,remY where the bottom-right wraps to. If remX > bx the view does not cross the
        // buffer's right seam, so one blit suffices; otherwise it is split. With bufferWidth 256,
        // screen 176, camX 200: bx 200, remX 376 mod 256 = 120, so 56 px come from x 200 and 120
        // px from x 0. The buffer must be at least one screen wide and high, or remX/remY wrap
        // past bx/by.
        int bx = wrap(camX, bufferWidth);
        int by = wrap(camY, bufferHeight);
        int remX = wrap(camX + GameAssets.screenWidth, bufferWidth);
        int remY = wrap(camY + GameAssets.screenHeight, bufferHeight);
        int drawW, drawH;
        if (remX > bx) {
            if (remY > by) {
                drawTileRegion(g, 0, 0, GameAssets.screenWidth, GameAssets.screenHeight, bx, by);
            } else {
                drawH = GameAssets.screenHeight - remY;
                drawTileRegion(g, 0, 0, GameAssets.screenWidth, drawH, bx, by);
                drawTileRegion(g, 0, GameAssets.screenHeight - remY, GameAssets.screenWidth, remY, bx, 0);
            }
        } else if (remY > by) {
            drawW = GameAssets.screenWidth - remX;
            drawTileRegion(g, 0, 0, drawW, GameAssets.screenHeight, bx, by);
            drawTileRegion(g, GameAssets.screenWidth - remX, 0, remX, GameAssets.screenHeight, 0, by);
        } else {
            drawW = GameAssets.screenWidth - remX;
            drawH = GameAssets.screenHeight - remY;
            drawTileRegion(g, 0, 0, drawW, drawH, bx, by);
            drawTileRegion(g, 0, drawH, drawW, remY, bx, 0);
            drawTileRegion(g, drawW, 0, remX, drawH, 0, by);
            drawTileRegion(g, drawW, drawH, remX, remY, 0, 0);
        }
    }

    public final void drawTileRegion(Graphics g,
            int regionX, int regionY, int regionW, int regionH, int srcX, int srcY) {
        g.setClip(regionX, regionY, regionW, regionH);
        // Shifts the whole buffer so source point srcX,srcY lands at the region's origin; the clip
        // keeps the rest off screen. Anchor 20 is TOP | LEFT.
        g.drawImage(backBuffer, regionX - srcX, regionY - srcY, 20);
    }

    /**
     * Paints map cells startCol..endCol and startRow..endRow, both ends inclusive, into the back
     * buffer at wrapped positions. Cells off the map or with type above 39 are painted as blank;
     * type 63 is skipped and keeps whatever the buffer already held.
     */
    public final void drawTiles(int startCol, int startRow, int endCol, int endRow) {
        int bufY = wrap(startRow * tileHeight, bufferHeight);
        for (int row = startRow; row <= endRow; row++) {
            int bufX = wrap(startCol * tileWidth, bufferWidth);
            for (int col = startCol; col <= endCol; col++) {
                boolean isLeftEdge = col == startCol;
                boolean isRightEdge = col == endCol;
                int pixelX = col * tileWidth;
                int pixelY = row * tileHeight;
                int gridX = screenToCol(pixelX, pixelY);
                int gridY = screenToRow(pixelX, pixelY);
                if (gridX < 0 || gridX > mapColumns - 1 || gridY < 0 || gridY > mapHeight - 1) {
                    // A cell that has run past the buffer's right edge is drawn once unwrapped, so
                    // the part its clip reaches back to the left lands at the buffer's edge, then
                    // again at its wrapped position.
                    if (bufX >= bufferWidth) {
                        drawCell(backGraphics, bufX, bufY, 0, isEvenCell(pixelX, pixelY), isLeftEdge, isRightEdge);
                        bufX -= bufferWidth;
                    }
                    drawCell(backGraphics, bufX, bufY, 0, isEvenCell(pixelX, pixelY), isLeftEdge, isRightEdge);
                } else if (getTileType(gridY * mapColumns + gridX) > 39) {
                    if (bufX >= bufferWidth) {
                        drawCell(backGraphics, bufX, bufY, 0, isEvenCell(pixelX, pixelY), isLeftEdge, isRightEdge);
                        bufX -= bufferWidth;
                    }
                    drawCell(backGraphics, bufX, bufY, 0, isEvenCell(pixelX, pixelY), isLeftEdge, isRightEdge);
                } else if (getTileType(gridY * mapColumns + gridX) != 63) {
                    if (bufX >= bufferWidth) {
                        drawCell(backGraphics, bufX, bufY,
                                getTileType(gridY * mapColumns + gridX), isEvenCell(pixelX, pixelY), isLeftEdge, isRightEdge);
                        bufX -= bufferWidth;
                    }
                    drawCell(backGraphics, bufX, bufY,
                            getTileType(gridY * mapColumns + gridX), isEvenCell(pixelX, pixelY), isLeftEdge, isRightEdge);
                }
                bufX += tileWidth;
            }
            // bufY is wrapped by subtraction, which holds only while tileHeight is no larger than
            // bufferHeight.
            bufY += tileHeight;
            if (bufY >= bufferHeight) {
                bufY -= bufferHeight;
            }
        }
    }

    public final void drawCell(Graphics g, int drawX, int drawY,
            int tileType, boolean isEven, boolean isFirst, boolean isLast) {
        // The first column clips to its own tile, the last to the tile on its left, and middle
        // columns to cellDrawWidth starting one tileWidth left, so neighbouring cells overlap by
        // one tileWidth.
        if (isFirst) {
            g.setClip(drawX, drawY, tileWidth, tileHeight);
        } else if (isLast) {
            g.setClip(drawX - tileWidth, drawY, tileWidth, tileHeight);
        } else {
            g.setClip(drawX - tileWidth, drawY, cellDrawWidth, tileHeight);
        }
        if (tileType == 0) {
            tileType = 9;
        }
        int srcX;
        if (isEven) {
            if (tileType == 0) {
                return;
            }
            if (tileType < 40) {
                // Tiles sit side by side in sprites[0], cellDrawWidth apart, tile 1 first. For
                // tileType 3 at drawX 48 the image goes to x -32, so strip pixels 64..95 fill the
                // clip at 32..63.
                srcX = drawX - tileWidth - (tileType - 1) * cellDrawWidth;
                g.drawImage(GameAssets.sprites[0], srcX, drawY, 20);
            }
        } else {
            if (tileType == 0) {
                return;
            }
            if (tileType < 40) {
                srcX = drawX - tileWidth - (tileType - 1) * cellDrawWidth;
                // Odd cells are drawn tileHeight higher than even ones.
                g.drawImage(GameAssets.sprites[0], srcX, drawY - tileHeight, 20);
            }
        }
    }

    /**
     * Positive remainder for any sign of coord, so scrolling to negative map positions still lands
     * inside the buffer: wrap(-5, 100) gives -5 - (-1 * 100) = 95.
     */
    public final int wrap(int coord, int bound) {
        if (coord >= 0) {
            return coord - (coord / bound) * bound;
        }
        return coord - (coord / bound - 1) * bound;
    }

    /**
     * Rounds toward minus infinity for negative a, so a camera left of zero maps to column -1
     * rather than 0: floorDiv(-5, 16) is -1.
     */
    public final int floorDiv(int a, int b) {
        if (a >= 0) {
            return a / b;
        }
        return a / b - 1;
    }

    public final boolean isEvenCell(int pixelX, int pixelY) {
        // drawTiles always passes exact multiples of the tile size, so this reduces to a
        // checkerboard on column plus row.
        if (pixelX % tileWidth == 0 && pixelY % tileHeight == 0) {
            return ((pixelX / tileWidth + pixelY / tileHeight) & 1) == 0;
        }
        return false;
    }

}
