/*
 * Draws each screen of a J2ME game onto one shared Graphics: an exit prompt, help and information
 * pages, the tile map and minimap, battle scenes with sprites, effects and damage numbers, result
 * panels and transition wipes. The constructor copies the screen size and centre from the Game
 * object, loads the common images and sizes the other image arrays, which must be filled before
 * any screen that indexes them is drawn. Each draw call reads live values from that Game object
 * and from static GameData fields, so it paints one frame of whatever state those hold. Several
 * methods also write back into that state, such as blink flags, combo counters and timers, so
 * calling them once per frame is part of how the game advances.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All drawing goes through the Graphics taken from the Game, and positions are built from the
 * cached screen centre, so the layout scales only with the screen size seen at construction.
 */
public class SceneRenderer {
    /**
     * Text table for the exit prompt; drawMain draws entry 0 centred on screen in phase 0.
     */
    String[] texts = { "确认退出", "http://games.example" };
    static final int MODE_DEFAULT = 0;
    static final int MODE_PAGE = 1;
    /**
     * Selects what drawMain paints: 0 shows the text prompt with two corner labels, 1 shows the
     * exit picture with the other two labels, and any other value leaves the screen black.
     */
    int phase;
    Image exitImage;
    /**
     * Four corner labels loaded by loadExitImages; drawMain draws 0 and 1 in phase 0 and 3 and 2
     * in phase 1.
     */
    Image[] digitImages;
    /**
     * Set by initScreen: lineHeight is the font height plus 2 px and is used to centre the prompt
     * text vertically.
     */
    public int lineHeight;
    public Font font;
    public int charWidth;
    /**
     * Lazy-load flag: 0 makes the next drawMain call run initScreen, initScreen sets it to 1, and
     * unloadImages sets it back to 0 so the exit images are loaded again on next use.
     */
    int loaded = 0;
    /**
     * Game object whose fields and methods supply every value drawn; it is also written to by
     * several draw methods.
     */
    Game state;
    Graphics graphics;
    /**
     * Screen size and centre copied once in the constructor, so later changes to the Game's values
     * are not seen here; drawCharacter shifts centerY by shakeOffset for the length of one call
     * and puts it back.
     */
    int screenWidth;
    int screenHeight;
    int centerX;
    int centerY;
    /**
     * Digit strips: index 0 is the small strip used by drawSmallNumber, and indices 1 to 3 are the
     * strips for drawNumber sizes 0 to 2.
     */
    Image[] numberImages;
    Image headImage;
    Image[] statusImages;
    Image frameImage;
    Image iconImage;
    Image bottomImage;
    Image spareImage;
    /**
     * Five background pictures, indexed by the Game's subState in drawBackgroundTile.
     */
    Image[] backgroundImages;
    /**
     * Hero sheet of 12 images: three facings times heroFrame, so heroFrame must stay between 0 and
     * 3.
     */
    Image[] heroImages;
    Image[] markImages;
    /**
     * Ground, object and overlay tile sets with 66 slots each, so map cell values must stay below
     * 66 to index them.
     */
    Image[][] tileLayers;
    Image[] barImages;
    Image[] cellImages;
    Image[] weaponImages;
    Image[] effectImages;
    Image[] buffImages;
    Image[] itemImages;
    Image[] skillImages;
    Image[] arrowImages;
    Image selectorImage;
    Image titleImage;
    Image digitSheet;
    Image nextArrow;
    Image confirmImage;
    Image backImage;
    /**
     * Static vertical shake added to battle drawing; drawStatusBar sets it to 0 at the start of
     * each battle frame, and drawCharacter and drawSprite add it to their y positions.
     */
    public static int shakeOffset = 0;
    public int selectedIndex = 0;
    public int animTick = 0;
    public int frameTick = 0;
    public int mapOffsetY = 0;
    
    /**
     * Loads /image/logo/<name>.png; any failure is printed and turned into a null return instead
     * of an exception, so a missing file shows up later as a null image.
     */
    public Image loadImage(String name) {
        try {
            return Image.createImage("/image/logo/" + name + ".png");
        }
        catch (Exception ex) {
            System.out.println("load_Image:" + name + " don't exist!");
            return null;
        }
    }
    
    /**
     * Loads the exit picture and four labels named "00" to "03" into the four-slot array drawn by
     * drawMain.
     */
    public void loadExitImages() {
        this.exitImage = this.loadImage("exit");
        this.digitImages = new Image[4];
        for (int i = 0; i < 4; ++i) {
            this.digitImages[i] = this.loadImage("0" + i);
        }
    }
    
    /**
     * Drops the exit images; resetting loaded makes the next drawMain call load them and the font
     * again.
     */
    public void unloadImages() {
        this.exitImage = null;
        this.digitImages = null;
        this.loaded = 0;
    }
    
    /**
     * Prepares what drawMain needs: loads the exit images, picks the system font with face 32,
     * style 0 and size 8 (monospace, plain, small) and applies it to the shared Graphics.
     * charWidth is the width of one sample wide character in that font.
     */
    void initScreen() {
        this.loadExitImages();
        this.font = Font.getFont(32, 0, 8);
        this.graphics.setFont(this.font);
        this.lineHeight = this.font.getHeight() + 2;
        this.charWidth = this.font.stringWidth("\u56fd");
        this.loaded = 1;
    }
    
    /**
     * Paints the exit prompt, first running initScreen if nothing is loaded yet, so the first call
     * after construction or unloadImages also loads resources.
     */
    public void drawMain() {
        if (this.loaded == 0) {
            this.initScreen();
        }
        this.graphics.setColor(0);
        // Clears using the Game's live screen size rather than the cached copies.
        this.graphics.fillRect(0, 0, this.state.screenWidth, this.state.screenHeight);
        switch (this.phase) {
            case 0: {
                this.graphics.setColor(16777215);
                // Anchor 17 is top and horizontal centre, and raising y by half a line centres the
                // single text line on the screen centre.
                this.graphics.drawString(this.texts[0], this.state.centerX, this.state.centerY - this.lineHeight / 2, 17);
                // Anchor 36 pins the label's bottom-left to the screen's bottom-left corner;
                // anchor 40 on the next line pins bottom-right to bottom-right, so the two labels
                // sit in the lower corners.
                this.graphics.drawImage(this.digitImages[0], 0, this.state.screenHeight, 36);
                this.graphics.drawImage(this.digitImages[1], this.state.screenWidth, this.state.screenHeight, 40);
                break;
            }
            case 1: {
                // Anchor 3 centres the exit picture on the screen centre; the corner labels switch
                // to entries 3 and 2.
                this.graphics.drawImage(this.exitImage, this.state.centerX, this.state.centerY, 3);
                this.graphics.drawImage(this.digitImages[3], 0, this.state.screenHeight, 36);
                this.graphics.drawImage(this.digitImages[2], this.state.screenWidth, this.state.screenHeight, 40);
                break;
            }
        }
    }
    
    /**
     * Sizes the image arrays, copies the screen metrics, loads the shared images and takes the
     * Game's Graphics. loadCommonImages runs before graphics is assigned, which works because it
     * only uses the Game's image loader; the progress-bar frame drawn by drawGradientBar and
     * drawFooterBar is loaded last.
     */
    public SceneRenderer(final Game state) {
        this.numberImages = new Image[4];
        this.statusImages = new Image[3];
        this.backgroundImages = new Image[5];
        this.heroImages = new Image[12];
        this.markImages = new Image[3];
        // Three tile sets of 66 slots each, matching the ground, object and overlay passes of the
        // map drawing.
        this.tileLayers = new Image[3][66];
        this.barImages = new Image[4];
        this.cellImages = new Image[25];
        this.weaponImages = new Image[7];
        this.effectImages = new Image[8];
        this.buffImages = new Image[15];
        this.itemImages = new Image[18];
        this.skillImages = new Image[23];
        this.arrowImages = new Image[3];
        this.state = state;
        this.screenWidth = this.state.screenWidth;
        this.screenHeight = this.state.screenHeight;
        this.centerX = this.state.centerX;
        this.centerY = this.state.centerY;
        this.loadCommonImages();
        this.graphics = this.state.graphics;
        this.frameImage = this.state.imageLoader.loadImage("/image/common/common", 7);
    }
    
    /**
     * Loads five images from the common set through the Game's image loader; the digit sheet feeds
     * drawNumberPair, and confirmImage and nextArrow are the images placed at the lower corners of
     * dialogs and menu pages.
     */
    public void loadCommonImages() {
        this.titleImage = this.state.imageLoader.loadImage("/image/common/common", 24);
        this.digitSheet = this.state.imageLoader.loadImage("/image/common/common", 12);
        this.confirmImage = this.state.imageLoader.loadImage("/image/common/common", 16);
        this.backImage = this.state.imageLoader.loadImage("/image/common/common", 3);
        this.nextArrow = this.state.imageLoader.loadImage("/image/common/common", 1);
    }
    
    /**
     * Loading-style screen: clears to black, draws the frame image with its bottom-left 71 px from
     * the right edge and 15 px above the bottom, then fills it with six one-pixel lines of
     * different colours stacked from screenHeight-12 down to screenHeight-7. Each line is
     * counter*3 px long, so counter 10 gives 30 px and counter 23 gives 69 px, just inside the 71
     * px span.
     */
    public void drawGradientBar() {
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.graphics.drawImage(this.frameImage, this.screenWidth - 71, this.screenHeight - 12 - 3, 36);
        this.graphics.setColor(18943);
        // Every row uses the same start x and the same counter-based length, so the six rows form
        // one gradient band that grows from left to right.
        this.graphics.drawLine(this.screenWidth - 71, this.screenHeight - 12, this.screenWidth - 71 + this.state.counter * 3, this.screenHeight - 12);
        this.graphics.setColor(16777215);
        this.graphics.drawLine(this.screenWidth - 71, this.screenHeight - 12 + 1, this.screenWidth - 71 + this.state.counter * 3, this.screenHeight - 12 + 1);
        this.graphics.setColor(11132159);
        this.graphics.drawLine(this.screenWidth - 71, this.screenHeight - 12 + 2, this.screenWidth - 71 + this.state.counter * 3, this.screenHeight - 12 + 2);
        this.graphics.setColor(3503871);
        this.graphics.drawLine(this.screenWidth - 71, this.screenHeight - 12 + 3, this.screenWidth - 71 + this.state.counter * 3, this.screenHeight - 12 + 3);
        this.graphics.setColor(5016319);
        this.graphics.drawLine(this.screenWidth - 71, this.screenHeight - 12 + 4, this.screenWidth - 71 + this.state.counter * 3, this.screenHeight - 12 + 4);
        this.graphics.setColor(7975423);
        this.graphics.drawLine(this.screenWidth - 71, this.screenHeight - 12 + 5, this.screenWidth - 71 + this.state.counter * 3, this.screenHeight - 12 + 5);
    }
    
    /**
     * Plain scene backdrop: one colour over the whole screen with bottomImage's bottom-left pinned
     * to the screen's bottom-left.
     */
    void drawBackdrop() {
        this.graphics.setColor(7181055);
        this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.graphics.drawImage(this.bottomImage, 0, this.screenHeight, 36);
    }
    
    /**
     * Backdrop plus one of five pictures chosen by the Game's subState, centred horizontally with
     * its bottom 20 px above the screen bottom; subState must be 0 to 4 to index the array.
     */
    void drawBackgroundTile() {
        this.drawBackdrop();
        this.graphics.drawImage(this.backgroundImages[this.state.subState], this.centerX, this.screenHeight - 20, 33);
    }
    
    /**
     * Help pages over the current scene: game state 19 repaints the map, state 3 the backdrop, and
     * any other state draws nothing underneath, leaving whatever the screen held. The window, a
     * centred 100 by 70 white text box and the page picked by the Game's selection follow, with a
     * page counter and next arrow below.
     */
    void drawGameMenu() {
        if (this.state.gameState == 19) {
            this.drawMapTiles();
        }
        else if (this.state.gameState == 3) {
            this.drawBackdrop();
        }
        this.drawWindow(1);
        this.graphics.setColor(16777215);
        // Title at centerY-56 lies in the window's 24 px title strip, which runs from centerY-60
        // to centerY-36.
        this.graphics.drawString("\u6e38\u620f\u65b9\u6cd5", this.centerX, this.centerY - 60 + 4, 17);
        this.graphics.setColor(16777215);
        this.graphics.fillRect(this.centerX - 50, this.centerY - 30, 100, 70);
        this.graphics.setColor(0);
        this.graphics.drawRect(this.centerX - 50, this.centerY - 30, 100, 70);
        this.graphics.setColor(0);
        // First text line sits 8 px below the box top at centerY-30, later lines step 20 px; with
        // centerY 160 the lines start at 138, 158 and 178, all inside the box that ends at 200.
        final int n = this.centerY - 22;
        if (this.state.selection == 0) {
            this.graphics.drawString("<\u64cd\u4f5c\u65b9\u6cd5>", this.centerX, n, 17);
            this.graphics.drawString("-\u9886\u57df\u79fb\u52a8-", this.centerX, n + 20, 17);
            this.graphics.drawString("2,4,6,8 \u952e", this.centerX, n + 40, 17);
        }
        else if (this.state.selection == 1) {
            this.graphics.drawString("\u5c0f\u5730\u56fe:* \u952e", this.centerX, n, 17);
            this.graphics.drawString("\u83dc\u5355:\u5de6\u8f6f\u952e\u5de6\u8f6f\u952e", this.centerX, n + 20, 17);
        }
        else if (this.state.selection == 2) {
            this.graphics.drawString("-\u6218\u6597-", this.centerX, n, 17);
            this.graphics.drawString("\u79fb\u52a8: 4,6 \u952e", this.centerX, n + 20, 17);
        }
        else if (this.state.selection == 3) {
            this.graphics.drawString("\u653b\u51fb:", this.centerX, n, 17);
            this.graphics.drawString("\u786e\u8ba4\u952e,5\u952e", this.centerX, n + 20, 17);
        }
        else if (this.state.selection == 4) {
            this.graphics.drawString("<\u9a6c\u9f99 \u8fde\u51fb>", this.centerX, n, 17);
            this.graphics.drawString("\u786e\u8ba4+\u786e\u8ba4+", this.centerX, n + 20, 17);
            this.graphics.drawString("\u786e\u8ba4+\u786e\u8ba4", this.centerX, n + 40, 17);
        }
        else if (this.state.selection == 5) {
            this.graphics.drawString("<\u9a6c\u9f99 \u8fde\u51fb>", this.centerX, n, 17);
            this.graphics.drawString("+\u4e0a+\u524d", this.centerX, n + 20, 17);
        }
        this.graphics.setColor(16777215);
        // Shows the page as selection+1 over 6; a selection outside 0 to 5 leaves the box empty
        // but still prints its number.
        this.graphics.drawString("(" + (this.state.selection + 1) + "/" + 6 + ")", this.centerX, this.centerY + 40, 17);
        // Anchor 0 is treated as top-left by the MIDP Graphics API, so the arrow's top-left is 20
        // px right of and 45 px below the centre.
        this.graphics.drawImage(this.nextArrow, this.centerX + 20, this.centerY + 45, 0);
    }
    
