import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private boolean enabled = false;
    private int[][] jumpOffsets;
    private byte subState;
    private boolean bossAlive = false;
    public boolean exitRequested2 = false;
    private int[][][] levelTileSpawns;
    private int[][][] enemySpawns;
    private int cursorX;
    private int cursorY;
    private int bgOffsetX;
    private int bgOffsetY;
    private short[][] mapTiles;
    private static Random random = new Random();
    private long lastFrameTime;
    private boolean mapReady;
    private boolean blockedRight = false;
    private boolean facingLeft = false;
    private short score;
    private byte stateBeforePause;
    private byte currentLevel;
    private byte keyCount;
    private byte animTick;
    private byte animPhase;
    private String[][] menuLabels;
    private byte menuDepth;
    private byte activeMenu;
    private Vector allSprites;
    private byte[][] frameSizes;
    private byte[] animFrameCounts;
    private byte[][][] animFrames;
    private byte currentStage;
    private byte[][][] tileCollisionSets;
    private byte[] itemTypes;
    private byte[][] itemPositions;
    private byte[] enemyCounts;
    public Sprite[][] actorFrames;
    public Sprite[][] effectFrames;
    public Sprite[][] bossFrames;
    public Sprite[] bullets;
    public Sprite[] enemies;
    public Sprite aimSprite;
    public Sprite[] chaserSprites;
    public Sprite[] archers;
    public Sprite[] coins;
    public Sprite[] bonuses;
    public Sprite[] guardSprites;
    public Sprite[][] blocks;
    public Sprite player;
    public Sprite cursorImage;
    public Sprite decoySprite;
    public Sprite boss;
    public Sprite boss2;
    public Sprite bombSprite;
    private DataInputStream resourceStream;
    public byte[] tileTypes;
    public byte[] tileObjects;
    public int cameraX2 = 0;
    public int cameraY = 0;
    public Image backBuffer;
    public Graphics backGraphics;
    public int mapColumns;
    public int mapHeight;
    public int cellDrawWidth;
    public int tileWidth;
    public int tileHeight;
    /**
     * A delay of 83 ms per frame gives about 12 frames per second.
     */
    private long frameDelay = 83;
    public static Graphics screenGraphics;
    public long frameCounter2;
    public int pressedKey;
    public byte gameState;
    public boolean exitRequested3;
    public boolean running;
    public boolean bannerActive;
    public int cameraX;
    public int bannerY;
    public boolean dirty;
    public int bannerSpeed = 5;
    public int currentTrack;
    public int levelIndex = 0;
    public int playerCount;
    public boolean[] playerStale;
    public static Player[] audioPlayers;
    public boolean canMove;
    public int bannerX;
    public int frameSize;
    public int cellX;
    public int cellY;
    
    public GameCanvas() {
        // Eight jump steps: x moves by -12 per step from step 1 on, reaching -72, while y peaks at
        // -32 on step 4 and falls back to -8.
        jumpOffsets = new int[][] {
            {0, 0}, {0, -8}, {-12, -16}, {-24, -24}, {-36, -32},
            {-48, -24}, {-60, -16}, {-72, -8}
        };

        // One row per level. The fifth level has a single zero-length entry, so its row has length
        // 1 but holds no coordinates.
        levelTileSpawns = new int[][][] {
            {
                {3,10},{5,10},{7,10},{8,9},{9,8},{12,4},{12,7},{15,2},{15,4},
                {16,6},{16,8},{16,13},{17,16},{18,3},{18,6},
                {18,11},{4,19},{10,19}
            },
            {
                {3,5},{3,7},{3,14},{3,18},{4,6},{4,8},{5,5},{5,7},{5,15},
                {6,6},{6,13},{14,12},{17,19}
            },
            {
                {5,8},{5,16},{6,9},{14,9},
	        {14,19},{15,8},{15,16},{16,9},{17,8},{17,18},{19,18},
            },
            {
                {2,11},{3,10},{3,15},
	        {4,12},{5,11},{6,9},{7,11}
            },
            {
                new int[0]
            },
            {
                {9,16},{6,15},{3,11},
                {5,9},{13,5},{15,15},{12,15}
            }           
        };
        
        enemySpawns = new int[][][] {
            {
                {2, 14}, {9, 13}, {12, 14}, {14, 15}
            },
            {
                {14, 5}, {15, 9}, {17, 9}
            },
            {
                {3, 11}, {6, 12}, {7, 13}, {14, 12}, {16, 13}, {18, 12}
            },
            {
                {3, 6}, {4, 6}, {6, 6}
            }
        };
            
        canMove = true;
        playerCount = 4;        
        // This matches the 320 screen height set in initScreenMetrics, so the banner starts
        // exactly one screen above the top.
        bannerY = -320;
        mapColumns = 20;         
        mapHeight = 20;
        cellDrawWidth = 32;
        tileWidth = 16;
        tileHeight = 8;
        frameDelay = 83;
        menuLabels = new String[][]{
            {"开始游戏","选择关卡","音乐设置","帮助信息","关于我们","退出游戏"},
            {"返回游戏","音乐设置","帮助信息","关于我们","主菜单"},
            {"打开音乐", "关闭音乐"},  // 音乐设置菜单
            {"空袭","隐蔽","逃出"}
        };
        frameSizes = new byte[][]{
                {2, 2}, 
                {3, 2}, 
                {2, 3},
                {4, 2},
                {3, 4},
                {2,8},
                {2,4},
                {4,4},
                {4,4},
                {8,6}
        };

        // Ten counts, one for each row of frameSizes and each slot of actorFrames.
        animFrameCounts = new byte[]{22, 9, 3, 1,2, 1,2,1,2, 1};
        animFrames = new byte[][][]{ 
                { {10,0}, {5,0}, {2,0},{2,1},{2,2} },
                { {7,0}, {7,1},{2,3},{2,4}, {9,0},{1,0},{1,1},{4,0} },
                { {1,2}, {3,0}, {1,3},{1,4},{8,0},{1,5},{1,6},{1,7},{3,1},{1,8} },
                {{2,5},{2,6},{1,9},{1,10},{1,11},{5,1},{2,7},{1,12},{2,8},{1,13},{1,14},{1,15},{1,16}},
                { {6,0}, {3,2},{1,17}},
                { {1,18},{1,19},{9,1},{1,20},{1,21}},
    	};  
        tileCollisionSets = new byte[][][]{
            { {22,0}, {22,1},{19,0}},
            { {21,2}, {20,0},{22, 2},{22,3},{23,0}, {19,1},{20,1},{21,3},{22,4}, {20,2},{20,3},{20,4},{21,4} },
            { {20,5},{20,6}, {20,7}, {22,5},{20,8},{21,5},{20,9},{21,6},{21,7}},
            {{20,10},{26,0},{21,8},{26,1},{20,11},{20,12},{20,13},{21,9},{20,14},{20,15},{20,16},{20,17},{25,0},{26,2},{26,3},{20,18},{25,1}},
            {{22,6},{22,7}},
            {{21,10}}
        };
        itemTypes = new byte[]{2, 19, 11, 8, 1, 0, 2,4};
        itemPositions = new byte[][]{ {0,0},{0,1},{0,2},{0,3}, {1,0},{1,1},{1,2},{1,3},{0,4},{0,5},{0,6},{0,7}, {2,0},};
        enemyCounts = new byte[]{8, 4, 1, 1};
        bossFrames = new Sprite[4][];
        effectFrames = new Sprite[8][];
        actorFrames = new Sprite[10][];
        chaserSprites =  new Sprite[3];
        archers = new Sprite[3];
        coins = new Sprite[3];
        bonuses = new Sprite[3];
        guardSprites = new Sprite[3];
        blocks = new Sprite[9][];
        bullets = new Sprite[4];
        currentTrack = -1;

        // Screen metrics are set before the canvas is shown and before the thread starts, so run()
        // never sees unset ScreenInfo values.
        System.gc();
        initScreenMetrics();
        gameState = 1;
        frameCounter2 = 0L;
        Display.getDisplay(GMIDlet.instance).setCurrent(this);
        setFullScreenMode(true);
        // The thread starts last, after every field above has been assigned.
        new Thread(this).start();
    }
    
    /**
     * 设置屏幕尺寸和字体
     */
    public final void initScreenMetrics() {
        ScreenInfo.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        // The size is fixed at 240x320 no matter what the device reports.
        ScreenInfo.width  = 240; // 屏幕宽度
        ScreenInfo.height = 320; // 屏幕高度
        // The line spacing is a constant 18 and can differ from fontHeight.
        ScreenInfo.lineHeight = 18;
        ScreenInfo.fontHeight = ScreenInfo.font.getHeight(); // 字体高度
    }
    
    public final void hideNotify() {
        // 进入暂停状态，记住之前的状态
        if (gameState != 50) {
            stopMusic();
            stateBeforePause = gameState;
            gameState = 50;
        }
        // A release may never arrive while hidden, so the held key is dropped here.
        pressedKey = 0;
    }
    
    public final void showNotify() {
        // Only the running flag is set; gameState stays at 50 until something else restores
        // stateBeforePause.
        running = true;
    }
    
    /**
     * Some devices report negative key codes, so the sign is dropped and both forms match the same
     * checks below.
     */
    public final void keyPressed(int keyCode) {
        int key = Math.abs(keyCode);
        if(blockedRight)
        {
            // While blockedRight is set, every key other than 53 or 5 becomes 0, so a press of any
            // other key clears the held key instead of registering.
            if(key != 53 && key != 5)
            { 
                key = 0;
            } 
        }
        // 锁定时只接受按键 7
        if(!bossAlive || key == 7)
        {
            pressedKey = key;
        }
    }
    
    public final void keyReleased(int keyCode) {
        // Any release clears the single held key, even if another key is still down.
        pressedKey = 0;
        exitRequested2 = false;
    }
}
