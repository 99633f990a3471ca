/**
 * Key handler: GameView.handleKeyPressed maps the key, then calls the method for its current
 * state. The handlers change GameView's own fields and call its own methods.
 */
public class InputHandler {
    /**
     * Every handler reads and writes state through this GameView; the handler keeps no state of
     * its own.
     */
    GameView game;

    public InputHandler(GameView game) {
        this.game = game;
    }

    /**
     * Title menu, state 3: five items, battlePhase is the cursor.
     */
    void onTitleMenuKey(int keyCode) {
        if (keyCode == KeyCodes.KEY_UP || keyCode == KeyCodes.KEY_LEFT) {
            // Adding 4 instead of subtracting 1 keeps the cursor in 0..4, since Java's remainder
            // of a negative number stays negative; from 0 it wraps to 4.
            game.battlePhase = (game.battlePhase + 4) % 5;
        } else if (keyCode == KeyCodes.KEY_DOWN || keyCode == KeyCodes.KEY_RIGHT) {
            // From item 4 this wraps to 0.
            game.battlePhase = (game.battlePhase + 1) % 5;
        } else if (keyCode == KeyCodes.KEY_FIRE || keyCode == KeyCodes.KEY_SOFT_LEFT) {
            switch (game.battlePhase) {
            case 0:
                // Field 5 has the weakest enemies. The tiles were unloaded on the way back to the
                // title, so the load runs as a first run.
                game.loadGameData();
                game.initStartupData();
                PlayerInfo.nowField = 5;
                game.firstRun = true;
                game.placePlayer(2, 34, 43);
                game.heading = 1;
                // From the title, state 3, to the field, state 5; position and heading are set
                // before the move.
                game.setNextState(3, 5);
                break;

            case 1:
                // The pages return to the title, state 3, when they close.
                openPages(3, 131);
                break;

            case 2:
                openPages(3, 39);
                break;

            case 3:
                // The request runs on its own thread, so this key handler returns at once.
                new PortalRequest(this).start();
                break;

            case 4:
                // The prompt always opens on its asking screen, screenState 0.
                game.frameRenderer.screenState = 0;
                game.currentState = 35;
                break;
            }
        }
        // Every key repaints, including one that matched no branch.
        game.needsRepaint = true;
    }

    /**
     * Exit prompt, state 35: screenState 0 asks, screenState 1 offers the portal.
     */
    void onExitPromptKey(int keyCode) {
        if (game.frameRenderer.screenState == 0) {
            if (keyCode == KeyCodes.KEY_FIRE) {
                game.frameRenderer.screenState = 1;
            } else if (keyCode == KeyCodes.KEY_SOFT_RIGHT) {
                game.frameRenderer.releaseImages();
                game.currentState = 3;
            }
        } else if (keyCode == KeyCodes.KEY_FIRE) {
            new PortalRequest(this).start();
            game.exitToMidlet();
        } else if (keyCode == KeyCodes.KEY_SOFT_RIGHT) {
            game.exitToMidlet();
        }
        game.needsRepaint = true;
    }

    /**
     * Help pages, state 131: battleSubPhase is the page, 0..5.
     */
    void onHelpPagesKey(int keyCode) {
        // Help has pages 0..5; closing puts the menu cursor on row 0, help.
        turnPage(keyCode, 5, 0);
    }

    /**
     * About pages, state 39: battleSubPhase is the page, 0..9.
     */
    void onAboutKey(int keyCode) {
        // About has pages 0..9; closing puts the menu cursor on row 1, about.
        turnPage(keyCode, 9, 1);
    }

