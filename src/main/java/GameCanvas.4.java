import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**游戏主画布类
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public boolean ready = false;
    public boolean paused = false; // 为 true 时本帧跳过绘制
    private int hitOffsetX = -64;
    private int hitOffsetY = 32;
    public int centerY = 144;
    public int hudX = 120;
    public int panelHeight = 76;
    private boolean isEnding = false;
    private int fadeAlpha2; // 提示图下落位置
    private Image backgroundImage;

    private boolean isPausedGame = false;
    private byte[] stageLimits = {8, 6}; // 每关的阶段数
    private int phase2;
    private boolean introDone = false;
    private boolean dialogVisible;
    private byte currentLevel;
    // 屏幕宽度去掉两侧各6像素边距后可容纳的格数（每格18像素）
    private final byte cellSize2 = (byte) ((getWidth() - 6 - 6) / 18);
    private int stage = 0; // 当前关卡
    private boolean bossAlive = false;
    private boolean drawPending = false;
    private boolean blocked = false;
    private int idleTicks;
    private int chaseTicks;
    private int energy = 5;
    public byte facingRight; // player 水平移动方向（0=向右，1=向左）
    public byte facingDown; // blocks[8] 移动方向（0=向右上，1=向左下）
    private int[][][] enemySpawns = {
            {{2,14},{9,13},{12,14},{14,15},},
            {{14,5},{15,9},{17,9},},
            {{3,11},{6,12},{7,13},{14,12},{16,13},{18,12},},
            {{3,6},{4,6},{6,6},},
    };
    private int bgOffsetX; // 平铺背景X偏移
    private int bgOffsetY; // 平铺背景Y偏移
    private static final int[][] DEFAULT_PATHS = {{1, 3, 2, 4}, {2, 1, 3, 4}};
    private int cursorX;
    private int cursorY;
    private byte animTick;
    private byte animPhase;
    private byte activeMenu;

    public Sprite[] enemies;
    public Sprite player;
    public Sprite[][] blocks = new Sprite[9][];
    public Sprite boss2;
    public Sprite buttonImage;
    public Sprite bombSprite;

    public int cameraX2 = 0;  // 相机X坐标
    public int cameraY = 0;  // 相机Y坐标

    public static Graphics screenGraphics;
    public long frameCounter2;  // 帧计数器
    private int[][] neighborOffsets = {{0, 0}, {0, 6}, {6, 6}, {6, 0}, {-6, 6}, {0, -6}};
    public int currentLevel2;
    public byte gameState;  // 游戏状态
    public int bannerX;
    /**
     * Starting below -310 means the banner begins idle and may spawn at once.
     */
    public int bannerY = -320;
    public boolean bannerActive;

    public int bannerSpeed = 5;

    /**
     * Eight offsets. After the first, x moves -12 per step, while y climbs by 8 per step to -32 at
     * index 4 and comes back down to -8.
     */
    private int[][] jumpOffsets = {
            {0,0}, {0, -8}, {-12, -16}, {-24, -24},
            {-36, -32}, {-48, -24}, {-60, -16}, {-72, -8}
    };
    private int animStep;
    private int scrollY;
    private boolean actionStarted;
    private boolean gameOver;
    private int planeHits;
    private boolean captured;
    private boolean awaitingInput;
    private int enemyCount;
    private int gateY;
    private int gateWidth;
    private int gateHeight;

    private int animTimer;
    private boolean bonusActive;
    private boolean active;
    private int animFrame;
    private int animFrame2;
    private int cursorRow;
    private int cameraX;
    private int phase;
    private int fadeAlpha;
    private int delayTimer;
    private int cursor;

    /**
     * The hint pages read column 3 of each row as obtained when it is non-zero.
     */
    private int[][] spawnTable = {{1, 2, 1, 0},
            {1, 16, 5, 0},
            {1, 10, 12, 0}};
    /**
     * Two rows of four. paint maps the values 0 to 4 to colours.
     */
    private int[][] buttonCounts = new int[2][4];   //密码盘各位颜色

    private boolean hasPassword;

    public final void drawBanner(Graphics graphics) {
        if (bannerActive) {
            bannerY -= bannerSpeed;
            graphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
            // Anchor 20 is TOP | LEFT. The second image is drawn 20 px right of and 200 px below
            // the first.
            graphics.drawImage(GameAssets.sprites[23], bannerX - cameraX2, bannerY - cameraY, 20);
            graphics.drawImage(GameAssets.sprites[24], bannerX - cameraX2 + 20, bannerY - cameraY + 200, 20);
            // The banner is dropped when its screen y passes -310 or once bossAlive is set.
            // Resetting to -320 puts it back in the idle range tested below. With a still camera
            // it climbs from 320 to below -310 in 127 frames at speed 5.
            if (bannerY - cameraY < -310 || bossAlive) {
                bannerY = -320;
                bannerActive = false;
            }
        } else if(bannerY < -310 && randomBelow(100) < 30 && frameCounter2 % 20L == 0L){
            // A new banner starts 320 px below the camera top, at an x of cameraX2 plus
            // randomBelow(110). Spawning is tried only on frames where frameCounter2 is a multiple
            // of 20.
            bannerX = randomBelow(110) + cameraX2;
            bannerY = 320 + cameraY;
            bannerActive = true;
        }
    }

    /**
     * This draws one frame for the current gameState, and states without a case draw nothing.
     * Anchors used below: 17 is TOP | HCENTER, 36 is BOTTOM | LEFT, 40 is BOTTOM | RIGHT, and 0 is
     * treated as TOP | LEFT.
     */
    public final void paint(Graphics graphics) {
        // screenGraphics is set on entry and cleared on return, so the draw helpers reach the
        // current Graphics only while paint runs.
        screenGraphics = graphics;
        screenGraphics.setFont(GameAssets.font);
        switch(gameState) {
            default:
                break;
            case 98:
                screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                for(int x = 0; x < GameAssets.screenWidth + 64; x += 32) {
                    for(int y = 0; y < GameAssets.screenHeight + 64; y += 32) {
                        screenGraphics.drawImage(GameAssets.levelSprites[3], x + bgOffsetX, y + bgOffsetY, 0);
                    }
                }
                // Offsets step (-4, -2) per frame. After 15 frames they reach (-60, -30) and then
                // snap back to (0, 0). The extra 64 px in the tile loops keeps the right and
                // bottom edges covered at the largest shift.
                if(bgOffsetY > -30) {
                    bgOffsetX -= 4;
                    bgOffsetY -= 2;
                } else {
                    bgOffsetX = 0;
                    bgOffsetY = 0;
                }
                // 到达边界时反转移动方向
                if(player.x == 236) {
                    facingRight = 1;
                } else if(player.x == 52) {
                    facingRight = 0;
                }
                // blocks[8] turn 4 frames after the player. The player turns at 236 and reaches
                // 228 four steps later, and the same 8 px lag applies between 52 and 60.
                if(player.x == 228 && facingRight == 1) {
                    facingDown = 1;
                } else if(player.x == 60 && facingRight == 0) {
                    facingDown = 0;
                }
                // player.x moves 2 px per frame and turns only on exact matches at 52 and 236, so
                // it must start on an even x inside that range or it never reverses.
                if(facingRight == 0) {
                    player.x += 2;
                    player.y--;
                } else if(facingRight == 1) {
                    player.x -= 2;
                    player.y++;
                }
                if(facingDown == 0) {
                    blocks[8][0].x += 2;
                    blocks[8][1].x += 2;
                    blocks[8][0].y--;
                    blocks[8][1].y--;
                } else if(facingDown == 1) {
                    blocks[8][0].x -= 2;
                    blocks[8][1].x -= 2;
                    blocks[8][0].y++;
                    blocks[8][1].y++;
                }
                blocks[8][0].draw(0, 0);
                blocks[8][1].draw(0, 0);
                player.draw(0, 0);
                // When drawFloatingObject returns true, a new position is picked: x is
                // randomBelow(20) and y is 80 plus randomBelow(50).
                if(drawFloatingObject(cursorX, cursorY, 0, 0)) {
                    cursorX = randomBelow(20);
                    cursorY = randomBelow(50) + 80;
                }
                if(player.animating) {
                    player.advanceFrame();
                }
                if(blocks[8][0].animating) {
                    blocks[8][0].advanceFrame();
                }
                if(blocks[8][1].animating) {
                    blocks[8][1].advanceFrame();
                }
                screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                screenGraphics.drawImage(GameAssets.levelSprites[1], GameAssets.screenWidth >> 1, 0, 17);
                // This is drawn only on even frames, so the prompt blinks.
                if(frameCounter2 % 2L == 0L) {
                    screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                    screenGraphics.setColor(16777215);
                    screenGraphics.drawString("按左软键继续", 3, GameAssets.screenHeight - 5, 36);
                }
                drawSnow();
                break;

            case 20:
                clearScreen();
                break;

            case 2:
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                screenGraphics.setColor(16777215);
                screenGraphics.drawString("打开声音吗？", GameAssets.screenWidth / 2, GameAssets.screenHeight / 3, 17);
                screenGraphics.drawString("是", 2, GameAssets.screenHeight, 36);
                screenGraphics.drawString("否", GameAssets.screenWidth - 2, GameAssets.screenHeight, 40);
                break;
            case 3:
            case 25:
                drawLoading();
                break;

            case 8:
                drawHelp();
                break;

            case 5:
                drawMenu();
                break;

            case 50:
                drawEnding();
                break;

            case 9:
                drawCutscene();
                break;

            case 6:
                switch(activeMenu) {
                    case 0:
                        if(stage < 3) {
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                            // Once phase2 reaches the stage's count, the transition text replaces
                            // the level view.
                            if(phase2 < stageLimits[stage]) {
                                drawScene(screenGraphics, cameraX2, cameraY);
                                screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                                drawWorld(cameraX2, cameraY);
                                screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                                if (stage < 1) { drawBanner(graphics); }
                                if(bossAlive) { drawFade(); }
                                drawHud();
                            } else {
                                screenGraphics.setColor(255, 255, 255);
                                if(stage == 2) {
                                    screenGraphics.drawString("第1部完", GameAssets.screenWidth >> 1, GameAssets.screenHeight >> 1, 17);
                                } else {
                                    // stage 0 shows 第2关 and stage 1 shows 第3关.
                                    screenGraphics.drawString(new StringBuffer().append("第").append(stage + 2).append("关").toString(), GameAssets.screenWidth >> 1, GameAssets.screenHeight >> 1, 17);
                                }
                                screenGraphics.drawString("继续", 2, GameAssets.screenHeight - 2, 36);
                            }
                        } else {
                            screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                            // While cameraX is above zero, only the ready text shows and nothing
                            // below runs.
                            if(cameraX > 0) {
                                screenGraphics.setColor(255, 255, 255);
                                screenGraphics.drawString("准备...", GameAssets.screenWidth >> 1, GameAssets.screenHeight >> 1, 17);
                            } else {
                                for(int x = 0; x < GameAssets.screenWidth + 64; x += 32) {
                                    for(int y = 0; y < GameAssets.screenHeight + 64; y += 32) {
                                        screenGraphics.drawImage(GameAssets.levelSprites[3], x + bgOffsetX, y + bgOffsetY, 0);
                                    }
                                }
                                updateProjectile();
                                // Here the step is (-8, -4). Seven frames reach (-56, -28) before
                                // the reset, which is still inside the 64 px margin of the tile
                                // loops.
                                if(bgOffsetY > -28) {
                                    bgOffsetX -= 8;
                                    bgOffsetY -= 4;
                                } else {
                                    bgOffsetX = 0;
                                    bgOffsetY = 0;
                                }
                                // boss2 is pinned here every frame; with the default offsets this
                                // gives (132, 176).
                                boss2.x = 196 + hitOffsetX;
                                boss2.y = 144 + hitOffsetY;
                                if (awaitingInput) { drawGate(enemyCount, gateY, gateWidth, gateHeight); }
                                // Draw order follows y. Whichever of bombSprite and boss2 is lower
                                // on screen is drawn last, so it overlaps the other.
                                if(captured && bombSprite.y <= boss2.y) {
                                    bombSprite.draw(0, 0);
                                    boss2.draw(0, 0);
                                } else if(captured && bombSprite.y > boss2.y) {
                                    boss2.draw(0, 0);
                                    bombSprite.draw(0, 0);
                                } else if (awaitingInput) {
                                    boss2.draw(0, 0);
                                    bombSprite.draw(0, 0);
                                } else {
                                    boss2.draw(0, 0);
                                }
                                if(energy > 0) {
                                    // While energy is positive, boss2 is switched to animation 1
                                    // once and then advanced one frame per paint, but only while
                                    // it is animating.
                                    if(boss2.animation != 1 && boss2.animating) {
                                        boss2.setAnimation(1);
                                    } else if(boss2.animation == 1 && boss2.animating) {
                                        boss2.advanceFrame();
                                    }
                                }
                                updateHero();
                                if (actionStarted) {updateItems();}
                                if(gameOver) {
                                    if(frameCounter2 % 2L == 0L) {
                                        screenGraphics.setColor(255, 0, 0);
                                        screenGraphics.drawArc(boss2.x - 15, boss2.y - 10, 30, 20, 0, 360);
                                    }
                                }
                                // On the frame this switches to activeMenu 4, the HUD is not
                                // drawn.
                                if(planeHits == 3 && buttonImage.animating) {
                                    loadRecords("triggers3.bin", 0);
                                    dialogVisible = false;
                                    drawPending = false;
                                    introDone = true;
                                    activeMenu = 4;
                                    currentLevel2 = 0;
                                } else {
                                    screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                                    drawHud();
                                }
                            }
                        }
                        drawSnow();
                        break;

                    case 3:
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                        if(fadeAlpha2 < 80) { fadeAlpha2 += 2; }
                        // fadeAlpha2 rises by 2 before this test, so counting from 0 the scene
                        // shows for 9 frames (values 2 to 18). After that the image keeps falling
                        // until its bottom edge rests at y 80, 40 frames in.
                        if(stage == 1 && fadeAlpha2 < 20) {
                            drawScene(screenGraphics, cameraX2, cameraY);
                            screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                            player.x = cameraX2 + (GameAssets.screenWidth >> 1);
                            player.y = cameraY + (GameAssets.screenHeight >> 1);
                            drawWorld(cameraX2, cameraY);
                            screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(0, 0, GameAssets.screenWidth, 14);
                            screenGraphics.fillRect(0, GameAssets.screenHeight - 14, GameAssets.screenWidth, 14);
                        } else {
                            player.x = GameAssets.screenWidth >> 1;
                            player.y = 180;
                            screenGraphics.setColor(-10199181);
                            // The triangle base is fixed at x 88 to 152, centred on 120, while the
                            // apex and the 64 px ellipse use screenWidth / 2. They line up only
                            // when screenWidth is 240.
                            screenGraphics.fillTriangle(GameAssets.screenWidth >> 1, -20, 88, 180, 152, 180);
                            screenGraphics.setColor(12567769);
                            screenGraphics.fillArc((GameAssets.screenWidth >> 1) - 32, 168, 64, 25, 0, 360);
                            screenGraphics.setColor(9342627);
                            screenGraphics.drawArc((GameAssets.screenWidth >> 1) - 32, 168, 64, 25, 0, 360);
                            if(stage == 1) {
                                // This needs at least three entries in enemies whenever stage is
                                // 1.
                                enemies[0].x = (GameAssets.screenWidth >> 1) - 20;
                                enemies[0].y = 162;
                                enemies[1].x = (GameAssets.screenWidth >> 1) - 22;
                                enemies[1].y = 182;
                                enemies[2].x = (GameAssets.screenWidth >> 1) + 12;
                                enemies[2].y = 172;
                                enemies[0].setAnimation(3);
                                enemies[0].flipped = false;
                                enemies[1].setAnimation(3);
                                enemies[1].flipped = false;
                                enemies[2].setAnimation(3);
                                enemies[2].flipped = true;
                                enemies[0].draw(0, 0);
                                enemies[1].draw(0, 0);
                                enemies[2].draw(0, 0);
                            }
                            player.draw(0, 0);
                        }
                        screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                        // Anchor 33 is BOTTOM | HCENTER, so fadeAlpha2 is the y of the image's
                        // bottom edge.
                        screenGraphics.drawImage(backgroundImage, GameAssets.screenWidth >> 1, fadeAlpha2, 33);
                        screenGraphics.setColor(16777215);
                        screenGraphics.drawString("回到菜单", 8, GameAssets.screenHeight - 10, 36);
                        screenGraphics.drawString("继续游戏", GameAssets.screenWidth - 8, GameAssets.screenHeight - 10, 40);
                        break;

                    case 4:
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                        // paused is consumed here. A frame with it set is only cleared to black,
                        // and each setting skips exactly one frame.
                        if (paused) {paused = false; break;}  //本帧不绘制
                        //关卡阶段
                        if(stage < 2) {
                            drawScene(screenGraphics, cameraX2, cameraY);
                            drawWorld(cameraX2, cameraY);
                            if(blocked) {updateBlocked(idleTicks, chaseTicks);}
                            screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                            if(stage < 1 && phase2 > 0) {drawBanner(graphics);}
                            if(bossAlive) { drawFade();}
                            screenGraphics.setColor(0);
                            // The bars are drawn after the world and before drawDialog, so the
                            // dialog sits over them.
                            screenGraphics.fillRect(0, 0, GameAssets.screenWidth, 20);
                            screenGraphics.fillRect(0, GameAssets.screenHeight - 20, GameAssets.screenWidth, 20);
                            drawDialog(screenGraphics);
                            if(isPausedGame){ drawLogo();
                            }
                            // This is drawn only on even frames, so the skip hint blinks.
                            if((stage == 0 || stage == 1) && phase2 == 0 && frameCounter2 % 2L == 0L) {
                                screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                                screenGraphics.setColor(255, 255, 255);
                                screenGraphics.drawString("按*键跳过", 2, 2, 0);
                            }
                        } else {
                            //第2/3关阶段
                            if(stage == 2) {
                                if(isEnding){
                                    drawHint();
                                } else {
                                    for(int x = 0; x < GameAssets.screenWidth + 64; x += 32) {
                                        for(int y = 0; y < GameAssets.screenHeight + 64; y += 32) {
                                            screenGraphics.drawImage(GameAssets.levelSprites[3], x + bgOffsetX, y + bgOffsetY, 0);
                                        }
                                    }
                                    updateVisibleSprites(-10, -80);
                                    if(bossAlive) {drawFade();}
                                    drawDialog(screenGraphics);
                                }
                            } else {
                                //第3关
                                if(stage == 3) {
                                    if(isEnding) {
                                        drawHint();
                                    } else {
                                        drawScrollingBackground();
                                        updateVisibleSprites(0, 0);
                                        if(bossAlive) {drawFade();}
                                        drawDialog(screenGraphics);
                                    }
                                }
                            }
                        }
                        break;
                    case 5:
                        // For any other stage this case draws nothing and cameraX does not count
                        // down, so activeMenu stays 5.
                        if(stage == 1 || stage == 0) {
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                            drawScene(screenGraphics, cameraX2, cameraY);
                            drawWorld(cameraX2, cameraY);
                            screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(0, 0, GameAssets.screenWidth, 14);
                            screenGraphics.fillRect(0, GameAssets.screenHeight - 14, GameAssets.screenWidth, 14);
                            screenGraphics.fillRoundRect(0, (GameAssets.screenHeight >> 1) - 10, GameAssets.screenWidth, 20, 20, 20);
                            screenGraphics.setColor(255, 255, 255);
                            screenGraphics.drawRoundRect(0, (GameAssets.screenHeight >> 1) - 10, GameAssets.screenWidth - 1, 20, 20, 20);
                            if(stage == 0 && phase2 == 1) {
                                screenGraphics.drawString("乌代不在这里！", GameAssets.screenWidth >> 1, (GameAssets.screenHeight >> 1) - 8, 17);
                            } else if(stage == 1 && phase2 < 2) {
                                if(phase == 2) {
                                    screenGraphics.drawString("呀！被发现了！", GameAssets.screenWidth >> 1, (GameAssets.screenHeight >> 1) - 8, 17);
                                } else {
                                    screenGraphics.drawString("请捡起香烟！", GameAssets.screenWidth >> 1, (GameAssets.screenHeight >> 1) - 8, 17);
                                }
                            } else if(phase < 3) {
                                switch(phase) {
                                    case 0:
                                        screenGraphics.drawString("得到香烟了！", GameAssets.screenWidth >> 1, (GameAssets.screenHeight >> 1) - 8, 17);
                                        break;
                                    case 1:
                                        screenGraphics.drawString("得到关键道具了！", GameAssets.screenWidth >> 1, (GameAssets.screenHeight >> 1) - 8, 17);
                                        break;
                                    case 2:
                                        screenGraphics.drawString("呀！被发现了！", GameAssets.screenWidth >> 1, (GameAssets.screenHeight >> 1) - 8, 17);
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                // Phases from 3 upward index hint entries; for example, phase 3
                                // shows hintTexts[animTimer][0].
                                screenGraphics.drawString(hintTexts[animTimer][phase - 3], GameAssets.screenWidth >> 1, (GameAssets.screenHeight >> 1) - 8, 17);
                            }
                            // cameraX acts as a countdown here. The frame on which it is already
                            // zero still draws the box, then returns to activeMenu 0.
                            if(cameraX > 0) { cameraX--;
                            } else {
                                activeMenu = 0;
                                break;
                            }
                        }
                        break;
                    case 6:
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                        drawScene(screenGraphics, cameraX2, cameraY);
                        drawWorld(cameraX2, cameraY);
                        screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, GameAssets.screenWidth, 14);
                        screenGraphics.fillRect(0, GameAssets.screenHeight - 14, GameAssets.screenWidth, 14);
                        screenGraphics.fillRect(0, (GameAssets.screenHeight >> 1) - 20, GameAssets.screenWidth, 40);
                        screenGraphics.setColor(255, 255, 255);
                        screenGraphics.drawRect(0, (GameAssets.screenHeight >> 1) - 20, GameAssets.screenWidth - 1, 40);
                        // While cursorRow is above zero, the hint pages are picked by range: above
                        // 90 the title, 61 to 90 hint 1, 31 to 60 hint 2, 1 to 30 hint 3. The
                        // password panel appears only once cursorRow is 0 or below.
                        if(cursorRow > 0) {
                            if(cursorRow > 90) {
                                screenGraphics.drawString("3个提示", GameAssets.screenWidth >> 1, (GameAssets.screenHeight >> 1) - 18, 17);
                            } else if(cursorRow > 60) {
                                screenGraphics.drawString("提示1", GameAssets.screenWidth >> 1, (GameAssets.screenHeight >> 1) - 18, 17);
                                // A zero in column 3 of a spawnTable row shows that hint as not
                                // obtained.
                                if(spawnTable[0][3] == 0) {
                                    screenGraphics.drawString("未得到", GameAssets.screenWidth >> 1, GameAssets.screenHeight >> 1, 17);
                                } else {
                                    screenGraphics.drawString(hintTexts[animTimer][0], GameAssets.screenWidth >> 1, GameAssets.screenHeight >> 1, 17);
                                }
                            } else if(cursorRow > 30) {
                                screenGraphics.drawString("提示2", GameAssets.screenWidth >> 1, (GameAssets.screenHeight >> 1) - 18, 17);
                                if(spawnTable[1][3] == 0) {
                                    screenGraphics.drawString("未得到", GameAssets.screenWidth >> 1, GameAssets.screenHeight >> 1, 17);
                                } else {
                                    screenGraphics.drawString(hintTexts[animTimer][1], GameAssets.screenWidth >> 1, GameAssets.screenHeight >> 1, 17);
                                }
                            } else {
                                screenGraphics.drawString("提示3", GameAssets.screenWidth >> 1, (GameAssets.screenHeight >> 1) - 18, 17);
                                if(spawnTable[2][3] == 0) {
                                    screenGraphics.drawString("未得到", GameAssets.screenWidth >> 1, GameAssets.screenHeight >> 1, 17);
                                } else {
                                    screenGraphics.drawString(hintTexts[animTimer][2], GameAssets.screenWidth >> 1, GameAssets.screenHeight >> 1, 17);
                                }
                            }
                            break;
                        }
                        if (active) {
                            if (hasPassword) {
                                screenGraphics.drawString("密码正确！", GameAssets.screenWidth >> 1, (GameAssets.screenHeight >> 1) - 8, 17);
                            } else {
                                screenGraphics.drawString("密码错误！", GameAssets.screenWidth >> 1, (GameAssets.screenHeight >> 1) - 18, 17);
                                screenGraphics.drawString("提示在宗教区垃圾桶中", GameAssets.screenWidth >> 1, GameAssets.screenHeight >> 1, 17);
                            }
                        } else {
                            // Slot i starts at screenWidth / 2 - 55 + i * 30. With four slots the
                            // last box ends at +55, so the row is centred. Each circle is inset 2
                            // px inside its 20 px box.
                            screenGraphics.drawRect((GameAssets.screenWidth >> 1) - 55 + cursor * 30, (GameAssets.screenHeight >> 1) - 10, 20, 20);

                            // animTimer selects the row, so it must be 0 or 1 for buttonCounts; it
                            // also picks the hintTexts row in the pages above.
                            for(byte i = 0; i < buttonCounts[animTimer].length; i++) {
                                // Values 0 to 4 pick white, red, green, blue and yellow. Any other
                                // value keeps the colour set last, which is white for the first
                                // slot.
                                switch(buttonCounts[animTimer][i]) {
                                    case 0:
                                        screenGraphics.setColor(255, 255, 255);
                                        break;
                                    case 1:
                                        screenGraphics.setColor(255, 0, 0);
                                        break;
                                    case 2:
                                        screenGraphics.setColor(0, 255, 0);
                                        break;
                                    case 3:
                                        screenGraphics.setColor(0, 0, 255);
                                        break;
                                    case 4:
                                        screenGraphics.setColor(255, 255, 0);
                                        break;
                                }
                                screenGraphics.fillArc((GameAssets.screenWidth >> 1) - 55 + i * 30 + 2, (GameAssets.screenHeight >> 1) - 8, 16, 16, 0, 360);
                            }
                        }
                        break;
                }
                break;
        }
        screenGraphics = null;
    }

    /**加载游戏精灵图片资源
     * */
    public static final void loadImages() {
        // Only these sprite slots are filled, in this order. Others, such as 23 and 24 used by
        // drawBanner, are not loaded here. Each slot runs a full select, begin, read, close
        // sequence on the shared DataReader before the next one starts.
        byte[] ids = {0, 7, 2, 14, 17, 18, 6, 8, 1, 15, 3, 5, 4, 9};
        for(int i = 0; i < ids.length; i++) {
            DataReader.select(ids[i]);
            DataReader.begin();
            GameAssets.sprites[ids[i]] = DataReader.readData();
            DataReader.close();
        }
    }

}
