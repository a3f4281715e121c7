import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable,PlayerListener
{
    private static final int[][] DEFAULT_PATHS = { 
            {
                1, 3, 2, 4
            }, {
                2, 1, 3, 4
            }
        };
    private int[][] levelParams = {{1, 2, 1, 0}, {1, 16, 5, 0}, {1, 10, 12, 0}};
    private int delayTimer;
    /**
     * Arc offsets indexed by 8 - animStep in updateItems, so animStep must stay within 1..8.
     * animStep 8 reads {0, 0}, animStep 1 reads {-72, -8}.
     */
    private int[][] jumpOffsets = {{0, 0}, {0, -8}, {-12, -16}, {-24, -24}, {-36, -32}, {-48, -24}, {-60, -16}, {-72, -8}};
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
    private int attackTimer;
    private boolean idle = true;
    private int volleyCount = 6;
    private boolean introShown;
    private boolean bonusCollected;
    private int leftBound = -248;
    private int minY = -60;
    private int bobX;
    private int bobY;
    private int ammo2 = 3;
    private int hitOffsetX = -64;
    private int hitOffsetY = 32;
    public int centerX = 196;
    public int centerY = 144;
    public int hudX = 120;
    public int panelHeight = 76;
    private Image backgroundImage;
	private byte currentLevel;
    public int energy = 5;
    public Actor[] enemies;
    public Actor boss2;
    public Actor buttonImage;
    public Actor cursorImage;
    public Actor bombSprite;
    public Actor aimSprite;
    public static Graphics screenGraphics;
    public long frameCounter2;

    /**
     * Moves, bobs and draws the hero, then checks boss2 against the hero's line of fire. The lanes
     * (leftBound, minY) are (0, 0), (-64, 32) and (-128, 64).
     */
    private void updateHero()
    {
        if(active2)
        {
            if(buttonImage.animation == 9 && buttonImage.animationDone)
                buttonImage.restartAnimation();
            else
            if(buttonImage.animation != 9)
                buttonImage.setAnimation(9);
            // Entry runs 46 frames from (-248, -60) and ends exactly at (-64, 32). The steps of 4
            // and 2 must divide these distances, or the equality test below never matches.
            leftBound += 4;
            minY += 2;
            if(leftBound == -64)
                active2 = false;
        } else
        if(buttonImage.animation == 0 || buttonImage.animation == 9)
        {
            if(idle)
            {
                if(bombCount > 0)
                    bombCount--;
                else
                {
                    if(buttonImage.animation == 9 && buttonImage.animationDone)
                        buttonImage.restartAnimation();
                    else
                    if(buttonImage.animation != 9)
                        buttonImage.setAnimation(9);
                    // bobX toggles between 0 and 4 each frame. volleyCount drops once per full
                    // bob, so 6 bobs take 12 frames and always end with bobX back at 0.
                    if(bobX == 0)
                    {
                        bobX += 4;
                        bobY += 2;
                    } else
                    if(bobX == 4)
                    {
                        volleyCount--;
                        bobX -= 4;
                        bobY -= 2;
                    }
                    // At rest minY can only be 0, 32 or 64, so one of these three branches picks
                    // the next move. gameOver decides whether that move ends in an attack.
                    if(volleyCount == 0 && minY == 0)
                    {
                        idle = false;
                        introShown = true;
                        volleyCount = 6;
                        buttonImage.setAnimation(0);
                        if(randomBelow(100) < 50)
                            gameOver = true;
                        else
                            gameOver = false;
                    } else
                    if(volleyCount == 0 && minY == 64)
                    {
                        idle = false;
                        bonusCollected = true;
                        volleyCount = 6;
                        buttonImage.setAnimation(0);
                        if(randomBelow(100) < 50)
                            gameOver = true;
                        else
                            gameOver = false;
                    } else
                    if(volleyCount == 0 && minY == 32)
                    {
                        idle = false;
                        if(randomBelow(100) < 50)
                            bonusCollected = true;
                        else
                            introShown = true;
                        volleyCount = 6;
                        buttonImage.setAnimation(0);
                        if(randomBelow(100) < 50)
                            gameOver = true;
                        else
                            gameOver = false;
                    }
                }
            } else
            if(introShown)
            {
                // Moves one lane down-left per 16 frames: leftBound -4 and minY +2 per frame. From
                // minY 0, the lane at 32 is passed on the way to 64.
                leftBound -= 4;
                minY += 2;
                if(minY == 64)
                {
                    if(gameOver)
                    {
                        buttonImage.setAnimation(0);
                        attackTimer = 30;
                        attacking = true;
                        awaitingInput = true;
                        introShown = false;
                        // The marker starts at the hero's base position, and the target is
                        // (centerX + hitOffsetX, centerY + hitOffsetY) = (132, 176) with the field
                        // defaults.
                        enemyCount = hudX + leftBound;
                        gateY = panelHeight + minY;
                        gateWidth = centerX + hitOffsetX;
                        gateHeight = centerY + hitOffsetY;
                        gameOver = false;
                    } else
                    {
                        idle = true;
                        attacking = false;
                        introShown = false;
                    }
                } else
                if(minY == 32 && !gameOver && randomBelow(100) < 50)
                {
                    idle = true;
                    attacking = false;
                    introShown = false;
                    bombCount = 20;
                }
            } else
            if(bonusCollected)
            {
                leftBound += 4;
                minY -= 2;
                if(minY == 0)
                {
                    if(gameOver)
                    {
                        buttonImage.setAnimation(0);
                        attackTimer = 30;
                        attacking = true;
                        awaitingInput = true;
                        bonusCollected = false;
                        enemyCount = hudX + leftBound;
                        gateY = panelHeight + minY;
                        gateWidth = centerX + hitOffsetX;
                        gateHeight = centerY + hitOffsetY;
                        gameOver = false;
                    } else
                    {
                        idle = true;
                        attacking = false;
                        bonusCollected = false;
                    }
                } else
                if(minY == 32 && !gameOver && randomBelow(100) < 50)
                {
                    idle = true;
                    attacking = false;
                    bonusCollected = false;
                    bombCount = 20;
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
        if(buttonImage.animationDone)
            if(buttonImage.animation == 4)
            {
                buttonImage.setAnimation(0);
            } else
            {
                leftBound = -248;
                minY = -60;
                // Lives for the next entry: 5 only when planeHits is exactly 2, otherwise 3.
                if(planeHits == 2)
                    ammo2 = 5;
                else
                    ammo2 = 3;
                active2 = true;
                idle = true;
            }
        buttonImage.x = hudX + bobX + leftBound;
        buttonImage.y = panelHeight + bobY + minY;
        buttonImage.draw(0, 0);
        screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
        screenGraphics.setColor(100, 100, 100);
        // Shadow ellipse drawn 50 px below the hero, on a full-screen clip.
        screenGraphics.fillArc((hudX + bobX + leftBound) - 20, (panelHeight + bobY + minY) + 50, 20, 10, 0, 360); //balónt,árnyék
        
        // Blinks by drawing only on even frames.
        if((active2 || idle) && frameCounter2 % 2L == 0L && !gameOver)
        {
            screenGraphics.setColor(0, 0, 255);
            screenGraphics.drawArc((hudX + bobX + leftBound) + 32, (panelHeight + bobY + minY) + 50, 30, 20, 0, 360);
        }
        if((active2 || idle) && buttonImage.animation == 9 && !gameOver)
        {
            aimSprite.x = (hudX + bobX + leftBound + 16) + 32; //megadja a lövedék s koordinátáit...
            aimSprite.y = ((panelHeight + bobY + minY) + 50) + 4;
            aimSprite.draw(0, 0);
            if(aimSprite.animationDone)
                aimSprite.restartAnimation();
            // Hits boss2 only within 2 px of the hero's row (hero y + 68), while boss2 plays
            // animation 1 and entry is over. Energy never drops below 0.
            if(boss2.y >= buttonImage.y + 68 - 2 && boss2.y <= buttonImage.y + 68 + 2 && boss2.animation == 1 && !active2)
            {
                boss2.setAnimation(3);
                energy = Math.max(0, energy - 1);
            }
        }
    }

    /**
     * Steps the marker toward (targetX, targetY) by 4 px per frame. The 4 px dead band stops it
     * from jittering around the target.
     */
    private void drawGate(int heroX, int heroY, int targetX, int targetY)
    {
        int reachedX = 0;
        int reachedY = 0;
        if(!captured)
        {
            if(enemyCount > targetX + 4)
                enemyCount -= 4;
            else if(heroX < targetX - 4)
                enemyCount += 4;
            else
                reachedX = 1;
            if(gateY > targetY + 4) {
                gateY -= 4;
            }
            else if(gateY < targetY - 4) {
                gateY += 4;
            }
            else {
                reachedY = 1;
            }
            bombSprite.x = enemyCount;
            bombSprite.y = gateY;
            if (bombSprite.animationDone)
                bombSprite.restartAnimation();
            screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
            screenGraphics.setColor(100, 100, 100);
            screenGraphics.fillArc(enemyCount, gateY + 20, 15, 7, 0, 360);
            if (frameCounter2 % 2L == 0L) {
                screenGraphics.setColor(255, 0, 0);
                screenGraphics.drawArc(targetX - 15, targetY - 10, 30, 20, 0, 360);
            }
            if (reachedX == 0 || reachedY == 0)
                return;
            // The marker is set as captured once both axes are within range. Animation 8 then
            // plays until it finishes, which clears captured and awaitingInput.
            captured = true;
            bombSprite.setAnimation(8);
            // A looser window than updateHero's: 10 px either side of the target row.
            if (boss2.y <= targetY + 10 && boss2.y >= targetY - 10 && boss2.animation == 1 && !active2)
            {
                boss2.setAnimation(3);
                energy = Math.max(0, energy - 1);
            }
        }
        else {
            if(bombSprite.animationDone)
            {
                captured = false;
                bombSprite.setAnimation(7);
                awaitingInput = false;
            } else
            {
                bombSprite.x = enemyCount;
                bombSprite.y = gateY;
            }
        }
    }

    /**
     * Draws the thrown item along jumpOffsets while animStep counts down, and checks it against
     * the hero once.
     */
    private void updateItems()
    {
        if(animStep > 0)
        {
            screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
            cursorImage.x = scrollY + jumpOffsets[8 - animStep][0] + 7;
            cursorImage.y = ammo + jumpOffsets[8 - animStep][1] + 7 - 48;
            cursorImage.draw(0, 0); //lövedék megjelenítése, ha animStep>0
            
            // Only the frame with animStep 3 (offset -48, -24) can hit, and only within 2 px of
            // row minY + 144 while the hero is idle or bobbing.
            if(ammo >= minY +144 -2 && ammo <= minY +144 +2 && animStep == 3 && (buttonImage.animation == 0 || buttonImage.animation == 9)) //ha a persont eltalálták
            {
                animStep = 0;
                actionStarted = false;
                // On the last life, the hero plays animation 2, and the pending attack and rest
                // are dropped so updateHero reaches its respawn branch.
                ammo2 = Math.max(0, ammo2 - 1);
                if(ammo2 > 0)
                    buttonImage.setAnimation(4);
                else
                {
                    buttonImage.setAnimation(2);  
                    planeHits++; 
                    
                    attacking = false;
                    gameOver = false;
                    
                    bombCount = 0;
                }
            } else
            {
                animStep--;
            }
        } else
        {
            actionStarted = false;
        }
    }

    /**
     * enemies[0].col <= 0 means no shot is in flight.
     */
    private void updateProjectile()
    {
        if(enemies[0].col <= 0)
        {
        	// About 20 checks in 100 launch a shot, so firing is sparse.
        	if (randomBelow(100) < 20) { //Azzal, hogy ez csak 20%-nál kisebb esetén, igazából lassan lövöldöz.
                if(randomBelow(100) < 50) enemies[0].setAnimation(14);
                else enemies[0].setAnimation(3);
                enemies[0].col = 20; //Ez itt az "x" (A pályára értend!)
                enemies[0].row = 2;
                enemies[0].x = tileToScreenX(enemies[0].col, enemies[0].row);
                enemies[0].y = tileToScreenY(enemies[0].col, enemies[0].row);
            }
		}
        else
        if(enemies[0].col >= 0) //ha nagyobb mint nulla, az azt jelenti, hogy repdeicsél
        {
            // Flies 8 px left and 4 px up per frame. col and row are recomputed from the screen
            // position, and col reaching 0 or below ends the flight.
            enemies[0].x -= 8;
            enemies[0].y -= 4;
            enemies[0].col = screenToCol(enemies[0].x, enemies[0].y);
            enemies[0].row = screenToRow(enemies[0].x, enemies[0].y);
            enemies[0].draw(0, 0);
        }
    }
}
