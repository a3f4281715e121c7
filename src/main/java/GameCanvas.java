/*
 * Runs the whole game on one canvas. A thread in run calls updateState to act on the key held in
 * pressedKey, then repaints synchronously, roughly every 83 ms. gameState picks the screen
 * (loading, sound prompt, title, menu, help, about, pause or play), and in play state 6,
 * activeMenu picks free play, game over, scripted scene, notice box or code lock; updateState and
 * paint both branch on these two fields. Stages 0 and 1 are isometric rooms read from map files
 * into tileTypes and tileObjects, drawn through a wrapping back buffer and a depth-sorted sprite
 * list, while stage 3 is a lane-based chase. Scripted scenes come from trigger files whose records
 * are queued in eventQueue and fired through numbered conditions and actions, and music runs
 * through one MIDI Player per track.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**游戏主画布类
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
   /**
    * One row of sprite ids for each of stages 0 to 2. loadState loads each id as "/<id>.png" into
    * GameAssets.sprites unless that slot is already filled. The ids go up to 24, which is why
    * loadState(25) allocates 25 sprite slots.
    */
   public byte[][] stageImageIds = new byte[][]{{0, 7, 2, 10, 11, 14, 17, 18, 6, 8, 12, 3, 5, 4, 9, 23, 24}, {0, 7, 2, 14, 17, 18, 6, 8, 1, 15, 3, 5, 4, 9}, {19, 20, 21, 22, 5, 1, 12, 10}};
   /**
    * Set just before loadState(6) when the stage changes. loadState(6) then clears sprite slots 0
    * to 22, loads the new stage's images and clears the flag. While it is false, loadState(6,
    * false) reloads the current room instead, and a forced call loads nothing.
    */
   public boolean imagesPending = false;
   /**
    * Set when a new scene or stage begins. The activeMenu 4 paint consumes it by drawing one black
    * frame, and drawFade leaves out the district name while it is set.
    */
   public boolean blankFrame = false;
   /**
    * While set, dropBombs claims no bombs. It is raised once activeSpawns passes 6 and lowered on
    * the first call that finds activeSpawns back at 0.
    */
   private boolean dropsPaused = false;
   /**
    * Bombs claimed since the last pause. While paused, dropBombs takes one off on each call whose
    * frameCounter is a multiple of 3. Calls only come on every 12th frame, so each paused call
    * counts one off. Seven claims therefore take seven paused calls to count down, plus one more
    * call to lift the pause.
    */
   private int activeSpawns;
   /**
    * Direction of the blast shake. updateBomb flips it on every blast frame and, in scene mode
    * only, puts the camera 4 px above or below shakeBaseX/Y, the camera position saved on the
    * impact frame.
    */
   private boolean shakeUp = false;
   private int shakeBaseX;
   private int shakeBaseY;
   /**
    * Each room's place on the radar: whole multiples of 6, so every entry lands exactly on a
    * neighbouring room's place.
    */
   private int[][] roomRadarOffsets = new int[][]{{0, 0}, {0, 6}, {6, 6}, {6, 0}, {-6, 6}, {0, -6}};
   /**
    * False shows the radar target by its tile offset inside the current room. True shows it by
    * room offset from roomRadarOffsets and slows the radar ring to 2 px per frame. The star key
    * (42) toggles it during free play.
    */
   private boolean radarGlobal = false;
   /**
    * Entered colour codes, one row of four for each puzzle. Each cell holds 0 to 4. The panel
    * draws 0 white and 1 to 4 red, green, blue and yellow.
    */
   private int[][] lockDigits = new int[2][4];
   private boolean lockOpened;
   /**
    * Row of lockDigits, LOCK_CODES and hintTexts in use. resetGame draws it again with
    * randomInt(2), so it is 0 or 1.
    */
   private int lockPuzzle;
   /**
    * Three hint lines for each puzzle row. The lock's hint pages show them only for hintSpots rows
    * marked found, and the notice box shows them for noticeType 3 to 5.
    */
   private String[][] hintTexts = new String[][]{{"蓝色不在绿色的右方", "绿色在黄色的左邻", "红色在蓝色的左邻"}, {"黄色在绿色的右方", "绿色在红色的左邻", "红色在蓝色的左邻"}};
   /**
    * True once the player has stood outside every trigger since the last notice or puzzle opened.
    * Each trigger that opens a notice clears it, so the notice fires once per entry and not on
    * every frame spent inside.
    */
   private boolean triggerArmed;
   private boolean lockSubmitted;
   /**
    * Countdown of the hint pages shown before the code panel. It is set to 120 when the puzzle
    * opens, so each of the four pages stays for 30 frames. Key 6 cuts it to 0 and goes straight to
    * the panel.
    */
   private int hintTimer;
   /**
    * Frames the right or wrong message stays up after a submission. It is set to 50 and, on
    * reaching 0, returns control to free play.
    */
   private int resultTimer;
   /**
    * Expected entry for each puzzle row. With the panel colours, row 0 reads red, blue, green,
    * yellow. A cell left at 0 (white) can never match, because every expected value is 1 to 4.
    */
   private static final int[][] LOCK_CODES = new int[][]{{1, 3, 2, 4}, {2, 1, 3, 4}};
   /**
    * Rows of {room, tileX, tileY, found}. checkZoneTrigger sets found to 1 when the player
    * searches inside a row's box, resetGame clears it, and the lock's hint pages show the matching
    * hintTexts line only when found is non-zero.
    */
   private int[][] hintSpots = new int[][]{{1, 2, 1, 0}, {1, 16, 5, 0}, {1, 10, 12, 0}};
   /**
    * Selected column of the code panel, 0 to 3. The highlight box is drawn at x = centre - 55 + 30
    * * lockColumn, matching the colour discs 30 px apart.
    */
   private int lockColumn;
   /**
    * Shared countdown. In activeMenu 5 it holds the frames the notice box has left. In the chase
    * it blocks input and shows the ready text for the first 50 frames.
    */
   private int waitTimer;
   /**
    * Selects the notice box text: 0 item picked up, 1 key item found, 2 spotted, 3 and above
    * hintTexts entry noticeType - 3. In stage 0 phase 1 a fixed text replaces it, and in stage 1
    * below phase 2 only type 2 has its own text.
    */
   private int noticeType;
   private int shownText;
   /**
    * Set by script command 17. drawScrollingBackground makes the tiled background drift only while
    * it equals 1.
    */
   private int backgroundDrift;
   /**
    * Script pause in frames, set by command 18. Scene mode lowers it by one per frame while it is
    * above 0, and condition 10 passes only once it is 0.
    */
   private int delayTimer;
   /**
    * Eight offsets along the thrown item's arc. They are read at index 8 - throwStep while
    * throwStep runs from 8 down to 1. x moves left by 12 per step after the first, and y rises to
    * -32 and falls back to -8.
    */
   private int[][] throwOffsets = new int[][]{{0, 0}, {0, -8}, {-12, -16}, {-24, -24}, {-36, -32}, {-48, -24}, {-60, -16}, {-72, -8}};
   /**
    * Frames left in the current throw: 8 when thrown, counted down each frame, and 0 when idle or
    * after a hit.
    */
   private int throwStep;
   /**
    * Car position captured at the moment of the throw, carBaseX/Y plus the aim offsets. The hit
    * test reads throwTargetY, so moving the aim after throwing does not change where the throw
    * lands.
    */
   private int throwTargetX;
   private int throwTargetY;
   private boolean throwing;
   /**
    * Frames the helicopter waits before it bobs again. It is set to 20 when a lane change stops
    * early in the middle lane.
    */
   private int restTimer;
   /**
    * Decided at random each time the helicopter starts moving. When set, reaching the far lane
    * starts a bomb attack instead of a rest. While set, paint also draws a red ring around the car
    * and updateHelicopter skips the gunfire.
    */
   private boolean willDropBomb;
   /**
    * Helicopters destroyed. paint starts the ending records of triggers3.bin once this reaches 3
    * and the last helicopter's animation has finished.
    */
   private int helicoptersDowned;
   /**
    * True while a helicopter flies in from lane (-248, -60). Adding (4, 2) per frame reaches laneX
    * -64 after 46 frames, with laneY then at 32, which is the middle lane.
    */
   private boolean helicopterEntering = true;
   /**
    * True while the dropped bomb's animation 8 plays at the marker. drawMarker clears it when that
    * animation finishes.
    */
   private boolean bombExploding;
   /**
    * Set when a bomb is dropped. attackTimer then counts 30 frames before the helicopter goes back
    * to resting.
    */
   private boolean attacking;
   /**
    * True from the drop until the explosion ends. paint calls drawMarker only while it is set.
    */
   private boolean bombFalling;
   /**
    * Current position of the dropped bomb, which starts at the helicopter's base point plus its
    * lane.
    */
   private int markerX;
   private int markerY;
   /**
    * Point the dropped bomb homes in on: the car's position at the moment of the drop.
    */
   private int markerTargetX;
   private int markerTargetY;
   private int attackTimer;
   /**
    * Resting state. The helicopter bobs in place and picks its next lane move once bobsLeft
    * reaches 0.
    */
   private boolean idle = true;
   /**
    * Bobs left before the next move. Each bob takes two frames, and the count is reset to 6
    * whenever a move starts.
    */
   private int bobsLeft = 6;
   /**
    * Direction of the lane change in progress. The code sets at most one of the two at a time.
    */
   private boolean movingDown;
   private boolean movingUp;
   /**
    * Lane position added to helicopterBaseX/Y. The resting lanes are (0, 0), (-64, 32) and (-128,
    * 64). Entry starts off-screen at (-248, -60).
    */
   private int laneX = -248;
   private int laneY = -60;
   /**
    * Bob offset added on top of the lane. It alternates between (0, 0) and (4, 2), one step per
    * frame.
    */
   private int bobX;
   private int bobY;
   /**
    * Hits left on the current helicopter. A hit with lives remaining plays animation 4, and the
    * last hit plays animation 2 and counts the helicopter as downed.
    */
   private int helicopterLives = 3;
   /**
    * Set by the direction keys in the chase and kept until the aim reaches 0 or 64. A single press
    * therefore carries the car all the way to the edge lane unless the other direction is pressed
    * first.
    */
   private boolean aimMovingDown;
   private boolean aimMovingUp;
   /**
    * Car offset from (carBaseX, carBaseY). Each step is (-4, +2) or (+4, -2), so aimOffsetX always
    * equals -2 * aimOffsetY. aimOffsetY values 0, 32 and 64 therefore match the helicopter lanes,
    * whose laneX is also -2 * laneY.
    */
   private int aimOffsetX = -64;
   private int aimOffsetY = 32;
   public int carBaseX = 196;
   public int carBaseY = 144;
   /**
    * Chase anchors. With bob and lane at 0 the helicopter sits at (120, 76), and its gunfire row,
    * y + 68, is 144, the car's y when aimOffsetY matches the lane.
    */
   public int helicopterBaseX = 120;
   public int helicopterBaseY = 76;
   private String[] creditLines = new String[]{"        我开着车冲进了", "米国人的地雷区，我", "究竟为什么要这样做，", "我已经记不太清楚了，", "只是觉得当时脑子一", "片混乱。", "", "        如果想知道我最", "后是否平安的到达了", "飞机场，是否与家人", "一起坐飞机逃离了巴", "各大，就全看您在下", "回故事中的表现了。", "", "        在此我代表所有", "的制作人员感谢您对", "本游戏的支持。后会", "有期！", "", "企划", "李明", "", "程序", "王强", "", "美工", "刘洋", "陈刚", "", "音乐", "周涛", "", "测试", "吴伟"};
   /**
    * True while drawHint owns the scene screen. Key 6 then closes it and goes on to the chase from
    * stage 2, or back to the menu from stage 3.
    */
   private boolean textPageShown = false;
   /**
    * Scroll offset of the credits. It drops by 1 per frame until the last line has passed 25 px
    * above the top.
    */
   private int creditsScroll;
   /**
    * Two lists of {room, tileX, tileY}. checkZoneTrigger reads entry 0 of the first list for
    * firstDisguiseFound and entry 0 of the second for secondDisguiseFound.
    */
   private byte[][][] disguiseSpots = new byte[][][]{{{5, 16, 2}}, {{1, 10, 12}}};
   /**
    * Both must be set before stage 1 phase 5's trigger fires. Each one also changes the danger
    * meter's rate in checkSight and shows its icon in the item bar.
    */
   private boolean secondDisguiseFound = false;
   private boolean firstDisguiseFound = false;
   /**
    * State of each item slot: 1 lying in the room given by cigaretteRooms, 0 carried, -1 taken by
    * an enemy. Only a hidden slot in state 0 can be dropped again, and the HUD counts the 0 slots.
    */
   private int[] cigaretteStates = new int[]{1, 1, 1, 1};
   /**
    * Room each item lies in. A drop records the current room, and drawWorld and checkSight act
    * only on items whose entry equals currentRoom.
    */
   private byte[] cigaretteRooms = new byte[]{0, 1, 2, 4};
   /**
    * Detection meter in stage 1, from 0 to 60. checkSight raises it, drawWorld lowers it by one
    * per frame while no danger is near, drawFade zeroes it, and reaching 60 acts like being seen
    * directly.
    */
   private int dangerLevel;
   /**
    * Outline points for the sight shapes, stored as {x list, y list} for each outline. drawSight
    * adds them for direction 2 and subtracts them for direction 3. Outline 1 serves shapes 1 and
    * 2, and outline 2 serves shape 3.
    */
   private int[][][] shapeVertices = new int[][][]{{{16, 48, 32, 48, 32, 16, 0, -32}, {-16, 0, 8, 16, 24, 16, 24, 8}}, {{16, 32, 8, 32, 16, 0, -16, -32}, {-16, -8, 0, 8, 16, 8, 16, 8}}, {{0, 32, 16, -16}, {-8, 8, 16, 0}}};
   /**
    * Outlines for directions 0 (added) and 1 (subtracted), laid out like shapeVertices with {x
    * list, y list} for each outline.
    */
   private int[][][] walkFrameOffsetsY = new int[][][]{{{-32, 0, 16, 32, 48, 32, 48, 16}, {-8, -24, -16, -24, -16, -8, 0, 16}}, {{-32, -16, 0, 16, 32, 16, 32, 16}, {-8, -16, -8, -16, -8, 0, 8, 16}}, {{-16, 16, 32, 0}, {0, -16, -8, 8}}};
   /**
    * Sight templates 0 to 3, each a list of cell groups. A cell {a, b} is a forward distance a and
    * a side offset b, which checkSight turns into tile coordinates according to direction. Group 0
    * catches the player at once, and the later groups only raise dangerLevel.
    */
   private byte[][][][] sightTemplates = new byte[][][][]{{{{0, 0}, {0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {2, 0}}, {{0, -2}, {1, -2}, {2, -1}, {3, 0}, {2, 1}, {1, 2}, {0, 2}, {-1, 1}, {-1, -1}}, {{0, -3}, {1, -3}, {2, -3}, {2, -2}, {3, -2}, {3, -1}, {4, -1}, {4, 0}, {5, 0}, {4, 1}, {3, 1}, {3, 2}, {2, 2}, {2, 3}, {1, 3}, {0, 3}, {-1, 2}, {-2, 1}, {-2, 0}, {-1, 0}, {-2, -1}, {-1, -2}}}, {{{0, 0}, {0, -1}, {1, 0}, {0, 1}}, {{1, -1}, {1, 1}, {-1, 1}, {-1, 0}, {-1, -1}}}, {{{0, 0}, {0, -1}, {1, 0}, {0, 1}}, {{1, -1}, {2, 0}, {1, 1}}}, {{{0, 0}, {1, 0}}, {{0, -1}, {1, -1}, {1, 1}, {0, 1}}}};
   /**
    * Enemy rows for each room: {pattern, startCol, startRow, endCol, endRow}, passed straight to
    * updateNpc. The number of rows decides how many enemies loadRoom builds for that room, and
    * every room has at least six.
    */
   private byte[][][] npcRoutes = new byte[][][]{{{0, 2, 3, 8, 3}, {8, 0, 10, 0, 10}, {3, 4, 5, 4, 5}, {1, 8, 5, 8, 8}, {7, 15, 8, 15, 8}, {1, 16, 2, 16, 7}, {1, 4, 10, 4, 15}, {1, 15, 9, 15, 15}, {9, 3, 16, 3, 16}}, {{1, 5, 1, 5, 10}, {1, 11, 3, 11, 8}, {9, 17, 6, 17, 6}, {8, 2, 13, 2, 13}, {8, 11, 13, 11, 13}, {0, 11, 11, 18, 11}, {0, 3, 17, 10, 17}, {0, 11, 17, 15, 17}, {9, 17, 15, 17, 15}}, {{6, 15, 3, 15, 3}, {1, 17, 3, 17, 7}, {9, 1, 7, 1, 7}, {1, 3, 4, 3, 8}, {7, 7, 5, 7, 5}, {0, 11, 8, 17, 8}, {1, 9, 9, 9, 14}, {7, 13, 14, 13, 14}, {0, 10, 17, 15, 17}, {7, 5, 18, 5, 18}}, {{2, 3, 2, 3, 2}, {9, 9, 9, 9, 9}, {4, 3, 6, 3, 6}, {0, 16, 8, 19, 8}, {3, 17, 10, 17, 10}, {0, 16, 11, 19, 11}, {7, 11, 14, 11, 14}, {0, 1, 16, 5, 16}, {0, 6, 16, 16, 16}, {1, 7, 2, 7, 8}}, {{6, 8, 4, 8, 4}, {7, 7, 12, 7, 12}, {3, 11, 6, 11, 6}, {0, 2, 8, 9, 8}, {1, 12, 6, 12, 12}, {3, 13, 12, 13, 12}, {9, 8, 15, 8, 15}}, {{0, 4, 2, 15, 2}, {0, 8, 6, 16, 6}, {1, 16, 3, 16, 16}, {1, 3, 3, 3, 16}, {2, 10, 12, 10, 12}, {2, 13, 12, 13, 12}}};
   /**
    * y of the game-over image's bottom edge. It climbs by 2 per frame from 0 and stops once it is
    * no longer below 80.
    */
   private int gameOverImageY;
   private Image gameOverImage;
   /**
    * Help text shown 13 lines at a time by drawHelp. drawHint also reads entries 35 to 38.
    */
   private static final String[] introTexts = new String[]{"游戏介绍：", "米国人终于找到了萨达", "姆藏匿大杀器的证据，", "对巴各大进行大规模军", "事行动，萨达姆在这种", "情况下只能选择逃跑，", "作为玩家的你需运用各", "种手段越过重重阻碍，", "最终逃亡。", "", "游戏中按键设置", "５键或中间键：趴下/", "跳入窨井。", "方向键：萨达姆的移动", "靠近墙的时候会做出贴", "墙动作", "右软键：呼出菜单。", "数字５键或中间键：决", "定选项。", "数字0键拾起香烟或放", "下香烟。", "数字3键调查垃圾桶。", "右软键：返回上级菜单", "方向键：选择选项。", "＃号键查看透视地图", "＊号键切换雷达搜索", "范围", "", "解密操作说明：", "方向左右键：选择密码", "锁。", "方向上下键：选择颜色", "５键或中间键：决定。", "", "追逐战操作说明：", "数字５键或中间键：扔", "炸弹", "方向键：变换汽车位置", "", "炸弹掉落的躲避方法：", "地上的黑影就是炸弹掉", "下的中心点，而周围闪", "烁的黄色边框表示，正", "站在炸弹的爆炸范围内", "这时立刻按5键或中间", "键来躲避。如果站在炸", "弹的中心点，周围闪烁", "的就是红色的边框，这", "时你就只能立刻离开中", "心点了。", "", "米国兵视野说明：", "米国兵不同的行动表现", "视野范围也是不同的，", "你所看到的范围是危险", "的区域，而再向外扩展", "至2格的范围是警戒区", "域，走进警戒区域时，", "人物头像左边的危险槽", "会不断增加，增加满时", "你就被捕了，但是当你", "不幸进最危险的区域时", "就会直接被捕。", "", "追逐战游戏说明：", "米国直升飞机会用两种", "攻击方式攻击玩家：机", "枪扫射和跟踪导弹。", "", "关卡任务简介：", "第一关", "萨达姆一边躲避炸弹，", "一边寻找家人。", "第二关", "萨达姆到达住宅区右上", "角后，得知要找到垃圾", "桶中的两样易容道具才", "可离开。", "第三关", "萨达姆逃出了市区，但", "米国人的直升飞机又追", "了过来。", "", "示例无线代理发行", "客服电话:", "000-00000000", "客服email:", "support@publisher.example", "内容提供：", "示例软件有限公司", "版本号： 1.0.0"};
   private static final String[] creditTexts = new String[]{"示例无线代理发行", "客服电话:", "000-00000000", "客服email:", "support@publisher.example", "内容提供：", "示例软件有限公司", "版本号： 1.0.0"};
   /**
    * Freezes falling type 0 bombs in mid-air. Script commands 13 and 14 set and clear it, and
    * skipping the stage 0 opening clears it.
    */
   private boolean bombsHeld = false;
   /**
    * Names shown during a room fade, indexed by currentRoom, so there is one for each of rooms 0
    * to 5.
    */
   private String[] districtNames = new String[]{"广场区", "宗教区", "商务区", "住宅区", "清真寺", "中央银行"};
   /**
    * Set and cleared by script commands 11 and 12. While it is set, scene mode in stages 0 and 1
    * draws sprites[14] in the middle of the screen.
    */
   private boolean logoShown = false;
   /**
    * Radar targets for each stage as {tileX, tileY, room}, read at index phase - 2. In stage 1
    * phase 5, entries 0 and 1 stand for the two disguise parts until they are found.
    */
   private byte[][][] objectiveTargets = new byte[][][]{{{11, 11, 1}, {1, 17, 2}, {9, 9, 2}, {7, 10, 3}, {9, 12, 5}, {4, 8, 1}}, {{16, 1, 5}, {10, 13, 1}, {14, 2, 3}, {14, 2, 3}, {14, 2, 3}, {14, 2, 3}}};
   /**
    * For each stage, one entry per zone phase, read at index phase - 1 by isInTrigger. Each entry
    * names a room and a list of tile rectangles.
    */
   private byte[][][] triggerZones = new byte[][][]{{{0, 1, 3, 12, 6, 12}, {1, 1, 10, 11, 13, 11}, {2, 1, 1, 16, 1, 19}, {2, 1, 8, 9, 11, 9}, {3, 3, 7, 7, 7, 13, 8, 13, 10, 13, 11, 14, 11, 16}, {5, 2, 12, 8, 12, 10, 13, 8, 13, 10}, {1, 2, 2, 8, 6, 8, 10, 8, 11, 8}}, {{4, 1, 2, 5, 2, 5}, {4, 1, 8, 7, 8, 12}, {4, 1, 18, 0, 18, 3}, {3, 2, 14, 2, 14, 3, 15, 3, 16, 3}, {3, 2, 14, 2, 14, 3, 15, 3, 16, 3}}};
   /**
    * The phase from which each stage shows its end page: one past its last zone phase in
    * triggerZones. Stage 2 has no zone phases, only its opening scene in phase 0.
    */
   private byte[] stageLimits = new byte[]{8, 6, 1};
   /**
    * Story step within the stage. 0 is the opening scene, 1 to stageLimits - 1 are play phases
    * with one trigger zone each, and any value at or above the limit shows the end page. beginTurn
    * advances it.
    */
   private int phase;
   /**
    * Set each time a record file is loaded. Condition 7 reads it, and beginTurn clears it when
    * play resumes.
    */
   private boolean introDone = false;
   /**
    * Set by command 15. The next confirm in scene mode switches the player to animation 15 and
    * clears it.
    */
   private boolean blinking = false;
   /**
    * Byte offsets into /text.txt, one per scene id. They are read once from /text.txb during the
    * first asset load.
    */
   private short[] textOffsets;
   /**
    * Page being shown and last page index of a boxed message. loadText sets both, and each confirm
    * moves pageIndex on.
    */
   private byte pageIndex;
   private byte lastPage;
   /**
    * True while a message is on screen. Free play pauses room 4's enemies while it is set, and
    * scene mode waits for it to clear before the next scene loads.
    */
   private boolean dialogVisible;
   /**
    * Vertical offset of the scrolling '0' text. It drops by 2 px per frame and is only reset by
    * resetGame.
    */
   private int textScroll;
   /**
    * Scene being shown and the last scene of the current run. Confirming the last page moves
    * currentScene on and loads the next scene until it passes lastScene.
    */
   private byte currentScene;
   private byte lastScene;
   /**
    * Text of the current message. Its first character is a marker: '0' selects scrolling text and
    * '1' to '8' a portrait in the dialog box. The visible text starts at index 1.
    */
   private StringBuffer messageBuffer = new StringBuffer();
   /**
    * Characters per text line, computed once when the object is built. For a canvas 240 px wide it
    * is (240 - 6 - 6) / 18 = 12, so a three-line page holds 36 characters.
    */
   private final byte lineChars = (byte)((this.getWidth() - 6 - 6) / 18);
   /**
    * 0 and 1 are the map stages, 2 is a scene-only stage that leads to the chase, and 3 is the
    * chase.
    */
   private int stage = 0;
   /**
    * Diameter of the radar ring. It grows by 4 per frame (2 when radarGlobal is set) and drops to
    * 0 once it is 30 or more. At the normal rate it shows 4, 8 ... 28, 32 and then 0, a 9-frame
    * cycle.
    */
   private int radarPulse = 0;
   /**
    * Band height and its change per frame for drawFade. fadeStep is +4 while the screen is being
    * covered and -4 while it is being revealed.
    */
   private int fadeY = 0;
   private int fadeStep = 4;
   /**
    * True from a door step or a script room change until drawFade finishes. During that time
    * keyPressed only takes key 7, the walking branches do nothing, and condition 4 fails.
    */
   private boolean roomJumping = false;
   /**
    * Tile the script camera scrolls toward and its pixel step per frame. scrollCamera clears
    * cameraMoving once the tile under the screen centre matches.
    */
   private int cameraTargetCol;
   private int cameraTargetRow;
   private int cameraStep;
   private boolean cameraMoving = false;
   /**
    * True while the scripted bomb set up by command 3 is falling on bombs[0]. Condition 5 waits
    * until it clears.
    */
   private boolean sceneBombFalling = false;
   private int idleTicks;
   private int chaseTicks;
   /**
    * Records of the current trigger file whose type byte matched the requested phase, kept in file
    * order. Condition 2 refers to them by their position in this list.
    */
   private Vector eventQueue = new Vector<>(1);
   /**
    * Frames of protection after a hit. It is set to 20, bomb damage needs it to be 0, and
    * drawWorld counts it down.
    */
   private int invulnerableTicks;
   /**
    * Hits left, from 0 to 5. The HUD pips and the game-over check both read it, and every hit uses
    * Math.max so it never drops below 0.
    */
   private int energy = 5;
   /**
    * Walking directions on the title screen, facingRight for the player and facingDown for the two
    * followers. 0 moves (+2, -1) per frame and 1 moves (-2, +1).
    */
   public byte facingRight;
   public byte facingDown;
   /**
    * Draw list rebuilt every frame by drawWorld or updateVisibleSprites. addSprite keeps it in
    * depth order, and it is drawn from index 0 upward.
    */
   public Vector sprites = new Vector<>();
   /**
    * Actors spawned with flag 1. Each one carries its room in the room field and is drawn only
    * while that room is current.
    */
   public Vector effects = new Vector<>();
   /**
    * Debris tile types written over broken ground, indexed [dx + 1][dy + 1] by the cell's offset
    * from the blast centre, so the centre tile becomes entry [1][1].
    */
   private byte[][] debrisTiles = new byte[][]{{20, 19, 22}, {21, 23, 25}, {24, 27, 26}};
   /**
    * Set by the pound key (35) and cleared by keyReleased, so it lasts only while the key is held.
    * While it is set, drawWorld keeps only sprites of kind 1 or lower.
    */
   public boolean seeThrough = false;
   /**
    * Bomb warning flags, raised by drawWorld's bomb scan or by checkSight, and cleared at the end
    * of every drawWorld.
    */
   public boolean dangerNear = false;
   public boolean dangerOnPlayer = false;
   /**
    * Bomb points for each room. dropBombs may fire when the player's tile is on the point or up to
    * 2 tiles before it on each axis, and the bomb lands on the point minus one on each axis. Room
    * 4's placeholder row is never read, because dropBombs skips room 4.
    */
   private int[][][] hitboxes = new int[][][]{{{10, 5}, {15, 11}, {17, 12}, {17, 18}, {19, 14}, {19, 17}}, {{12, 13}, {4, 18}, {5, 19}, {6, 18}, {8, 18}, {11, 19}, {15, 18}}, {{2, 2}, {2, 6}, {9, 8}, {12, 18}, {4, 18}, {7, 19}}, {{5, 14}, {9, 14}}, {new int[0]}, {{2, 3}, {18, 3}, {3, 18}, {18, 16}}};
   /**
    * A second set of bomb points with the same box, fired 40% of the time. It is skipped in rooms
    * 3 and 4, so their empty rows are never read.
    */
   private int[][][] exitPoints = new int[][][]{{{2, 4}, {2, 6}, {2, 9}, {3, 2}, {4, 7}, {8, 6}}, {{2, 10}, {6, 10}, {19, 5}}, {{3, 7}, {4, 3}, {4, 5}, {4, 15}, {17, 6}}, {new int[0]}, {new int[0]}, {{5, 6}, {9, 4}}};
    /**
     * A third set of bomb points, filled in the constructor. Its trigger box runs from 3 tiles
     * before the point to 1 tile after it.
     */
    private int[][][] levelTileSpawns;
 // sceneActors[8] 移动方向（0=向右上，1=向左下）
    private int[][][] enemySpawns = {
            {{2,14},{9,13},{12,14},{14,15},},
            {{14,5},{15,9},{17,9},},
            {{3,11},{6,12},{7,13},{14,12},{16,13},{18,12},},
            {{3,6},{4,6},{6,6},},
    };
    /**
     * Landing spot of the title-screen bomb, chosen again each time that bomb finishes.
     */
    private int titleBombX;
    private int titleBombY;
    /**
     * Offset of the tiled background. It drifts and snaps back to 0 to make the backdrop appear to
     * scroll.
     */
    private int bgOffsetX;
    private int bgOffsetY;
    /**
     * 40 rows of {y, x, y step, x step, spare}. Both steps are negative, so the particles drift up
     * and to the left and wrap around at the top and left edges.
     */
    private short[][] sandParticles;
    private static Random rng = new Random();
    private long startTime;
    private boolean timerRunning;
    /**
     * Set when the player enters a kind 22 prop with key 5. keyPressed then passes only keys 5 and
     * 53, and drawWorld runs the prop's cycle until it clears the flag again.
     */
    private boolean inManhole = false;
    /**
     * Pixel scroll of the help text, always a multiple of lineHeight.
     */
    private short helpScroll;
    /**
     * State to return to when leaving the pause screen (state 50).
     */
    private byte stateBeforePause;
    /**
     * Menu page that the help screen returns to.
     */
    private byte helpReturnPage;
    /**
     * Labels for each menu page: 0 main, 1 in-game, 2 sound, 3 stage select. menuPage indexes this
     * array directly.
     */
    private String[][] menuLabels;
    /**
     * Sub-mode of play state 6: 0 free play, 3 game over, 4 scripted scene, 5 notice box, 6 code
     * lock.
     */
    private byte activeMenu;
    /**
     * Every world sprite of the current room. loadRoom rebuilds it and script spawns add to it,
     * and drawWorld culls and sorts it into sprites each frame.
     */
    private Vector allSprites;
    /**
     * Footprint {width, height} in tiles for each building group. loadState copies it into each
     * building's Animator, where addSprite reads it to decide the drawing order.
     */
    private byte[][] buildingSizes = {{2, 2}, {3, 2}, {2, 3}, {4, 2}, {3, 4}, {2, 8}, {2, 4}, {4, 4}, {4, 4}, {8, 6}};
    private byte[] buildingCounts = {22, 9, 3, 1, 2, 1, 2, 1, 2, 1};
    /**
     * For each room, indexed by tile object code minus 40: {building group counted from 1, index
     * in that group}.
     */
    private byte[][][] buildingSlots;
    private byte currentRoom;
    /**
     * For each room, indexed by object code minus 54: {kind, index}. The props group is kind - 19
     * and the kind is copied onto the sprite, so kind 22 ends up in props[3].
     */
    private byte[][][] propSlots;
    /**
     * Number of props in each group. A 0 leaves that group's array null.
     */
    private byte[] propCounts = {2, 19, 11, 8, 1, 0, 2, 4};
  /**
   * Indexed by object code minus 1, for codes 1 to 13: {roomItems group, index}. Code 13 maps to
   * roomItems[2][0], the item a blast on its tile switches to animation 3.
   */
  private byte[][] itemSlots = { { 0, 0 }, { 0, 1 }, { 0, 2 }, { 0, 3 }, { 1, 0 }, { 1, 1 }, { 1, 2 }, { 1, 3 }, { 0, 4 }, { 0, 5 }, { 0, 6 }, { 0, 7 }, { 2, 0 } };
    /**
     * Number of room items in each group, one entry for each of the four roomItems groups.
     */
    private byte[] itemCounts = {8, 4, 1, 1};
    public Animator[][] buildings = new Animator[10][];
    public Animator[][] props = new Animator[8][];
	public Animator[][] roomItems = new Animator[4][];
	public Animator[] cigarettes = new Animator[4];
    public Animator[] enemies;
    public Animator gunfire;
	public Animator[] bombs = new Animator[3];
    public Animator[] smokeClouds = new Animator[3];
    public Animator[] blasts = new Animator[3];
    public Animator[] splashes = new Animator[3];
    public Animator[] bombShadows = new Animator[3];
	/**
	 * Script actors by row. Script targets 1 to 9 address row target - 1. Row 8 holds the two
	 * title-screen walkers, and row 0 starts with one actor built at load time.
	 */
	public Animator[][] sceneActors = new Animator[9][];
    public Animator player;
    public Animator thrownBomb;
    public Animator portrait;
    public Animator car;
    public Animator helicopterBomb;
    /**
     * Stream used by every loader in this class. Each loader opens it, reads, and closes it before
     * the next one.
     */
    private DataInputStream resourceStream;
    /**
     * Ground type of each tile at index row * mapColumns + col. getTileType masks it to 6 bits,
     * while the movement and type tests read the raw byte.
     */
    public byte[] tileTypes;
    /**
     * Object code of each tile: 0 empty, 1 to 13 room items, 28 a room exit, 40 to 52 buildings,
     * 54 to 70 props.
     */
    public byte[] tileObjects;
    /**
     * World position of the screen's top-left corner. The player usually sits at its centre, which
     * is why many tests add half the screen size.
     */
    public int cameraX = 0;
    public int cameraY = 0;
    /**
     * Off-screen ground buffer that wraps in both directions. drawMap repaints only the strip that
     * scrolls into view.
     */
    public Image backBuffer;
    public Graphics backGraphics;
    public int mapColumns = 20;
    public int mapHeight = 20;
    public int cellDrawWidth = 32;
    public int tileWidth = 16;
    public int tileHeight = 8;
    /**
     * Minimum time per frame in milliseconds, about 12 frames per second.
     */
    private long frameDelay = 83;
    /**
     * Set only while paint runs. The draw helpers reach the frame's Graphics through it, and it is
     * null between frames.
     */
    public static Graphics screenGraphics;
    /**
     * Frames since start. Many effects use its parity or a modulo to blink or to run less often.
     */
    public long frameCounter;
    /**
     * Key code from keyPressed, never negative. Each handler sets it to 0 once it has used the
     * key.
     */
    public int pressedKey;
    /**
     * Top-level screen: 1 start, 25 and 3 loading, 2 sound prompt, 98 title, 5 menu, 6 play, 8
     * help, 9 about, 50 pause, 100 exit.
     */
    public byte gameState;
    /**
     * Ends the run loop, which then calls GMIDlet.quit.
     */
    public boolean exitRequested;
    /**
     * The run loop updates and repaints only while this is set. loadState and showNotify set it.
     */
    public boolean running;
    /**
     * Banner sprite state for stage 0. A bannerY of -320 marks the banner as idle.
     */
    public boolean bannerActive;
    public int bannerY = -320;
	/**
	 * Makes drawMap repaint the whole buffer on the next frame. It must be set after any tile
	 * change or camera jump larger than one tile.
	 */
	public boolean dirty = true;
    public int bannerSpeed = 5;
    /**
     * Track whose Player was last used, or -1 before any track has played.
     */
    public int currentTrack = -1;
    /**
     * Replays left, shared by all tracks: -1 loops for ever and 0 means none.
     */
    public int repeatsLeft = 0;
    public int trackCount = 4;
    public boolean[] playerStale;
    public static Player[] audioPlayers;
    public boolean canMove;
    public int bannerX;
	/**
	 * Set by drawWorld's kind 22 cycle once the player is fully inside. checkSight ignores the
	 * player only while both this flag and inManhole are set.
	 */
	private boolean hiddenInManhole = false;
	private byte previousMenu;
	private byte aboutReturnPage;
	private byte menuPage;
	private byte menuIndex;
	public Animator helicopter;
	/**
	 * Music on or off. playMusic starts a track only while it is set.
	 */
	public boolean soundOn;
    /**
     * Top-left column and row drawn into the buffer on the last frame. drawMap compares them with
     * the current ones to find the strip that just came into view.
     */
    public int lastCellX;
    public int lastCellY;
    public int bufferWidth;
    public int bufferHeight;
  private static final int STATE_MENU = 5;
  private static final int STATE_TITLE = 98;
  /**
   * Rooms with special rules. Room 3 gets no exit-point bombs. Room 4 gets no bombs at all, and
   * when the player is seen there they are sent back instead of the game ending.
   */
  private static final byte ROOM_RESIDENTIAL = 3;
  private static final byte ROOM_MOSQUE = 4;
  private static final byte KIND_FREE = 0;
  private static final byte ANIMATION_NPC = 7;

    
    /**
     * Reassigns most tables, sets the screen metrics, makes itself the current display and starts
     * the game thread. gameState 1 makes the first update load all assets.
     */
    public GameCanvas() {
        throwOffsets = new int[][] {
            {0, 0}, {0, -8}, {-12, -16}, {-24, -24}, {-36, -32},
            {-48, -24}, {-60, -16}, {-72, -8}
        };

        // Room 4's row holds only an empty array. dropBombs skips room 4, so [i][0] is never read
        // from it.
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
        
        // Only rooms 0 to 3 have rows. dropBombs reads this table only while currentRoom is below
        // 4.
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
        trackCount = 4;        
        bannerY = -320;
        mapColumns = 20;         
        mapHeight = 20;
        cellDrawWidth = 32;
        tileWidth = 16;
        tileHeight = 8;
        frameDelay = 83;
        // drawMenu lays out the labels of the current page 46 px apart.
        menuLabels = new String[][]{
            {"开始游戏","选择关卡","音乐设置","帮助信息","关于我们","退出游戏"},
            {"返回游戏","音乐设置","帮助信息","关于我们","主菜单"},
            {"打开音乐", "关闭音乐"},  // 音乐设置菜单
            {"空袭","隐蔽","逃出"}
        };
        buildingSizes = new byte[][]{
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

        // Ten counts, one for each row of buildingSizes and each slot of buildings.
        buildingCounts = new byte[]{22, 9, 3, 1,2, 1,2,1,2, 1};
        // Six rows, one for each room 0 to 5.
        buildingSlots = new byte[][][]{ 
                { {10,0}, {5,0}, {2,0},{2,1},{2,2} },
                { {7,0}, {7,1},{2,3},{2,4}, {9,0},{1,0},{1,1},{4,0} },
                { {1,2}, {3,0}, {1,3},{1,4},{8,0},{1,5},{1,6},{1,7},{3,1},{1,8} },
                {{2,5},{2,6},{1,9},{1,10},{1,11},{5,1},{2,7},{1,12},{2,8},{1,13},{1,14},{1,15},{1,16}},
                { {6,0}, {3,2},{1,17}},
                { {1,18},{1,19},{9,1},{1,20},{1,21}},
    	};  
        // One row for each room 0 to 5.
        propSlots = new byte[][][]{
            { {22,0}, {22,1},{19,0}},
            { {21,2}, {20,0},{22, 2},{22,3},{23,0}, {19,1},{20,1},{21,3},{22,4}, {20,2},{20,3},{20,4},{21,4} },
            { {20,5},{20,6}, {20,7}, {22,5},{20,8},{21,5},{20,9},{21,6},{21,7}},
            {{20,10},{26,0},{21,8},{26,1},{20,11},{20,12},{20,13},{21,9},{20,14},{20,15},{20,16},{20,17},{25,0},{26,2},{26,3},{20,18},{25,1}},
            {{22,6},{22,7}},
            {{21,10}}
        };
        propCounts = new byte[]{2, 19, 11, 8, 1, 0, 2,4};
        itemSlots = new byte[][]{ {0,0},{0,1},{0,2},{0,3}, {1,0},{1,1},{1,2},{1,3},{0,4},{0,5},{0,6},{0,7}, {2,0},};
        itemCounts = new byte[]{8, 4, 1, 1};
        roomItems = new Animator[4][];
        props = new Animator[8][];
        buildings = new Animator[10][];
        bombs =  new Animator[3];
        smokeClouds = new Animator[3];
        blasts = new Animator[3];
        splashes = new Animator[3];
        bombShadows = new Animator[3];
        sceneActors = new Animator[9][];
        cigarettes = new Animator[4];
        currentTrack = -1;

        // Screen metrics are set before the canvas is shown and before the thread starts, so run()
        // never sees unset GameAssets values.
        System.gc();
        initScreenMetrics();
        gameState = 1;
        frameCounter = 0L;
        Display.getDisplay(GMIDlet.instance).setCurrent(this);
        setFullScreenMode(true);
        // The thread starts last, so run() never sees a half-built object.
        new Thread(this).start();
    }

    
    /**
     * 设置屏幕尺寸和字体
     */
    public final void initScreenMetrics() {
        // The metrics are fixed at 240 by 320 rather than read from the canvas. The lineHeight of
        // 18 sets the line spacing of every text screen.
        GameAssets.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        GameAssets.screenWidth  = 240; // 屏幕宽度
        GameAssets.screenHeight = 320; // 屏幕高度
        GameAssets.lineHeight = 18;
        GameAssets.fontHeight = GameAssets.font.getHeight(); // 字体高度
        GameAssets.charWidth = GameAssets.font.charWidth('\u4e2d'); // 字符宽度
    }

    
    /**
     * Pauses only once. A second hide while already in state 50 keeps the saved state rather than
     * replacing it with 50.
     */
    public final void hideNotify() {
        // 进入暂停状态，记住之前的状态
        if (gameState != 50) {
            stopMusic();
            stateBeforePause = gameState;
            gameState = 50;
        }
        pressedKey = 0;
    }

    
    /**
     * Only lets the loop run again. The game stays on the pause screen until key 6 is pressed.
     */
    public final void showNotify() {
        running = true;
    }

    
    /**
     * Math.abs folds negative key codes onto positive ones, so the handlers only compare against
     * values such as 6 and 7.
     */
    public final void keyPressed(int keyCode) {
        int key = Math.abs(keyCode);
        if(inManhole)
        {
            // While inManhole is set, every key other than 53 or 5 becomes 0, so a press of any
            // other key clears the held key instead of registering.
            if(key != 53 && key != 5)
            { 
                key = 0;
            } 
        }
        // 锁定时只接受按键 7
        if(!roomJumping || key == 7)
        {
            pressedKey = key;
        }
    }

    
    /**
     * Releasing a key clears it. The walking branches leave pressedKey set, so the player walks
     * only while a direction key is held.
     */
    public final void keyReleased(int keyCode) {
        pressedKey = 0;
        seeThrough = false;
    }

	/**
	 * Handles the input value held in pressedKey for the current gameState, and inside state 6
	 * for the current activeMenu. Each handled value is reset to 0 so it is not acted on again
	 * next frame.
	 */
	public final void updateState() {
		switch (gameState) {
			// State 1 goes straight to the asset load. loadState(25) ends with gameState 25, and
			// the next update moves on to the sound prompt.
			case 1:
				loadState(25, true);
				return;
			case 2:
				// Key 6, whose label is drawn at the bottom left, turns sound on; key 7, labelled
				// at the bottom right, turns it off. Either one leads to the title.
				if (pressedKey == 6) {
					soundOn = true;
					loadState(STATE_TITLE, true);
				} else if (pressedKey == 7) {
					soundOn = false;
					loadState(STATE_TITLE, true);
				}
				// Until a key arrives the state stays 2 and no track matches. After a choice the
				// state is 98, so the title music starts here.
				playStateMusic();
				pressedKey = 0;
				return;
			case STATE_MENU:
				// Keys 1 and 50 move the cursor up and keys 2 and 56 move it down. Any other key
				// falls through to the page's confirm or back handling.
				if (pressedKey != 1 && pressedKey != 50) {
					if (pressedKey != 2 && pressedKey != 56) {
						// menuPage selects the open menu page. Before a sub-page opens,
						// previousMenu records the page that Back and confirm return to.
						switch (menuPage) {
							case 0:
								// Confirm is 6, 5 or 53 on every page, and back is 7 or 11 on the
								// sub-pages.
								if (pressedKey != 6 && pressedKey != 5 && pressedKey != 53) {
									break;
								}
								switch (menuIndex) {
									case 0:
										// startNewGame switches to play state 6 and loads the
										// stage 0 opening scene.
										startNewGame();
										blankFrame = true;
										break;
									case 1:
										menuIndex = 0;
										previousMenu = 0;
										menuPage = 3;
										stopMusic();
										break;
									case 2:
										menuIndex = 0;
										previousMenu = 0;
										menuPage = 2;
										stopMusic();
										break;
									case 3:
										helpScroll = 0;
										helpReturnPage = 0;
										gameState = 8;
										stopMusic();
										break;
									case 4:
										aboutReturnPage = 0;
										gameState = 9;
										stopMusic();
										break;
									case 5:
										stopMusic();
										exitRequested = true;
										break;
									default:
										break;
								}
								pressedKey = 0;
								break;
							case 1:
								if (pressedKey != 6 && pressedKey != 5 && pressedKey != 53) {
									if (pressedKey != 7 && pressedKey != 11) {
										break;
									}
									menuIndex = 0;
									gameState = 6;
									playStateMusic();
									pressedKey = 0;
									break;
								}
								switch (menuIndex) {
									case 0:
										menuIndex = 0;
										gameState = 6;
										playStateMusic();
										break;
									case 1:
										menuIndex = 0;
										previousMenu = 1;
										menuPage = 2;
										break;
									case 2:
										helpScroll = 0;
										helpReturnPage = 1;
										gameState = 8;
										break;
									case 3:
										aboutReturnPage = 1;
										gameState = 9;
										break;
									case 4:
										menuIndex = 0;
										menuPage = 0;
										playStateMusic();
										break;
									default:
										break;
								}
								pressedKey = 0;
								break;
							case 2:
								if (pressedKey != 6 && pressedKey != 5 && pressedKey != 53) {
									if (pressedKey != 7 && pressedKey != 11) {
										break;
									}
									menuIndex = 0;
									menuPage = previousMenu;
									pressedKey = 0;
									playStateMusic();
									break;
								}
								if (menuIndex == 1) {
									soundOn = false;
								} else {
									soundOn = true;
								}
								menuIndex = 0;
								menuPage = previousMenu;
								pressedKey = 0;
								playStateMusic();
								break;
							case 3:
								if (pressedKey != 6 && pressedKey != 5 && pressedKey != 53) {
									if (pressedKey != 7 && pressedKey != 11) {
										break;
									}
									menuIndex = 0;
									menuPage = previousMenu;
									pressedKey = 0;
									playStateMusic();
									break;
								}
								// Stage select: index 0 starts stage 0, and indexes 1 and 2 jump
								// to the end pages that lead into stage 1 and stage 2.
								if (menuIndex == 0) {
									startNewGame();
									blankFrame = true;
								} else if (menuIndex == 1) {
									resetGame();
									currentRoom = 0;
									// Phase 9 is past stageLimits[0], so paint shows stage 0's end
									// page, and key 6 there runs the stage change branch into
									// stage 1.
									phase = 9;
									loadRoom(0);
									// roomItems[2][0] has to be loaded by this point, otherwise
									// this call fails.
									roomItems[2][0].setGroup(3);
									activeMenu = 0;
									gameState = 6;
									blankFrame = true;
								} else if (menuIndex == 2) {
									resetGame();
									stage = 1;
									// Phase 9 is also past stage 1's limit of 6, so key 6 on this
									// end page starts stage 2.
									phase = 9;
									activeMenu = 0;
									gameState = 6;
									blankFrame = true;
								}
								pressedKey = 0;
								playStateMusic();
								break;
							default:
								break;
						}
						return;
					}
					// Move the menu cursor down, wrapping to the top
					if (activeMenu == 0 && menuPage == 1) {
						// Moving down wraps past the last entry back to 0. For a menu of 5 labels,
						// menuIndex 4 gains 1 - 5 = -4 and becomes 0. In slot 1 this branch uses
						// the full label list only while activeMenu is 0.
						menuIndex += menuIndex < menuLabels[menuPage].length - 1 ? 1 : 1 - menuLabels[menuPage].length;
					} else if (menuPage == 1) {
						// Outside activeMenu 0, slot 1 hides its last label, so the wrap happens
						// one entry early. With 5 labels, menuIndex 3 gains 2 - 5 = -3 and
						// becomes 0.
						menuIndex += menuIndex < menuLabels[menuPage].length - 2 ? 1 : 2 - menuLabels[menuPage].length;
					} else {
						menuIndex += menuIndex < menuLabels[menuPage].length - 1 ? 1 : 1 - menuLabels[menuPage].length;
					}
					pressedKey = 0;
					return;
				}
				// Move the menu cursor up, wrapping to the bottom
				if (activeMenu == 0 && menuPage == 1) {
					menuIndex += menuIndex > 0 ? -1 : menuLabels[menuPage].length - 1;
				} else if (menuPage == 1) {
					menuIndex += menuIndex > 0 ? -1 : menuLabels[menuPage].length - 2;
				} else {
					menuIndex += menuIndex > 0 ? -1 : menuLabels[menuPage].length - 1;
				}
				pressedKey = 0;
				return;
			case 6:
				// When energy is 0 in stage 0, or in stage 3 while car is alive, the game-over
				// screen (activeMenu 3) opens. Its background is loaded only once. A load failure
				// is swallowed and leaves the image null.
				if (energy == 0) {
					if (stage == 3) {
						if (car.finished) {
							if (gameOverImage == null) {
								try {
									if (gameOverImage == null) {
										gameOverImage = Image.createImage("/g0.png");
									}
								} catch (Exception e) {
								}
							}
							// The player is moved to a fixed spot for the game-over picture before
							// activeMenu 3 takes over the drawing.
							player.x = GameAssets.screenWidth >> 1;
							player.y = 148;
							player.setGroup(16);
							activeMenu = 3;
						}
					} else if (stage == 0) {
						if (gameOverImage == null) {
							try {
								if (gameOverImage == null) {
									gameOverImage = Image.createImage("/g0.png");
								}
							} catch (Exception e) {
							}
						}
						player.x = GameAssets.screenWidth >> 1;
						player.y = 148;
						player.setGroup(16);
						activeMenu = 3;
					}
				}
				switch (activeMenu) {
					case 0:
						if (stage < 3) {
							if (pressedKey == 42) {
								radarGlobal = !radarGlobal;
								pressedKey = 0;
							} else if (stage == 0 && phase == 6 && pressedKey == 51) {
								if (checkZoneTrigger()) {
									waitTimer = 50;
									activeMenu = 5;
								}
								pressedKey = 0;
							} else if (stage == 1 && phase == 5 && pressedKey == 51) {
								if (checkZoneTrigger()) {
									waitTimer = 20;
									noticeType = 1;
									activeMenu = 5;
								}
								pressedKey = 0;
							} else if (pressedKey == 48 && stage == 1) {
								// Pick up an item lying on the player's tile, otherwise drop one there
								int found = 0;
								byte i = 0;
								while (i < 4) {
									if (cigarettes[i].tileX != player.tileX || cigarettes[i].tileY != player.tileY || cigaretteStates[i] != 1) {
										i++;
										continue;
									}
									cigarettes[i].visible = false;
									cigaretteStates[i] = 0;
									cigarettes[i].tileX = 0;
									cigarettes[i].tileY = 0;
									waitTimer = 20;
									noticeType = 0;
									activeMenu = 5;
									found = 1;
									break;
								}
								if (found == 0) {
									// A drop uses the first slot that is disabled and has
									// cigaretteStates 0. When all four slots are in use, nothing is
									// dropped.
									for (byte j = 0; j < 4; j++) {
										if (!cigarettes[j].visible && cigaretteStates[j] == 0) {
											cigarettes[j].visible = true;
											cigaretteStates[j] = 1;
											cigaretteRooms[j] = currentRoom;
											cigarettes[j].tileX = player.tileX;
											cigarettes[j].tileY = player.tileY;
											cigarettes[j].x = tileToScreenX(cigarettes[j].tileX, cigarettes[j].tileY);
											// The +8 draws the item lower than the tile origin
											// that tileToScreenY returns.
											cigarettes[j].y = tileToScreenY(cigarettes[j].tileX, cigarettes[j].tileY) + 8;
											break;
										}
									}
								}
								pressedKey = 0;
							} else if (pressedKey == 6) {
								// Key 6 either starts the next stage from an end page or pauses
								// the game.
								if (stage == 0 && phase > 7) {
									stage = 1;
									phase = 0;
									pressedKey = 0;
									imagesPending = true;
									loadState(6, true);
									activeMenu = 4;
									GameAssets.loadAnimation(9, 0);
									// Stage 1 begins with four new items at fixed tiles. Animation
									// file 9 has to be loaded before these Animator objects are
									// built.
									for (byte i = 0; i < 4; i++) {
										cigarettes[i] = new Animator(9, 0);
										cigarettes[i].setGroup(0);
										cigarettes[i].visible = true;
									}
									cigarettes[0].tileX = 9;
									cigarettes[0].tileY = 15;
									cigarettes[0].x = tileToScreenX(cigarettes[0].tileX, cigarettes[0].tileY);
									cigarettes[0].y = tileToScreenY(cigarettes[0].tileX, cigarettes[0].tileY) + 8;
									cigarettes[1].tileX = 1;
									cigarettes[1].tileY = 9;
									cigarettes[1].x = tileToScreenX(cigarettes[1].tileX, cigarettes[1].tileY);
									cigarettes[1].y = tileToScreenY(cigarettes[1].tileX, cigarettes[1].tileY) + 8;
									cigarettes[2].tileX = 17;
									cigarettes[2].tileY = 14;
									cigarettes[2].x = tileToScreenX(cigarettes[2].tileX, cigarettes[2].tileY);
									cigarettes[2].y = tileToScreenY(cigarettes[2].tileX, cigarettes[2].tileY) + 8;
									cigarettes[3].tileX = 2;
									cigarettes[3].tileY = 5;
									cigarettes[3].x = tileToScreenX(cigarettes[3].tileX, cigarettes[3].tileY);
									cigarettes[3].y = tileToScreenY(cigarettes[3].tileX, cigarettes[3].tileY) + 8;
									introDone = true;
									// Loads the stage 1 opening records (phase 0), which then run
									// in scene mode.
									loadRecords(new StringBuffer().append("triggers").append(stage).append(".bin").toString(), phase);
									playStateMusic();
									blankFrame = true;
								} else if (stage == 1 && phase > 5) {
									stage = 2;
									imagesPending = true;
									loadState(6, true);
									phase = 0;
									// Stage 2 only needs two enemies, which its script places with
									// spawnEntity.
									enemies = null;
									enemies = new Animator[2];
									energy = 5;
									// Stage 2 starts in room 5 with the camera at the origin. Its
									// scenes draw over the tiled background rather than a map.
									cameraX = 0;
									cameraY = 0;
									currentRoom = 5;
									// Stage 2 drops the items. Code that reads cigarettes runs
									// only when stage is 1.
									for (byte i = 0; i < 4; i++) {
										cigarettes[i] = null;
									}
									introDone = true;
									allSprites = null;
									allSprites = new Vector();
									loadRecords(new StringBuffer().append("triggers").append(stage).append(".bin").toString(), phase);
									activeMenu = 4;
									playStateMusic();
									blankFrame = true;
								} else {
									stopMusic();
									// stateBeforePause saves the current state so that state 50 can return
									// to it when 6 arrives.
									this.stateBeforePause = gameState;
									this.gameState = 50;
									pressedKey = 0;
								}
								pressedKey = 0;
							} else if (pressedKey != 5 && pressedKey != 53) {
								if (pressedKey == 7) {
									openMenu((byte) 1);
									pressedKey = 0;
								} else if (pressedKey == 35) {
									seeThrough = true;
									pressedKey = 0;
								} else if ((pressedKey == 1 || pressedKey == 50) && !inManhole && !roomJumping) {
									if (canMoveDirection(cameraX + 6 + 4, cameraY - 3 - 2, GameAssets.screenWidth >> 1, GameAssets.screenHeight >> 1, 0)) {
										// A walkable probe tile whose object code is 28 is an
										// exit. The player changes room instead of taking the
										// step.
										if (hasTileOfType(cameraX + 6 + 4, cameraY - 3 - 2, GameAssets.screenWidth >> 1, GameAssets.screenHeight >> 1, 0)) {
											// In stage 0, phase 1, the first doorway entry only
											// raises a notice and clears triggerArmed. The door
											// works once triggerArmed is off.
											if (triggerArmed && stage == 0 && phase == 1) {
												activeMenu = 5;
												waitTimer = 30;
												triggerArmed = false;
											} else {
												switch (currentRoom) {
													case 0:
														currentRoom = 5;
														break;
													case 1:
														currentRoom = 0;
														break;
													case 2:
														currentRoom = 3;
														break;
													default:
														break;
												}
												// Entering a doorway tile moves the player and the
												// camera by the same amount. The player's position
												// on screen is unchanged while the coordinates move
												// into the neighbouring room. currentRoom is
												// switched to that room's index.
												player.x -= 272;
												player.y += 136;
												// 272 and 136 are tileToScreenX/Y of a 17-row shift,
												// (0 - 17) * 16 and (0 + 17) * 8. The player
												// therefore reappears 17 rows further on, at the
												// opposite edge of the next room.
												cameraX -= 272;
												cameraY += 136;
												dirty = true;
												player.flipped = false;
												// roomJumping blocks movement and runs drawFade
												// until the fade ends. loadState(6, false) then
												// reloads the new room's map and sprites.
												roomJumping = true;
												player.setGroup(9);
												loadState(6, false);
											}
										} else {
											if (player.room != 1 || player.room != 3) {
												player.x += 6;
												player.y -= 3;
											}
											cameraX += 6;
											cameraY -= 3;
											// The walk animation restarts only when it has ended
											// or faces the wrong way, so a held key keeps one
											// cycle running smoothly.
											if (player.finished || player.groupIndex != 9 || player.groupIndex == 9 && player.flipped) {
												player.flipped = false;
												player.setGroup(9);
											}
										}
									} else if (hasTileOfType(cameraX, cameraY, GameAssets.screenWidth >> 1, GameAssets.screenHeight >> 1, 4)) {
										player.setGroup(3);
										player.flipped = true;
									} else {
										player.flipped = false;
										player.setGroup(9);
									}
								} else if ((pressedKey == 4 || pressedKey == 54) && !inManhole && !roomJumping) {
									// Direction 1 (keys 4 and 54) steps (+6, +3), toward higher
									// columns. An exit here shifts the view 17 columns back.
									if (canMoveDirection(cameraX + 6 + 4, cameraY + 3 + 2, GameAssets.screenWidth >> 1, GameAssets.screenHeight >> 1, 1)) {
										if (hasTileOfType(cameraX + 6 + 4, cameraY + 3 + 2, GameAssets.screenWidth >> 1, GameAssets.screenHeight >> 1, 0)) {
											if (triggerArmed && stage == 0 && phase == 1) {
												activeMenu = 5;
												waitTimer = 30;
												triggerArmed = false;
											} else if (triggerArmed && stage == 1 && phase < 2) {
												activeMenu = 5;
												waitTimer = 30;
												noticeType = 1;
												triggerArmed = false;
											} else {
												switch (currentRoom) {
													case 0:
														currentRoom = 3;
														break;
													case 1:
														currentRoom = 2;
														break;
													case 4:
														currentRoom = 1;
														break;
													default:
														break;
												}
												player.x -= 272;
												player.y -= 136;
												cameraX -= 272;
												cameraY -= 136;
												dirty = true;
												player.flipped = false;
												roomJumping = true;
												player.setGroup(2);
												loadState(6, false);
											}
										} else {
											cameraX += 6;
											cameraY += 3;
											if (player.room != 1 || player.room != 3) {
												player.x += 6;
												player.y += 3;
											}
											if (player.finished || player.groupIndex != 2 || player.groupIndex == 2 && player.flipped) {
												player.flipped = false;
												player.setGroup(2);
											}
										}
									} else if (hasTileOfType(cameraX, cameraY, GameAssets.screenWidth >> 1, GameAssets.screenHeight >> 1, 2)) {
										player.setGroup(10);
										player.flipped = true;
									} else {
										player.flipped = false;
										player.setGroup(2);
									}
								} else if ((pressedKey == 2 || pressedKey == 56) && !inManhole && !roomJumping) {
									if (canMoveDirection(cameraX - 6 - 4, cameraY + 3 + 2, GameAssets.screenWidth >> 1, GameAssets.screenHeight >> 1, 2)) {
										if (hasTileOfType(cameraX - 6 - 4, cameraY + 3 + 2, GameAssets.screenWidth >> 1, GameAssets.screenHeight >> 1, 0)) {
											if (triggerArmed && stage == 0 && phase == 1) {
												activeMenu = 5;
												waitTimer = 30;
												triggerArmed = false;
											} else {
												switch (currentRoom) {
													case 0:
														currentRoom = 1;
														break;
													case 3:
														currentRoom = 2;
														break;
													case 5:
														currentRoom = 0;
														break;
													default:
														break;
												}
												player.x += 272;
												player.y -= 136;
												cameraX += 272;
												cameraY -= 136;
												dirty = true;
												player.flipped = true;
												roomJumping = true;
												player.setGroup(2);
												loadState(6, false);
											}
										} else {
											if (player.room != 1 || player.room != 3) {
												player.x -= 6;
												player.y += 3;
											}
											cameraX -= 6;
											cameraY += 3;
											if (player.finished || player.groupIndex != 2 || player.groupIndex == 2 && !player.flipped) {
												player.flipped = true;
												player.setGroup(2);
											}
										}
									} else if (hasTileOfType(cameraX, cameraY, GameAssets.screenWidth >> 1, GameAssets.screenHeight >> 1, 1)) {
										player.setGroup(12);
										player.flipped = false;
									} else {
										player.flipped = true;
										player.setGroup(2);
									}
								} else if ((pressedKey == 3 || pressedKey == 52) && !inManhole && !roomJumping) {
									if (canMoveDirection(cameraX - 6 - 4, cameraY - 3 - 2, GameAssets.screenWidth >> 1, GameAssets.screenHeight >> 1, 3)) {
										if (hasTileOfType(cameraX - 6 - 4, cameraY - 3 - 2, GameAssets.screenWidth >> 1, GameAssets.screenHeight >> 1, 0)) {
											if (triggerArmed && stage == 0 && phase == 1) {
												activeMenu = 5;
												waitTimer = 30;
												triggerArmed = false;
											} else if (currentRoom != 1 || stage != 1) {
												switch (currentRoom) {
													case 1:
														if (stage == 0) {
															currentRoom = 4;
														}
														break;
													case 2:
														currentRoom = 1;
														break;
													case 3:
														currentRoom = 0;
														break;
													default:
														break;
												}
												player.x += 272;
												player.y += 136;
												cameraX += 272;
												cameraY += 136;
												dirty = true;
												player.flipped = true;
												roomJumping = true;
												player.setGroup(9);
												loadState(6, false);
											}
										} else {
											cameraX -= 6;
											cameraY -= 3;
											if (player.room != 1 || player.room != 3) {
												player.x -= 6;
												player.y -= 3;
											}
											if (player.finished || player.groupIndex != 9 || player.groupIndex == 9 && !player.flipped) {
												player.flipped = true;
												player.setGroup(9);
											}
										}
									} else if (hasTileOfType(cameraX, cameraY, GameAssets.screenWidth >> 1, GameAssets.screenHeight >> 1, 3)) {
										player.setGroup(3);
										player.flipped = false;
									} else {
										player.flipped = true;
										player.setGroup(9);
									}
								}
							} else {
								// Confirm in stage 0 switches the player to animation 15. In later
								// stages, on a kind 22 prop tile, it sets inManhole once the
								// player is in animation 2, 9 or 15 and that animation has
								// finished.
								if (stage == 0) {
									player.setGroup(15);
								} else if (hasTileOfType(cameraX, cameraY, GameAssets.screenWidth >> 1, GameAssets.screenHeight >> 1, 5)) {
									// Otherwise the press clears hiddenInManhole, which
									// drawWorld's kind 22 cycle reads to bring the player back
									// out.
									if (player.groupIndex != 2 && player.groupIndex != 15 && player.groupIndex != 9 || !player.finished || inManhole) {
										if (hiddenInManhole) {
											hiddenInManhole = false;
										}
									} else {
										inManhole = true;
									}
								}
								pressedKey = 0;
							}
							// NPCs move only in stage 1, outside a room jump. In room 4 they stop
							// while a dialog is open. npcRoutes[currentRoom] needs at least
							// enemies.length rows of 5 values.
							if (stage == 1 && !roomJumping && phase < 6 && (currentRoom != ROOM_MOSQUE || !dialogVisible)) {
								for (byte i = 0; i < enemies.length; i++) {
									updateNpc(i, npcRoutes[currentRoom][i][0], npcRoutes[currentRoom][i][1], npcRoutes[currentRoom][i][2],
											npcRoutes[currentRoom][i][3], npcRoutes[currentRoom][i][4]);
								}
							}
							if (stage == 0 && phase < stageLimits[stage]) {
								if (isInTrigger()) {
									// At phase 6, the stage 0 trigger opens the code puzzle until
									// lockOpened is set, and the story does not advance until
									// then.
									if (phase == 6 && !lockOpened) {
										if (triggerArmed) {
											activeMenu = 6;
											hintTimer = 120;
											triggerArmed = false;
										}
										break;
									}
									loadRecords(new StringBuffer().append("triggers").append(stage).append(".bin").toString(), phase);
									pressedKey = 0;
									activeMenu = 4;
									introDone = true;
									break;
								}
								// triggerArmed is set again only while the player stands outside a
								// trigger. Each notice or puzzle therefore opens once per visit
								// rather than every frame spent inside the trigger.
								triggerArmed = true;
								break;
							}
							// Stage 1 phase 1 waits until item slot 3 has been picked up, phases 2
							// to 4 fire as soon as the player enters the zone, and phase 5 also
							// needs both disguise parts.
							if (stage == 1 && phase < stageLimits[stage]) {
								if (phase < 5 && isInTrigger() && phase > 0) {
									if (phase == 1 && !cigarettes[3].visible) {
										loadRecords(new StringBuffer().append("triggers").append(stage).append(".bin").toString(),
												phase);
										pressedKey = 0;
										activeMenu = 4;
										introDone = true;
									} else if (phase > 1) {
										loadRecords(new StringBuffer().append("triggers").append(stage).append(".bin").toString(),
												phase);
										pressedKey = 0;
										activeMenu = 4;
										introDone = true;
									}
								} else if (firstDisguiseFound && secondDisguiseFound && phase == 5 && isInTrigger()) {
									loadRecords(new StringBuffer().append("triggers").append(stage).append(".bin").toString(), phase);
									pressedKey = 0;
									activeMenu = 4;
									introDone = true;
								}
								triggerArmed = true;
								break;
							}
							// Reached only on an end page, with phase at or past the stage's
							// limit, so music stays stopped while it is shown.
							stopMusic();
							break;
						}
						// In the chase, input is ignored until waitTimer has counted down to
						// 0, which takes 50 frames after the stage starts.
						if (waitTimer > 0) {
							waitTimer--;
							break;
						}
						// Keys 2, 56, 3 and 52 set aimMovingDown and keys 1, 50, 4 and 54 set
						// aimMovingUp. The flag then moves the aim every frame until it reaches
						// its limit.
						if ((pressedKey == 2 || pressedKey == 56 || pressedKey == 3 || pressedKey == 52) && energy > 0) {
							aimMovingDown = true;
							aimMovingUp = false;
							pressedKey = 0;
						} else if ((pressedKey == 1 || pressedKey == 50 || pressedKey == 4 || pressedKey == 54) && energy > 0) {
							aimMovingUp = true;
							aimMovingDown = false;
							pressedKey = 0;
						} else if (pressedKey == 7) {
							openMenu((byte) 1);
							pressedKey = 0;
						} else if (pressedKey == 6) {
							stopMusic();
							this.stateBeforePause = gameState;
							this.gameState = 50;
							pressedKey = 0;
						} else if (pressedKey == 5 || pressedKey == 53) {
							// A new throw starts only while none is in flight, and it aims at the
							// car's position at that moment.
							if (!throwing && energy > 0) {
								throwing = true;
								car.setGroup(5);
								throwTargetX = carBaseX + aimOffsetX;
								throwTargetY = carBaseY + aimOffsetY;
								throwStep = 8;
							}
							pressedKey = 0;
						}
						// Once the explosion has finished, the car returns from animation 5 to
						// its idle animation 1.
						if (!throwing && car.groupIndex == 5) {
							car.setGroup(1);
						}
						// The aim sweeps back and forth between its limits
						if (aimOffsetY <= 0) {
							aimMovingUp = false;
						} else if (aimOffsetY >= 64) {
							aimMovingDown = false;
						}
						if (aimMovingDown) {
							aimOffsetX -= 4;
							aimOffsetY += 2;
							break;
						}
						if (aimMovingUp) {
							aimOffsetX += 4;
							aimOffsetY -= 2;
						}
						break;
					case 3:
						// Key 7, labelled continue at the bottom right, restarts at a point that
						// depends on the stage. Key 6, the bottom-left label, resets and returns
						// to the main menu.
						if (pressedKey == 7) {
							if (stage == 0) {
								startNewGame();
								blankFrame = true;
							} else if (stage == 1) {
								// Stage 1 phase 5 restarts in room 3 at tile (15, 3). It keeps
								// phase 5 but clears both disguise flags, so both parts have to be
								// found again.
								if (phase == 5) {
									phase = 5;
									dangerLevel = 0;
									gameOverImageY = 0;
									firstDisguiseFound = false;
									secondDisguiseFound = false;
									gameOverImage = null;
									currentRoom = 3;
									loadRoom(3);
									player.setGroup(0);
									player.x = tileToScreenX(15, 3);
									player.y = tileToScreenY(15, 3);
									cameraX = player.x - (GameAssets.screenWidth >> 1);
									cameraY = player.y - (GameAssets.screenHeight >> 1);
									dirty = true;
								} else {
									// Other stage 1 phases restart the stage through the phase 9
									// end page, the same way the stage select does.
									resetGame();
									currentRoom = 0;
									phase = 9;
									loadRoom(0);
									roomItems[2][0].setGroup(3);
								}
								activeMenu = 0;
								gameState = 6;
								blankFrame = true;
							} else if (stage == 3) {
								// The chase restarts through stage 1's end page, where key 6 leads
								// into stage 2 and from there into the chase.
								resetGame();
								stage = 1;
								phase = 9;
								activeMenu = 0;
								gameState = 6;
								blankFrame = true;
							}
							pressedKey = 0;
							playStateMusic();
							break;
						}
						if (pressedKey == 6) {
							gameOverImage = null;
							pressedKey = 0;
							resetGame();
							openMenu((byte) 0);
						}
						break;
					case 4:
						try {
							// Records are tried in queue order, and the loop stops at the first
							// one whose conditions pass, so at most one record fires per frame.
							for (byte i = 0; i < eventQueue.size(); i++) {
								// A record firing at index 0 in phase 0 also blanks the next
								// frame.
								if (applyRecord((ByteTableReader) eventQueue.elementAt(i))) {
									if (i == 0 && phase == 0) {
										blankFrame = true;
									}
									break;
								}
							}
						} catch (Exception e) {
							System.out.println("RUN_EVENT: " + e.toString());
						}
						// Each actor with moving set takes one step toward its target tile per
						// frame, while idle visible actors simply loop their animation.
						if (player.moving) {
							moveEntity(player, player.targetX, player.targetY, player.speed);
						}
						for (byte i = 0; i < sceneActors.length; i++) {
							if (sceneActors[i] == null) {
								continue;
							}
							for (byte j = 0; j < sceneActors[i].length; j++) {
								if (sceneActors[i][j] == null) {
									continue;
								}
								if (sceneActors[i][j].moving) {
									moveEntity(sceneActors[i][j], sceneActors[i][j].targetX, sceneActors[i][j].targetY, sceneActors[i][j].speed);
								} else if (sceneActors[i][j].visible && sceneActors[i][j].finished) {
									sceneActors[i][j].nextFrame();
								}
							}
						}
						// From stage 2 on, the enemies act as scene actors and are moved the same
						// way.
						if (stage > 1) {
							for (byte i = 0; i < enemies.length; i++) {
								if (enemies[i] == null) {
									continue;
								}
								if (enemies[i].moving) {
									moveEntity(enemies[i], enemies[i].targetX, enemies[i].targetY, enemies[i].speed);
								} else if (enemies[i].visible && enemies[i].finished) {
									enemies[i].nextFrame();
								}
							}
						}
						if (stage == 3 && car != null) {
							if (car.moving) {
								moveEntity(car, car.targetX, car.targetY, car.speed);
							} else if (car.visible && car.finished) {
								car.nextFrame();
							}
						}
						if (cameraMoving) {
							scrollCamera(cameraTargetCol, cameraTargetRow, cameraStep);
						}
						// Each confirm advances pageIndex up to lastPage, then closes the
						// dialog and loads the next scene while currentScene does not exceed
						// lastScene. A message starting with '0' closes on confirm with no
						// paging.
						if (dialogVisible) {
							if ('0' != messageBuffer.charAt(0)) {
								if (pressedKey == 5 || pressedKey == 53) {
									if (pageIndex < lastPage) {
										pageIndex++;
									} else {
										dialogVisible = false;
										messageBuffer.delete(0, messageBuffer.length());
										currentScene++;
										if (currentScene <= lastScene) {
											loadScene(currentScene, lastScene);
										}
									}
									pressedKey = 0;
								}
							} else if (pressedKey == 5 || pressedKey == 53) {
								currentScene++;
								dialogVisible = false;
								pressedKey = 0;
							}
						} else if (blinking && (pressedKey == 5 || pressedKey == 53)) {
							player.setGroup(15);
							blinking = false;
							pressedKey = 0;
						}
						// Patrols keep running during scenes in every room except room 4.
						if (stage == 1 && currentRoom != ROOM_MOSQUE) {
							for (byte i = 0; i < enemies.length; i++) {
								updateNpc(i, npcRoutes[currentRoom][i][0], npcRoutes[currentRoom][i][1], npcRoutes[currentRoom][i][2],
										npcRoutes[currentRoom][i][3], npcRoutes[currentRoom][i][4]);
							}
						}
						if (delayTimer > 0) {
							decrementTimer();
						}
						// In stage 2, closing the ending starts the chase. Animation file 10 has
						// to be loaded before any Animator(10, 0) is created. In stage 3, closing
						// the ending returns to state 0.
						if (textPageShown && pressedKey == 6) {
							textPageShown = false;
							if (stage == 2) {
								resetGame();
								enemies[0].tileX = 0;
								enemies[0].tileY = 0;
								GameAssets.loadAnimation(10, 0);
								car = new Animator(10, 0);
								car.setGroup(1);
								helicopter = new Animator(10, 0);
								helicopter.setGroup(0);
								thrownBomb = new Animator(10, 0);
								thrownBomb.setGroup(6);
								helicopterBomb = new Animator(10, 0);
								helicopterBomb.setGroup(7);
								gunfire = new Animator(10, 0);
								gunfire.setGroup(10);
								waitTimer = 50;
								activeMenu = 0;
								energy = 5;
								stage = 3;
								playStateMusic();
							} else if (stage == 3) {
								resetGame();
								openMenu((byte) 0);
							}
							pressedKey = 0;
						}
						// Skip the opening scene
						if (pressedKey == 42) {
							// The skip jumps to phase 8 and loads its records. In stage 0 it also
							// puts roomItems[2][0] into animation 3 and releases held bombs.
							if (stage == 0 && phase == 0) {
								dialogVisible = false;
								roomItems[2][0].setGroup(3);
								bombsHeld = false;
								cameraMoving = false;
								phase = 8;
								loadRecords(new StringBuffer().append("triggers").append(stage).append(".bin").toString(), 8);
								introDone = true;
							} else if (stage == 1 && phase == 0) {
								dialogVisible = false;
								cameraMoving = false;
								phase = 8;
								loadRecords(new StringBuffer().append("triggers").append(stage).append(".bin").toString(), 8);
								introDone = true;
							}
							pressedKey = 0;
						}
						break;
					case 5:
						// The notice box closes early on confirm; otherwise paint closes it once
						// waitTimer has run out.
						if (pressedKey != 53 && pressedKey != 5) {
							break;
						}
						activeMenu = 0;
						pressedKey = 0;
						break;
					case 6: {
						int matched = 1;
						if (hintTimer > 0) {
							hintTimer--;
							if (pressedKey == 6) {
								hintTimer = 0;
								pressedKey = 0;
							}
							break;
						}
						// After a submission, resultTimer counts 50 frames down before control
						// returns to activeMenu 0.
						if (lockSubmitted) {
							resultTimer--;
							if (resultTimer == 0) {
								lockSubmitted = false;
								activeMenu = 0;
							}
							break;
						}
						if (pressedKey == 5 || pressedKey == 53) {
							// The entered digits are compared with the LOCK_CODES row chosen by
							// lockPuzzle. lockOpened is only ever set here, so a wrong entry never
							// clears it.
							for (byte i = 0; i < lockDigits[lockPuzzle].length; i++) {
								if (lockDigits[lockPuzzle][i] != LOCK_CODES[lockPuzzle][i]) {
									matched = 0;
									break;
								}
							}
							if (matched != 0) {
								lockOpened = true;
							}
							lockSubmitted = true;
							resultTimer = 50;
							dangerNear = false;
							dangerOnPlayer = false;
							pressedKey = 0;
						} else if (pressedKey == 1 || pressedKey == 50) {
							// Up steps the colour back, wrapping 0 to 4, and down steps it
							// forward, wrapping 4 to 0, so each cell cycles through five values.
							if (lockDigits[lockPuzzle][lockColumn] > 0) {
								lockDigits[lockPuzzle][lockColumn]--;
							} else {
								lockDigits[lockPuzzle][lockColumn] = 4;
							}
							pressedKey = 0;
						} else if (pressedKey == 2 || pressedKey == 56) {
							if (lockDigits[lockPuzzle][lockColumn] < 4) {
								lockDigits[lockPuzzle][lockColumn]++;
							} else {
								lockDigits[lockPuzzle][lockColumn] = 0;
							}
							pressedKey = 0;
						} else if (pressedKey == 4 || pressedKey == 54) {
							// The cursor wraps across the four digit columns 0..3, matching the
							// row length of lockDigits.
							if (lockColumn < 3) {
								lockColumn++;
							} else {
								lockColumn = 0;
							}
							pressedKey = 0;
						} else if (pressedKey == 3 || pressedKey == 52) {
							if (lockColumn > 0) {
								lockColumn--;
							} else {
								lockColumn = 3;
							}
							pressedKey = 0;
						}
						break;
					}
					default:
						break;
				}
				return;
			case 7:
				// Back (7 or 11) returns to the menu page stored in aboutReturnPage.
				if (pressedKey != 7 && pressedKey != 11) {
					break;
				}
				openMenu(aboutReturnPage);
				return;
			case 8:
				scrollHelp(pressedKey);
				return;
			case 9:
				if (pressedKey != 7 && pressedKey != 11) {
					break;
				}
				openMenu(aboutReturnPage);
				return;
			case 12:
				return;
			case 20:
				return;
			case 25:
				// Runs once after the asset load. loadState(2) only switches to the sound prompt,
				// since no load step matches state 2.
				loadState(2, true);
				return;
			case 50:
				// Leaving state 50 restores the state saved in stateBeforePause.
				if (pressedKey == 6) {
					gameState = stateBeforePause;
					playStateMusic();
					pressedKey = 0;
					return;
				}
				break;
			case STATE_TITLE:
				if (pressedKey == 6) {
					// Leaving state 98 releases GameAssets.titleImages[1] and puts the first bomb back at
					// the origin before the menu (state 5) is shown.
					GameAssets.titleImages[1] = null;
					gameState = STATE_MENU;
					bombs[0].x = 0;
					bombs[0].y = 0;
					bombs[0].frame = 0;
					pressedKey = 0;
				}
				break;
			case 100:
				exitRequested = true;
				return;
			default:
				break;
		}
	}

    public final void drawBanner(Graphics graphics) {
        if (bannerActive) {
            bannerY -= bannerSpeed;
            graphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
            // Both banner images are placed in world coordinates, the second 20 px right and 200
            // px lower, so camera movement also shifts them on screen.
            graphics.drawImage(GameAssets.sprites[23], bannerX - cameraX, bannerY - cameraY, 20);
            graphics.drawImage(GameAssets.sprites[24], bannerX - cameraX + 20, bannerY - cameraY + 200, 20);
            // The banner is dropped when its screen y passes -310 or once roomJumping is set.
            // Resetting to -320 puts it back in the idle range tested below. With a still camera
            // it climbs from 320 to below -310 in 127 frames at speed 5.
            if (bannerY - cameraY < -310 || roomJumping) {
                bannerY = -320;
                bannerActive = false;
            }
        } else if(bannerY < -310 && randomInt(100) < 30 && frameCounter % 20L == 0L){
            // A new banner starts 320 px below the camera top, at an x of cameraX plus
            // randomInt(110). Spawning is tried only on frames where frameCounter is a multiple
            // of 20.
            bannerX = randomInt(110) + cameraX;
            bannerY = 320 + cameraY;
            bannerActive = true;
        }
    }

    /**
     * Draws the current screen through screenGraphics, branching on activeMenu in state 6. Several
     * branches also move animations and game objects, so paint is part of each frame's step.
     */
    public final void paint(Graphics graphics) {
        screenGraphics = graphics;
        screenGraphics.setFont(GameAssets.font);
        switch(gameState) {
            default:
                break;
            case STATE_TITLE:
                screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                // Tiles titleImages[3] every 32 px over the screen plus 64 px each way, so the
                // drifting offset never leaves a gap.
                for(int x = 0; x < GameAssets.screenWidth + 64; x += 32) {
                    for(int y = 0; y < GameAssets.screenHeight + 64; y += 32) {
                        screenGraphics.drawImage(GameAssets.titleImages[3], x + bgOffsetX, y + bgOffsetY, 0);
                    }
                }
                // The drift steps (-4, -2) until y reaches -30 after 15 steps, then snaps back to
                // 0 on the 16th frame.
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
                // sceneActors[8] turn 4 frames after the player. The player turns at 236 and reaches
                // 228 four steps later, and the same 8 px lag applies between 52 and 60.
                if(player.x == 228 && facingRight == 1) {
                    facingDown = 1;
                } else if(player.x == 60 && facingRight == 0) {
                    facingDown = 0;
                }
                if(facingRight == 0) {
                    player.x += 2;
                    player.y--;
                } else if(facingRight == 1) {
                    player.x -= 2;
                    player.y++;
                }
                if(facingDown == 0) {
                    sceneActors[8][0].x += 2;
                    sceneActors[8][1].x += 2;
                    sceneActors[8][0].y--;
                    sceneActors[8][1].y--;
                } else if(facingDown == 1) {
                    sceneActors[8][0].x -= 2;
                    sceneActors[8][1].x -= 2;
                    sceneActors[8][0].y++;
                    sceneActors[8][1].y++;
                }
                sceneActors[8][0].drawAt(0, 0);
                sceneActors[8][1].drawAt(0, 0);
                player.drawAt(0, 0);
                // When updateBomb returns true, a new position is picked: x is
                // randomInt(20) and y is 80 plus randomInt(50).
                if(updateBomb(titleBombX, titleBombY, 0, 0)) {
                    titleBombX = randomInt(20);
                    titleBombY = randomInt(50) + 80;
                }
                if(player.finished) {
                    player.nextFrame();
                }
                if(sceneActors[8][0].finished) {
                    sceneActors[8][0].nextFrame();
                }
                if(sceneActors[8][1].finished) {
                    sceneActors[8][1].nextFrame();
                }
                screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                screenGraphics.drawImage(GameAssets.titleImages[1], GameAssets.screenWidth >> 1, 0, 17);
                if(frameCounter % 2L == 0L) {
                    screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                    screenGraphics.setColor(16777215);
                    screenGraphics.drawString("按左软键继续", 3, GameAssets.screenHeight - 5, 36);
                }
                drawSandParticles();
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

            case STATE_MENU:
                drawMenu();
                break;

            case 50:
                drawPause();
                break;

            case 9:
                drawAbout();
                break;

            case 6:
                switch(activeMenu) {
                    case 0:
                        if(stage < 3) {
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                            // Once phase reaches the stage's count, the transition text replaces
                            // the level view.
                            if(phase < stageLimits[stage]) {
                                drawScene(screenGraphics, cameraX, cameraY);
                                screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                                drawWorld(cameraX, cameraY);
                                screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                                // The banner appears only in stage 0.
                                if (stage < 1) { drawBanner(graphics); }
                                if(roomJumping) { drawFade(); }
                                drawHud();
                            } else {
                                screenGraphics.setColor(255, 255, 255);
                                if(stage == 2) {
                                    screenGraphics.drawString("第1部完", GameAssets.screenWidth >> 1, GameAssets.screenHeight >> 1, 17);
                                } else {
                                    // Shows level number stage + 2: 2 after stage 0 and 3 after
                                    // stage 1.
                                    screenGraphics.drawString(new StringBuffer().append("第").append(stage + 2).append("关").toString(), GameAssets.screenWidth >> 1, GameAssets.screenHeight >> 1, 17);
                                }
                                screenGraphics.drawString("继续", 2, GameAssets.screenHeight - 2, 36);
                            }
                        } else {
                            screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                            // While waitTimer is above zero, only the ready text shows and nothing
                            // below runs.
                            if(waitTimer > 0) {
                                screenGraphics.setColor(255, 255, 255);
                                screenGraphics.drawString("准备...", GameAssets.screenWidth >> 1, GameAssets.screenHeight >> 1, 17);
                            } else {
                                for(int x = 0; x < GameAssets.screenWidth + 64; x += 32) {
                                    for(int y = 0; y < GameAssets.screenHeight + 64; y += 32) {
                                        screenGraphics.drawImage(GameAssets.titleImages[3], x + bgOffsetX, y + bgOffsetY, 0);
                                    }
                                }
                                // Moves and draws the projectile on enemies[0], which is launched
                                // at random.
                                updateProjectile();
                                if(bgOffsetY > -28) {
                                    bgOffsetX -= 8;
                                    bgOffsetY -= 4;
                                } else {
                                    bgOffsetX = 0;
                                    bgOffsetY = 0;
                                }
                                // car is pinned here every frame; with the default offsets this
                                // gives (132, 176).
                                car.x = carBaseX + aimOffsetX;
                                car.y = carBaseY + aimOffsetY;
                                if (bombFalling) { drawMarker(markerX, markerY, markerTargetX, markerTargetY); }
                                // Draw order follows y. Whichever of helicopterBomb and car is lower
                                // on screen is drawn last, so it overlaps the other.
                                if(bombExploding && helicopterBomb.y <= car.y) {
                                    helicopterBomb.drawAt(0, 0);
                                    car.drawAt(0, 0);
                                } else if(bombExploding && helicopterBomb.y > car.y) {
                                    car.drawAt(0, 0);
                                    helicopterBomb.drawAt(0, 0);
                                } else if (bombFalling) {
                                    car.drawAt(0, 0);
                                    helicopterBomb.drawAt(0, 0);
                                } else {
                                    car.drawAt(0, 0);
                                }
                                if(energy > 0) {
                                    // While energy is positive, car is switched to animation 1
                                    // once its other animation has finished, and then advanced
                                    // one frame per paint once finished.
                                    if(car.groupIndex != 1 && car.finished) {
                                        car.setGroup(1);
                                    } else if(car.groupIndex == 1 && car.finished) {
                                        car.nextFrame();
                                    }
                                }
                                updateHelicopter();
                                if (throwing) {updateThrownBomb();}
                                if(willDropBomb) {
                                    if(frameCounter % 2L == 0L) {
                                        screenGraphics.setColor(255, 0, 0);
                                        screenGraphics.drawArc(car.x - 15, car.y - 10, 30, 20, 0, 360);
                                    }
                                }
                                // Switches to scene mode with the phase 0 records of
                                // triggers3.bin, and skips drawHud on that frame.
                                if(helicoptersDowned == 3 && helicopter.finished) {
                                    loadRecords("triggers3.bin", 0);
                                    dialogVisible = false;
                                    cameraMoving = false;
                                    introDone = true;
                                    activeMenu = 4;
                                    pressedKey = 0;
                                } else {
                                    screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                                    drawHud();
                                }
                            }
                        }
                        drawSandParticles();
                        break;

                    case 3:
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                        if(gameOverImageY < 80) { gameOverImageY += 2; }
                        // gameOverImageY rises by 2 before this test, so counting from 0 the scene
                        // shows for 9 frames (values 2 to 18). After that the image keeps falling
                        // until its bottom edge rests at y 80, 40 frames in.
                        if(stage == 1 && gameOverImageY < 20) {
                            drawScene(screenGraphics, cameraX, cameraY);
                            screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                            player.x = cameraX + (GameAssets.screenWidth >> 1);
                            player.y = cameraY + (GameAssets.screenHeight >> 1);
                            drawWorld(cameraX, cameraY);
                            screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(0, 0, GameAssets.screenWidth, 14);
                            screenGraphics.fillRect(0, GameAssets.screenHeight - 14, GameAssets.screenWidth, 14);
                        } else {
                            player.x = GameAssets.screenWidth >> 1;
                            player.y = 180;
                            screenGraphics.setColor(-10199181);
                            screenGraphics.fillTriangle(GameAssets.screenWidth >> 1, -20, 88, 180, 152, 180);
                            screenGraphics.setColor(12567769);
                            screenGraphics.fillArc((GameAssets.screenWidth >> 1) - 32, 168, 64, 25, 0, 360);
                            screenGraphics.setColor(9342627);
                            screenGraphics.drawArc((GameAssets.screenWidth >> 1) - 32, 168, 64, 25, 0, 360);
                            // Poses enemies[0] to [2] around the player. Every room's npcRoutes
                            // list has at least six rows, so these three enemies exist in stage 1.
                            if(stage == 1) {
                                enemies[0].x = (GameAssets.screenWidth >> 1) - 20;
                                enemies[0].y = 162;
                                enemies[1].x = (GameAssets.screenWidth >> 1) - 22;
                                enemies[1].y = 182;
                                enemies[2].x = (GameAssets.screenWidth >> 1) + 12;
                                enemies[2].y = 172;
                                enemies[0].setGroup(3);
                                enemies[0].flipped = false;
                                enemies[1].setGroup(3);
                                enemies[1].flipped = false;
                                enemies[2].setGroup(3);
                                enemies[2].flipped = true;
                                enemies[0].drawAt(0, 0);
                                enemies[1].drawAt(0, 0);
                                enemies[2].drawAt(0, 0);
                            }
                            player.drawAt(0, 0);
                        }
                        screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                        // Anchor 33 is BOTTOM | HCENTER, so gameOverImageY is the y of the image's
                        // bottom edge.
                        screenGraphics.drawImage(gameOverImage, GameAssets.screenWidth >> 1, gameOverImageY, 33);
                        screenGraphics.setColor(16777215);
                        screenGraphics.drawString("回到菜单", 8, GameAssets.screenHeight - 10, 36);
                        screenGraphics.drawString("继续游戏", GameAssets.screenWidth - 8, GameAssets.screenHeight - 10, 40);
                        break;

                    case 4:
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                        // blankFrame is consumed here. A frame with it set is only cleared to black,
                        // and each setting skips exactly one frame.
                        if (blankFrame) {blankFrame = false; break;}  //本帧不绘制
                        //关卡阶段
                        if(stage < 2) {
                            drawScene(screenGraphics, cameraX, cameraY);
                            drawWorld(cameraX, cameraY);
                            if(sceneBombFalling) {updateSceneBomb(idleTicks, chaseTicks);}
                            screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                            // In stage 0 the banner shows during scenes from phase 1 on.
                            if(stage < 1 && phase > 0) {drawBanner(graphics);}
                            if(roomJumping) { drawFade();}
                            screenGraphics.setColor(0);
                            // Black bars 20 px high at the top and bottom frame the scene.
                            screenGraphics.fillRect(0, 0, GameAssets.screenWidth, 20);
                            screenGraphics.fillRect(0, GameAssets.screenHeight - 20, GameAssets.screenWidth, 20);
                            drawDialog(screenGraphics);
                            if(logoShown){ drawLogo();
                            }
                            if((stage == 0 || stage == 1) && phase == 0 && frameCounter % 2L == 0L) {
                                screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                                screenGraphics.setColor(255, 255, 255);
                                screenGraphics.drawString("按*键跳过", 2, 2, 0);
                            }
                        } else {
                            //第2/3关阶段
                            if(stage == 2) {
                                // While a text page is up it replaces the whole scene drawing.
                                if(textPageShown){
                                    drawHint();
                                } else {
                                    for(int x = 0; x < GameAssets.screenWidth + 64; x += 32) {
                                        for(int y = 0; y < GameAssets.screenHeight + 64; y += 32) {
                                            screenGraphics.drawImage(GameAssets.titleImages[3], x + bgOffsetX, y + bgOffsetY, 0);
                                        }
                                    }
                                    updateVisibleSprites(-10, -80);
                                    if(roomJumping) {drawFade();}
                                    drawDialog(screenGraphics);
                                }
                            } else {
                                //第3关
                                if(stage == 3) {
                                    if(textPageShown) {
                                        drawHint();
                                    } else {
                                        drawScrollingBackground();
                                        updateVisibleSprites(0, 0);
                                        if(roomJumping) {drawFade();}
                                        drawDialog(screenGraphics);
                                    }
                                }
                            }
                        }
                        break;
                    case 5:
                        // For any other stage this case draws nothing and waitTimer does not count
                        // down, so activeMenu stays 5.
                        if(stage == 1 || stage == 0) {
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                            drawScene(screenGraphics, cameraX, cameraY);
                            drawWorld(cameraX, cameraY);
                            screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(0, 0, GameAssets.screenWidth, 14);
                            screenGraphics.fillRect(0, GameAssets.screenHeight - 14, GameAssets.screenWidth, 14);
                            screenGraphics.fillRoundRect(0, (GameAssets.screenHeight >> 1) - 10, GameAssets.screenWidth, 20, 20, 20);
                            screenGraphics.setColor(255, 255, 255);
                            screenGraphics.drawRoundRect(0, (GameAssets.screenHeight >> 1) - 10, GameAssets.screenWidth - 1, 20, 20, 20);
                            if(stage == 0 && phase == 1) {
                                screenGraphics.drawString("乌代不在这里！", GameAssets.screenWidth >> 1, (GameAssets.screenHeight >> 1) - 8, 17);
                            } else if(stage == 1 && phase < 2) {
                                if(noticeType == 2) {
                                    screenGraphics.drawString("呀！被发现了！", GameAssets.screenWidth >> 1, (GameAssets.screenHeight >> 1) - 8, 17);
                                } else {
                                    screenGraphics.drawString("请捡起香烟！", GameAssets.screenWidth >> 1, (GameAssets.screenHeight >> 1) - 8, 17);
                                }
                            } else if(noticeType < 3) {
                                switch(noticeType) {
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
                                // Notice types from 3 upward index hint entries; for example, type 3
                                // shows hintTexts[lockPuzzle][0].
                                screenGraphics.drawString(hintTexts[lockPuzzle][noticeType - 3], GameAssets.screenWidth >> 1, (GameAssets.screenHeight >> 1) - 8, 17);
                            }
                            // waitTimer acts as a countdown here. The frame on which it is already
                            // zero still draws the box, then returns to activeMenu 0.
                            if(waitTimer > 0) { waitTimer--;
                            } else {
                                activeMenu = 0;
                                break;
                            }
                        }
                        break;
                    case 6:
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                        drawScene(screenGraphics, cameraX, cameraY);
                        drawWorld(cameraX, cameraY);
                        screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, GameAssets.screenWidth, 14);
                        screenGraphics.fillRect(0, GameAssets.screenHeight - 14, GameAssets.screenWidth, 14);
                        screenGraphics.fillRect(0, (GameAssets.screenHeight >> 1) - 20, GameAssets.screenWidth, 40);
                        screenGraphics.setColor(255, 255, 255);
                        screenGraphics.drawRect(0, (GameAssets.screenHeight >> 1) - 20, GameAssets.screenWidth - 1, 40);
                        // While hintTimer is above zero, the hint pages are picked by range: above
                        // 90 the title, 61 to 90 hint 1, 31 to 60 hint 2, 1 to 30 hint 3. The
                        // password panel appears only once hintTimer is 0 or below.
                        if(hintTimer > 0) {
                            if(hintTimer > 90) {
                                screenGraphics.drawString("3个提示", GameAssets.screenWidth >> 1, (GameAssets.screenHeight >> 1) - 18, 17);
                            } else if(hintTimer > 60) {
                                screenGraphics.drawString("提示1", GameAssets.screenWidth >> 1, (GameAssets.screenHeight >> 1) - 18, 17);
                                // A zero in column 3 of a hintSpots row shows that hint as not
                                // obtained.
                                if(hintSpots[0][3] == 0) {
                                    screenGraphics.drawString("未得到", GameAssets.screenWidth >> 1, GameAssets.screenHeight >> 1, 17);
                                } else {
                                    screenGraphics.drawString(hintTexts[lockPuzzle][0], GameAssets.screenWidth >> 1, GameAssets.screenHeight >> 1, 17);
                                }
                            } else if(hintTimer > 30) {
                                screenGraphics.drawString("提示2", GameAssets.screenWidth >> 1, (GameAssets.screenHeight >> 1) - 18, 17);
                                if(hintSpots[1][3] == 0) {
                                    screenGraphics.drawString("未得到", GameAssets.screenWidth >> 1, GameAssets.screenHeight >> 1, 17);
                                } else {
                                    screenGraphics.drawString(hintTexts[lockPuzzle][1], GameAssets.screenWidth >> 1, GameAssets.screenHeight >> 1, 17);
                                }
                            } else {
                                screenGraphics.drawString("提示3", GameAssets.screenWidth >> 1, (GameAssets.screenHeight >> 1) - 18, 17);
                                if(hintSpots[2][3] == 0) {
                                    screenGraphics.drawString("未得到", GameAssets.screenWidth >> 1, GameAssets.screenHeight >> 1, 17);
                                } else {
                                    screenGraphics.drawString(hintTexts[lockPuzzle][2], GameAssets.screenWidth >> 1, GameAssets.screenHeight >> 1, 17);
                                }
                            }
                            break;
                        }
                        if (lockSubmitted) {
                            if (lockOpened) {
                                screenGraphics.drawString("密码正确！", GameAssets.screenWidth >> 1, (GameAssets.screenHeight >> 1) - 8, 17);
                            } else {
                                screenGraphics.drawString("密码错误！", GameAssets.screenWidth >> 1, (GameAssets.screenHeight >> 1) - 18, 17);
                                screenGraphics.drawString("提示在宗教区垃圾桶中", GameAssets.screenWidth >> 1, GameAssets.screenHeight >> 1, 17);
                            }
                        } else {
                            screenGraphics.drawRect((GameAssets.screenWidth >> 1) - 55 + lockColumn * 30, (GameAssets.screenHeight >> 1) - 10, 20, 20);

                            // lockPuzzle selects the row, so it must be 0 or 1 for lockDigits; it
                            // also picks the hintTexts row in the pages above.
                            for(byte i = 0; i < lockDigits[lockPuzzle].length; i++) {
                                switch(lockDigits[lockPuzzle][i]) {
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
        // The same ids as stageImageIds[1]. Because loadState fills these slots through DataReader
        // first, its PNG loop finds them filled and skips them in stage 1.
        byte[] ids = {0, 7, 2, 14, 17, 18, 6, 8, 1, 15, 3, 5, 4, 9};
        for(int i = 0; i < ids.length; i++) {
            // DataReader is driven in the order select, begin, read, close for each id.
            DataReader.select(ids[i]);
            DataReader.begin();
            GameAssets.sprites[ids[i]] = DataReader.readData();
            DataReader.close();
        }
    }

    private void loadState(int state, boolean force) {
        try {
            running = true;
            // gameState reads 3 (loading) while this runs and is set to the requested state at the
            // end. If anything throws, the exception is printed and gameState stays 3.
            gameState = 3;
            switch (state) {
                case STATE_TITLE:
                    GameAssets.titleImages = new Image[4];
                    for (byte t = 0; t < 3; t++) {
                        // Index 0 of titleImages is left null; only 1..3 are loaded.
                        GameAssets.titleImages[t + 1] = Image.createImage(
                                "/t".concat(String.valueOf(t + 1)).concat(".png"));
                    }
                    break;
                case 25:
                    // The sprite slots are allocated again on every full load, and 25 slots cover
                    // ids up to 24.
                    GameAssets.spriteCount = 25;
                    GameAssets.sprites = new Image[GameAssets.spriteCount];
                    for (int k = 0; k < stageImageIds[stage].length; k++) {
                        if (GameAssets.sprites[stageImageIds[stage][k]] == null) {
                            GameAssets.sprites[stageImageIds[stage][k]] = Image.createImage(
                                    "/".concat(String.valueOf(stageImageIds[stage][k])).concat(".png"));
                        }
                    }
                    // loadAnimation(2, t + 1) runs before the group's Animators are created with
                    // the same pair. Each building gets its footprint from buildingSizes.
                    for (byte t = 0; t < buildings.length; t++) {
                        GameAssets.loadAnimation(2, t + 1);
                        buildings[t] = new Animator[buildingCounts[t]];
                        for (byte c = 0; c < buildings[t].length; c++) {
                            buildings[t][c] = new Animator(2, t + 1);
                            buildings[t][c].setGroup(0);
                            buildings[t][c].width = buildingSizes[t][0];
                            buildings[t][c].height = buildingSizes[t][1];
                        }
                    }
                    GameAssets.loadAnimation(4, 0);
                    for (byte t = 0; t < props.length; t++) {
                        // Types with a count of 0 leave their slot null, so props[5] is
                        // never filled with the current propCounts.
                        if (propCounts[t] > 0) {
                            props[t] = new Animator[propCounts[t]];
                            for (byte c = 0; c < props[t].length; c++) {
                                props[t][c] = new Animator(4, t + 1);
                                switch (t) {
                                    case 0:
                                        props[t][c].setGroup(5);
                                        break;
                                    case 1:
                                        props[t][c].setGroup(10);
                                        break;
                                    case 2:
                                        props[t][c].setGroup(6);
                                        break;
                                    case 3:
                                        props[t][c].setGroup(8);
                                        break;
                                    case 4:
                                        props[t][c].setGroup(2);
                                        break;
                                    case 5:
                                        props[t][c].setGroup(3);
                                        break;
                                    case 6:
                                        props[t][c].setGroup(4);
                                        break;
                                    case 7:
                                        props[t][c].setGroup(4);
                                        props[t][c].flipped = true;
                                        break;
                                }
                                props[t][c].width = 1;
                                props[t][c].height = 2;
                            }
                        }
                    }
                    // The three bomb slots use animation file 4, the same as the props, in
                    // animation 11.
                    for (byte t = 0; t < bombs.length; t++) {
                        bombs[t] = new Animator(4, 0);
                        bombs[t].setGroup(11);
                    }
                    GameAssets.loadAnimation(5, 0);
                    for (byte t = 0; t < roomItems.length; t++) {
                        roomItems[t] = new Animator[itemCounts[t]];
                        for (byte c = 0; c < roomItems[t].length; c++) {
                            roomItems[t][c] = new Animator(5, t + 1);
                            switch (t) {
                                case 0:
                                    roomItems[t][c].setGroup(5);
                                    break;
                                case 1:
                                    roomItems[t][c].setGroup(5);
                                    roomItems[t][c].flipped = true;
                                    break;
                                case 2:
                                    roomItems[t][c].setGroup(2);
                                    break;
                                case 3:
                                    roomItems[t][c].setGroup(3);
                                    break;
                            }
                            roomItems[t][c].width = 1;
                            roomItems[t][c].height = 2;
                        }
                    }
                    for (byte t = 0; t < blasts.length; t++) {
                        blasts[t] = new Animator(5, 0);
                        blasts[t].setGroup(0);
                    }
                    for (byte t = 0; t < smokeClouds.length; t++) {
                        smokeClouds[t] = new Animator(5, 0);
                        smokeClouds[t].setGroup(4);
                    }
                    for (byte t = 0; t < splashes.length; t++) {
                        splashes[t] = new Animator(5, 0);
                        splashes[t].setGroup(1);
                    }
                    // The player is animation file 3, entry 1. It starts in animation 2 near the
                    // bottom of the screen for the title walk.
                    GameAssets.loadAnimation(3, 0);
                    player = new Animator(3, 1);
                    player.setGroup(2);
                    player.x = GameAssets.screenWidth >> 1;
                    player.y = GameAssets.screenHeight - 50;
                    player.width = 1;
                    player.height = 2;
                    player.counter = 1;
                    GameAssets.loadAnimation(6, 0);
                    for (byte t = 0; t <= bombShadows.length - 1; t++) {
                        bombShadows[t] = new Animator(6, 1);
                        bombShadows[t].setGroup(0);
                    }
                    titleBombX = randomInt(20);
                    titleBombY = randomInt(50) + 80;
                    GameAssets.loadAnimation(7, 0);
                    // Row 8 holds the two title walkers, placed behind the player at offsets of 32
                    // and 64 px.
                    sceneActors[8] = new Animator[2];
                    for (byte t = 0; t < sceneActors[8].length; t++) {
                        sceneActors[8][t] = new Animator(7, 0);
                        sceneActors[8][t].setGroup(4);
                    }
                    sceneActors[8][0].x = player.x - 32;
                    sceneActors[8][1].x = player.x - 64;
                    sceneActors[8][0].y = player.y - 32;
                    sceneActors[8][1].y = player.y;
                    sceneActors[0] = new Animator[5];
                    sceneActors[0][0] = new Animator(7, 0);
                    sceneActors[0][0].setGroup(2);
                    GameAssets.loadAnimation(8, 0);
                    portrait = new Animator(8, 0);
                    // initBuffers must run before loadRoom, which fills tileTypes and tileObjects.
                    initSandParticles();
                    initBuffers();
                    loadRoom(0);
                    // initPlayers creates the audio arrays, and playMusic does nothing until they
                    // exist.
                    initPlayers();
                    loadTextOffsets("/text.txb");
                    soundOn = true;
                    break;
                case 6:
                    if (imagesPending) {
                        // Slots 23 and 24, the banner images, survive stage changes because only
                        // slots 0 to 22 are cleared.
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
                        loadRoom(currentRoom);
                    }
                    break;
            }
            pressedKey = 0;
            gameState = (byte) state;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each frame runs the update, a synchronous repaint, then yields until frameDelay ms have
     * passed since the frame began. The delay >= 0 test ends the wait if the clock steps
     * backwards.
     */
    public final void run() {
        while (!exitRequested) {
            Thread.yield();
            if (running) {
                long start = System.currentTimeMillis();
                updateState();
                flush();
                frameCounter++;
                long delay;
                do {
                    Thread.yield();
                } while ((delay = System.currentTimeMillis() - start) < frameDelay && delay >= 0);
            }
        }
        GMIDlet.quit();
    }

    public final void flush() {
        // serviceRepaints returns only after the pending paint has run, so each frame is drawn
        // before the next update begins.
        repaint();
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
        // (240 >> 5) + 1 = 8 columns and (320 >> 5) + 1 = 11 rows of 32 px tiles cover the screen.
        for (byte row = 0; row < (GameAssets.screenWidth >> 5) + 1; row++) {
            for (byte col = 0; col < (GameAssets.screenHeight >> 5) + 1; col++) {
                screenGraphics.drawImage(GameAssets.titleImages[3], row << 5, col << 5, 0);
            }
        }
        for (int i = 0; i < menuLabels[menuPage].length; i++) {
            // Unselected entries show rows 41 to 74 of titleImages[2] and the selected entry shows
            // rows 0 to 40, so the image holds both button looks stacked.
            screenGraphics.setClip(GameAssets.screenWidth / 2 - 50, (2 + (i * 46)) + 10, 99, 34);
            screenGraphics.drawImage(GameAssets.titleImages[2],
                    GameAssets.screenWidth / 2, ((2 + (i * 46)) - 41) + 10, 17);
            screenGraphics.setColor(0);
            screenGraphics.drawString(menuLabels[menuPage][i],
                    GameAssets.screenWidth / 2, ((2 + (i * 46)) + 8) + 10, 17);
        }
        screenGraphics.setClip(GameAssets.screenWidth / 2 - 50, (menuIndex * 46) + 10, 99, 41);
        screenGraphics.drawImage(GameAssets.titleImages[2],
                GameAssets.screenWidth / 2, (menuIndex * 46) + 10, 17);
        screenGraphics.setColor(0);
        screenGraphics.drawString(menuLabels[menuPage][menuIndex],
                GameAssets.screenWidth / 2, ((2 + (menuIndex * 46)) + 8) + 10, 17);
        drawSandParticles();
    }

    public final void drawPause() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
        screenGraphics.setColor(14079846);
        screenGraphics.drawString("游戏暂停中", GameAssets.screenWidth / 2, 42, 17);
        screenGraphics.drawString("按左软键返回游戏", GameAssets.screenWidth / 2, 60, 17);
    }

    public final void drawAbout() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
        for (byte row = 0; row < (GameAssets.screenWidth >> 5) + 1; row++) {
            for (byte col = 0; col < (GameAssets.screenHeight >> 5) + 1; col++) {
                screenGraphics.drawImage(GameAssets.titleImages[3], row << 5, col << 5, 0);
            }
        }
        for (int i = 0; i < creditTexts.length; i++) {
            // The about lines start at y 40 and are one lineHeight (18 px) apart.
            screenGraphics.drawString(creditTexts[i], 40, (i * GameAssets.lineHeight) + 40, 0);
        }
        drawSandParticles();
    }

    public final void drawHelp() {
        screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
        for (byte row = 0; row < (GameAssets.screenWidth >> 5) + 1; row++) {
            for (byte col = 0; col < (GameAssets.screenHeight >> 5) + 1; col++) {
                screenGraphics.drawImage(GameAssets.titleImages[3], row << 5, col << 5, 0);
            }
        }
        screenGraphics.drawString("游戏帮助", GameAssets.screenWidth >> 1, 3, 17);
        screenGraphics.setClip(10, 20, GameAssets.screenWidth, 13 * GameAssets.lineHeight);
        // 只绘制可见的 13 行
        for (int idx = helpScroll / GameAssets.lineHeight; idx < (helpScroll / GameAssets.lineHeight + 13 >= introTexts.length ? introTexts.length : helpScroll / GameAssets.lineHeight + 13); idx++) {
            // Line idx is drawn at y 22 + 18 * idx - helpScroll, so one scroll step moves every
            // line up by one slot.
            screenGraphics.drawString(introTexts[idx],
                    10, 22 + idx * GameAssets.lineHeight - helpScroll, 20);
        }
        drawSandParticles();
    }

    private void scrollHelp(int direction) {
        if (pressedKey == 2 || pressedKey == 56) {
            // Scrolling stops once the last 13 lines are in view, and upward scrolling only while
            // helpScroll is above 10; each step is one line height.
            if (helpScroll < (introTexts.length - 13) * GameAssets.lineHeight) {
                helpScroll += GameAssets.lineHeight;
            }
        } else if (pressedKey == 1 || pressedKey == 50) {
            // helpScroll moves in steps of 18, so a value above 10 means at least one line down,
            // and it never drops below 0.
            if (helpScroll > 10) {
                helpScroll -= GameAssets.lineHeight;
            }
        } else if (pressedKey == 7 || pressedKey == 11) {
            // Leaves help for state helpReturnPage and restarts that state's music.
            openMenu(helpReturnPage);
            playStateMusic();
        }
    }

    public final void clearScreen() {
        screenGraphics.setColor(128);
        screenGraphics.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
    }

    public final void initPlayers() throws Exception {
        playerStale = new boolean[trackCount];
        audioPlayers = new Player[trackCount];
    }

    /**
     * One Player per track, built from "/<track>.mid" on first use and kept; playerStale forces a
     * rebuild. Tracks at or above trackCount are ignored. repeat < 0 loops forever, repeat > 0
     * plays that many times in all, and repeat 0 plays only if a count is still pending from
     * before.
     */
    public final void playMusic(int track, int repeat) {
        if (audioPlayers == null || track >= trackCount) {
            return;
        }
        try {
            if (track != currentTrack) {
                // Switching tracks resets repeatsLeft to 0 here, before the new repeat count is set
                // below.
                releasePlayer();   // 先释放旧资源
            }
            if (audioPlayers[track] == null || playerStale[track]) {
                // Resource names are "/<track>.mid". The Player is realized and prefetched once,
                // and this canvas listens for its end-of-media events to replay it.
                audioPlayers[track] = Manager.createPlayer(getClass().getResourceAsStream("/" + track + ".mid"), "audio/midi");
                audioPlayers[track].realize();
                audioPlayers[track].prefetch();
                audioPlayers[track].addPlayerListener(this);
                playerStale[track] = false;
            }
            if (repeat < 0) {
                repeatsLeft = -1;
            } else if (repeat > 0) {
                repeatsLeft = repeat;
            }
            // With repeat > 0, repeatsLeft ends at repeat - 1 because this start counts as one
            // play. With repeat 0 and no count pending, the current track is stopped instead.
            if (soundOn && repeatsLeft != 0) {
                audioPlayers[track].prefetch();
                audioPlayers[track].start();
                if (repeat > 0) {
                    repeatsLeft = repeat - 1;
                }
            } else {
                stopMusic();
            }
            currentTrack = track;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops and deallocates the current track's Player but keeps the object, which playMusic
     * prefetches again before its next start.
     */
    public final void releasePlayer() {
        if (audioPlayers == null || currentTrack < 0) {
            return;
        }
        try {
            if (audioPlayers[currentTrack] != null) {
                audioPlayers[currentTrack].stop();
                audioPlayers[currentTrack].deallocate();
            }
            repeatsLeft = 0;
        } catch (Exception e) {
            // 静默忽略
        }
    }

    /**
     * Stops without deallocating, so the Player keeps its resources and a later start carries on
     * from where it stopped.
     */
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

    /**
     * Track 0 plays on the title, the main menu page and most scenes, 1 in stage 0 play, 2 in
     * stage 1 and 3 in the chase. Cases with no match, such as stage 2 free play or the sub-menus,
     * leave whatever is playing untouched.
     */
    private void playStateMusic() {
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
                if (stage == 0 && phase == 0) {
                    playMusic(0, -1);
                } else if (stage == 0 && (phase > 0 && phase < 7)) {
                    playMusic(1, -1);
                } else if (stage == 0 && phase == 7) {
                    playMusic(0, -1);
                } else if (stage == 1) {
                    playMusic(2, -1);
                } else if (stage == 2) {
                    playMusic(0, -1);
                } else if (stage == 3) {
                    playMusic(0, -1);
                }
            }
        } else if (gameState == STATE_TITLE
                || (gameState == STATE_MENU && menuPage == 0)) {
            playMusic(0, -1);
        }
    }

    /**
     * On end of media, replays while repeatsLeft is positive, counting it down, and forever while
     * it is negative; at 0 the track simply ends. The count is shared by all tracks.
     */
    public final void playerUpdate(Player source, String event, Object eventData) {
        try {
            if (event.equals(PlayerListener.END_OF_MEDIA)) {
                if (repeatsLeft > 0) {
                    source.prefetch();
                    source.start();
                    repeatsLeft--;
                } else if (repeatsLeft < 0) {
                    source.prefetch();
                    source.start();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Keeps the wrapped buffer in step with the camera, then copies it to the screen. A dirty
     * frame repaints everything; otherwise only the column or row strip that entered view is
     * painted, followed by one to four clipped copies depending on where the buffer wraps.
     */
    public final void drawMap(Graphics g, int camX, int camY) {
        int startCol = floorDiv(camX, tileWidth);
        int endCol = startCol + GameAssets.screenWidth / tileWidth + 1;
        int startRow = floorDiv(camY, tileHeight);
        int endRow = startRow + GameAssets.screenHeight / tileHeight + 1;
        if (dirty) {
            dirty = false;
            drawTiles(startCol, startRow, endCol + 1, endRow);
            lastCellX = startCol;
            lastCellY = startRow;
        }
        // A column change repaints only the new edge: endCol to endCol + 1 when moving right,
        // startCol to startCol + 1 when moving left. Jumps of more than one column need dirty set,
        // which room changes and centerOn do.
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
        // A row change repaints one row strip, endRow when moving down or startRow when moving up.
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
            drawTiles(startCol, toRow, endCol + 1, fromRow);
            lastCellY = startRow;
        }
        // Buffer coordinates of the screen corners. For example, camX 100 gives bx 100 and remX
        // (100 + 240) mod 272 = 68. Since 68 < 100 the view wraps: buffer x 100 to 271 fills
        // screen x 0 to 171, and buffer x 0 to 67 fills the last 68 px.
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

    /**
     * Copies the buffer so that buffer point (srcX, srcY) lands on (regionX, regionY), clipped to
     * the region.
     */
    public final void drawTileRegion(Graphics g,
            int regionX, int regionY, int regionW, int regionH, int srcX, int srcY) {
        g.setClip(regionX, regionY, regionW, regionH);
        g.drawImage(backBuffer, regionX - srcX, regionY - srcY, 20);
    }

    /**
     * Walks the 16 by 8 screen grid from (startCol, startRow) to (endCol, endRow) inclusive, maps
     * each grid point to a map tile and paints it into the buffer at the wrapped position.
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
                // Points outside the map, and tiles of type above 39, get plain ground: type 0,
                // which drawCell draws as type 9. Type 63 paints nothing, so the buffer keeps its
                // old pixels there.
                if (gridX < 0 || gridX > mapColumns - 1 || gridY < 0 || gridY > mapHeight - 1) {
                    // A cell that starts past the buffer's right edge is drawn there and again one
                    // buffer width to the left, so both halves of a tile split by the wrap appear.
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
            bufY += tileHeight;
            if (bufY >= bufferHeight) {
                bufY -= bufferHeight;
            }
        }
    }

    /**
     * Clips to the cell, then places the tile strip sprites[0], in which tile t covers x (t - 1) *
     * 32 to t * 32 - 1, so that the tile lands at drawX - 16. Example: tile 9 at drawX 48 draws
     * the strip from x -224, putting strip x 256 to 287 at screen x 32 to 63.
     */
    public final void drawCell(Graphics g, int drawX, int drawY,
            int tileType, boolean isEven, boolean isFirst, boolean isLast) {
        // The first column keeps only the right half of the diamond and the last column only the
        // left half, while middle cells get the full 32 px width.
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
        // Off-parity cells draw their tile 8 px higher, so neighbouring diamonds interlock.
        if (isEven) {
            if (tileType == 0) {
                return;
            }
            if (tileType < 40) {
                srcX = drawX - tileWidth - (tileType - 1) * cellDrawWidth;
                g.drawImage(GameAssets.sprites[0], srcX, drawY, 20);
            }
        } else {
            if (tileType == 0) {
                return;
            }
            if (tileType < 40) {
                srcX = drawX - tileWidth - (tileType - 1) * cellDrawWidth;
                g.drawImage(GameAssets.sprites[0], srcX, drawY - tileHeight, 20);
            }
        }
    }

    /**
     * Positive remainder for any sign of coord, so scrolling to negative map positions still lands
     * inside the buffer: wrap(-5, 100) gives -5 - (-1 * 100) = 95, and wrap(-100, 100) gives 0.
     */
    public final int wrap(int coord, int bound) {
        if (coord >= 0 || coord % bound == 0) {
            return coord - (coord / bound) * bound;
        }
        return coord - (coord / bound - 1) * bound;
    }

    /**
     * Rounds toward minus infinity for negative a, so a camera left of zero maps to column -1
     * rather than 0: floorDiv(-5, 16) and floorDiv(-16, 16) are -1.
     */
    public final int floorDiv(int a, int b) {
        if (a >= 0 || a % b == 0) {
            return a / b;
        }
        return a / b - 1;
    }

    /**
     * Only points on the 16 by 8 grid can be even, with a checkerboard parity: (0, 0) is even,
     * (16, 0) odd and (16, 8) even.
     */
    public final boolean isEvenCell(int pixelX, int pixelY) {
        if (pixelX % tileWidth == 0 && pixelY % tileHeight == 0) {
            return ((pixelX / tileWidth + pixelY / tileHeight) & 1) == 0;
        }
        return false;
    }

  // Converts an isometric screen position to a map column.
  public final int screenToCol(int x, int y)
  {
    int cellX = x / this.tileWidth;
    int cellY = y / this.tileHeight;
    // This inverts tileToScreenX/Y. For the point (32, 32), cellX=2 and cellY=4, so the column is 3 and
    // screenToRow gives 1; tileToScreenX/Y(3, 1) return (32, 32).
    int col = (cellY + cellX) / 2;
    if (isEvenCell(x, y)) {
      return col;
    }
    // An off-grid point falls inside one 16 by 8 cell. Comparing its offset inside the cell with a
    // 2:1 diagonal decides which of the two neighbouring tiles it belongs to.
    int cellLeft = cellX * this.tileWidth;
    int cellTop = cellY * this.tileHeight;
    int offsetX = Math.abs(x % this.tileWidth);
    int offsetY = Math.abs(y % this.tileHeight);
    if (isEvenCell(cellLeft, cellTop)) {
      if (x > 0) {
        return col;
      }
      if (offsetY > offsetX / 2) {
        return col;
      }
      return col - 1;
    }

    int oddCol = (cellY + cellX - 1) / 2;
    if (x > 0) {
      if (offsetY > (this.tileWidth - offsetX) / 2) {
        return oddCol + 1;
      }
      return oddCol;
    }
    return oddCol;
  }

  // Converts an isometric screen position to a map row.
  public final int screenToRow(int x, int y)
  {
    int cellX = x / this.tileWidth;
    int cellY = y / this.tileHeight;
    // Mirrors screenToCol with row = (cellY - cellX) / 2. For (32, 32) that gives (4 - 2) / 2 = 1.
    int row = (cellY - cellX) / 2;
    if (isEvenCell(x, y)) {
      return row;
    }
    int cellLeft = cellX * this.tileWidth;
    int cellTop = cellY * this.tileHeight;
    int offsetX = Math.abs(x % this.tileWidth);
    int offsetY = Math.abs(y % this.tileHeight);
    if (isEvenCell(cellLeft, cellTop)) {
      if (x > 0) {
        if (offsetY > offsetX / 2) {
          return row;
        }
        return row - 1;
      }

      return row;
    }

    int oddRow = (cellY - 1 - cellX) / 2;
    if (x > 0) {
      return oddRow;
    }
    if (offsetY > (this.tileWidth - offsetX) / 2) {
      return oddRow + 1;
    }
    return oddRow;
  }

  public final int tileToScreenX(int col, int row)
  {
    // A column step moves (16, 8) and a row step (-16, 8), so tile (3, 1) is at (32, 32).
    return (col - row) * this.tileWidth;
  }

  public final int tileToScreenY(int col, int row)
  {
    return (col + row) * this.tileHeight;
  }

  public final int getTileType(int index)
  {
    // Keeps the low 6 bits, 0 to 63. 63 is the value drawTiles leaves unpainted.
    return this.tileTypes[index] & 0x3F;
  }

  private void initBuffers()
  {
    // 272 by 352 is the 240 by 320 screen plus 32 px each way, room for the edge strips painted
    // just outside the view.
    this.backBuffer = Image.createImage(272, 352);
    this.backGraphics = this.backBuffer.getGraphics();
    this.bufferWidth = 272;
    this.bufferHeight = 352;

    // 400 entries are 20 columns by 20 rows, indexed as row*mapColumns+col.
    this.tileTypes = new byte[400];
    this.tileObjects = new byte[400];
  }

  public final void drawScene(Graphics g, int camX, int camY)
  {
    drawMap(g, camX, camY);
  }

  public final boolean hasTileOfType(int x, int y, int offsetX, int offsetY, int type)
  {
    // Positions are world pixels plus an offset. Callers pass the camera corner and half the
    // screen size to test the tile under the player.
    x += offsetX;
    y += offsetY;

    int col = screenToCol(x, y);
    int row = screenToRow(x, y);

    if ((col < 0) || (col > this.mapColumns - 1) || (row < 0) || (row > this.mapHeight - 1)) return false;

    // type selects the test: 0 means object 28, 1–4 mean that raw tile type, and 5 means an
    // object coded 54–70 whose collision entry starts with 22. Any other value returns false.
    if (type == 0) {
      if (this.tileObjects[(row * this.mapColumns + col)] == 28) {
        return true;
      }
      return false;
    }if ((type > 0) && (type < 5)) {
      if (this.tileTypes[(row * this.mapColumns + col)] == type) {
        return true;
      }
      return false;
    }if (type == 5)
    {
      if ((this.tileObjects[(row * this.mapColumns + col)] > 53) && (this.tileObjects[(row * this.mapColumns + col)] < 71) && (propSlots[this.currentRoom][(this.tileObjects[(row * this.mapColumns + col)] - 54)][0] == 22))
      {
        return true;
      }
      return false;
    }

    return false;
  }

  public final boolean canMoveDirection(int x, int y, int offsetX, int offsetY, int direction) {
    x += offsetX;
    y += offsetY;

    int col = screenToCol(x, y);
    int row = screenToRow(x, y);

    if ((col < 0) || (col > this.mapColumns - 1) || (row < 0) || (row > this.mapHeight - 1)) {
      return false;
    }
    // A tile is passable when its raw type is 1–15 or 19–39 (but not 28 or 36) and its object is
    // empty, 28, or a 54–70 object whose collision entry starts with 22. Otherwise the move is
    // judged against the tile's edge: direction 0–2 pick an edge, and any other value is treated
    // as the fourth. The ±6 shifts the tile's anchor point toward that edge.
    if ((((this.tileTypes[(row * this.mapColumns + col)] > 0) && (this.tileTypes[(row * this.mapColumns + col)] < 16)) || ((this.tileTypes[(row * this.mapColumns + col)] > 18) && (this.tileTypes[(row * this.mapColumns + col)] < 40) && (this.tileTypes[(row * this.mapColumns + col)] != 28) && (this.tileTypes[(row * this.mapColumns + col)] != 36))) && ((this.tileObjects[(row * this.mapColumns + col)] == 0) || (this.tileObjects[(row * this.mapColumns + col)] == 28) || ((this.tileObjects[(row * this.mapColumns + col)] > 53) && (this.tileObjects[(row * this.mapColumns + col)] < 71) && (propSlots[this.currentRoom][(this.tileObjects[(row * this.mapColumns + col)] - 54)][0] == 22))))
    {
      return true;
    }if (direction == 0)
      return isSteepLine(tileToScreenX(col, row), tileToScreenY(col, row) + 6, x, y);
    if (direction == 1)
      return isSteepLine(tileToScreenX(col, row), y, x, tileToScreenY(col, row) - 6);
    if (direction == 2)
      return isSteepLine(x, y, tileToScreenX(col, row), tileToScreenY(col, row) - 6);
    return isSteepLine(x, tileToScreenY(col, row) + 6, tileToScreenX(col, row), y);
  }

  /**
   * True only when the second point lies 1 to 15 px left of and 1 to 7 px above the first, and the
   * horizontal gap is more than twice the vertical one, i.e. past a 2:1 tile edge. Gaps of (10, 4)
   * give 10000 / 4 = 2500, true; (10, 5) give exactly 2000, false.
   */
  public final boolean isSteepLine(int x1, int y1, int x2, int y2)
  {
    if ((y1 - y2 <= 0) || (x1 - x2 <= 0) || (x1 - x2 >= 16) || (y1 - y2 >= 8)) {
      return false;
    }

    if (Math.abs((x1 - x2) * 1000 / (y1 - y2)) > 2000) {
      return true;
    }return false;
  }

  /**
   * Culls allSprites to the view with 32 px and 16 px margins, sorts what remains with addSprite
   * and draws it. Stage 2 also adds the player with freshly computed tile coordinates.
   */
  public final void updateVisibleSprites(int camX, int camY)
  {
    this.sprites = new Vector();
    for (byte b = 0; b < this.allSprites.size(); b = (byte)(b + 1)) {
      Animator sprite;
      if (((sprite = (Animator)this.allSprites.elementAt(b)).x <= camX - 32) || (sprite.x >= camX + GameAssets.screenWidth + 32) || (sprite.y <= camY - 16) || (sprite.y >= camY + GameAssets.screenHeight + 16) || (!sprite.visible))
        continue;
      addSprite(sprite);
    }

    if (this.stage == 2)
    {
      this.player.tileX = screenToCol(this.player.x, this.player.y);
      this.player.tileY = screenToRow(this.player.x, this.player.y);
      if (this.player.visible) {
        addSprite(this.player);
      }
    }

    for (byte b = 0; b < this.sprites.size(); b = (byte)(b + 1)) {
      Animator sprite;
      (sprite = (Animator)this.sprites.elementAt(b)).drawAt(camX, camY);
    }
  }

  /**
   * Builds and draws the depth-sorted sprite list for stages 0 and 1. Along the way it runs bombs,
   * the kind 22 prop cycle and enemy sight outlines, then draws the danger frame and clears the
   * danger flags.
   */
  public final void drawWorld(int camX, int camY)
  {
    this.sprites = new Vector();

    if (this.stage == 1) {
      // Items are drawn before the sorted list, so every sorted sprite covers them.
      for (byte b = 0; b < 4; b = (byte)(b + 1)) {
        // A cigarette is drawn only while its cigaretteRooms entry equals the current room.
        if ((this.cigarettes[b].visible) && (this.cigaretteRooms[b] == this.currentRoom))
        {
          this.cigarettes[b].drawAt(this.cameraX, this.cameraY);
        }
      }
    }
    if (this.stage == 1) {
      for (byte b = 0; b < this.enemies.length; b = (byte)(b + 1))
        if ((this.enemies[b].x > camX - 64) && (this.enemies[b].x < camX + GameAssets.screenWidth + 64) && (this.enemies[b].y > camY - 64) && (this.enemies[b].y < camY + GameAssets.screenHeight + 64))
        {
          addSprite(this.enemies[b]);

          // updateNpc stores the sight template in targetX - 10 and the direction in targetY - 10.
          // An enemy that has just taken an item has targets (0, 0), which give negative values,
          // so no outline is drawn.
          if ((this.enemies[b].targetX - 10 < 0) || (this.enemies[b].targetY - 10 < 0))
          {
            continue;
          }
          drawSight(this.enemies[b], this.enemies[b].targetX - 10, this.enemies[b].targetY - 10);
        }
    }
    Animator sprite;
    for (byte b = 0; b < this.allSprites.size(); b = (byte)(b + 1)) {
      // World sprites use a 176 px margin, wider than the 32 px and 64 px margins used for other
      // lists.
      if (((sprite = (Animator)this.allSprites.elementAt(b)).x <= camX - 176) || (sprite.x >= camX + GameAssets.screenWidth + 176) || (sprite.y <= camY - 176) || (sprite.y >= camY + GameAssets.screenHeight + 176))
      {
        continue;
      }
      if (sprite.kind == 22) {
        // Kind 22 runs its own state cycle while the player stands on its tile and inManhole is
        // set: 8 goes to 12 or 14 depending on the player's state, then to 9, then to 13 if hiddenInManhole
        // is clear, then back to 8, which clears inManhole. Most steps wait for finished. These
        // sprites are updated here and never added to sprites, so the update loop below does not
        // run them a second time.
        if ((this.player.tileX == sprite.tileX) && (this.player.tileY == sprite.tileY) && (this.inManhole))
        {
          if ((sprite.groupIndex == 8) && (sprite.finished)) {
            if ((this.player.groupIndex == 8) || (this.player.groupIndex == 9)) {
              sprite.setGroup(12);
              sprite.flipped = this.player.flipped;
            }
            else if ((this.player.groupIndex == 1) || (this.player.groupIndex == 2)) {
              sprite.setGroup(14);
              sprite.flipped = this.player.flipped;
            }
          }
          else if (((sprite.groupIndex == 12) || (sprite.groupIndex == 14)) && (sprite.finished)) {
            sprite.setGroup(9);
            this.hiddenInManhole = true;
          }
          else if ((sprite.groupIndex == 9) && (!this.hiddenInManhole)) {
            sprite.setGroup(13);
          }
          else if ((sprite.groupIndex == 13) && (sprite.finished)) {
            sprite.setGroup(8);
            this.inManhole = false;
          }sprite.drawAt(camX, camY);
        }
        else {
          sprite.setGroup(8);
          sprite.drawAt(camX, camY);
        }
      }
      else if (((!this.seeThrough) || (sprite.kind <= 1)) && (sprite.visible))
      {
        addSprite(sprite);
      }
    }

    if (this.effects != null) {
      for (byte b = 0; b < this.effects.size(); b = (byte)(b + 1)) {
        // Effects belonging to another room are skipped.
        if (((sprite = (Animator)this.effects.elementAt(b)).x <= camX - 32) || (sprite.x >= camX + GameAssets.screenWidth + 32) || (sprite.y <= camY - 16) || (sprite.y >= camY + GameAssets.screenHeight + 16) || (sprite.room != this.currentRoom) || (!sprite.visible))
          continue;
        addSprite(sprite);
      }
    }

    // While the player is finished and inManhole is set, the player is left out of the list, so it
    // is neither drawn nor updated that frame.
    if ((!this.player.finished) || (!this.inManhole)) {
      this.player.tileX = screenToCol(this.player.x, this.player.y);
      this.player.tileY = screenToRow(this.player.x, this.player.y);
      if (this.player.visible) {
        addSprite(this.player);
      }

    }

    // Bomb drops run only in stage 0 free play before phase 7, and only while all three bomb
    // Animators are visible.
    if ((this.bombs[0].visible) && (this.bombs[1].visible) && (this.bombs[2].visible) && (this.stage == 0) && (this.activeMenu == 0) && (this.phase < 7)) {
      // Every 12th frame new bombs are dropped around the player's tile, unless a room jump is
      // under way.
      if ((this.frameCounter % 12L == 0L) && (!this.roomJumping)) {
        dropBombs(this.player.tileX, this.player.tileY);
      }

      addSprite(this.bombs[0]);
      addSprite(this.bombs[1]);
      addSprite(this.bombs[2]);
    }

    Animator bomb;
    for (byte b = 0; b < this.sprites.size(); b = (byte)(b + 1)) {
      sprite = (Animator)this.sprites.elementAt(b);

      // Kinds 2–4 and 50 and up are not updated here. They only run intersects against the tile
      // base point of bombs[kind-2] or [kind-50], so those kinds must stay within 2–4 and
      // 50–52.
      if ((sprite.kind > 1) && (sprite.kind < 5) && (this.activeMenu == 0)) {
        // A bomb in slot j carries kind j + 2 or j + 50, so bombs[kind - 2] is the sprite itself.
        // updateBomb then draws it at its tile point, and a kind 50 bomb takes the splash path.
        bomb = this.bombs[(sprite.kind - 2)];
        updateBomb(tileToScreenX(bomb.tileX, bomb.tileY), tileToScreenY(bomb.tileX, bomb.tileY) + 8, 0, sprite.kind - 2);
      }
      else if ((sprite.kind >= 50) && (this.activeMenu == 0)) {
        bomb = this.bombs[(sprite.kind - 50)];
        updateBomb(tileToScreenX(bomb.tileX, bomb.tileY), tileToScreenY(bomb.tileX, bomb.tileY) + 8, 1, sprite.kind - 50);
      } else if (sprite.kind == 1) {
        // While invulnerableTicks counts down, a kind 1 sprite updates only on even frames, so it
        // runs at half speed.
        if (this.invulnerableTicks > 0) {
          this.invulnerableTicks -= 1;
          if (this.frameCounter % 2L == 0L)
            sprite.drawAt(camX, camY);
        }
        else {
          sprite.drawAt(camX, camY);
        }
      } else {
        sprite.drawAt(camX, camY);
      }

    }

    // Flag when the player is within two tiles of a bomb, and whether they share a tile.
    for (byte b = 0; b < this.bombs.length; b = (byte)(b + 1))
      if ((this.bombs[b].tileX != 0) && (this.player.tileX >= this.bombs[b].tileX - 2) && (this.player.tileX <= this.bombs[b].tileX + 2) && (this.player.tileY >= this.bombs[b].tileY - 2) && (this.player.tileY <= this.bombs[b].tileY + 2))
      {
        this.dangerNear = true;

        if ((this.player.tileX != this.bombs[b].tileX) || (this.player.tileY != this.bombs[b].tileY))
          continue;
        this.dangerOnPlayer = true;
        break;
      }

    if ((!this.dangerNear) && (this.stage == 1) && (this.activeMenu == 0)) {
      // In stage 1, dangerLevel falls by one per frame, down to 0, while no danger is near.
      this.dangerLevel = Math.max(this.dangerLevel - 1, 0);
    }

    // Blinking warning frame around the screen.
    if ((this.frameCounter % 2L == 0L) && (this.dangerNear) && (this.activeMenu != 6) && (((this.stage == 0) && (this.phase < 7)) || (this.stage == 1)))
    {
      screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);

      if (this.dangerOnPlayer) {
        screenGraphics.setColor(255, 0, 0);
      }
      else {
        screenGraphics.setColor(255, 255, 0);
      }
      screenGraphics.drawRect(0, 0, GameAssets.screenWidth - 1, GameAssets.screenHeight - 1);
      screenGraphics.drawRect(1, 1, GameAssets.screenWidth - 3, GameAssets.screenHeight - 3);
    }

    this.dangerNear = false;
    this.dangerOnPlayer = false;
  }

  /**
   * Puts every building, prop and room item back into the starting animation that loadState(25)
   * first gave it.
   */
  public final void resetSprites()
  {
    int i;
    int j;
    // Buildings return to animation 0. loadRoom switches them to 1 in stage 1, and a blast
    // switches a building it hits to 1.
    for (i = 0; i < this.buildings.length; i++) {
      for (j = 0; j < this.buildings[i].length; j++) {
        this.buildings[i][j].setGroup(0);
      }

    }

    for (i = 0; i < this.props.length; i++) {
      // A prop group is reset only when propCounts for it is above 0. With the values as set,
      // group 5 is left untouched. Groups 6 and 7 share state 4, and group 7 is mirrored.
      if (this.propCounts[i] > 0) {
        for (j = 0; j < this.props[i].length; j++) {
          switch (i) {
          case 0:
            this.props[i][j].setGroup(5);
            break;
          case 1:
            this.props[i][j].setGroup(10);
            break;
          case 2:
            this.props[i][j].setGroup(6);
            break;
          case 3:
            this.props[i][j].setGroup(8);
            break;
          case 4:
            this.props[i][j].setGroup(2);
            break;
          case 5:
            this.props[i][j].setGroup(3);
            break;
          case 6:
            this.props[i][j].setGroup(4);
            break;
          case 7:
            this.props[i][j].setGroup(4);
            this.props[i][j].flipped = true;
          }
        }

      }

    }

    for (i = 0; i < this.roomItems.length; i++) {
      for (j = 0; j < this.roomItems[i].length; j++) {
        switch (i) {
        case 0:
          this.roomItems[i][j].setGroup(5);
          break;
        case 1:
          this.roomItems[i][j].setGroup(5);
          this.roomItems[i][j].flipped = true;
          break;
        case 2:
          this.roomItems[i][j].setGroup(2);
          break;
        case 3:
          this.roomItems[i][j].setGroup(3);
        }
        // Every room item restarts as kind 1 with timer 2. Group 1 is group 0's state mirrored.
        this.roomItems[i][j].kind = 1;
        this.roomItems[i][j].timer = 2;
      }
    }
  }

  public final void loadRoom(int room)
  {
    this.allSprites = new Vector();

    // The map, building and prop lookups read currentRoom while the enemy routes read room. Every
    // caller sets currentRoom to room first.
    loadMap();

    // The scan is fixed at 20×20 and must match mapColumns, mapHeight and the 400-entry arrays.
    for (int j = 0; j < 20; j++)
      for (byte b = 0; b < 20; b++) {
        int i = tileToScreenX(b, j);
        int k = tileToScreenY(b, j);

        // Object codes 40–52 index buildingSlots[currentRoom][code-40], whose entry holds a
        // 1-based group and an index. Sprites are anchored at the tile's screen point plus 8 in y.
        if ((this.tileObjects[(j * this.mapColumns + b)] > 39) && (this.tileObjects[(j * this.mapColumns + b)] < 53)) {
          this.buildings[(buildingSlots[this.currentRoom][(this.tileObjects[(j * this.mapColumns + b)] - 40)][0] - 1)][buildingSlots[this.currentRoom][(this.tileObjects[(j * this.mapColumns + b)] - 40)][1]].x = i;
          this.buildings[(buildingSlots[this.currentRoom][(this.tileObjects[(j * this.mapColumns + b)] - 40)][0] - 1)][buildingSlots[this.currentRoom][(this.tileObjects[(j * this.mapColumns + b)] - 40)][1]].y = (k + 8);
          this.buildings[(buildingSlots[this.currentRoom][(this.tileObjects[(j * this.mapColumns + b)] - 40)][0] - 1)][buildingSlots[this.currentRoom][(this.tileObjects[(j * this.mapColumns + b)] - 40)][1]].tileX = b;
          this.buildings[(buildingSlots[this.currentRoom][(this.tileObjects[(j * this.mapColumns + b)] - 40)][0] - 1)][buildingSlots[this.currentRoom][(this.tileObjects[(j * this.mapColumns + b)] - 40)][1]].tileY = j;
          if (this.stage == 1) {
            this.buildings[(buildingSlots[this.currentRoom][(this.tileObjects[(j * this.mapColumns + b)] - 40)][0] - 1)][buildingSlots[this.currentRoom][(this.tileObjects[(j * this.mapColumns + b)] - 40)][1]].setGroup(1);
          }

          this.allSprites.addElement(this.buildings[(buildingSlots[this.currentRoom][(this.tileObjects[(j * this.mapColumns + b)] - 40)][0] - 1)][buildingSlots[this.currentRoom][(this.tileObjects[(j * this.mapColumns + b)] - 40)][1]]);
        } else if ((this.tileObjects[(j * this.mapColumns + b)] > 0) && (this.tileObjects[(j * this.mapColumns + b)] < 14) && (this.currentRoom == 0)) {
          if (this.stage == 0) {
            this.roomItems[this.itemSlots[(this.tileObjects[(j * this.mapColumns + b)] - 1)][0]][this.itemSlots[(this.tileObjects[(j * this.mapColumns + b)] - 1)][1]].x = i;
            this.roomItems[this.itemSlots[(this.tileObjects[(j * this.mapColumns + b)] - 1)][0]][this.itemSlots[(this.tileObjects[(j * this.mapColumns + b)] - 1)][1]].y = (k + 8);
            this.roomItems[this.itemSlots[(this.tileObjects[(j * this.mapColumns + b)] - 1)][0]][this.itemSlots[(this.tileObjects[(j * this.mapColumns + b)] - 1)][1]].tileX = b;
            this.roomItems[this.itemSlots[(this.tileObjects[(j * this.mapColumns + b)] - 1)][0]][this.itemSlots[(this.tileObjects[(j * this.mapColumns + b)] - 1)][1]].tileY = j;
            this.allSprites.addElement(this.roomItems[this.itemSlots[(this.tileObjects[(j * this.mapColumns + b)] - 1)][0]][this.itemSlots[(this.tileObjects[(j * this.mapColumns + b)] - 1)][1]]);
          }
          else {
            this.tileObjects[(j * this.mapColumns + b)] = 0;
          }
        }
        else if ((this.tileObjects[(j * this.mapColumns + b)] > 53) && (this.tileObjects[(j * this.mapColumns + b)] < 71)) {
          this.props[(propSlots[this.currentRoom][(this.tileObjects[(j * this.mapColumns + b)] - 54)][0] - 19)][propSlots[this.currentRoom][(this.tileObjects[(j * this.mapColumns + b)] - 54)][1]].x = i;
          this.props[(propSlots[this.currentRoom][(this.tileObjects[(j * this.mapColumns + b)] - 54)][0] - 19)][propSlots[this.currentRoom][(this.tileObjects[(j * this.mapColumns + b)] - 54)][1]].y = (k + 8);
          this.props[(propSlots[this.currentRoom][(this.tileObjects[(j * this.mapColumns + b)] - 54)][0] - 19)][propSlots[this.currentRoom][(this.tileObjects[(j * this.mapColumns + b)] - 54)][1]].tileX = b;
          this.props[(propSlots[this.currentRoom][(this.tileObjects[(j * this.mapColumns + b)] - 54)][0] - 19)][propSlots[this.currentRoom][(this.tileObjects[(j * this.mapColumns + b)] - 54)][1]].tileY = j;
          this.props[(propSlots[this.currentRoom][(this.tileObjects[(j * this.mapColumns + b)] - 54)][0] - 19)][propSlots[this.currentRoom][(this.tileObjects[(j * this.mapColumns + b)] - 54)][1]].kind = propSlots[this.currentRoom][(this.tileObjects[(j * this.mapColumns + b)] - 54)][0];
          this.allSprites.addElement(this.props[(propSlots[this.currentRoom][(this.tileObjects[(j * this.mapColumns + b)] - 54)][0] - 19)][propSlots[this.currentRoom][(this.tileObjects[(j * this.mapColumns + b)] - 54)][1]]);
        }
      }

    // One enemy is built per npcRoutes[room] row, and each row supplies the five values
    // passed to updateNpc.
    if ((this.stage == 1) || ((this.stage == 0) && (this.phase >= 7)))
    {
      this.enemies = null;
      this.enemies = new Animator[npcRoutes[room].length];
      GameAssets.loadAnimation(1, 0);

      for (byte b = 0; b < this.enemies.length; b = (byte)(b + 1)) {
        this.enemies[b] = new Animator(1, 0);
        // updateNpc places an enemy on its route on the first call that finds its tile or screen
        // position still at (0, 0).
        updateNpc(b, npcRoutes[room][b][0], npcRoutes[room][b][1], npcRoutes[room][b][2], npcRoutes[room][b][3], npcRoutes[room][b][4]);
      }

    }

    if (this.stage == 0)
      for (byte b = 0; b < this.bombs.length; b = (byte)(b + 1)) {
        // Bombs are parked off-map at -5000 with tileX 0 and kind 0. That keeps them out of the
        // proximity scan and the intersects mapping in drawWorld.
        this.bombs[b].x = -5000;
        this.bombs[b].y = -5000;
        this.bombs[b].tileX = 0;
        this.bombs[b].tileY = 0;
        this.bombs[b].kind = 0;
        this.bombShadows[b].reset();
        this.blasts[b].reset();
        this.smokeClouds[b].reset();
        this.splashes[b].reset();
      }
  }

    // 重置关卡状态
    private final void resetGame()
    {
        seeThrough = false;
        dangerNear = false;
        dangerOnPlayer = false;
        startTime = 0L;
        timerRunning = false;
        inManhole = false;
        hiddenInManhole = false;
        currentRoom = 0;
        cameraX = 0;
        cameraY = 0;
        energy = 5;
        // The player returns to the screen centre, which with the camera at 0 is world position
        // (120, 160).
        player.x = GameAssets.screenWidth >> 1;
        player.y = GameAssets.screenHeight >> 1;
        cameraTargetCol = 0;
        cameraTargetRow = 0;
        cameraMoving = false;
        introDone = false;
        pageIndex = 0;
        lastPage = 0;
        dialogVisible = false;
        textScroll = 0;
        currentScene = 0;
        lastScene = 0;
        messageBuffer = new StringBuffer();
        phase = 0;
        stage = 0;
        logoShown = false;
        bombsHeld = false;
        blinking = false;
        gameOverImageY = 0;
        dangerLevel = 0;
        cigaretteStates[0] = 1;
        cigaretteStates[1] = 1;
        cigaretteStates[2] = 1;
        cigaretteStates[3] = 1;
        cigaretteRooms[0] = 0;
        cigaretteRooms[1] = 1;
        cigaretteRooms[2] = 2;
        cigaretteRooms[3] = 4;
        textPageShown = false;
        creditsScroll = 0;
        firstDisguiseFound = false;
        secondDisguiseFound = false;
        roomJumping = false;
        allSprites = null;
        effects = null;
        allSprites = new Vector<>();
        effects = new Vector<>();
        for (byte slot = 0; slot < cigarettes.length; slot++) {
            cigarettes[slot] = null;
        }
        throwing = false;
        helicopterEntering = true;
        bombExploding = false;
        attacking = false;
        bombFalling = false;
        idle = true;
        bobsLeft = 6;
        movingDown = false;
        movingUp = false;
        laneX = -248;
        laneY = -60;
        helicopterLives = 3;
        aimMovingDown = false;
        aimMovingUp = false;
        aimOffsetX = -64;
        aimOffsetY = 32;
        helicoptersDowned = 0;
        willDropBomb = false;
        waitTimer = 0;
        lockColumn = 0;
        restTimer = 0;
        // A fresh lockDigits array clears both rows to 0, which the panel draws as white.
        lockDigits = new int[2][4];
        lockOpened = false;
        lockSubmitted = false;
        hintSpots[0][3] = 0;
        hintSpots[1][3] = 0;
        hintSpots[2][3] = 0;
        resetSprites();
        // lockPuzzle is drawn again, so a new game may use the other code.
        lockPuzzle = randomInt(2);
        dropsPaused = false;
        activeSpawns = 0;
        // Cleared here and set again in startNewGame, so that loadState(6) reloads stage 0's images.
        imagesPending = false;
        gameOverImage = null;
    }

    private void startNewGame()
    {
        // resetGame must come first because it clears imagesPending and the effect lists that the
        // rest of this setup fills.
        resetGame();
        car = null;
        helicopter = null;
        thrownBomb = null;
        helicopterBomb = null;
        gunfire = null;
        enemies = null;
        loadRecords("triggers0.bin", 0);
        imagesPending = true;
        loadState(6, true);
        introDone = true;
        currentRoom = 0;
        loadRoom(0);
        player.targetX = 0;
        player.targetY = 0;
        player.moving = false;
        // Stage 0 starts at tile (19, 10), world position (144, 232), with centerOn putting the
        // camera around it.
        player.tileX = 19;
        player.tileY = 10;
        player.x = tileToScreenX(player.tileX, player.tileY);
        player.y = tileToScreenY(player.tileX, player.tileY);
        pressedKey = 0;
        activeMenu = 4;
        gameState = 6;
        centerOn((byte) player.tileX, (byte) player.tileY);
    }

    // 初始化风沙粒子
    private void initSandParticles()
    {
        // Particles start 8 px apart across -320 to 0 (i * 320 / 40 - 320, plus 0 to 2) and at x
        // 240 to 319. y steps are -4 to -1 and x steps -8 to -5. The first draw wraps the negative
        // y values onto the screen.
        sandParticles = new short[40][5];
        for (int i = 0; i < sandParticles.length; i++) {
            sandParticles[i][0] = (short) (i * GameAssets.screenHeight / sandParticles.length + randomInt(3) - GameAssets.screenHeight);
            sandParticles[i][1] = (short) (randomInt(80) + GameAssets.screenWidth);
            sandParticles[i][2] = (short) (randomInt(4) - 4);
            sandParticles[i][3] = (short) (randomInt(4) - 8);
            sandParticles[i][4] = (short) randomInt(4);
        }
    }

    private void drawSandParticles()
    {
        screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
        for (int i = 0; i < sandParticles.length; i++) {
            // Coordinates wrap by one screen size once they go below 0. Nothing wraps at the far
            // edges, because the steps are always negative.
            sandParticles[i][0] += sandParticles[i][2];
            sandParticles[i][1] += sandParticles[i][3];
            if (sandParticles[i][0] < 0) {
                sandParticles[i][0] += GameAssets.screenHeight;
            }
            if (sandParticles[i][1] < 0) {
                sandParticles[i][1] += GameAssets.screenWidth;
                sandParticles[i][4] = (short) randomInt(4);
            }
            screenGraphics.setColor(250, 195, 115);
            screenGraphics.fillRect(sandParticles[i][1], sandParticles[i][0], 2, 2);
        }
    }

    // 返回 [0, bound) 内的非负随机数
    private int randomInt(int bound)
    {
        if (bound > 0) {
            // Shifting left and then unsigned right clears the sign bit, so the remainder falls in
            // 0 to bound - 1. A bound of 0 or less returns 0.
            return (rng.nextInt() << 1 >>> 1) % bound;
        }
        return 0;
    }

    // 更新炸弹下落与爆炸，结束时返回 true
    public final boolean updateBomb(int targetX, int targetY, int type, int index)
    {
        try {
            if (type == 0) {
                // A parked bomb (x and y at -5000) is armed: it starts 100 px above the top of the
                // view at the target x, with its shadow on the target. With cameraY 0 and a target
                // y of 160 it then falls 10 px per frame for 26 frames.
                if (bombs[index].x == -5000 && bombs[index].y == -5000) {
                    bombs[index].x = targetX;
                    bombs[index].y = -100 + cameraY;
                    bombShadows[index].x = targetX;
                    bombShadows[index].y = targetY;
                    return false;
                }
                if (bombs[index].y < targetY) {
                    // bombsHeld stops only type-0 bombs from falling. The splash type below
                    // always falls 10 px per call.
                    if (!bombsHeld) {
                        bombs[index].y += 10;
                    }
                    bombShadows[index].drawAt(cameraX, cameraY);
                    bombs[index].drawAt(cameraX, cameraY);
                    // Impact frame: the blast is placed and the shake base saved, and in play
                    // state 6 the 3 by 3 tiles around the bomb's tile are changed.
                    if (bombs[index].y >= targetY) {
                        blasts[index].x = targetX;
                        blasts[index].y = targetY;
                        blasts[index].drawAt(cameraX, cameraY);
                        shakeUp = false;
                        if (activeMenu == 4 && gameState == 6) {
                            shakeBaseX = cameraX;
                            shakeBaseY = cameraY;
                        }
                        if (gameState == 6) {
                            // 摧毁爆炸范围内的瓦片
                            for (byte dx = -1; dx < 2; dx++) {
                                for (byte dy = -1; dy < 2; dy++) {
                                    if (bombs[index].tileX + dx >= 0 && bombs[index].tileX + dx <= mapColumns - 1 && bombs[index].tileY + dy >= 0
                                            && bombs[index].tileY + dy <= mapHeight - 1) {
                                        // Ground types 1 to 9 and 29 turn into debris. Type 10
                                        // becomes rubble 30 to 35 together with the tile in the
                                        // next row, and type 11 together with the tile in the
                                        // previous row. Any other type keeps its ground, but a
                                        // building on that tile switches to animation 1.
                                        if (tileTypes[(bombs[index].tileY + dy) * mapColumns + bombs[index].tileX + dx] > 0
                                                && tileTypes[(bombs[index].tileY + dy) * mapColumns + bombs[index].tileX + dx] <= 9
                                                || tileTypes[(bombs[index].tileY + dy) * mapColumns + bombs[index].tileX + dx] == 29) {
                                            tileTypes[(bombs[index].tileY + dy) * mapColumns + bombs[index].tileX + dx] = debrisTiles[dx + 1][dy + 1];
                                            dirty = true;
                                        } else if (tileTypes[(bombs[index].tileY + dy) * mapColumns + bombs[index].tileX + dx] != 10
                                                && tileTypes[(bombs[index].tileY + dy) * mapColumns + bombs[index].tileX + dx] != 11) {
                                            if (tileObjects[(bombs[index].tileY + dy) * mapColumns + bombs[index].tileX + dx] > 39
                                                    && tileObjects[(bombs[index].tileY + dy) * mapColumns + bombs[index].tileX + dx] < 54) {
                                                // Object-layer values 40 to 53 index
                                                // buildingSlots[currentRoom][value - 40]. Its first entry
                                                // minus 1 picks the objects group and its second
                                                // picks the actor in that group.
                                                buildings[buildingSlots[currentRoom][tileObjects[(bombs[index].tileY + dy) * mapColumns + bombs[index].tileX + dx] - 40][0]
                                                        - 1][buildingSlots[currentRoom][tileObjects[(bombs[index].tileY + dy) * mapColumns + bombs[index].tileX + dx]
                                                        - 40][1]].setGroup(1);
                                            }
                                        } else if (tileTypes[(bombs[index].tileY + dy) * mapColumns + bombs[index].tileX + dx] == 10) {
                                            tileTypes[(bombs[index].tileY + dy) * mapColumns + bombs[index].tileX + dx] = (byte) (randomInt(6) + 30);
                                            tileTypes[(bombs[index].tileY + dy + 1) * mapColumns + bombs[index].tileX + dx] = (byte) (randomInt(6) + 30);
                                        } else {
                                            tileTypes[(bombs[index].tileY + dy) * mapColumns + bombs[index].tileX + dx] = (byte) (randomInt(6) + 30);
                                            tileTypes[(bombs[index].tileY + dy - 1) * mapColumns + bombs[index].tileX + dx] = (byte) (randomInt(6) + 30);
                                        }
                                        if (tileObjects[(bombs[index].tileY + dy) * mapColumns + bombs[index].tileX + dx] == 13) {
                                            roomItems[2][0].setGroup(3);
                                        }
                                    }
                                }
                            }
                        }
                        // Damage needs stage 0 free play, the player outside the kind 22 prop,
                        // within 2 tiles, and with no protection left. On the bomb's own tile it
                        // always hits; elsewhere animation 15 avoids it.
                        if (stage == 0 && activeMenu == 0 && !inManhole && player.tileX >= bombs[index].tileX - 2 && player.tileX <= bombs[index].tileX + 2
                                && player.tileY >= bombs[index].tileY - 2 && player.tileY <= bombs[index].tileY + 2 && gameState == 6 && invulnerableTicks == 0) {
                            if (player.tileX == bombs[index].tileX && player.tileY == bombs[index].tileY) {
                                player.setGroup(14);
                                invulnerableTicks = 20;
                                energy = Math.max(energy - 1, 0);
                                return false;
                            }
                            if (player.groupIndex != 15) {
                                player.setGroup(14);
                                invulnerableTicks = 20;
                                energy = Math.max(energy - 1, 0);
                            }
                            return false;
                        }
                    }
                    return false;
                }
                if (bombs[index].y >= targetY && !blasts[index].finished) {
                    if (blasts[index].kind == 3) {
                        smokeClouds[index].x = targetX + 3;
                        smokeClouds[index].y = targetY - 20;
                        smokeClouds[index].drawAt(cameraX, cameraY);
                    }
                    // 爆炸时屏幕上下震动
                    if (shakeUp) {
                        if (activeMenu == 4 && gameState == 6) {
                            cameraX = shakeBaseX;
                            cameraY = shakeBaseY - 4;
                        }
                        shakeUp = false;
                    } else {
                        if (activeMenu == 4 && gameState == 6) {
                            cameraX = shakeBaseX;
                            cameraY = shakeBaseY + 4;
                        }
                        shakeUp = true;
                    }
                    if (blasts[index].kind == 3 && activeMenu == 4 && gameState == 6) {
                        cameraX = shakeBaseX;
                        cameraY = shakeBaseY;
                    }
                    blasts[index].drawAt(cameraX, cameraY);
                    return false;
                }
                // After the blast the smoke plays to its end before the slot is freed.
                if (blasts[index].finished && !smokeClouds[index].finished) {
                    smokeClouds[index].drawAt(cameraX, cameraY);
                    return false;
                }
                // Returns true only once the whole fall, explosion and smoke sequence has ended.
                // The slot is put back to the idle sentinel with kind 0, so it is free for the next drop.
                if (smokeClouds[index].finished) {
                    blasts[index].reset();
                    smokeClouds[index].reset();
                    bombShadows[index].reset();
                    bombs[index].x = -5000;
                    bombs[index].y = -5000;
                    bombs[index].tileX = 0;
                    bombs[index].tileY = 0;
                    bombs[index].frame = 0;
                    bombs[index].kind = 0;
                    return true;
                }
                return false;
            }
            if (type != 1) {
                return false;
            }
            // Type 1 bombs fall the same way but splash without any tile damage. They hurt within
            // 2 tiles unless the player is in animation 15 or inside the prop.
            if (bombs[index].x == -5000 && bombs[index].y == -5000) {
                bombs[index].x = targetX;
                bombs[index].y = -100 + cameraY;
                bombShadows[index].x = targetX;
                bombShadows[index].y = targetY;
                return false;
            }
            if (bombs[index].y < targetY) {
                bombs[index].y += 10;
                bombShadows[index].drawAt(cameraX, cameraY);
                bombs[index].drawAt(cameraX, cameraY);
                if (bombs[index].y >= targetY) {
                    splashes[index].x = targetX;
                    splashes[index].y = targetY;
                    splashes[index].drawAt(cameraX, cameraY);
                    if (player.tileX >= bombs[index].tileX - 2 && player.tileX <= bombs[index].tileX + 2 && player.tileY >= bombs[index].tileY - 2
                            && player.tileY <= bombs[index].tileY + 2 && invulnerableTicks == 0 && player.groupIndex != 15 && !inManhole) {
                        player.setGroup(14);
                        invulnerableTicks = 20;
                        energy = Math.max(energy - 1, 0);
                        return false;
                    }
                }
                return false;
            }
            if (bombs[index].y >= targetY && !splashes[index].finished) {
                splashes[index].x = targetX;
                splashes[index].y = targetY;
                splashes[index].drawAt(cameraX, cameraY);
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
            bombs[index].kind = 0;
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
        // emptySlots counts the carried items for the number shown above the item bar in stage 1.
        int emptySlots = 0;
        screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
        if (stage != 0 && stage != 3) {
            if (stage == 1) {
                screenGraphics.setColor(108, 138, 151);
                screenGraphics.drawRect(15, GameAssets.screenHeight - 31, 63, 11);
                screenGraphics.setColor(60, 86, 97);
                screenGraphics.drawRect(16, GameAssets.screenHeight - 30, 61, 9);
                screenGraphics.setColor(255, 255, 0);
                // The inner frame spans x 16 to 77, so a dangerLevel of up to 60 stays inside
                // it.
                screenGraphics.fillRect(17, GameAssets.screenHeight - 29, dangerLevel, 8);
            }
        } else {
            // Five energy pips 13 px apart. Filled pips also get a two-colour highlight.
            for (byte slot = 0; slot < 5; slot++) {
                if (energy > slot) {
                    screenGraphics.setColor(255, 0, 116);
                    screenGraphics.fillRoundRect(2 + slot * 13, GameAssets.screenHeight - GameAssets.fontHeight - 14, 12, 6, 10, 10);
                }
                screenGraphics.setColor(0, 255, 230);
                screenGraphics.drawRoundRect(2 + slot * 13, GameAssets.screenHeight - GameAssets.fontHeight - 14, 12, 6, 10, 10);
                if (energy > slot) {
                    screenGraphics.setColor(255, 255, 255);
                    screenGraphics.fillRect(4 + slot * 13, GameAssets.screenHeight - GameAssets.fontHeight - 12, 2, 1);
                    screenGraphics.setColor(255, 166, 206);
                    screenGraphics.fillRect(6 + slot * 13, GameAssets.screenHeight - GameAssets.fontHeight - 12, 4, 1);
                }
            }
            if (stage == 3) {
                screenGraphics.setColor(255, 255, 255);
                screenGraphics.drawString(new StringBuffer().append("\u98de\u673a\u51fb\u843d\u6570\uff1a ").append(helicoptersDowned)
                        .append(" / 3").toString(), 2, GameAssets.screenHeight - GameAssets.fontHeight, 0);
            }
        }
        if (stage < 3) {
            for (byte slot = 0; slot < 3; slot++) {
                screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                screenGraphics.setColor(108, 138, 151);
                screenGraphics.drawRect(2 + slot * 18, GameAssets.screenHeight - 18, 16, 16);
                screenGraphics.setColor(60, 86, 97);
                screenGraphics.drawRect(3 + slot * 18, GameAssets.screenHeight - 17, 14, 14);
                screenGraphics.setColor(255, 255, 255);
                screenGraphics.fillRect(4 + slot * 18, GameAssets.screenHeight - 16, 13, 13);
                // In stage 1, sprites[15] supplies the item icons by clipping different parts of
                // the image: slot 0 always, and slots 1 and 2 once the matching disguise part is
                // found.
                if (stage == 1) {
                    if (slot == 1 && firstDisguiseFound) {
                        screenGraphics.setClip(2 + slot * 18 + 9 - 6, GameAssets.screenHeight - 18 + 10 - 2, 12, 5);
                        screenGraphics.drawImage(GameAssets.sprites[15], 2 + slot * 18 + 9 - 6 - 16, GameAssets.screenHeight - 18 + 10 - 2 - 11, 0);
                    } else if (slot == 2 && secondDisguiseFound) {
                        screenGraphics.setClip(2 + slot * 18 + 9 - 5, GameAssets.screenHeight - 18 + 10 - 5, 10, 10);
                        screenGraphics.drawImage(GameAssets.sprites[15], 2 + slot * 18 + 9 - 5 - 16, GameAssets.screenHeight - 18 + 10 - 5, 0);
                    } else if (slot == 0) {
                        screenGraphics.setClip(2 + slot * 18 + 9 - 8, GameAssets.screenHeight - 18 + 10 - 8, 16, 16);
                        screenGraphics.drawImage(GameAssets.sprites[15], 2 + slot * 18 + 9 - 8, GameAssets.screenHeight - 18 + 10 - 8, 0);
                    }
                }
                if (cigaretteStates[slot] == 0) {
                    emptySlots++;
                }
                // Slot 3 has no box of its own. Its state is counted while slot 2 is drawn, so the
                // number shown in stage 1 covers all four cigaretteStates.
                if (slot == 2 && cigaretteStates[3] == 0) {
                    emptySlots++;
                }
            }
            screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
            if (stage == 1) {
                screenGraphics.setColor(255, 255, 255);
                screenGraphics.drawString(new StringBuffer().append("").append(emptySlots).toString(), 4, GameAssets.screenHeight - 32, 0);
            }
            screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
            // The radar appears from phase 2 in stage 0 and from 4 in stage 1. Targets
            // are read at phase - 2, so index 2 shows entry 0 and the limit of 8 keeps it
            // within the six entries per stage.
            if (phase > 1 && stage == 0 || phase > 3 && stage == 1) {
                // The radar image sits at the bottom right. Its centre, from which the dots are
                // placed, is (screenWidth - 22, screenHeight - 20).
                screenGraphics.drawImage(GameAssets.sprites[14], GameAssets.screenWidth - 42, GameAssets.screenHeight - 38, 20);
                if (radarPulse < 30) {
                    if (radarGlobal) {
                        radarPulse += 2;
                    } else {
                        radarPulse += 4;
                    }
                } else {
                    radarPulse = 0;
                }
                if (!radarGlobal) {
                    screenGraphics.setColor(0, 255, 0);
                } else {
                    screenGraphics.setColor(255, 255, 0);
                }
                screenGraphics.drawArc(GameAssets.screenWidth - 42 + 20 - radarPulse / 2, GameAssets.screenHeight - 38 + 18 - radarPulse / 2, radarPulse, radarPulse, 0, 360);
                // 目标在当前房间时按瓦片位置显示，否则按房间位置显示
                if (phase < 8 && !radarGlobal) {
                    // In stage 1 at phase 5, entries 0 and 1 are shown until each part is
                    // found. Once both are found, entry 3 (phase - 2) is shown instead.
                    if (phase == 5 && stage == 1) {
                        screenGraphics.setColor(255, 0, 0);
                        // A room-local dot sits one pixel per tile of difference from the centre.
                        // A target at (11, 11) with the player on (9, 10) lands 2 px right and 1
                        // px down.
                        if (!secondDisguiseFound && objectiveTargets[stage][1][2] == currentRoom && frameCounter % 2L == 0L) {
                            screenGraphics.fillRect(GameAssets.screenWidth - 42 + 20 + (objectiveTargets[stage][1][0] - player.tileX),
                                    GameAssets.screenHeight - 38 + 18 + (objectiveTargets[stage][1][1] - player.tileY), 3, 3);
                        }
                        if (!firstDisguiseFound && objectiveTargets[stage][0][2] == currentRoom && frameCounter % 2L == 0L) {
                            screenGraphics.fillRect(GameAssets.screenWidth - 42 + 20 + (objectiveTargets[stage][0][0] - player.tileX),
                                    GameAssets.screenHeight - 38 + 18 + (objectiveTargets[stage][0][1] - player.tileY), 3, 3);
                        }
                        if (firstDisguiseFound && secondDisguiseFound && objectiveTargets[stage][phase - 2][2] == currentRoom && frameCounter % 2L == 0L) {
                            screenGraphics.fillRect(GameAssets.screenWidth - 42 + 20 + (objectiveTargets[stage][phase - 2][0] - player.tileX),
                                    GameAssets.screenHeight - 38 + 18 + (objectiveTargets[stage][phase - 2][1] - player.tileY), 3, 3);
                            return;
                        }
                    } else if (objectiveTargets[stage][phase - 2][2] == currentRoom && frameCounter % 2L == 0L) {
                        screenGraphics.setColor(255, 0, 0);
                        screenGraphics.fillRect(GameAssets.screenWidth - 42 + 20 + (objectiveTargets[stage][phase - 2][0] - player.tileX),
                                GameAssets.screenHeight - 38 + 18 + (objectiveTargets[stage][phase - 2][1] - player.tileY), 3, 3);
                        return;
                    }
                } else if (phase < 8 && radarGlobal) {
                    if (phase == 5 && stage == 1) {
                        screenGraphics.setColor(255, 0, 0);
                        if (!secondDisguiseFound && frameCounter % 2L == 0L) {
                            // Global dots use roomRadarOffsets. A target room 6 columns further
                            // on, such as room 3 seen from room 0, lands 6 px right of the centre.
                            screenGraphics.fillRect(GameAssets.screenWidth - 42 + 20 - (roomRadarOffsets[currentRoom][0] - roomRadarOffsets[objectiveTargets[stage][1][2]][0]),
                                    GameAssets.screenHeight - 38 + 18 - (roomRadarOffsets[currentRoom][1] - roomRadarOffsets[objectiveTargets[stage][1][2]][1]), 3, 3);
                        }
                        if (!firstDisguiseFound && frameCounter % 2L == 0L) {
                            screenGraphics.fillRect(GameAssets.screenWidth - 42 + 20 - (roomRadarOffsets[currentRoom][0] - roomRadarOffsets[objectiveTargets[stage][0][2]][0]),
                                    GameAssets.screenHeight - 38 + 18 - (roomRadarOffsets[currentRoom][1] - roomRadarOffsets[objectiveTargets[stage][0][2]][1]), 3, 3);
                        }
                        if (firstDisguiseFound && secondDisguiseFound && frameCounter % 2L == 0L) {
                            screenGraphics.fillRect(GameAssets.screenWidth - 42 + 20 - (roomRadarOffsets[currentRoom][0] - roomRadarOffsets[objectiveTargets[stage][phase - 2][2]][0]),
                                    GameAssets.screenHeight - 38 + 18 - (roomRadarOffsets[currentRoom][1] - roomRadarOffsets[objectiveTargets[stage][phase - 2][2]][1]), 3, 3);
                            return;
                        }
                    } else if (frameCounter % 2L == 0L) {
                        screenGraphics.setColor(255, 0, 0);
                        screenGraphics.fillRect(GameAssets.screenWidth - 42 + 20 - (roomRadarOffsets[currentRoom][0] - roomRadarOffsets[objectiveTargets[stage][phase - 2][2]][0]),
                                GameAssets.screenHeight - 38 + 18 - (roomRadarOffsets[currentRoom][1] - roomRadarOffsets[objectiveTargets[stage][phase - 2][2]][1]), 3, 3);
                    }
                }
            }
        }
    }

  // Places bombs at spawn points near the given tile; spawning pauses once more than six are active
  public final void dropBombs(int tileX, int tileY) {
    if(dropsPaused) {
      if(frameCounter % 3L == 0L && activeSpawns > 0) {
        activeSpawns--;
      } else if(activeSpawns == 0) {
        dropsPaused = false;
      }
    } else {
      // Room 4 never spawns here. Every block below claims at most one free bomb per matching
      // point, then breaks.
      if(currentRoom != ROOM_MOSQUE) {
        for(byte i = 0; i < hitboxes[currentRoom].length; i++) {
          // The box covers the point and the two tiles before it on each axis. For point (10, 5)
          // the player must be on columns 8 to 10 and rows 3 to 5, and the bomb lands on (9, 4).
          if(tileX >= hitboxes[currentRoom][i][0] - 2 && tileX <= hitboxes[currentRoom][i][0]
              && tileY >= hitboxes[currentRoom][i][1] - 2 && tileY <= hitboxes[currentRoom][i][1]
              && randomInt(100) < 50) {
            for(byte j = 0; j < bombs.length; j++) {
              // A bomb slot is free only while parked at (-5000, -5000) with type 0. Setting the
              // type to j + 2 marks it as taken.
              if(bombs[j].x == -5000 && bombs[j].y == -5000
                  && bombs[j].kind == KIND_FREE) {
                // Bombs are placed one tile up and left of the point that triggered them.
                bombs[j].tileX = hitboxes[currentRoom][i][0] - 1;
                bombs[j].tileY = hitboxes[currentRoom][i][1] - 1;
                bombs[j].kind = j + 2;
                activeSpawns++;
                break;
              }
            }

          }
        }

      }
      // Exit points are skipped in rooms 3 and 4 and fire with a 40% chance.
      if(currentRoom != ROOM_MOSQUE && currentRoom != ROOM_RESIDENTIAL) {
        for(byte i = 0; i < exitPoints[currentRoom].length; i++) {
          if(tileX >= exitPoints[currentRoom][i][0] - 2
              && tileX <= exitPoints[currentRoom][i][0]
              && tileY >= exitPoints[currentRoom][i][1] - 2
              && tileY <= exitPoints[currentRoom][i][1] && randomInt(100) < 40) {
            for(byte j = 0; j < bombs.length; j++) {
              if(bombs[j].x == -5000 && bombs[j].y == -5000
                  && bombs[j].kind == KIND_FREE) {
                bombs[j].tileX = exitPoints[currentRoom][i][0] - 1;
                bombs[j].tileY = exitPoints[currentRoom][i][1] - 1;
                bombs[j].kind = j + 2;
                activeSpawns++;
                break;

              }
            }

          }
        }

      }
      if(currentRoom != ROOM_MOSQUE) {
        for(byte i = 0; i < levelTileSpawns[currentRoom].length; i++) {
          // These boxes run from 3 tiles before the point to 1 tile after it, and they fire 20% of
          // the time.
          if(tileX >= levelTileSpawns[currentRoom][i][0] - 3
              && tileX <= levelTileSpawns[currentRoom][i][0] + 1
              && tileY >= levelTileSpawns[currentRoom][i][1] - 3
              && tileY <= levelTileSpawns[currentRoom][i][1] + 1 && randomInt(100) < 20) {
            for(byte j = 0; j < bombs.length; j++) {
              if(bombs[j].x == -5000 && bombs[j].y == -5000
                  && bombs[j].kind == KIND_FREE) {
                bombs[j].tileX = levelTileSpawns[currentRoom][i][0] - 1;
                bombs[j].tileY = levelTileSpawns[currentRoom][i][1] - 1;
                bombs[j].kind = j + 2;
                activeSpawns++;
                break;
              }
            }

          }
        }

      }
      if(currentRoom < ROOM_MOSQUE) {
        for(byte i = 0; i < enemySpawns[currentRoom].length; i++) {
          // This set has the widest box, from 5 tiles before the point to 3 tiles after it.
          if(tileX >= enemySpawns[currentRoom][i][0] - 5
              && tileX <= enemySpawns[currentRoom][i][0] + 3
              && tileY >= enemySpawns[currentRoom][i][1] - 5
              && tileY <= enemySpawns[currentRoom][i][1] + 3 && randomInt(100) < 20) {
            for(byte j = 0; j < bombs.length; j++) {
              if(bombs[j].x == -5000 && bombs[j].y == -5000
                  && bombs[j].kind == KIND_FREE) {
                bombs[j].tileX = enemySpawns[currentRoom][i][0] - 1;
                bombs[j].tileY = enemySpawns[currentRoom][i][1] - 1;
                // Room 3 uses types j + 2 like the other blocks; every other room uses j + 50.
                if(currentRoom == ROOM_RESIDENTIAL) {
                  bombs[j].kind = j + 2;
                } else {
                  bombs[j].kind = j + 50;
                }
                activeSpawns++;
                break;
              }
            }
          }
        }
      }
      if(activeSpawns > 6) {
        dropsPaused = true;
      }
    }
  }

  // Inserts the sprite in draw order
  public final void addSprite(Animator sprite) {
    // Inserts the sprite before the first listed sprite that lies past its footprint on both axes.
    // The list is drawn from index 0 upward, so later entries cover earlier ones. A 1 by 2 sprite
    // on (5, 5) goes before the first entry with tileY above 4 and tileX above 4.
    boolean inserted = false;
    if(sprites.size() != 0) {
      for(byte i = 0; i < sprites.size(); i++) {
        Animator listed = (Animator)sprites.elementAt(i);
        if(listed.tileY > (sprite.tileY + 1) - sprite.height
            && listed.tileX > sprite.tileX - sprite.width) {
          sprites.insertElementAt(sprite, i);
          inserted = true;
          break;
        }
      }

    } else {
      sprites.insertElementAt(sprite, 0);
      inserted = true;
    }
    if(!inserted) {
      sprites.addElement(sprite);
    }
  }

  private void openMenu(byte state) {
    // Music is left playing only when switching in from the title.
    menuIndex = 0;
    menuPage = state;
    pressedKey = 0;
    if(gameState != STATE_TITLE) {
      stopMusic();
    }
    gameState = STATE_MENU;
    playStateMusic();
  }

  private void loadRecords(String resourcePath, int targetType) {
    try {
      // Trigger file layout: a short record count, then for each record a length byte and that
      // many bytes. Only records whose first byte equals targetType are parsed into eventQueue. A
      // read error ends the load quietly and leaves the queue partly filled.
      eventQueue.removeAllElements();
      resourceStream = new DataInputStream(this.getClass().getResourceAsStream(resourcePath));
      short count = resourceStream.readShort();
      int recordIndex = 0;
      for(int i = 0; i < count; i++) {
        // The length is a signed byte, so a record can hold at most 127 bytes.
        byte dataLength = resourceStream.readByte();
        byte[] data = new byte[dataLength];
        resourceStream.readFully(data, 0, dataLength);
        if(data[0] == targetType) {
          ByteTableReader event = new ByteTableReader();
          event.parse(data);
          eventQueue.addElement(event);
        }
      }

      resourceStream.close();
    } catch(Exception e) {
      return;
    }
  }

  private boolean applyRecord(ByteTableReader event) {
    // remaining counts how many more times the record may fire. 0 means spent, and a negative
    // value is never decremented, so such a record fires every time its conditions hold.
    if(event.remaining == 0) {
      return false;
    } else if(!checkConditions(event)) {
      return false;
    } else {
      applyActions(event);
      event.remaining -= event.remaining <= 0 ? 0 : 1;
      return true;
    }
  }

  private void applyActions(ByteTableReader event) {
    for(int i = 0; i < event.actionCount; i++) {
      executeCommand(event.actions[i]);
    }
  }

  private boolean checkConditions(ByteTableReader event) {
    // Every condition must pass, and a record with no conditions always passes.
    boolean flag = true;
    for(int i = 0; i < event.conditionCount; i++) {
      if(evaluateCondition(event.conditions[i])) {
        continue;
      }
      flag = false;
      break;
    }

    return flag;
  }

  private void executeCommand(byte[] actionData) {
    // Action codes 1 to 18 call the scene helpers below, with the bytes after the code as their
    // arguments. Unknown codes do nothing.
    switch(actionData[0]) {
    case 1:
      loadScene(actionData[1], actionData[2]);
      break;

    case 2:
      setActorState(actionData[1], actionData[2], actionData[3], actionData[4]);
      break;

    case 3:
      dropSceneBomb(actionData[1], actionData[2]);
      break;

    case 4:
      configureEntity(actionData[1], actionData[2], actionData[3], actionData[4],
          actionData[5], actionData[6], actionData[7]);
      break;

    case 5:
      setTarget(actionData[1], actionData[2], actionData[3]);
      break;

    case 6:
      setRoom(actionData[1]);
      break;

    case 7:
      spawnEntity(actionData[1], actionData[2], actionData[3], actionData[4],
          actionData[5], actionData[6], actionData[7], actionData[8]);
      break;

    case 8:
      centerOn(actionData[1], actionData[2]);
      break;

    case 9:
      beginTurn();
      break;

    case 10:
      clearActorFlag(actionData[1], actionData[2]);
      break;

    case 11:
      showLogo();
      break;

    case 12:
      hideLogo();
      break;

    case 13:
      holdBombs();
      break;

    case 14:
      releaseBombs();
      break;

    case 15:
      enableBlinking();
      break;

    case 16:
      startText(actionData[1]);
      break;

    case 17:
      backgroundDrift = actionData[1];
      break;

    case 18:
      delayTimer = actionData[1];
      break;
    }
  }

  private boolean evaluateCondition(byte[] conditionData) {
    // Unknown condition codes fail.
    boolean result = false;
    switch(conditionData[0]) {
    case 1:
      result = isInArea(conditionData[1], conditionData[2], conditionData[3],
          conditionData[4], conditionData[5], conditionData[6], conditionData[7]);
      break;

    case 2:
      result = isRecordDone(conditionData[1]);
      break;

    case 3:
      result = isAtTile(conditionData[1], conditionData[2], conditionData[3]);
      break;

    case 4:
      result = isNotJumping();
      break;

    case 5:
      result = isSceneBombDone();
      break;

    case 6:
      // Passing also clears sprites[16], the image loadScene reloads for every scene.
      if((result = isScenePassed(conditionData[1]))) {
        GameAssets.sprites[16] = null;
      }
      break;

    case 7:
      result = isIntroDone();
      break;

    case 8:
      result = checkScrollDistance(conditionData[1]);
      break;

    case 9:
      result = checkPlayerState(conditionData[1]);
      break;

    case 10:
      result = isTimerDone();
      break;
    }
    return result;
  }

  private boolean checkPlayerState(byte state) {
    // Only state 1 is defined: it passes while the player is in animation 15.
    switch(state) {
    case 1:
      if(player.groupIndex == 15) {
        return true;
      }
      break;

    case 0:
    default:
      return false;
    }
    return false;
  }

  private boolean checkScrollDistance(int distance) {
    if(bombs[0] != null) {
      // Passes once bomb 0 is at least the given distance below the top of the view.
      if(bombs[0].y - cameraY >= distance) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  private boolean isIntroDone() {
    // Every evaluation also applies the music for the current state again.
    playStateMusic();
    return introDone;
  }

  private boolean isScenePassed(byte scene) {
    // Passes once the dialogs have moved beyond the given scene and no message is open.
    if(!dialogVisible && currentScene > scene) {
      return true;
    }
    return false;
  }

  private boolean isSceneBombDone() {
    if(!sceneBombFalling) {
      return true;
    }
    return false;
  }

  private boolean isAtTile(byte tileX, byte tileY, byte room) {
    // Tests the tile under the screen centre, not player.tileX/Y.
    if(room == currentRoom
        && (screenToCol(cameraX + (GameAssets.screenWidth >> 1), cameraY + (GameAssets.screenHeight >> 1)) == tileX)
        && (screenToRow(cameraX + (GameAssets.screenWidth >> 1), cameraY + (GameAssets.screenHeight >> 1)) == tileY)) {
      return true;
    }
    return false;
  }

  private boolean isNotJumping() {
    if(!roomJumping) {
      return true;
    }
    return false;
  }

  private boolean isRecordDone(byte recordIndex) {
    // recordIndex is a position in eventQueue. An index past its end makes elementAt throw, which
    // scene mode's handler catches and prints.
    if(eventQueue != null && eventQueue.elementAt(recordIndex) != null
        && ((ByteTableReader)eventQueue.elementAt(recordIndex)).remaining == 0) {
      return true;
    }
    return false;
  }

  private boolean isInArea(byte targetType, byte index, byte minCol,
      byte minRow, byte maxCol, byte maxRow, byte room) {
    // Target codes: 0 player (tile coords), 1..9 the sceneActors row targetType - 1, 10 enemies,
    // anything else car. Non-player targets are converted from world coords.
    if(targetType == 0) {
      if(room == currentRoom && player.tileX >= minCol && player.tileX <= maxCol
          && player.tileY >= minRow && player.tileY <= maxRow) {
        return true;
      } else {
        return false;
      }
    }
    if(targetType < 10) {
      if(room == currentRoom
          && screenToCol(sceneActors[targetType - 1][index].x, sceneActors[targetType - 1][index].y) >= minCol
          && screenToCol(sceneActors[targetType - 1][index].x, sceneActors[targetType - 1][index].y) <= maxCol
          && screenToRow(sceneActors[targetType - 1][index].x, sceneActors[targetType - 1][index].y) >= minRow
          && screenToRow(sceneActors[targetType - 1][index].x, sceneActors[targetType - 1][index].y) <= maxRow) {
        return true;
      } else {
        return false;
      }
    }
    if(targetType == 10) {
      if(room == currentRoom && screenToCol(enemies[index].x, enemies[index].y) >= minCol
          && screenToCol(enemies[index].x, enemies[index].y) <= maxCol
          && screenToRow(enemies[index].x, enemies[index].y) >= minRow
          && screenToRow(enemies[index].x, enemies[index].y) <= maxRow) {
        return true;
      } else {
        return false;
      }
    }
    // The car check does not compare the room argument.
    if(screenToCol(car.x, car.y) >= minCol
        && screenToCol(car.x, car.y) <= maxCol
        && screenToRow(car.x, car.y) >= minRow
        && screenToRow(car.x, car.y) <= maxRow) {
      return true;
    } else {
      return false;
    }
  }

  private boolean isTimerDone() {
    if(delayTimer == 0) {
      return true;
    }
    return false;
  }

  private void decrementTimer() {
    delayTimer = Math.max(0, delayTimer - 1);
  }

  private void drawScrollingBackground() {
    for(int i = 0; i < GameAssets.screenWidth + 64; i += 32) {
      for(int j = 0; j < GameAssets.screenHeight + 64; j += 32) {
        screenGraphics.drawImage(GameAssets.titleImages[3], i + bgOffsetX, j + bgOffsetY, 0);
      }
    }

    // The drift only runs while backgroundDrift is 1. Y steps by -2 and X by -4 until Y reaches -30
    // (X -60), then both snap back to 0.
    if(backgroundDrift == 1) {
      if(bgOffsetY > -30) {
        bgOffsetX -= 4;
        bgOffsetY -= 2;
        return;
      } else {
        bgOffsetX = 0;
        bgOffsetY = 0;
        return;
      }
    } else {
      return;
    }
  }

  private void enableBlinking() {
    blinking = true;
  }

  private void holdBombs() {
    bombsHeld = true;
  }

  private void releaseBombs() {
    bombsHeld = false;
  }

  private void hideLogo() {
    logoShown = false;
  }

  private void showLogo() {
    logoShown = true;
  }

  private void startText(byte textId) {
    textPageShown = true;
    // shownText holds the text id: 0 draws the hint page and 1 draws the scrolling credits.
    shownText = textId;
    creditsScroll = 0;
  }

  private void drawHint() {
    screenGraphics.setColor(0xffffff);
    if(shownText == 0) {
      screenGraphics.setColor(0xffffff);
      for(byte i = 0; i < 4; i++) {
        screenGraphics.drawString(introTexts[35 + i], GameAssets.screenWidth >> 1,
            60 + (i * 22), Graphics.HCENTER | Graphics.TOP);
      }

      screenGraphics.drawString("\u7ee7\u7eed", 2, GameAssets.screenHeight - 2,
          Graphics.BOTTOM | Graphics.LEFT);
      return;
    }
    if(shownText == 1) {
      // Scrolling credits
      screenGraphics.setClip(0, 16, GameAssets.screenWidth, GameAssets.screenHeight - 32);
      for(byte i = 0; i < creditLines.length; i++) {
        // Line i sits at creditsScroll + screenHeight + 19 * i and is drawn only while strictly inside
        // the screen. The clip trims a further 16 px at the top and bottom.
        if((creditsScroll + GameAssets.screenHeight + (i * 19)) <= 0
            || (creditsScroll + GameAssets.screenHeight + (i * 19)) >= GameAssets.screenHeight) {
          continue;
        }
        if(i >= 18) {
          screenGraphics.drawString(creditLines[i], GameAssets.screenWidth >> 1,
              creditsScroll + GameAssets.screenHeight + (i * 19), Graphics.HCENTER
              | Graphics.TOP);
        } else {
          screenGraphics.drawString(creditLines[i], 45, creditsScroll
              + GameAssets.screenHeight + (i * 19), 0);
        }
      }
      // Once the last line has risen 25 px past the top, the closing line appears mid-screen and
      // the scroll stops.
      if((creditsScroll + GameAssets.screenHeight + (((creditLines.length - 1) * 19) + 25)) < 0) {
        screenGraphics.drawString("\u793a\u4f8b\u5de5\u4f5c\u5ba4", GameAssets.screenWidth >> 1,
            GameAssets.screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
      } else {
        creditsScroll--;
      }
      screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
      screenGraphics.drawString("\u7ee7\u7eed", 2, GameAssets.screenHeight - 2,
          Graphics.BOTTOM | Graphics.LEFT);
    }
  }

  private void drawLogo() {
    screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
    // The y coordinate also uses screenWidth >> 1, so the logo's top is at 120.
    screenGraphics.drawImage(GameAssets.sprites[14], (GameAssets.screenWidth >> 1) - 20,
        GameAssets.screenWidth >> 1, Graphics.TOP | Graphics.LEFT);
  }

  public final void setActorState(byte targetType, byte index, byte state, byte flipped) {
    // Target codes match isInArea, with car only for code 11. Other codes are ignored, and only
    // flipped == 1 mirrors the sprite.
    if(targetType == 0) {
      player.moving = false;
      player.visible = true;
      player.setGroup(state);
      if(flipped == 1) {
        player.flipped = true;
      } else {
        player.flipped = false;
      }
    } else if(targetType < 10) {
      sceneActors[targetType - 1][index].moving = false;
      sceneActors[targetType - 1][index].visible = true;
      sceneActors[targetType - 1][index].setGroup(state);
      if(flipped == 1) {
        sceneActors[targetType - 1][index].flipped = true;
      } else {
        sceneActors[targetType - 1][index].flipped = false;
      }
    } else if(targetType == 10) {
      enemies[index].moving = false;
      enemies[index].visible = true;
      enemies[index].setGroup(state);
      if(flipped == 1) {
        enemies[index].flipped = true;
      } else {
        enemies[index].flipped = false;
      }
    } else if(targetType == 11) {
      car.moving = false;
      car.visible = true;
      car.setGroup(state);
      if(flipped == 1) {
        car.flipped = true;
      } else {
        car.flipped = false;
      }
    }
  }

  public final void loadScene(byte sceneId, byte lastSceneId) {
    currentScene = sceneId;
    lastScene = lastSceneId;
    try {
      // The slot is cleared before the test, so /16.png is read again on every call. A failed load
      // leaves the slot null.
      GameAssets.sprites[16] = null;
      if(GameAssets.sprites[16] == null) {
        GameAssets.sprites[16] = Image.createImage("/16.png");
      }
    } catch(Exception e) {
    }
    // textOffsets is indexed by sceneId, so every scene id must stay below its length.
    loadText("/text.txt", sceneId, lastSceneId);
    dialogVisible = true;
  }

  public final void clearActorFlag(byte targetType, byte index) {
    // Hides the target. The target codes are the same as in setActorState.
    if(targetType == 0) {
      player.visible = false;
    } else if(targetType < 10) {
      sceneActors[targetType - 1][index].visible = false;
    } else if(targetType == 10) {
      enemies[index].visible = false;
    } else if(targetType == 11) {
      car.visible = false;
    }
  }

  public final void beginTurn() {
    dangerNear = false;
    dangerOnPlayer = false;
    activeMenu = 0;
    // phase wraps from 8 back to 1 only on stages 0 and 1. On other stages it keeps counting.
    if((stage == 0 || stage == 1) && phase == 8) {
      phase = 1;
    } else {
      phase++;
    }
    introDone = false;
    // The player is put back at the screen centre and the danger meter cleared before free play
    // resumes.
    player.x = cameraX + (GameAssets.screenWidth >> 1);
    player.y = cameraY + (GameAssets.screenHeight >> 1);
    dangerLevel = 0;
    playStateMusic();
  }

  public final void centerOn(byte tileX, byte tileY) {
    // Example: tile (19, 10) is at world (144, 232), which gives camera (24, 72).
    cameraX = tileToScreenX(tileX, tileY) - (GameAssets.screenWidth >> 1);
    cameraY = tileToScreenY(tileX, tileY) - (GameAssets.screenHeight >> 1);
    dirty = true;
  }

  public final void setRoom(byte room) {
    currentRoom = room;
    loadRoom(currentRoom);
    // This makes isNotJumping fail until roomJumping is cleared again.
    roomJumping = true;
    dirty = true;
  }

  public final void spawnEntity(int targetType, int index, int state, int tileX, int tileY,
      int flipped, byte tile, int flag) {
    // Places the target on a tile and shows it in the given animation, using the same target codes
    // as setActorState. Scene actors and enemies are created on first use, after their animation
    // file is loaded.
    if(targetType == 0) {
      player.moving = false;
      player.visible = true;
      player.tileX = tileX;
      player.tileY = tileY;
      player.x = tileToScreenX(tileX, tileY);
      player.y = tileToScreenY(tileX, tileY);
      player.setGroup(state);
      if(flipped == 1) {
        player.flipped = true;
      } else {
        player.flipped = false;
      }
      return;
    }
    if(targetType < 10) {
      if(sceneActors[targetType - 1][index] == null) {
        GameAssets.loadAnimation(ANIMATION_NPC, 0);
        sceneActors[targetType - 1][index] = new Animator(ANIMATION_NPC, 0);
      }
      sceneActors[targetType - 1][index].moving = false;
      sceneActors[targetType - 1][index].visible = true;
      sceneActors[targetType - 1][index].tileX = tileX;
      sceneActors[targetType - 1][index].tileY = tileY;
      sceneActors[targetType - 1][index].x = tileToScreenX(tileX, tileY);
      sceneActors[targetType - 1][index].y = tileToScreenY(tileX, tileY);
      sceneActors[targetType - 1][index].setGroup(state);
      if(flipped == 1) {
        sceneActors[targetType - 1][index].flipped = true;
      } else {
        sceneActors[targetType - 1][index].flipped = false;
      }
      // flag 1 makes the actor room-bound through effects, with tile as its room. Otherwise it
      // joins allSprites, which the next loadRoom replaces, dropping the actor.
      if(flag == 1) {
        sceneActors[targetType - 1][index].room = tile;
        effects.addElement(sceneActors[targetType - 1][index]);
      } else {
        allSprites.addElement(sceneActors[targetType - 1][index]);
      }
      return;
    }
    if(targetType == 10) {
      if(enemies[index] == null) {
        GameAssets.loadAnimation(1, 0);
        enemies[index] = new Animator(1, 0);
      }
      enemies[index].moving = false;
      enemies[index].visible = true;
      // This tests the stage field, not currentRoom.
      if(stage == 3 && tileX > 15) {
        tileX += 2;
      }
      enemies[index].tileX = tileX;
      enemies[index].tileY = tileY;
      enemies[index].x = tileToScreenX(tileX, tileY);
      enemies[index].y = tileToScreenY(tileX, tileY);
      enemies[index].setGroup(state);
      if(flipped == 1) {
        enemies[index].flipped = true;
      } else {
        enemies[index].flipped = false;
      }
      allSprites.addElement(enemies[index]);
      return;
    }
    if(targetType == 11) {
      if(car == null) {
        GameAssets.loadAnimation(10, 0);
        car = new Animator(10, 0);
      }
      car.moving = false;
      car.visible = true;
      car.tileX = tileX;
      car.tileY = tileY;
      car.x = tileToScreenX(tileX, tileY);
      car.y = tileToScreenY(tileX, tileY);
      car.setGroup(state);
      if(flipped == 1) {
        car.flipped = true;
      } else {
        car.flipped = false;
      }
      allSprites.addElement(car);
    }
  }

  public final void setTarget(int col, int row, int step) {
    // Script command 5 starts a camera scroll toward a tile. Scene mode calls scrollCamera every
    // frame until it arrives.
    cameraTargetCol = col;
    cameraTargetRow = row;
    cameraStep = step;
    cameraMoving = true;
  }

  public final void dropSceneBomb(int tileX, int tileY) {
    // Bomb 0 is parked at the free marker but given type 2, so dropBombs will not treat it
    // as free.
    bombs[0].x = -5000;
    bombs[0].y = -5000;
    bombs[0].tileX = tileX;
    bombs[0].tileY = tileY;
    bombs[0].kind = KIND_FREE + 2;
    bombShadows[0].reset();
    blasts[0].reset();
    smokeClouds[0].reset();
    splashes[0].reset();
    // Sets the flag that makes isSceneBombDone fail until the bomb is done.
    sceneBombFalling = true;
  }

    
 

    
    /**
     * type 0 targets the player, 1 to 9 sceneActors[type - 1][index], 10 enemies[index] and 11 car;
     * other types above 11 do nothing. A negative type takes the sceneActors branch and throws
     * ArrayIndexOutOfBoundsException. flag 1 flips the sprite and any other value unflips it.
     */
    public final void configureEntity(final int type, final int index, final int x, final int y, final int frame, final int speed, final int flag) {
        if (type == 0) {
            // x and y are a target column and row. Scene mode calls moveEntity every frame until
            // the sprite reaches that tile.
            this.player.moving = true;
            this.player.visible = true;
            this.player.targetX = x;
            this.player.targetY = y;
            this.player.setGroup(frame);
            this.player.speed = speed;
            if (flag == 1) {
                this.player.flipped = true;
            }
            else {
                this.player.flipped = false;
            }
        }
        else if (type < 10) {
            this.sceneActors[type - 1][index].moving = true;
            this.sceneActors[type - 1][index].visible = true;
            this.sceneActors[type - 1][index].targetX = x;
            this.sceneActors[type - 1][index].targetY = y;
            this.sceneActors[type - 1][index].setGroup(frame);
            this.sceneActors[type - 1][index].speed = speed;
            if (flag == 1) {
                this.sceneActors[type - 1][index].flipped = true;
            }
            else {
                this.sceneActors[type - 1][index].flipped = false;
            }
        }
        else if (type == 10) {
            this.enemies[index].moving = true;
            this.enemies[index].visible = true;
            this.enemies[index].targetX = x;
            this.enemies[index].targetY = y;
            this.enemies[index].setGroup(frame);
            this.enemies[index].speed = speed;
            if (flag == 1) {
                this.enemies[index].flipped = true;
            }
            else {
                this.enemies[index].flipped = false;
            }
        }
        else if (type == 11) {
            this.car.moving = true;
            this.car.visible = true;
            this.car.targetX = x;
            this.car.targetY = y;
            this.car.setGroup(frame);
            this.car.speed = speed;
            if (flag == 1) {
                this.car.flipped = true;
            }
            else {
                this.car.flipped = false;
            }
        }
    }

    
    public final void updateSceneBomb(final int a4, final int b5) {
        // sceneBombFalling stays true until updateBomb reports the bomb at bombs[0]'s tile
        // done.
        this.sceneBombFalling = !this.updateBomb(this.tileToScreenX(this.bombs[0].tileX, this.bombs[0].tileY), this.tileToScreenY(this.bombs[0].tileX, this.bombs[0].tileY), 0, 0);
    }

    
    // moves the camera one step toward the given tile
    public final void scrollCamera(final int col, final int row, final int step) {
        // Rows are matched first, then columns, one axis step per call. The tile under the screen
        // centre is worked out again on every call.
        int direction = 0;
        final int currentCol = this.screenToCol(this.cameraX + (GameAssets.screenWidth >> 1), this.cameraY + (GameAssets.screenHeight >> 1));
        final int currentRow;
        if ((currentRow = this.screenToRow(this.cameraX + (GameAssets.screenWidth >> 1), this.cameraY + (GameAssets.screenHeight >> 1))) < row) {
            direction = 1;
        }
        else if (currentRow > row) {
            direction = 2;
        }
        else if (currentCol < col) {
            direction = 3;
        }
        else if (currentCol > col) {
            direction = 4;
        }
        else {
            direction = 0;
            this.cameraMoving = false;
        }
        switch (direction) {
            // One tile axis step moves step pixels across and step / 2 down. For step = 4 and a higher
            // row, x changes by -4 and y by +2. An odd step truncates, so step = 3 moves 3 across and only
            // 1 down.
            case 1: {
                this.cameraX -= step;
                this.cameraY += step >> 1;
                break;
            }
            case 2: {
                this.cameraX += step;
                this.cameraY -= step >> 1;
                break;
            }
            case 3: {
                this.cameraX += step;
                this.cameraY += step >> 1;
                break;
            }
            case 4: {
                this.cameraX -= step;
                this.cameraY -= step >> 1;
                break;
            }
            default: {}
        }
    }

    
    // moves a sprite one step toward the given tile
    public final void moveEntity(final Animator sprite, final int col, final int row, final int speed) {
        int direction;
        // The step size comes from sprite.speed, and the animation moves to its next frame
        // whenever it has finished.
        if (sprite.finished) {
            sprite.nextFrame();
        }
        final int currentCol = this.screenToCol(sprite.x, sprite.y);
        final int currentRow;
        if ((currentRow = this.screenToRow(sprite.x, sprite.y)) < row) {
            direction = 1;
        }
        else if (currentRow > row) {
            direction = 2;
        }
        else if (currentCol < col) {
            direction = 3;
        }
        else if (currentCol > col) {
            direction = 4;
        }
        else {
            direction = 0;
            sprite.moving = false;
        }
        switch (direction) {
            case 1: {
                sprite.x -= sprite.speed;
                sprite.y += sprite.speed >> 1;
                break;
            }
            case 2: {
                sprite.x += sprite.speed;
                sprite.y -= sprite.speed >> 1;
                break;
            }
            case 3: {
                sprite.x += sprite.speed;
                sprite.y += sprite.speed >> 1;
                break;
            }
            case 4: {
                sprite.x -= sprite.speed;
                sprite.y -= sprite.speed >> 1;
                break;
            }
            default: {}
        }
    }

    
    // fades out with the district name shown, then fades back in with stripes
    public final void drawFade() {
        // dangerLevel is zeroed on every fade call.
        this.dangerLevel = 0;
        // Covering phase: over a solid grey screen with the district name, fadeY climbs 4 px per
        // frame to 68, taking 17 frames. Revealing phase: five bands 64 px apart, each fadeY tall,
        // shrink back; at fadeY 64 they cover all 320 px.
        GameCanvas.screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
        GameCanvas.screenGraphics.setColor(50, 50, 50);
        if (this.fadeStep > 0) {
            GameCanvas.screenGraphics.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
        }
        else {
            GameCanvas.screenGraphics.fillRect(0, 0, GameAssets.screenWidth, this.fadeY);
            GameCanvas.screenGraphics.fillRect(0, 64, GameAssets.screenWidth, this.fadeY);
            GameCanvas.screenGraphics.fillRect(0, 128, GameAssets.screenWidth, this.fadeY);
            GameCanvas.screenGraphics.fillRect(0, 192, GameAssets.screenWidth, this.fadeY);
            GameCanvas.screenGraphics.fillRect(0, 256, GameAssets.screenWidth, this.fadeY);
        }
        this.fadeY += this.fadeStep;
        if (this.fadeY > 64) {
        	this.fadeStep = -4;
        }
        else if (this.fadeY < 0) {
        	this.fadeStep = 4;
        	this.fadeY = 0;
            this.roomJumping = false;
        }
        else if (this.fadeStep > 0) {
            GameCanvas.screenGraphics.setColor(14079846);
            if (!this.blankFrame) {
                GameCanvas.screenGraphics.drawString(this.districtNames[this.currentRoom], GameAssets.screenWidth >> 1, GameAssets.screenHeight >> 1, 17);
            }
        }
    }

    
    private void loadTextOffsets(final String path) {
        try {
            this.resourceStream = new DataInputStream(this.getClass().getResourceAsStream(path));
            // The first short is the entry count, followed by that many shorts. On a read error
            // textOffsets may be partly filled or unchanged, and the error is only printed.
            this.textOffsets = new short[this.resourceStream.readShort()];
            for (int i = 0; i < this.textOffsets.length; ++i) {
                this.textOffsets[i] = this.resourceStream.readShort();
            }
            this.resourceStream.close();
        }
        catch (Exception ex) {
            System.out.println("text init error: " + ex);
        }
    }

    
    // reads the text line at offset entry index into the message buffer
    private void loadText(final String path, final int index, final int lastSceneId) {
        this.messageBuffer = new StringBuffer();
        // This read sits outside the try, so an index beyond textOffsets throws to the caller
        // instead of being swallowed.
        final short offset = this.textOffsets[index];
        try {
            int readChar = 0;
            this.resourceStream = new DataInputStream(this.getClass().getResourceAsStream(path));
            this.resourceStream.skip(offset);
            this.messageBuffer.delete(0, this.messageBuffer.length());
            // readChar takes two bytes per character, so the file holds 16-bit big-endian units
            // and every textOffsets entry is a byte offset. Reading stops at the first CR or LF;
            // hitting end of file throws and is swallowed.
            do {
                this.messageBuffer.append((char)(readChar = this.resourceStream.readChar()));
            } while (readChar != 13 && readChar != 10);
            this.messageBuffer.deleteCharAt(this.messageBuffer.length() - 1);
            this.resourceStream.skip(2L);
            this.resourceStream.close();
            this.resourceStream = null;
            // lastPage becomes the last page index, not a page count, and the length still
            // includes the marker char. With lineChars = 12 (a 240-pixel-wide screen) a page holds
            // 36 chars, so a marker plus 79 chars gives (80 - 1) / 36 = 2, meaning pages 0 to 2.
            this.lastPage = (byte)((this.messageBuffer.length() - 1) / (this.lineChars * 3));
            this.pageIndex = 0;
        }
        catch (Exception ex) {}
    }

    
    // a leading '0' scrolls the text upward, '1'..'8' pick the speaker portrait for a dialog box
    private void drawDialog(final Graphics graphics) {
        if (!this.dialogVisible) {
            return;
        }
        // Marker '0' draws the whole text after the marker as lines of lineChars chars, shifted up
        // by textScroll, which drops 2 pixels per call.
        if ('0' == this.messageBuffer.charAt(0)) {
            graphics.setClip((GameAssets.screenWidth - 4 - GameAssets.charWidth * this.lineChars) / 2, GameAssets.lineHeight, GameAssets.charWidth * this.lineChars, GameAssets.screenHeight - GameAssets.lineHeight * 2);
            graphics.setColor(16777215);
            for (int i = 1; i < this.messageBuffer.length(); i += this.lineChars) {
                // Line k starts at char 1 + k * lineChars, so (i - 1) * lineHeight / lineChars is
                // exactly k * lineHeight.
                graphics.drawString(this.messageBuffer.toString().substring(i, Math.min(this.messageBuffer.length(), i + this.lineChars)), (GameAssets.screenWidth - 4 - GameAssets.charWidth * this.lineChars) / 2, GameAssets.lineHeight + (i - 1) * GameAssets.lineHeight / this.lineChars + this.textScroll, 20);
            }
            // Scrolling ends once textScroll passes minus the total text height (length *
            // lineHeight / lineChars). Nothing here raises textScroll again, so a second scroll
            // starts where the last one ended unless it is reset.
            if (this.textScroll > -this.messageBuffer.length() * GameAssets.lineHeight / this.lineChars) {
                this.textScroll -= 2;
            }
            else {
                // In this file currentScene only changes here, one step per finished scroll, and its
                // value picks the yellow text below.
                ++this.currentScene;
                this.dialogVisible = false;
            }
            return;
        }
        // Marker '1' puts the portrait on the right, unflipped; '2' to '8' put it at x = 30 on the
        // left. '5' selects animation 5 and '6' animation 4. Any other marker leaves portrait as it
        // was.
        switch (this.messageBuffer.charAt(0)) {
            case '1': {
                this.portrait.setGroup(0);
                this.portrait.flipped = false;
                this.portrait.x = GameAssets.screenWidth - 30;
                this.portrait.y = GameAssets.screenHeight - 75;
                break;
            }
            case '2': {
                this.portrait.setGroup(1);
                this.portrait.flipped = true;
                this.portrait.x = 30;
                this.portrait.y = GameAssets.screenHeight - 75;
                break;
            }
            case '3': {
                this.portrait.setGroup(2);
                this.portrait.flipped = true;
                this.portrait.x = 30;
                this.portrait.y = GameAssets.screenHeight - 75;
                break;
            }
            case '4': {
                this.portrait.setGroup(3);
                this.portrait.flipped = true;
                this.portrait.x = 30;
                this.portrait.y = GameAssets.screenHeight - 75;
                break;
            }
            case '5': {
                this.portrait.setGroup(5);
                this.portrait.flipped = true;
                this.portrait.x = 30;
                this.portrait.y = GameAssets.screenHeight - 75;
                break;
            }
            case '6': {
                this.portrait.setGroup(4);
                this.portrait.flipped = true;
                this.portrait.x = 30;
                this.portrait.y = GameAssets.screenHeight - 75;
                break;
            }
            case '7': {
                this.portrait.setGroup(6);
                this.portrait.flipped = false;
                this.portrait.x = 30;
                this.portrait.y = GameAssets.screenHeight - 75;
                break;
            }
            case '8': {
                this.portrait.setGroup(7);
                this.portrait.flipped = false;
                this.portrait.x = 30;
                this.portrait.y = GameAssets.screenHeight - 75;
                break;
            }
        }
        // The box is three lines plus 4 px tall, starting 75 px above the bottom, drawn white with
        // a blue inner fill.
        graphics.setClip(1, GameAssets.screenHeight - 75, GameAssets.screenWidth - 2, 4 + GameAssets.lineHeight * 3);
        graphics.setColor(16777215);
        graphics.fillRoundRect(1, GameAssets.screenHeight - 75, GameAssets.screenWidth - 2, 4 + GameAssets.lineHeight * 3, 10, 10);
        graphics.setColor(112, 142, 194);
        graphics.fillRoundRect(2, GameAssets.screenHeight - 75 + 1, GameAssets.screenWidth - 2 - 2, 4 + GameAssets.lineHeight * 3 - 2, 10, 10);
        // Text is yellow (0xFFFF00) for currentScene 44 to 47 on stage 0 and 59 to 69 on stage 1, white
        // otherwise.
        if ((this.stage == 0 && this.currentScene >= 44 && this.currentScene <= 47) || (this.stage == 1 && this.currentScene >= 59 && this.currentScene <= 69)) {
            graphics.setColor(16776960);
        }
        else {
            graphics.setColor(16777215);
        }
        this.drawTextLines(this.messageBuffer.toString().substring(1, this.messageBuffer.length()), 5, GameAssets.screenHeight - 75 + 2, graphics);
        this.portrait.drawAt(0, 0);
    }

    
    // draws the current page of three lines
    private void drawTextLines(final String text, final int x, final int y, final Graphics graphics) {
        // Each page is three lines of lineChars chars. With lineChars = 12, page 1 starts at char
        // 36 and its lines cover 36-47, 48-59 and 60-71.
        final int pageStart = this.pageIndex * (this.lineChars * 3);
        for (int i = 0; i < 3; ++i) {
            if (text.length() > pageStart + this.lineChars * i) {
                graphics.drawString(text.substring(pageStart + this.lineChars * i, Math.min(text.length(), pageStart + this.lineChars * (i + 1))), x, y + i * GameAssets.lineHeight, 20);
            }
        }
    }

    
    private void loadMap() {
        try {
            // Map file layout: 5 skipped bytes, a column count byte, 3 skipped bytes, a row count
            // byte, then 4 bytes per tile in row order, the third being the object code and the
            // fourth the ground type. Columns times rows must fit the 400-entry arrays, and read
            // errors are swallowed.
            this.resourceStream = new DataInputStream(this.getClass().getResourceAsStream("/map" + this.currentRoom + ".dat"));
            this.resourceStream.skip(5L);
            this.mapColumns = this.resourceStream.readByte();
            this.resourceStream.skip(3L);
            this.mapHeight = this.resourceStream.readByte();
            for (int row = 0; row < this.mapHeight; ++row) {
                for (int col = 0; col < this.mapColumns; ++col) {
                    this.resourceStream.skip(2L);
                    this.tileObjects[row * this.mapColumns + col] = this.resourceStream.readByte();
                    this.tileTypes[row * this.mapColumns + col] = this.resourceStream.readByte();
                }
            }
            this.resourceStream.close();
        }
        catch (Exception ex) {}
    }

    
    public final boolean isInTrigger() {
        // phase must lie in 1 to stageLimits[stage] - 1; entry phase - 1 of
        // triggerZones[stage] is the one checked.
        if (this.phase >= this.stageLimits[this.stage] || this.phase <= 0) {
            return false;
        }
        // Entry layout: [0] is the currentRoom it applies to and [1] the rectangle count. Then
        // four values per rectangle start at 2 + 4b: min tileX, min tileY, max tileX, max tileY,
        // all inclusive.
        if (this.currentRoom != this.triggerZones[this.stage][this.phase - 1][0]) {
            return false;
        }
        for (byte b = 0; b < this.triggerZones[this.stage][this.phase - 1][1]; ++b) {
            if (this.player.tileX >= this.triggerZones[this.stage][this.phase - 1][(b << 2) + 2] && this.player.tileX <= this.triggerZones[this.stage][this.phase - 1][(b << 2) + 4] && this.player.tileY >= this.triggerZones[this.stage][this.phase - 1][(b << 2) + 3] && this.player.tileY <= this.triggerZones[this.stage][this.phase - 1][(b << 2) + 5]) {
                return true;
            }
        }
        return false;
    }

    
    // patterns 0 and 1 patrol between the bounds along a column or a row; the others stand and face one way
    private void updateNpc(final byte index, final byte pattern, final int startCol, final int startRow, final int endCol, final int endRow) {
        switch (pattern) {
            case 0: {
                if (this.enemies[index].tileX != 0 || this.enemies[index].tileY != 0) {
                    // Strictly between the ends the enemy walks: animation 4 steps 2 pixels toward
                    // higher columns and 10 toward lower. If checkSight returns true it switches to
                    // animation 12 with targets 0, 0; otherwise the targets are 10, 12 or 10, 13.
                    if (this.enemies[index].tileX > startCol && this.enemies[index].tileX < endCol) {
                        // Animation 4 walks toward higher columns at (+2, +1) per frame, 8 frames
                        // per 16 px tile. Animation 10 walks back at (-2, -1).
                        if (this.enemies[index].groupIndex == 4) {
                            this.enemies[index].x += 2;
                            ++this.enemies[index].y;
                            // Direction 2 looks toward higher columns and direction 3 toward lower
                            // ones, matching the walk: checkSight maps a template cell {a, b} to
                            // (+a, +b) or (-a, -b) on (column, row).
                            if (this.checkSight(this.enemies[index], 0, 2)) {
                                this.enemies[index].setGroup(12);
                                this.enemies[index].targetX = 0;
                                this.enemies[index].targetY = 0;
                            }
                            else {
                                this.enemies[index].targetX = 10;
                                this.enemies[index].targetY = 12;
                            }
                        }
                        else if (this.enemies[index].groupIndex == 10) {
                            this.enemies[index].x -= 2;
                            --this.enemies[index].y;
                            if (this.checkSight(this.enemies[index], 0, 3)) {
                                this.enemies[index].setGroup(12);
                                this.enemies[index].targetX = 0;
                                this.enemies[index].targetY = 0;
                            }
                            else {
                                this.enemies[index].targetX = 10;
                                this.enemies[index].targetY = 13;
                            }
                        }
                        if (this.enemies[index].finished) {
                            this.enemies[index].nextFrame();
                        }
                        break;
                    }
                    // Turning at an end goes through a second animation, 10 then 11 at startCol
                    // and 4 then 5 at endCol. Each change waits for finished, so the enemy plays
                    // out each animation first.
                    if (this.enemies[index].tileX == startCol && this.enemies[index].groupIndex == 10 && this.enemies[index].finished) {
                        this.enemies[index].setGroup(11);
                        break;
                    }
                    if (this.enemies[index].tileX == startCol && this.enemies[index].groupIndex == 11 && this.enemies[index].finished) {
                        this.enemies[index].setGroup(4);
                        this.enemies[index].x += 2;
                        ++this.enemies[index].y;
                        break;
                    }
                    if (this.enemies[index].tileX == endCol && this.enemies[index].groupIndex == 4 && this.enemies[index].finished) {
                        this.enemies[index].setGroup(5);
                        break;
                    }
                    if (this.enemies[index].tileX == endCol && this.enemies[index].groupIndex == 5 && this.enemies[index].finished) {
                        this.enemies[index].setGroup(10);
                        this.enemies[index].x -= 2;
                        --this.enemies[index].y;
                        break;
                    }
                    if (this.enemies[index].tileX == endCol && (this.enemies[index].groupIndex == 5 || this.enemies[index].groupIndex == 4)) {
                        if (this.checkSight(this.enemies[index], 0, 2)) {
                            this.enemies[index].setGroup(12);
                            this.enemies[index].targetX = 0;
                            this.enemies[index].targetY = 0;
                            break;
                        }
                        this.enemies[index].targetX = 10;
                        this.enemies[index].targetY = 12;
                        break;
                    }
                    else if (this.enemies[index].tileX == startCol && (this.enemies[index].groupIndex == 11 || this.enemies[index].groupIndex == 10)) {
                        if (this.checkSight(this.enemies[index], 0, 3)) {
                            this.enemies[index].setGroup(12);
                            this.enemies[index].targetX = 0;
                            this.enemies[index].targetY = 0;
                            break;
                        }
                        this.enemies[index].targetX = 10;
                        this.enemies[index].targetY = 13;
                        break;
                    }
                    else {
                        if (this.enemies[index].groupIndex == 12 && this.enemies[index].finished) {
                            this.enemies[index].nextFrame();
                            break;
                        }
                        break;
                    }
                }
                else {
                    // An enemy still on tile (0, 0) has not been placed. Pattern 0 puts it on the
                    // middle column of its route, (startCol + endCol) / 2, on startRow, with the
                    // usual +8 in y.
                    this.enemies[index].tileX = (startCol + endCol >> 1);
                    this.enemies[index].tileY = startRow;
                    this.enemies[index].x = this.tileToScreenX(this.enemies[index].tileX, this.enemies[index].tileY);
                    this.enemies[index].y = this.tileToScreenY(this.enemies[index].tileX, this.enemies[index].tileY) + 8;
                    this.enemies[index].setGroup(4);
                    break;
                }
            }
            case 1: {
                if (this.enemies[index].tileX != 0 || this.enemies[index].tileY != 0) {
                    if (this.enemies[index].tileY > startRow && this.enemies[index].tileY < endRow) {
                        // Pattern 1 patrols along rows. Animation 7 walks toward higher rows at
                        // (-2, +1) and looks in direction 1; animation 1 walks back at (+2, -1)
                        // and looks in direction 0. Turns go 1 then 2 at startRow, and 7 then 8 at
                        // endRow.
                        if (this.enemies[index].groupIndex == 7) {
                            this.enemies[index].x -= 2;
                            ++this.enemies[index].y;
                            if (this.checkSight(this.enemies[index], 0, 1)) {
                                this.enemies[index].setGroup(13);
                                this.enemies[index].targetX = 0;
                                this.enemies[index].targetY = 0;
                            }
                            else {
                                this.enemies[index].targetX = 10;
                                this.enemies[index].targetY = 11;
                            }
                        }
                        else if (this.enemies[index].groupIndex == 1) {
                            this.enemies[index].x += 2;
                            --this.enemies[index].y;
                            if (this.checkSight(this.enemies[index], 0, 0)) {
                                this.enemies[index].setGroup(13);
                                this.enemies[index].targetX = 0;
                                this.enemies[index].targetY = 0;
                            }
                            else {
                                this.enemies[index].targetX = 10;
                                this.enemies[index].targetY = 10;
                            }
                        }
                        if (this.enemies[index].finished) {
                            this.enemies[index].nextFrame();
                        }
                        break;
                    }
                    if (this.enemies[index].tileY == startRow && this.enemies[index].groupIndex == 1 && this.enemies[index].finished) {
                        this.enemies[index].setGroup(2);
                        break;
                    }
                    if (this.enemies[index].tileY == startRow && this.enemies[index].groupIndex == 2 && this.enemies[index].finished) {
                        this.enemies[index].setGroup(7);
                        this.enemies[index].x -= 2;
                        ++this.enemies[index].y;
                        break;
                    }
                    if (this.enemies[index].tileY == endRow && this.enemies[index].groupIndex == 7 && this.enemies[index].finished) {
                        this.enemies[index].setGroup(8);
                        break;
                    }
                    if (this.enemies[index].tileY == endRow && this.enemies[index].groupIndex == 8 && this.enemies[index].finished) {
                        this.enemies[index].setGroup(1);
                        this.enemies[index].x += 2;
                        --this.enemies[index].y;
                        break;
                    }
                    if (this.enemies[index].tileY == endRow && (this.enemies[index].groupIndex == 8 || this.enemies[index].groupIndex == 7)) {
                        if (this.checkSight(this.enemies[index], 0, 1)) {
                            this.enemies[index].setGroup(13);
                            this.enemies[index].targetX = 0;
                            this.enemies[index].targetY = 0;
                            break;
                        }
                        this.enemies[index].targetX = 10;
                        this.enemies[index].targetY = 11;
                        break;
                    }
                    else if (this.enemies[index].tileY == startRow && (this.enemies[index].groupIndex == 2 || this.enemies[index].groupIndex == 1)) {
                        if (this.checkSight(this.enemies[index], 0, 0)) {
                            this.enemies[index].setGroup(13);
                            this.enemies[index].targetX = 0;
                            this.enemies[index].targetY = 0;
                            break;
                        }
                        this.enemies[index].targetX = 10;
                        this.enemies[index].targetY = 10;
                        break;
                    }
                    else {
                        if (this.enemies[index].groupIndex == 13 && this.enemies[index].finished) {
                            this.enemies[index].nextFrame();
                            break;
                        }
                        break;
                    }
                }
                else {
                    this.enemies[index].tileX = startCol;
                    this.enemies[index].tileY = (startRow + endRow >> 1);
                    this.enemies[index].x = this.tileToScreenX(this.enemies[index].tileX, this.enemies[index].tileY);
                    this.enemies[index].y = this.tileToScreenY(this.enemies[index].tileX, this.enemies[index].tileY) + 8;
                    this.enemies[index].setGroup(7);
                    break;
                }
            }
            case 2: {
                // Patterns 2 to 9 never move. They keep one animation and run checkSight on every
                // call; a screen position of (0, 0) marks them as not yet placed.
                if (this.enemies[index].groupIndex != 6) {
                    this.enemies[index].setGroup(6);
                }
                if (this.enemies[index].x == 0 && this.enemies[index].y == 0) {
                    this.enemies[index].x = this.tileToScreenX(startCol, startRow);
                    this.enemies[index].y = this.tileToScreenY(startCol, startRow) + 8;
                }
                // The targets tell drawWorld which outline to draw. Here 10 and 11 mean template 0
                // facing direction 1, the same pair checked on the line above.
                this.checkSight(this.enemies[index], 0, 1);
                this.enemies[index].targetX = 10;
                this.enemies[index].targetY = 11;
                break;
            }
            case 3: {
                if (this.enemies[index].groupIndex != 9) {
                    this.enemies[index].setGroup(9);
                }
                if (this.enemies[index].x == 0 && this.enemies[index].y == 0) {
                    this.enemies[index].x = this.tileToScreenX(startCol, startRow);
                    this.enemies[index].y = this.tileToScreenY(startCol, startRow) + 8;
                }
                this.checkSight(this.enemies[index], 0, 3);
                this.enemies[index].targetX = 10;
                this.enemies[index].targetY = 13;
                break;
            }
            case 4: {
                if (this.enemies[index].groupIndex != 0) {
                    this.enemies[index].setGroup(0);
                }
                if (this.enemies[index].x == 0 && this.enemies[index].y == 0) {
                    this.enemies[index].x = this.tileToScreenX(startCol, startRow);
                    this.enemies[index].y = this.tileToScreenY(startCol, startRow) + 8;
                }
                this.checkSight(this.enemies[index], 0, 0);
                this.enemies[index].targetX = 10;
                this.enemies[index].targetY = 10;
                break;
            }
            case 5: {
                if (this.enemies[index].groupIndex != 13) {
                    this.enemies[index].setGroup(13);
                }
                if (this.enemies[index].finished) {
                    this.enemies[index].nextFrame();
                }
                if (this.enemies[index].x == 0 && this.enemies[index].y == 0) {
                    this.enemies[index].x = this.tileToScreenX(startCol, startRow);
                    this.enemies[index].y = this.tileToScreenY(startCol, startRow) + 8;
                }
                // Among the standing patterns, only 5, 8 and 9 move their animation forward here.
                this.checkSight(this.enemies[index], 1, 1);
                this.enemies[index].targetX = 11;
                this.enemies[index].targetY = 11;
                break;
            }
            case 6: {
                if (this.enemies[index].groupIndex != 14) {
                    this.enemies[index].setGroup(14);
                }
                if (this.enemies[index].x == 0 && this.enemies[index].y == 0) {
                    this.enemies[index].x = this.tileToScreenX(startCol, startRow);
                    this.enemies[index].y = this.tileToScreenY(startCol, startRow) + 8;
                }
                this.checkSight(this.enemies[index], 2, 2);
                this.enemies[index].targetX = 12;
                this.enemies[index].targetY = 12;
                break;
            }
            case 7: {
                if (this.enemies[index].groupIndex != 15) {
                    this.enemies[index].setGroup(15);
                }
                if (this.enemies[index].x == 0 && this.enemies[index].y == 0) {
                    this.enemies[index].x = this.tileToScreenX(startCol, startRow);
                    this.enemies[index].y = this.tileToScreenY(startCol, startRow) + 8;
                }
                this.checkSight(this.enemies[index], 2, 1);
                this.enemies[index].targetX = 12;
                this.enemies[index].targetY = 11;
                break;
            }
            case 8: {
                if (this.enemies[index].groupIndex != 16) {
                    this.enemies[index].setGroup(16);
                }
                if (this.enemies[index].finished) {
                    this.enemies[index].nextFrame();
                }
                if (this.enemies[index].x == 0 && this.enemies[index].y == 0) {
                    this.enemies[index].x = this.tileToScreenX(startCol, startRow);
                    this.enemies[index].y = this.tileToScreenY(startCol, startRow) + 8;
                }
                this.checkSight(this.enemies[index], 3, 2);
                this.enemies[index].targetX = 13;
                this.enemies[index].targetY = 12;
                break;
            }
            case 9: {
                if (this.enemies[index].groupIndex != 17) {
                    this.enemies[index].setGroup(17);
                }
                if (this.enemies[index].finished) {
                    this.enemies[index].nextFrame();
                }
                if (this.enemies[index].x == 0 && this.enemies[index].y == 0) {
                    this.enemies[index].x = this.tileToScreenX(startCol, startRow);
                    this.enemies[index].y = this.tileToScreenY(startCol, startRow) + 8;
                }
                this.checkSight(this.enemies[index], 3, 1);
                this.enemies[index].targetX = 13;
                this.enemies[index].targetY = 11;
                break;
            }
        }
        // The tile is worked out again from the screen position after every update, and the next
        // call's end-of-route tests read it.
        this.enemies[index].tileX = this.screenToCol(this.enemies[index].x, this.enemies[index].y);
        this.enemies[index].tileY = this.screenToRow(this.enemies[index].x, this.enemies[index].y);
    }

    // Checks the cells covered by the sprite's sight template in the given direction against the player and the cigarettes.
    private boolean checkSight(Animator sprite, int index, int direction) {
        // Becomes true only when a cigarette is taken. Player contact never changes the return
        // value.
        boolean hit = false;
        // This guard is read only once, on entry. The outcomes below set activeMenu to 3 or 5, but
        // the loops still finish this call, so later cells and cigarette slots are still tested. Only
        // the next call is skipped.
        if (activeMenu == 0 && stage == 1 && phase < 6) {
            // The counters are bytes, so every level of sightTemplates must stay below 128 entries.
            // Past that, the counter wraps to -128 and the array access throws.
            for (byte group = 0; group < sightTemplates[index].length; group++) {
                for (byte cell = 0; cell < sightTemplates[index][group].length; cell++) {
                    // The body never reads part, so every check for a cell runs once per element
                    // of that cell. Each run can advance dangerLevel again and re-fire the outcome,
                    // so the step rates below apply per matching check, not per call.
                    for (byte part = 0; part < sightTemplates[index][group][cell].length; part++) {
                        // Direction 0 maps cell {a, b} to (column - b, row - a), 1 to (column + b,
                        // row + a), 2 to (column + a, row + b) and 3 to (column - a, row - b).
                        switch (direction) {
                            case 0:
                                if (sprite.tileX - sightTemplates[index][group][cell][1] == player.tileX && (sprite.tileY - sightTemplates[index][group][cell][0] == player.tileY)) {
                                    // !inManhole || (inManhole && !hiddenInManhole) equals
                                    // !(inManhole && hiddenInManhole). Touching a group 0 cell fires the
                                    // outcome at once unless both flags are set. With both set,
                                    // the else branch also does nothing, so group 0 has no effect
                                    // then.
                                    if (group == 0 && (!inManhole || (inManhole && !hiddenInManhole))) {
                                        // Room 4 sends the player back to tile (1,15) and
                                        // recentres the camera there. Any other room switches to
                                        // activeMenu 3 with the player at the screen centre.
                                        if (currentRoom == ROOM_MOSQUE) {
                                            inManhole = false;
                                            hiddenInManhole = false;
                                            player.tileX = 1;
                                            player.tileY = 15;
                                            player.x = tileToScreenX(player.tileX, player.tileY);
                                            player.y = tileToScreenY(player.tileX, player.tileY);
                                            // The camera origin is the player's screen position
                                            // minus half the screen, which centres the player. For
                                            // example, x 300 on a 240-wide screen gives
                                            // cameraX 180.
                                            cameraX = player.x - (GameAssets.screenWidth >> 1);
                                            cameraY = player.y - (GameAssets.screenHeight >> 1);
                                            dangerLevel = 0;
                                            dirty = true;
                                            waitTimer = 20;
                                            noticeType = 2;
                                            activeMenu = 5;
                                        } else {

                                            inManhole = false;
                                            hiddenInManhole = false;
                                            if (gameOverImage == null) {
                                                try {
                                                    if (gameOverImage == null) {
                                                        gameOverImage = Image.createImage("/g0.png");
                                                    }
                                                } catch (Exception e) {
                                                }
                                            }
                                            player.x = GameAssets.screenWidth >> 1;
                                            player.y = GameAssets.screenHeight >> 1;
                                            player.setGroup(16);
                                            activeMenu = 3;
                                        }

                                    } else {

                                        // Animations 3, 10 and 12 are the poses the walking code
                                        // sets when a step is blocked by tile types 1 to 4. Those
                                        // poses, and animation 5, are ignored by the outer groups.
                                        if (player.groupIndex != 3 && player.groupIndex != 5 && player.groupIndex != 10 && player.groupIndex != 12) {
                                            if (!inManhole || (inManhole && !hiddenInManhole)) {
                                                dangerNear = true;
                                                // dangerLevel climbs toward 60 at a rate set by the
                                                // two flags. It steps every 4th frame when exactly
                                                // one flag is set, every 2nd frame when neither is,
                                                // and not at all when both are; the else-if below
                                                // can only hold when both are false. Counted once
                                                // per frame, going from 0 to 60 takes 240 frames,
                                                // 120 frames, or never.
                                                if ((secondDisguiseFound && !firstDisguiseFound) || (!secondDisguiseFound && firstDisguiseFound)) {
                                                    if (frameCounter % 4 == 0) {
                                                        // Math.min holds dangerLevel at 60 at most, so the ==
                                                        // 60 test below stays reachable.
                                                        dangerLevel = Math.min(dangerLevel + 1, 60);
                                                    }
                                                } else if (!secondDisguiseFound || !firstDisguiseFound) {
                                                    if (frameCounter % 2 == 0) {
                                                        dangerLevel = Math.min(dangerLevel + 1, 60);
                                                    }
                                                }
                                                // Reaching 60 gives the same outcome as touching a
                                                // group 0 cell. Only the room 4 branch resets
                                                // dangerLevel. The other branch leaves it at 60, so
                                                // any further match in that case fires again
                                                // straight away.
                                                if (dangerLevel == 60) {
                                                    if (currentRoom == ROOM_MOSQUE) {
                                                        inManhole = false;
                                                        hiddenInManhole = false;
                                                        player.tileX = 1;
                                                        player.tileY = 15;
                                                        player.x = tileToScreenX(player.tileX, player.tileY);
                                                        player.y = tileToScreenY(player.tileX, player.tileY);
                                                        cameraX = player.x - (GameAssets.screenWidth >> 1);
                                                        cameraY = player.y - (GameAssets.screenHeight >> 1);
                                                        dangerLevel = 0;
                                                        dirty = true;
                                                        waitTimer = 20;
                                                        noticeType = 2;
                                                        activeMenu = 5;
                                                    } else {

                                                        inManhole = false;
                                                        hiddenInManhole = false;
                                                        if (gameOverImage == null) {
                                                            try {
                                                                if (gameOverImage == null) {
                                                                    gameOverImage = Image.createImage("/g0.png");
                                                                }
                                                            } catch (Exception e) {
                                                            }
                                                        }
                                                        player.x = GameAssets.screenWidth >> 1;
                                                        player.y = GameAssets.screenHeight >> 1;
                                                        player.setGroup(16);
                                                        activeMenu = 3;

                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // A cigarette is taken only by group 0 of template 0. It must also
                                // sit in the slot whose cigaretteRooms entry equals currentRoom; with
                                // {0,1,2,4}, slot 3 answers room 4. cigarettes, cigaretteStates and
                                // cigaretteRooms must each hold at least 4 entries, and cigarettes
                                // must have no null slots.
                                for (byte slot = 0; slot < 4; slot++) {
                                    if (sprite.tileX - sightTemplates[index][group][cell][1] == cigarettes[slot].tileX && sprite.tileY - sightTemplates[index][group][cell][0] == cigarettes[slot].tileY && cigarettes[slot].visible && group == 0 && index == 0 && currentRoom == cigaretteRooms[slot]) {
                                        hit = true;
                                        cigarettes[slot].visible = false;
                                        // The taken cigarette is parked at tile (0,0) and marked
                                        // inactive, so the active test keeps it from matching
                                        // again. cigaretteStates -1 marks the slot as hit.
                                        cigarettes[slot].tileX = 0;
                                        cigarettes[slot].tileY = 0;
                                        cigaretteStates[slot] = -1;
                                    }
                                }
                                break;
                            case 1:
                                // Same checks as direction 0, with each cell mapped to (column +
                                // b, row + a).
                                if (sprite.tileX + sightTemplates[index][group][cell][1] == player.tileX && (sprite.tileY + sightTemplates[index][group][cell][0] == player.tileY)) {
                                    if (group == 0 && (!inManhole || (inManhole && !hiddenInManhole))) {
                                        if (currentRoom == ROOM_MOSQUE) {
                                            inManhole = false;
                                            hiddenInManhole = false;
                                            player.tileX = 1;
                                            player.tileY = 15;
                                            player.x = tileToScreenX(player.tileX, player.tileY);
                                            player.y = tileToScreenY(player.tileX, player.tileY);
                                            cameraX = player.x - (GameAssets.screenWidth >> 1);
                                            cameraY = player.y - (GameAssets.screenHeight >> 1);
                                            dangerLevel = 0;
                                            dirty = true;
                                            waitTimer = 20;
                                            noticeType = 2;
                                            activeMenu = 5;
                                        } else {

                                            inManhole = false;
                                            hiddenInManhole = false;
                                            if (gameOverImage == null) {
                                                try {
                                                    if (gameOverImage == null) {
                                                        gameOverImage = Image.createImage("/g0.png");
                                                    }
                                                } catch (Exception e) {
                                                }
                                            }
                                            player.x = GameAssets.screenWidth >> 1;
                                            player.y = GameAssets.screenHeight >> 1;
                                            player.setGroup(16);
                                            activeMenu = 3;
                                        }

                                    } else {
                                        if (player.groupIndex != 3 && player.groupIndex != 5 && player.groupIndex != 10 && player.groupIndex != 12) {
                                            if (!inManhole || (inManhole && !hiddenInManhole)) {
                                                dangerNear = true;

                                                if ((secondDisguiseFound && !firstDisguiseFound) || (!secondDisguiseFound && firstDisguiseFound)) {
                                                    if (frameCounter % 4 == 0) {
                                                        dangerLevel = Math.min(dangerLevel + 1, 60);
                                                    }
                                                } else if (!secondDisguiseFound || !firstDisguiseFound) {
                                                    if (frameCounter % 2 == 0) {
                                                        dangerLevel = Math.min(dangerLevel + 1, 60);
                                                    }
                                                }
                                                if (dangerLevel == 60) {
                                                    if (currentRoom == ROOM_MOSQUE) {
                                                        inManhole = false;
                                                        hiddenInManhole = false;
                                                        player.tileX = 1;
                                                        player.tileY = 15;
                                                        player.x = tileToScreenX(player.tileX, player.tileY);
                                                        player.y = tileToScreenY(player.tileX, player.tileY);
                                                        cameraX = player.x - (GameAssets.screenWidth >> 1);
                                                        cameraY = player.y - (GameAssets.screenHeight >> 1);
                                                        dangerLevel = 0;
                                                        dirty = true;
                                                        waitTimer = 20;
                                                        noticeType = 2;
                                                        activeMenu = 5;
                                                    } else {

                                                        inManhole = false;
                                                        hiddenInManhole = false;
                                                        if (gameOverImage == null) {
                                                            try {
                                                                if (gameOverImage == null) {
                                                                    gameOverImage = Image.createImage("/g0.png");
                                                                }
                                                            } catch (Exception e) {
                                                            }
                                                        }
                                                        player.x = GameAssets.screenWidth >> 1;
                                                        player.y = GameAssets.screenHeight >> 1;
                                                        player.setGroup(16);
                                                        activeMenu = 3;
                                                    }
                                                }
                                            }
                                        }
                                    }

                                }

                                for (byte slot = 0; slot < 4; slot++) {
                                    if (sprite.tileX + sightTemplates[index][group][cell][1] == cigarettes[slot].tileX && sprite.tileY + sightTemplates[index][group][cell][0] == cigarettes[slot].tileY && cigarettes[slot].visible && group == 0 && index == 0 && currentRoom == cigaretteRooms[slot]) {
                                        hit = true;
                                        cigarettes[slot].visible = false;
                                        cigarettes[slot].tileX = 0;
                                        cigarettes[slot].tileY = 0;
                                        cigaretteStates[slot] = -1;
                                    }
                                }
                                break;
                            case 2:
                                // Same checks, with each cell mapped to (column + a, row + b).
                                if (sprite.tileX + sightTemplates[index][group][cell][0] == player.tileX && (sprite.tileY + sightTemplates[index][group][cell][1] == player.tileY)) {
                                    if (group == 0 && (!inManhole || (inManhole && !hiddenInManhole))) {
                                        if (currentRoom == ROOM_MOSQUE) {
                                            inManhole = false;
                                            hiddenInManhole = false;
                                            player.tileX = 1;
                                            player.tileY = 15;
                                            player.x = tileToScreenX(player.tileX, player.tileY);
                                            player.y = tileToScreenY(player.tileX, player.tileY);
                                            cameraX = player.x - (GameAssets.screenWidth >> 1);
                                            cameraY = player.y - (GameAssets.screenHeight >> 1);
                                            dangerLevel = 0;
                                            dirty = true;
                                            waitTimer = 20;
                                            noticeType = 2;
                                            activeMenu = 5;
                                        } else {

                                            inManhole = false;
                                            hiddenInManhole = false;
                                            if (gameOverImage == null) {
                                                try {
                                                    if (gameOverImage == null) {
                                                        gameOverImage = Image.createImage("/g0.png");
                                                    }
                                                } catch (Exception e) {
                                                }
                                            }
                                            player.x = GameAssets.screenWidth >> 1;
                                            player.y = GameAssets.screenHeight >> 1;
                                            player.setGroup(16);
                                            activeMenu = 3;

                                        }

                                    } else {

                                        if (player.groupIndex != 3 && player.groupIndex != 5 && player.groupIndex != 10 && player.groupIndex != 12) {
                                            if (!inManhole || (inManhole && !hiddenInManhole)) {
                                                dangerNear = true;

                                                if ((secondDisguiseFound && !firstDisguiseFound) || (!secondDisguiseFound && firstDisguiseFound)) {
                                                    if ((frameCounter % 4) == 0) {
                                                        dangerLevel = Math.min(dangerLevel + 1, 60);
                                                    }

                                                } else if (!secondDisguiseFound || !firstDisguiseFound) {
                                                    if ((frameCounter % 2) == 0) {
                                                        dangerLevel = Math.min(dangerLevel + 1, 60);
                                                    }

                                                }

                                                if (dangerLevel == 60) {
                                                    if (currentRoom == ROOM_MOSQUE) {
                                                        inManhole = false;
                                                        hiddenInManhole = false;
                                                        player.tileX = 1;
                                                        player.tileY = 15;
                                                        player.x = tileToScreenX(player.tileX, player.tileY);
                                                        player.y = tileToScreenY(player.tileX, player.tileY);
                                                        cameraX = player.x - (GameAssets.screenWidth >> 1);
                                                        cameraY = player.y - (GameAssets.screenHeight >> 1);
                                                        dangerLevel = 0;
                                                        dirty = true;
                                                        waitTimer = 20;
                                                        noticeType = 2;
                                                        activeMenu = 5;
                                                    } else {

                                                        inManhole = false;
                                                        hiddenInManhole = false;
                                                        if (gameOverImage == null) {
                                                            try {
                                                                if (gameOverImage == null) {
                                                                    gameOverImage = Image.createImage("/g0.png");
                                                                }
                                                            } catch (Exception e) {
                                                            }
                                                        }
                                                        player.x = GameAssets.screenWidth >> 1;
                                                        player.y = GameAssets.screenHeight >> 1;
                                                        player.setGroup(16);
                                                        activeMenu = 3;

                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                for (byte slot = 0; slot < 4; slot++) {
                                    if (sprite.tileX + sightTemplates[index][group][cell][0] == cigarettes[slot].tileX && sprite.tileY + sightTemplates[index][group][cell][1] == cigarettes[slot].tileY && cigarettes[slot].visible && group == 0 && index == 0 && currentRoom == cigaretteRooms[slot]) {
                                        hit = true;
                                        cigarettes[slot].visible = false;
                                        cigarettes[slot].tileX = 0;
                                        cigarettes[slot].tileY = 0;
                                        cigaretteStates[slot] = -1;
                                    }
                                }
                                break;
                            case 3:
                                // Same checks, with each cell mapped to (column - a, row - b).
                                if (sprite.tileX - sightTemplates[index][group][cell][0] == player.tileX && (sprite.tileY - sightTemplates[index][group][cell][1] == player.tileY)) {
                                    if (group == 0 && (!inManhole || (inManhole && !hiddenInManhole))) {
                                        if (currentRoom == ROOM_MOSQUE) {
                                            inManhole = false;
                                            hiddenInManhole = false;
                                            player.tileX = 1;
                                            player.tileY = 15;
                                            player.x = tileToScreenX(player.tileX, player.tileY);
                                            player.y = tileToScreenY(player.tileX, player.tileY);
                                            cameraX = player.x - (GameAssets.screenWidth >> 1);
                                            cameraY = player.y - (GameAssets.screenHeight >> 1);
                                            dangerLevel = 0;
                                            dirty = true;
                                            waitTimer = 20;
                                            noticeType = 2;
                                            activeMenu = 5;
                                        } else {

                                            inManhole = false;
                                            hiddenInManhole = false;
                                            if (gameOverImage == null) {
                                                try {
                                                    if (gameOverImage == null) {
                                                        gameOverImage = Image.createImage("/g0.png");
                                                    }
                                                } catch (Exception e) {
                                                }
                                            }
                                            player.x = GameAssets.screenWidth >> 1;
                                            player.y = GameAssets.screenHeight >> 1;
                                            player.setGroup(16);
                                            activeMenu = 3;
                                        }

                                    } else {
                                        if (player.groupIndex != 3 && player.groupIndex != 5 && player.groupIndex != 10 && player.groupIndex != 12) {
                                            if (!inManhole || (inManhole && !hiddenInManhole)) {
                                                dangerNear = true;
                                                if ((secondDisguiseFound && !firstDisguiseFound) || (!secondDisguiseFound && firstDisguiseFound)) {
                                                    if (frameCounter % 4 == 0) {
                                                        dangerLevel = Math.min(dangerLevel + 1, 60);

                                                    }
                                                } else if (!secondDisguiseFound || !firstDisguiseFound) {
                                                    if (frameCounter % 2 == 0) {
                                                        dangerLevel = Math.min(dangerLevel + 1, 60);

                                                    }

                                                }
                                                if (dangerLevel == 60) {
                                                    if (currentRoom == ROOM_MOSQUE) {
                                                        inManhole = false;
                                                        hiddenInManhole = false;
                                                        player.tileX = 1;
                                                        player.tileY = 15;
                                                        player.x = tileToScreenX(player.tileX, player.tileY);
                                                        player.y = tileToScreenY(player.tileX, player.tileY);
                                                        cameraX = player.x - (GameAssets.screenWidth >> 1);
                                                        cameraY = player.y - (GameAssets.screenHeight >> 1);
                                                        dangerLevel = 0;
                                                        dirty = true;
                                                        waitTimer = 20;
                                                        noticeType = 2;
                                                        activeMenu = 5;
                                                    } else {

                                                        inManhole = false;
                                                        hiddenInManhole = false;
                                                        if (gameOverImage == null) {
                                                            try {
                                                                if (gameOverImage == null) {
                                                                    gameOverImage = Image.createImage("/g0.png");
                                                                }
                                                            } catch (Exception e) {
                                                            }
                                                        }
                                                        player.x = GameAssets.screenWidth >> 1;
                                                        player.y = GameAssets.screenHeight >> 1;
                                                        player.setGroup(16);
                                                        activeMenu = 3;

                                                    }
                                                }
                                            }
                                        }
                                    }

                                }

                                for (byte slot = 0; slot < 4; slot++) {
                                    if (sprite.tileX - sightTemplates[index][group][cell][0] == cigarettes[slot].tileX && sprite.tileY - sightTemplates[index][group][cell][1] == cigarettes[slot].tileY && cigarettes[slot].visible && group == 0 && index == 0 && currentRoom == cigaretteRooms[slot]) {
                                        hit = true;
                                        cigarettes[slot].visible = false;
                                        cigarettes[slot].tileX = 0;
                                        cigarettes[slot].tileY = 0;
                                        cigaretteStates[slot] = -1;
                                    }
                                }
                        }
                    }
                }
            }

        }
        return hit;
    }

    // Draws a closed outline through the given points.
    private void drawPolygon(Graphics graphics, int[] xs, int[] ys, int color) {
        // Joins each point to the next and the last point back to the first.
        graphics.setColor(color);
        for (byte k = 0; k < xs.length; k++) {
            if (k == xs.length - 1) {
                graphics.drawLine(xs[k], ys[k], xs[0], ys[0]);
            } else {
                graphics.drawLine(xs[k], ys[k], xs[k + 1], ys[k + 1]);
            }
        }
    }

    private void drawSight(Animator sprite, int shape, int direction) {
        // Draws the sight outline around an enemy in view coordinates. The colour value puts bits
        // in the top byte, which setColor ignores, so the outline is plain green.
        screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
        // Shape 0 uses outline 0, shapes 1 and 2 share outline 1, and shape 3 uses outline 2.
        // Directions 0 and 1 read walkFrameOffsetsY and directions 2 and 3 read shapeVertices,
        // with 1 and 3 mirrored by negation.
        switch (shape) {
            case 0:
                int[] xs0 = new int[shapeVertices[0][0].length];
                int[] ys0 = new int[shapeVertices[0][0].length];
                switch (direction) {
                    case 0:
                        for (byte k = 0; k < xs0.length; k++) {
                            xs0[k] = sprite.x - cameraX + walkFrameOffsetsY[0][0][k];
                            ys0[k] = sprite.y - cameraY + walkFrameOffsetsY[0][1][k];
                        }
                        drawPolygon(screenGraphics, xs0, ys0, 100 << 24 | 255 << 8);
                        break;
                    case 1:
                        for (byte k = 0; k < xs0.length; k++) {
                            xs0[k] = sprite.x - cameraX - walkFrameOffsetsY[0][0][k];
                            ys0[k] = sprite.y - cameraY - walkFrameOffsetsY[0][1][k];
                        }
                        drawPolygon(screenGraphics, xs0, ys0, 100 << 24 | 255 << 8);
                        break;
                    case 2:
                        for (byte k = 0; k < xs0.length; k++) {
                            xs0[k] = sprite.x - cameraX + shapeVertices[0][0][k];
                            ys0[k] = sprite.y - cameraY + shapeVertices[0][1][k];
                        }
                        drawPolygon(screenGraphics, xs0, ys0, 100 << 24 | 255 << 8);
                        break;
                    case 3:
                        for (byte k = 0; k < xs0.length; k++) {
                            xs0[k] = sprite.x - cameraX - shapeVertices[0][0][k];
                            ys0[k] = sprite.y - cameraY - shapeVertices[0][1][k];
                        }
                        drawPolygon(screenGraphics, xs0, ys0, 100 << 24 | 255 << 8);
                        break;
                }
                break;
            case 1:
            case 2:
                int[] xs1 = new int[shapeVertices[1][0].length];
                int[] ys1 = new int[shapeVertices[1][0].length];
                switch (direction) {
                    case 0:
                        for (byte k = 0; k < xs1.length; k++) {
                            xs1[k] = sprite.x - cameraX + walkFrameOffsetsY[1][0][k];
                            ys1[k] = sprite.y - cameraY + walkFrameOffsetsY[1][1][k];
                        }
                        drawPolygon(screenGraphics, xs1, ys1, 100 << 24 | 255 << 8);
                        break;
                    case 1:
                        for (byte k = 0; k < xs1.length; k++) {
                            xs1[k] = sprite.x - cameraX - walkFrameOffsetsY[1][0][k];
                            ys1[k] = sprite.y - cameraY - walkFrameOffsetsY[1][1][k];
                        }
                        drawPolygon(screenGraphics, xs1, ys1, 100 << 24 | 255 << 8);
                        break;
                    case 2:
                        for (byte k = 0; k < xs1.length; k++) {
                            xs1[k] = sprite.x - cameraX + shapeVertices[1][0][k];
                            ys1[k] = sprite.y - cameraY + shapeVertices[1][1][k];
                        }
                        drawPolygon(screenGraphics, xs1, ys1, 100 << 24 | 255 << 8);
                        break;
                    case 3:
                        for (byte k = 0; k < xs1.length; k++) {
                            xs1[k] = sprite.x - cameraX - shapeVertices[1][0][k];
                            ys1[k] = sprite.y - cameraY - shapeVertices[1][1][k];
                        }
                        drawPolygon(screenGraphics, xs1, ys1, 100 << 24 | 255 << 8);
                        break;
                }
                break;
            case 3:
                int[] xs3 = new int[shapeVertices[2][0].length];
                int[] ys3 = new int[shapeVertices[2][0].length];
                switch (direction) {
                    case 0:
                        for (byte k = 0; k < xs3.length; k++) {
                            xs3[k] = sprite.x - cameraX + walkFrameOffsetsY[2][0][k];
                            ys3[k] = sprite.y - cameraY + walkFrameOffsetsY[2][1][k];
                        }
                        drawPolygon(screenGraphics, xs3, ys3, 100 << 24 | 255 << 8);
                        break;
                    case 1:
                        for (byte k = 0; k < xs3.length; k++) {
                            xs3[k] = sprite.x - cameraX - walkFrameOffsetsY[2][0][k];
                            ys3[k] = sprite.y - cameraY - walkFrameOffsetsY[2][1][k];
                        }
                        drawPolygon(screenGraphics, xs3, ys3, 100 << 24 | 255 << 8);
                        break;
                    case 2:
                        for (byte k = 0; k < xs3.length; k++) {
                            xs3[k] = sprite.x - cameraX + shapeVertices[2][0][k];
                            ys3[k] = sprite.y - cameraY + shapeVertices[2][1][k];
                        }
                        drawPolygon(screenGraphics, xs3, ys3, 100 << 24 | 255 << 8);
                        break;
                    case 3:
                        for (byte k = 0; k < xs3.length; k++) {
                            xs3[k] = sprite.x - cameraX - shapeVertices[2][0][k];
                            ys3[k] = sprite.y - cameraY - shapeVertices[2][1][k];
                        }
                        drawPolygon(screenGraphics, xs3, ys3, 100 << 24 | 255 << 8);
                        break;
                }
                break;
        }
    }

    private boolean checkZoneTrigger() {
        if (stage == 1) {
            // Only entry 0 of each disguiseSpots list is read. Entries are {room, x, y}. For
            // example, {5,16,2} covers x 15 to 17 and y 1 to 4 in room 5, and it sets
            // firstDisguiseFound.
            for (byte zone = 0; zone < 1; zone++) {
                if (currentRoom == disguiseSpots[0][zone][0] && !firstDisguiseFound && player.tileX >= disguiseSpots[0][zone][1] - 1 && player.tileX <= disguiseSpots[0][zone][1] + 1 && player.tileY >= disguiseSpots[0][zone][2] - 1 && player.tileY <= disguiseSpots[0][zone][2] + 2) {
                    firstDisguiseFound = true;
                    return true;
                }
                if (currentRoom == disguiseSpots[1][zone][0] && !secondDisguiseFound && player.tileX >= disguiseSpots[1][zone][1] - 1 && player.tileX <= disguiseSpots[1][zone][1] + 1 && player.tileY >= disguiseSpots[1][zone][2] - 1 && player.tileY <= disguiseSpots[1][zone][2] + 2) {
                    secondDisguiseFound = true;
                    return true;
                }
            }

        } else if (stage == 0) {
            // Rows are {room, x, y, reached}. The scan stops at the first row for another room,
            // so only the rows before the first mismatch are examined. With every row in room 1,
            // no other room triggers here.
            for (byte zone = 0; zone < hintSpots.length; zone++) {
                if (currentRoom == hintSpots[zone][0]) {
                    if (player.tileX >= hintSpots[zone][1] - 1 && player.tileX <= hintSpots[zone][1] + 1 && player.tileY >= hintSpots[zone][2] - 1 && player.tileY <= hintSpots[zone][2] + 2) {
                        // The reached flag is written but not tested here, so standing in the zone
                        // returns true on every call. noticeType becomes row + 3, so rows 0 to 2 give
                        // types 3 to 5. If boxes overlap, the first matching row wins.
                        hintSpots[zone][3] = 1;
                        noticeType = zone + 3;
                        return true;
                    }
                } else {
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Moves, bobs and draws the helicopter, then checks the car against its line of fire. The lanes
     * (laneX, laneY) are (0, 0), (-64, 32) and (-128, 64).
     */
    private void updateHelicopter()
    {
        if(helicopterEntering)
        {
            // During entry the helicopter plays animation 9, restarting it whenever it ends.
            if(helicopter.groupIndex == 9 && helicopter.finished)
                helicopter.reset();
            else
            if(helicopter.groupIndex != 9)
                helicopter.setGroup(9);
            laneX += 4;
            laneY += 2;
            if(laneX == -64)
                helicopterEntering = false;
        } else
        if(helicopter.groupIndex == 0 || helicopter.groupIndex == 9)
        {
            if(idle)
            {
                if(restTimer > 0)
                    restTimer--;
                else
                {
                    if(helicopter.groupIndex == 9 && helicopter.finished)
                        helicopter.reset();
                    else
                    if(helicopter.groupIndex != 9)
                        helicopter.setGroup(9);
                    // bobX toggles between 0 and 4 each frame. bobsLeft drops once per full
                    // bob, so 6 bobs take 12 frames and always end with bobX back at 0.
                    if(bobX == 0)
                    {
                        bobX += 4;
                        bobY += 2;
                    } else
                    if(bobX == 4)
                    {
                        bobsLeft--;
                        bobX -= 4;
                        bobY -= 2;
                    }
                    // At rest laneY can only be 0, 32 or 64, so one of these three branches picks
                    // the next move. willDropBomb decides whether that move ends in an attack.
                    if(bobsLeft == 0 && laneY == 0)
                    {
                        idle = false;
                        movingDown = true;
                        bobsLeft = 6;
                        helicopter.setGroup(0);
                        if(randomInt(100) < 50)
                            willDropBomb = true;
                        else
                            willDropBomb = false;
                    } else
                    if(bobsLeft == 0 && laneY == 64)
                    {
                        idle = false;
                        movingUp = true;
                        bobsLeft = 6;
                        helicopter.setGroup(0);
                        if(randomInt(100) < 50)
                            willDropBomb = true;
                        else
                            willDropBomb = false;
                    } else
                    if(bobsLeft == 0 && laneY == 32)
                    {
                        idle = false;
                        if(randomInt(100) < 50)
                            movingUp = true;
                        else
                            movingDown = true;
                        bobsLeft = 6;
                        helicopter.setGroup(0);
                        if(randomInt(100) < 50)
                            willDropBomb = true;
                        else
                            willDropBomb = false;
                    }
                }
            } else
            if(movingDown)
            {
                // Moves one lane down-left per 16 frames: laneX -4 and laneY +2 per frame. From
                // laneY 0, the lane at 32 is passed on the way to 64.
                laneX -= 4;
                laneY += 2;
                if(laneY == 64)
                {
                    if(willDropBomb)
                    {
                        helicopter.setGroup(0);
                        attackTimer = 30;
                        attacking = true;
                        bombFalling = true;
                        movingDown = false;
                        // The marker starts at the helicopter's base position, and the target is
                        // (carBaseX + aimOffsetX, carBaseY + aimOffsetY) = (132, 176) with the field
                        // defaults.
                        markerX = helicopterBaseX + laneX;
                        markerY = helicopterBaseY + laneY;
                        markerTargetX = carBaseX + aimOffsetX;
                        markerTargetY = carBaseY + aimOffsetY;
                        willDropBomb = false;
                    } else
                    {
                        idle = true;
                        attacking = false;
                        movingDown = false;
                    }
                } else
                if(laneY == 32 && !willDropBomb && randomInt(100) < 50)
                {
                    idle = true;
                    attacking = false;
                    movingDown = false;
                    restTimer = 20;
                }
            } else
            if(movingUp)
            {
                laneX += 4;
                laneY -= 2;
                // Upward moves mirror the downward ones and end in the top lane at laneY 0.
                if(laneY == 0)
                {
                    if(willDropBomb)
                    {
                        helicopter.setGroup(0);
                        attackTimer = 30;
                        attacking = true;
                        bombFalling = true;
                        movingUp = false;
                        markerX = helicopterBaseX + laneX;
                        markerY = helicopterBaseY + laneY;
                        markerTargetX = carBaseX + aimOffsetX;
                        markerTargetY = carBaseY + aimOffsetY;
                        willDropBomb = false;
                    } else
                    {
                        idle = true;
                        attacking = false;
                        movingUp = false;
                    }
                } else
                if(laneY == 32 && !willDropBomb && randomInt(100) < 50)
                {
                    idle = true;
                    attacking = false;
                    movingUp = false;
                    restTimer = 20;
                }
            } else
            if(attacking)
            {
                attackTimer--;
                if(attackTimer == 0)
                {
                    idle = true;
                    attacking = false;
                }
            }
        } else
        if(helicopter.finished)
            if(helicopter.groupIndex == 4)
            {
                helicopter.setGroup(0);
            } else
            {
                laneX = -248;
                laneY = -60;
                // Lives for the next entry: 5 only when helicoptersDowned is exactly 2, otherwise 3.
                if(helicoptersDowned == 2)
                    helicopterLives = 5;
                else
                    helicopterLives = 3;
                helicopterEntering = true;
                idle = true;
            }
        // Final position: base plus bob plus lane.
        helicopter.x = helicopterBaseX + bobX + laneX;
        helicopter.y = helicopterBaseY + bobY + laneY;
        helicopter.drawAt(0, 0);
        screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
        screenGraphics.setColor(100, 100, 100);
        // Shadow ellipse drawn 50 px below the helicopter, on a full-screen clip.
        screenGraphics.fillArc((helicopterBaseX + bobX + laneX) - 20, (helicopterBaseY + bobY + laneY) + 50, 20, 10, 0, 360); //balónt,árnyék
        
        if((helicopterEntering || idle) && frameCounter % 2L == 0L && !willDropBomb)
        {
            screenGraphics.setColor(0, 0, 255);
            screenGraphics.drawArc((helicopterBaseX + bobX + laneX) + 32, (helicopterBaseY + bobY + laneY) + 50, 30, 20, 0, 360);
        }
        // Gunfire runs only while resting or entering in animation 9 with no attack pending.
        if((helicopterEntering || idle) && helicopter.groupIndex == 9 && !willDropBomb)
        {
            gunfire.x = (helicopterBaseX + bobX + laneX + 16) + 32; //megadja a lövedék s koordinátáit...
            gunfire.y = ((helicopterBaseY + bobY + laneY) + 50) + 4;
            gunfire.drawAt(0, 0);
            if(gunfire.finished)
                gunfire.reset();
            // Hits the car only within 2 px of the helicopter's row (its y + 68), while the car plays
            // animation 1 and entry is over. Energy never drops below 0.
            if(car.y >= helicopter.y + 68 - 2 && car.y <= helicopter.y + 68 + 2 && car.groupIndex == 1 && !helicopterEntering)
            {
                // helicopter.y + 68 is 76 + bobY + laneY + 68, and car.y is 144 + aimOffsetY. A
                // hit therefore needs the car in the helicopter's lane, within the 2 px bob.
                car.setGroup(3);
                energy = Math.max(0, energy - 1);
            }
        }
    }

    private void drawMarker(int x, int y, int targetX, int targetY)
    {
        int reachedX = 0;
        int reachedY = 0;
        if(!bombExploding)
        {
            // The bomb homes in on the target 4 px per axis per frame, and each axis counts as
            // reached inside a 4 px window.
            if(markerX > targetX + 4)
                markerX -= 4;
            else if(x < targetX - 4)
                markerX += 4;
            else
                reachedX = 1;
            if(markerY > targetY + 4) {
                markerY -= 4;
            }
            else if(markerY < targetY - 4) {
                markerY += 4;
            }
            else {
                reachedY = 1;
            }
            helicopterBomb.x = markerX;
            helicopterBomb.y = markerY;
            if (helicopterBomb.finished)
                helicopterBomb.reset();
            screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
            screenGraphics.setColor(100, 100, 100);
            screenGraphics.fillArc(markerX, markerY + 20, 15, 7, 0, 360);
            if (frameCounter % 2L == 0L) {
                screenGraphics.setColor(255, 0, 0);
                screenGraphics.drawArc(targetX - 15, targetY - 10, 30, 20, 0, 360);
            }
            if (reachedX == 0 || reachedY == 0)
                return;
            // The bomb explodes once both axes are within range. Animation 8 then
            // plays until it finishes, which clears bombExploding and bombFalling.
            bombExploding = true;
            helicopterBomb.setGroup(8);
            // A looser window than updateHelicopter's: 10 px either side of the target row.
            if (car.y <= targetY + 10 && car.y >= targetY - 10 && car.groupIndex == 1 && !helicopterEntering)
            {
                car.setGroup(3);
                energy = Math.max(0, energy - 1);
            }
        }
        else {
            if(helicopterBomb.finished)
            {
                bombExploding = false;
                helicopterBomb.setGroup(7);
                bombFalling = false;
            } else
            {
                helicopterBomb.x = markerX;
                helicopterBomb.y = markerY;
            }
        }
    }

    /**
     * Draws the thrown item along throwOffsets while throwStep counts down, and checks it against
     * the helicopter once.
     */
    private void updateThrownBomb()
    {
        if(throwStep > 0)
        {
            screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
            // The item is drawn at the target plus the arc offset, shifted 7 px right and 41 px
            // up.
            thrownBomb.x = throwTargetX + throwOffsets[8 - throwStep][0] + 7;
            thrownBomb.y = throwTargetY + throwOffsets[8 - throwStep][1] + 7 - 48;
            thrownBomb.drawAt(0, 0); //lövedék megjelenítése, ha throwStep>0
            
            // Only the frame with throwStep 3 (offset -48, -24) can hit, and only within 2 px of
            // row laneY + 144 while the helicopter is idle or bobbing.
            if(throwTargetY >= laneY +144 -2 && throwTargetY <= laneY +144 +2 && throwStep == 3 && (helicopter.groupIndex == 0 || helicopter.groupIndex == 9)) //ha a persont eltalálták
            {
                // throwTargetY is 144 + aimOffsetY and the test row is laneY + 144, so a throw
                // hits only when it was made from the helicopter's lane.
                throwStep = 0;
                throwing = false;
                // On the last life, the helicopter plays animation 2, and the pending attack and rest
                // are dropped so updateHelicopter reaches its respawn branch.
                helicopterLives = Math.max(0, helicopterLives - 1);
                if(helicopterLives > 0)
                    helicopter.setGroup(4);
                else
                {
                    helicopter.setGroup(2);  
                    helicoptersDowned++; 
                    
                    attacking = false;
                    willDropBomb = false;
                    
                    restTimer = 0;
                }
            } else
            {
                throwStep--;
            }
        } else
        {
            throwing = false;
        }
    }

    private void updateProjectile()
    {
        // enemies[0] is the chase projectile. A column of 0 or less means it is waiting to launch.
        if(enemies[0].tileX <= 0)
        {
        	if (randomInt(100) < 20) { //Azzal, hogy ez csak 20%-nál kisebb esetén, igazából lassan lövöldöz.
                if(randomInt(100) < 50) enemies[0].setGroup(14);
                else enemies[0].setGroup(3);
                // Launch tile (20, 2) is screen position (288, 176), right of the 240 px view.
                // Each (-8, -4) step is half a column, so the column falls from 20 to 0 in 40
                // frames, after which the projectile may launch again.
                enemies[0].tileX = 20; //Ez itt az "x" (A pályára értend!)
                enemies[0].tileY = 2;
                enemies[0].x = tileToScreenX(enemies[0].tileX, enemies[0].tileY);
                enemies[0].y = tileToScreenY(enemies[0].tileX, enemies[0].tileY);
            }
		}
        else
        if(enemies[0].tileX >= 0) //ha nagyobb mint nulla, az azt jelenti, hogy repdeicsél
        {
            enemies[0].x -= 8;
            enemies[0].y -= 4;
            enemies[0].tileX = screenToCol(enemies[0].x, enemies[0].y);
            enemies[0].tileY = screenToRow(enemies[0].x, enemies[0].y);
            enemies[0].drawAt(0, 0);
        }
    }
}