    /**
     * Ten information pages in the same frame as drawGameMenu, with the two background tests in
     * the other order. Each page is its own if that also sets the text colour, so only the page
     * matching selection draws, and a selection outside 0 to 9 leaves the white box empty.
     */
    void drawAbout() {
        if (this.state.gameState == 3) {
            this.drawBackdrop();
        }
        else if (this.state.gameState == 19) {
            this.drawMapTiles();
        }
        this.drawWindow(1);
        this.graphics.setColor(16777215);
        this.graphics.drawString("\u5173\u4e8e", this.centerX, this.centerY - 60 + 4, 17);
        this.graphics.setColor(16777215);
        this.graphics.fillRect(this.centerX - 50, this.centerY - 30, 100, 70);
        this.graphics.setColor(0);
        this.graphics.drawRect(this.centerX - 50, this.centerY - 30, 100, 70);
        final int n = this.centerY - 22;
        if (this.state.selection == 0) {
            this.graphics.setColor(0);
            this.graphics.drawString("发行商", this.centerX, n, 17);
            this.graphics.drawString("星河互动", this.centerX, n + 20, 17);
            this.graphics.drawString("娱乐工作室", this.centerX, n + 40, 17);
        }
        if (this.state.selection == 1) {
            this.graphics.setColor(0);
            this.graphics.drawString("简称：", this.centerX, n, 17);
            this.graphics.drawString("星河互动", this.centerX, n + 20, 17);
        }
        if (this.state.selection == 2) {
            this.graphics.setColor(0);
            this.graphics.drawString("客服电话：", this.centerX, n, 17);
            this.graphics.drawString("400-0000000", this.centerX, n + 20, 17);
        }
        if (this.state.selection == 3) {
            this.graphics.setColor(0);
            this.graphics.drawString("客服EMAIL:", this.centerX, n, 17);
            this.graphics.drawString("cs@publisher.example", this.centerX, n + 20, 17);
        }
        if (this.state.selection == 4) {
            this.graphics.setColor(0);
            this.graphics.drawString("客服邮箱：", this.centerX, n, 17);
            this.graphics.drawString("game@", this.centerX, n + 20, 17);
            this.graphics.drawString("publisher.example", this.centerX, n + 40, 17);
        }
        if (this.state.selection == 5) {
            this.graphics.setColor(0);
            this.graphics.drawString("开发商:东岭", this.centerX, n, 17);
            this.graphics.drawString("银杉数码", this.centerX, n + 20, 17);
            this.graphics.drawString("工作室", this.centerX, n + 40, 17);
        }
        if (this.state.selection == 6) {
            this.graphics.setColor(0);
            this.graphics.drawString("【东岭", this.centerX, n, 17);
            this.graphics.drawString("银杉数码", this.centerX, n + 20, 17);
            this.graphics.drawString("工作室】", this.centerX, n + 40, 17);
        }
        if (this.state.selection == 7) {
            this.graphics.setColor(0);
            this.graphics.drawString("客服邮箱：", this.centerX, n, 17);
            this.graphics.drawString("game@devstudio", this.centerX, n + 20, 17);
            this.graphics.drawString(".example ", this.centerX, n + 40, 17);
        }
        if (this.state.selection == 8) {
            this.graphics.setColor(0);
            this.graphics.drawString("客服电话：", this.centerX, n, 17);
            this.graphics.drawString("010-555 ", this.centerX, n + 20, 17);
            this.graphics.drawString("01000 ", this.centerX, n + 40, 17);
        }
        if (this.state.selection == 9) {
            this.graphics.setColor(0);
            this.graphics.drawString("网址：", this.centerX, n, 17);
            this.graphics.drawString("www.devstudio ", this.centerX, n + 20, 17);
            this.graphics.drawString(".example ", this.centerX, n + 40, 17);
        }
        this.graphics.setColor(16777215);
        // Page counter over 10; the arrow sits 5 px further right than on the help pages.
        this.graphics.drawString("(" + (this.state.selection + 1) + "/" + 10 + ")", this.centerX, this.centerY + 40, 17);
        this.graphics.drawImage(this.nextArrow, this.centerX + 25, this.centerY + 45, 0);
    }
    
    /**
     * Draws the visible part of the tile map in three passes so depth is right: ground and object
     * tiles, then event markers and the hero, then overlay tiles and direction arrows above them.
     * The view is viewRows by viewCols cells starting at GameData's mapTop and mapLeft; cell
     * centres are 16 px apart around the screen centre and shifted by scrollX and scrollY in 8 px
     * steps, giving half-tile scrolling.
     */
    void drawMapTiles() {
        // Maps direction to a column of the hero sheet: direction 1 uses column 1, direction 3
        // column 2, every other direction column 0; the index adds heroFrame*3.
        int facing = 0;
        if (this.state.direction == 1) {
            facing = 1;
        }
        else if (this.state.direction == 3) {
            facing = 2;
        }
        for (int i = 0; i < this.state.viewRows; ++i) {
            for (int j = 0; j < this.state.viewCols; ++j) {
                // Ground tiles are drawn even for value 0, using slot 0 of the ground set. Worked
                // x: centerX 120, halfViewCols 7, column 0 and scrollX 0 give 120-112 = 8, and
                // anchor 3 centres the 16 px tile on it, so it covers 0 to 16.
                this.graphics.drawImage(this.tileLayers[0][this.state.groundLayer[i + GameData.mapTop][j + GameData.mapLeft]], this.centerX - 16 * this.state.halfViewCols + 16 * j + this.state.scrollX * 8, this.centerY - 16 * this.state.halfViewRows + 16 * i + this.state.scrollY * 8, 3);
                if (this.state.objectLayer[i + GameData.mapTop][j + GameData.mapLeft] != 0) {
                    this.graphics.drawImage(this.tileLayers[1][this.state.objectLayer[i + GameData.mapTop][j + GameData.mapLeft]], this.centerX - 16 * this.state.halfViewCols + 16 * j + this.state.scrollX * 8, this.centerY - 16 * this.state.halfViewRows + 16 * i + this.state.scrollY * 8, 3);
                }
            }
        }
        for (int i = 0; i < this.state.viewRows; ++i) {
            for (int j = 0; j < this.state.viewCols; ++j) {
                // Only event values 1 to 50 can carry a marker: value 45 uses marker 2 once
                // eventFlags[30+sceneId] is 1 and marker 1 before that, and value 21 uses marker
                // 0; markers are anchored bottom-centre 3 px below the tile centre.
                if (this.state.eventMap[i + GameData.mapTop][j + GameData.mapLeft] > 0 && this.state.eventMap[i + GameData.mapTop][j + GameData.mapLeft] <= 50) {
                    if (this.state.eventMap[i + GameData.mapTop][j + GameData.mapLeft] == 45 && GameData.eventFlags[30 + GameData.sceneId] == 1) {
                        this.graphics.drawImage(this.markImages[2], this.centerX - 16 * this.state.halfViewCols + 16 * j + this.state.scrollX * 8, this.centerY + 3 - 16 * this.state.halfViewRows + 16 * i + this.state.scrollY * 8, 33);
                    }
                    else if (this.state.eventMap[i + GameData.mapTop][j + GameData.mapLeft] == 45) {
                        this.graphics.drawImage(this.markImages[1], this.centerX - 16 * this.state.halfViewCols + 16 * j + this.state.scrollX * 8, this.centerY + 3 - 16 * this.state.halfViewRows + 16 * i + this.state.scrollY * 8, 33);
                    }
                    else if (this.state.eventMap[i + GameData.mapTop][j + GameData.mapLeft] == 21) {
                        this.graphics.drawImage(this.markImages[0], this.centerX - 16 * this.state.halfViewCols + 16 * j + this.state.scrollX * 8, this.centerY + 3 - 16 * this.state.halfViewRows + 16 * i + this.state.scrollY * 8, 33);
                    }
                }
                // The hero is drawn while scanning the cell that matches its map position, so it
                // appears only when that cell is in view, and in this middle pass so overlay tiles
                // drawn afterwards cover it. It is placed at the screen centre plus its own 8 px
                // offsets rather than at the cell, so the map scrolls under a centred hero.
                if (i + GameData.mapTop == GameData.heroRow && j + GameData.mapLeft == GameData.heroCol) {
                    this.graphics.drawImage(this.heroImages[facing + this.state.heroFrame * 3], this.centerX + GameData.heroOffsetX * 8, this.centerY + 5 + GameData.heroOffsetY * 8, 33);
                }
            }
        }
        for (int i = 0; i < this.state.viewRows; ++i) {
            for (int j = 0; j < this.state.viewCols; ++j) {
                if (this.state.overLayer[i + GameData.mapTop][j + GameData.mapLeft] != 0) {
                    this.graphics.drawImage(this.tileLayers[2][this.state.overLayer[i + GameData.mapTop][j + GameData.mapLeft]], this.centerX - 16 * this.state.halfViewCols + 16 * j + this.state.scrollX * 8, this.centerY - 16 * this.state.halfViewRows + 16 * i + this.state.scrollY * 8, 3);
                }
                // Arrow frames come from iconImage as 9 by 9 cells with source x (cell-51)*9, so
                // cell 53 reads from x 18; cells the Game's isActiveCell rejects are skipped.
                final byte cell = this.state.eventMap[i + GameData.mapTop][j + GameData.mapLeft];
                if (this.state.isActiveCell(cell)) {
                    // cells 51..54 carry a bouncing arrow pointing in one of four directions
                    if (cell == 51) {
                        // blinkStep*3 moves each arrow from a fixed point near the tile centre:
                        // rightwards for 51, downwards for 52, leftwards for 53 and upwards for
                        // 54.
                        this.drawClippedImage(this.iconImage, this.centerX - 8 + this.state.blinkStep * 3 - 16 * this.state.halfViewCols + 16 * j + this.state.scrollX * 8, this.centerY - 12 - 16 * this.state.halfViewRows + 16 * i + this.state.scrollY * 8, 9, 9, (cell - 51) * 9, 0);
                    }
                    else if (cell == 52) {
                        this.drawClippedImage(this.iconImage, this.centerX - 4 - 16 * this.state.halfViewCols + 16 * j + this.state.scrollX * 8, this.centerY - 16 + this.state.blinkStep * 3 - 16 * this.state.halfViewRows + 16 * i + this.state.scrollY * 8, 9, 9, (cell - 51) * 9, 0);
                    }
                    else if (cell == 53) {
                        this.drawClippedImage(this.iconImage, this.centerX + 8 - 9 - this.state.blinkStep * 3 - 16 * this.state.halfViewCols + 16 * j + this.state.scrollX * 8, this.centerY - 12 - 16 * this.state.halfViewRows + 16 * i + this.state.scrollY * 8, 9, 9, (cell - 51) * 9, 0);
                    }
                    else if (cell == 54) {
                        this.drawClippedImage(this.iconImage, this.centerX - 4 - 16 * this.state.halfViewCols + 16 * j + this.state.scrollX * 8, this.centerY - 9 - this.state.blinkStep * 3 - 16 * this.state.halfViewRows + 16 * i + this.state.scrollY * 8, 9, 9, (cell - 51) * 9, 0);
                    }
                }
            }
        }
    }
    
