import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

  private static final int STATE_PLAY = 5;
  private static final int STATE_HELP = 98;

  private static final byte STAGE_RUIN = 3;
  private static final byte STAGE_CAVE = 4;

  private static final byte SPRITE_PLAYER = 0;
  private static final byte SPRITE_WALL = 7;

  public boolean ready = false;
  private boolean isRunning = false;
  private int activeSpawns;
  private int cursorCol;
  private int cursorRow;
  private boolean gameOver = false;
  private int cursor;
  private boolean active;
  private int originY;
  private int phase;
  private static final int[][] ORDER_TABLE = {{1, 3, 2, 4}, {2, 1, 3, 4}};
  private int[][] stageEntries = {{1, 2, 1, 0}, {1, 16, 5, 0}, {1, 10, 12, 0}};
  private int frameCounter3;
  private int animTimer;
  private int stepIndex;
  private int fadeAlpha;
  private int frameCounter;
  private int delayTimer;
  private int[][] stepOffsets = {{0, 0}, {0, -8}, {-12, -16}, {-24, -24}, {-36, -32}, {-48, -24}, {-60, -16},
      {-72, -8}};
  private boolean redraw;
  public int centerX = 196;
  public int centerY = 144;
  public int panelHeight = 76;
  private boolean isEnding = false;
  private int countdown;
  private byte[][][] spawnTemplates = {{{5, 16, 2}}, {{1, 10, 12}}};
  private int[] stageFlags = {1, 1, 1, 1};
  private byte[] stageMap = {0, 1, 2, 4};
  private int animFrame;
  private int[][][] pathOffsets = {{{16, 48, 32, 48, 32, 16, 0, -32}, {-16, 0, 8, 16, 24, 16, 24, 8}},
      {{16, 32, 8, 32, 16, 0, -16, -32}, {-16, -8, 0, 8, 16, 8, 16, 8}}, {{0, 32, 16, -16}, {-8, 8, 16, 0}}};
  private boolean enemyFrozen = false;
  private String[] districtNames = {"\u5e7f\u573a\u533a", "\u5b97\u6559\u533a", "\u5546\u52a1\u533a",
      "\u4f4f\u5b85\u533a", "\u6e05\u771f\u5bfa", "\u4e2d\u592e\u94f6\u884c"};
  private boolean isPausedGame = false;
  private int phase2;
  private boolean introDone = false;
  private boolean blinking = false;
  private byte subState;
  private boolean dialogVisible;
  private byte ammo3;
  private byte currentLevel;
  private int stage = 0;
  private boolean bossAlive = false;
  private int pendingX;
  private int pendingY;
  private int coinCount;
  private boolean drawPending = false;
  private boolean blocked = false;
  private Vector eventQueue = new Vector(1);
  public Vector sprites = new Vector();
  public Vector effects = new Vector();
  public boolean actionPressed = false;
  public boolean enemyOnPlayer = false;
  private int[][][] enemySpawns = {{{2, 14}, {9, 13}, {12, 14}, {14, 15}}, {{14, 5}, {15, 9}, {17, 9}},
      {{3, 11}, {6, 12}, {7, 13}, {14, 12}, {16, 13}, {18, 12}}, {{3, 6}, {4, 6}, {6, 6}}};
  private int bgOffsetX;
  private int bgOffsetY;
  private byte spawnSlot;
  private byte activeMenu;
  private byte currentSlot;
  private byte actionFlag;
  private Vector allSprites;
  private byte currentStage;
  public Sprite[] enemies;
  public Sprite player;
  public Sprite[] chaserSprites = new Sprite[3];
  public Sprite[] coins = new Sprite[3];
  public Sprite[] archers = new Sprite[3];
  public Sprite[] bonuses = new Sprite[3];
  public Sprite[] decoySprites = new Sprite[3];
  public Sprite[][] blocks = new Sprite[9][];
  public Sprite boss2;
  private DataInputStream resourceStream;
  public int cameraX2 = 0;
  public int cameraY = 0;
  public static Graphics screenGraphics;
  public long frameCounter2;
  public byte gameState;
  public boolean dirty = true;

  // Places chasers at spawn points near the given tile; spawning pauses once more than six are active
  public final void spawnEncounter(int tileX, int tileY) {
    // While the latch is set, one active spawn is retired every third frame; spawning only resumes
    // after the count has fallen back to zero.
    if(isRunning) {
      if(frameCounter2 % 3L == 0L && activeSpawns > 0) {
        activeSpawns--;
      } else if(activeSpawns == 0) {
        isRunning = false;
      }
    } else {
      // Stage 4 never spawns here. Every block below claims at most one free chaser per matching
      // point, then breaks.
      if(currentStage != STAGE_CAVE) {
        for(byte i = 0; i < hitboxes[currentStage].length; i++) {
          // The box is the two tiles up and left of the point, inclusive: a point at (10, 8)
          // matches tiles 8..10 by 8..10. The roll gives a 50% chance.
          if(tileX >= hitboxes[currentStage][i][0] - 2 && tileX <= hitboxes[currentStage][i][0]
              && tileY >= hitboxes[currentStage][i][1] - 2 && tileY <= hitboxes[currentStage][i][1]
              && randomBelow(100) < 50) {
            for(byte j = 0; j < chaserSprites.length; j++) {
              // A chaser slot is free only while parked at (-5000, -5000) with type 0. Setting the
              // type to j + 2 marks it as taken.
              if(chaserSprites[j].worldX == -5000 && chaserSprites[j].worldY == -5000
                  && chaserSprites[j].type == SPRITE_PLAYER) {
                // Chasers are placed one tile up and left of the point that triggered them.
                chaserSprites[j].tileX = hitboxes[currentStage][i][0] - 1;
                chaserSprites[j].tileY = hitboxes[currentStage][i][1] - 1;
                chaserSprites[j].type = j + 2;
                activeSpawns++;
                break;
              }
            }

          }
        }

      }
      // Exit points are skipped on stages 3 and 4 and fire with a 40% chance.
      if(currentStage != STAGE_CAVE && currentStage != STAGE_RUIN) {
        for(byte i = 0; i < exitPoints[currentStage].length; i++) {
          if(tileX >= exitPoints[currentStage][i][0] - 2
              && tileX <= exitPoints[currentStage][i][0]
              && tileY >= exitPoints[currentStage][i][1] - 2
              && tileY <= exitPoints[currentStage][i][1] && randomBelow(100) < 40) {
            for(byte j = 0; j < chaserSprites.length; j++) {
              if(chaserSprites[j].worldX == -5000 && chaserSprites[j].worldY == -5000
                  && chaserSprites[j].type == SPRITE_PLAYER) {
                chaserSprites[j].tileX = exitPoints[currentStage][i][0] - 1;
                chaserSprites[j].tileY = exitPoints[currentStage][i][1] - 1;
                chaserSprites[j].type = j + 2;
                activeSpawns++;
                break;

              }
            }

          }
        }

      }
      if(currentStage != STAGE_CAVE) {
        for(byte i = 0; i < levelTileSpawns[currentStage].length; i++) {
          // This box runs from 3 tiles before to 1 tile past the point on each axis, with a 20%
          // chance.
          if(tileX >= levelTileSpawns[currentStage][i][0] - 3
              && tileX <= levelTileSpawns[currentStage][i][0] + 1
              && tileY >= levelTileSpawns[currentStage][i][1] - 3
              && tileY <= levelTileSpawns[currentStage][i][1] + 1 && randomBelow(100) < 20) {
            for(byte j = 0; j < chaserSprites.length; j++) {
              if(chaserSprites[j].worldX == -5000 && chaserSprites[j].worldY == -5000
                  && chaserSprites[j].type == SPRITE_PLAYER) {
                chaserSprites[j].tileX = levelTileSpawns[currentStage][i][0] - 1;
                chaserSprites[j].tileY = levelTileSpawns[currentStage][i][1] - 1;
                chaserSprites[j].type = j + 2;
                activeSpawns++;
                break;
              }
            }

          }
        }

      }
      // The bound keeps the index inside enemySpawns, which has four stage rows. The box runs from
      // -5 to +3 tiles.
      if(currentStage < STAGE_CAVE) {
        for(byte i = 0; i < enemySpawns[currentStage].length; i++) {
          if(tileX >= enemySpawns[currentStage][i][0] - 5
              && tileX <= enemySpawns[currentStage][i][0] + 3
              && tileY >= enemySpawns[currentStage][i][1] - 5
              && tileY <= enemySpawns[currentStage][i][1] + 3 && randomBelow(100) < 20) {
            for(byte j = 0; j < chaserSprites.length; j++) {
              if(chaserSprites[j].worldX == -5000 && chaserSprites[j].worldY == -5000
                  && chaserSprites[j].type == SPRITE_PLAYER) {
                chaserSprites[j].tileX = enemySpawns[currentStage][i][0] - 1;
                chaserSprites[j].tileY = enemySpawns[currentStage][i][1] - 1;
                // Stage 3 uses types j + 2 like the other blocks; every other stage uses j + 50.
                if(currentStage == STAGE_RUIN) {
                  chaserSprites[j].type = j + 2;
                } else {
                  chaserSprites[j].type = j + 50;
                }
                activeSpawns++;
                break;
              }
            }
          }
        }
      }
      // Once the latch is set, the branch above handles the next calls and no new spawns happen.
      if(activeSpawns > 6) {
        isRunning = true;
      }
    }
  }

  // Inserts the sprite in draw order
  public final void addSprite(Sprite sprite) {
    boolean flag = false;
    if(sprites.size() != 0) {
      // The new sprite goes before the first sprite lying below tileY + 1 - height and right of
      // tileX - width. A sprite at tileY 10 with height 2 goes before one with tileY above 9. If
      // none qualifies, it is appended.
      for(byte i = 0; i < sprites.size(); i++) {
        Sprite sprite1 = (Sprite)sprites.elementAt(i);
        if(sprite1.tileY > (sprite.tileY + 1) - sprite.height
            && sprite1.tileX > sprite.tileX - sprite.width) {
          sprites.insertElementAt(sprite, i);
          flag = true;
          break;
        }
      }

    } else {
      sprites.insertElementAt(sprite, 0);
      flag = true;
    }
    if(!flag) {
      sprites.addElement(sprite);
    }
  }

  private void setInputState(byte state) {
    // Music is left playing only when switching in from the help screen.
    actionFlag = 0;
    currentSlot = state;
    if(gameState != STATE_HELP) {
      stopMusic();
    }
    gameState = STATE_PLAY;
    handleKey();
  }

  private void loadRecords(String resourcePath, int targetType) {
    try {
      // The queue is cleared first, so a read error leaves only the records parsed before it.
      eventQueue.removeAllElements();
      resourceStream = new DataInputStream(this.getClass().getResourceAsStream(resourcePath));
      // Layout: a short record count, then per record a signed length byte and that many bytes.
      // Only records whose first byte equals targetType are kept, so queue indices count matching
      // records only.
      short count = resourceStream.readShort();
      int recordIndex = 0;
      for(int i = 0; i < count; i++) {
        byte dataLength = resourceStream.readByte();
        byte[] data = new byte[dataLength];
        resourceStream.readFully(data, 0, dataLength);
        if(data[0] == targetType) {
          Event event = new Event();
          event.parse(data);
          eventQueue.addElement(event);
        }
      }

      resourceStream.close();
    } catch(Exception e) {
      return;
    }
  }

  private boolean applyRecord(Event event) {
    // A zero count means spent. A negative count is never decremented, so that record can fire
    // every time its conditions hold.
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

  private void applyActions(Event event) {
    for(int i = 0; i < event.actionCount; i++) {
      executeCommand(event.actions[i]);
    }
  }

  private boolean checkConditions(Event event) {
    boolean flag = true;
    // All conditions must hold. An event with no conditions always passes.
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
    // Byte 0 is the opcode and the following bytes are signed arguments (-128..127). Unknown
    // opcodes do nothing.
    switch(actionData[0]) {
    case 1:
      loadScene(actionData[1], actionData[2]);
      break;

    case 2:
      setActorState(actionData[1], actionData[2], actionData[3], actionData[4]);
      break;

    case 3:
      placePlayer(actionData[1], actionData[2]);
      break;

    case 4:
      configureEntity((int)actionData[1], (int)actionData[2], (int)actionData[3], (int)actionData[4],
          (int)actionData[5], (int)actionData[6], (int)actionData[7]);
      break;

    case 5:
      setTarget((int)actionData[1], (int)actionData[2], (int)actionData[3]);
      break;

    case 6:
      setStage(actionData[1]);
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
      setFlagF();
      break;

    case 12:
      clearFlagF();
      break;

    case 13:
      enableFlagE();
      break;

    case 14:
      disableFlagE();
      break;

    case 15:
      enableFlagH();
      break;

    case 16:
      startText(actionData[1]);
      break;

    case 17:
      frameCounter = actionData[1];
      break;

    case 18:
      delayTimer = actionData[1];
      break;
    }
  }

  private boolean evaluateCondition(byte[] conditionData) {
    boolean result = false;
    // Unknown condition codes evaluate to false.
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
      result = isNotLocked();
      break;

    case 6:
      // A passing level check also drops the cached image in slot 16.
      if((result = checkLevel(conditionData[1]))) {
        GameAssets.sprites[16] = null;
      }
      break;

    case 7:
      result = checkFlag();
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
    // Only state 1 can pass, and only while the player's kind is 15.
    switch(state) {
    case 1:
      if(player.kind == 15) {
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
    if(chaserSprites[0] != null) {
      // Passes once chaser 0 is at least the given distance below the top of the view.
      if(chaserSprites[0].worldY - cameraY >= distance) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  private boolean checkFlag() {
    // Key handling runs before the read, so this check can change introDone itself.
    handleKey();
    return introDone;
  }

  private boolean checkLevel(byte level) {
    if(!dialogVisible && ammo3 > level) {
      return true;
    }
    return false;
  }

  private boolean isNotLocked() {
    if(!blocked) {
      return true;
    }
    return false;
  }

  private boolean isAtTile(byte tileX, byte tileY, byte stage) {
    // Compares the tile under the centre of the screen, not the player's tile.
    if(stage == currentStage
        && (screenToCol(cameraX2 + (GameAssets.screenWidth >> 1), cameraY + (GameAssets.screenHeight >> 1)) == tileX)
        && (screenToRow(cameraX2 + (GameAssets.screenWidth >> 1), cameraY + (GameAssets.screenHeight >> 1)) == tileY)) {
      return true;
    }
    return false;
  }

  private boolean isNotJumping() {
    if(!bossAlive) {
      return true;
    }
    return false;
  }

  private boolean isRecordDone(byte recordIndex) {
    // The index counts matching records in the queue, not positions in the resource file.
    if(eventQueue != null && eventQueue.elementAt(recordIndex) != null
        && ((Event)eventQueue.elementAt(recordIndex)).remaining == 0) {
      return true;
    }
    return false;
  }

  private boolean isInArea(byte targetType, byte index, byte minCol,
      byte minRow, byte maxCol, byte maxRow, byte stage) {
    // Target codes: 0 player (tile coords), 1..9 the blocks row targetType - 1, 10 enemies,
    // anything else boss2. Non-player targets are converted from world coords.
    if(targetType == 0) {
      if(stage == currentStage && player.tileX >= minCol && player.tileX <= maxCol
          && player.tileY >= minRow && player.tileY <= maxRow) {
        return true;
      } else {
        return false;
      }
    }
    if(targetType < 10) {
      if(stage == currentStage
          && screenToCol(blocks[targetType - 1][index].worldX, blocks[targetType - 1][index].worldY) >= minCol
          && screenToCol(blocks[targetType - 1][index].worldX, blocks[targetType - 1][index].worldY) <= maxCol
          && screenToRow(blocks[targetType - 1][index].worldX, blocks[targetType - 1][index].worldY) >= minRow
          && screenToRow(blocks[targetType - 1][index].worldX, blocks[targetType - 1][index].worldY) <= maxRow) {
        return true;
      } else {
        return false;
      }
    }
    if(targetType == 10) {
      if(stage == currentStage && screenToCol(enemies[index].worldX, enemies[index].worldY) >= minCol
          && screenToCol(enemies[index].worldX, enemies[index].worldY) <= maxCol
          && screenToRow(enemies[index].worldX, enemies[index].worldY) >= minRow
          && screenToRow(enemies[index].worldX, enemies[index].worldY) <= maxRow) {
        return true;
      } else {
        return false;
      }
    }
    // The boss check does not compare the stage argument.
    if(screenToCol(boss2.worldX, boss2.worldY) >= minCol
        && screenToCol(boss2.worldX, boss2.worldY) <= maxCol
        && screenToRow(boss2.worldX, boss2.worldY) >= minRow
        && screenToRow(boss2.worldX, boss2.worldY) <= maxRow) {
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
    // Clamped so the timer rests at zero and isTimerDone stays true.
    delayTimer = Math.max(0, delayTimer - 1);
  }

  private void drawScrollingBackground() {
    // The extra 64 px of tiles keeps the screen covered while the offsets drift negative.
    for(int i = 0; i < GameAssets.screenWidth + 64; i += 32) {
      for(int j = 0; j < GameAssets.screenHeight + 64; j += 32) {
        screenGraphics.drawImage(GameAssets.levelSprites[3], i + bgOffsetX, j + bgOffsetY, 0);
      }
    }

    // The drift only runs while frameCounter is 1. Y steps by -2 and X by -4 until Y reaches -30
    // (X -60), then both snap back to 0.
    if(frameCounter == 1) {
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

  private void enableFlagH() {
    blinking = true;
  }

  private void enableFlagE() {
    enemyFrozen = true;
  }

  private void disableFlagE() {
    enemyFrozen = false;
  }

  private void clearFlagF() {
    isPausedGame = false;
  }

  private void setFlagF() {
    isPausedGame = true;
  }

  private void startText(byte textId) {
    isEnding = true;
    // fadeAlpha holds the text id here: 0 draws the hint page and 1 draws the scrolling credits.
    fadeAlpha = textId;
    countdown = 0;
  }

  private void drawHint() {
    screenGraphics.setColor(0xffffff);
    if(fadeAlpha == 0) {
      screenGraphics.setColor(0xffffff);
      for(byte i = 0; i < 4; i++) {
        screenGraphics.drawString(introTexts[35 + i], GameAssets.screenWidth >> 1,
            60 + (i * 22), Graphics.HCENTER | Graphics.TOP);
      }

      screenGraphics.drawString("\u7ee7\u7eed", 2, GameAssets.screenHeight - 2,
          Graphics.BOTTOM | Graphics.LEFT);
      return;
    }
    if(fadeAlpha == 1) {
      // Scrolling credits
      screenGraphics.setClip(0, 16, GameAssets.screenWidth, GameAssets.screenHeight - 32);
      for(byte i = 0; i < creditLines.length; i++) {
        // Line i sits at countdown + screenHeight + 19 * i and is drawn only while strictly inside
        // the screen. The clip trims a further 16 px at the top and bottom.
        if((countdown + GameAssets.screenHeight + (i * 19)) <= 0
            || (countdown + GameAssets.screenHeight + (i * 19)) >= GameAssets.screenHeight) {
          continue;
        }
        // Lines from index 18 on are centred; earlier lines are left-aligned at x = 45.
        if(i >= 18) {
          screenGraphics.drawString(creditLines[i], GameAssets.screenWidth >> 1,
              countdown + GameAssets.screenHeight + (i * 19), Graphics.HCENTER
              | Graphics.TOP);
        } else {
          screenGraphics.drawString(creditLines[i], 45, countdown
              + GameAssets.screenHeight + (i * 19), 0);
        }
      }
      // Once the last line is 25 px above the top, scrolling stops and the closing label stays on
      // screen.
      if((countdown + GameAssets.screenHeight + (((creditLines.length - 1) * 19) + 25)) < 0) {
        screenGraphics.drawString("\u793a\u4f8b\u5de5\u4f5c\u5ba4", GameAssets.screenWidth >> 1,
            GameAssets.screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
      } else {
        countdown--;
      }
      screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
      screenGraphics.drawString("\u7ee7\u7eed", 2, GameAssets.screenHeight - 2,
          Graphics.BOTTOM | Graphics.LEFT);
    }
  }

  private void drawLogo() {
    screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
    screenGraphics.drawImage(GameAssets.sprites[14], (GameAssets.screenWidth >> 1) - 20,
        GameAssets.screenWidth >> 1, Graphics.TOP | Graphics.LEFT);
  }

  public final void setActorState(byte targetType, byte index, byte state, byte flipped) {
    // Target codes match isInArea, with boss2 only for code 11. Other codes are ignored, and only
    // flipped == 1 mirrors the sprite.
    if(targetType == 0) {
      player.removed = false;
      player.active = true;
      player.setFrame(state);
      if(flipped == 1) {
        player.flipped = true;
      } else {
        player.flipped = false;
      }
    } else if(targetType < 10) {
      blocks[targetType - 1][index].removed = false;
      blocks[targetType - 1][index].active = true;
      blocks[targetType - 1][index].setFrame(state);
      if(flipped == 1) {
        blocks[targetType - 1][index].flipped = true;
      } else {
        blocks[targetType - 1][index].flipped = false;
      }
    } else if(targetType == 10) {
      enemies[index].removed = false;
      enemies[index].active = true;
      enemies[index].setFrame(state);
      if(flipped == 1) {
        enemies[index].flipped = true;
      } else {
        enemies[index].flipped = false;
      }
    } else if(targetType == 11) {
      boss2.removed = false;
      boss2.active = true;
      boss2.setFrame(state);
      if(flipped == 1) {
        boss2.flipped = true;
      } else {
        boss2.flipped = false;
      }
    }
  }

  public final void loadScene(byte sceneId, byte stage) {
    ammo3 = sceneId;
    currentLevel = stage;
    try {
      // Clearing the slot first forces the image to be reloaded on every scene. A failed load
      // leaves the slot null without any error.
      GameAssets.sprites[16] = null;
      if(GameAssets.sprites[16] == null) {
        GameAssets.sprites[16] = Image.createImage("/16.png");
      }
    } catch(Exception e) {
    }
    loadText("/text.txt", sceneId, stage);
    dialogVisible = true;
  }

  public final void clearActorFlag(byte targetType, byte index) {
    if(targetType == 0) {
      player.active = false;
    } else if(targetType < 10) {
      blocks[targetType - 1][index].active = false;
    } else if(targetType == 10) {
      enemies[index].active = false;
    } else if(targetType == 11) {
      boss2.active = false;
    }
  }

  public final void beginTurn() {
    actionPressed = false;
    enemyOnPlayer = false;
    activeMenu = 0;
    // phase2 wraps from 8 back to 1 only on stages 0 and 1. On other stages it keeps counting.
    if((stage == 0 || stage == 1) && phase2 == 8) {
      phase2 = 1;
    } else {
      phase2++;
    }
    introDone = false;
    // The player is moved to the world position of the screen centre.
    player.worldX = cameraX2 + (GameAssets.screenWidth >> 1);
    player.worldY = cameraY + (GameAssets.screenHeight >> 1);
    animFrame = 0;
    handleKey();
  }

  public final void centerOn(byte tileX, byte tileY) {
    // The camera is offset by half a screen so the tile lands in the middle.
    cameraX2 = tileToScreenX(tileX, tileY) - (GameAssets.screenWidth >> 1);
    cameraY = tileToScreenY(tileX, tileY) - (GameAssets.screenHeight >> 1);
    dirty = true;
  }

  public final void setStage(byte stageId) {
    currentStage = stageId;
    loadLevel(currentStage);
    // This makes isNotJumping fail until bossAlive is cleared again.
    bossAlive = true;
    dirty = true;
  }

  public final void spawnEntity(int targetType, int index, int state, int tileX, int tileY,
      int flipped, byte tile, int flag) {
    if(targetType == 0) {
      player.removed = false;
      player.active = true;
      player.tileX = tileX;
      player.tileY = tileY;
      player.worldX = tileToScreenX(tileX, tileY);
      player.worldY = tileToScreenY(tileX, tileY);
      player.setFrame(state);
      if(flipped == 1) {
        player.flipped = true;
      } else {
        player.flipped = false;
      }
      return;
    }
    if(targetType < 10) {
      // Sprites are created and their graphics loaded on first use only.
      if(blocks[targetType - 1][index] == null) {
        GameAssets.loadLevel(SPRITE_WALL, 0);
        blocks[targetType - 1][index] = new Sprite(SPRITE_WALL, 0);
      }
      blocks[targetType - 1][index].removed = false;
      blocks[targetType - 1][index].active = true;
      blocks[targetType - 1][index].tileX = tileX;
      blocks[targetType - 1][index].tileY = tileY;
      blocks[targetType - 1][index].worldX = tileToScreenX(tileX, tileY);
      blocks[targetType - 1][index].worldY = tileToScreenY(tileX, tileY);
      blocks[targetType - 1][index].setFrame(state);
      if(flipped == 1) {
        blocks[targetType - 1][index].flipped = true;
      } else {
        blocks[targetType - 1][index].flipped = false;
      }
      // With flag 1 the block goes to effects at layer tile; otherwise it is added to allSprites.
      if(flag == 1) {
        blocks[targetType - 1][index].layer = tile;
        effects.addElement(blocks[targetType - 1][index]);
      } else {
        allSprites.addElement(blocks[targetType - 1][index]);
      }
      return;
    }
    if(targetType == 10) {
      if(enemies[index] == null) {
        GameAssets.loadLevel(1, 0);
        enemies[index] = new Sprite(1, 0);
      }
      enemies[index].removed = false;
      enemies[index].active = true;
      // This tests the stage field, not currentStage.
      if(stage == STAGE_RUIN && tileX > 15) {
        tileX += 2;
      }
      enemies[index].tileX = tileX;
      enemies[index].tileY = tileY;
      enemies[index].worldX = tileToScreenX(tileX, tileY);
      enemies[index].worldY = tileToScreenY(tileX, tileY);
      enemies[index].setFrame(state);
      if(flipped == 1) {
        enemies[index].flipped = true;
      } else {
        enemies[index].flipped = false;
      }
      allSprites.addElement(enemies[index]);
      return;
    }
    if(targetType == 11) {
      if(boss2 == null) {
        GameAssets.loadLevel(10, 0);
        boss2 = new Sprite(10, 0);
      }
      boss2.removed = false;
      boss2.active = true;
      boss2.tileX = tileX;
      boss2.tileY = tileY;
      boss2.worldX = tileToScreenX(tileX, tileY);
      boss2.worldY = tileToScreenY(tileX, tileY);
      boss2.setFrame(state);
      if(flipped == 1) {
        boss2.flipped = true;
      } else {
        boss2.flipped = false;
      }
      allSprites.addElement(boss2);
    }
  }

  public final void setTarget(int destinationX, int destinationY, int destinationZ) {
    pendingX = destinationX;
    pendingY = destinationY;
    coinCount = destinationZ;
    drawPending = true;
  }

  public final void placePlayer(int tileX, int tileY) {
    // Chaser 0 is parked at the free marker but given type 2, so spawnEncounter will not treat it
    // as free.
    chaserSprites[0].worldX = -5000;
    chaserSprites[0].worldY = -5000;
    chaserSprites[0].tileX = tileX;
    chaserSprites[0].tileY = tileY;
    chaserSprites[0].type = SPRITE_PLAYER + 2;
    decoySprites[0].reset();
    coins[0].reset();
    archers[0].reset();
    bonuses[0].reset();
    // Sets the lock that makes isNotLocked fail.
    blocked = true;
  }

}
