import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Drives the menu or the game from one thread. It repaints, then sleeps for a time that depends on
 * the state.
 */
public class GameCanvas extends Canvas implements Runnable {

    public boolean inMenu = true;
    Mir2 midlet;
    Thread thread;
    GameView game;
    int width;
    int height;
    int halfWidth;
    int halfHeight;
    Menu menu;
    boolean linkShown = true;

    public void handleEvent(String event, boolean in, int received) {
    }

    /**
     * The logical screen is fixed at 128x128 whatever the size of the display.
     */
    public GameCanvas(Mir2 midlet) {
        this.midlet = midlet;
        width = 128;
        height = 128;
        halfWidth = width / 2;
        halfHeight = height / 2;
        setFullScreenMode(true);
        menu = new Menu(this);
    }

    /**
     * Starts the loop only once, so calling it again does nothing.
     */
    public void startThread() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void showNotify() {
        if (!inMenu) {
            if (game != null) {
                game.easyMode();
            }
        }
    }

    /**
     * Pauses the game when the canvas is hidden, but never while the menu is up.
     */
    public void hideNotify() {
        if (!inMenu && game != null) {
            game.pauseGame();
        }
    }

    public void run() {
        try {
            while (true) {
                repaintScreen();

                if (inMenu) {
                    if (menu.step >= 5) {
                        Thread.sleep(80);
                    } else {
                        Thread.sleep(80);
                    }
                } else {
                    // frame delay depends on the game state and the chosen speed level
                    if (game.state == 63 || game.state == 104) {
                        switch (GameData.delayLevel) {
                            case 0:
                                Thread.sleep(190);
                                break;
                            case 1:
                                Thread.sleep(170);
                                break;
                            case 2:
                                Thread.sleep(150);
                                break;
                            case 3:
                                Thread.sleep(130);
                                break;
                            case 4:
                                Thread.sleep(110);
                                break;
                            case 5:
                                Thread.sleep(40);
                                break;
                            case 6:
                                Thread.sleep(40);
                                break;
                            case 7:
                                Thread.sleep(40);
                                break;
                            case 8:
                                Thread.sleep(40);
                                break;
                            case 9:
                                Thread.sleep(40);
                                break;
                        }
                    } else if (game.state == 5 || (game.state == 7 && GameData.subState != 7)) {
                        // Speed levels 2 to 4 all sleep 40 ms. Levels outside 0..4 do not sleep.
                        switch (GameData.speedLevel) {
                            case 0:
                                Thread.sleep(130);
                                break;
                            case 1:
                                Thread.sleep(100);
                                break;
                            case 2:
                                Thread.sleep(40);
                                break;
                            case 3:
                                Thread.sleep(40);
                                break;
                            case 4:
                                Thread.sleep(40);
                                break;
                        }
                    } else if (game.state == 2) {
                        Thread.sleep(80);
                    } else if (game.state == 3) {
                        Thread.sleep(10);
                    } else {
                        Thread.sleep(150);
                    }
                }
                // Runs at most once, and only after linkShown has been cleared. Failures are
                // ignored.
                if (!linkShown) {
                    try {
                        midlet.platformRequest("http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel");
                    } catch (Exception exc) {
                    }
                    linkShown = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void repaintScreen() {
        repaint(0, 0, width, height);
    }

    protected void paint(Graphics g) {
        try {
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

            if (inMenu) {
                menu.draw(g);
                menu.tick();
            } else {
                // Redraws the whole frame when a clear was requested or the overlay is showing.
                // needsClear is reset so it causes one redraw only.
                if ((!game.needsClear && GameView.overlayVisible) || game.needsClear) {
                    if (game.needsClear) {
                        game.needsClear = false;
                    }
                    if (game.blueBackground) {
                        g.setColor(0x6D92FF);
                        g.fillRect(0, 0, width, height);
                    } else {
                        g.setColor(0x000000);
                        g.fillRect(0, 0, width, height);
                    }
                    game.drawFrame();
                }
                if (GameView.overlayVisible) {
                    game.screen.drawImage(game.overlay.image, game.overlay.x, game.overlay.y, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }


        // The border is drawn after everything else, even when painting threw.
        g.setColor(0xFFFF00);
        g.drawRect(0, 0, width - 1, height - 1);


    }

    public void drawBanner(Graphics g, String message) {
        g.setColor(0xFF00C8);
        g.fillRect(130, 0, 160, 16);
        g.setColor(180);
        g.drawString(message, 130, 2, 20);
    }

    /**
     * Keys go to the menu or the game, never both. Key releases only matter in the game.
     */
    protected void keyPressed(int keyCode) {
        if (inMenu) {
            menu.handleKey(keyCode);
        } else {
            game.handleKeyPressed(keyCode);
        }
    }

    protected void keyReleased(int keyCode) {
        if (!inMenu) {
            game.handleKeyReleased(keyCode);
        }
    }

    public void shutdown() {
        menu = null;
        game = null;
        midlet.destroyApp(false);
        midlet.notifyDestroyed();
    }
}