    /**
     * Same three-layer map as drawMapTiles with simpler rules: ground value 0 is skipped, value 45
     * uses marker 1 whatever the scene flags, and no direction arrows are drawn.
     */
    void drawMapCells() {
        for (int i = 0; i < this.state.viewRows; ++i) {
            for (int j = 0; j < this.state.viewCols; ++j) {
                if (this.state.groundLayer[i + GameData.mapTop][j + GameData.mapLeft] != 0) {
                    this.graphics.drawImage(this.tileLayers[0][this.state.groundLayer[i + GameData.mapTop][j + GameData.mapLeft]], this.centerX - 16 * this.state.halfViewCols + 16 * j + this.state.scrollX * 8, this.centerY - 16 * this.state.halfViewRows + 16 * i + this.state.scrollY * 8, 3);
                }
                if (this.state.objectLayer[i + GameData.mapTop][j + GameData.mapLeft] != 0) {
                    this.graphics.drawImage(this.tileLayers[1][this.state.objectLayer[i + GameData.mapTop][j + GameData.mapLeft]], this.centerX - 16 * this.state.halfViewCols + 16 * j + this.state.scrollX * 8, this.centerY - 16 * this.state.halfViewRows + 16 * i + this.state.scrollY * 8, 3);
                }
            }
        }
        for (int i = 0; i < this.state.viewRows; ++i) {
            for (int j = 0; j < this.state.viewCols; ++j) {
                if (this.state.eventMap[i + GameData.mapTop][j + GameData.mapLeft] > 0 && this.state.eventMap[i + GameData.mapTop][j + GameData.mapLeft] <= 50) {
                    if (this.state.eventMap[i + GameData.mapTop][j + GameData.mapLeft] == 45) {
                        this.graphics.drawImage(this.markImages[1], this.centerX - 16 * this.state.halfViewCols + 16 * j + this.state.scrollX * 8, this.centerY + 3 - 16 * this.state.halfViewRows + 16 * i + this.state.scrollY * 8, 33);
                    }
                    else if (this.state.eventMap[i + GameData.mapTop][j + GameData.mapLeft] == 21) {
                        this.graphics.drawImage(this.markImages[0], this.centerX - 16 * this.state.halfViewCols + 16 * j + this.state.scrollX * 8, this.centerY + 3 - 16 * this.state.halfViewRows + 16 * i + this.state.scrollY * 8, 33);
                    }
                }
            }
        }
        for (int i = 0; i < this.state.viewRows; ++i) {
            for (int j = 0; j < this.state.viewCols; ++j) {
                if (this.state.overLayer[i + GameData.mapTop][j + GameData.mapLeft] != 0) {
                    this.graphics.drawImage(this.tileLayers[2][this.state.overLayer[i + GameData.mapTop][j + GameData.mapLeft]], this.centerX - 16 * this.state.halfViewCols + 16 * j + this.state.scrollX * 8, this.centerY - 16 * this.state.halfViewRows + 16 * i + this.state.scrollY * 8, 3);
                }
            }
        }
        // Only scene 3 draws the hero here, after the overlay so it is on top and whether or not
        // its cell is in view; other scenes get the map alone.
        switch (GameData.sceneId) {
            case 3: {
                int facing = 0;
                if (this.state.direction == 1) {
                    facing = 1;
                }
                else if (this.state.direction == 3) {
                    facing = 2;
                }
                this.graphics.drawImage(this.heroImages[facing + this.state.heroFrame * 3], this.centerX + GameData.heroOffsetX * 8, this.centerY + 5 + GameData.heroOffsetY * 8, 33);
                break;
            }
        }
    }
    
    /**
     * Reward notice over the map: a 100 by 60 panel centred on screen, two text lines when
     * subState is 0, and the confirm image bottom-left anchored at centerX-45, centerY+25, which
     * is 5 px inside the panel's lower-left corner.
     */
    void drawItemReward() {
        this.drawMapTiles();
        this.drawPanel(100, 60, 0);
        if (this.state.subState == 0) {
            this.graphics.setColor(16777215);
            this.graphics.drawString("\u83b7\u5f97\u7269\u54c1", this.centerX, this.centerY - 20, 17);
            this.graphics.drawString("1000\u94b1", this.centerX, this.centerY, 17);
        }
        this.graphics.drawImage(this.confirmImage, this.centerX - 45, this.centerY + 25, 36);
    }
    
    /**
     * Same progress screen as drawGradientBar: black clear, frame image, and six coloured
     * one-pixel lines of length counter*3 starting 71 px from the right edge.
     */
    void drawFooterBar() {
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.graphics.drawImage(this.frameImage, this.screenWidth - 71, this.screenHeight - 12 - 3, 36);
        this.graphics.setColor(18943);
        this.graphics.drawLine(this.screenWidth - 71, this.screenHeight - 12, this.screenWidth - 71 + this.state.counter * 3, this.screenHeight - 12);
        this.graphics.setColor(16777215);
        this.graphics.drawLine(this.screenWidth - 71, this.screenHeight - 12 + 1, this.screenWidth - 71 + this.state.counter * 3, this.screenHeight - 12 + 1);
        this.graphics.setColor(11132159);
        this.graphics.drawLine(this.screenWidth - 71, this.screenHeight - 12 + 2, this.screenWidth - 71 + this.state.counter * 3, this.screenHeight - 12 + 2);
        this.graphics.setColor(3503871);
        this.graphics.drawLine(this.screenWidth - 71, this.screenHeight - 12 + 3, this.screenWidth - 71 + this.state.counter * 3, this.screenHeight - 12 + 3);
        this.graphics.setColor(5016319);
        this.graphics.drawLine(this.screenWidth - 71, this.screenHeight - 12 + 4, this.screenWidth - 71 + this.state.counter * 3, this.screenHeight - 12 + 4);
        this.graphics.setColor(7975423);
        this.graphics.drawLine(this.screenWidth - 71, this.screenHeight - 12 + 5, this.screenWidth - 71 + this.state.counter * 3, this.screenHeight - 12 + 5);
    }
    
    /**
     * Draws the map, then a black 80 by 100 box with a grey outline, its top 42 px above the
     * centre, and unless minimapHidden is 1 plots map cells as 2 by 2 dots, so up to 40 columns
     * and 50 rows fit. Checks later in the loop paint over earlier ones on the same cell, and the
     * hero mark, checked last, ends up on top.
     */
    void drawMinimap() {
        this.drawMapTiles();
        this.graphics.setColor(0);
        this.graphics.fillRect(this.centerX - 40, this.centerY - 50 + 8, 80, 100);
        this.graphics.setColor(12632256);
        // drawRect covers one pixel more than its size, so starting 1 px up and left with 81 by
        // 101 puts the outline just outside the filled area.
        this.graphics.drawRect(this.centerX - 40 - 1, this.centerY - 50 - 1 + 8, 81, 101);
        if (this.state.minimapHidden != 1) {
            for (int i = 0; i < this.state.mapRows; ++i) {
                for (int j = 0; j < this.state.mapCols; ++j) {
                    // Cells with no object tile become grey dots, so cells holding an object stay
                    // black.
                    if (this.state.objectLayer[i][j] == 0) {
                        this.graphics.setColor(4802901);
                        this.graphics.fillRect(this.centerX - 40 + j * 2, this.centerY - 50 + 8 + i * 2, 2, 2);
                    }
                    // Active events with values 81 to 90 show as white dots.
                    if (this.state.isActiveCell(this.state.eventMap[i][j]) && this.state.eventMap[i][j] >= 81 && this.state.eventMap[i][j] < 91) {
                        this.graphics.setColor(16777215);
                        this.graphics.fillRect(this.centerX - 40 + j * 2, this.centerY - 50 + 8 + i * 2, 2, 2);
                    }
                    // Values 101 to 104 get their own colours (green, yellow, cyan and a pink
                    // magenta) and a mark of four dots: the base dot and copies 1 px left, right
                    // and up, together 4 px wide and 3 px tall.
                    if (this.state.eventMap[i][j] >= 101 && this.state.eventMap[i][j] <= 104) {
                        if (this.state.eventMap[i][j] == 101) {
                            this.graphics.setColor(65280);
                        }
                        else if (this.state.eventMap[i][j] == 102) {
                            this.graphics.setColor(16776960);
                        }
                        else if (this.state.eventMap[i][j] == 103) {
                            this.graphics.setColor(65535);
                        }
                        else if (this.state.eventMap[i][j] == 104) {
                            this.graphics.setColor(16730623);
                        }
                        this.graphics.fillRect(this.centerX - 40 + j * 2, this.centerY - 50 + 8 + i * 2, 2, 2);
                        this.graphics.fillRect(this.centerX - 40 - 1 + j * 2, this.centerY - 50 + 8 + i * 2, 2, 2);
                        this.graphics.fillRect(this.centerX - 40 + 1 + j * 2, this.centerY - 50 + 8 + i * 2, 2, 2);
                        this.graphics.fillRect(this.centerX - 40 + j * 2, this.centerY - 50 - 1 + 8 + i * 2, 2, 2);
                    }
                    // Scene 9 gives event value 4 the same yellow four-dot mark; otherwise value
                    // 45 gets a single gold dot.
                    if (GameData.sceneId == 9 && this.state.eventMap[i][j] == 4) {
                        this.graphics.setColor(16776960);
                        this.graphics.fillRect(this.centerX - 40 + j * 2, this.centerY - 50 + 8 + i * 2, 2, 2);
                        this.graphics.fillRect(this.centerX - 40 - 1 + j * 2, this.centerY - 50 + 8 + i * 2, 2, 2);
                        this.graphics.fillRect(this.centerX - 40 + 1 + j * 2, this.centerY - 50 + 8 + i * 2, 2, 2);
                        this.graphics.fillRect(this.centerX - 40 + j * 2, this.centerY - 50 - 1 + 8 + i * 2, 2, 2);
                    }
                    else if (this.state.eventMap[i][j] == 45) {
                        this.graphics.setColor(16767744);
                        this.graphics.fillRect(this.centerX - 40 + j * 2, this.centerY - 50 + 8 + i * 2, 2, 2);
                    }
                    if (GameData.heroCol == j && GameData.heroRow == i) {
                        // the hero marker alternates colour on each drawn frame
                        if (this.state.blinkOn) {
                            this.state.blinkOn = false;
                            this.graphics.setColor(16711680);
                        }
                        else {
                            this.state.blinkOn = true;
                            this.graphics.setColor(16767744);
                        }
                        // The hero mark is two 4 by 2 bars, one 2 px above the other, forming a 4
                        // by 4 block that extends 2 px left and up from the cell's dot.
                        this.graphics.fillRect(this.centerX - 40 - 2 + j * 2, this.centerY - 50 + 8 + i * 2, 4, 2);
                        this.graphics.fillRect(this.centerX - 40 - 2 + j * 2, this.centerY - 50 - 2 + 8 + i * 2, 4, 2);
                    }
                }
            }
        }
    }
    
    /**
     * In-game menu over the map with three text rows 20 px apart; when subState is 1 a 90 by 20
     * highlight bar marks the row given by selection.
     */
    void drawMainMenu() {
        this.drawMapTiles();
        this.drawWindow(1);
        this.graphics.setColor(16777215);
        this.graphics.drawString("\u6e38\u620f\u83dc\u5355", this.centerX, this.centerY - 60 + 4, 17);
        this.graphics.setColor(16777215);
        this.graphics.fillRect(this.centerX - 50, this.centerY - 30, 100, 70);
        this.graphics.setColor(0);
        this.graphics.drawRect(this.centerX - 50, this.centerY - 30, 100, 70);
        if (this.state.subState == 1) {
            this.graphics.setColor(7190271);
            // Bar top is centerY-25+20*selection: selection 2 gives centerY+15, covering the third
            // row drawn at centerY+18.
            this.graphics.fillRect(this.centerX - 50 + 5, this.centerY - 30 + 20 * this.state.selection + 5, 90, 20);
        }
        this.graphics.setColor(0);
        this.graphics.drawString("\u6e38\u620f\u65b9\u6cd5", this.centerX, this.centerY - 22, 17);
        this.graphics.drawString("\u6e38\u620f\u5173\u4e8e", this.centerX, this.centerY - 22 + 20, 17);
        this.graphics.drawString("\u4e3b\u83dc\u5355", this.centerX, this.centerY - 22 + 40, 17);
        this.graphics.drawImage(this.nextArrow, this.centerX + 20, this.centerY + 45, 0);
    }
    
    /**
     * Return-to-menu confirmation over the map: window, two question lines, the confirm image at
     * the lower left and the next arrow at the lower right, both top-left anchored at centerY+45.
     */
    void drawExitDialog() {
        this.drawMapTiles();
        this.drawWindow(1);
        this.graphics.setColor(16777215);
        this.graphics.drawString("\u9000\u51fa", this.centerX, this.centerY - 60 + 4, 17);
        this.graphics.setColor(16777215);
        this.graphics.fillRect(this.centerX - 50, this.centerY - 30, 100, 70);
        this.graphics.setColor(0);
        this.graphics.drawRect(this.centerX - 50, this.centerY - 30, 100, 70);
        this.graphics.setColor(0);
        this.graphics.drawString("\u8981\u8fd4\u56de", this.centerX, this.centerY - 22, 17);
        this.graphics.drawString("\u4e3b\u83dc\u5355\u5417\uff1f", this.centerX, this.centerY - 22 + 20, 17);
        this.graphics.drawImage(this.confirmImage, this.centerX - 45, this.centerY + 45, 0);
        this.graphics.drawImage(this.nextArrow, this.centerX + 20, this.centerY + 45, 0);
    }
    
