import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    private int cameraX;

    private int[][] spawnTable = {
            {1, 2, 1, 0}, {1, 16, 5, 0}, {1, 10, 12, 0},
    };

    private int phase;

    private int[][] jumpOffsets = {
            {0, 0}, {0, -8}, {-12, -16}, {-24, -24}, {-36, -32}, {-48, -24}, {-60, -16}, {-72, -8}
    };

    /**
     * Two lists of {stage, tile x, tile y} zones. List 0 sets exitUnlocked and list 1 sets
     * hintShown.
     */
    private byte[][][] enemyPatrols = {
            {{5, 16, 2}}, {{1, 10, 12}}
    };

    private boolean hintShown = false;
    private boolean exitUnlocked = false;

    /**
     * Both arrays are indexed by bullet slot 0 to 3, matching bulletPool. enemyKinds gives the
     * currentStage at which a slot's bullet can be hit, and checkHit sets enemyState to -1 when it
     * is.
     */
    private int[] enemyState = {1, 1, 1, 1};
    private byte[] enemyKinds = {0, 1, 2, 4};

    private int animFrame;

    private Image backgroundImage;

    private int phase2;

    private short[] frameData;

    private byte currentLevel;

    private int stage = 0;

    public boolean actionPressed = false;

    private boolean blockedRight = false;

    private byte activeMenu;
    private byte currentStage;

    public Sprite[] bulletPool = new Sprite[4];
    public Sprite player;

    public int cameraX2 = 0;
    public int cameraY = 0;

    public static Graphics screenGraphics;
    public long frameCounter2;
    public boolean dirty = true;

    // Checks the cells covered by the sprite's move template in the given direction against the player and the bullets.
    private boolean checkHit(Sprite sprite, int index, int direction) {
        // Becomes true only when a bullet is consumed. Player contact never changes the return
        // value.
        boolean hit = false;
        // This guard is read only once, on entry. The outcomes below set activeMenu to 3 or 5, but
        // the loops still finish this call, so later cells and bullet slots are still tested. Only
        // the next call is skipped.
        if (activeMenu == 0 && stage == 1 && phase2 < 6) {
            // The counters are bytes, so every level of moveTemplates must stay below 128 entries.
            // Past that, the counter wraps to -128 and the array access throws.
            for (byte group = 0; group < moveTemplates[index].length; group++) {
                for (byte cell = 0; cell < moveTemplates[index][group].length; cell++) {
                    // The body never reads part, so every check for a cell runs once per element
                    // of that cell. Each run can advance animFrame again and re-fire the outcome,
                    // so the step rates below apply per matching check, not per call.
                    for (byte part = 0; part < moveTemplates[index][group][cell].length; part++) {
                        // The direction picks how the template offsets map onto tiles. Case 0
                        // subtracts [1] from x and [0] from y, and case 1 adds them. Case 2 adds
                        // [0] to x and [1] to y, and case 3 subtracts them. Example: a sprite at
                        // (8,4) with offset {1,2} tests (6,3) in case 0 and (9,6) in case 2. Each
                        // cell needs at least two entries.
                        switch (direction) {
                            case 0:
                                if (sprite.tileX - moveTemplates[index][group][cell][1] == player.tileX && (sprite.tileY - moveTemplates[index][group][cell][0] == player.tileY)) {
                                    // !blockedRight || (blockedRight && !barked) equals
                                    // !(blockedRight && barked). Touching a group 0 cell fires the
                                    // outcome at once unless both flags are set. With both set,
                                    // the else branch also does nothing, so group 0 has no effect
                                    // then.
                                    if (group == 0 && (!blockedRight || (blockedRight && !barked))) {
                                        // Stage 4 sends the player back to tile (1,15) and
                                        // recentres the camera there. Any other stage switches to
                                        // activeMenu 3 with the player at the screen centre.
                                        if (currentStage == 4) {
                                            blockedRight = false;
                                            barked = false;
                                            player.tileX = 1;
                                            player.tileY = 15;
                                            player.screenX = tileToScreenX(player.tileX, player.tileY);
                                            player.screenY = tileToScreenY(player.tileX, player.tileY);
                                            // The camera origin is the player's screen position
                                            // minus half the screen, which centres the player. For
                                            // example, screenX 300 on a 240-wide screen gives
                                            // cameraX2 180.
                                            cameraX2 = player.screenX - (GameAssets.screenWidth >> 1);
                                            cameraY = player.screenY - (GameAssets.screenHeight >> 1);
                                            animFrame = 0;
                                            dirty = true;
                                            cameraX = 20;
                                            phase = 2;
                                            activeMenu = 5;
                                        } else {

                                            blockedRight = false;
                                            barked = false;
                                            // The image is loaded once and then kept. A failed
                                            // load is swallowed and leaves the field null, so the
                                            // next trigger tries again; nothing later in this
                                            // branch reads the image.
                                            if (backgroundImage == null) {
                                                try {
                                                    if (backgroundImage == null) {
                                                        backgroundImage = Image.createImage("/g0.png");
                                                    }
                                                } catch (Exception e) {
                                                }
                                            }
                                            player.screenX = GameAssets.screenWidth >> 1;
                                            player.screenY = GameAssets.screenHeight >> 1;
                                            player.setState(16);
                                            activeMenu = 3;
                                        }

                                    } else {

                                        // Contact with cells outside group 0 does nothing for
                                        // player types 3, 5, 10 and 12.
                                        if (player.type != 3 && player.type != 5 && player.type != 10 && player.type != 12) {
                                            if (!blockedRight || (blockedRight && !barked)) {
                                                actionPressed = true;
                                                // animFrame climbs toward 60 at a rate set by the
                                                // two flags. It steps every 4th frame when exactly
                                                // one flag is set, every 2nd frame when neither is,
                                                // and not at all when both are; the else-if below
                                                // can only hold when both are false. Counted once
                                                // per frame, going from 0 to 60 takes 240 frames,
                                                // 120 frames, or never.
                                                if ((hintShown && !exitUnlocked) || (!hintShown && exitUnlocked)) {
                                                    if (frameCounter2 % 4 == 0) {
                                                        // Math.min holds animFrame at 60 at most, so the ==
                                                        // 60 test below stays reachable.
                                                        animFrame = Math.min(animFrame + 1, 60);
                                                    }
                                                } else if (!hintShown || !exitUnlocked) {
                                                    if (frameCounter2 % 2 == 0) {
                                                        animFrame = Math.min(animFrame + 1, 60);
                                                    }
                                                }
                                                // Reaching 60 gives the same outcome as touching a
                                                // group 0 cell. Only the stage 4 branch resets
                                                // animFrame. The other branch leaves it at 60, so
                                                // any further match in that case fires again
                                                // straight away.
                                                if (animFrame == 60) {
                                                    if (currentStage == 4) {
                                                        blockedRight = false;
                                                        barked = false;
                                                        player.tileX = 1;
                                                        player.tileY = 15;
                                                        player.screenX = tileToScreenX(player.tileX, player.tileY);
                                                        player.screenY = tileToScreenY(player.tileX, player.tileY);
                                                        cameraX2 = player.screenX - (GameAssets.screenWidth >> 1);
                                                        cameraY = player.screenY - (GameAssets.screenHeight >> 1);
                                                        animFrame = 0;
                                                        dirty = true;
                                                        cameraX = 20;
                                                        phase = 2;
                                                        activeMenu = 5;
                                                    } else {

                                                        blockedRight = false;
                                                        barked = false;
                                                        if (backgroundImage == null) {
                                                            try {
                                                                if (backgroundImage == null) {
                                                                    backgroundImage = Image.createImage("/g0.png");
                                                                }
                                                            } catch (Exception e) {
                                                            }
                                                        }
                                                        player.screenX = GameAssets.screenWidth >> 1;
                                                        player.screenY = GameAssets.screenHeight >> 1;
                                                        player.setState(16);
                                                        activeMenu = 3;

                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // A bullet is consumed only by group 0 of template 0. It must also
                                // sit in the slot whose enemyKinds entry equals currentStage; with
                                // {0,1,2,4}, slot 3 answers stage 4. bulletPool, enemyState and
                                // enemyKinds must each hold at least 4 entries, and bulletPool
                                // must have no null slots.
                                for (byte slot = 0; slot < 4; slot++) {
                                    if (sprite.tileX - moveTemplates[index][group][cell][1] == bulletPool[slot].tileX && sprite.tileY - moveTemplates[index][group][cell][0] == bulletPool[slot].tileY && bulletPool[slot].active && group == 0 && index == 0 && currentStage == enemyKinds[slot]) {
                                        hit = true;
                                        bulletPool[slot].active = false;
                                        // The spent bullet is parked at tile (0,0) and marked
                                        // inactive, so the active test keeps it from matching
                                        // again. enemyState -1 marks the slot as hit.
                                        bulletPool[slot].tileX = 0;
                                        bulletPool[slot].tileY = 0;
                                        enemyState[slot] = -1;
                                    }
                                }
                                break;
                            // Mirror of case 0: the same offsets are added instead of subtracted.
                            case 1:
                                if (sprite.tileX + moveTemplates[index][group][cell][1] == player.tileX && (sprite.tileY + moveTemplates[index][group][cell][0] == player.tileY)) {
                                    if (group == 0 && (!blockedRight || (blockedRight && !barked))) {
                                        if (currentStage == 4) {
                                            blockedRight = false;
                                            barked = false;
                                            player.tileX = 1;
                                            player.tileY = 15;
                                            player.screenX = tileToScreenX(player.tileX, player.tileY);
                                            player.screenY = tileToScreenY(player.tileX, player.tileY);
                                            cameraX2 = player.screenX - (GameAssets.screenWidth >> 1);
                                            cameraY = player.screenY - (GameAssets.screenHeight >> 1);
                                            animFrame = 0;
                                            dirty = true;
                                            cameraX = 20;
                                            phase = 2;
                                            activeMenu = 5;
                                        } else {

                                            blockedRight = false;
                                            barked = false;
                                            if (backgroundImage == null) {
                                                try {
                                                    if (backgroundImage == null) {
                                                        backgroundImage = Image.createImage("/g0.png");
                                                    }
                                                } catch (Exception e) {
                                                }
                                            }
                                            player.screenX = GameAssets.screenWidth >> 1;
                                            player.screenY = GameAssets.screenHeight >> 1;
                                            player.setState(16);
                                            activeMenu = 3;
                                        }

                                    } else {
                                        if (player.type != 3 && player.type != 5 && player.type != 10 && player.type != 12) {
                                            if (!blockedRight || (blockedRight && !barked)) {
                                                actionPressed = true;

                                                if ((hintShown && !exitUnlocked) || (!hintShown && exitUnlocked)) {
                                                    if (frameCounter2 % 4 == 0) {
                                                        animFrame = Math.min(animFrame + 1, 60);
                                                    }
                                                } else if (!hintShown || !exitUnlocked) {
                                                    if (frameCounter2 % 2 == 0) {
                                                        animFrame = Math.min(animFrame + 1, 60);
                                                    }
                                                }
                                                if (animFrame == 60) {
                                                    if (currentStage == 4) {
                                                        blockedRight = false;
                                                        barked = false;
                                                        player.tileX = 1;
                                                        player.tileY = 15;
                                                        player.screenX = tileToScreenX(player.tileX, player.tileY);
                                                        player.screenY = tileToScreenY(player.tileX, player.tileY);
                                                        cameraX2 = player.screenX - (GameAssets.screenWidth >> 1);
                                                        cameraY = player.screenY - (GameAssets.screenHeight >> 1);
                                                        animFrame = 0;
                                                        dirty = true;
                                                        cameraX = 20;
                                                        phase = 2;
                                                        activeMenu = 5;
                                                    } else {

                                                        blockedRight = false;
                                                        barked = false;
                                                        if (backgroundImage == null) {
                                                            try {
                                                                if (backgroundImage == null) {
                                                                    backgroundImage = Image.createImage("/g0.png");
                                                                }
                                                            } catch (Exception e) {
                                                            }
                                                        }
                                                        player.screenX = GameAssets.screenWidth >> 1;
                                                        player.screenY = GameAssets.screenHeight >> 1;
                                                        player.setState(16);
                                                        activeMenu = 3;
                                                    }
                                                }
                                            }
                                        }
                                    }

                                }

                                for (byte slot = 0; slot < 4; slot++) {
                                    if (sprite.tileX + moveTemplates[index][group][cell][1] == bulletPool[slot].tileX && sprite.tileY + moveTemplates[index][group][cell][0] == bulletPool[slot].tileY && bulletPool[slot].active && group == 0 && index == 0 && currentStage == enemyKinds[slot]) {
                                        hit = true;
                                        bulletPool[slot].active = false;
                                        bulletPool[slot].tileX = 0;
                                        bulletPool[slot].tileY = 0;
                                        enemyState[slot] = -1;
                                    }
                                }
                                break;
                            // The axes are swapped relative to cases 0 and 1: [0] moves x and [1]
                            // moves y.
                            case 2:
                                if (sprite.tileX + moveTemplates[index][group][cell][0] == player.tileX && (sprite.tileY + moveTemplates[index][group][cell][1] == player.tileY)) {
                                    if (group == 0 && (!blockedRight || (blockedRight && !barked))) {
                                        if (currentStage == 4) {
                                            blockedRight = false;
                                            barked = false;
                                            player.tileX = 1;
                                            player.tileY = 15;
                                            player.screenX = tileToScreenX(player.tileX, player.tileY);
                                            player.screenY = tileToScreenY(player.tileX, player.tileY);
                                            cameraX2 = player.screenX - (GameAssets.screenWidth >> 1);
                                            cameraY = player.screenY - (GameAssets.screenHeight >> 1);
                                            animFrame = 0;
                                            dirty = true;
                                            cameraX = 20;
                                            phase = 2;
                                            activeMenu = 5;
                                        } else {

                                            blockedRight = false;
                                            barked = false;
                                            if (backgroundImage == null) {
                                                try {
                                                    if (backgroundImage == null) {
                                                        backgroundImage = Image.createImage("/g0.png");
                                                    }
                                                } catch (Exception e) {
                                                }
                                            }
                                            player.screenX = GameAssets.screenWidth >> 1;
                                            player.screenY = GameAssets.screenHeight >> 1;
                                            player.setState(16);
                                            activeMenu = 3;

                                        }

                                    } else {

                                        if (player.type != 3 && player.type != 5 && player.type != 10 && player.type != 12) {
                                            if (!blockedRight || (blockedRight && !barked)) {
                                                actionPressed = true;

                                                if ((hintShown && !exitUnlocked) || (!hintShown && exitUnlocked)) {
                                                    if ((frameCounter2 % 4) == 0) {
                                                        animFrame = Math.min(animFrame + 1, 60);
                                                    }

                                                } else if (!hintShown || !exitUnlocked) {
                                                    if ((frameCounter2 % 2) == 0) {
                                                        animFrame = Math.min(animFrame + 1, 60);
                                                    }

                                                }

                                                if (animFrame == 60) {
                                                    if (currentStage == 4) {
                                                        blockedRight = false;
                                                        barked = false;
                                                        player.tileX = 1;
                                                        player.tileY = 15;
                                                        player.screenX = tileToScreenX(player.tileX, player.tileY);
                                                        player.screenY = tileToScreenY(player.tileX, player.tileY);
                                                        cameraX2 = player.screenX - (GameAssets.screenWidth >> 1);
                                                        cameraY = player.screenY - (GameAssets.screenHeight >> 1);
                                                        animFrame = 0;
                                                        dirty = true;
                                                        cameraX = 20;
                                                        phase = 2;
                                                        activeMenu = 5;
                                                    } else {

                                                        blockedRight = false;
                                                        barked = false;
                                                        if (backgroundImage == null) {
                                                            try {
                                                                if (backgroundImage == null) {
                                                                    backgroundImage = Image.createImage("/g0.png");
                                                                }
                                                            } catch (Exception e) {
                                                            }
                                                        }
                                                        player.screenX = GameAssets.screenWidth >> 1;
                                                        player.screenY = GameAssets.screenHeight >> 1;
                                                        player.setState(16);
                                                        activeMenu = 3;

                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                for (byte slot = 0; slot < 4; slot++) {
                                    if (sprite.tileX + moveTemplates[index][group][cell][0] == bulletPool[slot].tileX && sprite.tileY + moveTemplates[index][group][cell][1] == bulletPool[slot].tileY && bulletPool[slot].active && group == 0 && index == 0 && currentStage == enemyKinds[slot]) {
                                        hit = true;
                                        bulletPool[slot].active = false;
                                        bulletPool[slot].tileX = 0;
                                        bulletPool[slot].tileY = 0;
                                        enemyState[slot] = -1;
                                    }
                                }
                                break;
                            // Mirror of case 2. As the last case, it needs no break.
                            case 3:
                                if (sprite.tileX - moveTemplates[index][group][cell][0] == player.tileX && (sprite.tileY - moveTemplates[index][group][cell][1] == player.tileY)) {
                                    if (group == 0 && (!blockedRight || (blockedRight && !barked))) {
                                        if (currentStage == 4) {
                                            blockedRight = false;
                                            barked = false;
                                            player.tileX = 1;
                                            player.tileY = 15;
                                            player.screenX = tileToScreenX(player.tileX, player.tileY);
                                            player.screenY = tileToScreenY(player.tileX, player.tileY);
                                            cameraX2 = player.screenX - (GameAssets.screenWidth >> 1);
                                            cameraY = player.screenY - (GameAssets.screenHeight >> 1);
                                            animFrame = 0;
                                            dirty = true;
                                            cameraX = 20;
                                            phase = 2;
                                            activeMenu = 5;
                                        } else {

                                            blockedRight = false;
                                            barked = false;
                                            if (backgroundImage == null) {
                                                try {
                                                    if (backgroundImage == null) {
                                                        backgroundImage = Image.createImage("/g0.png");
                                                    }
                                                } catch (Exception e) {
                                                }
                                            }
                                            player.screenX = GameAssets.screenWidth >> 1;
                                            player.screenY = GameAssets.screenHeight >> 1;
                                            player.setState(16);
                                            activeMenu = 3;
                                        }

                                    } else {
                                        if (player.type != 3 && player.type != 5 && player.type != 10 && player.type != 12) {
                                            if (!blockedRight || (blockedRight && !barked)) {
                                                actionPressed = true;
                                                if ((hintShown && !exitUnlocked) || (!hintShown && exitUnlocked)) {
                                                    if (frameCounter2 % 4 == 0) {
                                                        animFrame = Math.min(animFrame + 1, 60);

                                                    }
                                                } else if (!hintShown || !exitUnlocked) {
                                                    if (frameCounter2 % 2 == 0) {
                                                        animFrame = Math.min(animFrame + 1, 60);

                                                    }

                                                }
                                                if (animFrame == 60) {
                                                    if (currentStage == 4) {
                                                        blockedRight = false;
                                                        barked = false;
                                                        player.tileX = 1;
                                                        player.tileY = 15;
                                                        player.screenX = tileToScreenX(player.tileX, player.tileY);
                                                        player.screenY = tileToScreenY(player.tileX, player.tileY);
                                                        cameraX2 = player.screenX - (GameAssets.screenWidth >> 1);
                                                        cameraY = player.screenY - (GameAssets.screenHeight >> 1);
                                                        animFrame = 0;
                                                        dirty = true;
                                                        cameraX = 20;
                                                        phase = 2;
                                                        activeMenu = 5;
                                                    } else {

                                                        blockedRight = false;
                                                        barked = false;
                                                        if (backgroundImage == null) {
                                                            try {
                                                                if (backgroundImage == null) {
                                                                    backgroundImage = Image.createImage("/g0.png");
                                                                }
                                                            } catch (Exception e) {
                                                            }
                                                        }
                                                        player.screenX = GameAssets.screenWidth >> 1;
                                                        player.screenY = GameAssets.screenHeight >> 1;
                                                        player.setState(16);
                                                        activeMenu = 3;

                                                    }
                                                }
                                            }
                                        }
                                    }

                                }

                                for (byte slot = 0; slot < 4; slot++) {
                                    if (sprite.tileX - moveTemplates[index][group][cell][0] == bulletPool[slot].tileX && sprite.tileY - moveTemplates[index][group][cell][1] == bulletPool[slot].tileY && bulletPool[slot].active && group == 0 && index == 0 && currentStage == enemyKinds[slot]) {
                                        hit = true;
                                        bulletPool[slot].active = false;
                                        bulletPool[slot].tileX = 0;
                                        bulletPool[slot].tileY = 0;
                                        enemyState[slot] = -1;
                                    }
                                }
                        }
                    }
                }
            }

        }
        return hit;
    }

    /**
     * Outline points stored as {xs, ys} per set. Sets 0 and 1 have eight points and set 2 has
     * four. Each ys row must be at least as long as its xs row.
     */
    private int[][][] shapeVertices = {{{16, 48, 32, 48, 32, 16, 0, -32}, {-16, 0, 8, 16, 24, 16, 24, 8}}, {{16, 32, 8, 32, 16, 0, -16, -32}, {-16, -8, 0, 8, 16, 8, 16, 8}}, {{0, 32, 16, -16}, {-8, 8, 16, 0}},};

    // Draws a closed outline through the given points.
    private void drawPolygon(Graphics graphics, int[] xs, int[] ys, int color) {
        // The last point is joined back to the first. Empty arrays draw nothing, and a single
        // point draws a line from itself to itself. More than 127 points would wrap the byte
        // counter and throw.
        graphics.setColor(color);
        for (byte k = 0; k < xs.length; k++) {
            if (k == xs.length - 1) {
                graphics.drawLine(xs[k], ys[k], xs[0], ys[0]);
            } else {
                graphics.drawLine(xs[k], ys[k], xs[k + 1], ys[k + 1]);
            }
        }
    }

    /**
     * Draws the outline of shape 0 to 3, facing one of four directions, at the sprite's screen
     * position minus the camera. Shapes 1 and 2 share vertex set 1, shape 3 uses set 2, and any
     * other shape draws nothing.
     */
    private void drawEntityShape(Sprite sprite, int shape, int direction) {
        // The clip is reset to the full screen first, so a clip left by earlier drawing cannot cut
        // the outline.
        screenGraphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
        switch (shape) {
            case 0:
                // The array size comes from shapeVertices, so each row of walkFrameOffsetsY used
                // by directions 0 and 1 must hold at least as many points.
                int[] xs0 = new int[shapeVertices[0][0].length];
                int[] ys0 = new int[shapeVertices[0][0].length];
                // Directions 0 and 1 use walkFrameOffsetsY, and directions 2 and 3 use
                // shapeVertices. The odd direction of each pair negates both offsets, turning the
                // outline half a turn about the sprite. Example: point (16,-16) on a sprite at
                // screen (100,80), with the camera at zero, lands at (116,64) for direction 2 and
                // (84,96) for direction 3.
                switch (direction) {
                    case 0:
                        for (byte k = 0; k < xs0.length; k++) {
                            xs0[k] = sprite.screenX - cameraX2 + walkFrameOffsetsY[0][0][k];
                            ys0[k] = sprite.screenY - cameraY + walkFrameOffsetsY[0][1][k];
                        }
                        // Graphics.setColor ignores the top byte, so 100 << 24 | 255 << 8
                        // (0x6400FF00) draws plain green 0x00FF00. The 100 adds no transparency.
                        drawPolygon(screenGraphics, xs0, ys0, 100 << 24 | 255 << 8);
                        break;
                    case 1:
                        for (byte k = 0; k < xs0.length; k++) {
                            xs0[k] = sprite.screenX - cameraX2 - walkFrameOffsetsY[0][0][k];
                            ys0[k] = sprite.screenY - cameraY - walkFrameOffsetsY[0][1][k];
                        }
                        drawPolygon(screenGraphics, xs0, ys0, 100 << 24 | 255 << 8);
                        break;
                    case 2:
                        for (byte k = 0; k < xs0.length; k++) {
                            xs0[k] = sprite.screenX - cameraX2 + shapeVertices[0][0][k];
                            ys0[k] = sprite.screenY - cameraY + shapeVertices[0][1][k];
                        }
                        drawPolygon(screenGraphics, xs0, ys0, 100 << 24 | 255 << 8);
                        break;
                    case 3:
                        for (byte k = 0; k < xs0.length; k++) {
                            xs0[k] = sprite.screenX - cameraX2 - shapeVertices[0][0][k];
                            ys0[k] = sprite.screenY - cameraY - shapeVertices[0][1][k];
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
                            xs1[k] = sprite.screenX - cameraX2 + walkFrameOffsetsY[1][0][k];
                            ys1[k] = sprite.screenY - cameraY + walkFrameOffsetsY[1][1][k];
                        }
                        drawPolygon(screenGraphics, xs1, ys1, 100 << 24 | 255 << 8);
                        break;
                    case 1:
                        for (byte k = 0; k < xs1.length; k++) {
                            xs1[k] = sprite.screenX - cameraX2 - walkFrameOffsetsY[1][0][k];
                            ys1[k] = sprite.screenY - cameraY - walkFrameOffsetsY[1][1][k];
                        }
                        drawPolygon(screenGraphics, xs1, ys1, 100 << 24 | 255 << 8);
                        break;
                    case 2:
                        for (byte k = 0; k < xs1.length; k++) {
                            xs1[k] = sprite.screenX - cameraX2 + shapeVertices[1][0][k];
                            ys1[k] = sprite.screenY - cameraY + shapeVertices[1][1][k];
                        }
                        drawPolygon(screenGraphics, xs1, ys1, 100 << 24 | 255 << 8);
                        break;
                    case 3:
                        for (byte k = 0; k < xs1.length; k++) {
                            xs1[k] = sprite.screenX - cameraX2 - shapeVertices[1][0][k];
                            ys1[k] = sprite.screenY - cameraY - shapeVertices[1][1][k];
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
                            xs3[k] = sprite.screenX - cameraX2 + walkFrameOffsetsY[2][0][k];
                            ys3[k] = sprite.screenY - cameraY + walkFrameOffsetsY[2][1][k];
                        }
                        drawPolygon(screenGraphics, xs3, ys3, 100 << 24 | 255 << 8);
                        break;
                    case 1:
                        for (byte k = 0; k < xs3.length; k++) {
                            xs3[k] = sprite.screenX - cameraX2 - walkFrameOffsetsY[2][0][k];
                            ys3[k] = sprite.screenY - cameraY - walkFrameOffsetsY[2][1][k];
                        }
                        drawPolygon(screenGraphics, xs3, ys3, 100 << 24 | 255 << 8);
                        break;
                    case 2:
                        for (byte k = 0; k < xs3.length; k++) {
                            xs3[k] = sprite.screenX - cameraX2 + shapeVertices[2][0][k];
                            ys3[k] = sprite.screenY - cameraY + shapeVertices[2][1][k];
                        }
                        drawPolygon(screenGraphics, xs3, ys3, 100 << 24 | 255 << 8);
                        break;
                    case 3:
                        for (byte k = 0; k < xs3.length; k++) {
                            xs3[k] = sprite.screenX - cameraX2 - shapeVertices[2][0][k];
                            ys3[k] = sprite.screenY - cameraY - shapeVertices[2][1][k];
                        }
                        drawPolygon(screenGraphics, xs3, ys3, 100 << 24 | 255 << 8);
                        break;
                }
                break;
        }
    }

    /**
     * checkHit reads this together with blockedRight: when both are true, contact triggers
     * nothing. Every checkHit outcome clears both flags.
     */
    private boolean barked = false;

    /**
     * Returns true when the player enters a trigger zone around a table tile and records that
     * entry; at most one zone fires per call. A zone spans x-1 to x+1 and y-1 to y+2, a box 3
     * tiles wide and 4 tall.
     */
    private boolean checkZoneTrigger() {
        if (stage == 1) {
            // Only entry 0 of each enemyPatrols list is read. Entries are {stage, x, y}. For
            // example, {5,16,2} covers x 15 to 17 and y 1 to 4 on stage 5, and it sets
            // exitUnlocked.
            for (byte zone = 0; zone < 1; zone++) {
                if (currentStage == enemyPatrols[0][zone][0] && !exitUnlocked && player.tileX >= enemyPatrols[0][zone][1] - 1 && player.tileX <= enemyPatrols[0][zone][1] + 1 && player.tileY >= enemyPatrols[0][zone][2] - 1 && player.tileY <= enemyPatrols[0][zone][2] + 2) {
                    // Each flag, once set, blocks its own zone, so each of these two fires only
                    // the first time.
                    exitUnlocked = true;
                    return true;
                }
                if (currentStage == enemyPatrols[1][zone][0] && !hintShown && player.tileX >= enemyPatrols[1][zone][1] - 1 && player.tileX <= enemyPatrols[1][zone][1] + 1 && player.tileY >= enemyPatrols[1][zone][2] - 1 && player.tileY <= enemyPatrols[1][zone][2] + 2) {
                    hintShown = true;
                    return true;
                }
            }

        } else if (stage == 0) {
            // Rows are {stage, x, y, reached}. The scan stops at the first row for another stage,
            // so only the rows before the first mismatch are examined. With every row on stage 1,
            // no other stage triggers here.
            for (byte zone = 0; zone < spawnTable.length; zone++) {
                if (currentStage == spawnTable[zone][0]) {
                    if (player.tileX >= spawnTable[zone][1] - 1 && player.tileX <= spawnTable[zone][1] + 1 && player.tileY >= spawnTable[zone][2] - 1 && player.tileY <= spawnTable[zone][2] + 2) {
                        // The reached flag is written but not tested here, so standing in the zone
                        // returns true on every call. phase becomes row + 3, so rows 0 to 2 give
                        // phases 3 to 5. If boxes overlap, the first matching row wins.
                        spawnTable[zone][3] = 1;
                        phase = zone + 3;
                        return true;
                    }
                } else {
                    break;
                }
            }
        }
        return false;
    }

}