    /**
     * Field, state 5. A direction key sets the heading the walker takes at the next tile, and
     * starts a step when none is under way. The other keys act only between steps.
     */
    void onMapKey(int keyCode) {
        // Headings are 0 down, 1 up, 2 left and 3 right; any other key gives -1.
        int dir = keyCode == KeyCodes.KEY_DOWN ? 0 : keyCode == KeyCodes.KEY_UP ? 1
                : keyCode == KeyCodes.KEY_LEFT ? 2 : keyCode == KeyCodes.KEY_RIGHT ? 3 : -1;
        if (dir >= 0) {
            // nextHeading is updated even during a step, so a key pressed mid-step sets the
            // heading taken at the next tile.
            game.nextHeading = (byte) dir;
            game.keyHeld = true;
            if (!game.turnPending) {
                game.heading = (byte) dir;
                // One-tile offsets: left is x -1, right x +1, down y +1 and up y -1, so y grows
                // downward.
                game.offsetX = dir == 2 ? -1 : dir == 3 ? 1 : 0;
                game.offsetY = dir == 0 ? 1 : dir == 1 ? -1 : 0;
                // While turnPending is set, later direction keys only change nextHeading, and
                // fire, star and soft-left are ignored.
                game.turnPending = true;
            }
        } else if (!game.turnPending) {
            if (keyCode == KeyCodes.KEY_FIRE) {
                game.checkFieldMoveTarget();
            } else if (keyCode == KeyCodes.KEY_STAR) {
                game.currentState = 10;
            } else if (keyCode == KeyCodes.KEY_SOFT_LEFT) {
                // battlePhase 1 marks the menu as open, and battleSubPhase 0 starts its cursor on
                // help.
                game.battlePhase = 1;
                game.battleSubPhase = 0;
                game.currentState = 19;
            }
        }
        game.needsRepaint = true;
    }

    /**
     * In-game menu, state 19: rows help, about and main menu are battleSubPhase 0..2.
     */
    void onGameMenuKey(int keyCode) {
        if (keyCode == KeyCodes.KEY_UP) {
            // Adding 2 steps up with wrap: from row 0 to row 2.
            game.battleSubPhase = (game.battleSubPhase + 2) % 3;
        } else if (keyCode == KeyCodes.KEY_DOWN) {
            game.battleSubPhase = (game.battleSubPhase + 1) % 3;
        } else if (keyCode == KeyCodes.KEY_FIRE) {
            if (game.battleSubPhase == 0) {
                // Closing the pages returns to this menu, state 19.
                openPages(19, 131);
            } else if (game.battleSubPhase == 1) {
                openPages(19, 39);
            } else {
                game.currentState = 54;
            }
        } else if (keyCode == KeyCodes.KEY_SOFT_RIGHT) {
            // battlePhase goes back to 0 as the menu closes, after being 1 while it was open.
            game.battlePhase = 0;
            game.currentState = 5;
        }
        game.needsRepaint = true;
    }

    /**
     * "Return to the main menu?", state 54. Confirming saves the inventory slot that the
     * title-to-field load reads back.
     */
    void onExitConfirmKey(int keyCode) {
        if (keyCode == KeyCodes.KEY_FIRE) {
            // The inventory is saved before setNextState, so the slot is written before the move
            // to the title.
            game.dataStore.saveInventory(game.saveSlot);
            game.setNextState(5, 3);
        } else if (keyCode == KeyCodes.KEY_SOFT_RIGHT) {
            game.currentState = 19;
        }
        game.needsRepaint = true;
    }