    /**
     * Battle background and the start of each battle frame: it clears the screen and resets the
     * shared shakeOffset to 0 before any figure is drawn. Only scenes 3, 4 and 5 get scenery;
     * other scenes stay black.
     */
    void drawStatusBar() {
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        SceneRenderer.shakeOffset = 0;
        // the battlefield background is left out while one of these special attacks is shown
        if (!((this.state.actorState[2][0] == 3 && this.state.actorState[2][6] == 5 && (this.state.actorState[2][4] == 2 || this.state.actorState[2][4] == 3 || this.state.actorState[2][4] == 4)) || (this.state.actorState[0][0] == 3 && this.state.actorState[0][6] == 8 && (this.state.weaponEffect[0][0] == 4 || this.state.weaponEffect[0][0] == 5 || this.state.weaponEffect[0][0] == 6)))) {
            switch (GameData.sceneId) {
                case 3:
                case 4:
                case 5: {
                    // x - x/16*16 is Java's truncating remainder, so the ground shifts by
                    // battleScrollX mod 16 and repeats every tile width: battleScrollX 100 gives a
                    // 4 px shift. The -8 offsets the top-centre anchor used below by half a tile.
                    final int tileX = this.centerX - 16 * this.state.halfViewCols + this.state.battleScrollX - this.state.battleScrollX / 16 * 16 - 8;
                    // Hills move at a third of the ground's speed and repeat every 67 px:
                    // battleScrollX 100 gives 33 px, a parallax layer behind the ground.
                    final int hillX = this.centerX - 67 * (this.state.halfViewCols / 2) + this.state.battleScrollX / 3 - this.state.battleScrollX / 3 / 67 * 67;
                    this.graphics.setColor(0);
                    this.graphics.fillRect(0, 0, this.screenWidth, this.centerY + 8);
                    // halfViewCols hills 67 px wide are drawn, and for the first half of that
                    // count a second layer at 15+67*i that does not scroll.
                    for (int i = 0; i < this.state.halfViewCols; ++i) {
                        this.graphics.drawImage(this.barImages[2], hillX + 67 * i, this.centerY + 8 - 6 - 6, 36);
                        if (i < this.state.halfViewCols / 2) {
                            this.graphics.drawImage(this.barImages[3], 15 + 67 * i, this.centerY + 8 - 16 - 6, 36);
                        }
                    }
                    // viewCols+1 ground tiles are drawn so that a shift of up to 15 px leaves no
                    // gap at the right edge; the top strip and the two rows 32 and 48 px lower use
                    // different tiles.
                    for (int j = 0; j <= this.state.viewCols; ++j) {
                        this.graphics.drawImage(this.barImages[0], tileX + 16 * j, this.centerY + 8 - 6, 17);
                        this.graphics.drawImage(this.barImages[1], tileX + 16 * j, this.centerY + 8 + 32, 17);
                        this.graphics.drawImage(this.barImages[1], tileX + 16 * j, this.centerY + 8 + 32 + 16, 17);
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * Battle frame that also updates enemies: each one has its first attribute cleared to 0 and is
     * passed to the Game's updateEnemy before being drawn. Enemies are visited from the last index
     * down, so lower indices are painted on top.
     */
    void drawBattle() {
        this.drawStatusBar();
        for (int i = this.state.enemies.length - 1; i >= 0; --i) {
            if (this.state.enemies[i] != null) {
                this.state.enemies[i].attrs[0] = 0;
                this.state.updateEnemy(this.state.enemies[i], i);
                this.drawSprite(this.state.enemies[i]);
            }
        }
        this.drawBottomBar();
    }
    
    /**
     * Main battle frame, painted in order: background, enemies, party, enemy effects, active-actor
     * marker, bottom bar, party status and key prompt. It also advances the Game's combo, flash
     * and battle timers, so it must run once per frame for them to move.
     */
    void drawUnits() {
        this.drawStatusBar();
        for (int i = this.state.enemies.length - 1; i >= 0; --i) {
            if (this.state.enemies[i] != null) {
                this.drawSprite(this.state.enemies[i]);
            }
        }
        // n counts party members drawn this frame; the active-actor marker needs more than one.
        int n = 0;
        // Slots run from 2 down to 0 and each lifts its figure by 2*slot px, so slot 0 is lowest
        // and painted last; only member 0 has a drawing case.
        for (int j = 2; j >= 0; --j) {
            switch (this.state.partyOrder[j]) {
                case 0: {
                    if (GameData.partyJoined[0] == 1) {
                        ++n;
                        this.drawCharacter(this.state.actorState[0][1], this.state.actorState[0][2] + this.state.actorOffsetX[0], this.state.actorState[0][3], 2 * j);
                        // While a combo flag is set, actorState[0][7] counts frames; when it
                        // passes 3, on the fourth frame, flag and counter are both cleared.
                        if (this.state.comboFlags[0] != 0) {
                            ++this.state.actorState[0][7];
                            if (this.state.actorState[0][7] > 3) {
                                this.state.comboFlags[0] = 0;
                                this.state.actorState[0][7] = 0;
                            }
                        }
                    }
                    break;
                }
            }
        }
        for (int i = this.state.enemies.length - 1; i >= 0; --i) {
            if (this.state.enemies[i] != null) {
                // Effect index 99 means none. A sprite in state 4 shows its effect two or three
                // times with small offsets for stage attrs[5] 1, 2 or 3, and stages 1 and 2 also
                // draw a clipped banner from skill image 19; other states draw the effect once.
                if (this.state.enemies[i].effect[0] != 99) {
                    if (this.state.enemies[i].attrs[0] == 4) {
                        if (this.state.enemies[i].attrs[5] == 1) {
                            this.drawClippedImage(this.skillImages[19], this.centerX - 60 + this.state.enemies[i].attrs[2], this.centerY + 10 + this.state.enemies[i].attrs[13] + SceneRenderer.shakeOffset, 27, 13, 0, 13);
                            this.graphics.drawImage(this.skillImages[this.state.enemies[i].effect[0]], this.centerX - 60 + this.state.enemies[i].attrs[2] + this.state.enemies[i].offsetX + this.state.enemies[i].effect[1] - 2, this.centerY + 20 + this.state.enemies[i].attrs[3] + this.state.enemies[i].offsetY + this.state.enemies[i].effect[2] - 12 + SceneRenderer.shakeOffset, 36);
                            this.graphics.drawImage(this.skillImages[this.state.enemies[i].effect[0]], this.centerX - 60 + this.state.enemies[i].attrs[2] + this.state.enemies[i].offsetX + this.state.enemies[i].effect[1] - 2 - 5, this.centerY + 20 + this.state.enemies[i].attrs[3] + this.state.enemies[i].offsetY + this.state.enemies[i].effect[2] - 6 + SceneRenderer.shakeOffset, 36);
                        }
                        else if (this.state.enemies[i].attrs[5] == 2) {
                            this.drawClippedImage(this.skillImages[19], this.centerX - 60 + this.state.enemies[i].attrs[2], this.centerY + 10 + this.state.enemies[i].attrs[13] + SceneRenderer.shakeOffset, 27, 13, 0, 13);
                            this.graphics.drawImage(this.skillImages[this.state.enemies[i].effect[0]], this.centerX - 60 + this.state.enemies[i].attrs[2] + this.state.enemies[i].offsetX + this.state.enemies[i].effect[1] - 8, this.centerY + 20 + this.state.enemies[i].attrs[3] + this.state.enemies[i].offsetY + this.state.enemies[i].effect[2] - 13 + SceneRenderer.shakeOffset, 36);
                            this.graphics.drawImage(this.skillImages[this.state.enemies[i].effect[0]], this.centerX - 60 + this.state.enemies[i].attrs[2] + this.state.enemies[i].offsetX + this.state.enemies[i].effect[1] - 8 + 5, this.centerY + 20 + this.state.enemies[i].attrs[3] + this.state.enemies[i].offsetY + this.state.enemies[i].effect[2] - 13 - 8 + SceneRenderer.shakeOffset, 36);
                            this.graphics.drawImage(this.skillImages[this.state.enemies[i].effect[0]], this.centerX - 60 + this.state.enemies[i].attrs[2] + this.state.enemies[i].offsetX + this.state.enemies[i].effect[1] - 8 - 3, this.centerY + 20 + this.state.enemies[i].attrs[3] + this.state.enemies[i].offsetY + this.state.enemies[i].effect[2] - 13 + 8 + SceneRenderer.shakeOffset, 36);
                        }
                        else if (this.state.enemies[i].attrs[5] == 3) {
                            this.graphics.drawImage(this.skillImages[this.state.enemies[i].effect[0]], this.centerX - 60 + this.state.enemies[i].attrs[2] + this.state.enemies[i].offsetX + this.state.enemies[i].effect[1] - 8 - 3, this.centerY + 20 + this.state.enemies[i].attrs[3] + this.state.enemies[i].offsetY + this.state.enemies[i].effect[2] - 13 - 3 + SceneRenderer.shakeOffset, 36);
                            this.graphics.drawImage(this.skillImages[this.state.enemies[i].effect[0]], this.centerX - 60 + this.state.enemies[i].attrs[2] + this.state.enemies[i].offsetX + this.state.enemies[i].effect[1] - 8 + 5, this.centerY + 20 + this.state.enemies[i].attrs[3] + this.state.enemies[i].offsetY + this.state.enemies[i].effect[2] - 13 - 8 - 3 + SceneRenderer.shakeOffset, 36);
                            this.graphics.drawImage(this.skillImages[this.state.enemies[i].effect[0]], this.centerX - 60 + this.state.enemies[i].attrs[2] + this.state.enemies[i].offsetX + this.state.enemies[i].effect[1] - 8 - 3 - 3, this.centerY + 20 + this.state.enemies[i].attrs[3] + this.state.enemies[i].offsetY + this.state.enemies[i].effect[2] - 13 + 8 + SceneRenderer.shakeOffset, 36);
                        }
                    }
                    else {
                        this.graphics.drawImage(this.skillImages[this.state.enemies[i].effect[0]], this.centerX - 60 + this.state.enemies[i].attrs[2] + this.state.enemies[i].offsetX + this.state.enemies[i].effect[1], this.centerY + 20 + this.state.enemies[i].attrs[3] + this.state.enemies[i].offsetY + this.state.enemies[i].effect[2] + SceneRenderer.shakeOffset, 36);
                    }
                }
            }
        }
        // A nonzero flashTimer counts up each frame and drops to 0 after passing 4, so a flash
        // started at 1 clears on the fourth frame.
        if (this.state.flashTimer != 0) {
            ++this.state.flashTimer;
            if (this.state.flashTimer > 4) {
                this.state.flashTimer = 0;
            }
        }
        // battleTimer counts frames up to a cap of 100.
        if (this.state.battleTimer < 100) {
            ++this.state.battleTimer;
        }
        if (n > 1) {
            // The marker is the second 9 px cell of iconImage, 18 px left of and 50 px above the
            // active actor; while actor 0 is in state 3 with sub-state 0 it also follows that
            // actor's vertical offset.
            this.drawClippedImage(this.iconImage, this.centerX - 60 - 18 + this.state.actorState[this.state.activeActor][2] + this.state.actorOffsetX[this.state.activeActor], this.centerY + 20 - 50 + ((this.state.activeActor == 0 && this.state.actorState[0][0] == 3 && this.state.actorState[0][6] == 0) ? this.state.actorState[0][3] : 0), 9, 9, 9, 0);
        }
        this.drawBottomBar();
        if (this.state.hideStatus == 0) {
            this.drawPartyStatus();
        }
        // The prompt box is drawn once per flagged slot in turn phase 1, all at the same spot, so
        // several matches look like one.
        for (int k = 0; k < 3; ++k) {
            if (this.state.actorFlags[this.state.partyOrder[k]][0] == 1 && this.state.turnPhase == 1) {
                this.graphics.setColor(16711935);
                this.graphics.fillRect(8, 8, 60, 20);
                this.graphics.setColor(16777215);
                this.graphics.drawString("\u63090\u952e", 10, 10, 20);
            }
        }
    }
    
    /**
     * Dark 40 px strip along the bottom with a light outline starting one pixel lower, lying under
     * the party status.
     */
    void drawBottomBar() {
        this.graphics.setColor(12417);
        this.graphics.fillRect(0, this.screenHeight - 40, this.screenWidth, 40);
        this.graphics.setColor(7190271);
        this.graphics.drawRect(0, this.screenHeight - 39, this.screenWidth - 2, 39);
    }
    
    /**
     * Draws value/total centred on x with 6 by 7 glyphs from the digit sheet and a 1 px gap,
     * anchor 36 putting each glyph's bottom-left at y. Each character becomes a sheet column by
     * subtracting '0', so both numbers are expected to be non-negative.
     */
    void drawNumberPair(final int value, final int total, final int x, final int y) {
        final String string = "" + value;
        final String string2 = "" + total;
        final int digitWidth = 6;
        final int digitHeight = 7;
        final int length = string.length();
        final int length2 = string2.length();
        // Width is (digits of both numbers plus the slash) times 7 px, halved to centre: 45/120
        // has 6 glyphs, 42 px, so drawing starts at x-21.
        final int startX = x - (length + length2 + 1) * (digitWidth + 1) / 2;
        for (int i = 0; i < length; ++i) {
            final int srcX = (string.charAt(i) - '0') * digitWidth;
            this.graphics.drawRegion(this.digitSheet, srcX, 0, digitWidth, digitHeight, 0, startX + i * (digitWidth + 1), y, 36);
        }
        int drawX = startX + length * (digitWidth + 1);
        // the slash sits right after the ten digits in the sheet
        this.graphics.drawRegion(this.digitSheet, 60, 0, digitWidth, digitHeight, 0, drawX, y, 36);
        drawX += digitWidth + 1;
        for (int j = 0; j < length2; ++j) {
            final int srcX = (string2.charAt(j) - '0') * digitWidth;
            this.graphics.drawRegion(this.digitSheet, srcX, 0, digitWidth, digitHeight, 0, drawX, y, 36);
            drawX += digitWidth + 1;
        }
    }
    
    /**
     * Status row for up to three party slots, 80 px apart moving left from the screen centre: head
     * picture, a 44 px HP bar with its current/max pair, and a 44 px experience bar with its
     * percentage; the money amount goes at the bottom-left.
     */
    void drawPartyStatus() {
        final int offsetY = 24;
        final int offsetX = -55;
        for (int i = 0; i < 3; ++i) {
            if (GameData.partyJoined[this.state.partyOrder[i]] == 1) {
                // With offsetX -55 the head is top-centre anchored at centerX-80*slot, 38 px above
                // the screen bottom.
                this.graphics.drawImage(this.headImage, this.centerX + 80 - i * 80 - 25 + offsetX, this.screenHeight - 72 + 10 + offsetY, 17);
                this.graphics.setColor(0);
                // Each bar is a black 44 by 3 shadow shifted 1 px right and down, a 44 by 3
                // background, then a 1 px light row and a 2 px row filled in proportion; bars
                // start at centerX+13-80*slot and the HP bar top is screenHeight-29.
                this.graphics.fillRect(this.centerX + 80 - 22 + 1 - i * 80 + 10 + offsetX, this.screenHeight - 72 + 10 + 32 + 7 + 1 - 20 - 10 + offsetY, 44, 3);
                // A slot flagged in actorFlags gets the highlight colour on its bar background in
                // turn phase 1 and on its fill rows in turn phase 0.
                if (this.state.actorFlags[this.state.partyOrder[i]][0] == 1 && this.state.turnPhase == 1) {
                    this.graphics.setColor(16711936);
                }
                else {
                    this.graphics.setColor(9568256);
                }
                this.graphics.fillRect(this.centerX + 80 - 22 - i * 80 + 10 + offsetX, this.screenHeight - 72 + 10 + 32 + 7 - 20 - 10 + offsetY, 44, 3);
                if (this.state.actorFlags[this.state.partyOrder[i]][0] == 1 && this.state.turnPhase == 0) {
                    this.graphics.setColor(16711936);
                }
                else {
                    this.graphics.setColor(16777130);
                }
                // Fill width is 44*hp/(maxHp + bonusStat(member, 5)): 30 of 60 gives 22 px. The
                // same sum is the total shown by drawNumberPair and must not be zero.
                this.graphics.fillRect(this.centerX + 80 - 22 - i * 80 + 10 + offsetX, this.screenHeight - 72 + 10 + 32 + 7 - 20 - 10 + offsetY, 44 * GameData.hp[this.state.partyOrder[i]] / (GameData.maxHp[this.state.partyOrder[i]] + this.state.bonusStat(this.state.partyOrder[i], 5)), 1);
                if (this.state.actorFlags[this.state.partyOrder[i]][0] == 1 && this.state.turnPhase == 0) {
                    this.graphics.setColor(16711936);
                }
                else {
                    this.graphics.setColor(14398976);
                }
                this.graphics.fillRect(this.centerX + 80 - 22 - i * 80 + 10 + offsetX, this.screenHeight - 72 + 10 + 32 + 7 + 1 - 20 - 10 + offsetY, 44 * GameData.hp[this.state.partyOrder[i]] / (GameData.maxHp[this.state.partyOrder[i]] + this.state.bonusStat(this.state.partyOrder[i], 5)), 2);
                this.drawNumberPair(GameData.hp[this.state.partyOrder[i]], GameData.maxHp[this.state.partyOrder[i]] + this.state.bonusStat(this.state.partyOrder[i], 5), this.centerX + 80 - 22 - i * 80 + 10 + 22 + offsetX, this.screenHeight - 72 + 10 + 32 + 7 + 1 - 20 - 10 + offsetY);
                this.graphics.setColor(0);
                this.graphics.fillRect(this.centerX + 80 - 22 + 1 - i * 80 + 10 + offsetX, this.screenHeight - 72 + 10 + 32 + 7 + 10 + 1 - 20 - 10 + offsetY, 44, 3);
                this.graphics.setColor(18688);
                this.graphics.fillRect(this.centerX + 80 - 22 - i * 80 + 10 + offsetX, this.screenHeight - 72 + 10 + 32 + 7 + 10 - 20 - 10 + offsetY, 44, 3);
                this.graphics.setColor(9624405);
                // Experience percent is exp*100/(10*level*level + 2*level): at level 3 the divisor
                // is 96, so 48 exp gives 50 and a 22 px bar. Level must be above zero or the
                // divisor is zero.
                this.graphics.fillRect(this.centerX + 80 - 22 - i * 80 + 10 + offsetX, this.screenHeight - 72 + 10 + 32 + 7 + 10 - 20 - 10 + offsetY, 44 * (GameData.exp[this.state.partyOrder[i]] * 100 / (10 * (GameData.level[this.state.partyOrder[i]] * GameData.level[this.state.partyOrder[i]]) + 2 * GameData.level[this.state.partyOrder[i]])) / 100, 1);
                this.graphics.setColor(7190016);
                this.graphics.fillRect(this.centerX + 80 - 22 - i * 80 + 10 + offsetX, this.screenHeight - 72 + 10 + 32 + 7 + 10 + 1 - 20 - 10 + offsetY, 44 * (GameData.exp[this.state.partyOrder[i]] * 100 / (10 * (GameData.level[this.state.partyOrder[i]] * GameData.level[this.state.partyOrder[i]]) + 2 * GameData.level[this.state.partyOrder[i]])) / 100, 2);
                this.drawNumberPair(GameData.exp[this.state.partyOrder[i]] * 100 / (10 * (GameData.level[this.state.partyOrder[i]] * GameData.level[this.state.partyOrder[i]]) + 2 * GameData.level[this.state.partyOrder[i]]), 100, this.centerX + 80 - 22 - i * 80 + 10 + 22 + offsetX, this.screenHeight - 72 + 10 + 32 + 7 + 10 + 1 - 20 - 10 + offsetY);
            }
        }
        this.graphics.setColor(16777215);
        // Only the last four digits of money are shown: 123456 prints as 3456.
        final int money = GameData.money % 10000;
        this.graphics.drawString("\u94b1" + money, 5, this.screenHeight - 10, 36);
    }
    
    /**
     * Draws party member 0's battle figure at (x, y) relative to a point 60 px left of and 20 px
     * below the screen centre, raised by lift, together with its attack, buff, item, weapon, skill
     * and screen-flash layers and damage numbers, all read from the Game's actor and effect
     * arrays. frame picks the cell image, and frames 0, 8 and 24 add special poses.
     */
    void drawCharacter(final int frame, final int x, final int y, final int lift) {
        // centerY is shifted by shakeOffset for the whole method and restored on its last line, so
        // every y below shakes together; the method has no early return, which keeps the two steps
        // paired.
        this.centerY += SceneRenderer.shakeOffset;
        // Frame 0 adds cell 4 without the y offset, and buff image 0 when the equipment code in
        // slot 30 is 11, 15 or 17.
        if (frame == 0) {
            this.graphics.drawImage(this.cellImages[4], this.centerX - 60 + x, this.centerY + 20 - lift, 40);
            if (GameData.equipment[30][0] == 11 || GameData.equipment[30][0] == 15 || GameData.equipment[30][0] == 17) {
                this.graphics.drawImage(this.buffImages[0], this.centerX - 60 + x - 3, this.centerY + 20 - lift + y + 11, 40);
            }
        }
        else if (frame == 24) {
            this.graphics.drawImage(this.cellImages[24], this.centerX - 60 - 10 + x, this.centerY + 20 - lift + y, 40);
            this.graphics.drawImage(this.cellImages[24], this.centerX - 60 - 5 + x, this.centerY + 20 - lift + y, 40);
        }
        else if (frame == 8 && this.state.actorState[0][6] == 6 && this.state.actorState[0][4] >= 5 && this.state.actorState[0][4] < 12) {
            if (this.state.actorState[0][4] >= 5 && this.state.actorState[0][4] < 8) {
                this.graphics.setColor(16777215);
                this.graphics.fillRect(0, this.centerY + 5, this.screenWidth, 2);
            }
            else if (this.state.actorState[0][4] >= 8) {
                this.graphics.setColor(16777215);
                this.graphics.fillRect(0, this.centerY + 5, this.screenWidth, 3);
                this.graphics.drawImage(this.cellImages[12], this.centerX - 60 + x + (12 - this.state.actorState[0][4]) * 11, this.centerY + 20 - lift + y, 40);
            }
        }
        else if (frame == 8 && this.state.actorState[0][6] == 8 && this.state.actorState[0][4] >= 33 && this.state.actorState[0][4] < 40) {
            if (this.state.actorState[0][4] >= 33 && this.state.actorState[0][4] < 36) {
                this.graphics.setColor(16777215);
                this.graphics.fillRect(0, this.centerY + 5, this.screenWidth, 2);
            }
            else if (this.state.actorState[0][4] >= 36) {
                this.graphics.setColor(16777215);
                this.graphics.fillRect(0, this.centerY + 5, this.screenWidth, 3);
                if (this.state.actorState[0][4] == 36) {
                    this.graphics.setColor(16448246);
                    this.graphics.fillArc(this.centerX - 60 - 48 + x + (40 - this.state.actorState[0][4]) * 11, this.centerY + 20 - lift + y - 48, 48, 48, 360, 360);
                }
                else {
                    this.graphics.drawImage(this.skillImages[5 + (this.state.actorState[0][4] - 36)], this.centerX - 60 + x + (40 - this.state.actorState[0][4]) * 11, this.centerY + 20 - lift + y, 40);
                }
                this.graphics.drawImage(this.cellImages[12], this.centerX - 60 + x + (40 - this.state.actorState[0][4]) * 11, this.centerY + 20 - lift + y, 40);
            }
        }
        // Effect 6 with active value 2 adds a 6 px white band, and effect 7 with active value 3
        // three 2 px stripes 4 px apart.
        if (this.state.effectState[0][0] == 6 && this.state.effectActive[0] == 2) {
            this.graphics.setColor(16777215);
            this.graphics.fillRect(0, this.centerY + 5, this.screenWidth, 6);
        }
        else if (this.state.effectState[0][0] == 7 && this.state.effectActive[0] == 3) {
            this.graphics.setColor(16777215);
            this.graphics.fillRect(0, this.centerY + 3, this.screenWidth, 2);
            this.graphics.fillRect(0, this.centerY + 3 + 4, this.screenWidth, 2);
            this.graphics.fillRect(0, this.centerY + 3 + 8, this.screenWidth, 2);
        }
        // The main cell is drawn after the pose and flash layers so it covers them, and before the
        // buff, item and weapon layers so those sit on top.
        this.graphics.drawImage(this.cellImages[frame], this.centerX - 60 + x, this.centerY + 20 - lift + y, 40);
        // 99 in slot 0 of an effect array means nothing to draw; slots 1 and 2 hold x and y
        // offsets.
        if (this.state.buffEffect[0] != 99) {
            this.graphics.drawImage(this.buffImages[this.state.buffEffect[0]], this.centerX - 60 + x + this.state.buffEffect[1], this.centerY + 20 - lift + y + this.state.buffEffect[2], 40);
            // With equipment code 11, 15 or 17, extra copies of buff image 2 or 4 are added for
            // buff 8 or 9, or for timer values 2 to 4 of sub-state 3 and 21 to 23 of sub-state 8,
            // each timer value with its own offsets.
            if (GameData.equipment[30][0] == 11 || GameData.equipment[30][0] == 15 || GameData.equipment[30][0] == 17) {
                if (this.state.buffEffect[0] == 8) {
                    this.graphics.drawImage(this.buffImages[2], this.centerX - 60 + x + this.state.buffEffect[1] + 35, this.centerY + 20 - lift + y + this.state.buffEffect[2] + 4, 40);
                }
                else if (this.state.buffEffect[0] == 9) {
                    this.graphics.drawImage(this.buffImages[4], this.centerX - 60 + x + this.state.buffEffect[1] + 32, this.centerY + 20 - lift + y + this.state.buffEffect[2] + 16, 40);
                }
                else if ((this.state.actorState[0][6] == 3 && (this.state.actorState[0][4] == 2 || this.state.actorState[0][4] == 3 || this.state.actorState[0][4] == 4)) || (this.state.actorState[0][6] == 8 && (this.state.actorState[0][4] == 21 || this.state.actorState[0][4] == 22 || this.state.actorState[0][4] == 23))) {
                    this.graphics.drawImage(this.buffImages[2], this.centerX - 60 + x + this.state.buffEffect[1] + ((this.state.actorState[0][4] == 2) ? -8 : ((this.state.actorState[0][4] == 3) ? 22 : -5)), this.centerY + 20 - lift + y + this.state.buffEffect[2] + ((this.state.actorState[0][4] == 2) ? -6 : ((this.state.actorState[0][4] == 3) ? -6 : -8)), 40);
                    this.graphics.drawImage(this.buffImages[2], this.centerX - 60 + x + this.state.buffEffect[1] + ((this.state.actorState[0][4] == 2) ? -8 : ((this.state.actorState[0][4] == 3) ? 14 : -19)), this.centerY + 20 - lift + y + this.state.buffEffect[2] + ((this.state.actorState[0][4] == 2) ? 9 : ((this.state.actorState[0][4] == 3) ? 10 : 9)), 40);
                }
            }
        }
        if (this.state.itemEffect[0] != 99) {
            this.graphics.drawImage(this.itemImages[this.state.itemEffect[0]], this.centerX - 60 + x + this.state.itemEffect[1], this.centerY + 20 - lift + y + this.state.itemEffect[2], 40);
            // The same equipment codes add a second item image for timer values 2 and 4 of
            // sub-state 3.
            if ((GameData.equipment[30][0] == 11 || GameData.equipment[30][0] == 15 || GameData.equipment[30][0] == 17) && this.state.actorState[0][6] == 3 && (this.state.actorState[0][4] == 2 || this.state.actorState[0][4] == 4)) {
                this.graphics.drawImage(this.itemImages[this.state.itemEffect[0]], this.centerX - 60 + x + this.state.itemEffect[1] + ((this.state.actorState[0][4] == 2) ? -3 : -10), this.centerY + 20 - lift + y + this.state.itemEffect[2] + ((this.state.actorState[0][4] == 2) ? 13 : 12), 40);
            }
        }
        // Weapon layer by actor state actorState[0][0]: 2 is a basic swing whose side comes from
        // actorState[0][5] (3 to the left, 2 to the right), 3 and 4 draw the weapon effect at its
        // stored offsets, and 5 draws staged bursts from skill images 11, 12 and 13 for timer 1, 2
        // and 3.
        if (this.state.weaponEffect[0][0] != 99) {
            if (this.state.actorState[0][0] == 2) {
                // In attack mode 2 the swing depends on timer value 1 or 2; in other modes
                // attackHit chooses between the weapon alone and the weapon plus image 1 slightly
                // offset.
                if (this.state.attackMode == 2) {
                    if (this.state.actorState[0][5] == 3) {
                        if (this.state.actorState[0][4] == 1) {
                            this.graphics.drawImage(this.weaponImages[1], this.centerX - 60 + x - 24, this.centerY + 20 - lift + y + 2 + 6, 40);
                            this.graphics.drawImage(this.weaponImages[this.state.weaponEffect[0][0]], this.centerX - 60 + x - 24 - 12, this.centerY + 20 - lift + y + 6, 40);
                        }
                        else if (this.state.actorState[0][4] == 2) {
                            this.graphics.drawImage(this.weaponImages[this.state.weaponEffect[0][0]], this.centerX - 60 + x - 24, this.centerY + 20 - lift + y + 6, 40);
                        }
                    }
                    else if (this.state.actorState[0][5] == 2) {
                        if (this.state.actorState[0][4] == 1) {
                            this.graphics.drawImage(this.weaponImages[1], this.centerX - 60 + x - 24 + 17 + 12, this.centerY + 20 - lift + y + 2 + 6, 40);
                            this.graphics.drawImage(this.weaponImages[this.state.weaponEffect[0][0]], this.centerX - 60 + x - 24 + 12 + 17 + 7, this.centerY + 20 - lift + y + 6, 40);
                        }
                        else if (this.state.actorState[0][4] == 2) {
                            this.graphics.drawImage(this.weaponImages[this.state.weaponEffect[0][0]], this.centerX - 60 + x - 24 + 17 + 7, this.centerY + 20 - lift + y + 6, 40);
                        }
                    }
                }
                else if (this.state.actorState[0][5] == 3) {
                    if (this.state.attackHit) {
                        this.graphics.drawImage(this.weaponImages[this.state.weaponEffect[0][0]], this.centerX - 60 + x - 22, this.centerY + 20 - lift + y, 40);
                    }
                    else {
                        this.graphics.drawImage(this.weaponImages[1], this.centerX - 60 + x - 22, this.centerY + 20 - lift + y + 2, 40);
                        this.graphics.drawImage(this.weaponImages[this.state.weaponEffect[0][0]], this.centerX - 60 + x - 22 - 12, this.centerY + 20 - lift + y, 40);
                    }
                }
                else if (this.state.actorState[0][5] == 2) {
                    if (this.state.attackHit) {
                        this.graphics.drawImage(this.weaponImages[this.state.weaponEffect[0][0]], this.centerX - 60 + x - 22 + 17, this.centerY + 20 - lift + y, 40);
                    }
                    else {
                        this.graphics.drawImage(this.weaponImages[1], this.centerX - 60 + x - 22 + 5 + 17, this.centerY + 20 - lift + y + 2, 40);
                        this.graphics.drawImage(this.weaponImages[this.state.weaponEffect[0][0]], this.centerX - 60 + x - 22 + 12 + 17, this.centerY + 20 - lift + y, 40);
                    }
                }
            }
            else if (this.state.actorState[0][0] == 3) {
                if (this.state.weaponEffect[0][0] == 2 || this.state.weaponEffect[0][0] == 3) {
                    this.graphics.setColor(16777215);
                    this.graphics.fillRect(0, this.centerY + 8, this.screenWidth, 2);
                }
                // Weapon effects 20 to 22 come from the skill images and leave out y, so they do
                // not follow the figure's vertical offset.
                if (this.state.weaponEffect[0][0] == 20 || this.state.weaponEffect[0][0] == 21 || this.state.weaponEffect[0][0] == 22) {
                    this.graphics.drawImage(this.skillImages[this.state.weaponEffect[0][0]], this.centerX - 60 + x + this.state.weaponEffect[0][1], this.centerY + 20 - lift + this.state.weaponEffect[0][2], 40);
                }
                else {
                    this.graphics.drawImage(this.weaponImages[this.state.weaponEffect[0][0]], this.centerX - 60 + x + this.state.weaponEffect[0][1], this.centerY + 20 - lift + y + this.state.weaponEffect[0][2], 40);
                }
            }
            else if (this.state.actorState[0][0] == 4) {
                this.graphics.drawImage(this.skillImages[this.state.weaponEffect[0][0]], this.centerX - 60 + x + this.state.weaponEffect[0][1], this.centerY + 20 - lift + y + this.state.weaponEffect[0][2], 40);
            }
            else if (this.state.actorState[0][0] == 5) {
                if (this.state.actorState[0][4] == 1) {
                    this.drawClippedImage(this.skillImages[19], this.centerX - 60 - 34 + x, this.centerY + 20 - 50 - lift + y, 27, 13, 0, 13);
                    this.graphics.drawImage(this.skillImages[11], this.centerX - 60 + x, this.centerY + 20 - lift + y - 15 - 12, 40);
                    this.graphics.drawImage(this.skillImages[11], this.centerX - 60 + x + 5, this.centerY + 20 - lift + y - 15 - 6, 40);
                }
                else if (this.state.actorState[0][4] == 2) {
                    this.drawClippedImage(this.skillImages[19], this.centerX - 60 - 34 + x, this.centerY + 20 - 50 - lift + y, 27, 13, 0, 13);
                    this.graphics.drawImage(this.skillImages[12], this.centerX - 60 + x + 6, this.centerY + 20 - lift + y - 15 - 13, 40);
                    this.graphics.drawImage(this.skillImages[12], this.centerX - 60 + x + 6 - 5, this.centerY + 20 - lift + y - 15 - 13 - 8, 40);
                    this.graphics.drawImage(this.skillImages[12], this.centerX - 60 + x + 6 + 3, this.centerY + 20 - lift + y - 15 - 13 + 8, 40);
                }
                else if (this.state.actorState[0][4] == 3) {
                    this.graphics.drawImage(this.skillImages[13], this.centerX - 60 + x + 6 + 3, this.centerY + 20 - lift + y - 15 - 13 - 3, 40);
                    this.graphics.drawImage(this.skillImages[13], this.centerX - 60 + x + 6 - 5, this.centerY + 20 - lift + y - 15 - 13 - 8 - 3, 40);
                    this.graphics.drawImage(this.skillImages[13], this.centerX - 60 + x + 6 + 3 + 3, this.centerY + 20 - lift + y - 15 - 13 + 8, 40);
                }
            }
        }
        // Any nonzero effectActive draws the effect image at its stored position, which leaves out
        // x and y.
        if (this.state.effectActive[0] != 0) {
            this.graphics.drawImage(this.effectImages[this.state.effectState[0][0]], this.centerX - 60 + this.state.effectState[0][1] + this.state.effectState[0][3], this.centerY + 20 - lift + this.state.effectState[0][2], 40);
        }
        // Damage numbers for actor state 4 over timer 1 to 3 grow from size 0 to 2 and rise 10, 17
        // and 25 px above a point 34 px over the figure, right-aligned from x; when
        // criticalFlags[0] is 1, timers 1 and 2 add the banner and timer 1 also skill image 18.
        if (this.state.actorState[0][0] == 4 && this.state.actorState[0][4] < 4) {
            if (this.state.actorState[0][4] == 1) {
                if (this.state.criticalFlags[0] == 1) {
                    this.drawClippedImage(this.skillImages[19], this.centerX - 60 - 34 + x, this.centerY + 20 - 50 - lift + y, 27, 13, 0, 0);
                    this.graphics.drawImage(this.skillImages[18], this.centerX - 60 - 40 + x, this.centerY + 20 - 5 - lift + y, 36);
                }
                this.drawNumber(this.state.actorState[0][7], this.centerX - 60 - 13 + x, this.centerY + 20 - 34 - lift + y - 10, 0, 0);
            }
            else if (this.state.actorState[0][4] == 2) {
                if (this.state.criticalFlags[0] == 1) {
                    this.drawClippedImage(this.skillImages[19], this.centerX - 60 - 34 + x, this.centerY + 20 - 50 - lift + y, 27, 13, 0, 0);
                }
                this.drawNumber(this.state.actorState[0][7], this.centerX - 60 - 13 + x, this.centerY + 20 - 34 - lift + y - 10 - 7, 1, 0);
            }
            else if (this.state.actorState[0][4] == 3) {
                this.drawNumber(this.state.actorState[0][7], this.centerX - 60 - 13 + x, this.centerY + 20 - 34 - lift + y - 10 - 15, 2, 0);
            }
        }
        this.centerY -= SceneRenderer.shakeOffset;
    }
    
    /**
     * Draws one battle unit from a Sprite's attribute arrays: optional motion lines, type-specific
     * extra frames, the body frame, an HP bar, a skill effect and floating damage numbers.
     * Positions start 60 px left of and 20 px below the screen centre, add attrs[2], attrs[3], the
     * sprite offsets and the shared shakeOffset. A null sprite draws nothing.
     */
    void drawSprite(final Sprite sprite) {
        if (sprite != null) {
            // States 6 and 10 skip the body and its decorations but still get the HP bar, skill
            // effect and numbers below.
            if (sprite.attrs[0] != 6 && sprite.attrs[0] != 10) {
                // State 5 with effect 1 draws black motion lines, vertical ones for attrs[7] 1 and
                // horizontal ones for attrs[7] 2, except for the unit types listed in each test.
                if (sprite.attrs[0] == 5 && sprite.effect[0] == 1) {
                    if (sprite.attrs[7] == 1 && sprite.attrs[4] != 1 && sprite.attrs[4] != 2 && sprite.attrs[4] != 5 && sprite.attrs[4] != 10 && sprite.attrs[4] != 16 && sprite.attrs[4] != 19 && sprite.attrs[4] != 20 && sprite.attrs[4] != 21) {
                        this.graphics.setColor(0);
                        this.graphics.drawLine(this.centerX - 60 + sprite.attrs[2] + sprite.offsetX, this.centerY + 20 + sprite.attrs[3] + sprite.offsetY - 3 + SceneRenderer.shakeOffset, this.centerX - 60 + sprite.attrs[2] + sprite.offsetX, this.centerY + 20 + sprite.attrs[3] + sprite.offsetY + 20 + SceneRenderer.shakeOffset);
                        this.graphics.drawLine(this.centerX - 60 + sprite.attrs[2] + sprite.offsetX + 2, this.centerY + 20 + sprite.attrs[3] + sprite.offsetY - 4 + SceneRenderer.shakeOffset, this.centerX - 60 + sprite.attrs[2] + sprite.offsetX + 2, this.centerY + 20 + sprite.attrs[3] + sprite.offsetY + 30 + SceneRenderer.shakeOffset);
                        this.graphics.drawLine(this.centerX - 60 + sprite.attrs[2] + sprite.offsetX + 5, this.centerY + 20 + sprite.attrs[3] + sprite.offsetY - 20 + SceneRenderer.shakeOffset, this.centerX - 60 + sprite.attrs[2] + sprite.offsetX + 5, this.centerY + 20 + sprite.attrs[3] + sprite.offsetY + 6 + SceneRenderer.shakeOffset);
                        this.graphics.drawLine(this.centerX - 60 + sprite.attrs[2] + sprite.offsetX + 7, this.centerY + 20 + sprite.attrs[3] + sprite.offsetY - 25 + SceneRenderer.shakeOffset, this.centerX - 60 + sprite.attrs[2] + sprite.offsetX + 7, this.centerY + 20 + sprite.attrs[3] + sprite.offsetY + 10 + SceneRenderer.shakeOffset);
                        this.graphics.drawLine(this.centerX - 60 + sprite.attrs[2] + sprite.offsetX + 11, this.centerY + 20 + sprite.attrs[3] + sprite.offsetY - 8 + SceneRenderer.shakeOffset, this.centerX - 60 + sprite.attrs[2] + sprite.offsetX + 11, this.centerY + 20 + sprite.attrs[3] + sprite.offsetY + 25 + SceneRenderer.shakeOffset);
                        this.graphics.drawLine(this.centerX - 60 + sprite.attrs[2] + sprite.offsetX + 14, this.centerY + 20 + sprite.attrs[3] + sprite.offsetY - 3 + SceneRenderer.shakeOffset, this.centerX - 60 + sprite.attrs[2] + sprite.offsetX + 14, this.centerY + 20 + sprite.attrs[3] + sprite.offsetY + 30 + SceneRenderer.shakeOffset);
                        this.graphics.drawLine(this.centerX - 60 + sprite.attrs[2] + sprite.offsetX + 16, this.centerY + 20 + sprite.attrs[3] + sprite.offsetY - 15 + SceneRenderer.shakeOffset, this.centerX - 60 + sprite.attrs[2] + sprite.offsetX + 16, this.centerY + 20 + sprite.attrs[3] + sprite.offsetY + 17 + SceneRenderer.shakeOffset);
                        this.graphics.drawLine(this.centerX - 60 + sprite.attrs[2] + sprite.offsetX + 21, this.centerY + 20 + sprite.attrs[3] + sprite.offsetY - 3 + SceneRenderer.shakeOffset, this.centerX - 60 + sprite.attrs[2] + sprite.offsetX + 21, this.centerY + 20 + sprite.attrs[3] + sprite.offsetY + 30 + SceneRenderer.shakeOffset);
                        this.graphics.drawLine(this.centerX - 60 + sprite.attrs[2] + sprite.offsetX + 23, this.centerY + 20 + sprite.attrs[3] + sprite.offsetY - 10 + SceneRenderer.shakeOffset, this.centerX - 60 + sprite.attrs[2] + sprite.offsetX + 23, this.centerY + 20 + sprite.attrs[3] + sprite.offsetY + 22 + SceneRenderer.shakeOffset);
                        this.graphics.drawLine(this.centerX - 60 + sprite.attrs[2] + sprite.offsetX + 26, this.centerY + 20 + sprite.attrs[3] + sprite.offsetY - 12 + SceneRenderer.shakeOffset, this.centerX - 60 + sprite.attrs[2] + sprite.offsetX + 26, this.centerY + 20 + sprite.attrs[3] + sprite.offsetY + 10 + SceneRenderer.shakeOffset);
                    }
                    else if (sprite.attrs[7] == 2 && sprite.attrs[4] != 9 && sprite.attrs[4] != 13 && sprite.attrs[4] != 16 && sprite.attrs[4] != 18 && sprite.attrs[4] != 19 && sprite.attrs[4] != 20 && sprite.attrs[4] != 21) {
                        this.graphics.setColor(0);
                        this.graphics.drawLine(this.centerX - 60 + sprite.attrs[2] + sprite.offsetX - 5, this.centerY + 20 - 25 + sprite.attrs[3] + sprite.offsetY + SceneRenderer.shakeOffset, this.centerX - 60 + sprite.attrs[2] + sprite.offsetX + 15, this.centerY + 20 - 25 + sprite.attrs[3] + sprite.offsetY + SceneRenderer.shakeOffset);
                        this.graphics.drawLine(this.centerX - 60 + sprite.attrs[2] + sprite.offsetX - 7, this.centerY + 20 - 25 + sprite.attrs[3] + sprite.offsetY + 2 + SceneRenderer.shakeOffset, this.centerX - 60 + sprite.attrs[2] + sprite.offsetX + 20, this.centerY + 20 - 25 + sprite.attrs[3] + sprite.offsetY + 2 + SceneRenderer.shakeOffset);
                        this.graphics.drawLine(this.centerX - 60 + sprite.attrs[2] + sprite.offsetX - 20, this.centerY + 20 - 25 + sprite.attrs[3] + sprite.offsetY + 5 + SceneRenderer.shakeOffset, this.centerX - 60 + sprite.attrs[2] + sprite.offsetX + 10, this.centerY + 20 - 25 + sprite.attrs[3] + sprite.offsetY + 5 + SceneRenderer.shakeOffset);
                        this.graphics.drawLine(this.centerX - 60 + sprite.attrs[2] + sprite.offsetX - 40, this.centerY + 20 - 25 + sprite.attrs[3] + sprite.offsetY + 7 + SceneRenderer.shakeOffset, this.centerX - 60 + sprite.attrs[2] + sprite.offsetX, this.centerY + 20 - 25 + sprite.attrs[3] + sprite.offsetY + 7 + SceneRenderer.shakeOffset);
                        this.graphics.drawLine(this.centerX - 60 + sprite.attrs[2] + sprite.offsetX - 30, this.centerY + 20 - 25 + sprite.attrs[3] + sprite.offsetY + 11 + SceneRenderer.shakeOffset, this.centerX - 60 + sprite.attrs[2] + sprite.offsetX + 5, this.centerY + 20 - 25 + sprite.attrs[3] + sprite.offsetY + 11 + SceneRenderer.shakeOffset);
                        this.graphics.drawLine(this.centerX - 60 + sprite.attrs[2] + sprite.offsetX - 10, this.centerY + 20 - 25 + sprite.attrs[3] + sprite.offsetY + 14 + SceneRenderer.shakeOffset, this.centerX - 60 + sprite.attrs[2] + sprite.offsetX + 15, this.centerY + 20 - 25 + sprite.attrs[3] + sprite.offsetY + 14 + SceneRenderer.shakeOffset);
                        this.graphics.drawLine(this.centerX - 60 + sprite.attrs[2] + sprite.offsetX - 47, this.centerY + 20 - 25 + sprite.attrs[3] + sprite.offsetY + 16 + SceneRenderer.shakeOffset, this.centerX - 60 + sprite.attrs[2] + sprite.offsetX, this.centerY + 20 - 25 + sprite.attrs[3] + sprite.offsetY + 16 + SceneRenderer.shakeOffset);
                        this.graphics.drawLine(this.centerX - 60 + sprite.attrs[2] + sprite.offsetX - 33, this.centerY + 20 - 25 + sprite.attrs[3] + sprite.offsetY + 21 + SceneRenderer.shakeOffset, this.centerX - 60 + sprite.attrs[2] + sprite.offsetX + 5, this.centerY + 20 - 25 + sprite.attrs[3] + sprite.offsetY + 21 + SceneRenderer.shakeOffset);
                        this.graphics.drawLine(this.centerX - 60 + sprite.attrs[2] + sprite.offsetX - 15, this.centerY + 20 - 25 + sprite.attrs[3] + sprite.offsetY + 23 + SceneRenderer.shakeOffset, this.centerX - 60 + sprite.attrs[2] + sprite.offsetX + 20, this.centerY + 20 - 25 + sprite.attrs[3] + sprite.offsetY + 23 + SceneRenderer.shakeOffset);
                        this.graphics.drawLine(this.centerX - 60 + sprite.attrs[2] + sprite.offsetX - 5, this.centerY + 20 - 25 + sprite.attrs[3] + sprite.offsetY + 26 + SceneRenderer.shakeOffset, this.centerX - 60 + sprite.attrs[2] + sprite.offsetX + 10, this.centerY + 20 - 25 + sprite.attrs[3] + sprite.offsetY + 26 + SceneRenderer.shakeOffset);
                    }
                }
                // Types 2, 3 and 19 add frames from the sprite's own frame array before the body,
                // so the body covers them.
                switch (sprite.attrs[4]) {
                    case 2: {
                        if (sprite.attrs[0] == 3 && (sprite.attrs[5] == 2 || sprite.attrs[5] == 3)) {
                            this.graphics.drawImage(sprite.frames[4], this.centerX - 60 + 7 + sprite.attrs[2] + sprite.offsetX, this.centerY + 20 - 10 + sprite.attrs[3] + sprite.offsetY + 5 + SceneRenderer.shakeOffset, 36);
                        }
                        break;
                    }
                    case 3: {
                        if (sprite.attrs[0] == 3) {
                            if (sprite.attrs[5] == 2) {
                                this.graphics.drawImage(sprite.frames[4], this.centerX - 60 - 8 + sprite.attrs[2] + sprite.offsetX, this.centerY + 20 - 5 + sprite.attrs[3] + sprite.offsetY + 5 + SceneRenderer.shakeOffset, 36);
                                break;
                            }
                            if (sprite.attrs[5] == 3) {
                                this.graphics.drawImage(sprite.frames[4], this.centerX - 60 - 23 + sprite.attrs[2] + sprite.offsetX, this.centerY + 20 - 5 + sprite.attrs[3] + sprite.offsetY + 5 + SceneRenderer.shakeOffset, 36);
                                break;
                            }
                            if (sprite.attrs[5] == 4) {
                                this.graphics.drawImage(sprite.frames[5], this.centerX - 60 - 23 + sprite.attrs[2] + sprite.offsetX, this.centerY + 20 - 5 + sprite.attrs[3] + sprite.offsetY + 5 + SceneRenderer.shakeOffset, 36);
                            }
                        }
                        break;
                    }
                    case 19: {
                        this.graphics.drawImage(sprite.frames[8], this.centerX - 60 + 5 + sprite.attrs[2] + sprite.offsetX, this.centerY + 20 + SceneRenderer.shakeOffset, 36);
                        if (sprite.attrs[0] == 1) {
                            // For type 19 these frames leave out offsetX and offsetY, unlike the
                            // body.
                            this.graphics.drawImage(sprite.frames[0], this.centerX - 60 + 15 + sprite.attrs[2], this.centerY + 20 + sprite.attrs[3] + SceneRenderer.shakeOffset, 36);
                            this.graphics.drawImage(sprite.frames[0], this.centerX - 60 + 10 + sprite.attrs[2], this.centerY + 20 + sprite.attrs[3] + SceneRenderer.shakeOffset, 36);
                            break;
                        }
                        if (sprite.attrs[0] == 2) {
                            this.graphics.drawImage(sprite.frames[0], this.centerX - 60 + sprite.attrs[2], this.centerY + 20 + sprite.attrs[3] + SceneRenderer.shakeOffset, 36);
                            break;
                        }
                        if (sprite.attrs[0] == 3) {
                            if (sprite.attrs[5] == 2) {
                                this.graphics.drawImage(sprite.frames[6], this.centerX - 60 - 28 + sprite.attrs[2], this.centerY + 20 - 19 + sprite.attrs[3] + SceneRenderer.shakeOffset, 36);
                                break;
                            }
                            if (sprite.attrs[5] == 3) {
                                this.graphics.drawImage(sprite.frames[7], this.centerX - 60 - 6 + sprite.attrs[2], this.centerY + 20 - 27 + sprite.attrs[3] + SceneRenderer.shakeOffset, 36);
                            }
                        }
                        break;
                    }
                }
                // The body frame index is attrs[1], anchored bottom-left.
                this.graphics.drawImage(sprite.frames[sprite.attrs[1]], this.centerX - 60 + sprite.attrs[2] + sprite.offsetX, this.centerY + 20 + sprite.attrs[3] + sprite.offsetY + SceneRenderer.shakeOffset, 36);
            }
            // battleResult 100 hides the HP bar and numbers. The bar is 25 by 4 red with a gold
            // fill of 25*attrs[8]/attrs[12]: 30 of 120 gives 6 px, and attrs[12] must not be zero;
            // drawRect 24 by 3 covers 25 by 4 pixels, so the outline matches the bar.
            if (this.state.battleResult != 100) {
                this.graphics.setColor(16711680);
                this.graphics.fillRect(this.centerX - 60 + sprite.attrs[2], this.centerY + 20 + sprite.attrs[13] + SceneRenderer.shakeOffset, 25, 4);
                this.graphics.setColor(16767744);
                this.graphics.fillRect(this.centerX - 60 + sprite.attrs[2], this.centerY + 20 + sprite.attrs[13] + SceneRenderer.shakeOffset, 25 * sprite.attrs[8] / sprite.attrs[12], 4);
                this.graphics.setColor(16711680);
                this.graphics.drawRect(this.centerX - 60 + sprite.attrs[2], this.centerY + 20 + sprite.attrs[13] + SceneRenderer.shakeOffset, 24, 3);
            }
            // A skill effect is drawn while skillTimer is nonzero and the skill type is 6 or 7, at
            // positions from skillEffect that do not include the sprite's own x.
            if (sprite.skillTimer != 0 && (sprite.skillType == 6 || sprite.skillType == 7)) {
                this.graphics.drawImage(this.skillImages[sprite.skillEffect[0]], this.centerX - 60 + sprite.skillEffect[1] + sprite.skillEffect[3], this.centerY + 20 + sprite.skillEffect[2] + SceneRenderer.shakeOffset, 40);
            }
            // Numbers run right from x and rise with stage attrs[5]: stage 1 uses size 0, stage 2
            // size 1 7 px higher, and any other stage below 4, including 0 and negatives, size 2
            // 15 px higher. Critical hits add the banner on stages 1 and 2, and stage 1 also skill
            // image 18.
            if (this.state.battleResult != 100 && (sprite.attrs[0] == 5 || sprite.attrs[0] == 6) && sprite.attrs[5] < 4) {
                if (sprite.attrs[5] == 1) {
                    if (sprite.critical == 1) {
                        this.drawClippedImage(this.skillImages[19], this.centerX - 60 - 10 + sprite.attrs[2], this.centerY + 10 + sprite.attrs[13] + SceneRenderer.shakeOffset, 27, 13, 0, 0);
                        this.graphics.drawImage(this.skillImages[18], this.centerX - 60 - 20 + sprite.attrs[2] + sprite.offsetX, this.centerY + 20 + sprite.attrs[3] + sprite.offsetY + SceneRenderer.shakeOffset, 36);
                    }
                    this.drawNumber(sprite.attrs[11], this.centerX - 60 + sprite.attrs[2] + sprite.offsetX, this.centerY + 30 + sprite.attrs[13] - 10 + SceneRenderer.shakeOffset, 0, 1);
                }
                else {
                    if (sprite.attrs[5] == 2 && sprite.critical == 1) {
                        this.drawClippedImage(this.skillImages[19], this.centerX - 60 - 10 + sprite.attrs[2], this.centerY + 10 + sprite.attrs[13] + SceneRenderer.shakeOffset, 27, 13, 0, 0);
                    }
                    this.drawNumber(sprite.attrs[11], this.centerX - 60 + sprite.attrs[2] + sprite.offsetX, this.centerY + 30 + sprite.attrs[13] - 10 - ((sprite.attrs[5] == 2) ? 7 : 15) + SceneRenderer.shakeOffset, (sprite.attrs[5] == 2) ? 1 : 2, 1);
                }
            }
        }
    }
    
    /**
     * Result panel over the battle: when the bar images are loaded the battle frame is redrawn
     * underneath, then a 100 by 110 panel holds one row per joined member, 30 px apart. counter 0
     * is the reward view and counter 2 the loss view; other values leave the panel empty.
     */
    void drawBattleResults() {
        if (this.barImages[0] != null) {
            this.drawUnits();
        }
        this.drawPanel(100, 110, 0);
        if (this.state.counter == 0) {
            for (int i = 0; i < 3; ++i) {
                if (GameData.partyJoined[i] == 1) {
                    // Head picture is the top-left 18 by 22 region of headImage, 44 px left of
                    // centre.
                    this.drawClippedImage(this.headImage, this.centerX - 35 - 9, this.centerY - 40 + i * 30 - 4, 18, 22, 0, 0);
                    this.graphics.setColor(16777215);
                    this.graphics.drawString("\u9a6c\u9f99", this.centerX, this.centerY - 20 + i * 30 - 4, 33);
                    // Displayed level is level minus 10, floored at 0: level 13 shows 3 and level
                    // 7 shows 0.
                    int shownLevel = GameData.level[i] - 10;
                    if (shownLevel < 0) {
                        shownLevel = 0;
                    }
                    this.graphics.drawString("\u7b49\u7ea7: " + shownLevel, this.centerX, this.centerY + 2 + i * 30 - 4, 33);
                    // Same percentage formula as the party status bar, so level must be above zero
                    // here too.
                    final int percent = GameData.exp[i] * 100 / (10 * (GameData.level[i] * GameData.level[i]) + 2 * GameData.level[i]);
                    this.graphics.drawString("\u7ecf\u9a8c: " + percent + '/' + 100, this.centerX, this.centerY + 2 + 20 + i * 30 + 2 - 4, 33);
                    // A member flagged for level-up gets a blinking marker: while blinkOn it shows
                    // the 13 px tall top frame of selectorImage, otherwise the 12 px frame
                    // starting at row 13; this method only reads blinkOn.
                    if (this.state.levelUpFlags[i] == 1 && this.selectorImage != null) {
                        this.drawClippedImage(this.selectorImage, this.centerX - 35 - 9 - 6, this.centerY - 40 - 3 + i * 30, 30, this.state.blinkOn ? 13 : 12, 0, this.state.blinkOn ? 0 : 13);
                    }
                }
            }
            this.graphics.setColor(16777215);
            // Reward amount and suffix, top-left anchored in the panel's lower half, with the
            // confirm image below.
            this.graphics.drawString(this.state.rewardValue + "\u5165\u624b", this.centerX - 57 + 15 + 22, this.centerY - 2 + 32 - 4, 20);
            this.graphics.drawImage(this.confirmImage, this.centerX - 45, this.centerY + 48 - 9, 0);
        }
        else if (this.state.counter == 2) {
            for (int i = 0; i < 3; ++i) {
                if (GameData.partyJoined[i] == 1) {
                    this.drawClippedImage(this.headImage, this.centerX - 35 - 9, this.centerY - 40 + i * 30 - 4, 18, 22, 0, 0);
                    this.graphics.setColor(16777215);
                    this.graphics.drawString("\u9a6c\u9f99", this.centerX, this.centerY - 20 + i * 30 - 4, 33);
                    int shownLevel = GameData.level[i] - 10;
                    if (shownLevel < 0) {
                        shownLevel = 0;
                    }
                    this.graphics.drawString("\u7b49\u7ea7: " + shownLevel, this.centerX, this.centerY + 2 + i * 30 - 4, 33);
                    final int percent = GameData.exp[i] * 100 / (10 * (GameData.level[i] * GameData.level[i]) + 2 * GameData.level[i]);
                    this.graphics.drawString("\u7ecf\u9a8c: " + percent + '/' + 100, this.centerX, this.centerY + 2 + 20 + i * 30 + 2 - 4, 33);
                }
            }
            // rewardValue 0 prints a separate message, 99 prints 0 with the loss suffix, and any
            // other value prints itself with the suffix.
            if (this.state.rewardValue == 0) {
                this.graphics.setColor(16777215);
                this.graphics.drawString("\u7ecf\u9a8c\u6d88\u5931", this.centerX - 57 + 15 + 22, this.centerY - 2 + 32 - 4, 20);
            }
            else {
                this.graphics.setColor(16777215);
                if (this.state.rewardValue == 99) {
                    this.graphics.drawString("0\u635f\u5931", this.centerX - 57 + 15 + 22, this.centerY - 2 + 32 - 4, 20);
                }
                else {
                    this.graphics.drawString(this.state.rewardValue + "\u635f\u5931", this.centerX - 57 + 15 + 22, this.centerY - 2 + 32 - 4, 20);
                }
            }
            this.graphics.drawImage(this.confirmImage, this.centerX - 45, this.centerY + 48 - 9, 0);
        }
    }
    
    /**
     * Transition screen in three sub-states driven by counter. Sub-state 0 closes a black frame
     * inward 10 px per step from every edge: at counter 3 it is 30 px thick, and on a 240 px wide
     * screen the sides meet at counter 12.
     */
    void drawBorder() {
        if (this.state.subState == 0) {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, this.screenWidth, 10 * this.state.counter);
            this.graphics.fillRect(0, this.screenHeight - 10 * this.state.counter, this.screenWidth, 10 * this.state.counter);
            this.graphics.fillRect(0, 0, 10 * this.state.counter, this.screenHeight);
            this.graphics.fillRect(this.screenWidth - 10 * this.state.counter, 0, 10 * this.state.counter, this.screenHeight);
        }
        else if (this.state.subState == 1) {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            // Sub-state 1 slides two arrow images toward each other at 15 px per step, one from
            // each side, 16 px apart vertically.
            this.graphics.drawImage(this.arrowImages[0], this.state.counter * 15 - 5, this.centerY - 8 - 15, 17);
            this.graphics.drawImage(this.arrowImages[1], this.screenWidth - this.state.counter * 15 + 5, this.centerY + 8 - 15, 17);
        }
        else if (this.state.subState == 2) {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            // Sub-state 2 keeps them near the centre, bobbing by counter%3*2, that is 0, 2 and 4
            // px, with a third image below.
            this.graphics.drawImage(this.arrowImages[0], this.centerX - 5, this.centerY - 8 - 15 - this.state.counter % 3 * 2, 17);
            this.graphics.drawImage(this.arrowImages[1], this.centerX + 5, this.centerY + 8 - 15 - this.state.counter % 3 * 2, 17);
            this.graphics.drawImage(this.arrowImages[2], this.centerX, this.centerY + 8 + 10, 17);
        }
    }
    
    /**
     * Draws the absolute value with a digit strip per size: size 0 uses 7 by 9 glyphs from
     * numberImages[1], size 1 8 by 10 from numberImages[2], size 2 10 by 13 from numberImages[3].
     * Each digit sets a one-glyph clip and draws the whole strip shifted left by digit*width so
     * only that digit shows through.
     */
    void drawNumber(final int value, final int x, final int y, final int size, final int direction) {
        final String string = "" + Math.abs(value);
        // direction 0 draws right-aligned from x, otherwise left-aligned
        if (direction == 0) {
            // Digits go from the last one backwards, each one glyph further left: 305 at size 0
            // puts 5 at x, 0 at x-7 and 3 at x-14.
            for (int i = 0; i < string.length(); ++i) {
                final char digit = string.charAt(string.length() - 1 - i);
                if (size == 2) {
                    this.graphics.setClip(x - 10 * i, y, 10, 13);
                    this.graphics.drawImage(this.numberImages[1 + size], x - 10 * (digit - '0') - 10 * i, y, 20);
                }
                else {
                    this.graphics.setClip(x - (7 + size) * i, y, 7 + size, 9 + size);
                    this.graphics.drawImage(this.numberImages[1 + size], x - (7 + size) * (digit - '0') - (7 + size) * i, y, 20);
                }
            }
        }
        else {
            // Digits go from the first one, each one glyph further right of x.
            for (int i = 0; i < string.length(); ++i) {
                final char digit = string.charAt(i);
                if (size == 2) {
                    this.graphics.setClip(x + 10 * i, y, 10, 13);
                    this.graphics.drawImage(this.numberImages[1 + size], x - 10 * (digit - '0') + 10 * i, y, 20);
                }
                else {
                    this.graphics.setClip(x + (7 + size) * i, y, 7 + size, 9 + size);
                    this.graphics.drawImage(this.numberImages[1 + size], x - (7 + size) * (digit - '0') + (7 + size) * i, y, 20);
                }
            }
        }
        // The clip is reset to the full screen, so any clip a caller had set is lost.
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    }
    
    /**
     * Draws a width by height region of image from (srcX, srcY) with its top-left at (x, y),
     * shrinking the region so it does not run past the image's right or bottom edge: for a 27 by
     * 20 image, srcY 13 with height 13 becomes height 7.
     */
    void drawClippedImage(final Image image, final int x, final int y, final int width, final int height, final int srcX, final int srcY) {
        final int imageWidth = image.getWidth();
        final int imageHeight = image.getHeight();
        int clippedWidth = width;
        int clippedHeight = height;
        if (imageWidth < srcX + width) {
            clippedWidth = imageWidth - srcX;
        }
        if (imageHeight < srcY + height) {
            clippedHeight = imageHeight - srcY;
        }
        this.graphics.drawRegion(image, srcX, srcY, clippedWidth, clippedHeight, 0, x, y, 20);
    }
    
    /**
     * Centred 110 by 120 dialog window with a darker 24 px title strip, both outlined; callers
     * draw their title at centerY-56 inside that strip and their content box below it.
     */
    void drawWindow(final int style) {
        this.graphics.setColor(22766);
        this.graphics.fillRect(this.centerX - 55, this.centerY - 60, 110, 120);
        this.graphics.setColor(8798);
        this.graphics.fillRect(this.centerX - 55, this.centerY - 60, 110, 24);
        this.graphics.setColor(7190271);
        this.graphics.drawRect(this.centerX - 55, this.centerY - 60, 110, 120);
        this.graphics.drawRect(this.centerX - 55, this.centerY - 60, 110, 24);
    }
    
    /**
     * Dark box of the given size centred on the screen and moved down by offsetY, with a white
     * outline one pixel larger: 100 by 60 at offset 0 spans centerX-50 to centerX+50 and
     * centerY-30 to centerY+30.
     */
    void drawPanel(final int width, final int height, final int offsetY) {
        final int left = this.centerX - width / 2;
        final int top = this.centerY + offsetY - height / 2;
        this.graphics.setColor(3625);
        this.graphics.fillRect(left, top, width, height);
        this.graphics.setColor(16777215);
        this.graphics.drawRect(left, top, width, height);
    }
    
    /**
     * Like drawNumber but with the small strip numberImages[0]: glyphs sit 7 px apart in the strip
     * while digits are placed 6 px apart with a 7 px wide clip, so neighbouring digits overlap by
     * one column. direction 0 right-aligns from x, other values run right from x, and the clip is
     * reset to the full screen afterwards.
     */
    void drawSmallNumber(final int value, final int x, final int y, final int direction) {
        final String string = "" + Math.abs(value);
        if (direction == 0) {
            for (int i = 0; i < string.length(); ++i) {
                final char digit = string.charAt(string.length() - 1 - i);
                this.graphics.setClip(x - 6 * i, y, 7, 8);
                this.graphics.drawImage(this.numberImages[0], x - 7 * (digit - '0') - 6 * i, y, 20);
            }
        }
        else {
            for (int i = 0; i < string.length(); ++i) {
                final char digit = string.charAt(i);
                this.graphics.setClip(x + 6 * i, y, 7, 8);
                this.graphics.drawImage(this.numberImages[0], x - 7 * (digit - '0') + 6 * i, y, 20);
            }
        }
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    }
}
