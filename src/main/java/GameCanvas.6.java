import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas
  implements Runnable, PlayerListener
{
  public boolean paused = false;

  private int[][] neighborOffsets = { { 0, 0 }, { 0, 6 }, { 6, 6 }, { 6, 0 }, { -6, 6 }, { 0, -6 } };
  private int[][] buttonCounts = new int[2][4];
  private boolean active2;
  private static final int[][] DEFAULT_PATHS = { { 1, 3, 2, 4 }, { 2, 1, 3, 4 } };
  private int[][] spawnTable = { { 1, 2, 1, 0 }, { 1, 16, 5, 0 }, { 1, 10, 12, 0 } };
  private int frameCounter;
  private int[][] jumpOffsets = { { 0, 0 }, { 0, -8 }, { -12, -16 }, { -24, -24 }, { -36, -32 }, { -48, -24 }, { -60, -16 }, { -72, -8 } };
  private boolean enabled = true;
  public int centerX = 196;
  public int hudX = 120;
  public int panelHeight = 76;
  private byte[] enemyKinds = { 0, 1, 2, 4 };
  private int animFrame;
  private int phase2;
  private short[] frameData;
  private byte currentLevel;
  private int stage = 0;
  private boolean bossAlive = false;
  private int delayTicks;
  public Vector sprites = new Vector();
  public Vector effects = new Vector();
  public boolean exitRequested = false;
  public boolean actionPressed = false;
  public boolean enemyOnPlayer = false;
  private boolean blockedRight = false;
  private boolean barked = false;
  private byte activeMenu;
  private Vector allSprites;
  private byte currentStage;
  private byte[] itemTypes = { 2, 19, 11, 8, 1, 0, 2, 4 };
  private byte[][] itemPositions = { { 0, 0 }, { 0, 1 }, { 0, 2 }, { 0, 3 }, { 1, 0 }, { 1, 1 }, { 1, 2 }, { 1, 3 }, { 0, 4 }, { 0, 5 }, { 0, 6 }, { 0, 7 }, { 2, 0 } };
  public Sprite[][] actorFrames = new Sprite[10][];
  public Sprite[][] effectFrames = new Sprite[8][];
  public Sprite[][] bossFrames = new Sprite[4][];
  public Sprite[] bulletPool = new Sprite[4];
  public Sprite[] enemies;
  public Sprite player;
  public Sprite[] chaserSprites = new Sprite[3];
  public Sprite[] coins = new Sprite[3];
  public Sprite[] archers = new Sprite[3];
  public Sprite[] bonuses = new Sprite[3];
  public Sprite[] decoySprites = new Sprite[3];

  public byte[] tileTypes;
  public byte[] tileObjects;

  public int cameraX = 0;
  public int cameraY = 0;

  public Image backBuffer;
  public Graphics backGraphics;
  public int cols = 20;
  public int rows = 20;

  public int tileWidth = 16;

  public int tileHeight = 8;
  public static Graphics screenGraphics;
  public long frameCounter2;
  public int bufferWidth;
  public int bufferHeight;

  // Converts an isometric screen position to a map column.
  public final int screenToCol(int paramInt1, int paramInt2)
  {
    int i = paramInt1 / this.tileWidth;
    int j = paramInt2 / this.tileHeight;
    // This inverts tileToScreenX/Y. For the point (32, 32), i=2 and j=4, so the column is 3 and
    // screenToRow gives 1; tileToScreenX/Y(3, 1) return (32, 32).
    int k = (j + i) / 2;
    if (isEvenCell(paramInt1, paramInt2)) {
      return k;
    }
    int m = i * this.tileWidth;
    int n = j * this.tileHeight;
    // Java's % keeps the sign of the dividend, so abs is needed to get an offset inside the cell
    // when x or y is negative. Division also truncates toward zero, which is why the branches
    // below test the sign of x.
    int i1 = Math.abs(paramInt1 % this.tileWidth);
    int i2 = Math.abs(paramInt2 % this.tileHeight);
    if (isEvenCell(m, n)) {
      if (paramInt1 > 0) {
        return k;
      }
      if (i2 > i1 / 2) {
        return k;
      }
      return k - 1;
    }

    // The point lies in an odd cell, so it falls in one of two tiles split by a diagonal. The
    // remainders decide which side of the 2:1 diagonal it is on.
    int i3 = (j + i - 1) / 2;
    if (paramInt1 > 0) {
      if (i2 > (this.tileWidth - i1) / 2) {
        return i3 + 1;
      }
      return i3;
    }
    return i3;
  }

  // Converts an isometric screen position to a map row.
  public final int screenToRow(int paramInt1, int paramInt2)
  {
    int i = paramInt1 / this.tileWidth;
    int j = paramInt2 / this.tileHeight;
    int k = (j - i) / 2;
    if (isEvenCell(paramInt1, paramInt2)) {
      return k;
    }
    int m = i * this.tileWidth;
    int n = j * this.tileHeight;
    int i1 = Math.abs(paramInt1 % this.tileWidth);
    int i2 = Math.abs(paramInt2 % this.tileHeight);
    if (isEvenCell(m, n)) {
      if (paramInt1 > 0) {
        if (i2 > i1 / 2) {
          return k;
        }
        return k - 1;
      }

      return k;
    }

    int i3 = (j - 1 - i) / 2;
    if (paramInt1 > 0) {
      return i3;
    }
    if (i2 > (this.tileWidth - i1) / 2) {
      return i3 + 1;
    }
    return i3;
  }

  public final int tileToScreenX(int paramInt1, int paramInt2)
  {
    return (paramInt1 - paramInt2) * this.tileWidth;
  }

  public final int tileToScreenY(int paramInt1, int paramInt2)
  {
    return (paramInt1 + paramInt2) * this.tileHeight;
  }

  public final int getTileType(int paramInt)
  {
    // The low 6 bits give types 0–63 and the top two bits are dropped. hasTileOfType and
    // canMoveDirection compare the raw byte instead.
    return this.tileTypes[paramInt] & 0x3F;
  }

  private void initBuffers()
  {
    this.backBuffer = Image.createImage(272, 352);
    this.backGraphics = this.backBuffer.getGraphics();
    this.bufferWidth = 272;
    this.bufferHeight = 352;

    // 400 entries are 20 columns by 20 rows, indexed as row*cols+col.
    this.tileTypes = new byte[400];
    this.tileObjects = new byte[400];
  }

  public final void drawScene(Graphics paramGraphics, int paramInt1, int paramInt2)
  {
    drawLayer(paramGraphics, paramInt1, paramInt2);
  }

  public final boolean hasTileOfType(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    paramInt1 += paramInt3;
    paramInt2 += paramInt4;

    int i = screenToCol(paramInt1, paramInt2);
    int j = screenToRow(paramInt1, paramInt2);

    // Points that map outside the grid never match.
    if ((i < 0) || (i > this.cols - 1) || (j < 0) || (j > this.rows - 1)) return false;

    // paramInt5 selects the test: 0 means object 28, 1–4 mean that raw tile type, and 5 means an
    // object coded 54–70 whose collision entry starts with 22. Any other value returns false.
    if (paramInt5 == 0) {
      if (this.tileObjects[(j * this.cols + i)] == 28) {
        return true;
      }
      return false;
    }if ((paramInt5 > 0) && (paramInt5 < 5)) {
      if (this.tileTypes[(j * this.cols + i)] == paramInt5) {
        return true;
      }
      return false;
    }if (paramInt5 == 5)
    {
      if ((this.tileObjects[(j * this.cols + i)] > 53) && (this.tileObjects[(j * this.cols + i)] < 71) && (tileCollisionSets[this.currentStage][(this.tileObjects[(j * this.cols + i)] - 54)][0] == 22))
      {
        return true;
      }
      return false;
    }

    return false;
  }

  public final boolean canMoveDirection(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5) {
    paramInt1 += paramInt3;
    paramInt2 += paramInt4;

    int i = screenToCol(paramInt1, paramInt2);
    int j = screenToRow(paramInt1, paramInt2);

    if ((i < 0) || (i > this.cols - 1) || (j < 0) || (j > this.rows - 1)) {
      return false;
    }
    // A tile is passable when its raw type is 1–15 or 19–39 (but not 28 or 36) and its object is
    // empty, 28, or a 54–70 object whose collision entry starts with 22. Otherwise the move is
    // judged against the tile's edge: paramInt5 0–2 pick an edge, and any other value is treated
    // as the fourth. The ±6 shifts the tile's anchor point toward that edge.
    if ((((this.tileTypes[(j * this.cols + i)] > 0) && (this.tileTypes[(j * this.cols + i)] < 16)) || ((this.tileTypes[(j * this.cols + i)] > 18) && (this.tileTypes[(j * this.cols + i)] < 40) && (this.tileTypes[(j * this.cols + i)] != 28) && (this.tileTypes[(j * this.cols + i)] != 36))) && ((this.tileObjects[(j * this.cols + i)] == 0) || (this.tileObjects[(j * this.cols + i)] == 28) || ((this.tileObjects[(j * this.cols + i)] > 53) && (this.tileObjects[(j * this.cols + i)] < 71) && (tileCollisionSets[this.currentStage][(this.tileObjects[(j * this.cols + i)] - 54)][0] == 22))))
    {
      return true;
    }if (paramInt5 == 0)
      return isSteepLine(tileToScreenX(i, j), tileToScreenY(i, j) + 6, paramInt1, paramInt2);
    if (paramInt5 == 1)
      return isSteepLine(tileToScreenX(i, j), paramInt2, paramInt1, tileToScreenY(i, j) - 6);
    if (paramInt5 == 2)
      return isSteepLine(paramInt1, paramInt2, tileToScreenX(i, j), tileToScreenY(i, j) - 6);
    return isSteepLine(paramInt1, tileToScreenY(i, j) + 6, tileToScreenX(i, j), paramInt2);
  }

  public final boolean isSteepLine(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    // Only points strictly to one side and strictly below, within one tile (dx 1–15, dy 1–7), are
    // considered. Anything else, including zero gaps, returns false before any division by dy.
    if ((paramInt2 - paramInt4 <= 0) || (paramInt1 - paramInt3 <= 0) || (paramInt1 - paramInt3 >= 16) || (paramInt2 - paramInt4 >= 8)) {
      return false;
    }

    // Values are scaled by 1000 so the integer division keeps precision. The result is true when
    // the horizontal gap is more than twice the vertical gap, which is the 2:1 slope of a 16×8
    // tile edge. For example, dx=10, dy=4 gives 2500 and true, while dx=8, dy=4 gives exactly 2000
    // and false.
    if (Math.abs((paramInt1 - paramInt3) * 1000 / (paramInt2 - paramInt4)) > 2000) {
      return true;
    }return false;
  }

  public final void updateVisibleSprites(int paramInt1, int paramInt2)
  {
    // The list is rebuilt every call. Sprites more than 32 px beyond the view horizontally or 16
    // px vertically, and inactive ones, are skipped.
    this.sprites = new Vector();
    // The counter is a byte, so the list must stay under 128 elements.
    for (byte b = 0; b < this.allSprites.size(); b = (byte)(b + 1)) {
      Sprite localSprite;
      if (((localSprite = (Sprite)this.allSprites.elementAt(b)).x <= paramInt1 - 32) || (localSprite.x >= paramInt1 + GameMidlet.width + 32) || (localSprite.y <= paramInt2 - 16) || (localSprite.y >= paramInt2 + GameMidlet.height + 16) || (!localSprite.active))
        continue;
      addSprite(localSprite);
    }

    if (this.stage == 2)
    {
      this.player.tileX = screenToCol(this.player.x, this.player.y);
      this.player.tileY = screenToRow(this.player.x, this.player.y);
      if (this.player.active) {
        addSprite(this.player);
      }
    }

    for (byte b = 0; b < this.sprites.size(); b = (byte)(b + 1)) {
      Sprite localSprite;
      (localSprite = (Sprite)this.sprites.elementAt(b)).update(paramInt1, paramInt2);
    }
  }

  public final void drawWorld(int paramInt1, int paramInt2)
  {
    this.sprites = new Vector();

    if (this.stage == 1) {
      for (byte b = 0; b < 4; b = (byte)(b + 1)) {
        // A pooled bullet is updated only when its enemyKinds entry equals the current stage.
        if ((this.bulletPool[b].active) && (this.enemyKinds[b] == this.currentStage))
        {
          this.bulletPool[b].update(this.cameraX, this.cameraY);
        }
      }
    }
    if (this.stage == 1) {
      for (byte b = 0; b < this.enemies.length; b = (byte)(b + 1))
        if ((this.enemies[b].x > paramInt1 - 64) && (this.enemies[b].x < paramInt1 + GameMidlet.width + 64) && (this.enemies[b].y > paramInt2 - 64) && (this.enemies[b].y < paramInt2 + GameMidlet.height + 64))
        {
          addSprite(this.enemies[b]);

          // The shape is drawn only when both path coordinates minus 10 are non-negative.
          if ((this.enemies[b].pathX - 10 < 0) || (this.enemies[b].pathY - 10 < 0))
          {
            continue;
          }
          drawEntityShape(this.enemies[b], this.enemies[b].pathX - 10, this.enemies[b].pathY - 10);
        }
    }
    Sprite localSprite;
    for (byte b = 0; b < this.allSprites.size(); b = (byte)(b + 1)) {
      // Level sprites use a wider 176 px margin than effects, which use 32/16.
      if (((localSprite = (Sprite)this.allSprites.elementAt(b)).x <= paramInt1 - 176) || (localSprite.x >= paramInt1 + GameMidlet.width + 176) || (localSprite.y <= paramInt2 - 176) || (localSprite.y >= paramInt2 + GameMidlet.height + 176))
      {
        continue;
      }
      if (localSprite.kind == 22) {
        // Kind 22 runs its own state cycle while the player stands on its tile and blockedRight is
        // set: 8 goes to 12 or 14 depending on the player's state, then to 9, then to 13 if barked
        // is clear, then back to 8, which clears blockedRight. Most steps wait for solid. These
        // sprites are updated here and never added to sprites, so the update loop below does not
        // run them a second time.
        if ((this.player.tileX == localSprite.tileX) && (this.player.tileY == localSprite.tileY) && (this.blockedRight))
        {
          if ((localSprite.state == 8) && (localSprite.solid)) {
            if ((this.player.state == 8) || (this.player.state == 9)) {
              localSprite.setState(12);
              localSprite.flipped = this.player.flipped;
            }
            else if ((this.player.state == 1) || (this.player.state == 2)) {
              localSprite.setState(14);
              localSprite.flipped = this.player.flipped;
            }
          }
          else if (((localSprite.state == 12) || (localSprite.state == 14)) && (localSprite.solid)) {
            localSprite.setState(9);
            this.barked = true;
          }
          else if ((localSprite.state == 9) && (!this.barked)) {
            localSprite.setState(13);
          }
          else if ((localSprite.state == 13) && (localSprite.solid)) {
            localSprite.setState(8);
            this.blockedRight = false;
          }localSprite.update(paramInt1, paramInt2);
        }
        else {
          localSprite.setState(8);
          localSprite.update(paramInt1, paramInt2);
        }
      }
      else if (((!this.exitRequested) || (localSprite.phase <= 1)) && (localSprite.active))
      {
        addSprite(localSprite);
      }
    }

    if (this.effects != null) {
      for (byte b = 0; b < this.effects.size(); b = (byte)(b + 1)) {
        // Effects belonging to another stage group are skipped.
        if (((localSprite = (Sprite)this.effects.elementAt(b)).x <= paramInt1 - 32) || (localSprite.x >= paramInt1 + GameMidlet.width + 32) || (localSprite.y <= paramInt2 - 16) || (localSprite.y >= paramInt2 + GameMidlet.height + 16) || (localSprite.group != this.currentStage) || (!localSprite.active))
          continue;
        addSprite(localSprite);
      }
    }

    // While the player is solid and blockedRight is set, the player is left out of the list, so it
    // is neither drawn nor updated that frame.
    if ((!this.player.solid) || (!this.blockedRight)) {
      this.player.tileX = screenToCol(this.player.x, this.player.y);
      this.player.tileY = screenToRow(this.player.x, this.player.y);
      if (this.player.active) {
        addSprite(this.player);
      }

    }

    if ((this.chaserSprites[0].active) && (this.chaserSprites[1].active) && (this.chaserSprites[2].active) && (this.stage == 0) && (this.activeMenu == 0) && (this.phase2 < 7)) {
      // Every 12th frame a new encounter is spawned at the player's tile, unless the boss is
      // alive.
      if ((this.frameCounter2 % 12L == 0L) && (!this.bossAlive)) {
        spawnEncounter(this.player.tileX, this.player.tileY);
      }

      addSprite(this.chaserSprites[0]);
      addSprite(this.chaserSprites[1]);
      addSprite(this.chaserSprites[2]);
    }

    Sprite localSprite1;
    for (byte b = 0; b < this.sprites.size(); b = (byte)(b + 1)) {
      localSprite = (Sprite)this.sprites.elementAt(b);

      // Kinds 2–4 and 50 and up are not updated here. They only run intersects against the tile
      // base point of chaserSprites[kind-2] or [kind-50], so those kinds must stay within 2–4 and
      // 50–52.
      if ((localSprite.kind > 1) && (localSprite.kind < 5) && (this.activeMenu == 0)) {
        localSprite1 = this.chaserSprites[(localSprite.kind - 2)];
        intersects(tileToScreenX(localSprite1.tileX, localSprite1.tileY), tileToScreenY(localSprite1.tileX, localSprite1.tileY) + 8, 0, localSprite.kind - 2);
      }
      else if ((localSprite.kind >= 50) && (this.activeMenu == 0)) {
        localSprite1 = this.chaserSprites[(localSprite.kind - 50)];
        intersects(tileToScreenX(localSprite1.tileX, localSprite1.tileY), tileToScreenY(localSprite1.tileX, localSprite1.tileY) + 8, 1, localSprite.kind - 50);
      } else if (localSprite.kind == 1) {
        // While delayTicks counts down, a kind 1 sprite updates only on even frames, so it runs at
        // half speed.
        if (this.delayTicks > 0) {
          this.delayTicks -= 1;
          if (this.frameCounter2 % 2L == 0L)
            localSprite.update(paramInt1, paramInt2);
        }
        else {
          localSprite.update(paramInt1, paramInt2);
        }
      } else {
        localSprite.update(paramInt1, paramInt2);
      }

    }

    // Flag when the player is within two tiles of a chaser, and whether they share a tile.
    for (byte b = 0; b < this.chaserSprites.length; b = (byte)(b + 1))
      if ((this.chaserSprites[b].tileX != 0) && (this.player.tileX >= this.chaserSprites[b].tileX - 2) && (this.player.tileX <= this.chaserSprites[b].tileX + 2) && (this.player.tileY >= this.chaserSprites[b].tileY - 2) && (this.player.tileY <= this.chaserSprites[b].tileY + 2))
      {
        this.actionPressed = true;

        if ((this.player.tileX != this.chaserSprites[b].tileX) || (this.player.tileY != this.chaserSprites[b].tileY))
          continue;
        this.enemyOnPlayer = true;
        break;
      }

    if ((!this.actionPressed) && (this.stage == 1) && (this.activeMenu == 0)) {
      // In stage 1, animFrame falls by one per frame, down to 0, while no chaser is near.
      this.animFrame = Math.max(this.animFrame - 1, 0);
    }

    // Blinking warning frame around the screen.
    if ((this.frameCounter2 % 2L == 0L) && (this.actionPressed) && (this.activeMenu != 6) && (((this.stage == 0) && (this.phase2 < 7)) || (this.stage == 1)))
    {
      screenGraphics.setClip(0, 0, GameMidlet.width, GameMidlet.height);

      if (this.enemyOnPlayer) {
        screenGraphics.setColor(255, 0, 0);
      }
      else {
        screenGraphics.setColor(255, 255, 0);
      }
      screenGraphics.drawRect(0, 0, GameMidlet.width - 1, GameMidlet.height - 1);
      screenGraphics.drawRect(1, 1, GameMidlet.width - 3, GameMidlet.height - 3);
    }

    // These flags are cleared here so the proximity scan sets them again each frame.
    this.actionPressed = false;
    this.enemyOnPlayer = false;
  }

  public final void resetSprites()
  {
    int i;
    int j;
    for (i = 0; i < this.actorFrames.length; i++) {
      for (j = 0; j < this.actorFrames[i].length; j++) {
        this.actorFrames[i][j].setState(0);
      }

    }

    for (i = 0; i < this.effectFrames.length; i++) {
      // An effect group is reset only when itemTypes for it is above 0. With the values as set,
      // group 5 is left untouched. Groups 6 and 7 share state 4, and group 7 is mirrored.
      if (this.itemTypes[i] > 0) {
        for (j = 0; j < this.effectFrames[i].length; j++) {
          switch (i) {
          case 0:
            this.effectFrames[i][j].setState(5);
            break;
          case 1:
            this.effectFrames[i][j].setState(10);
            break;
          case 2:
            this.effectFrames[i][j].setState(6);
            break;
          case 3:
            this.effectFrames[i][j].setState(8);
            break;
          case 4:
            this.effectFrames[i][j].setState(2);
            break;
          case 5:
            this.effectFrames[i][j].setState(3);
            break;
          case 6:
            this.effectFrames[i][j].setState(4);
            break;
          case 7:
            this.effectFrames[i][j].setState(4);
            this.effectFrames[i][j].flipped = true;
          }
        }

      }

    }

    for (i = 0; i < this.bossFrames.length; i++) {
      for (j = 0; j < this.bossFrames[i].length; j++) {
        switch (i) {
        case 0:
          this.bossFrames[i][j].setState(5);
          break;
        case 1:
          this.bossFrames[i][j].setState(5);
          this.bossFrames[i][j].flipped = true;
          break;
        case 2:
          this.bossFrames[i][j].setState(2);
          break;
        case 3:
          this.bossFrames[i][j].setState(3);
        }
        // Every boss frame restarts at phase 1 with timer 2. Group 1 is group 0's state mirrored.
        this.bossFrames[i][j].phase = 1;
        this.bossFrames[i][j].timer = 2;
      }
    }
  }

  public final void loadLevel(int paramInt)
  {
    this.allSprites = new Vector();

    reset();

    // The scan is fixed at 20×20 and must match cols, rows and the 400-entry arrays.
    for (int j = 0; j < 20; j++)
      for (byte b = 0; b < 20; b++) {
        int i = tileToScreenX(b, j);
        int k = tileToScreenY(b, j);

        // Object codes 40–52 index actorPlacements[currentStage][code-40], whose entry holds a
        // 1-based group and an index. Sprites are anchored at the tile's screen point plus 8 in y.
        if ((this.tileObjects[(j * this.cols + b)] > 39) && (this.tileObjects[(j * this.cols + b)] < 53)) {
          this.actorFrames[(actorPlacements[this.currentStage][(this.tileObjects[(j * this.cols + b)] - 40)][0] - 1)][actorPlacements[this.currentStage][(this.tileObjects[(j * this.cols + b)] - 40)][1]].x = i;
          this.actorFrames[(actorPlacements[this.currentStage][(this.tileObjects[(j * this.cols + b)] - 40)][0] - 1)][actorPlacements[this.currentStage][(this.tileObjects[(j * this.cols + b)] - 40)][1]].y = (k + 8);
          this.actorFrames[(actorPlacements[this.currentStage][(this.tileObjects[(j * this.cols + b)] - 40)][0] - 1)][actorPlacements[this.currentStage][(this.tileObjects[(j * this.cols + b)] - 40)][1]].tileX = b;
          this.actorFrames[(actorPlacements[this.currentStage][(this.tileObjects[(j * this.cols + b)] - 40)][0] - 1)][actorPlacements[this.currentStage][(this.tileObjects[(j * this.cols + b)] - 40)][1]].tileY = j;
          if (this.stage == 1) {
            this.actorFrames[(actorPlacements[this.currentStage][(this.tileObjects[(j * this.cols + b)] - 40)][0] - 1)][actorPlacements[this.currentStage][(this.tileObjects[(j * this.cols + b)] - 40)][1]].setState(1);
          }

          this.allSprites.addElement(this.actorFrames[(actorPlacements[this.currentStage][(this.tileObjects[(j * this.cols + b)] - 40)][0] - 1)][actorPlacements[this.currentStage][(this.tileObjects[(j * this.cols + b)] - 40)][1]]);
        } else if ((this.tileObjects[(j * this.cols + b)] > 0) && (this.tileObjects[(j * this.cols + b)] < 14) && (this.currentStage == 0)) {
          if (this.stage == 0) {
            this.bossFrames[this.itemPositions[(this.tileObjects[(j * this.cols + b)] - 1)][0]][this.itemPositions[(this.tileObjects[(j * this.cols + b)] - 1)][1]].x = i;
            this.bossFrames[this.itemPositions[(this.tileObjects[(j * this.cols + b)] - 1)][0]][this.itemPositions[(this.tileObjects[(j * this.cols + b)] - 1)][1]].y = (k + 8);
            this.bossFrames[this.itemPositions[(this.tileObjects[(j * this.cols + b)] - 1)][0]][this.itemPositions[(this.tileObjects[(j * this.cols + b)] - 1)][1]].tileX = b;
            this.bossFrames[this.itemPositions[(this.tileObjects[(j * this.cols + b)] - 1)][0]][this.itemPositions[(this.tileObjects[(j * this.cols + b)] - 1)][1]].tileY = j;
            this.allSprites.addElement(this.bossFrames[this.itemPositions[(this.tileObjects[(j * this.cols + b)] - 1)][0]][this.itemPositions[(this.tileObjects[(j * this.cols + b)] - 1)][1]]);
          }
          else {
            this.tileObjects[(j * this.cols + b)] = 0;
          }
        }
        else if ((this.tileObjects[(j * this.cols + b)] > 53) && (this.tileObjects[(j * this.cols + b)] < 71)) {
          this.effectFrames[(tileCollisionSets[this.currentStage][(this.tileObjects[(j * this.cols + b)] - 54)][0] - 19)][tileCollisionSets[this.currentStage][(this.tileObjects[(j * this.cols + b)] - 54)][1]].x = i;
          this.effectFrames[(tileCollisionSets[this.currentStage][(this.tileObjects[(j * this.cols + b)] - 54)][0] - 19)][tileCollisionSets[this.currentStage][(this.tileObjects[(j * this.cols + b)] - 54)][1]].y = (k + 8);
          this.effectFrames[(tileCollisionSets[this.currentStage][(this.tileObjects[(j * this.cols + b)] - 54)][0] - 19)][tileCollisionSets[this.currentStage][(this.tileObjects[(j * this.cols + b)] - 54)][1]].tileX = b;
          this.effectFrames[(tileCollisionSets[this.currentStage][(this.tileObjects[(j * this.cols + b)] - 54)][0] - 19)][tileCollisionSets[this.currentStage][(this.tileObjects[(j * this.cols + b)] - 54)][1]].tileY = j;
          this.effectFrames[(tileCollisionSets[this.currentStage][(this.tileObjects[(j * this.cols + b)] - 54)][0] - 19)][tileCollisionSets[this.currentStage][(this.tileObjects[(j * this.cols + b)] - 54)][1]].kind = tileCollisionSets[this.currentStage][(this.tileObjects[(j * this.cols + b)] - 54)][0];
          this.allSprites.addElement(this.effectFrames[(tileCollisionSets[this.currentStage][(this.tileObjects[(j * this.cols + b)] - 54)][0] - 19)][tileCollisionSets[this.currentStage][(this.tileObjects[(j * this.cols + b)] - 54)][1]]);
        }
      }

    // One enemy is built per tileLayout[paramInt] row, and each row supplies the five values
    // passed to placeEnemy.
    if ((this.stage == 1) || ((this.stage == 0) && (this.phase2 >= 7)))
    {
      this.enemies = null;
      this.enemies = new Sprite[tileLayout[paramInt].length];
      GameMidlet.loadLevel(1, 0);

      for (byte b = 0; b < this.enemies.length; b = (byte)(b + 1)) {
        this.enemies[b] = new Sprite(1, 0);
        placeEnemy(b, tileLayout[paramInt][b][0], tileLayout[paramInt][b][1], tileLayout[paramInt][b][2], tileLayout[paramInt][b][3], tileLayout[paramInt][b][4]);
      }

    }

    if (this.stage == 0)
      for (byte b = 0; b < this.chaserSprites.length; b = (byte)(b + 1)) {
        // Chasers are parked off-map at -5000 with tileX 0 and kind 0. That keeps them out of the
        // proximity scan and the intersects mapping in drawWorld.
        this.chaserSprites[b].x = -5000;
        this.chaserSprites[b].y = -5000;
        this.chaserSprites[b].tileX = 0;
        this.chaserSprites[b].tileY = 0;
        this.chaserSprites[b].kind = 0;
        this.decoySprites[b].reset();
        this.coins[b].reset();
        this.archers[b].reset();
        this.bonuses[b].reset();
      }
  }
}
