import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
	public byte[] tileTypes;
	public byte[] tileObjects;
	public Sprite player;
    public Sprite boss;
    public Sprite boss2;
    public Sprite[] chaserSprites = new Sprite[3];
    public Sprite[][] blocks = new Sprite[9][];
    public Sprite[] enemies;
    private int[][] spawnTable = {{1, 2, 1, 0}, {1, 16, 5, 0}, {1, 10, 12, 0}};
    public int cameraX2 = 0;
    public int cameraY = 0;
    private static final int[][] DEFAULT_PATHS = {{1, 3, 2, 4}, {2, 1, 3, 4}};
    private int phase2;
    private int animFrame;
    /**
     * Indexed by currentStage, which also names the map file read by loadMap.
     */
    private String[] districtNames = {"广场区", "宗教区", "商务区", "住宅区", "清真寺", "中央银行" };
    /**
     * Indexed by stage; isInTrigger accepts phase2 only below the entry for the current stage.
     */
    private byte[] stageLimits = {8, 6};
    private int[][][] enemySpawns = {{{2, 14}, {9, 13}, {12, 14}, {14, 15}}, {{14, 5}, {15, 9}, {17, 9}}, {{3, 11}, {6, 12}, {7, 13}, {14, 12}, {16, 13}, {18, 12}}, {{3, 6}, {4, 6}, {6, 6}}};
    private boolean dialogVisible;
    private int flashTimer;
    private int[][] jumpOffsets = {{0, 0}, {0, -8}, {-12, -16}, {-24, -24}, {-36, -32}, {-48, -24}, {-60, -16}, {-72, -8}};
    private byte ammo3;
    private byte currentLevel;
    private int frameCounter;
    private StringBuffer messageBuffer = new StringBuffer();
    /**
     * Byte offsets of each text line, read by loadTextOffsets and used by loadText.
     */
    private short[] frameData;
    /**
     * Last page index of the current message, set by loadText.
     */
    private byte currentState;
    private byte pageIndex;
    // number of characters that fit on one text line
    private final byte cellSize2 = (byte)((this.getWidth() - 6 - 6) / 18);
    private int stage = 0;
    private byte animTick;
    private byte currentStage;
    /**
     * 20 x 20 until loadMap reads the real size; tile arrays are indexed row * mapColumns + col.
     */
    public int mapColumns = 20;
    public int mapHeight = 20;
    private DataInputStream resourceStream;
    public boolean paused = false;
	private boolean effectActive;
	
    private int fadeY = 0;
    private int fadeStep = 4;
	public static Graphics screenGraphics;
    private boolean bossAlive = false;
    private boolean drawPending = false;
    
 

    
    /**
     * type 0 targets the player, 1 to 9 blocks[type - 1][index], 10 enemies[index] and 11 boss2;
     * other types above 11 do nothing. A negative type takes the blocks branch and throws
     * ArrayIndexOutOfBoundsException. flag 1 flips the sprite and any other value unflips it.
     */
    public final void configureEntity(final int type, final int index, final int x, final int y, final int frame, final int speed, final int flag) {
        if (type == 0) {
            this.player.moving = true;
            this.player.active = true;
            this.player.targetX = x;
            this.player.targetY = y;
            this.player.setAnimation(frame);
            this.player.speed = speed;
            if (flag == 1) {
                this.player.flipped = true;
            }
            else {
                this.player.flipped = false;
            }
        }
        else if (type < 10) {
            this.blocks[type - 1][index].moving = true;
            this.blocks[type - 1][index].active = true;
            this.blocks[type - 1][index].targetX = x;
            this.blocks[type - 1][index].targetY = y;
            this.blocks[type - 1][index].setAnimation(frame);
            this.blocks[type - 1][index].speed = speed;
            if (flag == 1) {
                this.blocks[type - 1][index].flipped = true;
            }
            else {
                this.blocks[type - 1][index].flipped = false;
            }
        }
        else if (type == 10) {
            this.enemies[index].moving = true;
            this.enemies[index].active = true;
            this.enemies[index].targetX = x;
            this.enemies[index].targetY = y;
            this.enemies[index].setAnimation(frame);
            this.enemies[index].speed = speed;
            if (flag == 1) {
                this.enemies[index].flipped = true;
            }
            else {
                this.enemies[index].flipped = false;
            }
        }
        else if (type == 11) {
            this.boss2.moving = true;
            this.boss2.active = true;
            this.boss2.targetX = x;
            this.boss2.targetY = y;
            this.boss2.setAnimation(frame);
            this.boss2.speed = speed;
            if (flag == 1) {
                this.boss2.flipped = true;
            }
            else {
                this.boss2.flipped = false;
            }
        }
    }
    
    private boolean blocked = false;
    
    public final void updateBlocked(final int a4, final int b5) {
        // blocked is true when intersects returns false for the screen point of chaserSprites[0]'s
        // tile.
        this.blocked = !this.intersects(this.tileToScreenX(this.chaserSprites[0].tileX, this.chaserSprites[0].tileY), this.tileToScreenY(this.chaserSprites[0].tileX, this.chaserSprites[0].tileY), 0, 0);
    }
    
    // moves the camera one step toward the given tile
    public final void scrollCamera(final int col, final int row, final int nn) {
        int direction = 0;
        // The tile under the screen centre decides the direction.
        final int curColL = this.screenToCol(this.cameraX2 + (ScreenMetrics.width >> 1), this.cameraY + (ScreenMetrics.height >> 1));
        final int curRowL;
        // Rows are closed before columns, so the camera moves along one axis at a time in an
        // L-shaped path.
        if ((curRowL = this.screenToRow(this.cameraX2 + (ScreenMetrics.width >> 1), this.cameraY + (ScreenMetrics.height >> 1))) < row) {
            direction = 1;
        }
        else if (curRowL > row) {
            direction = 2;
        }
        else if (curColL < col) {
            direction = 3;
        }
        else if (curColL > col) {
            direction = 4;
        }
        else {
            direction = 0;
            this.drawPending = false;
        }
        switch (direction) {
            // One tile axis step is nn pixels across and nn / 2 down. For nn = 4 and a higher row,
            // x changes by -4 and y by +2. An odd nn truncates, so nn = 3 moves 3 across and only
            // 1 down.
            case 1: {
                this.cameraX2 -= nn;
                this.cameraY += nn >> 1;
                break;
            }
            case 2: {
                this.cameraX2 += nn;
                this.cameraY -= nn >> 1;
                break;
            }
            case 3: {
                this.cameraX2 += nn;
                this.cameraY += nn >> 1;
                break;
            }
            case 4: {
                this.cameraX2 -= nn;
                this.cameraY -= nn >> 1;
                break;
            }
            default: {}
        }
    }
    
    // moves a sprite one step toward the given tile
    public final void moveEntity(final Sprite sprite, final int col, final int row, final int n5) {
        int direction;
        // The frame advances on every call, even after the sprite has arrived.
        if (sprite.frameReady) {
            sprite.nextFrame();
        }
        final int curColL = this.screenToCol(sprite.x, sprite.y);
        final int curRowL;
        if ((curRowL = this.screenToRow(sprite.x, sprite.y)) < row) {
            direction = 1;
        }
        else if (curRowL > row) {
            direction = 2;
        }
        else if (curColL < col) {
            direction = 3;
        }
        else if (curColL > col) {
            direction = 4;
        }
        else {
            // Arrival only clears moving; x and y stay wherever the last step left them and are
            // not snapped to the tile centre.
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
        // animFrame is zeroed on every fade call.
        this.animFrame = 0;
        // screenGraphics is static and must be set before this runs. The clip is reset to the full
        // screen because drawDialog narrows clips.
        GameCanvas.screenGraphics.setClip(0, 0, ScreenMetrics.width, ScreenMetrics.height);
        GameCanvas.screenGraphics.setColor(50, 50, 50);
        // While fadeStep is positive the whole screen is filled and fadeY counts 0, 4, ... 64. At
        // 68 the step turns to -4 and the fill becomes five bands, each fadeY tall, that shrink
        // back to 0.
        if (this.fadeStep > 0) {
            GameCanvas.screenGraphics.fillRect(0, 0, ScreenMetrics.width, ScreenMetrics.height);
        }
        else {
            GameCanvas.screenGraphics.fillRect(0, 0, ScreenMetrics.width, this.fadeY);
            // Bands start at 0, 64, 128, 192 and 256, so at full height they cover 320 pixel rows;
            // a taller screen keeps an unfilled strip at the bottom.
            GameCanvas.screenGraphics.fillRect(0, 64, ScreenMetrics.width, this.fadeY);
            GameCanvas.screenGraphics.fillRect(0, 128, ScreenMetrics.width, this.fadeY);
            GameCanvas.screenGraphics.fillRect(0, 192, ScreenMetrics.width, this.fadeY);
            GameCanvas.screenGraphics.fillRect(0, 256, ScreenMetrics.width, this.fadeY);
        }
        this.fadeY += this.fadeStep;
        if (this.fadeY > 64) {
        	this.fadeStep = -4;
        }
        else if (this.fadeY < 0) {
        	this.fadeStep = 4;
        	this.fadeY = 0;
            this.bossAlive = false;
        }
        else if (this.fadeStep > 0) {
            GameCanvas.screenGraphics.setColor(14079846);
            if (!this.paused) {
                // Anchor 17 is HCENTER | TOP, so the text's top edge sits at mid-screen.
                GameCanvas.screenGraphics.drawString(this.districtNames[this.currentStage], ScreenMetrics.width >> 1, ScreenMetrics.height >> 1, 17);
            }
        }
    }
    
    private void loadTextOffsets(final String s) {
        try {
            this.resourceStream = new DataInputStream(this.getClass().getResourceAsStream(s));
            // The first short is the entry count, followed by that many shorts. On a read error
            // frameData may be partly filled or unchanged, and the error is only printed.
            this.frameData = new short[this.resourceStream.readShort()];
            for (int i = 0; i < this.frameData.length; ++i) {
                this.frameData[i] = this.resourceStream.readShort();
            }
            this.resourceStream.close();
        }
        catch (Exception ex) {
            System.out.println("text init error: " + ex);
        }
    }
    
    // reads the text line at offset index n into the message buffer
    private void loadText(final String s, final int n, final int b) {
        // A fresh buffer comes first, so a failed read leaves no trace of the previous message.
        this.messageBuffer = new StringBuffer();
        // This read sits outside the try, so an index beyond frameData throws to the caller
        // instead of being swallowed.
        final short n2 = this.frameData[n];
        try {
            int readChar = 0;
            // Every call reopens the resource and skips from its start, so each lookup reads past
            // all bytes before the offset.
            this.resourceStream = new DataInputStream(this.getClass().getResourceAsStream(s));
            this.resourceStream.skip((long)n2);
            this.messageBuffer.delete(0, this.messageBuffer.length());
            // readChar takes two bytes per character, so the file holds 16-bit big-endian units
            // and every frameData entry is a byte offset. Reading stops at the first CR or LF;
            // hitting end of file throws and is swallowed.
            do {
                this.messageBuffer.append((char)(readChar = this.resourceStream.readChar()));
            } while (readChar != 13 && readChar != 10);
            // Drops the CR or LF that ended the loop; the first char left is the marker that
            // drawDialog reads.
            this.messageBuffer.deleteCharAt(this.messageBuffer.length() - 1);
            this.resourceStream.skip(2L);
            this.resourceStream.close();
            this.resourceStream = null;
            // currentState becomes the last page index, not a page count, and the length still
            // includes the marker char. With cellSize2 = 12 (a 240-pixel-wide screen) a page holds
            // 36 chars, so a marker plus 79 chars gives (80 - 1) / 36 = 2, meaning pages 0 to 2.
            this.currentState = (byte)((this.messageBuffer.length() - 1) / (this.cellSize2 * 3));
            this.pageIndex = 0;
        }
        catch (Exception ex) {}
    }
    
    // a leading '0' scrolls the text upward, '1'..'8' pick the speaker portrait for a dialog box
    private void drawDialog(final Graphics graphics) {
        if (!this.dialogVisible) {
            return;
        }
        // Marker '0' draws the whole text after the marker as lines of cellSize2 chars, shifted up
        // by flashTimer, which drops 2 pixels per call.
        if ('0' == this.messageBuffer.charAt(0)) {
            graphics.setClip((ScreenMetrics.width - 4 - ScreenMetrics.charWidth * this.cellSize2) / 2, ScreenMetrics.lineHeight, ScreenMetrics.charWidth * this.cellSize2, ScreenMetrics.height - ScreenMetrics.lineHeight * 2);
            graphics.setColor(16777215);
            for (int i = 1; i < this.messageBuffer.length(); i += this.cellSize2) {
                // Line k starts at char 1 + k * cellSize2, so (i - 1) * lineHeight / cellSize2 is
                // exactly k * lineHeight.
                graphics.drawString(this.messageBuffer.toString().substring(i, Math.min(this.messageBuffer.length(), i + this.cellSize2)), (ScreenMetrics.width - 4 - ScreenMetrics.charWidth * this.cellSize2) / 2, ScreenMetrics.lineHeight + (i - 1) * ScreenMetrics.lineHeight / this.cellSize2 + this.flashTimer, 20);
            }
            // Scrolling ends once flashTimer passes minus the total text height (length *
            // lineHeight / cellSize2). Nothing here raises flashTimer again, so a second scroll
            // starts where the last one ended unless it is reset.
            if (this.flashTimer > -this.messageBuffer.length() * ScreenMetrics.lineHeight / this.cellSize2) {
                this.flashTimer -= 2;
            }
            else {
                // In this file ammo3 only changes here, one step per finished scroll, and its
                // value picks the yellow text below.
                ++this.ammo3;
                this.dialogVisible = false;
            }
            return;
        }
        // Marker '1' puts the portrait on the right, unflipped; '2' to '8' put it at x = 30 on the
        // left. '5' selects animation 5 and '6' animation 4. Any other marker leaves boss as it
        // was.
        switch (this.messageBuffer.charAt(0)) {
            case '1': {
                this.boss.setAnimation(0);
                this.boss.flipped = false;
                this.boss.x = ScreenMetrics.width - 30;
                this.boss.y = ScreenMetrics.height - 75;
                break;
            }
            case '2': {
                this.boss.setAnimation(1);
                this.boss.flipped = true;
                this.boss.x = 30;
                this.boss.y = ScreenMetrics.height - 75;
                break;
            }
            case '3': {
                this.boss.setAnimation(2);
                this.boss.flipped = true;
                this.boss.x = 30;
                this.boss.y = ScreenMetrics.height - 75;
                break;
            }
            case '4': {
                this.boss.setAnimation(3);
                this.boss.flipped = true;
                this.boss.x = 30;
                this.boss.y = ScreenMetrics.height - 75;
                break;
            }
            case '5': {
                this.boss.setAnimation(5);
                this.boss.flipped = true;
                this.boss.x = 30;
                this.boss.y = ScreenMetrics.height - 75;
                break;
            }
            case '6': {
                this.boss.setAnimation(4);
                this.boss.flipped = true;
                this.boss.x = 30;
                this.boss.y = ScreenMetrics.height - 75;
                break;
            }
            case '7': {
                this.boss.setAnimation(6);
                this.boss.flipped = false;
                this.boss.x = 30;
                this.boss.y = ScreenMetrics.height - 75;
                break;
            }
            case '8': {
                this.boss.setAnimation(7);
                this.boss.flipped = false;
                this.boss.x = 30;
                this.boss.y = ScreenMetrics.height - 75;
                break;
            }
        }
        // The box is three text lines plus 4 pixels tall, 75 pixels above the bottom. The second
        // fill, inset by 1 pixel, leaves a white border.
        graphics.setClip(1, ScreenMetrics.height - 75, ScreenMetrics.width - 2, 4 + ScreenMetrics.lineHeight * 3);
        graphics.setColor(16777215);
        graphics.fillRoundRect(1, ScreenMetrics.height - 75, ScreenMetrics.width - 2, 4 + ScreenMetrics.lineHeight * 3, 10, 10);
        graphics.setColor(112, 142, 194);
        graphics.fillRoundRect(2, ScreenMetrics.height - 75 + 1, ScreenMetrics.width - 2 - 2, 4 + ScreenMetrics.lineHeight * 3 - 2, 10, 10);
        // Text is yellow (0xFFFF00) for ammo3 44 to 47 on stage 0 and 59 to 69 on stage 1, white
        // otherwise.
        if ((this.stage == 0 && this.ammo3 >= 44 && this.ammo3 <= 47) || (this.stage == 1 && this.ammo3 >= 59 && this.ammo3 <= 69)) {
            graphics.setColor(16776960);
        }
        else {
            graphics.setColor(16777215);
        }
        // substring(1) drops the marker, so paging counts text chars only.
        this.drawTextLines(this.messageBuffer.toString().substring(1, this.messageBuffer.length()), 5, ScreenMetrics.height - 75 + 2, graphics);
        // Drawn after the box so the portrait sits on top of it.
        this.boss.draw(0, 0);
    }
    
    // draws the current page of three lines
    private void drawTextLines(final String s, final int n, final int n2, final Graphics graphics) {
        // Each page is three lines of cellSize2 chars. With cellSize2 = 12, page 1 starts at char
        // 36 and its lines cover 36-47, 48-59 and 60-71.
        final int n3 = this.pageIndex * (this.cellSize2 * 3);
        for (int i = 0; i < 3; ++i) {
            // Lines past the end of the text are skipped, so a short last page draws only the
            // lines it has.
            if (s.length() > n3 + this.cellSize2 * i) {
                graphics.drawString(s.substring(n3 + this.cellSize2 * i, Math.min(s.length(), n3 + this.cellSize2 * (i + 1))), n, n2 + i * ScreenMetrics.lineHeight, 20);
            }
        }
    }
    
    private void loadMap() {
        try {
            this.resourceStream = new DataInputStream(this.getClass().getResourceAsStream("/map" + this.currentStage + ".dat"));
            // Header: 5 bytes skipped, a column count byte, 3 bytes skipped, a row count byte.
            // Then come 4 bytes per tile in row-major order: 2 skipped, the object byte, the type
            // byte.
            this.resourceStream.skip(5L);
            // readByte is signed, so a dimension above 127 reads as negative and the loops read no
            // tiles.
            this.mapColumns = this.resourceStream.readByte();
            this.resourceStream.skip(3L);
            this.mapHeight = this.resourceStream.readByte();
            for (int row = 0; row < this.mapHeight; ++row) {
                for (int col = 0; col < this.mapColumns; ++col) {
                    this.resourceStream.skip(2L);
                    // The arrays are not resized here and must already hold mapColumns * mapHeight
                    // entries, e.g. 400 for a 20 x 20 map. Errors are swallowed, which can leave
                    // the map partly loaded.
                    this.tileObjects[row * this.mapColumns + col] = this.resourceStream.readByte();
                    this.tileTypes[row * this.mapColumns + col] = this.resourceStream.readByte();
                }
            }
            this.resourceStream.close();
        }
        catch (Exception ex) {}
    }
    
    public final boolean isInTrigger() {
        // phase2 must lie in 1 to stageLimits[stage] - 1; entry phase2 - 1 of
        // obstacleShapes[stage] is the one checked.
        if (this.phase2 >= this.stageLimits[this.stage] || this.phase2 <= 0) {
            return false;
        }
        // Entry layout: [0] is the currentStage it applies to and [1] the rectangle count. Then
        // four values per rectangle start at 2 + 4b: min tileX, min tileY, max tileX, max tileY,
        // all inclusive.
        if (this.currentStage != this.obstacleShapes[this.stage][this.phase2 - 1][0]) {
            return false;
        }
        for (byte b = 0; b < this.obstacleShapes[this.stage][this.phase2 - 1][1]; ++b) {
            if (this.player.tileX >= this.obstacleShapes[this.stage][this.phase2 - 1][(b << 2) + 2] && this.player.tileX <= this.obstacleShapes[this.stage][this.phase2 - 1][(b << 2) + 4] && this.player.tileY >= this.obstacleShapes[this.stage][this.phase2 - 1][(b << 2) + 3] && this.player.tileY <= this.obstacleShapes[this.stage][this.phase2 - 1][(b << 2) + 5]) {
                return true;
            }
        }
        return false;
    }
    
    // patterns 0 and 1 patrol between the bounds along a column or a row; the others stand and face one way
    private void updateNpc(final byte b, final byte b2, final int startCol, final int startRow, final int endCol, final int endRow) {
        switch (b2) {
            case 0: {
                // Tile (0, 0) marks an enemy not yet placed, so an enemy standing on tile 0,0 is
                // placed again at the middle of its range.
                if (this.enemies[b].tileX != 0 || this.enemies[b].tileY != 0) {
                    // Strictly between the ends the enemy walks: animation 4 steps 2 pixels toward
                    // higher columns and 10 toward lower. If checkHit returns true it switches to
                    // animation 12 with targets 0, 0; otherwise the targets are 10, 12 or 10, 13.
                    if (this.enemies[b].tileX > startCol && this.enemies[b].tileX < endCol) {
                        if (this.enemies[b].animation == 4) {
                            this.enemies[b].x += 2;
                            ++this.enemies[b].y;
                            if (this.checkHit(this.enemies[b], 0, 2)) {
                                this.enemies[b].setAnimation(12);
                                this.enemies[b].targetX = 0;
                                this.enemies[b].targetY = 0;
                            }
                            else {
                                this.enemies[b].targetX = 10;
                                this.enemies[b].targetY = 12;
                            }
                        }
                        else if (this.enemies[b].animation == 10) {
                            this.enemies[b].x -= 2;
                            --this.enemies[b].y;
                            if (this.checkHit(this.enemies[b], 0, 3)) {
                                this.enemies[b].setAnimation(12);
                                this.enemies[b].targetX = 0;
                                this.enemies[b].targetY = 0;
                            }
                            else {
                                this.enemies[b].targetX = 10;
                                this.enemies[b].targetY = 13;
                            }
                        }
                        if (this.enemies[b].frameReady) {
                            this.enemies[b].nextFrame();
                        }
                        break;
                    }
                    // Turning at an end goes through a second animation, 10 then 11 at startCol
                    // and 4 then 5 at endCol. Each change waits for frameReady, so the enemy plays
                    // out each animation first.
                    if (this.enemies[b].tileX == startCol && this.enemies[b].animation == 10 && this.enemies[b].frameReady) {
                        this.enemies[b].setAnimation(11);
                        break;
                    }
                    if (this.enemies[b].tileX == startCol && this.enemies[b].animation == 11 && this.enemies[b].frameReady) {
                        this.enemies[b].setAnimation(4);
                        final Sprite sprite = this.enemies[b];
                        sprite.x += 2;
                        final Sprite sprite2 = this.enemies[b];
                        ++sprite2.y;
                        break;
                    }
                    if (this.enemies[b].tileX == endCol && this.enemies[b].animation == 4 && this.enemies[b].frameReady) {
                        this.enemies[b].setAnimation(5);
                        break;
                    }
                    if (this.enemies[b].tileX == endCol && this.enemies[b].animation == 5 && this.enemies[b].frameReady) {
                        this.enemies[b].setAnimation(10);
                        final Sprite sprite3 = this.enemies[b];
                        sprite3.x -= 2;
                        final Sprite sprite4 = this.enemies[b];
                        --sprite4.y;
                        break;
                    }
                    if (this.enemies[b].tileX == endCol && (this.enemies[b].animation == 5 || this.enemies[b].animation == 4)) {
                        if (this.checkHit(this.enemies[b], 0, 2)) {
                            this.enemies[b].setAnimation(12);
                            this.enemies[b].targetX = 0;
                            this.enemies[b].targetY = 0;
                            break;
                        }
                        this.enemies[b].targetX = 10;
                        this.enemies[b].targetY = 12;
                        break;
                    }
                    else if (this.enemies[b].tileX == startCol && (this.enemies[b].animation == 11 || this.enemies[b].animation == 10)) {
                        if (this.checkHit(this.enemies[b], 0, 3)) {
                            this.enemies[b].setAnimation(12);
                            this.enemies[b].targetX = 0;
                            this.enemies[b].targetY = 0;
                            break;
                        }
                        this.enemies[b].targetX = 10;
                        this.enemies[b].targetY = 13;
                        break;
                    }
                    else {
                        if (this.enemies[b].animation == 12 && this.enemies[b].frameReady) {
                            this.enemies[b].nextFrame();
                            break;
                        }
                        break;
                    }
                }
                else {
                    // Placed at the middle column of its range on startRow, 8 pixels below the
                    // tile's screen y, like every other placement here.
                    this.enemies[b].tileX = (startCol + endCol >> 1);
                    this.enemies[b].tileY = startRow;
                    this.enemies[b].x = this.tileToScreenX(this.enemies[b].tileX, this.enemies[b].tileY);
                    this.enemies[b].y = this.tileToScreenY(this.enemies[b].tileX, this.enemies[b].tileY) + 8;
                    this.enemies[b].setAnimation(4);
                    break;
                }
            }
            case 1: {
                if (this.enemies[b].tileX != 0 || this.enemies[b].tileY != 0) {
                    // Same scheme along rows: animation 7 walks toward higher rows and 1 toward
                    // lower, with 8 and 2 as turn animations and 13 on a hit.
                    if (this.enemies[b].tileY > startRow && this.enemies[b].tileY < endRow) {
                        if (this.enemies[b].animation == 7) {
                            this.enemies[b].x -= 2;
                            ++this.enemies[b].y;
                            if (this.checkHit(this.enemies[b], 0, 1)) {
                                this.enemies[b].setAnimation(13);
                                this.enemies[b].targetX = 0;
                                this.enemies[b].targetY = 0;
                            }
                            else {
                                this.enemies[b].targetX = 10;
                                this.enemies[b].targetY = 11;
                            }
                        }
                        else if (this.enemies[b].animation == 1) {
                            this.enemies[b].x += 2;
                            --this.enemies[b].y;
                            if (this.checkHit(this.enemies[b], 0, 0)) {
                                this.enemies[b].setAnimation(13);
                                this.enemies[b].targetX = 0;
                                this.enemies[b].targetY = 0;
                            }
                            else {
                                this.enemies[b].targetX = 10;
                                this.enemies[b].targetY = 10;
                            }
                        }
                        if (this.enemies[b].frameReady) {
                            this.enemies[b].nextFrame();
                        }
                        break;
                    }
                    if (this.enemies[b].tileY == startRow && this.enemies[b].animation == 1 && this.enemies[b].frameReady) {
                        this.enemies[b].setAnimation(2);
                        break;
                    }
                    if (this.enemies[b].tileY == startRow && this.enemies[b].animation == 2 && this.enemies[b].frameReady) {
                        this.enemies[b].setAnimation(7);
                        final Sprite sprite5 = this.enemies[b];
                        sprite5.x -= 2;
                        final Sprite sprite6 = this.enemies[b];
                        ++sprite6.y;
                        break;
                    }
                    if (this.enemies[b].tileY == endRow && this.enemies[b].animation == 7 && this.enemies[b].frameReady) {
                        this.enemies[b].setAnimation(8);
                        break;
                    }
                    if (this.enemies[b].tileY == endRow && this.enemies[b].animation == 8 && this.enemies[b].frameReady) {
                        this.enemies[b].setAnimation(1);
                        final Sprite sprite7 = this.enemies[b];
                        sprite7.x += 2;
                        final Sprite sprite8 = this.enemies[b];
                        --sprite8.y;
                        break;
                    }
                    if (this.enemies[b].tileY == endRow && (this.enemies[b].animation == 8 || this.enemies[b].animation == 7)) {
                        if (this.checkHit(this.enemies[b], 0, 1)) {
                            this.enemies[b].setAnimation(13);
                            this.enemies[b].targetX = 0;
                            this.enemies[b].targetY = 0;
                            break;
                        }
                        this.enemies[b].targetX = 10;
                        this.enemies[b].targetY = 11;
                        break;
                    }
                    else if (this.enemies[b].tileY == startRow && (this.enemies[b].animation == 2 || this.enemies[b].animation == 1)) {
                        if (this.checkHit(this.enemies[b], 0, 0)) {
                            this.enemies[b].setAnimation(13);
                            this.enemies[b].targetX = 0;
                            this.enemies[b].targetY = 0;
                            break;
                        }
                        this.enemies[b].targetX = 10;
                        this.enemies[b].targetY = 10;
                        break;
                    }
                    else {
                        if (this.enemies[b].animation == 13 && this.enemies[b].frameReady) {
                            this.enemies[b].nextFrame();
                            break;
                        }
                        break;
                    }
                }
                else {
                    this.enemies[b].tileX = startCol;
                    this.enemies[b].tileY = (startRow + endRow >> 1);
                    this.enemies[b].x = this.tileToScreenX(this.enemies[b].tileX, this.enemies[b].tileY);
                    this.enemies[b].y = this.tileToScreenY(this.enemies[b].tileX, this.enemies[b].tileY) + 8;
                    this.enemies[b].setAnimation(7);
                    break;
                }
            }
            case 2: {
                // Patterns 2 to 9 never move. They keep one animation and run checkHit on every
                // call; a screen position of (0, 0) marks them as not yet placed.
                if (this.enemies[b].animation != 6) {
                    this.enemies[b].setAnimation(6);
                }
                if (this.enemies[b].x == 0 && this.enemies[b].y == 0) {
                    this.enemies[b].x = this.tileToScreenX(startCol, startRow);
                    this.enemies[b].y = this.tileToScreenY(startCol, startRow) + 8;
                }
                this.checkHit(this.enemies[b], 0, 1);
                this.enemies[b].targetX = 10;
                this.enemies[b].targetY = 11;
                break;
            }
            case 3: {
                if (this.enemies[b].animation != 9) {
                    this.enemies[b].setAnimation(9);
                }
                if (this.enemies[b].x == 0 && this.enemies[b].y == 0) {
                    this.enemies[b].x = this.tileToScreenX(startCol, startRow);
                    this.enemies[b].y = this.tileToScreenY(startCol, startRow) + 8;
                }
                this.checkHit(this.enemies[b], 0, 3);
                this.enemies[b].targetX = 10;
                this.enemies[b].targetY = 13;
                break;
            }
            case 4: {
                if (this.enemies[b].animation != 0) {
                    this.enemies[b].setAnimation(0);
                }
                if (this.enemies[b].x == 0 && this.enemies[b].y == 0) {
                    this.enemies[b].x = this.tileToScreenX(startCol, startRow);
                    this.enemies[b].y = this.tileToScreenY(startCol, startRow) + 8;
                }
                this.checkHit(this.enemies[b], 0, 0);
                this.enemies[b].targetX = 10;
                this.enemies[b].targetY = 10;
                break;
            }
            case 5: {
                if (this.enemies[b].animation != 13) {
                    this.enemies[b].setAnimation(13);
                }
                // Only patterns 5, 8 and 9 advance animation frames here.
                if (this.enemies[b].frameReady) {
                    this.enemies[b].nextFrame();
                }
                if (this.enemies[b].x == 0 && this.enemies[b].y == 0) {
                    this.enemies[b].x = this.tileToScreenX(startCol, startRow);
                    this.enemies[b].y = this.tileToScreenY(startCol, startRow) + 8;
                }
                this.checkHit(this.enemies[b], 1, 1);
                this.enemies[b].targetX = 11;
                this.enemies[b].targetY = 11;
                break;
            }
            case 6: {
                if (this.enemies[b].animation != 14) {
                    this.enemies[b].setAnimation(14);
                }
                if (this.enemies[b].x == 0 && this.enemies[b].y == 0) {
                    this.enemies[b].x = this.tileToScreenX(startCol, startRow);
                    this.enemies[b].y = this.tileToScreenY(startCol, startRow) + 8;
                }
                this.checkHit(this.enemies[b], 2, 2);
                this.enemies[b].targetX = 12;
                this.enemies[b].targetY = 12;
                break;
            }
            case 7: {
                if (this.enemies[b].animation != 15) {
                    this.enemies[b].setAnimation(15);
                }
                if (this.enemies[b].x == 0 && this.enemies[b].y == 0) {
                    this.enemies[b].x = this.tileToScreenX(startCol, startRow);
                    this.enemies[b].y = this.tileToScreenY(startCol, startRow) + 8;
                }
                this.checkHit(this.enemies[b], 2, 1);
                this.enemies[b].targetX = 12;
                this.enemies[b].targetY = 11;
                break;
            }
            case 8: {
                if (this.enemies[b].animation != 16) {
                    this.enemies[b].setAnimation(16);
                }
                if (this.enemies[b].frameReady) {
                    this.enemies[b].nextFrame();
                }
                if (this.enemies[b].x == 0 && this.enemies[b].y == 0) {
                    this.enemies[b].x = this.tileToScreenX(startCol, startRow);
                    this.enemies[b].y = this.tileToScreenY(startCol, startRow) + 8;
                }
                this.checkHit(this.enemies[b], 3, 2);
                this.enemies[b].targetX = 13;
                this.enemies[b].targetY = 12;
                break;
            }
            case 9: {
                if (this.enemies[b].animation != 17) {
                    this.enemies[b].setAnimation(17);
                }
                if (this.enemies[b].frameReady) {
                    this.enemies[b].nextFrame();
                }
                if (this.enemies[b].x == 0 && this.enemies[b].y == 0) {
                    this.enemies[b].x = this.tileToScreenX(startCol, startRow);
                    this.enemies[b].y = this.tileToScreenY(startCol, startRow) + 8;
                }
                this.checkHit(this.enemies[b], 3, 1);
                this.enemies[b].targetX = 13;
                this.enemies[b].targetY = 11;
                break;
            }
        }
        // The tile is always recomputed from the screen position, so it follows the pixel steps
        // taken above.
        this.enemies[b].tileX = this.screenToCol(this.enemies[b].x, this.enemies[b].y);
        this.enemies[b].tileY = this.screenToRow(this.enemies[b].x, this.enemies[b].y);
    }
}
