import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	public boolean exitRequested = false;
	public boolean paused = false;
	private int frameCount;
	private int[][] neighborOffsets = {{0, 0}, {0, 6}, {6, 6}, {6, 0}, {-6, 6}, {0, -6}};
	private boolean mapVisible = false;
	private int[][] buttonCounts = new int[2][4];
	private boolean hasPassword;
	private int animTimer;
	private boolean bonusActive;
	private boolean active;
	private int puzzleDelay;
	private int cursorCol;
	private static final int[][] DEFAULT_PATHS = {{1, 3, 2, 4}, {2, 1, 3, 4}};
	private int cursor;
	private int delayTimer;
	private int noticeType;
	private int pendingTimer;
	private int[][] arcOffsets = {{0, 0}, {0, -8}, {-12, -16}, {-24, -24}, {-36, -32}, {-48, -24}, {-60, -16}, {-72, -8}};
	private int animStep;
	private int aimX;
	private int aimY;
	private boolean exploding;
	private boolean locked;
	private boolean started;
	private boolean moving;
	private boolean captured;
	private boolean attacking;
	private int hitOffsetX = -64;
	private int hitOffsetY = 32;
	public int aimBaseX = 196;
	public int aimBaseY = 144;
	public int hudX2 = 120;
	public int panelHeight = 76;
	private boolean isEnding = false;
	private boolean keyFound = false;
	private boolean exitUnlocked = false;
	private int[] enemyState = {1, 1, 1, 1};
	private byte[] enemyKinds = {0, 1, 2, 4};
	private int animFrame;
	private int fadeAlpha;
	private Image backgroundImage;
	private boolean enemyFrozen = false;
	private byte[] stageLimits = {8, 6};
	private int phase;
	private boolean introDone = false;
	private boolean blinking = false;
	private byte pageIndex;
	private byte currentState;
	private boolean dialogVisible;
	private byte ammo3;
	private byte currentLevel;
	private StringBuffer messageBuffer = new StringBuffer();
	private final byte cellSize2 = (byte) ((getWidth() - 6 - 6) / 18);
	private int stage = 0;
	private boolean bossAlive = false;
	private int pendingX;
	private int pendingY;
	private int coinCount;
	private boolean drawPending = false;
	private Vector eventQueue = new Vector(1);
	private int energy = 5;
	public boolean menuRequested = false;
	public boolean actionPressed = false;
	public boolean enemyOnPlayer = false;
	private boolean blockedRight = false;
	private boolean barked = false;
	private short score;
	private byte animTick;
	private byte entryMode;
	private byte previousMenu;
	private byte returnState;
	private byte activeMenu;
	private byte currentSlot;
	private byte actionFlag;
	private Vector allSprites;
	private byte currentStage;
	public Sprite[][] bossFrames = new Sprite[4][];
	public Sprite[] bulletPool = new Sprite[4];
	public Sprite[] enemies;
	public Sprite player;
	public Sprite[] chaserSprites = new Sprite[3];
	public Sprite[][] blocks = new Sprite[9][];
	public Sprite boss2;
	public Sprite buttonImage;
	public Sprite cursorImage;
	public Sprite bombSprite;
	public Sprite aimSprite;
	public int cameraX2 = 0;
	public int cameraY = 0;
	public int currentLevel2;
	public byte gameState;
	public boolean exitRequested3;
	public boolean soundOn;
	public boolean dirty = true;

	/**
	 * Handles the input value held in currentLevel2 for the current gameState, and inside state 6
	 * for the current activeMenu. Each handled value is reset to 0 so it is not acted on again
	 * next frame.
	 */
	public final void updateState() {
		switch (gameState) {
			case 1:
				loadState(25, true);
				return;
			case 2:
				// Value 6 turns sound on and value 7 turns it off. Both continue to state 98.
				if (currentLevel2 == 6) {
					soundOn = true;
					loadState(98, true);
				} else if (currentLevel2 == 7) {
					soundOn = false;
					loadState(98, true);
				}
				handleKey();
				currentLevel2 = 0;
				return;
			case 5:
				if (currentLevel2 != 1 && currentLevel2 != 50) {
					if (currentLevel2 != 2 && currentLevel2 != 56) {
						// currentSlot selects the open menu page. Before a sub-page opens,
						// previousMenu records the page that Back and confirm return to.
						switch (currentSlot) {
							case 0:
								if (currentLevel2 != 6 && currentLevel2 != 5 && currentLevel2 != 53) {
									break;
								}
								switch (actionFlag) {
									case 0:
										startLevel();
										paused = true;
										break;
									case 1:
										actionFlag = 0;
										previousMenu = 0;
										currentSlot = 3;
										stopMusic();
										break;
									case 2:
										actionFlag = 0;
										previousMenu = 0;
										currentSlot = 2;
										stopMusic();
										break;
									case 3:
										score = 0;
										entryMode = 0;
										gameState = 8;
										stopMusic();
										break;
									case 4:
										returnState = 0;
										gameState = 9;
										stopMusic();
										break;
									case 5:
										stopMusic();
										exitRequested3 = true;
										break;
									default:
										break;
								}
								currentLevel2 = 0;
								break;
							case 1:
								if (currentLevel2 != 6 && currentLevel2 != 5 && currentLevel2 != 53) {
									if (currentLevel2 != 7 && currentLevel2 != 11) {
										break;
									}
									actionFlag = 0;
									gameState = 6;
									handleKey();
									currentLevel2 = 0;
									break;
								}
								switch (actionFlag) {
									case 0:
										actionFlag = 0;
										gameState = 6;
										handleKey();
										break;
									case 1:
										actionFlag = 0;
										previousMenu = 1;
										currentSlot = 2;
										break;
									case 2:
										score = 0;
										entryMode = 1;
										gameState = 8;
										break;
									case 3:
										returnState = 1;
										gameState = 9;
										break;
									case 4:
										actionFlag = 0;
										currentSlot = 0;
										handleKey();
										break;
									default:
										break;
								}
								currentLevel2 = 0;
								break;
							case 2:
								if (currentLevel2 != 6 && currentLevel2 != 5 && currentLevel2 != 53) {
									if (currentLevel2 != 7 && currentLevel2 != 11) {
										break;
									}
									actionFlag = 0;
									currentSlot = previousMenu;
									currentLevel2 = 0;
									handleKey();
									break;
								}
								// In the sound page, entry 1 means sound off and every other entry
								// means on.
								if (actionFlag == 1) {
									soundOn = false;
								} else {
									soundOn = true;
								}
								actionFlag = 0;
								currentSlot = previousMenu;
								currentLevel2 = 0;
								handleKey();
								break;
							case 3:
								if (currentLevel2 != 6 && currentLevel2 != 5 && currentLevel2 != 53) {
									if (currentLevel2 != 7 && currentLevel2 != 11) {
										break;
									}
									actionFlag = 0;
									currentSlot = previousMenu;
									currentLevel2 = 0;
									handleKey();
									break;
								}
								if (actionFlag == 0) {
									startLevel();
									paused = true;
								} else if (actionFlag == 1) {
									// Continue entry 1 reloads room 0 at phase 9. Entry 2 resumes
									// stage 1 at phase 9.
									resetState();
									currentStage = 0;
									phase = 9;
									loadLevel(0);
									// bossFrames[2][0] has to be loaded by this point, otherwise
									// this call fails.
									bossFrames[2][0].setAnimation(3);
									activeMenu = 0;
									gameState = 6;
									paused = true;
								} else if (actionFlag == 2) {
									resetState();
									stage = 1;
									phase = 9;
									activeMenu = 0;
									gameState = 6;
									paused = true;
								}
								currentLevel2 = 0;
								handleKey();
								break;
							default:
								break;
						}
						return;
					}
					// Move the menu cursor down, wrapping to the top
					if (activeMenu == 0 && currentSlot == 1) {
						// Moving down wraps past the last entry back to 0. For a menu of 5 labels,
						// actionFlag 4 gains 1 - 5 = -4 and becomes 0. In slot 1 this branch uses
						// the full label list only while activeMenu is 0.
						actionFlag += actionFlag < menuLabels[currentSlot].length - 1 ? 1 : 1 - menuLabels[currentSlot].length;
					} else if (currentSlot == 1) {
						// Outside activeMenu 0, slot 1 hides its last label, so the wrap happens
						// one entry early. With 5 labels, actionFlag 3 gains 2 - 5 = -3 and
						// becomes 0.
						actionFlag += actionFlag < menuLabels[currentSlot].length - 2 ? 1 : 2 - menuLabels[currentSlot].length;
					} else {
						actionFlag += actionFlag < menuLabels[currentSlot].length - 1 ? 1 : 1 - menuLabels[currentSlot].length;
					}
					currentLevel2 = 0;
					return;
				}
				// Move the menu cursor up, wrapping to the bottom
				if (activeMenu == 0 && currentSlot == 1) {
					// Moving up from 0 jumps to the last entry, since 0 gains length - 1. With 5
					// labels that lands on 4.
					actionFlag += actionFlag > 0 ? -1 : menuLabels[currentSlot].length - 1;
				} else if (currentSlot == 1) {
					// With the last label of slot 1 hidden, moving up from 0 lands on length - 2,
					// which is 3 for 5 labels.
					actionFlag += actionFlag > 0 ? -1 : menuLabels[currentSlot].length - 2;
				} else {
					actionFlag += actionFlag > 0 ? -1 : menuLabels[currentSlot].length - 1;
				}
				currentLevel2 = 0;
				return;
			case 6:
				// When energy is 0 in stage 0, or in stage 3 while boss2 is alive, the game-over
				// screen (activeMenu 3) opens. Its background is loaded only once. A load failure
				// is swallowed and leaves the image null.
				if (energy == 0) {
					if (stage == 3) {
						if (boss2.alive) {
							if (backgroundImage == null) {
								try {
									if (backgroundImage == null) {
										backgroundImage = Image.createImage("/g0.png");
									}
								} catch (Exception e) {
								}
							}
							player.posX = Assets.screenWidth >> 1;
							player.posY = 148;
							player.setAnimation(16);
							activeMenu = 3;
						}
					} else if (stage == 0) {
						if (backgroundImage == null) {
							try {
								if (backgroundImage == null) {
									backgroundImage = Image.createImage("/g0.png");
								}
							} catch (Exception e) {
							}
						}
						player.posX = Assets.screenWidth >> 1;
						player.posY = 148;
						player.setAnimation(16);
						activeMenu = 3;
					}
				}
				switch (activeMenu) {
					case 0:
						if (stage < 3) {
							if (currentLevel2 == 42) {
								mapVisible = !mapVisible;
								currentLevel2 = 0;
							} else if (stage == 0 && phase == 6 && currentLevel2 == 51) {
								if (isNearTarget()) {
									delayTimer = 50;
									activeMenu = 5;
								}
								currentLevel2 = 0;
							} else if (stage == 1 && phase == 5 && currentLevel2 == 51) {
								if (isNearTarget()) {
									delayTimer = 20;
									noticeType = 1;
									activeMenu = 5;
								}
								currentLevel2 = 0;
							} else if (currentLevel2 == 48 && stage == 1) {
								// Pick up an item lying on the player's tile, otherwise drop one there
								int found = 0;
								byte i = 0;
								while (i < 4) {
									if (bulletPool[i].tileX != player.tileX || bulletPool[i].tileY != player.tileY || enemyState[i] != 1) {
										i++;
										continue;
									}
									bulletPool[i].enabled = false;
									enemyState[i] = 0;
									bulletPool[i].tileX = 0;
									bulletPool[i].tileY = 0;
									delayTimer = 20;
									noticeType = 0;
									activeMenu = 5;
									found = 1;
									break;
								}
								if (found == 0) {
									// A drop uses the first slot that is disabled and has
									// enemyState 0. When all four slots are in use, nothing is
									// dropped.
									for (byte j = 0; j < 4; j++) {
										if (!bulletPool[j].enabled && enemyState[j] == 0) {
											bulletPool[j].enabled = true;
											enemyState[j] = 1;
											enemyKinds[j] = currentStage;
											bulletPool[j].tileX = player.tileX;
											bulletPool[j].tileY = player.tileY;
											bulletPool[j].posX = getTileScreenX(bulletPool[j].tileX, bulletPool[j].tileY);
											// The +8 draws the item lower than the tile origin
											// that getTileScreenY returns.
											bulletPool[j].posY = getTileScreenY(bulletPool[j].tileX, bulletPool[j].tileY) + 8;
											break;
										}
									}
								}
								currentLevel2 = 0;
							} else if (currentLevel2 == 6) {
								if (stage == 0 && phase > 7) {
									stage = 1;
									phase = 0;
									currentLevel2 = 0;
									exitRequested = true;
									loadState(6, true);
									activeMenu = 4;
									Assets.loadSpriteSet(9, 0);
									// Stage 1 begins with four new items at fixed tiles. Sprite
									// set 9 has to be loaded before these Sprite objects are
									// built.
									for (byte i = 0; i < 4; i++) {
										bulletPool[i] = new Sprite(9, 0);
										bulletPool[i].setAnimation(0);
										bulletPool[i].enabled = true;
									}
									bulletPool[0].tileX = 9;
									bulletPool[0].tileY = 15;
									bulletPool[0].posX = getTileScreenX(bulletPool[0].tileX, bulletPool[0].tileY);
									bulletPool[0].posY = getTileScreenY(bulletPool[0].tileX, bulletPool[0].tileY) + 8;
									bulletPool[1].tileX = 1;
									bulletPool[1].tileY = 9;
									bulletPool[1].posX = getTileScreenX(bulletPool[1].tileX, bulletPool[1].tileY);
									bulletPool[1].posY = getTileScreenY(bulletPool[1].tileX, bulletPool[1].tileY) + 8;
									bulletPool[2].tileX = 17;
									bulletPool[2].tileY = 14;
									bulletPool[2].posX = getTileScreenX(bulletPool[2].tileX, bulletPool[2].tileY);
									bulletPool[2].posY = getTileScreenY(bulletPool[2].tileX, bulletPool[2].tileY) + 8;
									bulletPool[3].tileX = 2;
									bulletPool[3].tileY = 5;
									bulletPool[3].posX = getTileScreenX(bulletPool[3].tileX, bulletPool[3].tileY);
									bulletPool[3].posY = getTileScreenY(bulletPool[3].tileX, bulletPool[3].tileY) + 8;
									introDone = true;
									// The trigger file name follows the stage, for example
									// "triggers1.bin" for stage 1. The record read is chosen by
									// phase.
									loadRecords(new StringBuffer().append("triggers").append(stage).append(".bin").toString(), phase);
									handleKey();
									paused = true;
								} else if (stage == 1 && phase > 5) {
									stage = 2;
									exitRequested = true;
									loadState(6, true);
									phase = 0;
									enemies = null;
									enemies = new Sprite[2];
									energy = 5;
									cameraX2 = 0;
									cameraY = 0;
									currentStage = 5;
									// Stage 2 drops the items. Code that reads bulletPool runs
									// only when stage is 1.
									for (byte i = 0; i < 4; i++) {
										bulletPool[i] = null;
									}
									introDone = true;
									allSprites = null;
									allSprites = new Vector();
									loadRecords(new StringBuffer().append("triggers").append(stage).append(".bin").toString(), phase);
									activeMenu = 4;
									handleKey();
									paused = true;
								} else {
									stopMusic();
									// animTick saves the current state so that state 50 can return
									// to it when 6 arrives.
									this.animTick = gameState;
									this.gameState = 50;
									currentLevel2 = 0;
								}
								currentLevel2 = 0;
							} else if (currentLevel2 != 5 && currentLevel2 != 53) {
								if (currentLevel2 == 7) {
									changeState((byte) 1);
									currentLevel2 = 0;
								} else if (currentLevel2 == 35) {
									menuRequested = true;
									currentLevel2 = 0;
								} else if ((currentLevel2 == 1 || currentLevel2 == 50) && !blockedRight && !bossAlive) {
									// The probe looks 6+4 by 3+2 ahead of the camera, one diagonal
									// step of 6 by 3 plus a margin. A wall is then detected before
									// the player overlaps it. The last argument selects the
									// direction (0 to 3) that canMoveDirection checks.
									if (canMoveDirection(cameraX2 + 6 + 4, cameraY - 3 - 2, Assets.screenWidth >> 1, Assets.screenHeight >> 1, 0)) {
										if (hasTileOfType(cameraX2 + 6 + 4, cameraY - 3 - 2, Assets.screenWidth >> 1, Assets.screenHeight >> 1, 0)) {
											// In stage 0, phase 1, the first doorway entry only
											// raises a notice and clears bonusActive. The door
											// works once bonusActive is off.
											if (bonusActive && stage == 0 && phase == 1) {
												activeMenu = 5;
												delayTimer = 30;
												bonusActive = false;
											} else {
												switch (currentStage) {
													case 0:
														currentStage = 5;
														break;
													case 1:
														currentStage = 0;
														break;
													case 2:
														currentStage = 3;
														break;
													default:
														break;
												}
												// Entering a doorway tile moves the player and the
												// camera by the same amount. The player's position
												// on screen is unchanged while the coordinates move
												// into the neighbouring room. currentStage is
												// switched to that room's index.
												player.posX -= 272;
												player.posY += 136;
												cameraX2 -= 272;
												cameraY += 136;
												dirty = true;
												player.facingRight = false;
												bossAlive = true;
												player.setAnimation(9);
												loadState(6, false);
											}
										} else {
											if (player.state != 1 || player.state != 3) {
												player.posX += 6;
												player.posY -= 3;
											}
											cameraX2 += 6;
											cameraY -= 3;
											if (player.alive || player.type != 9 || player.type == 9 && player.facingRight) {
												player.facingRight = false;
												player.setAnimation(9);
											}
										}
									} else if (hasTileOfType(cameraX2, cameraY, Assets.screenWidth >> 1, Assets.screenHeight >> 1, 4)) {
										player.setAnimation(3);
										player.facingRight = true;
									} else {
										player.facingRight = false;
										player.setAnimation(9);
									}
								} else if ((currentLevel2 == 4 || currentLevel2 == 54) && !blockedRight && !bossAlive) {
									if (canMoveDirection(cameraX2 + 6 + 4, cameraY + 3 + 2, Assets.screenWidth >> 1, Assets.screenHeight >> 1, 1)) {
										if (hasTileOfType(cameraX2 + 6 + 4, cameraY + 3 + 2, Assets.screenWidth >> 1, Assets.screenHeight >> 1, 0)) {
											if (bonusActive && stage == 0 && phase == 1) {
												activeMenu = 5;
												delayTimer = 30;
												bonusActive = false;
											} else if (bonusActive && stage == 1 && phase < 2) {
												activeMenu = 5;
												delayTimer = 30;
												noticeType = 1;
												bonusActive = false;
											} else {
												switch (currentStage) {
													case 0:
														currentStage = 3;
														break;
													case 1:
														currentStage = 2;
														break;
													case 4:
														currentStage = 1;
														break;
													default:
														break;
												}
												player.posX -= 272;
												player.posY -= 136;
												cameraX2 -= 272;
												cameraY -= 136;
												dirty = true;
												player.facingRight = false;
												bossAlive = true;
												player.setAnimation(2);
												loadState(6, false);
											}
										} else {
											cameraX2 += 6;
											cameraY += 3;
											if (player.state != 1 || player.state != 3) {
												player.posX += 6;
												player.posY += 3;
											}
											if (player.alive || player.type != 2 || player.type == 2 && player.facingRight) {
												player.facingRight = false;
												player.setAnimation(2);
											}
										}
									} else if (hasTileOfType(cameraX2, cameraY, Assets.screenWidth >> 1, Assets.screenHeight >> 1, 2)) {
										player.setAnimation(10);
										player.facingRight = true;
									} else {
										player.facingRight = false;
										player.setAnimation(2);
									}
								} else if ((currentLevel2 == 2 || currentLevel2 == 56) && !blockedRight && !bossAlive) {
									if (canMoveDirection(cameraX2 - 6 - 4, cameraY + 3 + 2, Assets.screenWidth >> 1, Assets.screenHeight >> 1, 2)) {
										if (hasTileOfType(cameraX2 - 6 - 4, cameraY + 3 + 2, Assets.screenWidth >> 1, Assets.screenHeight >> 1, 0)) {
											if (bonusActive && stage == 0 && phase == 1) {
												activeMenu = 5;
												delayTimer = 30;
												bonusActive = false;
											} else {
												switch (currentStage) {
													case 0:
														currentStage = 1;
														break;
													case 3:
														currentStage = 2;
														break;
													case 5:
														currentStage = 0;
														break;
													default:
														break;
												}
												player.posX += 272;
												player.posY -= 136;
												cameraX2 += 272;
												cameraY -= 136;
												dirty = true;
												player.facingRight = true;
												bossAlive = true;
												player.setAnimation(2);
												loadState(6, false);
											}
										} else {
											if (player.state != 1 || player.state != 3) {
												player.posX -= 6;
												player.posY += 3;
											}
											cameraX2 -= 6;
											cameraY += 3;
											if (player.alive || player.type != 2 || player.type == 2 && !player.facingRight) {
												player.facingRight = true;
												player.setAnimation(2);
											}
										}
									} else if (hasTileOfType(cameraX2, cameraY, Assets.screenWidth >> 1, Assets.screenHeight >> 1, 1)) {
										player.setAnimation(12);
										player.facingRight = false;
									} else {
										player.facingRight = true;
										player.setAnimation(2);
									}
								} else if ((currentLevel2 == 3 || currentLevel2 == 52) && !blockedRight && !bossAlive) {
									if (canMoveDirection(cameraX2 - 6 - 4, cameraY - 3 - 2, Assets.screenWidth >> 1, Assets.screenHeight >> 1, 3)) {
										if (hasTileOfType(cameraX2 - 6 - 4, cameraY - 3 - 2, Assets.screenWidth >> 1, Assets.screenHeight >> 1, 0)) {
											if (bonusActive && stage == 0 && phase == 1) {
												activeMenu = 5;
												delayTimer = 30;
												bonusActive = false;
											} else if (currentStage != 1 || stage != 1) {
												switch (currentStage) {
													case 1:
														if (stage == 0) {
															currentStage = 4;
														}
														break;
													case 2:
														currentStage = 1;
														break;
													case 3:
														currentStage = 0;
														break;
													default:
														break;
												}
												player.posX += 272;
												player.posY += 136;
												cameraX2 += 272;
												cameraY += 136;
												dirty = true;
												player.facingRight = true;
												bossAlive = true;
												player.setAnimation(9);
												loadState(6, false);
											}
										} else {
											cameraX2 -= 6;
											cameraY -= 3;
											if (player.state != 1 || player.state != 3) {
												player.posX -= 6;
												player.posY -= 3;
											}
											if (player.alive || player.type != 9 || player.type == 9 && !player.facingRight) {
												player.facingRight = true;
												player.setAnimation(9);
											}
										}
									} else if (hasTileOfType(cameraX2, cameraY, Assets.screenWidth >> 1, Assets.screenHeight >> 1, 3)) {
										player.setAnimation(3);
										player.facingRight = false;
									} else {
										player.facingRight = true;
										player.setAnimation(9);
									}
								}
							} else {
								if (stage == 0) {
									player.setAnimation(15);
								} else if (hasTileOfType(cameraX2, cameraY, Assets.screenWidth >> 1, Assets.screenHeight >> 1, 5)) {
									if (player.type != 2 && player.type != 15 && player.type != 9 || !player.alive || blockedRight) {
										if (barked) {
											barked = false;
										}
									} else {
										blockedRight = true;
									}
								}
								currentLevel2 = 0;
							}
							// NPCs move only in stage 1, outside a room jump. In room 4 they stop
							// while a dialog is open. tileLayout[currentStage] needs at least
							// enemies.length rows of 5 values.
							if (stage == 1 && !bossAlive && phase < 6 && (currentStage != 4 || !dialogVisible)) {
								for (byte i = 0; i < enemies.length; i++) {
									updateNpc(i, tileLayout[currentStage][i][0], tileLayout[currentStage][i][1], tileLayout[currentStage][i][2],
											tileLayout[currentStage][i][3], tileLayout[currentStage][i][4]);
								}
							}
							if (stage == 0 && phase < stageLimits[stage]) {
								if (isInTrigger()) {
									// At phase 6, the stage 0 trigger opens the code puzzle until
									// hasPassword is set, and the story does not advance until
									// then.
									if (phase == 6 && !hasPassword) {
										if (bonusActive) {
											activeMenu = 6;
											puzzleDelay = 120;
											bonusActive = false;
										}
										break;
									}
									loadRecords(new StringBuffer().append("triggers").append(stage).append(".bin").toString(), phase);
									currentLevel2 = 0;
									activeMenu = 4;
									introDone = true;
									break;
								}
								// bonusActive is set again only while the player stands outside a
								// trigger. Each notice or puzzle therefore opens once per visit
								// rather than every frame spent inside the trigger.
								bonusActive = true;
								break;
							}
							if (stage == 1 && phase < stageLimits[stage]) {
								if (phase < 5 && isInTrigger() && phase > 0) {
									if (phase == 1 && !bulletPool[3].enabled) {
										loadRecords(new StringBuffer().append("triggers").append(stage).append(".bin").toString(),
												phase);
										currentLevel2 = 0;
										activeMenu = 4;
										introDone = true;
									} else if (phase > 1) {
										loadRecords(new StringBuffer().append("triggers").append(stage).append(".bin").toString(),
												phase);
										currentLevel2 = 0;
										activeMenu = 4;
										introDone = true;
									}
								} else if (exitUnlocked && keyFound && phase == 5 && isInTrigger()) {
									loadRecords(new StringBuffer().append("triggers").append(stage).append(".bin").toString(), phase);
									currentLevel2 = 0;
									activeMenu = 4;
									introDone = true;
								}
								bonusActive = true;
								break;
							}
							stopMusic();
							break;
						}
						// In the boss stage, input is ignored until delayTimer has counted down to
						// 0, which takes 50 frames after the stage starts.
						if (delayTimer > 0) {
							delayTimer--;
							break;
						}
						// Left-side values start the aim sweeping one way and right-side values
						// the other. The two flags exclude each other.
						if ((currentLevel2 == 2 || currentLevel2 == 56 || currentLevel2 == 3 || currentLevel2 == 52) && energy > 0) {
							captured = true;
							attacking = false;
							currentLevel2 = 0;
						} else if ((currentLevel2 == 1 || currentLevel2 == 50 || currentLevel2 == 4 || currentLevel2 == 54) && energy > 0) {
							attacking = true;
							captured = false;
							currentLevel2 = 0;
						} else if (currentLevel2 == 7) {
							changeState((byte) 1);
							currentLevel2 = 0;
						} else if (currentLevel2 == 6) {
							stopMusic();
							this.animTick = gameState;
							this.gameState = 50;
							currentLevel2 = 0;
						} else if (currentLevel2 == 5 || currentLevel2 == 53) {
							// A new shot can only start after the current explosion ends and while
							// energy remains.
							if (!exploding && energy > 0) {
								exploding = true;
								boss2.setAnimation(5);
								// The target is fixed when the shot starts, so later aim movement
								// cannot change a shot already in flight.
								aimX = aimBaseX + hitOffsetX;
								aimY = aimBaseY + hitOffsetY;
								animStep = 8;
							}
							currentLevel2 = 0;
						}
						// Once the explosion has finished, the boss returns from animation 5 to
						// its idle animation 1.
						if (!exploding && boss2.type == 5) {
							boss2.setAnimation(1);
						}
						// The aim sweeps back and forth between its limits
						if (hitOffsetY <= 0) {
							attacking = false;
						} else if (hitOffsetY >= 64) {
							captured = false;
						}
						if (captured) {
							hitOffsetX -= 4;
							hitOffsetY += 2;
							break;
						}
						if (attacking) {
							hitOffsetX += 4;
							hitOffsetY -= 2;
						}
						break;
					case 3:
						if (currentLevel2 == 7) {
							if (stage == 0) {
								startLevel();
								paused = true;
							} else if (stage == 1) {
								// A game over at stage 1, phase 5 restarts in room 3 at tile (15,
								// 3) with the key and exit flags cleared. The camera is centred on
								// the player.
								if (phase == 5) {
									phase = 5;
									animFrame = 0;
									fadeAlpha = 0;
									exitUnlocked = false;
									keyFound = false;
									backgroundImage = null;
									currentStage = 3;
									loadLevel(3);
									player.setAnimation(0);
									player.posX = getTileScreenX(15, 3);
									player.posY = getTileScreenY(15, 3);
									cameraX2 = player.posX - (Assets.screenWidth >> 1);
									cameraY = player.posY - (Assets.screenHeight >> 1);
									dirty = true;
								} else {
									resetState();
									currentStage = 0;
									phase = 9;
									loadLevel(0);
									bossFrames[2][0].setAnimation(3);
								}
								activeMenu = 0;
								gameState = 6;
								paused = true;
							} else if (stage == 3) {
								resetState();
								stage = 1;
								phase = 9;
								activeMenu = 0;
								gameState = 6;
								paused = true;
							}
							currentLevel2 = 0;
							handleKey();
							break;
						}
						if (currentLevel2 == 6) {
							backgroundImage = null;
							currentLevel2 = 0;
							resetState();
							changeState((byte) 0);
						}
						break;
					case 4:
						try {
							// Only the first record whose applyRecord returns true is applied each
							// frame. A failure in any record is logged and swallowed so the frame
							// still completes.
							for (byte i = 0; i < eventQueue.size(); i++) {
								if (applyRecord((Event) eventQueue.elementAt(i))) {
									if (i == 0 && phase == 0) {
										paused = true;
									}
									break;
								}
							}
						} catch (Exception e) {
							System.out.println("RUN_EVENT: " + e.toString());
						}
						if (player.drawable) {
							moveEntity(player, player.drawX, player.drawY, player.drawFrame);
						}
						for (byte i = 0; i < blocks.length; i++) {
							if (blocks[i] == null) {
								continue;
							}
							for (byte j = 0; j < blocks[i].length; j++) {
								if (blocks[i][j] == null) {
									continue;
								}
								if (blocks[i][j].drawable) {
									moveEntity(blocks[i][j], blocks[i][j].drawX, blocks[i][j].drawY, blocks[i][j].drawFrame);
								} else if (blocks[i][j].enabled && blocks[i][j].alive) {
									blocks[i][j].advance();
								}
							}
						}
						if (stage > 1) {
							for (byte i = 0; i < enemies.length; i++) {
								if (enemies[i] == null) {
									continue;
								}
								if (enemies[i].drawable) {
									moveEntity(enemies[i], enemies[i].drawX, enemies[i].drawY, enemies[i].drawFrame);
								} else if (enemies[i].enabled && enemies[i].alive) {
									enemies[i].advance();
								}
							}
						}
						if (stage == 3 && boss2 != null) {
							if (boss2.drawable) {
								moveEntity(boss2, boss2.drawX, boss2.drawY, boss2.drawFrame);
							} else if (boss2.enabled && boss2.alive) {
								boss2.advance();
							}
						}
						if (drawPending) {
							scrollCamera(pendingX, pendingY, coinCount);
						}
						// Each confirm advances pageIndex up to currentState, then closes the
						// dialog and loads the next scene while ammo3 does not exceed
						// currentLevel. A message starting with '0' closes on confirm with no
						// paging.
						if (dialogVisible) {
							if ('0' != messageBuffer.charAt(0)) {
								if (currentLevel2 == 5 || currentLevel2 == 53) {
									if (pageIndex < currentState) {
										pageIndex++;
									} else {
										dialogVisible = false;
										messageBuffer.delete(0, messageBuffer.length());
										ammo3++;
										if (ammo3 <= currentLevel) {
											loadScene(ammo3, currentLevel);
										}
									}
									currentLevel2 = 0;
								}
							} else if (currentLevel2 == 5 || currentLevel2 == 53) {
								ammo3++;
								dialogVisible = false;
								currentLevel2 = 0;
							}
						} else if (blinking && (currentLevel2 == 5 || currentLevel2 == 53)) {
							player.setAnimation(15);
							blinking = false;
							currentLevel2 = 0;
						}
						if (stage == 1 && currentStage != 4) {
							for (byte i = 0; i < enemies.length; i++) {
								updateNpc(i, tileLayout[currentStage][i][0], tileLayout[currentStage][i][1], tileLayout[currentStage][i][2],
										tileLayout[currentStage][i][3], tileLayout[currentStage][i][4]);
							}
						}
						if (pendingTimer > 0) {
							decrementTimer();
						}
						// In stage 2, closing the ending starts the boss stage. Sprite set 10 has
						// to be loaded before any Sprite(10, 0) is created. In stage 3, closing
						// the ending returns to state 0.
						if (isEnding && currentLevel2 == 6) {
							isEnding = false;
							if (stage == 2) {
								resetState();
								enemies[0].tileX = 0;
								enemies[0].tileY = 0;
								Assets.loadSpriteSet(10, 0);
								boss2 = new Sprite(10, 0);
								boss2.setAnimation(1);
								buttonImage = new Sprite(10, 0);
								buttonImage.setAnimation(0);
								cursorImage = new Sprite(10, 0);
								cursorImage.setAnimation(6);
								bombSprite = new Sprite(10, 0);
								bombSprite.setAnimation(7);
								aimSprite = new Sprite(10, 0);
								aimSprite.setAnimation(10);
								delayTimer = 50;
								activeMenu = 0;
								energy = 5;
								stage = 3;
								handleKey();
							} else if (stage == 3) {
								resetState();
								changeState((byte) 0);
							}
							currentLevel2 = 0;
						}
						// Skip the opening scene
						if (currentLevel2 == 42) {
							if (stage == 0 && phase == 0) {
								dialogVisible = false;
								bossFrames[2][0].setAnimation(3);
								enemyFrozen = false;
								drawPending = false;
								phase = 8;
								loadRecords(new StringBuffer().append("triggers").append(stage).append(".bin").toString(), 8);
								introDone = true;
							} else if (stage == 1 && phase == 0) {
								dialogVisible = false;
								drawPending = false;
								phase = 8;
								loadRecords(new StringBuffer().append("triggers").append(stage).append(".bin").toString(), 8);
								introDone = true;
							}
							currentLevel2 = 0;
						}
						break;
					case 5:
						if (currentLevel2 != 53 && currentLevel2 != 5) {
							break;
						}
						activeMenu = 0;
						currentLevel2 = 0;
						break;
					case 6: {
						int matched = 1;
						// For 120 frames after the puzzle opens, input is ignored, except the
						// value 6, which ends the wait at once.
						if (puzzleDelay > 0) {
							puzzleDelay--;
							if (currentLevel2 == 6) {
								puzzleDelay = 0;
								currentLevel2 = 0;
							}
							break;
						}
						// After a submission, cursorCol counts 50 frames down before control
						// returns to activeMenu 0.
						if (active) {
							cursorCol--;
							if (cursorCol == 0) {
								active = false;
								activeMenu = 0;
							}
							break;
						}
						if (currentLevel2 == 5 || currentLevel2 == 53) {
							// The entered digits are compared with the DEFAULT_PATHS row chosen by
							// animTimer. hasPassword is only ever set here, so a wrong entry never
							// clears it.
							for (byte i = 0; i < buttonCounts[animTimer].length; i++) {
								if (buttonCounts[animTimer][i] != DEFAULT_PATHS[animTimer][i]) {
									matched = 0;
									break;
								}
							}
							if (matched != 0) {
								hasPassword = true;
							}
							active = true;
							cursorCol = 50;
							actionPressed = false;
							enemyOnPlayer = false;
							currentLevel2 = 0;
						} else if (currentLevel2 == 1 || currentLevel2 == 50) {
							// Each digit cycles through 0..4 in both directions. Going down from 0
							// gives 4, and going up from 4 gives 0.
							if (buttonCounts[animTimer][cursor] > 0) {
								buttonCounts[animTimer][cursor]--;
							} else {
								buttonCounts[animTimer][cursor] = 4;
							}
							currentLevel2 = 0;
						} else if (currentLevel2 == 2 || currentLevel2 == 56) {
							if (buttonCounts[animTimer][cursor] < 4) {
								buttonCounts[animTimer][cursor]++;
							} else {
								buttonCounts[animTimer][cursor] = 0;
							}
							currentLevel2 = 0;
						} else if (currentLevel2 == 4 || currentLevel2 == 54) {
							// The cursor wraps across the four digit columns 0..3, matching the
							// row length of buttonCounts.
							if (cursor < 3) {
								cursor++;
							} else {
								cursor = 0;
							}
							currentLevel2 = 0;
						} else if (currentLevel2 == 3 || currentLevel2 == 52) {
							if (cursor > 0) {
								cursor--;
							} else {
								cursor = 3;
							}
							currentLevel2 = 0;
						}
						break;
					}
					default:
						break;
				}
				return;
			case 7:
				// In states 7 and 9, only values 7 and 11 leave. Any other value changes nothing.
				if (currentLevel2 != 7 && currentLevel2 != 11) {
					break;
				}
				changeState(returnState);
				return;
			case 8:
				processKey(currentLevel2);
				return;
			case 9:
				if (currentLevel2 != 7 && currentLevel2 != 11) {
					break;
				}
				changeState(returnState);
				return;
			case 12:
				return;
			case 20:
				return;
			case 25:
				loadState(2, true);
				return;
			case 50:
				// Leaving state 50 restores the state saved in animTick.
				if (currentLevel2 == 6) {
					gameState = animTick;
					handleKey();
					currentLevel2 = 0;
					return;
				}
				break;
			case 98:
				if (currentLevel2 == 6) {
					// Leaving state 98 releases Assets.images[1] and puts the first chaser back at
					// the origin before the menu (state 5) is shown.
					Assets.images[1] = null;
					gameState = 5;
					chaserSprites[0].posX = 0;
					chaserSprites[0].posY = 0;
					chaserSprites[0].posZ = 0;
					currentLevel2 = 0;
				}
				break;
			case 100:
				exitRequested3 = true;
				return;
			default:
				break;
		}
	}
}
