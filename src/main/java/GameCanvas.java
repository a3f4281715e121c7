import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
   /**
    * The three rows differ in length (17, 14 and 8 ids), so indexing must use the chosen row's own
    * length.
    */
   public byte[][] stageImageIds = new byte[][]{{0, 7, 2, 10, 11, 14, 17, 18, 6, 8, 12, 3, 5, 4, 9, 23, 24}, {0, 7, 2, 14, 17, 18, 6, 8, 1, 15, 3, 5, 4, 9}, {19, 20, 21, 22, 5, 1, 12, 10}};
   public boolean imagesPending = false;
   public boolean paused = false;
   private boolean isRunning = false;
   private int lastKeyState;
   private boolean inputLocked = false;
   private int frameCounter3;
   private int originY;
   /**
    * Offsets are whole multiples of 6, matching the default cellSize, so every entry lands exactly
    * on a neighbouring cell corner.
    */
   private int[][] neighborOffsets = new int[][]{{0, 0}, {0, 6}, {6, 6}, {6, 0}, {-6, 6}, {0, -6}};
   private boolean dirty2 = false;
   private int[][] buttonCounts = new int[2][4];
   private boolean hasPassword;
   private int animTimer;
   /**
    * Two sets of three hint strings; both rows must keep the same count.
    */
   private String[][] hintTexts = new String[][]{{"蓝色不在绿色的右方", "绿色在黄色的左邻", "红色在蓝色的左邻"}, {"黄色在绿色的右方", "绿色在红色的左邻", "红色在蓝色的左邻"}};
   private boolean bonusActive;
   private boolean active;
   private int cursorRow;
   private int cursorCol;
   private static final int[][] DEFAULT_PATHS = new int[][]{{1, 3, 2, 4}, {2, 1, 3, 4}};
   private int[][] spawnTable = new int[][]{{1, 2, 1, 0}, {1, 16, 5, 0}, {1, 10, 12, 0}};
   private int cursor;
   private int cameraX;
   private int phase;
   private int fadeAlpha;
   private int frameCounter;
   private int delayTimer;
   /**
    * Eight steps of {dx, dy}. After the first step, x falls by 12 each step, from 0 to -72. y
    * falls by 8 per step to -32 at step 4, then climbs back to -8 by the last step.
    */
   private int[][] jumpOffsets = new int[][]{{0, 0}, {0, -8}, {-12, -16}, {-24, -24}, {-36, -32}, {-48, -24}, {-60, -16}, {-72, -8}};
   private int animStep;
   private int scrollY;
   private int ammo;
   private boolean actionStarted;
   private int bombCount;
   private boolean gameOver;
   private int planeHits;
   private boolean active2 = true;
   private boolean captured;
   private boolean attacking;
   private boolean awaitingInput;
   private int enemyCount;
   private int gateY;
   private int gateWidth;
   private int gateHeight;
   private int gateX;
   private boolean idle = true;
   private int cellSize = 6;
   private boolean introShown;
   private boolean bonusCollected;
   private int leftBound = -248;
   private int minY = -60;
   private int bobX;
   private int bobY;
   private int ammo2 = 3;
   private boolean exploding;
   private boolean exitRequested;
   private int hitOffsetX = -64;
   private int hitOffsetY = 32;
   public int centerX = 196;
   public int centerY = 144;
   public int hudX = 120;
   public int panelHeight = 76;
   private String[] creditLines = new String[]{"        我开着车冲进了", "米国人的地雷区，我", "究竟为什么要这样做，", "我已经记不太清楚了，", "只是觉得当时脑子一", "片混乱。", "", "        如果想知道我最", "后是否平安的到达了", "飞机场，是否与家人", "一起坐飞机逃离了巴", "各大，就全看您在下", "回故事中的表现了。", "", "        在此我代表所有", "的制作人员感谢您对", "本游戏的支持。后会", "有期！", "", "企划", "李明", "", "程序", "王强", "", "美工", "刘洋", "陈刚", "", "音乐", "周涛", "", "测试", "吴伟"};
   private boolean isEnding = false;
   private int countdown;
   private byte[][][] enemyPatrols = new byte[][][]{{{5, 16, 2}}, {{1, 10, 12}}};
   private boolean hintShown = false;
   private boolean exitUnlocked = false;
   private int[] enemyState = new int[]{1, 1, 1, 1};
   private byte[] enemyKinds = new byte[]{0, 1, 2, 4};
   private int animFrame;
   /**
    * Each group holds two rows of equal length (8, 8 and 4), read as parallel sequences;
    * walkFrameOffsetsY follows the same 3-group, 8/8/4 shape, so the two tables must be edited
    * together.
    */
   private int[][][] shapeVertices = new int[][][]{{{16, 48, 32, 48, 32, 16, 0, -32}, {-16, 0, 8, 16, 24, 16, 24, 8}}, {{16, 32, 8, 32, 16, 0, -16, -32}, {-16, -8, 0, 8, 16, 8, 16, 8}}, {{0, 32, 16, -16}, {-8, 8, 16, 0}}};
   private int[][][] walkFrameOffsetsY = new int[][][]{{{-32, 0, 16, 32, 48, 32, 48, 16}, {-8, -24, -16, -24, -16, -8, 0, 16}}, {{-32, -16, 0, 16, 32, 16, 32, 16}, {-8, -16, -8, -16, -8, 0, 8, 16}}, {{-16, 16, 32, 0}, {0, -16, -8, 8}}};
   /**
    * Four groups of {dx, dy} offset lists; the first group has three lists and the rest have two.
    */
   private byte[][][][] moveTemplates = new byte[][][][]{{{{0, 0}, {0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {2, 0}}, {{0, -2}, {1, -2}, {2, -1}, {3, 0}, {2, 1}, {1, 2}, {0, 2}, {-1, 1}, {-1, -1}}, {{0, -3}, {1, -3}, {2, -3}, {2, -2}, {3, -2}, {3, -1}, {4, -1}, {4, 0}, {5, 0}, {4, 1}, {3, 1}, {3, 2}, {2, 2}, {2, 3}, {1, 3}, {0, 3}, {-1, 2}, {-2, 1}, {-2, 0}, {-1, 0}, {-2, -1}, {-1, -2}}}, {{{0, 0}, {0, -1}, {1, 0}, {0, 1}}, {{1, -1}, {1, 1}, {-1, 1}, {-1, 0}, {-1, -1}}}, {{{0, 0}, {0, -1}, {1, 0}, {0, 1}}, {{1, -1}, {2, 0}, {1, 1}}}, {{{0, 0}, {1, 0}}, {{0, -1}, {1, -1}, {1, 1}, {0, 1}}}};
   /**
    * Every row has exactly five values across all six groups.
    */
   private byte[][][] tileLayout = new byte[][][]{{{0, 2, 3, 8, 3}, {8, 0, 10, 0, 10}, {3, 4, 5, 4, 5}, {1, 8, 5, 8, 8}, {7, 15, 8, 15, 8}, {1, 16, 2, 16, 7}, {1, 4, 10, 4, 15}, {1, 15, 9, 15, 15}, {9, 3, 16, 3, 16}}, {{1, 5, 1, 5, 10}, {1, 11, 3, 11, 8}, {9, 17, 6, 17, 6}, {8, 2, 13, 2, 13}, {8, 11, 13, 11, 13}, {0, 11, 11, 18, 11}, {0, 3, 17, 10, 17}, {0, 11, 17, 15, 17}, {9, 17, 15, 17, 15}}, {{6, 15, 3, 15, 3}, {1, 17, 3, 17, 7}, {9, 1, 7, 1, 7}, {1, 3, 4, 3, 8}, {7, 7, 5, 7, 5}, {0, 11, 8, 17, 8}, {1, 9, 9, 9, 14}, {7, 13, 14, 13, 14}, {0, 10, 17, 15, 17}, {7, 5, 18, 5, 18}}, {{2, 3, 2, 3, 2}, {9, 9, 9, 9, 9}, {4, 3, 6, 3, 6}, {0, 16, 8, 19, 8}, {3, 17, 10, 17, 10}, {0, 16, 11, 19, 11}, {7, 11, 14, 11, 14}, {0, 1, 16, 5, 16}, {0, 6, 16, 16, 16}, {1, 7, 2, 7, 8}}, {{6, 8, 4, 8, 4}, {7, 7, 12, 7, 12}, {3, 11, 6, 11, 6}, {0, 2, 8, 9, 8}, {1, 12, 6, 12, 12}, {3, 13, 12, 13, 12}, {9, 8, 15, 8, 15}}, {{0, 4, 2, 15, 2}, {0, 8, 6, 16, 6}, {1, 16, 3, 16, 16}, {1, 3, 3, 3, 16}, {2, 10, 12, 10, 12}, {2, 13, 12, 13, 12}}};
   private int fadeAlpha2;
   private Image backgroundImage;
   private static final String[] introTexts = new String[]{"游戏介绍：", "米国人终于找到了萨达", "姆藏匿大杀器的证据，", "对巴各大进行大规模军", "事行动，萨达姆在这种", "情况下只能选择逃跑，", "作为玩家的你需运用各", "种手段越过重重阻碍，", "最终逃亡。", "", "游戏中按键设置", "５键或中间键：趴下/", "跳入窨井。", "方向键：萨达姆的移动", "靠近墙的时候会做出贴", "墙动作", "右软键：呼出菜单。", "数字５键或中间键：决", "定选项。", "数字0键拾起香烟或放", "下香烟。", "数字3键调查垃圾桶。", "右软键：返回上级菜单", "方向键：选择选项。", "＃号键查看透视地图", "＊号键切换雷达搜索", "范围", "", "解密操作说明：", "方向左右键：选择密码", "锁。", "方向上下键：选择颜色", "５键或中间键：决定。", "", "追逐战操作说明：", "数字５键或中间键：扔", "炸弹", "方向键：变换汽车位置", "", "炸弹掉落的躲避方法：", "地上的黑影就是炸弹掉", "下的中心点，而周围闪", "烁的黄色边框表示，正", "站在炸弹的爆炸范围内", "这时立刻按5键或中间", "键来躲避。如果站在炸", "弹的中心点，周围闪烁", "的就是红色的边框，这", "时你就只能立刻离开中", "心点了。", "", "米国兵视野说明：", "米国兵不同的行动表现", "视野范围也是不同的，", "你所看到的范围是危险", "的区域，而再向外扩展", "至2格的范围是警戒区", "域，走进警戒区域时，", "人物头像左边的危险槽", "会不断增加，增加满时", "你就被捕了，但是当你", "不幸进最危险的区域时", "就会直接被捕。", "", "追逐战游戏说明：", "米国直升飞机会用两种", "攻击方式攻击玩家：机", "枪扫射和跟踪导弹。", "", "关卡任务简介：", "第一关", "萨达姆一边躲避炸弹，", "一边寻找家人。", "第二关", "萨达姆到达住宅区右上", "角后，得知要找到垃圾", "桶中的两样易容道具才", "可离开。", "第三关", "萨达姆逃出了市区，但", "米国人的直升飞机又追", "了过来。", "", "示例无线代理发行", "客服电话:", "000-00000000", "客服email:", "support@publisher.example", "内容提供：", "示例软件有限公司", "版本号： 1.0.0"};
   private static final String[] creditTexts = new String[]{"示例无线代理发行", "客服电话:", "000-00000000", "客服email:", "support@publisher.example", "内容提供：", "示例软件有限公司", "版本号： 1.0.0"};
   private boolean enemyFrozen = false;
   private String[] districtNames = new String[]{"广场区", "宗教区", "商务区", "住宅区", "清真寺", "中央银行"};
   private boolean isPausedGame = false;
   /**
    * Two groups of six three-value rows.
    */
   private byte[][][] dangerCells = new byte[][][]{{{11, 11, 1}, {1, 17, 2}, {9, 9, 2}, {7, 10, 3}, {9, 12, 5}, {4, 8, 1}}, {{16, 1, 5}, {10, 13, 1}, {14, 2, 3}, {14, 2, 3}, {14, 2, 3}, {14, 2, 3}}};
   /**
    * Every row's length is 2 plus four times its second value; {5, 2, 12, 8, 12, 10, 13, 8, 13,
    * 10} carries eight values after its first two. Rows that break this rule would be read short
    * or past their end.
    */
   private byte[][][] obstacleShapes = new byte[][][]{{{0, 1, 3, 12, 6, 12}, {1, 1, 10, 11, 13, 11}, {2, 1, 1, 16, 1, 19}, {2, 1, 8, 9, 11, 9}, {3, 3, 7, 7, 7, 13, 8, 13, 10, 13, 11, 14, 11, 16}, {5, 2, 12, 8, 12, 10, 13, 8, 13, 10}, {1, 2, 2, 8, 6, 8, 10, 8, 11, 8}}, {{4, 1, 2, 5, 2, 5}, {4, 1, 8, 7, 8, 12}, {4, 1, 18, 0, 18, 3}, {3, 2, 14, 2, 14, 3, 15, 3, 16, 3}, {3, 2, 14, 2, 14, 3, 15, 3, 16, 3}}};
   private byte[] stageLimits = new byte[]{8, 6};
   private int phase2;
   private boolean introDone = false;
   private boolean blinking = false;
   private short[] frameData;
   private byte pageIndex;
   private byte currentState;
   private boolean dialogVisible;
   private int flashTimer;
   private byte ammo3;
   private byte currentLevel;
   private StringBuffer messageBuffer = new StringBuffer();
   /**
    * Computed once, at construction, from the canvas width less a 6-pixel margin on each side,
    * split into 18 cells; a 240-pixel width gives (240 - 12) / 18 = 12. Integer division drops the
    * remainder, and widths under 30 give 0.
    */
   private final byte cellSize2 = (byte)((this.getWidth() - 6 - 6) / 18);
   private int stage = 0;
   private int bombTimer = 0;
   private int fadeY = 0;
   private int fadeStep = 4;
   private boolean bossAlive = false;
   private int pendingX;
   private int pendingY;
   private int coinCount;
   private boolean showHint = false;
   private boolean interact = false;
   private int idleTicks;
   private int chaseTicks;
   /**
    * Starts with room for one element and grows as items are queued.
    */
   private Vector eventQueue = new Vector<>(1);
   private int delayTicks;
   private int energy = 5;
   public byte facingRight;
   public byte facingDown;
   public Vector sprites = new Vector<>();
   public Vector effects = new Vector<>();
   private byte[][] faceTiles = new byte[][]{{20, 19, 22}, {21, 23, 25}, {24, 27, 26}};
   public boolean exitRequested2 = false;
   public boolean actionPressed = false;
   public boolean enemyOnPlayer = false;
   /**
    * Group 4 holds a single zero-length row, so code walking these pairs must accept an entry with
    * no coordinates.
    */
   private int[][][] hitboxes = new int[][][]{{{10, 5}, {15, 11}, {17, 12}, {17, 18}, {19, 14}, {19, 17}}, {{12, 13}, {4, 18}, {5, 19}, {6, 18}, {8, 18}, {11, 19}, {15, 18}}, {{2, 2}, {2, 6}, {9, 8}, {12, 18}, {4, 18}, {7, 19}}, {{5, 14}, {9, 14}}, {new int[0]}, {{2, 3}, {18, 3}, {3, 18}, {18, 16}}};
   /**
    * Groups 3 and 4 each hold only a zero-length row, as in hitboxes.
    */
   private int[][][] exitPoints = new int[][][]{{{2, 4}, {2, 6}, {2, 9}, {3, 2}, {4, 7}, {8, 6}}, {{2, 10}, {6, 10}, {19, 5}}, {{3, 7}, {4, 3}, {4, 5}, {4, 15}, {17, 6}}, {new int[0]}, {new int[0]}, {{5, 6}, {9, 4}}};
}