    /**
     * Item screen after a chest, state 40.
     */
    void onItemObtainedKey(int keyCode) {
        if (keyCode == KeyCodes.KEY_FIRE) {
            game.currentState = 5;
            // Only fire leaves and repaints; other keys change nothing.
            game.needsRepaint = true;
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
        int[] leader = game.unitStats[0];
        // States 6 and 7 block every key, including the heal on key 0.
        if (leader[0] == 6 || leader[0] == 7) {
            return;
        }
        // idle covers states 0 and 1, so a walking leader can turn or start a move; unitActive[0]
        // must also be set, and startSkill clears it.
        boolean idle = (leader[0] == 0 || leader[0] == 1) && game.unitActive[0];
        // leader[6] holds the skill in progress and decides which key continues the combo.
        boolean combo = leader[0] == 3 && game.unitActive[0];
        if (keyCode == KeyCodes.KEY_LEFT && idle) {
            leader[0] = 1;
            // leader[5] is the facing, 2 left and 3 right, the same numbering as the field
            // headings; leader[4] restarts at 0.
            leader[5] = 2;
            leader[4] = 0;
        } else if (keyCode == KeyCodes.KEY_RIGHT && idle) {
            leader[0] = 1;
            leader[5] = 3;
            leader[4] = 0;
        } else if (keyCode == KeyCodes.KEY_RIGHT && combo && leader[6] == 9) {
            startSkill(10);
        } else if (keyCode == KeyCodes.KEY_FIRE && idle) {
            startSkill(1);
        } else if (keyCode == KeyCodes.KEY_FIRE && combo && leader[6] >= 1 && leader[6] <= 3) {
            // Example: fire during skill 2 starts skill 3; during skill 4, fire does nothing and
            // only up continues, to 9.
            startSkill(leader[6] + 1);
        } else if (keyCode == KeyCodes.KEY_UP && idle) {
            startSkill(0);
        } else if (keyCode == KeyCodes.KEY_UP && combo && leader[6] == 4) {
            startSkill(9);
        } else if (keyCode == KeyCodes.KEY_DOWN && idle) {
            leader[0] = 9;
            leader[4] = 0;
            // Down sets state 9 and clears unitActive, so no move key acts until unitActive is set
            // again.
            game.unitActive[0] = false;
        } else if (keyCode == KeyCodes.KEY_0) {
            // Key 0 works in every state except 6 and 7 and calls healUnit with 30 for each of
            // slots 0..2 whose attack flag 0 is 1.
            for (int slot = 0; slot < 3; slot++) {
                if (game.unitAttackFlags[slot][0] == 1) {
                    game.healUnit(slot, 30, 0);
                }
            }
        }
    }

    /**
     * Battle result, state 21: updateBattleResult goes on once phaseTimer is set.
     */
    void onBattleEndKey(int keyCode) {
        if (keyCode == KeyCodes.KEY_FIRE || keyCode == KeyCodes.KEY_SOFT_LEFT) {
            game.phaseTimer = 1;
        }
    }

    /**
     * Game over, state 28: keys count only once the last phase shows.
     */
    void onGameOverKey(int keyCode) {
        if (game.battlePhase == 2 && (keyCode == KeyCodes.KEY_FIRE || keyCode == KeyCodes.KEY_SOFT_LEFT)) {
            // battlePhase is reset before leaving, so the next game over starts at phase 0.
            game.battlePhase = 0;
            // From game over, state 28, to the title, state 3.
            game.setNextState(28, 3);
        }
    }

    /**
     * Starts skill 'skill' for the leader: state 3, counter leader[4] back to 0, and unitActive
     * cleared so no move key acts until it is set again.
     */
    void startSkill(int skill) {
        game.unitStats[0][0] = 3;
        game.unitStats[0][4] = 0;
        game.unitStats[0][6] = skill;
        game.unitActive[0] = false;
    }

    /**
     * Shows page 0 of the help (131) or about (39) pages over the screen 'from'.
     */
    void openPages(int from, int state) {
        // turnPage reads returnState when the pages close.
        game.returnState = from;
        game.battleSubPhase = 0;
        game.currentState = state;
    }

    /**
     * Past the last page, or on the right soft key, the pages close and battleSubPhase is set
     * back to 'row', the pages' row in the in-game menu.
     */
    void turnPage(int keyCode, int lastPage, int row) {
        if (keyCode == KeyCodes.KEY_DOWN || keyCode == KeyCodes.KEY_RIGHT || keyCode == KeyCodes.KEY_FIRE) {
            // There is no upper clamp; going past lastPage is what closes the pages, checked
            // below.
            game.battleSubPhase++;
        } else if ((keyCode == KeyCodes.KEY_UP || keyCode == KeyCodes.KEY_LEFT) && game.battleSubPhase > 0) {
            game.battleSubPhase--;
        }
        // Example with lastPage 5: fire on page 5 makes 6, and the pages close.
        if (keyCode == KeyCodes.KEY_SOFT_RIGHT || game.battleSubPhase > lastPage) {
            game.battleSubPhase = row;
            game.currentState = game.returnState;
        }
        game.needsRepaint = true;
    }
}
