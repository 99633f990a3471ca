/*
 * Draws each screen of the game onto the single Graphics taken from the GameView: the exit prompt,
 * loading bar, title and help pages, the tile map and minimap, the menus, the battle scene with
 * its units, bars and numbers, the result box and the screen transitions. Every draw method reads
 * live state from the GameView held in game and from the static fields of PlayerInfo, and a few
 * write counters back, such as walkFlag, roundCounter, roundLimit, unitStats[0][7] and each unit's
 * attrs[0]. Images sit in fields and arrays indexed directly by game state values, so those values
 * must stay within each array's length. Most battle coordinates are measured from centerX - 60 and
 * centerY + 20 and shifted by the static shakeOffset.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameRenderer {
    /**
     * The values 0 and 1 equal the two cases that drawExitPrompt handles for screenState.
     */
    static final int MODE_MAIN   = 0;
    static final int MODE_EXIT   = 1;

    // Exit prompt text and portal link
    String[] messages = {"确认退出", "http://go.i139.cn/gcomm1/portal/spchannel.do" +
            "?url=http://gamepie.i139.cn/wap/s.do?j=3channel"};
    /**
     * Chooses the layout in drawExitPrompt: 0 shows the prompt text with soft keys 0 and 1, 1
     * shows exitImage with soft keys 3 and 2, and any other value leaves only the black fill.
     */
    int screenState;
    /** Exit confirmation text image */
    Image exitImage;
    /** Soft-key label images */
    Image[] softKeyImages;
    /** Line height in pixels */
    public int lineHeight;
    /** Text font */
    public Font font;
    /** CJK character width */
    public int cjkCharWidth;
    /** Font loaded flag */
    int fontReady = 0;
    /**
     * Supplies the screen size, the Graphics, the resource loader and all game state read while
     * drawing; several draw methods also write counters back into it.
     */
    GameView game;
    /**
     * Assigned in the constructor from game.screenGraphics; every draw method and initFont use it,
     * so nothing may draw before construction finishes.
     */
    Graphics graphics;
    /**
     * Screen metrics are copied once in the constructor, so a later change to the GameView's size
     * is not seen here, while drawExitPrompt reads the GameView's values directly.
     */
    int screenWidth;
    int screenHeight;
    int centerX;
    /**
     * drawUnitSprite adds shakeOffset to centerY on entry and subtracts it on exit, so centerY is
     * shifted for the length of that call.
     */
    int centerY;
    /**
     * Slot 0 holds the small digit strip used by drawSmallNumber; slots 1 to 3 are picked by
     * drawNumber as 1 + digitSet.
     */
    Image[] numberSprites = new Image[4];
    /**
     * Drawn whole in drawBattleStats and as its 18x22 top-left region in drawBattleResult.
     */
    Image battleIcon;
    Image[] indicatorImages = new Image[3];
    Image commonBackground;
    Image spriteSheet;
    /**
     * Anchored bottom-left over the flat sky colour in drawBackground.
     */
    Image backdropImage;
    Image decorImage;
    /**
     * Indexed by game.battlePhase in drawTitleMenu, so that phase must lie in 0 to 4 whenever the
     * title is drawn.
     */
    Image[] backgrounds = new Image[5];
    /**
     * Three walk frames per heading, read as heroAnim + heading * 3; heading 2 with frame 1 reads
     * slot 7, so heading must stay in 0 to 3.
     */
    Image[] heroSprites = new Image[12];
    /**
     * Slot 0 marks map tile 21, slot 1 marks tile 45, and slot 2 replaces slot 1 in drawMap when
     * the current field's flag is set.
     */
    Image[] tileMarkers = new Image[3];
    /**
     * Layer 0 is indexed by tileFlags, layer 1 by tileEvents and layer 2 by tileNames, so each map
     * value must be below 66.
     */
    Image[][] mapTileSets = new Image[3][66];
    /**
     * Slots 0 and 1 are the ground rows, slot 2 the far backdrop and slot 3 a fixed strip in
     * drawBattleBackground; drawBattleResult treats a non-null slot 0 as the sign that battle
     * scenery is present.
     */
    Image[] battleTiles = new Image[4];
    Image[] unitSprites = new Image[25];
    Image[] faceSprites = new Image[7];
    Image[] effectSprites = new Image[8];
    /**
     * Indexed by unitSpriteSeq[0] in drawUnitSprite, which also uses fixed slots 0, 2 and 4 for
     * extra layers.
     */
    Image[] skillSprites = new Image[15];
    /**
     * Indexed by unitSpriteSeqB[0] in drawUnitSprite.
     */
    Image[] itemSprites = new Image[18];
    /**
     * Shared pool for unit overlays, shots and effects; slot 19 is a 27-pixel-wide sheet whose
     * rows at y 0 and y 13 are drawn separately, and slot 18 accompanies the row at y 0.
     */
    Image[] battleSprites = new Image[23];
    /**
     * Slots 0 and 1 slide in and slot 2 appears below them in drawTransition.
     */
    Image[] gameOverImages = new Image[3];
    /**
     * Holds two stacked frames cut by drawBattleResult: 13 rows from y 0 and 12 rows from y 13.
     */
    Image levelUpImage;
    Image titleImage;
    /**
     * Glyph strip read by drawNumberPair: each glyph is 6 pixels wide, digit d starts at x = 6 *
     * d, and the separator sits at x 60.
     */
    Image digitStrip;
    Image arrowIcon;
    Image nextButton;
    Image closeIcon;
    /**
     * Static and reset to 0 by drawBattleBackground on every battle frame; battle draws add it to
     * their y coordinates, so a non-zero value moves the whole scene vertically.
     */
    public static int shakeOffset = 0;
    public int frameCounter = 0;
    public int selectedIndex = 0;
    public int pendingAction = 0;
    public int pendingTarget = 0;

    /** Loads /image/logo/<name>.png; returns null if it is missing */
    public Image loadImage(String name) {
        // Any exception from createImage, such as a missing resource, is caught and turned into a
        // null return with a console line, so callers get null rather than an exception.
        try {
            // For name "02" the path is /image/logo/02.png.
            String path = "/image/logo/" + name + ".png";
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("load_Image:" + name + " don't exist!");
            return null;
        }
    }

    /** Load logo screen images */
    public void loadLogoImages() {
        // The exit image and four soft-key images are loaded together; drawExitPrompt uses slots 0
        // and 1 in state 0 and slots 3 and 2 in state 1.
        exitImage = loadImage("exit");
        softKeyImages = new Image[4];
        for (int i = 0; i < 4; i++) {
            // Names run from "00" to "03", so slot i holds the file whose name ends in digit i.
            softKeyImages[i] = loadImage("0" + i);
        }
    }

    /** Release logo images and reset the font flag */
    public void releaseImages() {
        // Both references are dropped together with the font flag, so the exit prompt cannot be
        // drawn again without first passing through initFont.
        exitImage = null;
        softKeyImages = null;
        // Clearing fontReady makes the next drawExitPrompt call initFont again, which reloads the
        // released images.
        fontReady = 0;
    }

    /** Initialize font */
    void initFont() {
        // The logo images are loaded together with the font, so releaseImages followed by the next
        // drawExitPrompt reloads both.
        loadLogoImages();
        // A small plain monospace system font; its height and glyph width feed the layout values
        // below.
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Setting the font on the shared Graphics makes it the font for later drawString calls on
        // that Graphics as well, not only for the exit prompt, until another font is set.
        graphics.setFont(font);
        // Two pixels of spacing are added to the font height; a 12-pixel font gives a lineHeight
        // of 14.
        lineHeight = font.getHeight() + 2;
        // Measured from one CJK ideograph so wide-character text can be sized per character.
        cjkCharWidth = font.stringWidth("\u56fd");
        // Set last, so if any earlier step throws, the flag stays 0 and drawExitPrompt runs the
        // whole initialisation again.
        fontReady = 1;
    }

    /** Draw the exit prompt screen for the current screen state */
    public void drawExitPrompt() {
        // The font and logo images are set up lazily on the first call and again after
        // releaseImages.
        if (fontReady == 0) {
            initFont();
        }
        // The whole screen is cleared to black before either layout, so the prompt never shows
        // content from an earlier frame.
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, game.screenWidth, game.screenHeight);

        switch (screenState) {
            case 0:
                graphics.setColor(0xFFFFFF);
                // The text top sits half a line above the centre: with halfHeight 104 and
                // lineHeight 14 the string starts at y 97 and is centred across the width.
                graphics.drawString(messages[0],
                        game.halfWidth,
                        game.halfHeight - lineHeight / 2,
                        Graphics.HCENTER | Graphics.TOP);
                // Soft-key images are anchored to the bottom-left and bottom-right corners, so
                // their size decides how far they reach inward.
                graphics.drawImage(softKeyImages[0], 0, game.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                graphics.drawImage(softKeyImages[1], game.screenWidth, game.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
                break;
            case 1:
                // exitImage is centred on both axes at the screen centre.
                graphics.drawImage(exitImage, game.halfWidth, game.halfHeight, Graphics.HCENTER | Graphics.VCENTER);
                graphics.drawImage(softKeyImages[3], 0, game.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                graphics.drawImage(softKeyImages[2], game.screenWidth, game.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
                break;
        }
    }

    /**
     * Screen metrics are cached first, then the common images are loaded through
     * game.resourceLoader, and only then is graphics taken; loadCommonImages draws nothing, so it
     * needs no Graphics yet.
     */
    public GameRenderer(GameView gameView) {
        game = gameView;
        screenWidth = game.screenWidth;
        screenHeight = game.screenHeight;
        centerX = game.halfWidth;
        centerY = game.halfHeight;
        loadCommonImages();
        graphics = game.screenGraphics;
        // Image 7 of the common set becomes the backdrop drawn behind the loading bar.
        commonBackground = game.resourceLoader.loadMpngImage("/image/common/common", 7);
    }

    public void loadCommonImages() {
        // All five images come from the same resource path and differ only in the index argument
        // passed to loadMpngImage; the index-to-field pairing here is what the draw methods rely
        // on.
        titleImage = game.resourceLoader.loadMpngImage("/image/common/common", 24);
        digitStrip = game.resourceLoader.loadMpngImage("/image/common/common", 12);
        nextButton = game.resourceLoader.loadMpngImage("/image/common/common", 16);
        closeIcon = game.resourceLoader.loadMpngImage("/image/common/common", 3);
        arrowIcon = game.resourceLoader.loadMpngImage("/image/common/common", 1);
    }

    /**
     * Draws a black screen, the backdrop image and a six-line shaded bar whose length grows 3
     * pixels per stateTimer step; stateTimer 10 gives a 30-pixel bar starting 71 pixels left of
     * the right edge.
     */
    public void drawProgressBar() {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // The backdrop's bottom edge lands at screenHeight - 15, three pixels above the first bar
        // line at screenHeight - 12.
        graphics.drawImage(commonBackground, screenWidth - 71, screenHeight - 12 - 3, Graphics.LEFT | Graphics.BOTTOM);
        graphics.setColor(0x0049FF);
        // Each line shares the same start and end x and has a colour of its own, stacked from
        // screenHeight - 12 down to screenHeight - 7 to give the bar its shading.
        graphics.drawLine(screenWidth - 71, screenHeight - 12, screenWidth - 71 + game.stateTimer * 3, screenHeight - 12);
        graphics.setColor(0xFFFFFF);
        graphics.drawLine(screenWidth - 71, screenHeight - 12 + 1, screenWidth - 71 + game.stateTimer * 3, screenHeight - 12 + 1);
        graphics.setColor(0xA9DCFF);
        graphics.drawLine(screenWidth - 71, screenHeight - 12 + 2, screenWidth - 71 + game.stateTimer * 3, screenHeight - 12 + 2);
        graphics.setColor(0x3576FF);
        graphics.drawLine(screenWidth - 71, screenHeight - 12 + 3, screenWidth - 71 + game.stateTimer * 3, screenHeight - 12 + 3);
        graphics.setColor(0x4C8AFF);
        graphics.drawLine(screenWidth - 71, screenHeight - 12 + 4, screenWidth - 71 + game.stateTimer * 3, screenHeight - 12 + 4);
        graphics.setColor(0x79B1FF);
        graphics.drawLine(screenWidth - 71, screenHeight - 12 + 5, screenWidth - 71 + game.stateTimer * 3, screenHeight - 12 + 5);
    }


    /**
     * Fills the screen with a flat colour, then places backdropImage at the bottom-left corner
     * over whatever part of the screen it spans.
     */
    void drawBackground() {
        graphics.setColor(0x6D92FF);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(backdropImage, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
    }

    void drawTitleMenu() {
        drawBackground();
        // Centred horizontally with its bottom edge 20 pixels above the screen bottom.
        graphics.drawImage(backgrounds[game.battlePhase], centerX, screenHeight - 20, Graphics.HCENTER | Graphics.BOTTOM);
    }

    void drawHelpPages() {
        // What lies behind the help panel depends on returnState: 19 redraws the map, 3 the title
        // backdrop, and any other value leaves the previous frame visible.
        if (game.returnState == 19) {
            drawMap();
        } else if (game.returnState == 3) {
            drawBackground();
        }
        // The panel has a 24-pixel header band; the title string at centerY - 56 falls inside that
        // band.
        drawPanel(1);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("游戏方法", centerX, centerY - 60 + 4, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(0xFFFFFF);
        // White 100x70 text area centred horizontally, from centerY - 30 to centerY + 40, outlined
        // in black.
        graphics.fillRect(centerX - 50, centerY - 30, 100, 70);
        graphics.setColor(0x000000);
        graphics.drawRect(centerX - 50, centerY - 30, 100, 70);
        graphics.setColor(0x000000);
        // Text lines start at centerY - 22 and step 20 pixels, so three lines fit the 70-pixel
        // area.
        int textY = centerY - 22;
        // battleSubPhase serves as the page number here, 0 to 5; any other value leaves the text
        // area empty while the counter still prints.
        if (game.battleSubPhase == 0) {
            graphics.drawString("<操作方法>", centerX, textY, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("-领域移动-", centerX, textY + 20, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("2,4,6,8 键", centerX, textY + 40, Graphics.HCENTER | Graphics.TOP);
        } else if (game.battleSubPhase == 1) {
            graphics.drawString("小地图:* 键", centerX, textY, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("菜单:左软键", centerX, textY + 20, Graphics.HCENTER | Graphics.TOP);
        } else if (game.battleSubPhase == 2) {
            graphics.drawString("-战斗-", centerX, textY, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("移动: 4,6 键", centerX, textY + 20, Graphics.HCENTER | Graphics.TOP);
        } else if (game.battleSubPhase == 3) {
            graphics.drawString("攻击:", centerX, textY, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("确认键,5键", centerX, textY + 20, Graphics.HCENTER | Graphics.TOP);
        } else if (game.battleSubPhase == 4) {
            graphics.drawString("<马龙 连击>", centerX, textY, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("确认+确认+", centerX, textY + 20, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("确认+确认", centerX, textY + 40, Graphics.HCENTER | Graphics.TOP);
        } else if (game.battleSubPhase == 5) {
            graphics.drawString("<马龙 连击>", centerX, textY, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("+上+前", centerX, textY + 20, Graphics.HCENTER | Graphics.TOP);
        }
        graphics.setColor(0xFFFFFF);
        // Page counter; battleSubPhase 2 prints "(3/6)".
        graphics.drawString("(" + (game.battleSubPhase + 1) + "/" + 6 + ")", centerX, centerY + 40, Graphics.HCENTER | Graphics.TOP);
        // arrowIcon is anchored by its top-left corner (anchor 0) just right of centre.
        graphics.drawImage(arrowIcon, centerX + 20, centerY + 45, 0);
    }

    void drawAboutScreen() {
        // Same backdrop rule as drawHelpPages, tested in the other order; only one of the two
        // values can match.
        if (game.returnState == 3) {
            drawBackground();
        } else if (game.returnState == 19) {
            drawMap();
        }
        drawPanel(1);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("关于", centerX, centerY - 60 + 4, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(centerX - 50, centerY - 30, 100, 70);
        graphics.setColor(0x000000);
        graphics.drawRect(centerX - 50, centerY - 30, 100, 70);
        int textY = centerY - 22;
        // Pages 0 to 9 are tested with separate if statements, but since battleSubPhase holds one
        // value, at most one block draws.
        if (game.battleSubPhase == 0) {
            graphics.setColor(0x000000);
            graphics.drawString("发行商", centerX, textY, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("示例出版网络", centerX, textY + 20, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("传媒集团", centerX, textY + 40, Graphics.HCENTER | Graphics.TOP);
        }
        if (game.battleSubPhase == 1) {
            graphics.setColor(0x000000);
            graphics.drawString("简称：", centerX, textY, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("示例出版", centerX, textY + 20, Graphics.HCENTER | Graphics.TOP);
        }
        if (game.battleSubPhase == 2) {
            graphics.setColor(0x000000);
            graphics.drawString("客服电话：", centerX, textY, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("400-5550100", centerX, textY + 20, Graphics.HCENTER | Graphics.TOP);
        }
        if (game.battleSubPhase == 3) {
            graphics.setColor(0x000000);
            graphics.drawString("客服EMAIL:", centerX, textY, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("cs@publisher.example", centerX, textY + 20, Graphics.HCENTER | Graphics.TOP);
        }
        if (game.battleSubPhase == 4) {
            graphics.setColor(0x000000);
            graphics.drawString("客服邮箱：", centerX, textY, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("game@", centerX, textY + 20, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("www.publisher.example", centerX, textY + 40, Graphics.HCENTER | Graphics.TOP);
        }
        if (game.battleSubPhase == 5) {
            graphics.setColor(0x000000);
            graphics.drawString("开发商:样例", centerX, textY, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("星辰工作室", centerX, textY + 20, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("团队", centerX, textY + 40, Graphics.HCENTER | Graphics.TOP);
        }
        if (game.battleSubPhase == 6) {
            graphics.setColor(0x000000);
            graphics.drawString("【样例", centerX, textY, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("星辰工作室", centerX, textY + 20, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("团队】", centerX, textY + 40, Graphics.HCENTER | Graphics.TOP);
        }
        if (game.battleSubPhase == 7) {
            graphics.setColor(0x000000);
            graphics.drawString("客服邮箱：", centerX, textY, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("game@studio", centerX, textY + 20, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString(".example ", centerX, textY + 40, Graphics.HCENTER | Graphics.TOP);
        }
        if (game.battleSubPhase == 8) {
            graphics.setColor(0x000000);
            graphics.drawString("客服电话：", centerX, textY, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("000-555 ", centerX, textY + 20, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("0100 ", centerX, textY + 40, Graphics.HCENTER | Graphics.TOP);
        }
        if (game.battleSubPhase == 9) {
            graphics.setColor(0x000000);
            graphics.drawString("网址：", centerX, textY, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("www.studio ", centerX, textY + 20, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString(".example ", centerX, textY + 40, Graphics.HCENTER | Graphics.TOP);
        }
        graphics.setColor(0xFFFFFF);
        // Counter for ten pages; battleSubPhase 9 prints "(10/10)".
        graphics.drawString("(" + (game.battleSubPhase + 1) + "/" + 10 + ")", centerX, centerY + 40, Graphics.HCENTER | Graphics.TOP);
        graphics.drawImage(arrowIcon, centerX + 25, centerY + 45, 0);
    }

    void drawMap() {
        // heroAnim picks the walk frame from stepCounter: 1 gives frame 1, 3 gives frame 2, and
        // any other value frame 0.
        int heroAnim = 0;
        if (game.stepCounter == 1) {
            heroAnim = 1;
        } else if (game.stepCounter == 3) {
            heroAnim = 2;
        }
        // Three full passes over the visible window fix the draw order: ground and event tiles
        // first, then markers and the hero, then names and animated sprites on top. The window is
        // maxCellX by maxCellY cells starting at PlayerInfo.cameraX and cameraY, which must keep
        // row + cameraY and col + cameraX inside the map arrays.
        for (int row = 0; row < game.maxCellY; row++) {
            for (int col = 0; col < game.maxCellX; col++) {
                // Cell centre x is centerX - 16 * tilesAcross + 16 * col + pendingDx * 8: with
                // tilesAcross 7, col 3 and pendingDx 1 it is centerX - 112 + 48 + 8 = centerX -
                // 56. pendingDx and pendingDy shift the whole map by half a 16-pixel tile per
                // step. The ground layer is drawn for every cell, including value 0, so
                // mapTileSets[0][0] must hold an image.
                graphics.drawImage(mapTileSets[0][game.tileFlags[row + PlayerInfo.cameraY][col + PlayerInfo.cameraX]],
                        centerX - 16 * game.tilesAcross + 16 * col + game.pendingDx * 8,
                        centerY - 16 * game.tilesDown + 16 * row + game.pendingDy * 8,
                        Graphics.HCENTER | Graphics.VCENTER);
                // The event layer is drawn only for non-zero entries, so value 0 means an empty
                // overlay.
                if (game.tileEvents[row + PlayerInfo.cameraY][col + PlayerInfo.cameraX] != 0) {
                    graphics.drawImage(mapTileSets[1][game.tileEvents[row + PlayerInfo.cameraY][col + PlayerInfo.cameraX]],
                            centerX - 16 * game.tilesAcross + 16 * col + game.pendingDx * 8,
                            centerY - 16 * game.tilesDown + 16 * row + game.pendingDy * 8,
                            Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
        for (int row = 0; row < game.maxCellY; row++) {
            for (int col = 0; col < game.maxCellX; col++) {
                // Only tile values 1 to 50 can carry a marker, and inside that range only 45 and
                // 21 draw one.
                if (game.tileGrid[row + PlayerInfo.cameraY][col + PlayerInfo.cameraX] > 0
                        && game.tileGrid[row + PlayerInfo.cameraY][col + PlayerInfo.cameraX] <= 50) {
                    // Tile 45 shows marker 2 when PlayerInfo.flags[30 + nowField] is 1 and marker
                    // 1 otherwise; nowField 4 reads flag 34.
                    if (game.tileGrid[row + PlayerInfo.cameraY][col + PlayerInfo.cameraX] == 45
                            && PlayerInfo.flags[30 + PlayerInfo.nowField] == 1) {
                        // Markers are bottom-anchored 3 pixels below the cell centre, so they
                        // stand up out of the cell.
                        graphics.drawImage(tileMarkers[2],
                                centerX - 16 * game.tilesAcross + 16 * col + game.pendingDx * 8,
                                centerY + 3 - 16 * game.tilesDown + 16 * row + game.pendingDy * 8,
                                Graphics.HCENTER | Graphics.BOTTOM);
                    } else if (game.tileGrid[row + PlayerInfo.cameraY][col + PlayerInfo.cameraX] == 45) {
                        graphics.drawImage(tileMarkers[1],
                                centerX - 16 * game.tilesAcross + 16 * col + game.pendingDx * 8,
                                centerY + 3 - 16 * game.tilesDown + 16 * row + game.pendingDy * 8,
                                Graphics.HCENTER | Graphics.BOTTOM);
                    } else if (game.tileGrid[row + PlayerInfo.cameraY][col + PlayerInfo.cameraX] == 21) {
                        graphics.drawImage(tileMarkers[0],
                                centerX - 16 * game.tilesAcross + 16 * col + game.pendingDx * 8,
                                centerY + 3 - 16 * game.tilesDown + 16 * row + game.pendingDy * 8,
                                Graphics.HCENTER | Graphics.BOTTOM);
                    }
                }
                // The hero is drawn when the scan reaches the player's cell, so marker cells in
                // later rows of this pass paint over it, giving row-based depth. Its position is
                // the screen centre plus scrollOffset * 8, not the cell position.
                if (row + PlayerInfo.cameraY == PlayerInfo.playerY && col + PlayerInfo.cameraX == PlayerInfo.playerX) {
                    graphics.drawImage(heroSprites[heroAnim + game.heading * 3],
                            centerX + PlayerInfo.scrollOffsetX * 8,
                            centerY + 5 + PlayerInfo.scrollOffsetY * 8,
                            Graphics.HCENTER | Graphics.BOTTOM);
                }
            }
        }
        for (int row = 0; row < game.maxCellY; row++) {
            for (int col = 0; col < game.maxCellX; col++) {
                if (game.tileNames[row + PlayerInfo.cameraY][col + PlayerInfo.cameraX] != 0) {
                    graphics.drawImage(mapTileSets[2][game.tileNames[row + PlayerInfo.cameraY][col + PlayerInfo.cameraX]],
                            centerX - 16 * game.tilesAcross + 16 * col + game.pendingDx * 8,
                            centerY - 16 * game.tilesDown + 16 * row + game.pendingDy * 8,
                            Graphics.HCENTER | Graphics.VCENTER);
                }
                // tileGrid values 51 to 54 draw a 9x9 cell of spriteSheet taken at source x
                // (tileType - 51) * 9, i.e. 0, 9, 18 or 27, moved 3 pixels per animTick: 51 moves
                // right, 52 down, 53 left and 54 up from its start point in the cell.
                byte tileType = game.tileGrid[row + PlayerInfo.cameraY][col + PlayerInfo.cameraX];
                // The animated sprite appears only when game.isPassableTile accepts the tile
                // value.
                if (game.isPassableTile(tileType)) {
                    if (tileType == 51) {
                        drawImageRegion(spriteSheet,
                                centerX - 8 + game.animTick * 3 - 16 * game.tilesAcross + 16 * col + game.pendingDx * 8,
                                centerY - 12 - 16 * game.tilesDown + 16 * row + game.pendingDy * 8,
                                9, 9, (tileType - 51) * 9, 0);
                    } else if (tileType == 52) {
                        drawImageRegion(spriteSheet,
                                centerX - 4 - 16 * game.tilesAcross + 16 * col + game.pendingDx * 8,
                                centerY - 16 + game.animTick * 3 - 16 * game.tilesDown + 16 * row + game.pendingDy * 8,
                                9, 9, (tileType - 51) * 9, 0);
                    } else if (tileType == 53) {
                        drawImageRegion(spriteSheet,
                                centerX + 8 - 9 - game.animTick * 3 - 16 * game.tilesAcross + 16 * col + game.pendingDx * 8,
                                centerY - 12 - 16 * game.tilesDown + 16 * row + game.pendingDy * 8,
                                9, 9, (tileType - 51) * 9, 0);
                    } else if (tileType == 54) {
                        drawImageRegion(spriteSheet,
                                centerX - 4 - 16 * game.tilesAcross + 16 * col + game.pendingDx * 8,
                                centerY - 9 - game.animTick * 3 - 16 * game.tilesDown + 16 * row + game.pendingDy * 8,
                                9, 9, (tileType - 51) * 9, 0);
                    }
                }
            }
        }
    }

    /**
     * Same three layers as drawMap with fewer features: ground value 0 is skipped, tile 45 always
     * uses marker 1, no animated sprites are drawn, and the hero is drawn once after all layers.
     */
    void drawMapSimple() {
        for (int row = 0; row < game.maxCellY; row++) {
            for (int col = 0; col < game.maxCellX; col++) {
                if (game.tileFlags[row + PlayerInfo.cameraY][col + PlayerInfo.cameraX] != 0) {
                    graphics.drawImage(mapTileSets[0][game.tileFlags[row + PlayerInfo.cameraY][col + PlayerInfo.cameraX]],
                            centerX - 16 * game.tilesAcross + 16 * col + game.pendingDx * 8,
                            centerY - 16 * game.tilesDown + 16 * row + game.pendingDy * 8,
                            Graphics.HCENTER | Graphics.VCENTER);
                }
                if (game.tileEvents[row + PlayerInfo.cameraY][col + PlayerInfo.cameraX] != 0) {
                    graphics.drawImage(mapTileSets[1][game.tileEvents[row + PlayerInfo.cameraY][col + PlayerInfo.cameraX]],
                            centerX - 16 * game.tilesAcross + 16 * col + game.pendingDx * 8,
                            centerY - 16 * game.tilesDown + 16 * row + game.pendingDy * 8,
                            Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
        for (int row = 0; row < game.maxCellY; row++) {
            for (int col = 0; col < game.maxCellX; col++) {
                if (game.tileGrid[row + PlayerInfo.cameraY][col + PlayerInfo.cameraX] > 0
                        && game.tileGrid[row + PlayerInfo.cameraY][col + PlayerInfo.cameraX] <= 50) {
                    if (game.tileGrid[row + PlayerInfo.cameraY][col + PlayerInfo.cameraX] == 45) {
                        graphics.drawImage(tileMarkers[1],
                                centerX - 16 * game.tilesAcross + 16 * col + game.pendingDx * 8,
                                centerY + 3 - 16 * game.tilesDown + 16 * row + game.pendingDy * 8,
                                Graphics.HCENTER | Graphics.BOTTOM);
                    } else if (game.tileGrid[row + PlayerInfo.cameraY][col + PlayerInfo.cameraX] == 21) {
                        graphics.drawImage(tileMarkers[0],
                                centerX - 16 * game.tilesAcross + 16 * col + game.pendingDx * 8,
                                centerY + 3 - 16 * game.tilesDown + 16 * row + game.pendingDy * 8,
                                Graphics.HCENTER | Graphics.BOTTOM);
                    }
                }
            }
        }
        for (int row = 0; row < game.maxCellY; row++) {
            for (int col = 0; col < game.maxCellX; col++) {
                if (game.tileNames[row + PlayerInfo.cameraY][col + PlayerInfo.cameraX] != 0) {
                    graphics.drawImage(mapTileSets[2][game.tileNames[row + PlayerInfo.cameraY][col + PlayerInfo.cameraX]],
                            centerX - 16 * game.tilesAcross + 16 * col + game.pendingDx * 8,
                            centerY - 16 * game.tilesDown + 16 * row + game.pendingDy * 8,
                            Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
        // Only field 3 draws the hero here; on other fields this method shows the map with no
        // player sprite.
        switch (PlayerInfo.nowField) {
            case 3: {
                int heroAnim = 0;
                if (game.stepCounter == 1) {
                    heroAnim = 1;
                } else if (game.stepCounter == 3) {
                    heroAnim = 2;
                }
                graphics.drawImage(heroSprites[heroAnim + game.heading * 3],
                        centerX + PlayerInfo.scrollOffsetX * 8,
                        centerY + 5 + PlayerInfo.scrollOffsetY * 8,
                        Graphics.HCENTER | Graphics.BOTTOM);
                break;
            }
        }
    }

    void drawItemObtained() {
        // The map is redrawn underneath so the 100x60 box appears over the current map view.
        drawMap();
        drawBox(100, 60, 0);
        // Text appears only in battlePhase 0; the next button is drawn in every phase, its bottom
        // at centerY + 25 inside the box.
        if (game.battlePhase == 0) {
            graphics.setColor(0xFFFFFF);
            graphics.drawString("获得物品", centerX, centerY - 20, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("1000钱", centerX, centerY, Graphics.HCENTER | Graphics.TOP);
        }
        graphics.drawImage(nextButton, centerX - 45, centerY + 25, Graphics.LEFT | Graphics.BOTTOM);
    }

    /**
     * Produces the same picture as drawProgressBar: the backdrop plus a six-line bar 3 pixels long
     * per stateTimer step.
     */
    void drawLoadingScreen() {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(commonBackground, screenWidth - 71, screenHeight - 12 - 3, Graphics.LEFT | Graphics.BOTTOM);
        graphics.setColor(0x0049FF);
        graphics.drawLine(screenWidth - 71, screenHeight - 12, screenWidth - 71 + game.stateTimer * 3, screenHeight - 12);
        graphics.setColor(0xFFFFFF);
        graphics.drawLine(screenWidth - 71, screenHeight - 12 + 1, screenWidth - 71 + game.stateTimer * 3, screenHeight - 12 + 1);
        graphics.setColor(0xA9DCFF);
        graphics.drawLine(screenWidth - 71, screenHeight - 12 + 2, screenWidth - 71 + game.stateTimer * 3, screenHeight - 12 + 2);
        graphics.setColor(0x3576FF);
        graphics.drawLine(screenWidth - 71, screenHeight - 12 + 3, screenWidth - 71 + game.stateTimer * 3, screenHeight - 12 + 3);
        graphics.setColor(0x4C8AFF);
        graphics.drawLine(screenWidth - 71, screenHeight - 12 + 4, screenWidth - 71 + game.stateTimer * 3, screenHeight - 12 + 4);
        graphics.setColor(0x79B1FF);
        graphics.drawLine(screenWidth - 71, screenHeight - 12 + 5, screenWidth - 71 + game.stateTimer * 3, screenHeight - 12 + 5);
    }

    void drawMinimap() {
        // The map is drawn first so the minimap panel sits on top of the current view.
        drawMap();
        graphics.setColor(0x000000);
        // The panel covers 80x100 pixels from centerX - 40, centerY - 42; each map cell takes 2x2
        // pixels, so 40 columns by 50 rows fill it and larger maps draw past its edges.
        graphics.fillRect(centerX - 40, centerY - 50 + 8, 80, 100);
        graphics.setColor(0xC0C0C0);
        graphics.drawRect(centerX - 41, centerY - 51 + 8, 81, 101);
        // With playerCount equal to 1 only the empty framed panel is shown.
        if (game.playerCount != 1) {
            for (int row = 0; row < game.mapRows; row++) {
                for (int col = 0; col < game.mapColumns; col++) {
                    // Cells whose event value is 0 are painted dark grey as the base of the
                    // minimap.
                    if (game.tileEvents[row][col] == 0) {
                        graphics.setColor(0x494955);
                        graphics.fillRect(centerX - 40 + col * 2, centerY - 50 + 8 + row * 2, 2, 2);
                    }
                    // Passable tiles valued 81 to 90 appear as white dots.
                    if (game.isPassableTile(game.tileGrid[row][col]) && game.tileGrid[row][col] >= 81 && game.tileGrid[row][col] < 91) {
                        graphics.setColor(0xFFFFFF);
                        graphics.fillRect(centerX - 40 + col * 2, centerY - 50 + 8 + row * 2, 2, 2);
                    }
                    // Tiles 101 to 104 each get their own colour and a plus shape made of four
                    // overlapping 2x2 squares: centre, one pixel left, one right and one up.
                    if (game.tileGrid[row][col] >= 101 && game.tileGrid[row][col] <= 104) {
                        if (game.tileGrid[row][col] == 101) {
                            graphics.setColor(0x00FF00);
                        } else if (game.tileGrid[row][col] == 102) {
                            graphics.setColor(0xFFFF00);
                        } else if (game.tileGrid[row][col] == 103) {
                            graphics.setColor(0x00FFFF);
                        } else if (game.tileGrid[row][col] == 104) {
                            graphics.setColor(0xFF49FF);
                        }
                        graphics.fillRect(centerX - 40 + col * 2, centerY - 50 + 8 + row * 2, 2, 2);
                        graphics.fillRect(centerX - 40 - 1 + col * 2, centerY - 50 + 8 + row * 2, 2, 2);
                        graphics.fillRect(centerX - 40 + 1 + col * 2, centerY - 50 + 8 + row * 2, 2, 2);
                        graphics.fillRect(centerX - 40 + col * 2, centerY - 50 + 8 - 1 + row * 2, 2, 2);
                    }
                    // On field 9, tile 4 gets a yellow plus; in every other case tile 45 gets a
                    // single gold dot.
                    if (PlayerInfo.nowField == 9 && game.tileGrid[row][col] == 4) {
                        graphics.setColor(0xFFFF00);
                        graphics.fillRect(centerX - 40 + col * 2, centerY - 50 + 8 + row * 2, 2, 2);
                        graphics.fillRect(centerX - 40 - 1 + col * 2, centerY - 50 + 8 + row * 2, 2, 2);
                        graphics.fillRect(centerX - 40 + 1 + col * 2, centerY - 50 + 8 + row * 2, 2, 2);
                        graphics.fillRect(centerX - 40 + col * 2, centerY - 50 + 8 - 1 + row * 2, 2, 2);
                    } else if (game.tileGrid[row][col] == 45) {
                        graphics.setColor(0xFFDB00);
                        graphics.fillRect(centerX - 40 + col * 2, centerY - 50 + 8 + row * 2, 2, 2);
                    }
                    // walkFlag is flipped every time the player cell is drawn, so the marker
                    // alternates red and gold on successive frames; drawBattleResult reads the
                    // same flag for its level-up blink. The marker is two 4x2 bars, at the cell
                    // row and two pixels above it.
                    if (PlayerInfo.playerX == col && PlayerInfo.playerY == row) {
                        // Player marker blinks between two colours
                        if (game.walkFlag) {
                            game.walkFlag = false;
                            graphics.setColor(0xFF0000);
                        } else {
                            game.walkFlag = true;
                            graphics.setColor(0xFFDB00);
                        }
                        graphics.fillRect(centerX - 40 - 2 + col * 2, centerY - 50 + 8 + row * 2, 4, 2);
                        graphics.fillRect(centerX - 40 - 2 + col * 2, centerY - 50 - 2 + 8 + row * 2, 4, 2);
                    }
                }
            }
        }
    }

    void drawGameMenu() {
        drawMap();
        drawPanel(1);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("游戏菜单", centerX, centerY - 60 + 4, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(centerX - 50, centerY - 30, 100, 70);
        graphics.setColor(0x000000);
        graphics.drawRect(centerX - 50, centerY - 30, 100, 70);
        // In battlePhase 1 a 90x20 highlight is drawn behind menu row battleSubPhase; row 1 starts
        // at centerY - 5 and spans the second label at centerY - 2.
        if (game.battlePhase == 1) {
            graphics.setColor(0x6DB6FF);
            graphics.fillRect(centerX - 50 + 5, centerY - 30 + 20 * game.battleSubPhase + 5, 90, 20);
        }
        graphics.setColor(0x000000);
        // The three labels sit 20 pixels apart to line up with the highlight rows, so
        // battleSubPhase 0 to 2 selects them.
        graphics.drawString("游戏方法", centerX, centerY - 22, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("游戏关于", centerX, centerY - 22 + 20, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("主菜单", centerX, centerY - 22 + 40, Graphics.HCENTER | Graphics.TOP);
        graphics.drawImage(arrowIcon, centerX + 20, centerY + 45, 0);
    }

    void drawExitConfirm() {
        drawMap();
        drawPanel(1);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("退出", centerX, centerY - 60 + 4, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(centerX - 50, centerY - 30, 100, 70);
        graphics.setColor(0x000000);
        graphics.drawRect(centerX - 50, centerY - 30, 100, 70);
        graphics.setColor(0x000000);
        graphics.drawString("要返回", centerX, centerY - 22, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("主菜单吗？", centerX, centerY - 22 + 20, Graphics.HCENTER | Graphics.TOP);
        // nextButton on the left and arrowIcon on the right, both anchored by their top-left
        // corner at centerY + 45.
        graphics.drawImage(nextButton, centerX - 45, centerY + 45, 0);
        graphics.drawImage(arrowIcon, centerX + 20, centerY + 45, 0);
    }

    void drawBattleBackground() {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Reset on every battle frame before units are drawn, so everything drawn after this call
        // starts with no shake unless shakeOffset is set again in between.
        shakeOffset = 0;
        // The scenery is skipped, leaving only the black fill, when unitStats[2][0] is 3,
        // unitStats[2][6] is 5 and unitStats[2][4] is 2 to 4, or when unitStats[0][0] is 3,
        // unitStats[0][6] is 8 and unitSprites[0][0] is 4 to 6.
        if (game.unitStats[2][0] == 3 && game.unitStats[2][6] == 5 && (game.unitStats[2][4] == 2 || game.unitStats[2][4] == 3
                || game.unitStats[2][4] == 4) || game.unitStats[0][0] == 3 && game.unitStats[0][6] == 8 && (game.unitSprites[0][0] == 4
                || game.unitSprites[0][0] == 5 || game.unitSprites[0][0] == 6)) {
        } else {
            int groundX = 0;
            int backdropX = 0;
            // Only fields 3, 4 and 5 get battle scenery; any other field keeps the plain black
            // screen.
            switch (PlayerInfo.nowField) {
                case 3:
                case 4:
                case 5:
                    // Ground tiles scroll with battleScroll modulo 16. For example, a scroll of 37
                    // gives 37 - 32 = 5, so the first tile sits 5 - 8 = 3 pixels left of its base.
                    groundX = centerX - 16 * game.tilesAcross + game.battleScroll - game.battleScroll / 16 * 16 - 8;
                    // The far backdrop scrolls at a third of the speed and wraps every 67 pixels.
                    // For example, a scroll of 300 gives 100, which wraps to 33.
                    backdropX = centerX - 67 * (game.tilesAcross / 2) + game.battleScroll / 3 - game.battleScroll / 3 / (67) * 67;
                    graphics.setColor(0x000000);
                    // Clears the area above the ground line at centerY + 8 before the backdrop is
                    // drawn into it.
                    graphics.fillRect(0, 0, screenWidth, centerY + 8);
                    // Backdrop copies repeat every 67 pixels from backdropX; over the first half
                    // of tilesAcross, battleTiles[3] is drawn at a fixed x of 15 + 67 * repeatX
                    // and does not scroll.
                    for (int repeatX = 0; repeatX < game.tilesAcross; repeatX++) {
                        graphics.drawImage(battleTiles[2], backdropX + 67 * repeatX, centerY + 8 - 6 - 6, Graphics.LEFT | Graphics.BOTTOM);
                        if (repeatX < game.tilesAcross / 2) {
                            graphics.drawImage(battleTiles[3], 15 + 67 * repeatX, centerY + 8 - 16 - 6, Graphics.LEFT | Graphics.BOTTOM);
                        }
                    }
                    // The scroll moves the ground row between 8 pixels left and 7 pixels right of
                    // its base, so maxCellX + 1 columns are drawn to keep the edge covered; rows
                    // sit at centerY + 2, + 40 and + 56.
                    for (int repeatX = 0; repeatX <= game.maxCellX; repeatX++) {
                        graphics.drawImage(battleTiles[0], groundX + 16 * repeatX, centerY + 8 - 6, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawImage(battleTiles[1], groundX + 16 * repeatX, centerY + 8 + 32, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawImage(battleTiles[1], groundX + 16 * repeatX, centerY + 8 + 32 + 16, Graphics.HCENTER | Graphics.TOP);
                    }
                    break;
            }

        }
    }

    /**
     * Draws the scenery, then every live unit from the highest slot down after one animation step
     * each, then the bottom bar; lower slots therefore paint over higher ones.
     */
    void drawBattle() {
        drawBattleBackground();
        for (int slot = game.units.length - 1; slot >= 0; slot--) {
            if (game.units[slot] != null) {
                // attrs[0] is cleared before the animation step, so the step starts from state 0
                // every frame.
                game.units[slot].attrs[0] = 0;
                // stepUnitAnimState receives the slot index along with the unit.
                game.stepUnitAnimState(game.units[slot], slot);
                drawUnit(game.units[slot]);
            }
        }
        drawBottomBar();
    }

    /**
     * Draws the battle scenery and units without advancing their animation, then the party sprite,
     * unit overlays, the turn marker, the bottom bar, the stat panel and the attack prompt, while
     * advancing several frame counters in game.
     */
    void drawBattleUnits() {
        drawBattleBackground();
        for (int slot = game.units.length - 1; slot >= 0; slot--) {
            if (game.units[slot] != null) {
                drawUnit(game.units[slot]);
            }
        }
        int counter = 0;
        // turnSlotsB is walked from 2 down to 0; only the entry 0 draws, and only when
        // PlayerInfo.inParty[0] is 1. lift is 2 * index, so the sprite drawn for index 2 is raised
        // 4 pixels, and counter records how many times it was drawn.
        for (int index = 2; index >= 0; index--) {
            switch (game.turnSlotsB[index]) {
                case 0:
                    if (PlayerInfo.inParty[0] == 1) {
                        counter++;
                        drawUnitSprite(game.unitStats[0][1],
                                game.unitStats[0][2] + game.unitFlags[0],
                                game.unitStats[0][3], 2 * index);
                        // While unitDamageFlags[0] is set, unitStats[0][7] counts frames; once it
                        // passes 3 both are cleared, so starting from 0 the flag lasts four
                        // frames. The same stat is the number drawn by drawUnitSprite in state 4.
                        if (game.unitDamageFlags[0] != 0) {
                            game.unitStats[0][7]++;
                            if (game.unitStats[0][7] > 3) {
                                game.unitDamageFlags[0] = 0;
                                game.unitStats[0][7] = 0;
                            }
                        }
                    }
                    break;
            }
        }
        // The overlay pass runs after all bodies so effect sprites lie over every unit.
        for (int slot = game.units.length - 1; slot >= 0; slot--) {
            // An effect[0] of 99 means the unit has no overlay sprite this frame.
            if (game.units[slot] != null && game.units[slot].effect[0] != 99) {
                // When attrs[0] is 4 the overlay is drawn as a group: attrs[5] 1 gives two copies
                // plus the lower 27x13 row of battleSprites[19], 2 gives three copies plus that
                // row, 3 gives three copies without it, and any other attrs[5] draws nothing here.
                if (game.units[slot].attrs[0] == 4) {
                    if (game.units[slot].attrs[5] == 1) {
                        drawImageRegion(battleSprites[19], centerX - 60 + game.units[slot].attrs[2], centerY + 10 + game.units[slot].attrs[13] +
                                shakeOffset, 27, 13, 0, 13);
                        graphics.drawImage(battleSprites[game.units[slot].effect[0]], centerX - 60 + game.units[slot].attrs[2] +
                                game.units[slot].drawOffsetX + game.units[slot].effect[1] - 2, centerY + 20 + game.units[slot].attrs[3] +
                                game.units[slot].drawOffsetY + game.units[slot].effect[2] - 12 + shakeOffset, Graphics.LEFT | Graphics.BOTTOM);
                        graphics.drawImage(battleSprites[game.units[slot].effect[0]], centerX - 60 + game.units[slot].attrs[2] +
                                game.units[slot].drawOffsetX + game.units[slot].effect[1] - 2 - 5, centerY + 20 + game.units[slot].attrs[3] +
                                game.units[slot].drawOffsetY + game.units[slot].effect[2] - 6 + shakeOffset, Graphics.LEFT | Graphics.BOTTOM);
                    } else if (game.units[slot].attrs[5] == 2) {
                        drawImageRegion(battleSprites[19], centerX - 60 + game.units[slot].attrs[2], centerY + 10 + game.units[slot].attrs[13] +
                                shakeOffset, 27, 13, 0, 13);
                        graphics.drawImage(battleSprites[game.units[slot].effect[0]], centerX - 60 + game.units[slot].attrs[2] +
                                game.units[slot].drawOffsetX + game.units[slot].effect[1] - 8, centerY + 20 + game.units[slot].attrs[3] +
                                game.units[slot].drawOffsetY + game.units[slot].effect[2] - 13 + shakeOffset, Graphics.LEFT | Graphics.BOTTOM);
                        graphics.drawImage(battleSprites[game.units[slot].effect[0]], centerX - 60 + game.units[slot].attrs[2] +
                                game.units[slot].drawOffsetX + game.units[slot].effect[1] - 8 + 5, centerY + 20 + game.units[slot].attrs[3] +
                                game.units[slot].drawOffsetY + game.units[slot].effect[2] - 13 - 8 + shakeOffset, Graphics.LEFT | Graphics.BOTTOM);
                        graphics.drawImage(battleSprites[game.units[slot].effect[0]], centerX - 60 + game.units[slot].attrs[2] +
                                game.units[slot].drawOffsetX + game.units[slot].effect[1] - 8 - 3, centerY + 20 + game.units[slot].attrs[3] +
                                game.units[slot].drawOffsetY + game.units[slot].effect[2] - 13 + 8 + shakeOffset, Graphics.LEFT | Graphics.BOTTOM);
                    } else if (game.units[slot].attrs[5] == 3) {
                        graphics.drawImage(battleSprites[game.units[slot].effect[0]], centerX - 60 + game.units[slot].attrs[2] +
                                game.units[slot].drawOffsetX + game.units[slot].effect[1] - 8 - 3, centerY + 20 + game.units[slot].attrs[3] +
                                game.units[slot].drawOffsetY + game.units[slot].effect[2] - 13 - 3 + shakeOffset, Graphics.LEFT | Graphics.BOTTOM);
                        graphics.drawImage(battleSprites[game.units[slot].effect[0]], centerX - 60 + game.units[slot].attrs[2] +
                                game.units[slot].drawOffsetX + game.units[slot].effect[1] - 8 + 5, centerY + 20 + game.units[slot].attrs[3] +
                                game.units[slot].drawOffsetY + game.units[slot].effect[2] - 13 - 8 - 3 + shakeOffset, Graphics.LEFT | Graphics.BOTTOM);
                        graphics.drawImage(battleSprites[game.units[slot].effect[0]], centerX - 60 + game.units[slot].attrs[2] +
                                game.units[slot].drawOffsetX + game.units[slot].effect[1] - 8 - 3 - 3, centerY + 20 + game.units[slot].attrs[3] +
                                game.units[slot].drawOffsetY + game.units[slot].effect[2] - 13 + 8 + shakeOffset, Graphics.LEFT | Graphics.BOTTOM);
                    }
                } else {
                    // Other states draw one copy at the unit position plus drawOffset and the
                    // offsets in effect[1] and effect[2].
                    graphics.drawImage(battleSprites[game.units[slot].effect[0]], centerX - 60 + game.units[slot].attrs[2] +
                            game.units[slot].drawOffsetX + game.units[slot].effect[1], centerY + 20 + game.units[slot].attrs[3] +
                            game.units[slot].drawOffsetY + game.units[slot].effect[2] + shakeOffset, Graphics.LEFT | Graphics.BOTTOM);
                }
            }
        }
        // Once started, roundCounter advances every frame through 2, 3 and 4 and then drops to 0,
        // where it stays until set again.
        if (game.roundCounter != 0) {
            game.roundCounter++;
            if (game.roundCounter > 4) {
                game.roundCounter = 0;
            }
        }
        // roundLimit counts frames up to a ceiling of 100 and then holds.
        if (game.roundLimit < 100) {
            game.roundLimit++;
        }
        // The turn marker appears only when the party loop drew more than once. It is the 9x9
        // spriteSheet cell at source x 9, placed by unitStats[turnOrder]; for turnOrder 0 in state
        // 3 with unitStats[0][6] 0 it also follows the sprite's y offset unitStats[0][3].
        if (counter > 1) {
            drawImageRegion(spriteSheet, centerX - 60 - 18 + game.unitStats[game.turnOrder][2] + game.unitFlags[game.turnOrder],
                    centerY + 20 - 50 + (game.turnOrder == 0 && game.unitStats[0][0] == 3 && game.unitStats[0][6] == 0 ? game.unitStats[0][3] : 0), 9, 9, 9, 0);

        }
        drawBottomBar();
        // The stat panel is hidden while pendingEnemyId is non-zero.
        if (game.pendingEnemyId == 0) {
            drawBattleStats();
        }
        // The prompt box is drawn for each of the three slots whose member has attack flag 1 while
        // blinkToggle is 1, so it blinks with that toggle; several such slots draw the same box at
        // the same place.
        for (int slot = 0; slot < 3; slot++) {
            if (game.unitAttackFlags[game.turnSlotsB[slot]][0] == 1 && game.blinkToggle == 1) {
                graphics.setColor(0xFF00FF);
                graphics.fillRect(8, 8, 60, 20);
                graphics.setColor(0xFFFFFF);
                graphics.drawString("按0键", 10, 10, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * A 40-pixel band along the bottom edge; the light outline starts one row below the band's
     * top.
     */
    void drawBottomBar() {
        graphics.setColor(0x3081);
        graphics.fillRect(0, screenHeight - 40, screenWidth, 40);
        graphics.setColor(0x6DB6FF);
        graphics.drawRect(0, screenHeight - 39, screenWidth - 2, 39);
    }

    /**
     * Draws first, a separator glyph and second as one run of 6-pixel glyphs spaced 7 pixels
     * apart, centred on x with their bottoms at y. The start is x - (firstLen + secondLen + 1) * 7
     * / 2: for 35 and 120 that is six glyphs, 42 / 2 = 21, so drawing starts at x - 21.
     */
    void drawNumberPair(int first, int second, int x, int y) {
        String firstText = "" + first;
        String secondText = "" + second;
        int digitWidth = 6;
        int digitHeight = 7;
        int firstLen = firstText.length();
        int secondLen = secondText.length();
        int startX = x - (firstLen + secondLen + 1) * (digitWidth + 1) / 2;
        for (int idx = 0; idx < firstLen; idx++) {
            // Each character c maps to strip x (c - '0') * 6, so '7' reads from x 42; the values
            // drawn are expected to be zero or more.
            int digitOffset = (firstText.charAt(idx) - 48) * digitWidth;
            graphics.drawRegion(digitStrip, digitOffset, 0, digitWidth, digitHeight, 0, startX + idx * 7, y, Graphics.LEFT | Graphics.BOTTOM);
        }
        int cursorX = startX + firstLen * 7;
        // Separator glyph after the ten digits in the strip
        graphics.drawRegion(digitStrip, 60, 0, digitWidth, digitHeight, 0, cursorX, y, Graphics.LEFT | Graphics.BOTTOM);
        cursorX += 7;
        for (int j = 0; j < secondLen; j++) {
            int digitOffset = (secondText.charAt(j) - 48) * digitWidth;
            graphics.drawRegion(digitStrip, digitOffset, 0, digitWidth, digitHeight, 0, cursorX, y, Graphics.LEFT | Graphics.BOTTOM);
            cursorX += 7;
        }
    }

    /**
     * For each of the three turn slots whose member is in the party, draws an icon, an HP bar with
     * shadow and two-tone fill, its numbers, an EXP bar and its percent; slot s sits 80 * s pixels
     * left of slot 0, whose icon is centred on centerX. The gold total is drawn once at the bottom
     * left.
     */
    void drawBattleStats() {
        int yOff = 24;
        int xOff = -55;
        for (int slot = 0; slot < 3; slot++) {
            if (PlayerInfo.inParty[game.turnSlotsB[slot]] == 1) {
                // With xOff -55 the icon x is centerX - 80 * slot and its top is screenHeight -
                // 38; changing yOff or xOff moves the whole panel.
                graphics.drawImage(battleIcon, centerX + 80 - slot * 80 - 25 + xOff, screenHeight - 72 + 10 + yOff,
                        Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(0x000000);
                // The shadow lies one pixel right and down of the bar, which itself starts at
                // centerX + 13 - 80 * slot and screenHeight - 29.
                graphics.fillRect(centerX + 80 - 22 + 1 - slot * 80 + 10 + xOff, screenHeight - 72 + 10 + 32 + 7 + 1 - 20 - 10 + yOff, 44, 3);
                // With the member's attack flag set, the base turns bright red on blinkToggle 1
                // and the fill turns bright red on blinkToggle 0, so the two alternate with each
                // toggle.
                if (game.unitAttackFlags[game.turnSlotsB[slot]][0] == 1 && game.blinkToggle == 1) {
                    graphics.setColor(0xFF0100);
                } else {
                    graphics.setColor(0x920000);
                }
                graphics.fillRect(centerX + 80 - 22 - slot * 80 + 10 + xOff, screenHeight - 72 + 10 + 32 + 7 - 20 - 10 + yOff, 44, 3);
                if (game.unitAttackFlags[game.turnSlotsB[slot]][0] == 1 && game.blinkToggle == 0) {
                    graphics.setColor(0xFF0100);
                } else {
                    graphics.setColor(0xFFFFAA);
                }
                // Fill width is 44 * hp / (maxHp + bonus): hp 30 with maxHp 50 and bonus 10 gives
                // 44 * 30 / 60 = 22 pixels. The top row uses one colour and the two rows below it
                // another.
                graphics.fillRect(centerX + 80 - 22 - slot * 80 + 10 + xOff, screenHeight - 72 + 10 + 32 + 7 - 20 - 10 + yOff,
                        44 * PlayerInfo.hp[game.turnSlotsB[slot]] / (PlayerInfo.maxHp[game.turnSlotsB[slot]] + game.sumUnitBonus(game.turnSlotsB[slot], 5)), 1);
                if (game.unitAttackFlags[game.turnSlotsB[slot]][0] == 1 && game.blinkToggle == 0) {
                    graphics.setColor(0xFF0100);
                } else {
                    graphics.setColor(0xDBB600);
                }
                graphics.fillRect(centerX + 80 - 22 - slot * 80 + 10 + xOff, screenHeight - 72 + 10 + 32 + 7 + 1 - 20 - 10 + yOff,
                        44 * PlayerInfo.hp[game.turnSlotsB[slot]] / (PlayerInfo.maxHp[game.turnSlotsB[slot]] + game.sumUnitBonus(game.turnSlotsB[slot], 5)), 2);
                // The hp and bonus-adjusted max hp are centred on the bar's middle, with their
                // bottoms at screenHeight - 28.
                drawNumberPair(PlayerInfo.hp[game.turnSlotsB[slot]],
                        PlayerInfo.maxHp[game.turnSlotsB[slot]] + game.sumUnitBonus(game.turnSlotsB[slot], 5), centerX + 80 - 22 - slot * 80 + 10 + 22 + xOff,
                        screenHeight - 72 + 10 + 32 + 7 + 1 - 20 - 10 + yOff);
                graphics.setColor(0x000000);
                graphics.fillRect(centerX + 80 - 22 + 1 - slot * 80 + 10 + xOff, screenHeight - 72 + 10 + 32 + 7 + 10 + 1 - 20 - 10 + yOff, 44, 3);
                graphics.setColor(0x004900);
                graphics.fillRect(centerX + 80 - 22 - slot * 80 + 10 + xOff, screenHeight - 72 + 10 + 32 + 7 + 10 - 20 - 10 + yOff, 44, 3);
                graphics.setColor(0x92DB55);
                // EXP percent is exp * 100 / (10 * level * level + 2 * level), which needs a level
                // of at least 1: level 3 gives a divisor of 96, so exp 48 is 50 percent and the
                // bar is 44 * 50 / 100 = 22 pixels wide. This bar sits 10 pixels below the HP bar.
                graphics.fillRect(centerX + 80 - 22 - slot * 80 + 10 + xOff, screenHeight - 72 + 10 + 32 + 7 + 10 - 20 - 10 + yOff,
                        44 * (PlayerInfo.exp[game.turnSlotsB[slot]] * 100 / (10 * (PlayerInfo.level[game.turnSlotsB[slot]] *
                                PlayerInfo.level[game.turnSlotsB[slot]]) + 2 * PlayerInfo.level[game.turnSlotsB[slot]])) / 100, 1);
                graphics.setColor(0x6DB600);
                graphics.fillRect(centerX + 80 - 22 - slot * 80 + 10 + xOff, screenHeight - 72 + 10 + 32 + 7 + 10 + 1 - 20 - 10 + yOff,
                        44 * (PlayerInfo.exp[game.turnSlotsB[slot]] * 100 / (10 * (PlayerInfo.level[game.turnSlotsB[slot]] *
                                PlayerInfo.level[game.turnSlotsB[slot]]) + 2 * PlayerInfo.level[game.turnSlotsB[slot]])) / 100, 2);
                drawNumberPair(PlayerInfo.exp[game.turnSlotsB[slot]] * 100 / (10 * (PlayerInfo.level[game.turnSlotsB[slot]] *
                        PlayerInfo.level[game.turnSlotsB[slot]]) + 2 * PlayerInfo.level[game.turnSlotsB[slot]]), 100,
                        centerX + 80 - 22 - slot * 80 + 10 + 22 + xOff, screenHeight - 72 + 10 + 32 + 7 + 10 + 1 - 20 - 10 + yOff);
            }
        }
        graphics.setColor(0xFFFFFF);
        // Only the last four digits of money are shown: 12345 prints as 2345.
        int gold = PlayerInfo.money % 10000;
        graphics.drawString("钱" + gold, 5, screenHeight - 10, Graphics.LEFT | Graphics.BOTTOM);
    }

    /**
     * Draws the party member's sprite with equipment, skill, item, face and effect layers chosen
     * from unitStats[0], unitSprites[0] and the sequence arrays, all relative to centerX - 60 + dx
     * and centerY + 20 - lift + dy and anchored bottom-right.
     */
    void drawUnitSprite(int spriteId, int dx, int dy, int lift) {
        // centerY carries shakeOffset for the rest of this call and is put back at the end.
        centerY += shakeOffset;
        if (spriteId == 0) {
            graphics.drawImage(unitSprites[4], centerX - 60 + dx, centerY + 20 - lift,
                    Graphics.RIGHT | Graphics.BOTTOM);
            // The extra layer is drawn when PlayerInfo.items[30][0] is 11, 15 or 17; the same test
            // gates the extra skill and item layers below.
            if (PlayerInfo.items[30][0] == 11 || PlayerInfo.items[30][0] == 15 || PlayerInfo.items[30][0] == 17) {
                graphics.drawImage(skillSprites[0], centerX - 60 + dx - 3, centerY + 20 - lift + dy + 11,
                        Graphics.RIGHT | Graphics.BOTTOM);
            }
        } else if (spriteId == 24) {
            // Sprite 24 gets two extra copies 10 and 5 pixels to the left, before the main copy.
            graphics.drawImage(unitSprites[24], centerX - 60 - 10 + dx, centerY + 20 - lift + dy,
                    Graphics.RIGHT | Graphics.BOTTOM);
            graphics.drawImage(unitSprites[24], centerX - 60 - 5 + dx, centerY + 20 - lift + dy,
                    Graphics.RIGHT | Graphics.BOTTOM);
        } else if (spriteId == 8 && game.unitStats[0][6] == 6 && game.unitStats[0][4] >= 5 && game.unitStats[0][4] < 12) {
            // With unitStats[0][6] 6 and unitStats[0][4] from 5 to 11, values 5 to 7 draw a
            // 2-pixel white line and values 8 to 11 a 3-pixel line plus unitSprites[12] shifted
            // right by (12 - value) * 11 pixels, so 8 gives 44 and 11 gives 11, sliding toward dx.
            if (game.unitStats[0][4] >= 5 && game.unitStats[0][4] < 8) {
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, centerY + 5, screenWidth, 2);
            } else if (game.unitStats[0][4] >= 8) {
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, centerY + 5, screenWidth, 3);
                graphics.drawImage(unitSprites[12], centerX - 60 + dx + (12 - game.unitStats[0][4]) * 11, centerY + 20 - lift + dy,
                        Graphics.RIGHT | Graphics.BOTTOM);
            }
        } else if (spriteId == 8 && game.unitStats[0][6] == 8 && game.unitStats[0][4] >= 33 && game.unitStats[0][4] < 40) {
            // With unitStats[0][6] 8 and unitStats[0][4] from 33 to 39 the same line effect runs;
            // at 36 a 48-pixel white circle is drawn and at 37 to 39 battleSprites[6] to [8], each
            // shifted by (40 - value) * 11, so 37 gives 33.
            if (game.unitStats[0][4] >= 33 && game.unitStats[0][4] < 36) {
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, centerY + 5, screenWidth, 2);
            } else if (game.unitStats[0][4] >= 36) {
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, centerY + 5, screenWidth, 3);
                if (game.unitStats[0][4] == 36) {
                    graphics.setColor(0xFAFAF6);
                    // fillArc with a 360-degree extent fills the whole 48x48 circle, its box
                    // ending at the sprite's bottom-right point.
                    graphics.fillArc(centerX - 60 - 48 + dx + (40 - game.unitStats[0][4]) * 11, centerY + 20 - lift + dy - 48,
                            48, 48, 360, 360);
                } else {
                    graphics.drawImage(battleSprites[5 + (game.unitStats[0][4] - 36)], centerX - 60 + dx + (40 - game.unitStats[0][4]) * 11, centerY + 20 - lift + dy,
                            Graphics.RIGHT | Graphics.BOTTOM);
                }
                graphics.drawImage(unitSprites[12], centerX - 60 + dx + (40 - game.unitStats[0][4]) * 11, centerY + 20 - lift + dy,
                        Graphics.RIGHT | Graphics.BOTTOM);
            }
        }
        // Effect 6 with hit flag 2 draws a 6-pixel white band; effect 7 with hit flag 3 draws
        // three 2-pixel bands 4 pixels apart.
        if (game.unitPositions[0][0] == 6 && game.unitHitFlags[0] == 2) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, centerY + 5, screenWidth, 6);
        } else if (game.unitPositions[0][0] == 7 && game.unitHitFlags[0] == 3) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, centerY + 3, screenWidth, 2);
            graphics.fillRect(0, centerY + 3 + 4, screenWidth, 2);
            graphics.fillRect(0, centerY + 3 + 8, screenWidth, 2);
        }
        // The main body is always drawn, after the lines above so it covers them.
        graphics.drawImage(unitSprites[spriteId], centerX - 60 + dx, centerY + 20 - lift + dy,
                Graphics.RIGHT | Graphics.BOTTOM);
        // 99 in slot 0 means no skill layer; slots 1 and 2 are its x and y offsets.
        if (game.unitSpriteSeq[0] != 99) {
            graphics.drawImage(skillSprites[game.unitSpriteSeq[0]], centerX - 60 + dx + game.unitSpriteSeq[1], centerY + 20 - lift + dy + game.unitSpriteSeq[2],
                    Graphics.RIGHT | Graphics.BOTTOM);
            if (PlayerInfo.items[30][0] == 11 || PlayerInfo.items[30][0] == 15 || PlayerInfo.items[30][0] == 17) {
                if (game.unitSpriteSeq[0] == 8) {
                    graphics.drawImage(skillSprites[2], centerX - 60 + dx + game.unitSpriteSeq[1] + 35, centerY + 20 - lift + dy + game.unitSpriteSeq[2] + 4,
                            Graphics.RIGHT | Graphics.BOTTOM);
                } else if (game.unitSpriteSeq[0] == 9) {
                    graphics.drawImage(skillSprites[4], centerX - 60 + dx + game.unitSpriteSeq[1] + 32, centerY + 20 - lift + dy + game.unitSpriteSeq[2] + 16,
                            Graphics.RIGHT | Graphics.BOTTOM);
                } else if (game.unitStats[0][6] == 3 && (game.unitStats[0][4] == 2 || game.unitStats[0][4] == 3 || game.unitStats[0][4] == 4)
                        || game.unitStats[0][6] == 8 && (game.unitStats[0][4] == 21 || game.unitStats[0][4] == 22 || game.unitStats[0][4] == 23)) {
                    // The extra copies' offsets depend on unitStats[0][4]: 2 gives (-8, -6) and
                    // (-8, 9), 3 gives (22, -6) and (14, 10), and any other value that passed the
                    // test uses (-5, -8) and (-19, 9).
                    graphics.drawImage(skillSprites[2], centerX - 60 + dx + game.unitSpriteSeq[1] + (game.unitStats[0][4] == 2 ? -8 : game.unitStats[0][4] == 3 ? 22 : -5),
                            centerY + 20 - lift + dy + game.unitSpriteSeq[2] + (game.unitStats[0][4] == 2 ? -6 : game.unitStats[0][4] == 3 ? -6 : -8),
                            Graphics.RIGHT | Graphics.BOTTOM);
                    graphics.drawImage(skillSprites[2], centerX - 60 + dx + game.unitSpriteSeq[1] + (game.unitStats[0][4] == 2 ? -8 : game.unitStats[0][4] == 3 ? 14 : -19),
                            centerY + 20 - lift + dy + game.unitSpriteSeq[2] + (game.unitStats[0][4] == 2 ? 9 : game.unitStats[0][4] == 3 ? 10 : 9),
                            Graphics.RIGHT | Graphics.BOTTOM);
                }
            }
        }
        // 99 in slot 0 means no item layer; with the equipment test passing and unitStats[0][6] 3,
        // a second copy is drawn at (-3, 13) for value 2 or (-10, 12) for value 4.
        if (game.unitSpriteSeqB[0] != 99) {
            graphics.drawImage(itemSprites[game.unitSpriteSeqB[0]], centerX - 60 + dx + game.unitSpriteSeqB[1], centerY + 20 - lift + dy + game.unitSpriteSeqB[2],
                    Graphics.RIGHT | Graphics.BOTTOM);
            if ((PlayerInfo.items[30][0] == 11 || PlayerInfo.items[30][0] == 15 || PlayerInfo.items[30][0] == 17) && game.unitStats[0][6] == 3 && (game.unitStats[0][4] == 2 || game.unitStats[0][4] == 4)) {
                graphics.drawImage(itemSprites[game.unitSpriteSeqB[0]], centerX - 60 + dx + game.unitSpriteSeqB[1] + (game.unitStats[0][4] == 2 ? -3 : -10),
                        centerY + 20 - lift + dy + game.unitSpriteSeqB[2] + (game.unitStats[0][4] == 2 ? 13 : 12),
                        Graphics.RIGHT | Graphics.BOTTOM);
            }
        }
        // 99 means no face layer; unitStats[0][0] chooses how it is drawn, for states 2 to 5.
        if (game.unitSprites[0][0] != 99) {
            if (game.unitStats[0][0] == 2) {
                // In state 2 with counterTimer 2, unitStats[0][5] 3 places the face left of dx and
                // 2 places it at or right of dx; unitStats[0][4] 1 adds faceSprites[1] and moves
                // the face 12 pixels further out, while 2 draws the face alone.
                if (game.counterTimer == 2) {
                    if (game.unitStats[0][5] == 3) {
                        if (game.unitStats[0][4] == 1) {
                            graphics.drawImage(faceSprites[1], centerX - 60 + dx - 24, centerY + 20 - lift + dy + 2 + 6, Graphics.RIGHT | Graphics.BOTTOM);
                            graphics.drawImage(faceSprites[game.unitSprites[0][0]], centerX - 60 + dx - 24 - 12, centerY + 20 - lift + dy + 6,
                                    Graphics.RIGHT | Graphics.BOTTOM);
                        } else if (game.unitStats[0][4] == 2) {
                            graphics.drawImage(faceSprites[game.unitSprites[0][0]], centerX - 60 + dx - 24, centerY + 20 - lift + dy + 6,
                                    Graphics.RIGHT | Graphics.BOTTOM);
                        }
                    } else if (game.unitStats[0][5] == 2) {
                        if (game.unitStats[0][4] == 1) {
                            graphics.drawImage(faceSprites[1], centerX - 60 + dx - 24 + 17 + 12, centerY + 20 - lift + dy + 2 + 6, Graphics.RIGHT | Graphics.BOTTOM);
                            graphics.drawImage(faceSprites[game.unitSprites[0][0]], centerX - 60 + dx - 24 + 12 + 17 + 7, centerY + 20 - lift + dy + 6,
                                    Graphics.RIGHT | Graphics.BOTTOM);
                        } else if (game.unitStats[0][4] == 2) {
                            graphics.drawImage(faceSprites[game.unitSprites[0][0]], centerX - 60 + dx - 24 + 17 + 7, centerY + 20 - lift + dy + 6,
                                    Graphics.RIGHT | Graphics.BOTTOM);
                        }
                    }
                } else if (game.unitStats[0][5] == 3) {
                    // Outside counterTimer 2, turnPending draws only the face; otherwise
                    // faceSprites[1] is added and the face moves 12 pixels further out.
                    if (game.turnPending) {
                        graphics.drawImage(faceSprites[game.unitSprites[0][0]], centerX - 60 + dx - 22, centerY + 20 - lift + dy,
                                Graphics.RIGHT | Graphics.BOTTOM);
                    } else {
                        graphics.drawImage(faceSprites[1], centerX - 60 + dx - 22, centerY + 20 - lift + dy + 2,
                                Graphics.RIGHT | Graphics.BOTTOM);
                        graphics.drawImage(faceSprites[game.unitSprites[0][0]], centerX - 60 + dx - 22 - 12, centerY + 20 - lift + dy,
                                Graphics.RIGHT | Graphics.BOTTOM);
                    }
                } else if (game.unitStats[0][5] == 2) {
                    if (game.turnPending) {
                        graphics.drawImage(faceSprites[game.unitSprites[0][0]], centerX - 60 + dx - 22 + 17, centerY + 20 - lift + dy,
                                Graphics.RIGHT | Graphics.BOTTOM);
                    } else {
                        graphics.drawImage(faceSprites[1], centerX - 60 + dx - 22 + 5 + 17, centerY + 20 - lift + dy + 2,
                                Graphics.RIGHT | Graphics.BOTTOM);
                        graphics.drawImage(faceSprites[game.unitSprites[0][0]], centerX - 60 + dx - 22 + 12 + 17, centerY + 20 - lift + dy,
                                Graphics.RIGHT | Graphics.BOTTOM);
                    }
                }
            } else if (game.unitStats[0][0] == 3) {
                // Faces 2 and 3 add a 2-pixel white band; ids 20 to 22 are taken from
                // battleSprites instead of faceSprites and ignore dy.
                if (game.unitSprites[0][0] == 2 || game.unitSprites[0][0] == 3) {
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, centerY + 8, screenWidth, 2);
                }
                if (game.unitSprites[0][0] != 20 && game.unitSprites[0][0] != 21 && game.unitSprites[0][0] != 22) {
                    graphics.drawImage(faceSprites[game.unitSprites[0][0]], centerX - 60 + dx + game.unitSprites[0][1], centerY + 20 - lift + dy + game.unitSprites[0][2],
                            Graphics.RIGHT | Graphics.BOTTOM);
                } else {
                    graphics.drawImage(battleSprites[game.unitSprites[0][0]], centerX - 60 + dx + game.unitSprites[0][1], centerY + 20 - lift + game.unitSprites[0][2],
                            Graphics.RIGHT | Graphics.BOTTOM);
                }
            } else if (game.unitStats[0][0] == 4) {
                graphics.drawImage(battleSprites[game.unitSprites[0][0]], centerX - 60 + dx + game.unitSprites[0][1], centerY + 20 - lift + dy + game.unitSprites[0][2],
                        Graphics.RIGHT | Graphics.BOTTOM);
            } else if (game.unitStats[0][0] == 5) {
                // State 5 draws stacked battleSprites copies by unitStats[0][4]: 1 gives two of
                // slot 11, 2 three of slot 12, 3 three of slot 13; values 1 and 2 also draw the
                // lower row of battleSprites[19].
                if (game.unitStats[0][4] == 1) {
                    drawImageRegion(battleSprites[19], centerX - 60 - 34 + dx, centerY + 20 - 50 - lift + dy, 27, 13, 0, 13);
                    graphics.drawImage(battleSprites[11], centerX - 60 + dx, centerY + 20 - lift + dy - 15 - 12, Graphics.RIGHT | Graphics.BOTTOM);
                    graphics.drawImage(battleSprites[11], centerX - 60 + dx + 5, centerY + 20 - lift + dy - 15 - 6, Graphics.RIGHT | Graphics.BOTTOM);
                } else if (game.unitStats[0][4] == 2) {
                    drawImageRegion(battleSprites[19], centerX - 60 - 34 + dx, centerY + 20 - 50 - lift + dy, 27, 13, 0, 13);
                    graphics.drawImage(battleSprites[12], centerX - 60 + dx + 6, centerY + 20 - lift + dy - 15 - 13, Graphics.RIGHT | Graphics.BOTTOM);
                    graphics.drawImage(battleSprites[12], centerX - 60 + dx + 6 - 5, centerY + 20 - lift + dy - 15 - 13 - 8, Graphics.RIGHT | Graphics.BOTTOM);
                    graphics.drawImage(battleSprites[12], centerX - 60 + dx + 6 + 3, centerY + 20 - lift + dy - 15 - 13 + 8, Graphics.RIGHT | Graphics.BOTTOM);
                } else if (game.unitStats[0][4] == 3) {
                    graphics.drawImage(battleSprites[13], centerX - 60 + dx + 6 + 3, centerY + 20 - lift + dy - 15 - 13 - 3, Graphics.RIGHT | Graphics.BOTTOM);
                    graphics.drawImage(battleSprites[13], centerX - 60 + dx + 6 - 5, centerY + 20 - lift + dy - 15 - 13 - 8 - 3, Graphics.RIGHT | Graphics.BOTTOM);
                    graphics.drawImage(battleSprites[13], centerX - 60 + dx + 6 + 3 + 3, centerY + 20 - lift + dy - 15 - 13 + 8, Graphics.RIGHT | Graphics.BOTTOM);
                }
            }
        }
        // A non-zero hit flag draws effectSprites[unitPositions[0][0]] at offsets taken from
        // unitPositions[0][1], [3] and [2]; this layer ignores dx and dy.
        if (game.unitHitFlags[0] != 0) {
            graphics.drawImage(effectSprites[game.unitPositions[0][0]], centerX - 60 + game.unitPositions[0][1] + game.unitPositions[0][3],
                    centerY + 20 - lift + game.unitPositions[0][2], Graphics.RIGHT | Graphics.BOTTOM);
        }
        // In state 4 with unitStats[0][4] 1 to 3, unitStats[0][7] is drawn right-aligned with
        // digit set 0, 1 or 2, raised 0, 7 or 15 pixels more; unitRetreat 1 adds the upper row of
        // battleSprites[19], and for value 1 also battleSprites[18].
        if (game.unitStats[0][0] == 4 && game.unitStats[0][4] < 4) {
            if (game.unitStats[0][4] == 1) {
                if (game.unitRetreat[0] == 1) {
                    drawImageRegion(battleSprites[19], centerX - 60 - 34 + dx, centerY + 20 - 50 - lift + dy, 27, 13, 0, 0);
                    graphics.drawImage(battleSprites[18], centerX - 60 - 40 + dx, centerY + 20 - 5 - lift + dy,
                            Graphics.LEFT | Graphics.BOTTOM);
                }
                drawNumber(game.unitStats[0][7], centerX - 60 - 13 + dx, centerY + 20 - 34 - lift + dy - 10, 0, 0);
            } else if (game.unitStats[0][4] == 2) {
                if (game.unitRetreat[0] == 1) {
                    drawImageRegion(battleSprites[19], centerX - 60 - 34 + dx, centerY + 20 - 50 - lift + dy, 27, 13, 0, 0);
                }
                drawNumber(game.unitStats[0][7], centerX - 60 - 13 + dx, centerY + 20 - 34 - lift + dy - 10 - 7, 1, 0);
            } else if (game.unitStats[0][4] == 3) {
                drawNumber(game.unitStats[0][7], centerX - 60 - 13 + dx, centerY + 20 - 34 - lift + dy - 10 - 15, 2, 0);
            }
        }
        // Restores centerY so later draws use the unshifted centre.
        centerY -= shakeOffset;
    }

    /**
     * Draws one battle unit: optional streak lines, extra frames chosen by attrs[4], the body
     * frames[attrs[1]], the HP bar, a shot sprite and damage numbers, positioned at centerX - 60 +
     * attrs[2] and centerY + 20 + attrs[3] plus drawOffset and shakeOffset.
     */
    void drawUnit(Unit unit) {
        if (unit != null) {
            // States 6 and 10 skip the body and its extras but still get the HP bar and shot, and
            // state 6 also the damage number.
            if (unit.attrs[0] != 6 && unit.attrs[0] != 10) {
                // In state 5 with effect[0] 1, attrs[7] 1 draws ten black vertical streaks across
                // the unit and attrs[7] 2 ten horizontal streaks trailing to its left; each case
                // excludes its own list of attrs[4] types.
                if (unit.attrs[0] == 5 && unit.effect[0] == 1) {
                    if (unit.attrs[7] == 1 && unit.attrs[4] != 1 && unit.attrs[4] != 2
                            && unit.attrs[4] != 5 && unit.attrs[4] != 10 && unit.attrs[4] != 16
                            && unit.attrs[4] != 19 && unit.attrs[4] != 20 && unit.attrs[4] != 21) {
                        graphics.setColor(0);
                        graphics.drawLine(centerX - 60 + unit.attrs[2] + unit.drawOffsetX, centerY + 20 + unit.attrs[3] + unit.drawOffsetY - 3 +
                                shakeOffset, centerX - 60 + unit.attrs[2] + unit.drawOffsetX, centerY + 20 + unit.attrs[3] + unit.drawOffsetY + 20 +
                                shakeOffset);
                        graphics.drawLine(centerX - 60 + unit.attrs[2] + unit.drawOffsetX + 2, centerY + 20 + unit.attrs[3] + unit.drawOffsetY - 4 +
                                shakeOffset, centerX - 60 + unit.attrs[2] + unit.drawOffsetX + 2, centerY + 20 + unit.attrs[3] + unit.drawOffsetY + 30 +
                                shakeOffset);
                        graphics.drawLine(centerX - 60 + unit.attrs[2] + unit.drawOffsetX + 5, centerY + 20 + unit.attrs[3] + unit.drawOffsetY - 20 +
                                shakeOffset, centerX - 60 + unit.attrs[2] + unit.drawOffsetX + 5, centerY + 20 + unit.attrs[3] + unit.drawOffsetY + 6 +
                                shakeOffset);
                        graphics.drawLine(centerX - 60 + unit.attrs[2] + unit.drawOffsetX + 7, centerY + 20 + unit.attrs[3] + unit.drawOffsetY - 25 +
                                shakeOffset, centerX - 60 + unit.attrs[2] + unit.drawOffsetX + 7, centerY + 20 + unit.attrs[3] + unit.drawOffsetY + 10 +
                                shakeOffset);
                        graphics.drawLine(centerX - 60 + unit.attrs[2] + unit.drawOffsetX + 11, centerY + 20 + unit.attrs[3] + unit.drawOffsetY - 8 +
                                shakeOffset, centerX - 60 + unit.attrs[2] + unit.drawOffsetX + 11, centerY + 20 + unit.attrs[3] + unit.drawOffsetY + 25 +
                                shakeOffset);
                        graphics.drawLine(centerX - 60 + unit.attrs[2] + unit.drawOffsetX + 14, centerY + 20 + unit.attrs[3] + unit.drawOffsetY - 3 +
                                shakeOffset, centerX - 60 + unit.attrs[2] + unit.drawOffsetX + 14, centerY + 20 + unit.attrs[3] + unit.drawOffsetY + 30 +
                                shakeOffset);
                        graphics.drawLine(centerX - 60 + unit.attrs[2] + unit.drawOffsetX + 16, centerY + 20 + unit.attrs[3] + unit.drawOffsetY - 15 +
                                shakeOffset, centerX - 60 + unit.attrs[2] + unit.drawOffsetX + 16, centerY + 20 + unit.attrs[3] + unit.drawOffsetY + 17 +
                                shakeOffset);
                        graphics.drawLine(centerX - 60 + unit.attrs[2] + unit.drawOffsetX + 21, centerY + 20 + unit.attrs[3] + unit.drawOffsetY - 3 +
                                shakeOffset, centerX - 60 + unit.attrs[2] + unit.drawOffsetX + 21, centerY + 20 + unit.attrs[3] + unit.drawOffsetY + 30 +
                                shakeOffset);
                        graphics.drawLine(centerX - 60 + unit.attrs[2] + unit.drawOffsetX + 23, centerY + 20 + unit.attrs[3] + unit.drawOffsetY - 10 +
                                shakeOffset, centerX - 60 + unit.attrs[2] + unit.drawOffsetX + 23, centerY + 20 + unit.attrs[3] + unit.drawOffsetY + 22 +
                                shakeOffset);
                        graphics.drawLine(centerX - 60 + unit.attrs[2] + unit.drawOffsetX + 26, centerY + 20 + unit.attrs[3] + unit.drawOffsetY - 12 +
                                shakeOffset, centerX - 60 + unit.attrs[2] + unit.drawOffsetX + 26, centerY + 20 + unit.attrs[3] + unit.drawOffsetY + 10 +
                                shakeOffset);
                    } else if (unit.attrs[7] == 2 && unit.attrs[4] != 9 && unit.attrs[4] != 13 && unit.attrs[4] != 16
                            && unit.attrs[4] != 18 && unit.attrs[4] != 19 && unit.attrs[4] != 20 && unit.attrs[4] != 21) {
                        graphics.setColor(0);
                        graphics.drawLine(centerX - 60 + unit.attrs[2] + unit.drawOffsetX - 5, centerY + 20 - 25 + unit.attrs[3] +
                                unit.drawOffsetY + shakeOffset, centerX - 60 + unit.attrs[2] + unit.drawOffsetX + 15, centerY + 20 - 25 + unit.attrs[3] +
                                unit.drawOffsetY + shakeOffset);
                        graphics.drawLine(centerX - 60 + unit.attrs[2] + unit.drawOffsetX - 7, centerY + 20 - 25 + unit.attrs[3] +
                                unit.drawOffsetY + 2 + shakeOffset, centerX - 60 + unit.attrs[2] + unit.drawOffsetX + 20, centerY + 20 - 25 + unit.attrs[3] +
                                unit.drawOffsetY + 2 + shakeOffset);
                        graphics.drawLine(centerX - 60 + unit.attrs[2] + unit.drawOffsetX - 20, centerY + 20 - 25 + unit.attrs[3] +
                                unit.drawOffsetY + 5 + shakeOffset, centerX - 60 + unit.attrs[2] + unit.drawOffsetX + 10, centerY + 20 - 25 + unit.attrs[3] +
                                unit.drawOffsetY + 5 + shakeOffset);
                        graphics.drawLine(centerX - 60 + unit.attrs[2] + unit.drawOffsetX - 40, centerY + 20 - 25 + unit.attrs[3] +
                                unit.drawOffsetY + 7 + shakeOffset, centerX - 60 + unit.attrs[2] + unit.drawOffsetX, centerY + 20 - 25 + unit.attrs[3] +
                                unit.drawOffsetY + 7 + shakeOffset);
                        graphics.drawLine(centerX - 60 + unit.attrs[2] + unit.drawOffsetX - 30, centerY + 20 - 25 + unit.attrs[3] +
                                unit.drawOffsetY + 11 + shakeOffset, centerX - 60 + unit.attrs[2] + unit.drawOffsetX + 5, centerY + 20 - 25 + unit.attrs[3] +
                                unit.drawOffsetY + 11 + shakeOffset);
                        graphics.drawLine(centerX - 60 + unit.attrs[2] + unit.drawOffsetX - 10, centerY + 20 - 25 + unit.attrs[3] +
                                unit.drawOffsetY + 14 + shakeOffset, centerX - 60 + unit.attrs[2] + unit.drawOffsetX + 15, centerY + 20 - 25 + unit.attrs[3] +
                                unit.drawOffsetY + 14 + shakeOffset);
                        graphics.drawLine(centerX - 60 + unit.attrs[2] + unit.drawOffsetX - 47, centerY + 20 - 25 + unit.attrs[3] +
                                unit.drawOffsetY + 16 + shakeOffset, centerX - 60 + unit.attrs[2] + unit.drawOffsetX, centerY + 20 - 25 + unit.attrs[3] +
                                unit.drawOffsetY + 16 + shakeOffset);
                        graphics.drawLine(centerX - 60 + unit.attrs[2] + unit.drawOffsetX - 33, centerY + 20 - 25 + unit.attrs[3] +
                                unit.drawOffsetY + 21 + shakeOffset, centerX - 60 + unit.attrs[2] + unit.drawOffsetX + 5, centerY + 20 - 25 + unit.attrs[3] +
                                unit.drawOffsetY + 21 + shakeOffset);
                        graphics.drawLine(centerX - 60 + unit.attrs[2] + unit.drawOffsetX - 15, centerY + 20 - 25 + unit.attrs[3] +
                                unit.drawOffsetY + 23 + shakeOffset, centerX - 60 + unit.attrs[2] + unit.drawOffsetX + 20, centerY + 20 - 25 + unit.attrs[3] +
                                unit.drawOffsetY + 23 + shakeOffset);
                        graphics.drawLine(centerX - 60 + unit.attrs[2] + unit.drawOffsetX - 5, centerY + 20 - 25 + unit.attrs[3] +
                                unit.drawOffsetY + 26 + shakeOffset, centerX - 60 + unit.attrs[2] + unit.drawOffsetX + 10, centerY + 20 - 25 + unit.attrs[3] +
                                unit.drawOffsetY + 26 + shakeOffset);
                    }
                }
                // Extra frames for types 2, 3 and 19 are drawn before the body, so the body covers
                // them.
                switch (unit.attrs[4]) {
                    case 2:
                        // Type 2 adds frames[4] only in state 3 with attrs[5] 2 or 3.
                        if (unit.attrs[0] == 3 && (unit.attrs[5] == 2 || unit.attrs[5] == 3)) {
                            graphics.drawImage(unit.frames[4], centerX - 60 + 7 + unit.attrs[2] + unit.drawOffsetX, centerY + 20 - 10 + unit.attrs[3] + unit.drawOffsetY + 5 +
                                    shakeOffset, Graphics.LEFT | Graphics.BOTTOM);
                        }
                        break;
                    case 3:
                        // Type 3 in state 3 adds frames[4] at -8 for attrs[5] 2, at -23 for 3, or
                        // frames[5] at -23 for 4.
                        if (unit.attrs[0] == 3) {
                            if (unit.attrs[5] == 2) {
                                graphics.drawImage(unit.frames[4], centerX - 60 + -8 + unit.attrs[2] + unit.drawOffsetX, centerY + 20 - 5 + unit.attrs[3] + unit.drawOffsetY + 5 +
                                        shakeOffset, Graphics.LEFT | Graphics.BOTTOM);
                                break;
                            } else if (unit.attrs[5] == 3) {
                                graphics.drawImage(unit.frames[4], centerX - 60 + -23 + unit.attrs[2] + unit.drawOffsetX, centerY + 20 - 5 + unit.attrs[3] + unit.drawOffsetY + 5 +
                                        shakeOffset, Graphics.LEFT | Graphics.BOTTOM);
                                break;
                            } else if (unit.attrs[5] == 4) {
                                graphics.drawImage(unit.frames[5], centerX - 60 + -23 + unit.attrs[2] + unit.drawOffsetX, centerY + 20 - 5 + unit.attrs[3] + unit.drawOffsetY + 5 +
                                        shakeOffset, Graphics.LEFT | Graphics.BOTTOM);

                                break;
                            }
                        }
                        break;
                    case 19:
                        // Type 19 always draws frames[8] at the baseline without the attrs[3] or
                        // drawOffsetY shift, then extra frames by state: two copies of frames[0]
                        // in state 1, one in state 2, and frames[6] or frames[7] in state 3.
                        graphics.drawImage(unit.frames[8], centerX - 60 + 5 + unit.attrs[2] + unit.drawOffsetX, centerY + 20 + shakeOffset, Graphics.LEFT | Graphics.BOTTOM);
                        if (unit.attrs[0] == 1) {
                            graphics.drawImage(unit.frames[0], centerX - 60 + 15 + unit.attrs[2], centerY + 20 + unit.attrs[3] + shakeOffset,
                                    Graphics.LEFT | Graphics.BOTTOM);
                            graphics.drawImage(unit.frames[0], centerX - 60 + 10 + unit.attrs[2], centerY + 20 + unit.attrs[3] + shakeOffset,
                                    Graphics.LEFT | Graphics.BOTTOM);

                            break;
                        } else if (unit.attrs[0] == 2) {
                            graphics.drawImage(unit.frames[0], centerX - 60 + unit.attrs[2], centerY + 20 + unit.attrs[3] + shakeOffset,
                                    Graphics.LEFT | Graphics.BOTTOM);

                            break;
                        } else if (unit.attrs[0] == 3) {
                            if (unit.attrs[5] == 2) {
                                graphics.drawImage(unit.frames[6], centerX - 60 + -28 + unit.attrs[2], centerY + 20 - 19 + unit.attrs[3] + shakeOffset,
                                        Graphics.LEFT | Graphics.BOTTOM);
                            } else if (unit.attrs[5] == 3) {
                                graphics.drawImage(unit.frames[7], centerX - 60 + -6 + unit.attrs[2], centerY + 20 - 27 + unit.attrs[3] + shakeOffset,
                                        Graphics.LEFT | Graphics.BOTTOM);
                            }
                        }
                        break;
                }

                // attrs[1] selects which entry of frames is the current body image.
                graphics.drawImage(unit.frames[unit.attrs[1]], centerX - 60 + unit.attrs[2] + unit.drawOffsetX, centerY + 20 + unit.attrs[3] + unit.drawOffsetY + shakeOffset,
                        Graphics.LEFT | Graphics.BOTTOM);

            }
            // The HP bar is skipped while game.currentState is 100.
            if (game.currentState != 100) {
                graphics.setColor(0xFF0000);
                // Red 25x4 base at the unit's x and attrs[13] height, under a yellow share of it:
                // attrs[8] 30 of attrs[12] 60 gives 25 * 30 / 60 = 12 pixels.
                graphics.fillRect(centerX - 60 + unit.attrs[2], centerY + 20 + unit.attrs[13] + shakeOffset, 25, 4);
                graphics.setColor(0xFFDB00);
                // Unit HP bar width is 25 * attrs[8] / attrs[12]. attrs[12] must be non-zero.
                graphics.fillRect(centerX - 60 + unit.attrs[2], centerY + 20 + unit.attrs[13] + shakeOffset,
                        25 * unit.attrs[8] / unit.attrs[12], 4);
                graphics.setColor(0xFF0000);
                // A 24x3 drawRect covers 25x4 pixels, so the outline frames the bar exactly.
                graphics.drawRect(centerX - 60 + unit.attrs[2], centerY + 20 + unit.attrs[13] + shakeOffset, 24, 3);
            }
            // The shot sprite is drawn only while shotTimer is non-zero and shotType is 6 or 7, at
            // shot[1] + shot[3] and shot[2].
            if (unit.shotTimer != 0 && (unit.shotType == 6 || unit.shotType == 7)) {
                graphics.drawImage(battleSprites[unit.shot[0]], centerX - 60 + unit.shot[1] + unit.shot[3], centerY + 20 +
                        unit.shot[2] + shakeOffset, Graphics.RIGHT | Graphics.BOTTOM);
            }
            // Damage numbers appear only for states 5 and 6 while attrs[5] is below 4. attrs[5]
            // picks the digit set and the height.
            if (game.currentState != 100 && (unit.attrs[0] == 5 || unit.attrs[0] == 6) && unit.attrs[5] < 4) {
                // attrs[5] 1 draws the number left-aligned with digit set 0; hitResult 1 adds the
                // upper row of battleSprites[19] and battleSprites[18].
                if (unit.attrs[5] == 1) {

                    if (unit.hitResult == 1) {
                        drawImageRegion(battleSprites[19], centerX - 60 + -10 + unit.attrs[2], centerY + 10 + unit.attrs[13] + shakeOffset, 27,
                                13, 0, 0);
                        graphics.drawImage(battleSprites[18], centerX - 60 + -20 + unit.attrs[2] + unit.drawOffsetX, centerY + 20 + unit.attrs[3] + unit.drawOffsetY +
                                shakeOffset, Graphics.LEFT | Graphics.BOTTOM);
                    }
                    drawNumber(unit.attrs[11], centerX - 60 + unit.attrs[2] + unit.drawOffsetX, centerY + 30 + unit.attrs[13] - 10 +
                            shakeOffset, 0, 1);
                } else {
                    // Other values below 4 pick digit set 1 raised 7 pixels for attrs[5] 2, or
                    // digit set 2 raised 15 pixels for anything else; only attrs[5] 2 adds the
                    // sheet row on hitResult 1.
                    if (unit.attrs[5] == 2 && unit.hitResult == 1) {
                        drawImageRegion(battleSprites[19], centerX - 60 + -10 + unit.attrs[2], centerY + 10 + unit.attrs[13] + shakeOffset, 27,
                                13, 0, 0);
                    }
                    drawNumber(unit.attrs[11], centerX - 60 + unit.attrs[2] + unit.drawOffsetX, centerY + 30 + unit.attrs[13] - 10 - (unit.attrs[5] ==
                            2 ? 7 : 15) + shakeOffset, unit.attrs[5] == 2 ? 1 : 2, 1);
                }
            }
        }
    }

    void drawBattleResult() {
        // The battle scene is drawn behind the result box only if the battle tiles are
        // loaded.
        if (battleTiles[0] != null) {
            drawBattleUnits();
        }
        // A 100x110 box centred on the screen.
        drawBox(100, 110, 0);
        // stateTimer 0 shows the gain page and 2 the loss page; any other value leaves the box
        // empty.
        if (game.stateTimer == 0) {
            // slot is used directly as the party index here, not through turnSlotsB; each member
            // takes a 30-pixel row.
            for (int slot = 0; slot < 3; slot++) {
                if (PlayerInfo.inParty[slot] == 1) {
                    drawImageRegion(battleIcon, centerX - 35 - 9, centerY - 40 + slot * 30 - 4, 18, 22, 0, 0);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString("马龙", centerX, centerY - 20 + slot * 30 - 4, Graphics.HCENTER | Graphics.BOTTOM);
                    // The shown level is the stored level minus 10, floored at 0: 12 shows 2, 7
                    // shows 0.
                    int level = PlayerInfo.level[slot] - 10;
                    if (level < 0) {
                        level = 0;
                    }
                    graphics.drawString("等级: " + level, centerX, centerY + 2 + slot * 30 - 4,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    // Same percent formula as drawBattleStats, so level must be at least 1.
                    int expPercent = PlayerInfo.exp[slot] * 100 / (10 * (PlayerInfo.level[slot] * PlayerInfo.
                            level[slot]) + 2 * PlayerInfo.level[slot]);
                    graphics.drawString("经验: " + expPercent + '/' + 100,
                            centerX, centerY + 2 + 20 + slot * 30 + 2 - 4,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    // walkFlag picks the frame: true cuts 13 rows from y 0, false 12 rows from y
                    // 13. This method reads the flag without changing it.
                    if (game.unitMode[slot] == 1 && levelUpImage != null) {
                        drawImageRegion(levelUpImage, centerX - 35 - 9 - 6, centerY - 40 - 3 + slot * 30, 30, (game.walkFlag ? 13 : 12), 0, (game.walkFlag ? 0 : 13));
                    }
                }
            }
            graphics.setColor(0xFFFFFF);
            // lastField is printed as a number with a fixed suffix.
            graphics.drawString(game.lastField + "入手", centerX - 57 + 15 + 22, centerY - 2 + 32 - 4, Graphics.LEFT | Graphics.TOP);
            graphics.drawImage(nextButton, centerX - 45, centerY + 48 - 9, 0);
        } else if (game.stateTimer == 2) {
            // The loss page repeats the same member rows without the level-up badge.
            for (int slot = 0; slot < 3; slot++) {
                if (PlayerInfo.inParty[slot] == 1) {
                    drawImageRegion(battleIcon, centerX - 35 - 9, centerY - 40 + slot * 30 - 4, 18, 22, 0, 0);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString("马龙", centerX, centerY - 20 + slot * 30 - 4, Graphics.HCENTER | Graphics.BOTTOM);
                    int level = PlayerInfo.level[slot] - 10;
                    if (level < 0) {
                        level = 0;
                    }
                    graphics.drawString("等级: " + level, centerX, centerY + 2 + slot * 30 - 4,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    int expPercent = PlayerInfo.exp[slot] * 100 / (10 * (PlayerInfo.level[slot] * PlayerInfo.
                            level[slot]) + 2 * PlayerInfo.level[slot]);
                    graphics.drawString("经验: " + expPercent + '/' + 100,
                            centerX, centerY + 2 + 20 + slot * 30 + 2 - 4,
                            Graphics.HCENTER | Graphics.BOTTOM);
                }
            }
            // lastField 0 shows a fixed message, 99 prints a zero amount, and any other value
            // prints itself.
            if (game.lastField == 0) {
                graphics.setColor(0xFFFFFF);
                graphics.drawString("经验消失", centerX - 57 + 15 + 22, centerY - 2 + 32 - 4, Graphics.LEFT | Graphics.TOP);
            } else {
                graphics.setColor(0xFFFFFF);
                if (game.lastField == 99) {
                    graphics.drawString("0损失", centerX - 57 + 15 + 22, centerY - 2 + 32 - 4, Graphics.LEFT | Graphics.TOP);
                } else {
                    graphics.drawString(game.lastField + "损失", centerX - 57 + 15 + 22, centerY - 2 + 32 - 4, Graphics.LEFT | Graphics.TOP);
                }
            }
            graphics.drawImage(nextButton, centerX - 45, centerY + 48 - 9, 0);
        }
    }

    void drawTransition() {
        // Phase 0 closes a black border inward by 10 pixels per stateTimer step on all four sides:
        // step 5 gives 50-pixel bands, and the screen is covered once the bands reach half the
        // smaller dimension.
        if (game.battlePhase == 0) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, screenWidth, 10 * game.stateTimer);
            graphics.fillRect(0, screenHeight - 10 * game.stateTimer, screenWidth, 10 * game.stateTimer);
            graphics.fillRect(0, 0, 10 * game.stateTimer, screenHeight);
            graphics.fillRect(screenWidth - 10 * game.stateTimer, 0, 10 * game.stateTimer, screenHeight);
        } else if (game.battlePhase == 1) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // Phase 1 slides image 0 in from the left and image 1 from the right at 15 pixels per
            // step; image 0 is centred on centerX - 5 when 15 * stateTimer equals centerX.
            graphics.drawImage(gameOverImages[0], game.stateTimer * 15 - 5, centerY - 8 - 15, Graphics.HCENTER | Graphics.TOP);
            graphics.drawImage(gameOverImages[1], screenWidth - game.stateTimer * 15 + 5, centerY + 8 - 15, Graphics.HCENTER | Graphics.TOP);
        } else if (game.battlePhase == 2) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // Phase 2 holds the images at the centre and lifts them by stateTimer % 3 * 2, i.e. 0,
            // 2 or 4 pixels, with image 2 fixed below.
            graphics.drawImage(gameOverImages[0], centerX - 5, centerY - 8 - 15 - game.stateTimer % 3 * 2, Graphics.HCENTER | Graphics.TOP);
            graphics.drawImage(gameOverImages[1], centerX + 5, centerY + 8 - 15 - game.stateTimer % 3 * 2, Graphics.HCENTER | Graphics.TOP);
            graphics.drawImage(gameOverImages[2], centerX, centerY + 8 + 10, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Draws a number from a horizontal digit strip by clipping to one glyph cell and shifting the
     * strip so the wanted glyph falls inside it. Glyph width is 7 + digitSet and height 9 +
     * digitSet, except set 2, which uses 10x13. mode 0 puts the last digit at x with earlier ones
     * leftward; any other mode starts the number at x.
     */
    void drawNumber(int value, int x, int y, int digitSet, int mode) {
        // Math.abs drops any sign, so -12 draws as 12.
        String text = "" + Math.abs(value);
        if (mode == 0) {
            // Right-aligned: digits are laid out leftwards from x
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(text.length() - 1 - i);
                if (digitSet == 2) {
                    // Set 2 uses fixed 10x13 cells, so digit d sits at strip x 10 * d.
                    graphics.setClip(x - 10 * i, y, 10, 13);
                    graphics.drawImage(numberSprites[1 + digitSet], x - 10 * (c - 48) - 10 * i, y, Graphics.LEFT | Graphics.TOP);
                } else {
                    graphics.setClip(x - (7 + digitSet) * i, y, 7 + digitSet, 9 + digitSet);
                    // For set 0 and digit '5' at i 0, the clip is x to x + 7 and the strip is
                    // drawn at x - 35, so strip pixels 35 to 41 show.
                    graphics.drawImage(numberSprites[1 + digitSet], x - (7 + digitSet) * (c - 48) - (7 + digitSet) * i, y, Graphics.LEFT | Graphics.TOP);
                }
            }
        } else {
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (digitSet == 2) {
                    graphics.setClip(x + 10 * i, y, 10, 13);
                    graphics.drawImage(numberSprites[1 + digitSet], x - 10 * (c - 48) + 10 * i, y, Graphics.LEFT | Graphics.TOP);
                } else {
                    graphics.setClip(x + (7 + digitSet) * i, y, 7 + digitSet, 9 + digitSet);
                    // Left-to-right layout: with set 0, "25" at x 100 clips 100 to 107 with the
                    // strip at 86 for '2', then 107 to 114 with the strip at 72 for '5'.
                    graphics.drawImage(numberSprites[1 + digitSet], x - (7 + digitSet) * (c - 48) + (7 + digitSet) * i, y, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        // The clip is reset to the full screen, discarding any clip the caller had set.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the region at srcX, srcY with its top-left at dstX, dstY, shrinking width and height
     * so the region stops at the image's right and bottom edges: a 30-pixel-wide image with srcX
     * 27 and regionW 9 draws 3 columns. drawRegion throws IllegalArgumentException for a region
     * past the image, and the shrink keeps those two edges inside it.
     */
    void drawImageRegion(Image image, int dstX, int dstY, int regionW, int regionH, int srcX, int srcY) {
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        if (imageWidth < srcX + regionW) {
            regionW = imageWidth - srcX;
        }
        if (imageHeight < srcY + regionH) {
            regionH = imageHeight - srcY;
        }
        graphics.drawRegion(image, srcX, srcY, regionW, regionH, 0, dstX, dstY, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws a 110x120 panel centred on the screen with a 24-pixel header band at its top and light
     * outlines around both; callers draw their titles at centerY - 56 inside the header.
     */
    void drawPanel(int mode) {
        int spare1 = 0;
        int spare2 = 0;
        if (mode == 1) {
            spare1 = 25;
            spare2 = 63;
        }
        graphics.setColor(0x58EE);
        graphics.fillRect(centerX - 55, centerY - 60, 110, 120);
        graphics.setColor(0x225E);
        graphics.fillRect(centerX - 55, centerY - 60, 110, 24);
        graphics.setColor(0x6DB6FF);
        graphics.drawRect(centerX - 55, centerY - 60, 110, 120);
        graphics.drawRect(centerX - 55, centerY - 60, 110, 24);
    }

    /**
     * Fills a box of the given size centred on (centerX, centerY + dy) and outlines it; 100x60
     * with dy 0 starts at centerX - 50, centerY - 30. The outline extends one pixel past the fill
     * on the right and bottom.
     */
    void drawBox(int width, int height, int dy) {
        int x = centerX - width / 2;
        int y = centerY + dy - height / 2;
        graphics.setColor(0x0E29);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(x, y, width, height);
    }

    /**
     * Draws the absolute value with numberSprites[0], whose glyphs sit 7 pixels apart in the strip
     * but are placed 6 pixels apart on screen, each clipped 7x8, so neighbours share one column
     * and the digit drawn later wins it. mode 0 ends the number at x, other modes start it at x,
     * and the clip is reset afterwards.
     */
    void drawSmallNumber(int value, int x, int y, int mode) {
        String text = "" + Math.abs(value);
        if (mode == 0) {
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(text.length() - 1 - i);
                graphics.setClip(x - 6 * i, y, 7, 8);
                graphics.drawImage(numberSprites[0], x - 7 * (c - 48) - 6 * i, y, Graphics.LEFT | Graphics.TOP);
            }
        } else {
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                graphics.setClip(x + 6 * i, y, 7, 8);
                graphics.drawImage(numberSprites[0], x - 7 * (c - 48) + 6 * i, y, Graphics.LEFT | Graphics.TOP);
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }


}
