/**
 * Key handler: GameView.handleKeyPressed maps the key, then calls the method for its current
 * state. The handlers change GameView's own fields and call its own methods.
 */
public class AppLauncher {
    GameView app;

    public AppLauncher(GameView app) {
        this.app = app;
    }

    /**
     * Title menu, state 3: five items, battlePhase is the cursor.
     */
    void onSceneKey(int keyCode) {
        if (keyCode == -1 || keyCode == -3) {
            app.battlePhase = (app.battlePhase + 4) % 5;
        } else if (keyCode == -2 || keyCode == -4) {
            app.battlePhase = (app.battlePhase + 1) % 5;
        } else if (keyCode == -5 || keyCode == -6) {
            switch (app.battlePhase) {
            case 0:
                // Field 5 has the weakest enemies. The tiles were unloaded on the way back to the
                // title, so the load runs as a first run.
                app.loadGameData();
                app.initStartupData();
                PlayerInfo.nowField = 5;
                app.firstRun = true;
                app.moveCursor(2, 34, 43);
                app.heading = 1;
                app.setNextState(3, 5);
                break;

            case 1:
                openPages(3, 131);
                break;

            case 2:
                openPages(3, 39);
                break;

            case 3:
                new AppLauncher$1(this).start();
                break;

            case 4:
                app.frameRenderer.screenState = 0;
                app.currentState = 35;
                break;
            }
        }
        app.needsRepaint = true;
    }

    /**
     * Exit prompt, state 35: screenState 0 asks, screenState 1 offers the portal.
     */
    void onStartScreenKey(int keyCode) {
        if (app.frameRenderer.screenState == 0) {
            if (keyCode == -5) {
                app.frameRenderer.screenState = 1;
            } else if (keyCode == -7) {
                app.frameRenderer.releaseImages();
                app.currentState = 3;
            }
        } else if (keyCode == -5) {
            new AppLauncher$2(this).start();
            app.exitToMidlet();
        } else if (keyCode == -7) {
            app.exitToMidlet();
        }
        app.needsRepaint = true;
    }

    /**
     * Help pages, state 131: battleSubPhase is the page, 0..5.
     */
    void onOverlayKey(int keyCode) {
        turnPage(keyCode, 5, 0);
    }

    /**
     * About pages, state 39: battleSubPhase is the page, 0..9.
     */
    void onAboutKey(int keyCode) {
        turnPage(keyCode, 9, 1);
    }

    /**
     * Field, state 5. A direction key sets the heading the walker takes at the next tile, and
     * starts a step when none is under way. The other keys act only between steps.
     */
    void onMapKey(int keyCode) {
        int dir = keyCode == -2 ? 0 : keyCode == -1 ? 1 : keyCode == -3 ? 2 : keyCode == -4 ? 3 : -1;
        if (dir >= 0) {
            app.nextHeading = (byte) dir;
            app.keyHeld = true;
            if (!app.turnPending) {
                app.heading = (byte) dir;
                app.offsetX = dir == 2 ? -1 : dir == 3 ? 1 : 0;
                app.offsetY = dir == 0 ? 1 : dir == 1 ? -1 : 0;
                app.turnPending = true;
            }
        } else if (!app.turnPending) {
            if (keyCode == -5) {
                app.checkFieldMoveTarget();
            } else if (keyCode == 42) {
                app.currentState = 10;
            } else if (keyCode == -6) {
                app.battlePhase = 1;
                app.battleSubPhase = 0;
                app.currentState = 19;
            }
        }
        app.needsRepaint = true;
    }

    /**
     * In-game menu, state 19: rows help, about and main menu are battleSubPhase 0..2.
     */
    void onHelpMenuKey(int keyCode) {
        if (keyCode == -1) {
            app.battleSubPhase = (app.battleSubPhase + 2) % 3;
        } else if (keyCode == -2) {
            app.battleSubPhase = (app.battleSubPhase + 1) % 3;
        } else if (keyCode == -5) {
            if (app.battleSubPhase == 0) {
                openPages(19, 131);
            } else if (app.battleSubPhase == 1) {
                openPages(19, 39);
            } else {
                app.currentState = 54;
            }
        } else if (keyCode == -7) {
            app.battlePhase = 0;
            app.currentState = 5;
        }
        app.needsRepaint = true;
    }

    /**
     * "Return to the main menu?", state 54. Confirming saves the inventory slot that the
     * title-to-field load reads back.
     */
    void onExitConfirmKey(int keyCode) {
        if (keyCode == -5) {
            app.mainFrame.saveInventory((short) app.moveDirection);
            app.setNextState(5, 3);
        } else if (keyCode == -7) {
            app.currentState = 19;
        }
        app.needsRepaint = true;
    }

    /**
     * Item screen after a chest, state 40.
     */
    void onItemObtainedKey(int keyCode) {
        if (keyCode == -5) {
            app.currentState = 5;
            app.needsRepaint = true;
        }
    }

    /**
     * Scripted walk, state 7: it runs by itself, so keys do nothing.
     */
    void onFieldEventKey(int keyCode) {
    }

    /**
     * Battle, state 63. Only the leader, slot 0, is driven by keys, and never while it falls or is
     * down. Fire chains the combo 1, 2, 3, 4; up starts 0, or 9 after 4; forward after 9 is 10.
     */
    void onBattleKey(int keyCode) {
        int[] leader = app.unitStats[0];
        if (leader[0] == 6 || leader[0] == 7) {
            return;
        }
        boolean idle = (leader[0] == 0 || leader[0] == 1) && app.unitActive[0];
        boolean combo = leader[0] == 3 && app.unitActive[0];
        if (keyCode == -3 && idle) {
            leader[0] = 1;
            leader[5] = 2;
            leader[4] = 0;
        } else if (keyCode == -4 && idle) {
            leader[0] = 1;
            leader[5] = 3;
            leader[4] = 0;
        } else if (keyCode == -4 && combo && leader[6] == 9) {
            startSkill(10);
        } else if (keyCode == -5 && idle) {
            startSkill(1);
        } else if (keyCode == -5 && combo && leader[6] >= 1 && leader[6] <= 3) {
            startSkill(leader[6] + 1);
        } else if (keyCode == -1 && idle) {
            startSkill(0);
        } else if (keyCode == -1 && combo && leader[6] == 4) {
            startSkill(9);
        } else if (keyCode == -2 && idle) {
            leader[0] = 9;
            leader[4] = 0;
            app.unitActive[0] = false;
        } else if (keyCode == 48) {
            for (int slot = 0; slot < 3; slot++) {
                if (app.unitAttackFlags[slot][0] == 1) {
                    app.healUnit(slot, 30, 0);
                }
            }
        }
    }

    /**
     * Battle result, state 21: beginBattleTurn goes on once phaseTimer is set.
     */
    void onBattleEndKey(int keyCode) {
        if (keyCode == -5 || keyCode == -6) {
            app.phaseTimer = 1;
        }
    }

    /**
     * Game over, state 28: keys count only once the last phase shows.
     */
    void onGameOverKey(int keyCode) {
        if (app.battlePhase == 2 && (keyCode == -5 || keyCode == -6)) {
            app.battlePhase = 0;
            app.setNextState(28, 3);
        }
    }

    void startSkill(int skill) {
        app.unitStats[0][0] = 3;
        app.unitStats[0][4] = 0;
        app.unitStats[0][6] = skill;
        app.unitActive[0] = false;
    }

    /**
     * Shows page 0 of the help (131) or about (39) pages over the screen 'from'.
     */
    void openPages(int from, int state) {
        app.returnState = from;
        app.battleSubPhase = 0;
        app.currentState = state;
    }

    /**
     * Past the last page, or on the right soft key, the pages close and battleSubPhase is set
     * back to 'row', the pages' row in the in-game menu.
     */
    void turnPage(int keyCode, int lastPage, int row) {
        if (keyCode == -2 || keyCode == -4 || keyCode == -5) {
            app.battleSubPhase++;
        } else if ((keyCode == -1 || keyCode == -3) && app.battleSubPhase > 0) {
            app.battleSubPhase--;
        }
        if (keyCode == -7 || app.battleSubPhase > lastPage) {
            app.battleSubPhase = row;
            app.currentState = app.returnState;
        }
        app.needsRepaint = true;
    }
}
