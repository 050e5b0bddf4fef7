/*
 * Runs six timed puzzle levels, each as one static routine called with a phase number: 0 allocates
 * a fresh GameScreen.levelData array and seeds it, 1 advances a small state machine, and 2 draws
 * the current state onto GameScreen.canvasGraphics. The routines share GameScreen's static fields,
 * so levelData, currentState, nextState, selection and the key bit masks carry state from an
 * update to the following draw. At the start of phase 1, currentState takes nextState, so a state
 * chosen during one update takes effect on the next one; the timed-mode switch is the exception
 * and sets both at once. In every level, state 0 waits for handleBack, state 2 for
 * updateCountdown, and state 3 builds a puzzle; input is read in state 4 (state 5 in the math
 * level), and after the outcome states updateWait leads back to a new puzzle, directly or through
 * a slide-out state 8. The operandText field carries the grid level's step label from its update
 * to its draw.
 */
package BRBO;

public final class PuzzleScreens {
    /**
     * Text drawn above the grid in runGridLevel. State 3 sets it to the sign of levelData[32]
     * followed by the step size in levelData[33], for example "-7" for sign -1 and step 7. It is
     * drawn at x 64 plus the odd-row slide offset, so it moves in with the odd rows.
     */
    static String operandText;

    // phase 0 sets the level up, 1 updates it, 2 draws it
    public static void runPatternLevel(int phase) {
        // Setup allocates 40 ints. The puzzle uses offsets 2, 14 and 22 as the data for three tile
        // rows, [10], [32] and [33] for the balance row, [11] to [13] and [30] to [39] for layout
        // and answer data, and [0] as the state 1 accumulator. levelData is created before
        // startRound and startLevel run, and the writes after them go into the new array.
        if (phase == 0) {
            GameScreen.levelData = new int[40];
            GameScreen.startRound();
            GameScreen.startLevel(2, 0);
            GameScreen.levelData[37] = 0;
            GameScreen.levelData[38] = 3999;
        }
        if (phase == 1) {
            // Promoting nextState here means a state chosen later in this update takes effect only
            // on the next frame, so the draw phase in between still sees the state that was just
            // processed.
            GameScreen.currentState = GameScreen.nextState;
            if (GameScreen.currentState != 1) {
                // Outside state 1, updateTimedMode is polled every frame. When it returns true,
                // nextState and currentState both become 1, so the switch below runs case 1 in
                // this same update; [38] is zeroed and setPendingKeys(-5, -5) and saveValue are
                // called. updateClock still runs on that frame because it sits after the inner if,
                // but it is skipped in the frames that follow while the state stays 1.
                if (GameScreen.updateTimedMode()) {
                    GameScreen.nextState = 1;
                    GameScreen.currentState = 1;
                    GameScreen.levelData[38] = 0;
                    GameScreen.setPendingKeys(-5, -5);
                    GameScreen.saveValue();
                }
                GameScreen.updateClock();
            }
            switch (GameScreen.currentState) {
                case 0:
                    // State 0 waits for handleBack to return true and then queues the countdown
                    // state 2; state 2 queues the puzzle builder 3 once updateCountdown returns
                    // true.
                    if (GameScreen.handleBack()) {
                        GameScreen.nextState = 2;
                    }
                    break;

                case 1:
                    // State 1 adds frameDelta to levelData[0] on each update. The break skips
                    // hasEvents until the total reaches 1500, or until any bit is set in
                    // keysPressed or keysHeld. Example: with frameDelta 50 and [0] starting at 0,
                    // an idle player reaches 1500 after 30 updates.
                    GameScreen.levelData[0] += GameScreen.frameDelta;
                    if (GameScreen.levelData[0] < 1500 && ((GameScreen.keysPressed | GameScreen.keysHeld) == 0)) {
                        break;
                    }
                    GameScreen.hasEvents();
                    break;

                case 2:
                    if (GameScreen.updateCountdown()) {
                        GameScreen.nextState = 3;
                    }
                    break;

                case 3:
                    // Puzzle builder. [1] takes currentValue, and the loop walks balanceTable rows
                    // while the next row's column 0 is at most currentValue + 1, stopping there or
                    // at the table's last row. Example: with column-0 values 0, 5, 10 and
                    // currentValue 6, row 1 passes (5 <= 7) and row 2 fails (10 > 7), so loopIndex
                    // ends at 1. Row 0 is used when even row 1 fails the test.
                    GameScreen.levelData[1] = (GameScreen.currentValue);
                    GameScreen.loopIndex = 0;
                    while ((GameScreen.loopIndex < (GameScreen.balanceTable.length - 1))
                            && (GameScreen.balanceTable[GameScreen.loopIndex + 1][0] <= (GameScreen.levelData[1] + 1))) {
                        GameScreen.loopIndex++;
                    }
                    // Columns 1 to 3 of the chosen row are stored in [10], [32] and [33] before
                    // setupPattern(levelData, 2) is called with the same array.
                    GameScreen.levelData[10] = (GameScreen.balanceTable[GameScreen.loopIndex][1]);
                    GameScreen.levelData[32] = (GameScreen.balanceTable[GameScreen.loopIndex][2]);
                    GameScreen.levelData[33] = (GameScreen.balanceTable[GameScreen.loopIndex][3]);
                    GameScreen.setupPattern(GameScreen.levelData, 2);
                    // Masking with 0xFFFF keeps the value non-negative, so % 3 yields 0, 1 or 2.
                    // The result places the row drawn from offset 2 at y 90, 105 or 120 in [11].
                    // [39] keeps the matching index, which is the selection index that state 4
                    // maps to the same y and passes to selectIndex.
                    switch ((GameScreen.random.nextInt() & 0xFFFF) % 3) {
                        case 0:
                            GameScreen.levelData[11] = (90);
                            GameScreen.levelData[39] = (0);
                            break;

                        case 1:
                            GameScreen.levelData[11] = (105);
                            GameScreen.levelData[39] = (1);
                            break;

                        case 2:
                            GameScreen.levelData[11] = (120);
                            GameScreen.levelData[39] = (2);
                            break;
                    }
                    // arrangePattern is called with the three offsets 2, 14 and 22. The draw phase
                    // later passes the same offsets to drawTileRow for the rows at y [11], [12]
                    // and [13].
                    GameScreen.arrangePattern(GameScreen.levelData, 2, 14, 22);
                    // The two remaining y positions go to [12] and [13], so 90, 105 and 120 are
                    // each used once. Traces: [11] 90 gives [12] 105 and [13] 120; [11] 105 gives
                    // 90 and 120; [11] 120 gives 90 and 105.
                    GameScreen.levelData[12] = (90);
                    if (GameScreen.levelData[12] == GameScreen.levelData[11]) {
                        GameScreen.levelData[12] = (105);
                    }
                    GameScreen.levelData[13] = (105);
                    if ((GameScreen.levelData[13] == GameScreen.levelData[11]) || (GameScreen.levelData[13] == GameScreen.levelData[12])) {
                        GameScreen.levelData[13] = (120);
                    }
                    // [34] to [36] are the last argument of the three drawTileRow calls, one per
                    // row, and all start at 5. [30] is the highlight y and starts at 105 with
                    // selection 1, the middle row. answerTime is cleared before input begins.
                    GameScreen.levelData[34] = (5);
                    GameScreen.levelData[35] = (5);
                    GameScreen.levelData[36] = (5);
                    GameScreen.levelData[30] = (105);
                    GameScreen.selection = (1);
                    GameScreen.answerTime = (0);
                    GameScreen.nextState = 4;
                    break;

                case 4:
                    // Input is handled only on frames with a pressed or held key.
                    // updateSelection(1, 3) adjusts GameScreen.selection, and the switch maps
                    // selection 0, 1, 2 to highlight y 90, 105, 120, the same values used for the
                    // rows.
                    if ((GameScreen.keysPressed | GameScreen.keysHeld) != 0) {
                        GameScreen.updateSelection(1, 3);

                        switch (GameScreen.selection) {
                            case 0:
                                GameScreen.levelData[30] = 90;
                                break;

                            case 1:
                                GameScreen.levelData[30] = 105;
                                break;

                            case 2:
                                GameScreen.levelData[30] = 120;
                                break;
                        }
                        // A press in mask 0x00040020 submits. selectIndex receives the row index
                        // kept in [39], and its result picks outcome state 5 (true) or 6 (false),
                        // which the draw phase shows with drawPanel(true) or drawPanel(false).
                        if ((GameScreen.keysPressed & 0x00040020) != 0) {
                            if (GameScreen.selectIndex(GameScreen.levelData[39])) {
                                GameScreen.nextState = 5;
                            } else {
                                GameScreen.nextState = 6;
                            }
                        }
                    }
                    break;

                case 6:
                case 5:
                    // Both outcome states wait for updateWait to return true, then go back to
                    // state 3 so that a new puzzle is built.
                    if (GameScreen.updateWait()) {
                        GameScreen.nextState = 3;
                    }
                    break;
            }
        }
        if (phase == 2) {
            // Drawing starts with the strings[2] message and the timer. States 0 to 2 then show
            // the menu, the hint or the countdown, and the later states show the puzzle.
            GameScreen.drawMessage(GameScreen.canvasGraphics, GameScreen.strings[2]);
            GameScreen.drawTimer();
            if ((GameScreen.currentState == 2)
                    || (GameScreen.currentState == 1)
                    || (GameScreen.currentState == 0)) {
                if (GameScreen.currentState == 1) {
                    GameScreen.drawHint();
                } else if (GameScreen.currentState == 0) {
                    GameScreen.updateMenu(false);
                } else {
                    GameScreen.drawCounter(GameScreen.countdown);
                }
            } else {
                // The eight entries [2] to [9] choose frames in tertiarySprites[0], with frame = 8
                // * value + position; value 3 at position 5 draws frame 29. A value of 12 skips
                // that position. All of these frames go to (13, 30), and frame 96 is drawn over
                // them at the same spot.
                GameScreen.tertiarySprites[0].style = (0);
                GameScreen.loopIndex = 0;
                while (GameScreen.loopIndex < 8) {
                    if (GameScreen.levelData[2 + GameScreen.loopIndex] != 12) {
                        GameScreen.tertiarySprites[0].drawFrame(GameScreen.canvasGraphics, (8 * (GameScreen.levelData[2 + GameScreen.loopIndex]) + GameScreen.loopIndex), 13, 30, 0, 0, 0);
                    }
                    GameScreen.loopIndex++;
                }
                GameScreen.tertiarySprites[0].drawFrame(GameScreen.canvasGraphics, 96, 13, 30, 0, 0, 0);
                GameScreen.canvasGraphics.setColor(0x97fef4);
                // The highlight bar starts 3 pixels above the selected row's y in [30] and is 15
                // pixels tall, the distance between row positions. For [30] 105 it covers y 102 to
                // 116.
                GameScreen.canvasGraphics.fillRect(10, (GameScreen.levelData[30] - 3), 117, 15);
                GameScreen.tertiarySprites[0].drawFrame(GameScreen.canvasGraphics, 111, 85, 45, 0, 0, 0);
                // imageSprites[4] image 2 is drawn at x 5 and 6 pixels below the highlighted row's
                // y, so it follows the selection.
                GameScreen.drawSprite(
                        GameScreen.imageSprites[4],
                        2,
                        5,
                        GameScreen.levelData[30] + 6,
                        -2,
                        0,
                        8);
                // The row at y [11] is drawn from offset 2 and the others from 14 and 22. Each
                // call uses x 23 and its own entry from [34] to [36].
                GameScreen.drawTileRow(23, GameScreen.levelData[11], GameScreen.levelData, 2, GameScreen.levelData[34]);
                GameScreen.drawTileRow(23, GameScreen.levelData[12], GameScreen.levelData, 14, GameScreen.levelData[35]);
                GameScreen.drawTileRow(23, GameScreen.levelData[13], GameScreen.levelData, 22, GameScreen.levelData[36]);
                // Dashed vertical line at x 29: 5-pixel segments every 7 pixels from y 16,
                // continuing while a segment's end stays below 160. The last segment starts at 149
                // (16 + 19 * 7), so 20 segments are drawn.
                int lineY = 16;
                GameScreen.canvasGraphics.setColor(0xe2723f);
                while ((lineY + 5) < 160) {
                    GameScreen.canvasGraphics.drawLine(29, lineY, 29, (lineY + 5));
                    lineY += 7;
                }
                GameScreen.imageSprites[1].style = (1);
                GameScreen.imageSprites[1].drawString(GameScreen.canvasGraphics, GameScreen.strings[174], 64, 70, 1);
            }
            // The outcome panel and then the value are drawn last, over the puzzle. drawValue is
            // skipped only in state 0 with gameType 0.
            if (GameScreen.currentState == 5) {
                GameScreen.drawPanel(true);
            } else if (GameScreen.currentState == 6) {
                GameScreen.drawPanel(false);
            }
            if ((GameScreen.gameType != 0) || (GameScreen.currentState > 0)) {
                GameScreen.drawValue();
            }
        }
    }

    /**
     * Arithmetic level. State 3 picks a difficulty tier from currentValue, builds a sum,
     * difference, product or quotient, hides one of its terms and offers four choices. States 4
     * and 8 slide the equation panel in and out, using [19] as its x offset, and state 5 reads the
     * choice.
     */
    public static void runMathLevel(int phase) {
        if (phase == 0) {
            // 31 ints of puzzle state. stringCache is replaced by the four operator symbols,
            // indexed by the operator code kept in [6] and [11]: 0 for +, 1 for -, 2 for * and 3
            // for /.
            GameScreen.levelData = new int[31];
            GameScreen.stringCache = new String[4];
            GameScreen.startRound();
            GameScreen.levelData[15] = 0;
            // [19] starts at 128 (0x80), the offset at which the 128-pixel panel is drawn a full
            // width away from its resting place.
            GameScreen.levelData[19] = 0x80;
            GameScreen.stringCache[0] = "+";
            GameScreen.stringCache[1] = "-";
            GameScreen.stringCache[2] = "*";
            GameScreen.stringCache[3] = "/";
            GameScreen.startLevel(2, 0);
            // [23] starts at 3999, above the 1500 that state 1 compares it with. Timed-mode entry
            // below resets it to 0, so state 1 then waits for the accumulated frameDelta or a key.
            GameScreen.levelData[23] = 3999;
        }
        if (phase == 1) {
            GameScreen.currentState = GameScreen.nextState;
            if (GameScreen.currentState != 1) {
                if (GameScreen.updateTimedMode()) {
                    GameScreen.nextState = 1;
                    GameScreen.currentState = 1;
                    GameScreen.levelData[23] = 0;
                    GameScreen.setPendingKeys(-5, -5);
                    GameScreen.saveValue();
                }
                GameScreen.updateClock();
            }
            switch (GameScreen.currentState) {
                case 0:
                    if (GameScreen.handleBack()) {
                        GameScreen.nextState = 2;
                    }
                    break;

                case 1:
                    GameScreen.levelData[23] += GameScreen.frameDelta;
                    if (GameScreen.levelData[23] < 1500 && ((GameScreen.keysPressed | GameScreen.keysHeld) == 0)) {
                        break;
                    }
                    GameScreen.hasEvents();
                    break;

                case 2:
                    if (GameScreen.updateCountdown()) {
                        GameScreen.nextState = 3;
                    }
                    break;

                case 3: {
                    // Tier = currentValue * 8 / 100, so 0 to 12 gives tier 0, 13 to 24 gives tier
                    // 1 and 99 gives tier 7; for example 50 gives 400 / 100 = 4. The tier then
                    // picks a generator kind for [29] and a range code for [30].
                    GameScreen.levelData[16] = (GameScreen.currentValue * 8 / 100);
                    switch (GameScreen.levelData[16]) {
                        case 0:
                            // Tier 0 picks kind 0, 6 or 1 with range code -1. These three kinds
                            // build their operands without reading rangeMin or rangeMax. Higher
                            // tiers pair kinds 2 to 5 and 7 to 8 with range codes 0 to 8.
                            switch ((GameScreen.random.nextInt() & 0x7FFFFFFF) % 3) {
                                case 0:
                                    GameScreen.levelData[29] = (0);
                                    GameScreen.levelData[30] = (-1);
                                    break;

                                case 1:
                                    GameScreen.levelData[29] = (6);
                                    GameScreen.levelData[30] = (-1);
                                    break;

                                case 2:
                                    GameScreen.levelData[29] = (1);
                                    GameScreen.levelData[30] = (-1);
                                    break;
                            }

                            break;

                        case 1:
                            GameScreen.levelData[29] = 2;
                            GameScreen.levelData[30] = 0;
                            break;

                        case 2:
                            switch ((GameScreen.random.nextInt() & 0x7FFFFFFF) % 3) {
                                case 0:
                                    GameScreen.levelData[29] = (2);
                                    GameScreen.levelData[30] = (1);
                                    break;

                                case 1:
                                    GameScreen.levelData[29] = (3);
                                    GameScreen.levelData[30] = (0);
                                    break;

                                case 2:
                                    GameScreen.levelData[29] = (7);
                                    GameScreen.levelData[30] = (4);
                                    break;
                            }
                            break;

                        case 3:
                            switch ((GameScreen.random.nextInt() & 0x7FFFFFFF) % 4) {
                                case 0:
                                    GameScreen.levelData[29] = (2);
                                    GameScreen.levelData[30] = (2);
                                    break;

                                case 1:
                                    GameScreen.levelData[29] = (3);
                                    GameScreen.levelData[30] = (1);
                                    break;

                                case 2:
                                    GameScreen.levelData[29] = (7);
                                    GameScreen.levelData[30] = (5);
                                    break;

                                case 3:
                                    GameScreen.levelData[29] = (4);
                                    GameScreen.levelData[30] = (0);
                                    break;
                            }

                            break;

                        case 4:
                            switch ((GameScreen.random.nextInt() & 0x7FFFFFFF) % 4) {
                                case 0:
                                    GameScreen.levelData[29] = (2);
                                    GameScreen.levelData[30] = (3);
                                    break;

                                case 1:
                                    GameScreen.levelData[29] = (3);
                                    GameScreen.levelData[30] = (2);
                                    break;

                                case 2:
                                    GameScreen.levelData[29] = (4);
                                    GameScreen.levelData[30] = (1);
                                    break;

                                case 3:
                                    GameScreen.levelData[29] = (5);
                                    GameScreen.levelData[30] = (0);
                                    break;
                            }

                            break;

                        case 5:
                            switch ((GameScreen.random.nextInt() & 0x7FFFFFFF) % 4) {
                                case 0:
                                    GameScreen.levelData[29] = (3);
                                    GameScreen.levelData[30] = (3);
                                    break;

                                case 1:
                                    GameScreen.levelData[29] = (4);
                                    GameScreen.levelData[30] = (2);
                                    break;

                                case 2:
                                    GameScreen.levelData[29] = (5);
                                    GameScreen.levelData[30] = (1);
                                    break;

                                case 3:
                                    GameScreen.levelData[29] = (8);
                                    GameScreen.levelData[30] = (6);
                                    break;
                            }

                            break;

                        case 6:
                            switch ((GameScreen.random.nextInt() & 0x7FFFFFFF) % 3) {
                                case 0:
                                    GameScreen.levelData[29] = (4);
                                    GameScreen.levelData[30] = (3);
                                    break;

                                case 1:
                                    GameScreen.levelData[29] = (5);
                                    GameScreen.levelData[30] = (2);
                                    break;

                                case 2:
                                    GameScreen.levelData[29] = (8);
                                    GameScreen.levelData[30] = (7);
                                    break;
                            }
                            break;

                        case 7:
                            switch ((GameScreen.random.nextInt() & 0x7FFFFFFF) % 2) {
                                case 0:
                                    GameScreen.levelData[29] = (5);
                                    GameScreen.levelData[30] = (3);
                                    break;

                                case 1:
                                    GameScreen.levelData[29] = (8);
                                    GameScreen.levelData[30] = (8);
                                    break;
                            }
                            break;
                    }
                    int operandA = 0;
                    int operandB = 0;
                    int result = 0;
                    int rangeMin = -1;
                    int rangeMax = -1;
                    // The range code becomes bounds. Kinds 2 to 5 loop over results n from
                    // rangeMin up to rangeMax - 1; kinds 7 and 8 divide rangeMin and rangeMax by
                    // each divisor to bound the second factor. Example: code 1 gives rangeMin 34
                    // and rangeMax 55.
                    switch (GameScreen.levelData[30]) {
                        case 0:
                            rangeMin = (12);
                            rangeMax = 33;
                            break;

                        case 1:
                            rangeMin = (34);
                            rangeMax = 55;
                            break;

                        case 2:
                            rangeMin = (56);
                            rangeMax = 77;
                            break;

                        case 3:
                            rangeMin = (78);
                            rangeMax = 99;
                            break;

                        case 4:
                            rangeMin = (10);
                            rangeMax = 33;
                            break;

                        case 5:
                            rangeMin = (34);
                            rangeMax = 99;
                            break;

                        case 6:
                            rangeMin = (10);
                            rangeMax = 39;
                            break;

                        case 7:
                            rangeMin = (40);
                            rangeMax = 69;
                            break;

                        case 8:
                            rangeMin = (70);
                            rangeMax = 99;
                            break;
                    }
                    switch (GameScreen.levelData[29]) {
                        // Kind 0, small sums. A roll of 0 to 19 falls into bands of 8, 6, 4 and 2
                        // that set operandA to 1, 2, 3 or 4, and operandB = offset in the band +
                        // operandA. So A <= B and A + B <= 9, and the 20 rolls give the 20 such
                        // pairs once each. Example: roll 15 is in the third band with offset 1, so
                        // A 3, B 4 and result 7.
                        case 0: {
                            int roll = ((GameScreen.random.nextInt()
                                    & 0x7FFFFFFF) % 20);
                            int offset;
                            int base;
                            if (roll < 8) {
                                operandA = (1);
                                offset = (roll);
                                base = 1;
                            } else if (roll < 14) {
                                operandA = (2);
                                offset = (roll - 8);
                                base = 2;
                            } else if (roll < 18) {
                                operandA = (3);
                                offset = (roll - 14);
                                base = 3;
                            } else {
                                operandA = (4);
                                offset = (roll - 18);
                                base = 4;
                            }
                            operandB = offset + base;
                            result = operandA + operandB;
                            break;
                        }

                        // Kind 1 uses the same scheme over 25 rolls: A 9 with B 1 to 9, A 8 with B
                        // 2 to 8, A 7 with B 3 to 7, A 6 with B 3 to 5, and A 5 with B 4. Example:
                        // roll 12 gives A 8, offset 3, B 5 and result 13.
                        case 1: {
                            int roll = ((GameScreen.random.nextInt()
                                    & 0x7FFFFFFF) % 25);
                            int offset;
                            int base;
                            if (roll < 9) {
                                operandA = (9);
                                offset = (roll);
                                base = 1;
                            } else if (roll < 16) {
                                operandA = (8);
                                offset = (roll - 9);
                                base = 2;
                            } else if (roll < 21) {
                                operandA = (7);
                                offset = (roll - 16);
                                base = 3;
                            } else if (roll < 24) {
                                operandA = (6);
                                offset = (roll - 21);
                                base = 3;
                            } else {
                                operandA = (5);
                                offset = (roll - 24);
                                base = 4;
                            }
                            operandB = offset + base;
                            result = operandA + operandB;
                            break;
                        }

                        // Kind 2, sums without a carry. Each result n in the range weighs its ones
                        // digit, so a number ending in 0 is never chosen. pick lands inside one
                        // n's share, and operandB = sum - pick runs from 1 up to that ones digit,
                        // leaving operandA with the same tens and a smaller ones digit. Example:
                        // code 0 starts at 12 with weight 2; pick 0 gives sum 2, B 2, A 10, while
                        // pick 1 gives B 1 and A 11.
                        case 2: {
                            int total = 0;
                            for (int n = rangeMin; n < rangeMax; n++) {
                                total += (n % 10);
                            }
                            int pick = ((GameScreen.random.nextInt()
                                    & 0x7FFFFFFF) % total);
                            int sum = 0;
                            for (int n = rangeMin; n < rangeMax; n++) {
                                sum += n % 10;
                                if (pick < sum) {
                                    result = n;
                                    operandB = sum - pick;
                                    operandA = result - operandB;
                                    break;
                                }
                            }
                            break;
                        }

                        // Kind 3, sums with a carry. n counts only when its tens part exceeds 10
                        // (n >= 20), weighted 9 minus its ones digit. operandB = 10 - (sum - pick)
                        // then lies between n's ones digit + 1 and 9, so B's ones digit exceeds
                        // n's and A + B carries. Example with code 1: n 34 weighs 5; pick 0 gives
                        // sum 5, B 5, A 29, and 29 + 5 = 34.
                        case 3: {
                            int total = 0;
                            for (int n = rangeMin; n < rangeMax; n++) {
                                int weight = 9 - n % 10;
                                if (n - n % 10 > 10) {
                                    total += weight;
                                }
                            }
                            int pick = ((GameScreen.random.nextInt()
                                    & 0x7FFFFFFF) % total);
                            int sum = 0;
                            for (int n = rangeMin; n < rangeMax; n++) {
                                int weight = 9 - n % 10;
                                if (n - n % 10 > 10) {
                                    sum += weight;
                                }
                                if (pick < sum) {
                                    result = n;
                                    operandB = 10 - (sum - pick);
                                    operandA = result - operandB;
                                    break;
                                }
                            }
                            break;
                        }

                        // Kind 4, two-digit sums without a carry, from 20 up. For result n, B
                        // takes tens from 1 and a ones digit from 0 to n's ones digit, staying at
                        // most n / 2 so that B <= A. The weight counts those B values: digits *
                        // (half / 10 - 1) full decades plus min(digits, half % 10 + 1) in the
                        // last. The first loop writes the min test with n instead of digits, which
                        // gives the same value after % 10 + 1.
                        case 4: {
                            int total = 0;
                            int start = 20 > rangeMin ? 20 : rangeMin;
                            for (int n = start; n < rangeMax; n++) {
                                int half = n / 2;
                                total += (n % 10 + 1) * (half / 10 - 1)
                                        + ((n % 10 + 1 < half % 10 + 1 ? n : half) % 10 + 1);
                            }
                            int pick = ((GameScreen.random.nextInt()
                                    & 0x7FFFFFFF) % total);
                            int sum = 0;
                            for (int n = start; n < rangeMax; n++) {
                                int half = n / 2;
                                int digits = n % 10 + 1;
                                int weight = digits * (half / 10 - 1)
                                        + (digits < half % 10 + 1 ? digits : half % 10 + 1);
                                sum += weight;
                                if (pick < sum) {
                                    result = n;
                                    // offset is pick's position inside n's weight; dividing it by
                                    // digits gives B's decade and the remainder B's ones digit.
                                    // Example n 24: half 12, digits 5, weight 0 + min(5, 3) = 3,
                                    // so offsets 0 to 2 give B 10, 11, 12 and A 14, 13, 12.
                                    int offset = pick - (sum - weight);
                                    operandB = (offset / digits + 1) * 10 + offset % digits;
                                    operandA = result - operandB;
                                    break;
                                }
                            }
                            break;
                        }

                        // Kind 5, two-digit sums with a carry. B's ones digit runs from n's ones
                        // digit + 1 to 9 (digits = 9 - ones choices) and its tens from 1; the last
                        // decade allows half % 10 - ones values, or none when that is negative.
                        // Example n 31: half 15, digits 8, weight 0 + (5 - 1) = 4. Offsets 0 to 3
                        // give B 12 to 15 and A 19 to 16, and 19 + 12 = 31 carries.
                        case 5: {
                            int total = 0;
                            int start = 20 > rangeMin ? 20 : rangeMin;
                            for (int n = start; n < rangeMax; n++) {
                                int half = n / 2;
                                total += (9 - n % 10) * (half / 10 - 1)
                                        + (0 > half % 10 - n % 10 ? 0 : half % 10 - n % 10);
                            }
                            int pick = ((GameScreen.random.nextInt()
                                    & 0x7FFFFFFF) % total);
                            int sum = 0;
                            for (int n = start; n < rangeMax; n++) {
                                int half = n / 2;
                                int digits = 9 - n % 10;
                                int weight = digits * (half / 10 - 1)
                                        + (0 > half % 10 - n % 10 ? 0 : half % 10 - n % 10);
                                sum += weight;
                                if (pick < sum) {
                                    result = n;
                                    int offset = pick - (sum - weight);
                                    operandB = (offset / digits + 1) * 10 + offset % digits + n % 10 + 1;
                                    operandA = result - operandB;
                                    break;
                                }
                            }
                            break;
                        }

                        // Kind 6, small products. One of six cases sets A to 0 or 1 with B from 1
                        // to 9, or uses a fixed pair: 2 x 2, 2 x 3, 2 x 4 or 3 x 3. result is A *
                        // B, so A 0 gives result 0.
                        case 6:
                            switch ((GameScreen.random.nextInt() & 0x7FFFFFFF) % 6) {
                                case 0:
                                    operandA = (0);
                                    operandB = (((GameScreen.random.nextInt() & 0x7FFFFFFF) % 9) + 1);
                                    break;

                                case 1:
                                    operandA = (1);
                                    operandB = (((GameScreen.random.nextInt() & 0x7FFFFFFF) % 9) + 1);
                                    break;

                                case 2:
                                    operandA = (2);
                                    operandB = (2);
                                    break;

                                case 3:
                                    operandA = (2);
                                    operandB = (3);
                                    break;

                                case 4:
                                    operandA = (2);
                                    operandB = (4);
                                    break;

                                case 5:
                                    operandA = (3);
                                    operandB = (3);
                                    break;
                            }

                            result = operandA * operandB;
                            break;

                        // Kind 7, products of one-digit factors in the range. The first loop finds
                        // the smallest divisor from 2 with rangeMin / divisor <= 9. Then, for each
                        // divisor while rangeMax / divisor > divisor, B runs from max(divisor,
                        // ceil(rangeMin / divisor)) to min(9, rangeMax / divisor), so A <= B <= 9.
                        // Example code 6 (10 to 39): divisors 2, 3, 4 and 5 contribute 5, 6, 6 and
                        // 3 pairs, total 20, and divisor 6 stops the loop since 39 / 6 = 6.
                        case 7: {
                            int total = 0;
                            int firstDivisor;
                            for (firstDivisor = 2; (rangeMin / firstDivisor) > 9; firstDivisor++) {
                            }
                            for (int divisor = firstDivisor; (rangeMax / divisor) > divisor; divisor++) {
                                int low = (rangeMin / divisor) + ((rangeMin % divisor) == 0 ? 0 : 1);
                                int from = divisor > low ? divisor : low;
                                total += (9 < rangeMax / divisor ? 9 : rangeMax / divisor) - from + 1;
                            }
                            int pick = ((GameScreen.random.nextInt()
                                    & 0x7FFFFFFF) % total);
                            int sum = 0;
                            int divisor;
                            for (divisor = 2; (rangeMin / divisor) > 9; divisor++) {
                            }
                            for (; (rangeMax / divisor) > divisor; divisor++) {
                                int low = (rangeMin / divisor) + ((rangeMin % divisor) == 0 ? 0 : 1);
                                int from = divisor > low ? divisor : low;
                                int count = (9 < rangeMax / divisor ? 9 : rangeMax / divisor) - from + 1;
                                sum += count;
                                // The second pass repeats the count with a running sum and stops
                                // at the divisor whose count holds pick; pick - (sum - count) is
                                // the position inside it. In the example above, pick 7 passes
                                // divisor 2 (sum 5) and lands at position 2 of divisor 3, whose B
                                // starts at 4, so B 6 and result 18.
                                if (pick < sum) {
                                    operandA = divisor;
                                    operandB = from + (pick - (sum - count));
                                    result = operandA * operandB;
                                    break;
                                }
                            }

                            break;
                        }

                        // Kind 8, products of a one-digit divisor and a two-digit factor. For each
                        // divisor from 2 while rangeMax / divisor > 9, B runs from max(10,
                        // ceil(rangeMin / divisor)) to rangeMax / divisor. Example code 8 (70 to
                        // 99): divisor 2 gives B 35 to 49, 15 values; divisor 9 gives B 10 and 11;
                        // divisor 10 stops the loop since 99 / 10 = 9.
                        case 8: {
                            int total = 0;
                            for (int divisor = 2; (rangeMax / divisor) > 9; divisor++) {
                                int low = (rangeMin / divisor) + ((rangeMin % divisor) == 0 ? 0 : 1);
                                int from = (10 > low) ? 10 : low;
                                total += rangeMax / divisor - from + 1;
                            }
                            int pick = ((GameScreen.random.nextInt()
                                    & 0x7FFFFFFF) % total);
                            int sum = 0;
                            for (int divisor = 2; (rangeMax / divisor) > 9; divisor++) {
                                int low = (rangeMin / divisor) + ((rangeMin % divisor) == 0 ? 0 : 1);
                                int from = (10 > low ? 10 : low);
                                int count = rangeMax / divisor - from + 1;
                                sum += count;
                                if (pick < sum) {
                                    operandA = divisor;
                                    operandB = from + (pick - (sum - count));
                                    result = operandA * operandB;
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    // Kinds 0 to 5 produce a sum and 6 to 8 a product. [5], [6], [7] and [8] hold
                    // the left term, operator, right term and answer. Each puzzle is shown at
                    // random either forward (operator 0 or 2: operand op operand = result) or
                    // backward (operator 1 or 3: result op one operand = the other), with the two
                    // operands in random order.
                    if (GameScreen.levelData[29] <= 5) {
                        if (((GameScreen.random.nextInt() & 0x7FFFFFFF) % 2) == 0) {
                            GameScreen.levelData[6] = (0);
                            GameScreen.levelData[8] = (result);
                            if (((GameScreen.random.nextInt() & 0x7FFFFFFF) % 2) == 0) {
                                GameScreen.levelData[5] = (operandA);
                                GameScreen.levelData[7] = (operandB);
                            } else {
                                GameScreen.levelData[5] = (operandB);
                                GameScreen.levelData[7] = (operandA);
                            }
                        } else {
                            GameScreen.levelData[6] = (1);
                            GameScreen.levelData[5] = (result);
                            if (((GameScreen.random.nextInt() & 0x7FFFFFFF) % 2) == 0) {
                                GameScreen.levelData[7] = (operandA);
                                GameScreen.levelData[8] = (operandB);
                            } else {
                                GameScreen.levelData[7] = (operandB);
                                GameScreen.levelData[8] = (operandA);
                            }
                        }
                    } else {
                        if (((GameScreen.random.nextInt() & 0x7FFFFFFF) % 2) == 0) {
                            GameScreen.levelData[6] = (2);
                            GameScreen.levelData[8] = (result);
                            if (((GameScreen.random.nextInt() & 0x7FFFFFFF) % 2) == 0) {
                                GameScreen.levelData[5] = (operandA);
                                GameScreen.levelData[7] = (operandB);
                            } else {
                                GameScreen.levelData[5] = (operandB);
                                GameScreen.levelData[7] = (operandA);
                            }
                        } else {
                            GameScreen.levelData[6] = (3);
                            GameScreen.levelData[5] = (result);
                            if (((GameScreen.random.nextInt() & 0x7FFFFFFF) % 2) == 0) {
                                GameScreen.levelData[7] = (operandA);
                                GameScreen.levelData[8] = (operandB);
                            } else {
                                GameScreen.levelData[7] = (operandB);
                                GameScreen.levelData[8] = (operandA);
                            }
                            // never divide by zero: swap the zero into the dividend
                            if (GameScreen.levelData[7] == 0) {
                                // Example: result 0 from 0 x 5 shown as a division can come out as
                                // 0 / 0 = 5; the swap turns it into 0 / 5 = 0.
                                int swap = GameScreen.levelData[8];
                                GameScreen.levelData[8] = GameScreen.levelData[7];
                                GameScreen.levelData[7] = swap;
                            }
                        }

                    }
                    // [9] picks the hidden term: 0 the left term, 1 the operator, 2 the right
                    // term, 3 the answer. When the answer [8] is 0, half the time slot 3 is
                    // hidden; otherwise slot 2 is hidden, or slot 0 when the left term is 0 as
                    // well. The next branches choose among slots 0, 2 and 3 with equal chance.
                    if (GameScreen.levelData[8] == 0) {

                        if (((GameScreen.random.nextInt() & 0x7FFFFFFF) % 2) == 0) {
                            GameScreen.levelData[9] = (GameScreen.levelData[5] == 0 ? 0
                                    : 2);
                        } else {
                            GameScreen.levelData[9] = (3);
                        }
                    } else if (GameScreen.levelData[7] == 1) {
                        switch ((GameScreen.random.nextInt() & 0x7FFFFFFF) % 3) {
                            case 0:
                                GameScreen.levelData[9] = (0);
                                break;
                            case 1:
                                GameScreen.levelData[9] = (2);
                                break;
                            case 2:
                                GameScreen.levelData[9] = (3);
                                break;
                        }
                    } else if (((GameScreen.levelData[5] == 2) && (GameScreen.levelData[7] == 2))
                            || (GameScreen.levelData[6] == 0) || (GameScreen.levelData[6] == 2)) {

                        switch ((GameScreen.random.nextInt() & 0x7FFFFFFF) % 3) {
                            case 0:
                                GameScreen.levelData[9] = (0);
                                break;
                            case 1:
                                GameScreen.levelData[9] = (2);
                                break;
                            case 2:
                                GameScreen.levelData[9] = (3);
                                break;
                        }
                    } else if (((GameScreen.levelData[5] == 4) && (GameScreen.levelData[7] == 2))
                            || (GameScreen.levelData[6] == 1) || (GameScreen.levelData[6] == 3)) {

                        switch ((GameScreen.random.nextInt() & 0x7FFFFFFF) % 3) {
                            case 0:
                                GameScreen.levelData[9] = (0);
                                break;
                            case 1:
                                GameScreen.levelData[9] = (2);
                                break;
                            case 2:
                                GameScreen.levelData[9] = (3);
                                break;
                        }
                    } else {
                        GameScreen.levelData[9] = (GameScreen.random.nextInt() & 0x0000FFFF) % 4;
                    }
                    // [10] to [13] copy the equation and [14] the hidden slot. The draw phase
                    // reads these copies, and [10 + [14]] is the hidden term that the choices are
                    // built around.
                    GameScreen.levelData[10] = (GameScreen.levelData[5]);
                    GameScreen.levelData[11] = (GameScreen.levelData[6]);
                    GameScreen.levelData[12] = (GameScreen.levelData[7]);
                    GameScreen.levelData[13] = (GameScreen.levelData[8]);
                    GameScreen.levelData[14] = (GameScreen.levelData[9]);
                    // When the operator is hidden, the choices are the four symbols in stringCache
                    // and the answer index [28] equals the operator code. Otherwise [28] comes
                    // from randomRange(0, 3) and marks where the true value sits among [24] to
                    // [27].
                    if (GameScreen.levelData[14] == 1) {

                        GameScreen.levelData[28] = (GameScreen.levelData[11]);
                    } else {
                        GameScreen.levelData[28] = GameScreen.randomRange(0, 3);
                        GameScreen.levelData[24 + GameScreen.levelData[28]] = GameScreen.levelData[10 + GameScreen.levelData[14]];

                        // Each decoy keeps the answer's tens and shifts its ones digit by an
                        // amount from randomRange(1, 3), (4, 6) or (7, 9), wrapping mod 10,
                        // filling the next positions after [28] mod 4. Example: answer 47 at
                        // position 2 with shifts 2, 5 and 8 gives [27] 49, [24] 42 and [25] 45.
                        int tens = GameScreen.levelData[24 + GameScreen.levelData[28]] / 10;
                        int ones = GameScreen.levelData[24 + GameScreen.levelData[28]] % 10;
                        GameScreen.levelData[24 + (GameScreen.levelData[28] + 1) % 4] = (tens * 10 + (ones + GameScreen.randomRange(1, 3)) % 10);
                        GameScreen.levelData[24 + (GameScreen.levelData[28] + 2) % 4] = (tens * 10 + (ones + GameScreen.randomRange(4, 6)) % 10);
                        GameScreen.levelData[24 + (GameScreen.levelData[28] + 3) % 4] = (tens * 10 + (ones + GameScreen.randomRange(7, 9)) % 10);
                    }
                    // [19] goes back to 128, so state 4 slides the new panel in from x -128.
                    GameScreen.levelData[19] = (128);
                    GameScreen.nextState = 4;
                    break;
                }

                case 4:
                    // Slide-in moves 32 pixels per update: 128, 96, 64, 32, 0. At 0 the panel
                    // rests at x 0, and state 5 starts with selection -1 and answerTime cleared.
                    GameScreen.levelData[19] -= 32;
                    if (GameScreen.levelData[19] <= 0) {
                        GameScreen.answerTime = (0);
                        GameScreen.selection = (-1);
                        GameScreen.nextState = 5;
                    }
                    break;

                case 5:
                    // updateSelection(0, 4) runs on every update in this state, not only on frames
                    // with keys as in the pattern level. A press in mask 0x00040020 passes [28] to
                    // selectIndex, whose result chooses state 6 (true) or 7 (false).
                    GameScreen.updateSelection(0, 4);
                    if ((GameScreen.keysPressed & 0x00040020) != 0) {
                        if (GameScreen.selectIndex(GameScreen.levelData[28])) {
                            GameScreen.nextState = 6;
                        } else {
                            GameScreen.nextState = 7;
                        }
                    }
                    break;

                case 7:
                case 6:
                    // After either outcome, updateWait gates the move to state 8, which slides the
                    // panel out.
                    if (GameScreen.updateWait()) {
                        GameScreen.nextState = 8;
                    }
                    break;

                case 8:
                    // Slide-out multiplies [19] by 4 with a left shift by 2. It arrives here at 0
                    // from state 4, and 0 << 2 stays 0, so a zero becomes 1: 0, 1, 4, 16, 64, 256.
                    // Once it reaches 128 or more it is clamped to 128, and state 3 builds the
                    // next puzzle.
                    if (GameScreen.levelData[19] >= 128) {
                        GameScreen.levelData[19] = (128);
                        GameScreen.nextState = 3;
                        break;
                    }
                    GameScreen.levelData[19] <<= 2;
                    if (GameScreen.levelData[19] == 0) {
                        GameScreen.levelData[19] = 1;
                    }
                    break;
            }
        }
        if (phase == 2) {
            GameScreen.drawMessage(GameScreen.canvasGraphics, GameScreen.strings[4]);
            GameScreen.drawTimer();
            GameScreen.imageSprites[2].style = (0);
            if ((GameScreen.currentState == 2)
                    || (GameScreen.currentState == 1)
                    || (GameScreen.currentState == 0)) {
                if (GameScreen.currentState == 1) {
                    GameScreen.drawHint();
                } else if (GameScreen.currentState == 0) {
                    GameScreen.updateMenu(false);
                } else if (GameScreen.currentState == 2) {
                    GameScreen.drawCounter(GameScreen.countdown);
                }
            } else {
                // In state 4 the panel is drawn at -[19], coming in from the left. In other states
                // it is drawn at +[19], so state 8 moves it off to the right and state 3, with
                // [19] at 128, keeps it off-screen.
                int slideX = GameScreen.levelData[19];
                if (GameScreen.currentState == 4) {
                    slideX = -GameScreen.levelData[19];
                }
                GameScreen.canvasGraphics.setColor(GameScreen.secondColor);
                GameScreen.canvasGraphics.fillRect(slideX, 34, 128, 33);
                GameScreen.canvasGraphics.setColor(0xffffff);
                GameScreen.canvasGraphics.fillRect(slideX, 34, 128, 1);
                GameScreen.canvasGraphics.fillRect(slideX, 65, 128, 1);
                // Terms sit at x 24, 44, 64, 84 and 104 relative to the panel, with "=" at 84.
                // slotX maps the hidden slot onto this layout, moving slot 3, the answer, past the
                // "=" to position 4. Example: [14] 3 gives slotX 80, so the dark box spans x 94 to
                // 114 around the answer at 104.
                int slotX = 20
                        * (GameScreen.levelData[14] == 3 ? GameScreen.levelData[14] + 1
                        : GameScreen.levelData[14]);

                GameScreen.imageSprites[2].drawNumber(GameScreen.canvasGraphics, GameScreen.levelData[10], slideX + 24, 46, (0x10 | 0x1));
                GameScreen.imageSprites[2].drawString(GameScreen.canvasGraphics, GameScreen.stringCache[GameScreen.levelData[11]], slideX + 44, 46, (0x10 | 0x1));
                GameScreen.imageSprites[2].drawNumber(GameScreen.canvasGraphics, GameScreen.levelData[12], slideX + 64, 46, (0x10 | 0x1));
                GameScreen.imageSprites[2].drawString(GameScreen.canvasGraphics, "=", slideX + 84, 46, (0x10 | 0x1));
                GameScreen.imageSprites[2].drawNumber(GameScreen.canvasGraphics, GameScreen.levelData[13], slideX + 104, 46, (0x10 | 0x1));

                // The dark 21-by-21 box is drawn after the terms and covers the hidden one; its
                // content is drawn over it next.
                GameScreen.canvasGraphics.setColor(0x383838);
                GameScreen.canvasGraphics.fillRect(
                        slotX + slideX + 24 - 10,
                        40,
                        21,
                        21);
                // After a choice (states 6 to 8) the box shows the value or symbol at answer index
                // [28], not the player's selection; before that it shows "?".
                if ((GameScreen.currentState == 6)
                        || (GameScreen.currentState == 7)
                        || (GameScreen.currentState == 8)) {
                    if (GameScreen.levelData[14] != 1) {
                        GameScreen.imageSprites[2].drawNumber(GameScreen.canvasGraphics, GameScreen.levelData[24 + GameScreen.levelData[28]], 24
                                + slotX + slideX, 46, (0x10 | 0x1));
                    } else {
                        GameScreen.imageSprites[2].drawString(
                                GameScreen.canvasGraphics,
                                GameScreen.stringCache[0 + GameScreen.levelData[28]],
                                24 + slotX + slideX,
                                46,
                                (0x10 | 0x1));
                    }
                } else {
                    GameScreen.imageSprites[2].drawString(GameScreen.canvasGraphics, "?", 24 + slotX + slideX, 46, (0x10 | 0x1));
                }
                // The answer bar appears while choosing and during the outcome wait, states 5 to
                // 7. The four choices occupy 16-pixel cells from x 32, with text centred at 40 +
                // 16 * choice; the dark cell and the two arrow sprites follow
                // GameScreen.selection.
                if ((GameScreen.currentState >= 5)
                        && (GameScreen.currentState <= 7)) {
                    GameScreen.canvasGraphics.setColor(GameScreen.secondColor);
                    GameScreen.canvasGraphics.fillRect(0, 106, 128, 16);
                    GameScreen.canvasGraphics.setColor(0x383838);
                    GameScreen.canvasGraphics.drawLine(0, 105, 128, 105);
                    GameScreen.canvasGraphics.drawLine(0, 122, 128, 122);
                    GameScreen.canvasGraphics.fillRect(
                            32 + 16 * GameScreen.selection,
                            106,
                            16,
                            16);
                    GameScreen.drawSprite(
                            GameScreen.imageSprites[4],
                            0,
                            32 + 16 * GameScreen.selection + 8,
                            106 + 24,
                            0,
                            1,
                            4);
                    GameScreen.drawSprite(
                            GameScreen.imageSprites[4],
                            1,
                            32 + 16 * GameScreen.selection + 8,
                            106 - 8,
                            0,
                            -1,
                            4);
                    GameScreen.imageSprites[2].style = (0);
                    if (GameScreen.levelData[14] == 1) {
                        for (int choice = 0; choice < 4; choice++) {
                            GameScreen.imageSprites[2].drawString(GameScreen.canvasGraphics, GameScreen.stringCache[0 + choice], 40 + choice * 16, 111, (0x10 | 0x1));
                        }
                    } else {
                        for (int choice = 0; choice < 4; choice++) {
                            GameScreen.imageSprites[2].drawNumber(GameScreen.canvasGraphics, GameScreen.levelData[24 + choice], 40 + choice * 16, 111, (0x10 | 0x1));
                        }
                    }
                    GameScreen.imageSprites[1].style = (1);
                    GameScreen.imageSprites[1].drawString(GameScreen.canvasGraphics, GameScreen.strings[157], 64, 135, 1);
                }
            }
            // Outcome panels: state 6 calls drawPanel(true) and state 7 drawPanel(false), matching
            // the states chosen from selectIndex.
            if (GameScreen.currentState == 6) {
                GameScreen.drawPanel(true);
            } else if (GameScreen.currentState == 7) {
                GameScreen.drawPanel(false);
            }
            if ((GameScreen.gameType != 0) || (GameScreen.currentState > 0)) {
                GameScreen.drawValue();
            }
        }
    }

    /**
     * Picture level. Records read from resource 38 describe up to three items and the number of
     * answer options. State 3 picks a record from a difficulty band and shuffles the option order
     * and the items' placement, and state 4 moves a cursor over the options until one is
     * submitted.
     */
    public static void runSequenceLevel(int phase) {
        if (phase == 0) {
            // 60 ints of puzzle state and 100 record slots. [59] = -1 holds the previously used
            // record index, so the first pick cannot collide with it.
            GameScreen.levelData = new int[60];
            GameScreen.levelRecords = new long[100];
            GameScreen.levelData[59] = (-1);
            GameScreen.startRound();
            // Resource layout as read here: two bytes are skipped; eight big-endian 16-bit band
            // ends are shifted right by 3 into [21..28], with [20] = 0; then [28] entries of eight
            // big-endian bytes each follow. Example: bytes 0x01 0x40 give 320 >> 3 = 40.
            // levelRecords holds 100 entries, so [28] must not exceed 100.
            byte[] data = GameScreen.loadResource(38, true);
            int offset = 2;
            GameScreen.levelData[20] = (0);
            // Entries [20] to [28] form band boundaries: band b covers record indices from [20 +
            // b] up to [21 + b] - 1. [28], the last boundary, also sets how many records the next
            // loop reads.
            for (int band = 0; band < 8; band++) {
                GameScreen.levelData[20 + band + 1] = ((((data[offset]
                        & 0xff) << 8) + (data[offset + 1] & 0xff)) >> 3);
                offset += 2;
            }
            // Each record is assembled big-endian: the long is shifted left by 8 before the next
            // byte is added, so the first of the eight bytes ends up in the top byte. Masking with
            // 0xff keeps negative bytes from sign-extending into the higher bits.
            for (int entry = 0; entry < GameScreen.levelData[28]; entry++) {
                GameScreen.levelRecords[entry] = 0;
                for (int b = 0; b < 8; b++) {
                    GameScreen.levelRecords[entry] = GameScreen.levelRecords[entry] << 8;
                    GameScreen.levelRecords[entry] += (data[offset] & 0xff);
                    offset++;
                }
            }

            GameScreen.startLevel(2, 0);
            GameScreen.levelData[57] = 0;
            GameScreen.levelData[58] = 3999;
        }
        if (phase == 1) {
            GameScreen.currentState = GameScreen.nextState;
            if (GameScreen.currentState != 1) {
                if (GameScreen.updateTimedMode()) {
                    GameScreen.nextState = 1;
                    GameScreen.currentState = 1;
                    GameScreen.levelData[58] = 0;
                    GameScreen.setPendingKeys(-5, -5);
                    GameScreen.saveValue();
                }
                GameScreen.updateClock();
            }
            switch (GameScreen.currentState) {
                case 0:
                    if (GameScreen.handleBack()) {
                        GameScreen.nextState = 2;
                    }
                    break;

                case 1:
                    // State 1 accumulates frameDelta in [58], the entry set to 3999 at setup and
                    // zeroed on timed-mode entry.
                    GameScreen.levelData[58] += GameScreen.frameDelta;
                    if (GameScreen.levelData[58] < 1500 && ((GameScreen.keysPressed | GameScreen.keysHeld) == 0)) {
                        break;
                    }
                    GameScreen.hasEvents();
                    break;

                case 2:
                    if (GameScreen.updateCountdown()) {
                        GameScreen.nextState = 3;
                    }
                    break;

                case 3: {
                    // Band from currentValue: below 6 is band 0, 6 to 11 band 1, 12 to 24 band 2,
                    // and so on up to 90 and above for band 7. For example 30 falls in band 3,
                    // which covers 25 to 39.
                    byte level = GameScreen.currentValue;
                    int band = (level < 6) ? 0 : (level < 12) ? 1
                            : (level < 25) ? 2
                            : (level < 40) ? 3
                            : (level < 55) ? 4
                            : (level < 72) ? 5
                            : (level < 90) ? 6
                            : 7;
                    // [1] picks one of five frame sets; option frames are offset by [1] * 4 inside
                    // tertiarySprites[0].
                    GameScreen.levelData[1] = (GameScreen.random.nextInt() & 0x0000FFFF) % 5;
                    // Record index [4] is drawn from [20 + band] inclusive to [21 + band]
                    // exclusive and redrawn while it equals the previous pick in [59], so the same
                    // record does not come twice in a row. Example: bounds 0 and 40 give indices 0
                    // to 39.
                    do {
                        GameScreen.levelData[4] = ((GameScreen.random.nextInt() & 0x0000FFFF) % (GameScreen.levelData[20
                                + band + 1] - GameScreen.levelData[20
                                + band]))
                                + GameScreen.levelData[20 + band];
                    } while (GameScreen.levelData[4] == GameScreen.levelData[59]);
                    GameScreen.levelData[59] = GameScreen.levelData[4];
                    // Bits 59 and 60 of the record give a count from 0 to 3, and adding 2 makes
                    // [6] the number of options. For example, field value 1 means three options.
                    GameScreen.levelData[6] = ((int) ((GameScreen.levelRecords[GameScreen.levelData[4]] & 0x1800000000000000L) >> 59) + 2);
                    // Shuffle: [7 + slot] gets the order number k placed in that slot, and a slot
                    // still at -1 is free, so occupied slots are retried. The slot receiving k = 0
                    // is saved in [5], the slot that state 4 accepts as right. [11] serves as
                    // scratch.
                    for (int k = 0; k < 4; k++) {
                        GameScreen.levelData[7 + k] = (-1);
                        GameScreen.levelData[12 + k] = (-1);
                    }
                    for (int k = 0; k < GameScreen.levelData[6]; k++) {
                        do {
                            GameScreen.levelData[11] = ((GameScreen.random.nextInt() & 0x0000FFFF) % GameScreen.levelData[6]);
                        } while (GameScreen.levelData[7 + GameScreen.levelData[11]] >= 0);
                        if (k == 0) {
                            GameScreen.levelData[5] = (GameScreen.levelData[11]);
                        }
                        GameScreen.levelData[7 + GameScreen.levelData[11]] = (k);
                    }
                    GameScreen.levelData[11] = (GameScreen.random.nextInt() & 0x0000FFFF) % 4;
                    // [12] to [15] become a random permutation of 0 to 3 by the same retry method.
                    // An option's frame is [12 + its order number] + [1] * 4, so the correct
                    // option shows whatever frame [12] maps to.
                    for (int k = 0; k < 4; k++) {
                        do {
                            GameScreen.levelData[11] = ((GameScreen.random.nextInt() & 0x0000FFFF) % 4);
                        } while (GameScreen.levelData[12 + GameScreen.levelData[11]] >= 0);

                        GameScreen.levelData[12 + GameScreen.levelData[11]] = (k);
                    }

                    // The low two bits of the record give [2], the number of items drawn, 0 to 3.
                    // [30] to [32] become a random permutation of 0 to [2] - 1 that tells each
                    // drawn item which record field to read, and [33] to [35] are per-item 0 or 1
                    // flags that set the item's drawing direction.
                    GameScreen.levelData[2] = ((int) (GameScreen.levelRecords[GameScreen.levelData[4]] & 3L));
                    for (int k = 0; k < 3; k++) {
                        GameScreen.levelData[30 + k] = (-1);
                    }
                    for (int k = 0; k < GameScreen.levelData[2]; k++) {
                        do {
                            GameScreen.levelData[45] = ((GameScreen.random.nextInt() & 0x0000FFFF) % GameScreen.levelData[2]);
                        } while (GameScreen.levelData[30 + GameScreen.levelData[45]] != -1);

                        GameScreen.levelData[30 + GameScreen.levelData[45]] = (k);
                    }
                    for (int k = 0; k < 3; k++) {
                        GameScreen.levelData[33 + k] = ((GameScreen.random.nextInt() & 0x0000FFFF) % 2);
                    }
                    // The cursor [17] starts on option 1, and setFrame loads that option's frame
                    // so that the draw phase can render it with drawCurrent.
                    GameScreen.levelData[17] = 1;
                    GameScreen.tertiarySprites[0].setFrame(GameScreen.levelData[12 + GameScreen.levelData[7 + GameScreen.levelData[17]]] + (GameScreen.levelData[1]) * 4, true);
                    GameScreen.answerTime = (0);
                    GameScreen.nextState = 4;
                    break;
                }

                case 4: {
                    int sound = -1;
                    // Mask 0x00008010 moves the cursor back and 0x00010040 forward, both wrapping
                    // around the [6] options and calling setFrame for the new option. Mask
                    // 0x00040020 submits: a cursor equal to [5] calls updateBalance(true) and
                    // picks state 5; any other cursor calls updateBalance(false) and picks state
                    // 6.
                    if ((GameScreen.keysPressed & 0x00008010) != 0) {
                        sound = 11;
                        if (--GameScreen.levelData[17] < 0) {
                            GameScreen.levelData[17] = (GameScreen.levelData[6] - 1);
                        }
                        GameScreen.tertiarySprites[0].setFrame(GameScreen.levelData[12 + GameScreen.levelData[7 + GameScreen.levelData[17]]] + (GameScreen.levelData[1]) * 4, true);
                    } else if ((GameScreen.keysPressed & 0x00010040) != 0) {
                        sound = 11;
                        if (++GameScreen.levelData[17] >= GameScreen.levelData[6]) {
                            GameScreen.levelData[17] = (0);
                        }
                        GameScreen.tertiarySprites[0].setFrame(GameScreen.levelData[12 + GameScreen.levelData[7 + GameScreen.levelData[17]]] + (GameScreen.levelData[1]) * 4, true);
                    } else if ((GameScreen.keysPressed & 0x00040020) != 0) {
                        sound = -1;
                        if (GameScreen.levelData[17] == GameScreen.levelData[5]) {
                            GameScreen.nextState = 5;
                            GameScreen.updateBalance(true);
                        } else {
                            GameScreen.nextState = 6;
                            GameScreen.updateBalance(false);
                        }
                    } else if ((GameScreen.keysPressed | GameScreen.keysHeld) != 0) {
                        sound = 12;
                    }
                    // Only sound 12, set for key activity not matched above, reaches playTrack,
                    // and only while more than 15 seconds remain by timeLimit - elapsedMs / 1000
                    // and pressKind is 0. Example: timeLimit 60 and elapsedMs 50000 leave 10
                    // seconds, so no sound plays.
                    if (((GameScreen.timeLimit - (GameScreen.elapsedMs / 1000)) > 15)
                            && (sound == 12)) {
                        if (GameScreen.pressKind == 0) {
                            GameScreen.playTrack(sound);
                        }

                    }
                    break;
                }

                case 6:
                case 5:
                    if (GameScreen.updateWait()) {
                        GameScreen.nextState = 3;
                    }
                    break;
            }
        }
        if (phase == 2) {
            GameScreen.drawMessage(GameScreen.canvasGraphics, GameScreen.strings[0]);
            GameScreen.drawTimer();
            switch (GameScreen.currentState) {
                case 0:
                    GameScreen.updateMenu(false);
                    break;
                case 1:
                    GameScreen.drawHint();
                    break;
                case 2:
                    GameScreen.drawCounter(GameScreen.countdown);
                    break;
                case 4:
                case 5:
                case 6:
                    // Two background bands fill the bottom (y 122 to 149, then a darker strip from
                    // 128 to 143) behind the option row, and the strings[175] caption is drawn at
                    // y 111.
                    GameScreen.canvasGraphics.setColor(0xd5eeff);
                    GameScreen.canvasGraphics.fillRect(0, 122, 128, 28);
                    GameScreen.canvasGraphics.setColor(0x68a6cf);
                    GameScreen.canvasGraphics.fillRect(0, 128, 128, 16);
                    GameScreen.imageSprites[1].style = (1);
                    GameScreen.imageSprites[1].drawString(GameScreen.canvasGraphics, GameScreen.strings[175], 64, 111, 1);
                    for (int item = 0; item < GameScreen.levelData[2]; item++) {
                        // Each item reads a 21-bit field of the record starting at bit 2 + 19 *
                        // [30 + item]; for [30 + item] 1 the shift is 21. Bit 9 of that field goes
                        // to [47] and selects a frame variant, and [48] is -1 or +1 from the
                        // item's flag.
                        GameScreen.levelData[46] = (int) (GameScreen.levelRecords[GameScreen.levelData[4]] >> (2 + GameScreen.levelData[30
                                + item] * 0x13) & 0x001FFFFFL);
                        GameScreen.levelData[47] = ((GameScreen.levelData[46] >> 9)
                                & 1);
                        GameScreen.levelData[48] = GameScreen.levelData[33 + item] > 0 ? -1
                                : +1;
                        // Placement by item count: with three items x is 64, 32 and 96 and y is
                        // 56, 98 and 98; with two items x is 32 and 96 at y 80; with one, x 64 at
                        // y 80.
                        GameScreen.levelData[49] = (item == 0
                                && GameScreen.levelData[2] != 2) ? 64
                                : (GameScreen.levelData[2] - item == 1) ? 96 : 32;
                        GameScreen.levelData[50] = GameScreen.levelData[2] < 3 ? 80
                                : (item == 0) ? 56 : 98;
                        // The item frame is 21 plus bit 9 times the direction, so it is 20, 21 or
                        // 22 depending on the bit and the flag.
                        GameScreen.tertiarySprites[0].drawFrame(GameScreen.canvasGraphics, 21 + GameScreen.levelData[47]
                                * (GameScreen.levelData[48]), GameScreen.levelData[49], GameScreen.levelData[50], 0, 0, 0);
                        // [53] counts how many of the three 3-bit groups at bits 16, 13 and 10 are
                        // non-zero; [54] lies 15 pixels away from the item's x against its
                        // direction, and [55] 7 or 12 pixels above its y depending on bit 9. These
                        // entries are set just before drawSlots(16); the block after repeats this
                        // for the groups at bits 6, 3 and 0 on the other side before drawSlots(6).
                        GameScreen.levelData[53] = 0;
                        for (int bit = 0; bit < 9; bit += 3) {
                            if (((GameScreen.levelData[46] >> (16 - bit)) & 7) > 0) {
                                GameScreen.levelData[53]++;
                            }
                        }
                        GameScreen.levelData[54] = GameScreen.levelData[49] - 15 * GameScreen.levelData[48];
                        GameScreen.levelData[55] = GameScreen.levelData[47] > 0 ? GameScreen.levelData[50]
                                - 6 - 1 : GameScreen.levelData[50] - 11 - 1;
                        GameScreen.drawSlots(16);
                        GameScreen.levelData[53] = 0;
                        for (int bit = 0; bit < 9; bit += 3) {
                            if (((GameScreen.levelData[46] >> (6 - bit)) & 7) > 0) {
                                GameScreen.levelData[53]++;
                            }
                        }
                        GameScreen.levelData[54] = GameScreen.levelData[49] + 15 * GameScreen.levelData[48];
                        GameScreen.levelData[55] = GameScreen.levelData[47] > 0 ? GameScreen.levelData[50]
                                - 16 - 1 : GameScreen.levelData[50] - 11 - 1;
                        GameScreen.drawSlots(6);
                    }
                    // Options are 19 pixels apart and centred on x 64: the first x is 64 - [6] *
                    // 19 / 2, so three options sit at 36, 55 and 74.
                    GameScreen.levelData[16] = (64 - ((GameScreen.levelData[6] * 19) / 2));
                    for (int option = 0; option < GameScreen.levelData[6]; option++) {
                        // The cursor option gets a light box, its frame loaded by setFrame through
                        // drawCurrent, and arrow sprites 23 pixels below and 8 above. Other
                        // options draw their frame directly from the shuffled tables.
                        if (option == GameScreen.levelData[17]) {
                            GameScreen.canvasGraphics.setColor(0xa7e9ff);
                            GameScreen.canvasGraphics.fillRect(
                                    GameScreen.levelData[16] - 2,
                                    128,
                                    18,
                                    16);
                            GameScreen.tertiarySprites[0].drawCurrent(GameScreen.canvasGraphics, GameScreen.levelData[16], 130, 0, 0, 0);
                            GameScreen.drawSprite(
                                    GameScreen.imageSprites[4],
                                    0,
                                    GameScreen.levelData[16] + 7,
                                    128 + 23,
                                    0,
                                    -1,
                                    4);
                            GameScreen.drawSprite(
                                    GameScreen.imageSprites[4],
                                    1,
                                    GameScreen.levelData[16] + 7,
                                    128 - 8,
                                    0,
                                    1,
                                    4);
                        } else {
                            GameScreen.tertiarySprites[0].drawFrame(GameScreen.canvasGraphics, GameScreen.levelData[12 + GameScreen.levelData[7 + option]] + (GameScreen.levelData[1]) * 4, GameScreen.levelData[16], 130, 0, 0, 0);
                        }
                        GameScreen.levelData[16] += 19;
                    }
                    // falls through: the remaining time is drawn in these states too
                case 3:
                    GameScreen.imageSprites[1].style = (1);
                    // Seconds left out of 120, from phaseElapsed, drawn at (123, 12). State 3
                    // reaches this line directly, states 4 to 6 by falling through.
                    GameScreen.imageSprites[1].drawString(GameScreen.canvasGraphics, "" + (120 - GameScreen.phaseElapsed / 1000), 123, 12, 24);
                    break;
            }

            if (GameScreen.currentState == 5) {
                GameScreen.drawPanel(true);
            } else if (GameScreen.currentState == 6) {
                GameScreen.drawPanel(false);
            }
            if ((GameScreen.gameType != 0) || (GameScreen.currentState > 0)) {
                GameScreen.drawValue();
            }
        }
    }

    /**
     * Board level. A generated square board is shown with a marker; state 3 prepares three
     * candidate boards at offsets 27, 52 and 77 through scrambleBoard and two mutateBoard calls
     * and places them in shuffled columns, and state 4 moves a cursor between them until one is
     * submitted.
     */
    public static void runMemoryLevel(int phase) {
        if (phase == 0) {
            // 123 ints: the board from offset 2, candidate boards at 27, 52 and 77, layout
            // coordinates in [103] to [118], the answer index in [122] and the state 1 accumulator
            // in [120].
            GameScreen.levelData = new int[123];
            GameScreen.startRound();
            GameScreen.startLevel(2, 0);
            GameScreen.levelData[119] = 0;
            GameScreen.levelData[120] = 3999;
            GameScreen.levelData[121] = -1;
        }
        if (phase == 1) {
            GameScreen.currentState = GameScreen.nextState;
            if (GameScreen.currentState != 1) {
                if (GameScreen.updateTimedMode()) {
                    GameScreen.nextState = 1;
                    GameScreen.currentState = 1;
                    GameScreen.levelData[120] = 0;
                    GameScreen.setPendingKeys(-5, -5);
                    GameScreen.saveValue();
                }
                GameScreen.updateClock();
            }
            switch (GameScreen.currentState) {
                case 0:
                    if (GameScreen.handleBack()) {
                        GameScreen.nextState = 2;
                    }
                    break;

                case 1:
                    GameScreen.levelData[120] += GameScreen.frameDelta;
                    if (GameScreen.levelData[120] < 1500 && ((GameScreen.keysPressed | GameScreen.keysHeld) == 0)) {
                        break;
                    }
                    GameScreen.hasEvents();
                    break;

                case 2:
                    if (GameScreen.updateCountdown()) {
                        GameScreen.nextState = 3;
                    }
                    break;

                case 3:
                    // [0] keeps currentValue and is passed to generatePuzzle and to both
                    // mutateBoard calls. [1] picks one of four layout variants, 0 to 3.
                    GameScreen.levelData[0] = GameScreen.currentValue;
                    GameScreen.levelData[1] = (GameScreen.random.nextInt() & 0x0000FFFF) % 4;
                    GameScreen.generatePuzzle(GameScreen.levelData, 2, GameScreen.levelData[0]);
                    // Each variant fixes the board origin ([103], [104]) and the point where the
                    // board at offset 27 is drawn in states 5 and 6 ([117], [118]). The draw phase
                    // also uses [1] for the centre frame and the marker position.
                    switch (GameScreen.levelData[1]) {
                        case 0:
                            GameScreen.levelData[103] = (52);
                            GameScreen.levelData[104] = 26;
                            GameScreen.levelData[117] = (52);
                            GameScreen.levelData[118] = 62;
                            break;

                        case 1:
                            GameScreen.levelData[103] = (35);
                            GameScreen.levelData[104] = 43;
                            GameScreen.levelData[117] = (71);
                            GameScreen.levelData[118] = 43;
                            break;

                        case 2:
                            GameScreen.levelData[103] = (36);
                            GameScreen.levelData[104] = 59;
                            GameScreen.levelData[117] = (69);
                            GameScreen.levelData[118] = 26;
                            break;

                        case 3:
                            GameScreen.levelData[103] = (36);
                            GameScreen.levelData[104] = 27;
                            GameScreen.levelData[117] = (69);
                            GameScreen.levelData[118] = 60;
                            break;
                    }
                    GameScreen.scrambleBoard(GameScreen.levelData, 2, 27, GameScreen.levelData[102], GameScreen.levelData[1]);
                    // The board at offset 27 is placed at x 9, 53 or 92, and [122] stores 0, 1 or
                    // 2 to match the columns that state 4 maps from selection; this index is what
                    // selectIndex receives.
                    switch ((GameScreen.random.nextInt() & 0x0000FFFF) % 3) {
                        case 0:
                            GameScreen.levelData[107] = (9);
                            GameScreen.levelData[122] = (0);
                            break;

                        case 1:
                            GameScreen.levelData[107] = (53);
                            GameScreen.levelData[122] = (1);
                            break;

                        case 2:
                            GameScreen.levelData[107] = (92);
                            GameScreen.levelData[122] = (2);
                            break;
                    }
                    GameScreen.levelData[108] = (115);
                    GameScreen.mutateBoard(GameScreen.levelData, 27, 52, -1, GameScreen.levelData[102], GameScreen.levelData[0]);
                    // The other two boards take the remaining columns so that 9, 53 and 92 are
                    // each used once: [107] 9 gives 53 and 92, [107] 53 gives 9 and 92, [107] 92
                    // gives 9 and 53. All three boards sit at y 115.
                    GameScreen.levelData[109] = (9);
                    if (GameScreen.levelData[109] == GameScreen.levelData[107]) {
                        GameScreen.levelData[109] = (53);
                    }
                    GameScreen.levelData[110] = (115);
                    GameScreen.mutateBoard(GameScreen.levelData, 27, 77, 52, GameScreen.levelData[102], GameScreen.levelData[0]);
                    GameScreen.levelData[111] = (53);
                    if ((GameScreen.levelData[111] == GameScreen.levelData[107])
                            || (GameScreen.levelData[111] == GameScreen.levelData[109])) {
                        GameScreen.levelData[111] = (92);
                    }
                    GameScreen.levelData[112] = (115);
                    // The cursor starts on the middle column (x 53, selection 1), and answerTime
                    // is cleared before input.
                    GameScreen.levelData[115] = (53);
                    GameScreen.selection = 1;
                    GameScreen.answerTime = (0);
                    GameScreen.nextState = 4;
                    break;

                case 4:
                    if ((GameScreen.keysPressed | GameScreen.keysHeld) != 0) {
                        // On frames with a key, updateSelection(0, 3) runs and the cursor column
                        // follows selection 0, 1, 2. A press in mask 0x00040020 passes [122] to
                        // selectIndex and moves to outcome 5 (true) or 6 (false).
                        GameScreen.updateSelection(0, 3);

                        switch (GameScreen.selection) {
                            case 0:
                                GameScreen.levelData[115] = 9;
                                break;

                            case 1:
                                GameScreen.levelData[115] = 53;
                                break;

                            case 2:
                                GameScreen.levelData[115] = 92;
                                break;
                        }
                        if ((GameScreen.keysPressed & 0x00040020) != 0) {
                            if (GameScreen.selectIndex(GameScreen.levelData[122])) {
                                GameScreen.nextState = 5;
                            } else {
                                GameScreen.nextState = 6;
                            }
                        }
                    }
                    break;

                case 6:
                case 5:
                    if (GameScreen.updateWait()) {
                        GameScreen.nextState = 3;
                    }
                    break;
            }
        }
        if (phase == 2) {
            GameScreen.drawMessage(GameScreen.canvasGraphics, GameScreen.strings[11]);
            GameScreen.drawTimer();
            if ((GameScreen.currentState == 2) || (GameScreen.currentState == 1) || (GameScreen.currentState == 0)) {
                if (GameScreen.currentState == 1) {
                    GameScreen.drawHint();
                } else if (GameScreen.currentState == 0) {
                    GameScreen.updateMenu(false);
                } else {
                    GameScreen.drawCounter(GameScreen.countdown);
                }
            } else {
                // [113] centres smaller boards inside a 4-by-4 footprint of 6-pixel cells: size 4
                // gives offset 0, size 3 gives 3, size 2 gives 6, that is (4 - size) * 3.
                switch (GameScreen.levelData[102]) {
                    case 4:
                        GameScreen.levelData[113] = 0;
                        break;
                    case 3:
                        GameScreen.levelData[113] = 3;
                        break;
                    case 2:
                        GameScreen.levelData[113] = 6;
                        break;
                }
                // Cells are drawn row by row from levelData[2]: extractGroup of the cell value
                // sets the sprite style and extractColor picks the frame, at 6-pixel spacing from
                // the variant origin. Example: size 3 and variant 0 put cell 4, column 1 and row
                // 1, at (52 + 6 + 3, 26 + 6 + 3) = (61, 35).
                for (GameScreen.loopCounter = 0; GameScreen.loopCounter < (GameScreen.levelData[102] * GameScreen.levelData[102]); GameScreen.loopCounter++) {
                    GameScreen.tertiarySprites[0].style = (GameScreen.extractGroup(GameScreen.levelData[2 + GameScreen.loopCounter]));
                    GameScreen.levelData[105] = ((GameScreen.loopCounter % GameScreen.levelData[102]) * 6 + GameScreen.levelData[103] + GameScreen.levelData[113]);
                    GameScreen.levelData[106] = ((GameScreen.loopCounter / GameScreen.levelData[102]) * 6 + GameScreen.levelData[104] + GameScreen.levelData[113]);
                    GameScreen.tertiarySprites[0].drawFrame(GameScreen.canvasGraphics, GameScreen.extractColor(GameScreen.levelData[2 + GameScreen.loopCounter]), GameScreen.levelData[105], GameScreen.levelData[106], 0, 0, 0);
                }
                GameScreen.levelData[105] = (64);
                GameScreen.levelData[106] = (55);
                // Centre frame 6 + variant at (64, 55).
                GameScreen.tertiarySprites[0].drawFrame(GameScreen.canvasGraphics, (GameScreen.levelData[1]) + 6, GameScreen.levelData[105], GameScreen.levelData[106], 0, 0, 0);
                // While choosing, frame 12 with style 3 is drawn at a spot that depends on the
                // variant. In the outcome states the board at offset 27 is drawn at ([117], [118])
                // instead, shifted by the same centring offset.
                if (GameScreen.currentState == 4) {
                    switch (GameScreen.levelData[1]) {
                        case 0:
                            GameScreen.levelData[105] = (59);
                            GameScreen.levelData[106] = (75);
                            break;
                        case 1:
                            GameScreen.levelData[105] = (89);
                            GameScreen.levelData[106] = (45);
                            break;
                        case 2:
                            GameScreen.levelData[105] = (84);
                            GameScreen.levelData[106] = (30);
                            break;
                        case 3:
                            GameScreen.levelData[105] = (84);
                            GameScreen.levelData[106] = (70);
                            break;
                    }
                    GameScreen.tertiarySprites[0].style = 3;
                    GameScreen.tertiarySprites[0].drawFrame(GameScreen.canvasGraphics, 12, GameScreen.levelData[105], GameScreen.levelData[106], 0, 0, 0);
                } else if ((GameScreen.currentState == 5) || (GameScreen.currentState == 6)) {
                    GameScreen.drawBoard(GameScreen.levelData, 27, GameScreen.levelData[117] + GameScreen.levelData[113], GameScreen.levelData[118] + GameScreen.levelData[113]);
                }

                // The candidate strip at y 113 to 140 is filled before the three boards are drawn
                // in their shuffled columns, so the boards appear over it.
                GameScreen.canvasGraphics.setColor(0xcfe6de);
                GameScreen.canvasGraphics.fillRect(0, 113, 128, 28);
                GameScreen.drawBoard(GameScreen.levelData, 27, GameScreen.levelData[107] + GameScreen.levelData[113], GameScreen.levelData[108] + GameScreen.levelData[113]);
                GameScreen.drawBoard(GameScreen.levelData, 52, GameScreen.levelData[109] + GameScreen.levelData[113], GameScreen.levelData[110] + GameScreen.levelData[113]);
                GameScreen.drawBoard(GameScreen.levelData, 77, GameScreen.levelData[111] + GameScreen.levelData[113], GameScreen.levelData[112] + GameScreen.levelData[113]);
                GameScreen.imageSprites[1].style = (1);
                GameScreen.imageSprites[1].drawString(GameScreen.canvasGraphics, GameScreen.strings[173], 64, 97, 1);

                // Arrow sprites sit 12 pixels right of the cursor column [115], one 10 pixels
                // above the row at y 115 and one 34 below it.
                GameScreen.levelData[105] = (GameScreen.levelData[115] + 12);
                GameScreen.levelData[106] = (115);

                GameScreen.drawSprite(
                        GameScreen.imageSprites[4],
                        1,
                        GameScreen.levelData[105],
                        GameScreen.levelData[106] - 10,
                        0,
                        -2,
                        8);
                GameScreen.drawSprite(
                        GameScreen.imageSprites[4],
                        0,
                        GameScreen.levelData[105],
                        GameScreen.levelData[106] + 24 + 10,
                        0,
                        2,
                        8);
                // Seconds left out of 120, from phaseElapsed as in the picture level.
                GameScreen.imageSprites[1].drawString(GameScreen.canvasGraphics, "" + (120 - GameScreen.phaseElapsed / 1000), 123, 12, 24);
            }
            // Here drawValue runs before the outcome panel, so the panel is drawn over the value.
            if ((GameScreen.gameType != 0) || (GameScreen.currentState > 0)) {
                GameScreen.drawValue();
            }
            if (GameScreen.currentState == 5) {
                GameScreen.drawPanel(true);
            } else if (GameScreen.currentState == 6) {
                GameScreen.drawPanel(false);
            }
        }
    }

    /**
     * Route level. Three rows each show a left figure, an arrow and a right figure built from up
     * to two layers; row 2's right figure is hidden, and the player picks which of three options
     * fills it. Layer A uses frames [33..38], styles [39..44] and turns [48..50]; layer B uses
     * base frames [9..14], styles [15..20] and overlays [21..26] or [27..32]; the options keep
     * their fields in [51..74].
     */
    public static void runRouteLevel(int phase) {
        if (phase == 0) {
            // 110 ints. [105] is the state 1 accumulator, set to 3999 here and zeroed on
            // timed-mode entry.
            GameScreen.levelData = new int[110];
            GameScreen.startRound();
            GameScreen.startLevel(2, 0);
            GameScreen.levelData[104] = 0;
            GameScreen.levelData[105] = 3999;
        }
        if (phase == 1) {
            GameScreen.currentState = GameScreen.nextState;
            if (GameScreen.currentState != 1) {
                if (GameScreen.updateTimedMode()) {
                    GameScreen.nextState = 1;
                    GameScreen.currentState = 1;
                    GameScreen.levelData[105] = 0;
                    GameScreen.setPendingKeys(-5, -5);
                    GameScreen.saveValue();
                }
                GameScreen.updateClock();
            }
            switch (GameScreen.currentState) {
                case 0:
                    if (GameScreen.handleBack()) {
                        GameScreen.nextState = 2;
                    }
                    break;

                case 1:
                    GameScreen.levelData[105] += GameScreen.frameDelta;
                    if (GameScreen.levelData[105] < 1500 && ((GameScreen.keysPressed | GameScreen.keysHeld) == 0)) {
                        break;
                    }
                    GameScreen.hasEvents();
                    break;

                case 2:
                    if (GameScreen.updateCountdown()) {
                        GameScreen.nextState = 3;
                    }
                    break;

                case 3: {
                    // Band = currentValue * 20 / 100, 0 to 19 for values 0 to 99; for example 37
                    // gives 740 / 100 = 7. It indexes lookupBytes for this puzzle's feature flags.
                    int band = GameScreen.currentValue * 20 / 100;
                    // The cursor [90] starts at the middle option.
                    GameScreen.levelData[90] = 1;

                    // Before the flags are read, right-hand entries and the three options get
                    // default values copied from left-hand entries that still hold the previous
                    // puzzle's data, or zeros on the first puzzle since levelData is new. Parts
                    // switched off by the flags keep these defaults.
                    for (int k = 0; k < 3; k++) {

                        GameScreen.levelData[21 + k + 3] = GameScreen.levelData[21 + k];
                        GameScreen.levelData[27 + k + 3] = GameScreen.levelData[27 + k];
                        GameScreen.levelData[45 + k + 3] = 0;
                        GameScreen.levelData[33 + k + 3] = GameScreen.levelData[33 + k];
                        GameScreen.levelData[54 + k] = GameScreen.levelData[29];
                        GameScreen.levelData[51 + k] = GameScreen.levelData[23];
                        GameScreen.levelData[72 + k] = GameScreen.levelData[35];
                        GameScreen.levelData[66 + k] = 0;
                    }

                    // Flag bits: 6 sets [3] (per-row A styles), 5 sets [5] (turns), 4 sets [4]
                    // (shifted A frames), 2 sets [6] (per-row B styles), 1 sets [8] (overlay
                    // pieces), 0 sets [7] (overlay frames). [2] turns layer A on when any of bits
                    // 4 to 6 is set, and [1] turns layer B on for bits 0 to 2. Example: 0x52 sets
                    // [3], [4] and [8], so both layers are on.
                    byte flags = GameScreen.lookupBytes[band];
                    GameScreen.levelData[3] = (flags >> 6) & 0x01;
                    GameScreen.levelData[5] = (flags >> 5) & 0x01;
                    GameScreen.levelData[4] = (flags >> 4) & 0x01;
                    GameScreen.levelData[6] = (flags >> 2) & 0x01;
                    GameScreen.levelData[8] = (flags >> 1) & 0x01;
                    GameScreen.levelData[7] = (flags >> 0) & 0x01;
                    GameScreen.levelData[2] = (GameScreen.levelData[3] | GameScreen.levelData[5]
                            | GameScreen.levelData[4]);
                    GameScreen.levelData[1] = (GameScreen.levelData[6] | GameScreen.levelData[8]
                            | GameScreen.levelData[7]);
                    // Layer A: each row's left frame comes from base to base + span - 1 and its
                    // right frame is left + shift. Without [4] the range is 0 to 9 with shift 0,
                    // so right equals left. With [4], shift is 1 to 5 and span 10 - shift, and
                    // half the time the pair is mirrored so the right frame is smaller. Example
                    // shift 3: left 0 to 6 with right 3 to 9, or left 3 to 9 with right 0 to 6.
                    if (GameScreen.levelData[2] == 1) {
                        int base = 0;
                        int span = 10;
                        int shift = 0;
                        if (GameScreen.levelData[4] == 1) {
                            shift = ((GameScreen.random.nextInt() & 0x0000FFFF) % 5) + 1;
                            span = span - shift;
                            if (((GameScreen.random.nextInt() & 0x0000FFFF) % 2) == 0) {
                                base = shift;
                                shift = -shift;
                            }
                        }
                        for (int k = 0; k < 3; k++) {

                            GameScreen.levelData[33 + k] = ((GameScreen.random.nextInt() & 0x0000FFFF) % span) + base;
                            GameScreen.levelData[33 + k + 3] = GameScreen.levelData[33 + k] + shift;
                            // Left frames must differ between rows: a duplicate decrements k and
                            // breaks, so the outer k++ redraws the same row.
                            for (int m = 0; m < k; m++) {
                                if (GameScreen.levelData[33 + m] == GameScreen.levelData[33 + k]) {

                                    k--;
                                    break;
                                }
                            }
                        }
                        // Option 0's A frame [72] is row 2's right frame [38]. Option 0 is built
                        // to match row 2's right figure, and the other two options start as copies
                        // of it.
                        GameScreen.levelData[72] = GameScreen.levelData[38];

                        // With turns on, the three right-hand A figures and option 0 share one
                        // turn from 1 to 3. The draw phase adds 54, 44 or 64 to the frame for
                        // turns 1, 2 and 3.
                        if (GameScreen.levelData[5] == 1) {
                            int turn = ((GameScreen.random.nextInt() & 0x0000FFFF) % 3) + 1;
                            for (int k = 3; k < 6; k++) {

                                GameScreen.levelData[45 + k] = turn;
                            }
                            GameScreen.levelData[66] = turn;
                        }
                    }
                    // Layer B: a base frame from 10 to 12 per row, copied to the right side. Row 2
                    // is redrawn until it differs from rows 0 and 1, which may still match each
                    // other.
                    if (GameScreen.levelData[1] == 1) {
                        for (int k = 0; k < 3; k++) {

                            GameScreen.levelData[9 + k] = ((GameScreen.random.nextInt() & 0x0000FFFF) % 3 + 10);

                            GameScreen.levelData[9 + k + 3] = GameScreen.levelData[9
                                    + k];
                            if ((k == 2)
                                    && ((GameScreen.levelData[11] == GameScreen.levelData[9]) || (GameScreen.levelData[11] == GameScreen.levelData[10]))) {

                                k--;
                            }
                        }
                        // When layer A is off and per-row B styles are off, the base frames become
                        // a permutation of 10, 11 and 12, with left and right set together.
                        if ((GameScreen.levelData[2] == 0)
                                && (GameScreen.levelData[6] == 0)) {
                            for (int k = 0; k < 3; k++) {

                                GameScreen.levelData[9 + k] = GameScreen.levelData[9 + k
                                        + 3] = ((GameScreen.random.nextInt() & 0x0000FFFF) % 3 + 10);
                                for (int m = 0; m < k; m++) {
                                    if (GameScreen.levelData[9 + m] == GameScreen.levelData[9 + k]) {

                                        k--;
                                        break;
                                    }
                                }
                            }
                        }
                        // The three options take row 2's base frame [11], which row 2's right side
                        // also repeats.
                        for (int k = 0; k < 3; k++) {

                            GameScreen.levelData[60 + k] = GameScreen.levelData[11];
                        }
                        // Overlay frames: two different categories out of four are drawn, and each
                        // becomes a frame from 0 to 3, 4 to 9, 10 to 13 or exactly 14, so first
                        // and second never coincide. Left overlays use first and right overlays
                        // second, or first on both sides when [8] is set. 13 is added for rows
                        // whose base frame is below 12 and 28 otherwise. Example: first 2, second
                        // 7, base 11 give left 15 and right 20.
                        if (GameScreen.levelData[7] == 1) {

                            int first = ((GameScreen.random.nextInt() & 0x0000FFFF) % 4);
                            int second;
                            do {

                                second = ((GameScreen.random.nextInt() & 0x0000FFFF) % 4);
                            } while (second == first);
                            for (int k = 0; k < 2; k++) {
                                int kind = (k == 0) ? first : second;
                                switch (kind) {
                                    case 0:
                                        kind = ((GameScreen.random.nextInt() & 0x0000FFFF) % 4);
                                        break;
                                    case 1:
                                        kind = ((GameScreen.random.nextInt() & 0x0000FFFF) % 6) + 4;
                                        break;
                                    case 2:
                                        kind = ((GameScreen.random.nextInt() & 0x0000FFFF) % 4) + 10;
                                        break;
                                    case 3:
                                        kind = (14);
                                        break;
                                }
                                if (k == 0) {
                                    first = kind;
                                } else {
                                    second = kind;
                                }
                            }
                            // Option 0's overlay [54] takes the raw right-side value, second or,
                            // with [8], first; the 13 or 28 offset is added later together with
                            // the other options.
                            GameScreen.levelData[54] = (GameScreen.levelData[8] == 0 ? second
                                    : first);
                            for (int k = 0; k < 3; k++) {
                                GameScreen.levelData[27 + k] = first
                                        + ((GameScreen.levelData[9 + k] - 10) < 2 ? 13
                                        : 28);

                                GameScreen.levelData[27 + k + 3] = GameScreen.levelData[8] == 1 ? GameScreen.levelData[27 + k]
                                        : second
                                        + (((GameScreen.levelData[9 + k] - 10) < 2) ? 13
                                        : 28);
                            }
                        }
                        // Overlay pieces: a group from 0 to 3 gives start = group * 3 + group % 2
                        // and count 4, or 2 for group 1, so pieces come from 0 to 3, 4 to 5, 6 to
                        // 9 or 10 to 13. Two distinct pieces are drawn; left overlays use the
                        // first and right overlays the second, and option 0 keeps the raw second
                        // piece in [51].
                        if (GameScreen.levelData[8] == 1) {

                            int group = ((GameScreen.random.nextInt() & 0x0000FFFF) % 4);
                            int start = (group * 3) + (group % 2);
                            int count = (group == 1 ? 2 : 4);
                            int firstPiece = ((GameScreen.random.nextInt() & 0x0000FFFF) % count) + start;
                            int secondPiece;
                            do {

                                secondPiece = ((GameScreen.random.nextInt() & 0x0000FFFF) % count) + start;
                            } while (firstPiece == secondPiece);
                            for (int k = 0; k < 3; k++) {
                                GameScreen.levelData[21 + k] = firstPiece;
                                GameScreen.levelData[21 + k + 3] = secondPiece;
                            }
                            GameScreen.levelData[51] = secondPiece;
                            for (int k = 0; k < 3; k++) {
                                GameScreen.levelData[21 + k] = GameScreen.levelData[21
                                        + k]
                                        + (((GameScreen.levelData[9 + k] - 10) < 2) ? 13
                                        : 28);
                                GameScreen.levelData[21 + k + 3] = GameScreen.levelData[21
                                        + k + 3]
                                        + (((GameScreen.levelData[9 + k] - 10) < 2) ? 13
                                        : 28);
                            }
                        }
                    }
                    // Four style pairs at [75] to [82] with values 0 to 4. Pair 1's first value is
                    // redrawn until it differs from pair 0's, and pair 3's until it differs from
                    // pair 2's; continue after k-- repeats the same pair.
                    for (int k = 0; k < 4; k++) {

                        GameScreen.levelData[75 + (k * 2) + 0] = ((GameScreen.random.nextInt() & 0x0000FFFF) % 5);

                        GameScreen.levelData[75 + (k * 2) + 1] = ((GameScreen.random.nextInt() & 0x0000FFFF) % 5);
                        if ((k == 1) && (GameScreen.levelData[77] == GameScreen.levelData[75])) {
                            k--;
                            continue;
                        }
                        if ((k == 3) && (GameScreen.levelData[81] == GameScreen.levelData[79])) {
                            k--;
                            continue;
                        }
                    }
                    if (GameScreen.levelData[2] == 1) {
                        // Per-row A styles: rows 0 and 1 take pairs 0 and 1 (left style first,
                        // right style second), and row 2 repeats one of them at random. Without
                        // [3] all six A styles equal [75]. Option 0's A style [69] is row 2's
                        // right style.
                        if (GameScreen.levelData[3] == 1) {
                            GameScreen.levelData[39] = GameScreen.levelData[75 + 0];
                            GameScreen.levelData[42] = GameScreen.levelData[75 + 1];
                            GameScreen.levelData[40] = GameScreen.levelData[75 + 2];
                            GameScreen.levelData[43] = GameScreen.levelData[75 + 3];
                            int pick = (GameScreen.random.nextInt() & 0x0000FFFF) % 2;
                            GameScreen.levelData[41] = GameScreen.levelData[75 + (pick * 2) + 0];
                            GameScreen.levelData[44] = GameScreen.levelData[75 + (pick * 2) + 1];
                        } else {
                            GameScreen.levelData[39] = GameScreen.levelData[75 + 0];
                            GameScreen.levelData[42] = GameScreen.levelData[75 + 0];
                            GameScreen.levelData[40] = GameScreen.levelData[75 + 0];
                            GameScreen.levelData[43] = GameScreen.levelData[75 + 0];
                            GameScreen.levelData[41] = GameScreen.levelData[75 + 0];
                            GameScreen.levelData[44] = GameScreen.levelData[75 + 0];
                        }
                        GameScreen.levelData[69] = (GameScreen.levelData[44]);
                    }
                    // Layer B styles use pairs 2 and 3 the same way: rows 0 and 1 take [79]/[80]
                    // and [81]/[82], and pick 2 or 3 makes row 2 copy one of them. Otherwise all
                    // six equal [79]. Option 0's style [63] is row 2's right style.
                    if (GameScreen.levelData[1] == 1) {
                        if (GameScreen.levelData[6] == 1) {
                            GameScreen.levelData[15] = GameScreen.levelData[79];
                            GameScreen.levelData[18] = GameScreen.levelData[79 + 1];
                            GameScreen.levelData[16] = GameScreen.levelData[79 + 2];
                            GameScreen.levelData[19] = GameScreen.levelData[79 + 3];
                            int pick = ((GameScreen.random.nextInt() & 0x0000FFFF) % 2) + 2;
                            GameScreen.levelData[17] = GameScreen.levelData[75 + (pick * 2) + 0];
                            GameScreen.levelData[20] = GameScreen.levelData[75 + (pick * 2) + 1];
                        } else {
                            GameScreen.levelData[15] = GameScreen.levelData[79];
                            GameScreen.levelData[18] = GameScreen.levelData[79];
                            GameScreen.levelData[16] = GameScreen.levelData[79];
                            GameScreen.levelData[19] = GameScreen.levelData[79];
                            GameScreen.levelData[17] = GameScreen.levelData[79];
                            GameScreen.levelData[20] = GameScreen.levelData[79];
                        }
                        GameScreen.levelData[63] = (GameScreen.levelData[20]);
                    }
                    // Options 1 and 2 start as copies of option 0's overlay, turn, A frame, B
                    // style and A style fields; [60..62] are not copied here.
                    for (int k = 1; k < 3; k++) {
                        GameScreen.levelData[51 + k] = GameScreen.levelData[51];
                        GameScreen.levelData[66 + k] = GameScreen.levelData[66];
                        GameScreen.levelData[54 + k] = GameScreen.levelData[54];
                        GameScreen.levelData[72 + k] = GameScreen.levelData[72];

                        GameScreen.levelData[63 + k] = GameScreen.levelData[63];

                        GameScreen.levelData[69 + k] = GameScreen.levelData[69];
                    }
                    // Options 1 and 2 then each get one random change out of six kinds. A turn
                    // change (2) and a piece swap (4) may happen once per puzzle; a repeat becomes
                    // a style change (0 or 3), which turnUsed and swapUsed also allow when the
                    // style flag is off.
                    int turnUsed = 0;
                    int swapUsed = 0;
                    for (int k = 1; k < 3; k++) {
                        int saved = GameScreen.levelData[54 + k];
                        int change = ((GameScreen.random.nextInt() & 0x0000FFFF) % 6);
                        if ((change == 2) && (turnUsed != 0)) {
                            change = 0;
                        } else if ((change == 4) && (swapUsed != 0)) {
                            change = 3;
                        }
                        switch (change) {
                            case 0:
                                // A style change draws 0 to 3. Pair values run 0 to 4, so the new
                                // style can equal the old one; the duplicate check below catches
                                // an option left identical.
                                if ((GameScreen.levelData[3] != 0)
                                        || (turnUsed != 0)) {
                                    GameScreen.levelData[69 + k] = ((GameScreen.random.nextInt() & 0x0000FFFF) % 4);
                                }
                                break;
                            case 1:
                                // Frame change: a new A frame from 0 to 9, only when shifted
                                // frames are enabled.
                                if (GameScreen.levelData[4] != 0) {
                                    GameScreen.levelData[72 + k] = ((GameScreen.random.nextInt() & 0x0000FFFF) % 10);
                                }
                                break;
                            case 2:
                                // Turn change: the new turn must differ in parity from option 0's
                                // turn [66], so [66] 0 or 2 allows 1 or 3, and [66] 1 or 3 allows
                                // 0 or 2.
                                if (GameScreen.levelData[5] != 0) {
                                    if (turnUsed == 0) {
                                        turnUsed = 1;
                                        int turn;
                                        do {

                                            turn = ((GameScreen.random.nextInt() & 0x0000FFFF) % 4);
                                        } while (((turn + GameScreen.levelData[66]) % 2) == 0);

                                        GameScreen.levelData[66 + k] = (turn);
                                    }
                                }
                                break;
                            case 3:
                                if ((GameScreen.levelData[6] != 0)
                                        || (swapUsed != 0)) {
                                    GameScreen.levelData[63 + k] = ((GameScreen.random.nextInt() & 0x0000FFFF) % 4);
                                }
                                break;
                            case 4:
                                // Piece swap moves the option's piece [51 + k] to a neighbour
                                // inside its group, chosen by the raw piece in [51]: 0, 6 and 10
                                // go up by 1 or 3; 1, 2, 7, 8, 11 and 12 go down or up by 1; 3, 9
                                // and 13 go down by 1 or 3; 4 and 5 trade places. Example: 6 with
                                // dir 1 becomes 9.
                                if (GameScreen.levelData[8] != 0) {
                                    if (swapUsed == 0) {
                                        swapUsed = 1;
                                        int dir = ((GameScreen.random.nextInt() & 0x0000FFFF) % 2);
                                        switch (GameScreen.levelData[51]) {
                                            case 0:
                                            case 6:
                                            case 10:
                                                GameScreen.levelData[51 + k] = (GameScreen.levelData[51]
                                                        + (dir * 2) + 1);
                                                break;
                                            case 2:
                                            case 12:
                                            case 1:
                                            case 7:
                                            case 8:
                                            case 11:
                                                GameScreen.levelData[51 + k] = (GameScreen.levelData[51]
                                                        + (dir * 2) - 1);
                                                break;
                                            case 3:
                                            case 9:
                                            case 13:
                                                GameScreen.levelData[51 + k] = (GameScreen.levelData[51]
                                                        - (dir * 2) - 1);
                                                break;
                                            case 4:
                                                GameScreen.levelData[51 + k] = GameScreen.levelData[51]
                                                        + 1;
                                                break;
                                            case 5:
                                                GameScreen.levelData[51 + k] = GameScreen.levelData[51]
                                                        - 1;
                                                break;
                                        }
                                    }
                                }
                                break;
                            case 5:
                                // Overlay frame change, skipped when pieces are used. With a coin
                                // of 1, frames below 4 gain 4, frames 4 to 9 become 10, higher
                                // ones lose 4; otherwise below 4 gain 10, 4 to 9 become 0, higher
                                // lose 10. The test reads option 0's [54], which options 1 and 2
                                // copied. Example: [54] 2 becomes 6 or 12.
                                if (GameScreen.levelData[7] != 0) {
                                    if (GameScreen.levelData[8] == 1) {
                                        break;
                                    }
                                    if (((GameScreen.random.nextInt() & 0x0000FFFF) % 2) == 1) {
                                        if (GameScreen.levelData[54] < 4) {
                                            GameScreen.levelData[54
                                                    + k] = (GameScreen.levelData[54
                                                    + k]
                                                    + 4);
                                        } else if (GameScreen.levelData[54] <= 9) {
                                            GameScreen.levelData[54 + k] = (10);
                                        } else {
                                            GameScreen.levelData[54
                                                    + k] = (GameScreen.levelData[54
                                                    + k]
                                                    - 4);
                                        }
                                    } else if (GameScreen.levelData[54] < 4) {
                                        GameScreen.levelData[54
                                                + k] = (GameScreen.levelData[54
                                                + k]
                                                + 10);
                                    } else if (GameScreen.levelData[54] <= 9) {
                                        GameScreen.levelData[54 + k] = (0);
                                    } else {
                                        GameScreen.levelData[54
                                                + k] = (GameScreen.levelData[54
                                                + k]
                                                - 10);
                                    }
                                }
                                break;
                        }
                        // an option identical to an earlier one is rolled again
                        for (int m = 0; m < k; m++) {
                            // All seven fields are compared with each earlier option. A match can
                            // arise when the chosen change was switched off by its flag and left
                            // the copy untouched; the overlay value is put back from saved before
                            // the same option is redone.
                            if ((GameScreen.levelData[69 + m] == GameScreen.levelData[69 + k])
                                    && (GameScreen.levelData[72 + m] == GameScreen.levelData[72 + k])
                                    && (GameScreen.levelData[66 + m] == GameScreen.levelData[66 + k])
                                    && (GameScreen.levelData[63 + m] == GameScreen.levelData[63 + k])
                                    && (GameScreen.levelData[60 + m] == GameScreen.levelData[60 + k])
                                    && (GameScreen.levelData[51 + m] == GameScreen.levelData[51 + k])
                                    && (GameScreen.levelData[54 + m] == GameScreen.levelData[54 + k])) {

                                GameScreen.levelData[54 + k] = saved;

                                k--;
                                break;
                            }
                        }
                    }
                    // The options' overlay entries get the same 13 or 28 offset as the rows,
                    // depending on whether the option's base frame is below 12.
                    for (int k = 0; k < 3; k++) {
                        if (GameScreen.levelData[60 + k] < 12) {
                            GameScreen.levelData[51 + k] = GameScreen.levelData[51
                                    + k]
                                    + 13;

                            GameScreen.levelData[54 + k] = GameScreen.levelData[54
                                    + k]
                                    + 13;
                        } else {
                            GameScreen.levelData[51 + k] = GameScreen.levelData[51
                                    + k]
                                    + 28;

                            GameScreen.levelData[54 + k] = GameScreen.levelData[54
                                    + k]
                                    + 28;
                        }
                    }

                    // Option 0, the one matching row 2, is saved in [83] to [89]. A random slot
                    // from 0 to 2 becomes [103]; if it is not 0, that slot's fields move to slot 0
                    // and the saved fields go into it, so the matching option sits at [103].
                    GameScreen.levelData[83] = (GameScreen.levelData[69]);
                    GameScreen.levelData[84] = (GameScreen.levelData[72]);
                    GameScreen.levelData[85] = (GameScreen.levelData[66]);
                    GameScreen.levelData[86] = (GameScreen.levelData[63]);
                    GameScreen.levelData[87] = (GameScreen.levelData[60]);
                    GameScreen.levelData[88] = (GameScreen.levelData[51]);
                    GameScreen.levelData[89] = (GameScreen.levelData[54]);
                    int answer = ((GameScreen.random.nextInt() & 0x0000FFFF) % 3);

                    GameScreen.levelData[103] = (answer);
                    if (answer != 0) {
                        GameScreen.levelData[51] = (GameScreen.levelData[51 + answer]);
                        GameScreen.levelData[66] = (GameScreen.levelData[66 + answer]);
                        GameScreen.levelData[54] = (GameScreen.levelData[54 + answer]);
                        GameScreen.levelData[72] = (GameScreen.levelData[72 + answer]);
                        GameScreen.levelData[60] = (GameScreen.levelData[60 + answer]);
                        GameScreen.levelData[63] = (GameScreen.levelData[63 + answer]);
                        GameScreen.levelData[69] = (GameScreen.levelData[69 + answer]);
                        GameScreen.levelData[51 + answer] = (GameScreen.levelData[88]);
                        GameScreen.levelData[66 + answer] = (GameScreen.levelData[85]);
                        GameScreen.levelData[54 + answer] = (GameScreen.levelData[89]);
                        GameScreen.levelData[72 + answer] = (GameScreen.levelData[84]);
                        GameScreen.levelData[60 + answer] = (GameScreen.levelData[87]);
                        GameScreen.levelData[63 + answer] = (GameScreen.levelData[86]);
                        GameScreen.levelData[69 + answer] = (GameScreen.levelData[83]);
                    }
                    GameScreen.answerTime = (0);
                    GameScreen.nextState = 4;
                    break;
                }

                case 4: {
                    int sound = -1;
                    // The cursor [90] moves over three options and wraps: back from 0 goes to 2,
                    // forward from 2 to 0. Submitting compares it with [103].
                    if ((GameScreen.keysPressed & 0x00008010) != 0) {
                        sound = 11;
                        if (--GameScreen.levelData[90] < 0) {
                            GameScreen.levelData[90] = (2);
                        }
                    } else if ((GameScreen.keysPressed & 0x00010040) != 0) {
                        sound = 11;
                        if (++GameScreen.levelData[90] > 2) {
                            GameScreen.levelData[90] = (0);
                        }
                    } else if ((GameScreen.keysPressed & 0x00040020) != 0) {
                        sound = -1;
                        if (GameScreen.levelData[103] == GameScreen.levelData[90]) {
                            GameScreen.updateBalance(true);
                            GameScreen.nextState = 5;
                        } else {
                            GameScreen.updateBalance(false);
                            GameScreen.nextState = 6;
                        }
                    } else if ((GameScreen.keysPressed | GameScreen.keysHeld) != 0) {
                        sound = 12;
                    }
                    // Same sound rule as the picture level: only sound 12 plays, with more than 15
                    // seconds left and pressKind 0.
                    if (((GameScreen.timeLimit - (GameScreen.elapsedMs / 1000)) > 15)
                            && (sound == 12)) {
                        if (GameScreen.pressKind == 0) {
                            GameScreen.playTrack(sound);
                        }
                    }
                    break;
                }

                case 6:
                case 5:
                    if (GameScreen.updateWait()) {
                        GameScreen.nextState = 3;
                    }
                    break;
            }
        }
        if (phase == 2) {
            GameScreen.drawMessage(GameScreen.canvasGraphics, GameScreen.strings[1]);
            GameScreen.drawTimer();
            if ((GameScreen.currentState == 2) || (GameScreen.currentState == 1) || (GameScreen.currentState == 0)) {
                if (GameScreen.currentState == 1) {
                    GameScreen.drawHint();
                } else if (GameScreen.currentState == 0) {
                    GameScreen.updateMenu(false);
                } else {
                    GameScreen.drawCounter(GameScreen.countdown);
                }
            } else {
                // States 3 to 6 draw the puzzle. The strip behind the options is 22 pixels tall
                // from y 114, and the rows sit 25 pixels apart from y 28 (layer B) and y 36 (layer
                // A).
                GameScreen.canvasGraphics.setColor(0xd5eeff);
                GameScreen.canvasGraphics.fillRect(0, 114, 128, 28 - 6);
                for (int row = 0; row < 3; row++) {
                    int rowY = 28 + row * 25;
                    // Left figure, layer B: style [15 + row] and base frame at x 5, then the piece
                    // overlay if [8] is set or the frame overlay if [7] is.
                    if (GameScreen.levelData[1] == 1) {
                        GameScreen.tertiarySprites[0].style = GameScreen.levelData[15 + row];

                        GameScreen.tertiarySprites[0].drawFrame(GameScreen.canvasGraphics, GameScreen.levelData[9 + row], 5, rowY, 0, 0, 0);
                        if (GameScreen.levelData[8] == 1) {
                            GameScreen.tertiarySprites[0].drawFrame(GameScreen.canvasGraphics, GameScreen.levelData[21
                                    + row], 5, rowY, 0, 0, 0);
                        } else if (GameScreen.levelData[7] == 1) {
                            GameScreen.tertiarySprites[0].drawFrame(GameScreen.canvasGraphics, GameScreen.levelData[27
                                    + row], 5, rowY, 0, 0, 0);
                        }
                    }
                    // Left figure, layer A at x 13; then the arrow frame 43 at x 50 in style 0.
                    if (GameScreen.levelData[2] == 1) {
                        GameScreen.tertiarySprites[0].style = GameScreen.levelData[39 + row];
                        GameScreen.tertiarySprites[0].drawFrame(GameScreen.canvasGraphics, GameScreen.levelData[33 + row], 13, 36 + row * 25, 0, 0, 0);
                    }
                    GameScreen.tertiarySprites[0].style = (0);
                    GameScreen.tertiarySprites[0].drawFrame(
                            GameScreen.canvasGraphics,
                            43,
                            50,
                            36 + row * 25,
                            0,
                            0,
                            0);
                    // Row 2's right figure is shown as placeholder frame 74 at (113, 86) until the
                    // outcome states.
                    if ((row == 2)
                            && ((GameScreen.currentState != 5) && (GameScreen.currentState != 6))) {
                        if (row == 2) {
                            GameScreen.tertiarySprites[0].style = (0);
                            GameScreen.tertiarySprites[0].drawFrame(GameScreen.canvasGraphics, 74, 113, 86, 0, 0, 0);
                        }
                    } else {
                        if ((row == 2)
                                && ((GameScreen.currentState == 5) || (GameScreen.currentState == 6))) {
                            // In states 5 and 6 row 2's right-side entries are overwritten with
                            // the fields of option [103], so the figure revealed in the grid is
                            // the option that matches. These writes change levelData from the draw
                            // phase.
                            GameScreen.levelData[26] = GameScreen.levelData[51 + GameScreen.levelData[103]];

                            GameScreen.levelData[50] = GameScreen.levelData[66 + GameScreen.levelData[103]];

                            GameScreen.levelData[32] = GameScreen.levelData[54 + GameScreen.levelData[103]];

                            GameScreen.levelData[38] = GameScreen.levelData[72 + GameScreen.levelData[103]];

                            GameScreen.levelData[14] = GameScreen.levelData[60 + GameScreen.levelData[103]];

                            GameScreen.levelData[20] = GameScreen.levelData[63 + GameScreen.levelData[103]];

                            GameScreen.levelData[44] = GameScreen.levelData[69 + GameScreen.levelData[103]];
                        }
                        if (GameScreen.levelData[1] == 1) {
                            GameScreen.tertiarySprites[0].style = GameScreen.levelData[15 + row
                                    + 3];

                            GameScreen.tertiarySprites[0].drawFrame(GameScreen.canvasGraphics, GameScreen.levelData[9 + row
                                    + 3], 105, rowY, 0, 0, 0);
                            if (GameScreen.levelData[8] == 1) {
                                GameScreen.tertiarySprites[0].drawFrame(GameScreen.canvasGraphics, GameScreen.levelData[21
                                        + row + 3], 105, rowY, 0, 0, 0);
                            } else if (GameScreen.levelData[7] == 1) {
                                GameScreen.tertiarySprites[0].drawFrame(GameScreen.canvasGraphics, GameScreen.levelData[27
                                        + row + 3], 105, rowY, 0, 0, 0);
                            }
                        }
                        if (GameScreen.levelData[2] == 1) {
                            GameScreen.tertiarySprites[0].style = GameScreen.levelData[39 + row
                                    + 3];

                            // A turn of 1, 2 or 3 adds 54, 44 or 64 to the A frame; 0 and other
                            // values add nothing.
                            int turnOffset = 0;
                            switch (GameScreen.levelData[45 + row + 3]) {
                                case 1:
                                    turnOffset = (39 + 15);
                                    break;
                                case 2:
                                    turnOffset = (39 + 5);
                                    break;
                                case 3:
                                    turnOffset = (39 + 25);
                                    break;
                            }
                            GameScreen.tertiarySprites[0].drawFrame(GameScreen.canvasGraphics, GameScreen.levelData[33 + row
                                    + 3] + turnOffset, 113, 36 + row * 25, 0, 0, 0);
                        }
                    }
                }
                // States 4 to 6 draw the option row: the strings[172] caption, arrows above and
                // below at x 30 + 34 * [90], and options 34 pixels apart with layer B at x 20 and
                // layer A at x 28.
                switch (GameScreen.currentState) {
                    case 6:
                    case 5:
                    case 4:
                        GameScreen.canvasGraphics.setColor(0x0);
                        GameScreen.imageSprites[1].style = 1;
                        GameScreen.imageSprites[1].drawString(GameScreen.canvasGraphics, GameScreen.strings[172], 64, 100, 1);

                        GameScreen.drawSprite(
                                GameScreen.imageSprites[4],
                                1,
                                30 + GameScreen.levelData[90] * 34,
                                107,
                                0,
                                -1,
                                4);
                        GameScreen.drawSprite(
                                GameScreen.imageSprites[4],
                                0,
                                30 + GameScreen.levelData[90] * 34,
                                142,
                                0,
                                1,
                                4);
                        for (int option = 0; option < 3; option++) {
                            if (GameScreen.levelData[1] == 1) {
                                GameScreen.tertiarySprites[0].style = GameScreen.levelData[63 + option];
                                GameScreen.tertiarySprites[0].drawFrame(GameScreen.canvasGraphics, GameScreen.levelData[60 + option], 20 + option * 34, 116, 0, 0, 0);
                                if (GameScreen.levelData[8] == 1) {
                                    GameScreen.tertiarySprites[0].drawFrame(GameScreen.canvasGraphics, GameScreen.levelData[51
                                            + option], 20 + option * 34, 116, 0, 0, 0);
                                } else if (GameScreen.levelData[7] == 1) {
                                    GameScreen.tertiarySprites[0].drawFrame(GameScreen.canvasGraphics, GameScreen.levelData[54
                                            + option], 20 + option * 34, 116, 0, 0,
                                            0);
                                }
                            }
                            if (GameScreen.levelData[2] == 1) {
                                GameScreen.tertiarySprites[0].style = GameScreen.levelData[69 + option];
                                // Options apply their turn with the same 54, 44 and 64 offsets,
                                // written inline.
                                GameScreen.tertiarySprites[0].drawFrame(GameScreen.canvasGraphics, GameScreen.levelData[72 + option] + (GameScreen.levelData[66
                                        + option] == 1 ? 54 : GameScreen.levelData[66
                                        + option] == 2 ? 44 : GameScreen.levelData[66
                                        + option] == 3 ? 64 : 0), 28 + option * 34, 124, 0, 0, 0);
                            }
                            // drawPanel sits inside the option loop, so in states 5 and 6 it is
                            // called once for each of the three options.
                            if (GameScreen.currentState == 5) {
                                GameScreen.drawPanel(true);
                            } else if (GameScreen.currentState == 6) {
                                GameScreen.drawPanel(false);
                            }
                        }
                        break;
                }
            }
            if ((GameScreen.gameType != 0) || (GameScreen.currentState > 0)) {
                GameScreen.drawValue();
            }
        }
    }

    /**
     * Path level. A grid of numbers holds an arithmetic sequence laid along a random walk from a
     * start cell. The player retraces the walk one step at a time by pressing toward the next
     * cell, and a press toward another existing neighbour ends the attempt.
     */
    public static void runGridLevel(int phase) {
        if (phase == 0) {
            GameScreen.levelData = new int[112];
            GameScreen.startRound();
            // Geometry set once: [6] is 128 wide, and [7] = 160 - 14 - 10 = 136 of height, with
            // [4] 14 also added to the centre y. [8] and [9] are the halves 64 and 68, and [10]
            // and [11] the centre, one less for even sizes: [10] 63 and [11] 67 + 14 = 81.
            GameScreen.levelData[1] = 0;
            GameScreen.levelData[31] = 128;
            GameScreen.levelData[5] = 10;
            GameScreen.levelData[4] = 14;
            GameScreen.levelData[6] = 128;
            GameScreen.levelData[7] = 160 - GameScreen.levelData[4] - GameScreen.levelData[5];
            GameScreen.levelData[8] = GameScreen.levelData[6] >> 1;
            GameScreen.levelData[9] = GameScreen.levelData[7] >> 1;
            GameScreen.levelData[10] = ((GameScreen.levelData[6] % 2 == 0) ? GameScreen.levelData[8] - 1
                    : GameScreen.levelData[8]);
            GameScreen.levelData[11] = ((GameScreen.levelData[7] % 2 == 0) ? GameScreen.levelData[9] - 1
                    : GameScreen.levelData[9]);
            GameScreen.levelData[11] += GameScreen.levelData[4];
            // Cells are 24 by 24 with a 25-pixel pitch ([18], [19]), leaving a 1-pixel gap for the
            // border. [39] and [40], both 12, put numbers at a cell's centre.
            GameScreen.levelData[2] = 24;
            GameScreen.levelData[3] = 24;
            GameScreen.levelData[39] = 12;
            GameScreen.levelData[40] = 12;
            GameScreen.levelData[18] = GameScreen.levelData[2] + 1;
            GameScreen.levelData[19] = GameScreen.levelData[3] + 1;

            GameScreen.startLevel(2, 0);
            GameScreen.levelData[37] = 0;
            GameScreen.levelData[38] = 3999;
        }
        if (phase == 1) {
            GameScreen.currentState = GameScreen.nextState;
            if (GameScreen.currentState != 1) {
                if (GameScreen.updateTimedMode()) {
                    GameScreen.nextState = 1;
                    GameScreen.currentState = 1;
                    GameScreen.levelData[38] = 0;
                    GameScreen.setPendingKeys(-5, -5);
                    GameScreen.saveValue();
                }
                GameScreen.updateClock();
            }
            switch (GameScreen.currentState) {
                case 0:
                    if (GameScreen.handleBack()) {
                        GameScreen.nextState = 2;
                    }
                    break;

                case 1:
                    // State 1 counts frameDelta in [0], the entry state 3 also uses for the band.
                    GameScreen.levelData[0] += GameScreen.frameDelta;
                    if (GameScreen.levelData[0] < 1500 && ((GameScreen.keysPressed | GameScreen.keysHeld) == 0)) {
                        break;
                    }
                    GameScreen.hasEvents();
                    break;

                case 2:
                    if (GameScreen.updateCountdown()) {
                        GameScreen.nextState = 3;
                    }
                    break;

                case 3: {
                    // Band = currentValue * 20 / 100 picks a 16-bit code: bits 12 to 15 give the
                    // number of steps [36], bits 8 to 11 the smallest step size and bits 0 to 7
                    // the largest. Example: code 0x5308 means 5 steps of a size from 3 to 8.
                    GameScreen.levelData[0] = (GameScreen.currentValue * 20) / 100;
                    short code = GameScreen.levelCodes[GameScreen.levelData[0]];
                    GameScreen.levelData[36] = ((code >> 12) & 0x000f);
                    int minStep = ((code >> 8) & 0x000f);
                    int maxStep = (code & 0x000000ff);
                    // When 10 lies between the bounds, the draw covers one value fewer and results
                    // of 10 or more move up by one, so a draw of 10 becomes 11 and 11 becomes 12,
                    // and the step is never 10.
                    if ((minStep <= 10) && (maxStep >= 10)) {
                        GameScreen.levelData[33] = GameScreen.randomRange(minStep, maxStep - 1);
                        if (GameScreen.levelData[33] >= 10) {
                            GameScreen.levelData[33]++;
                        }
                    } else {
                        GameScreen.levelData[33] = GameScreen.randomRange(minStep, maxStep);
                    }
                    // [37] values lie on the path, steps + 1. The largest value [34] is 199 when
                    // steps * largest step exceeds 90, otherwise 99; 5 steps of up to 20 give 100
                    // > 90, so 199.
                    GameScreen.levelData[37] = (GameScreen.levelData[36] + 1);
                    GameScreen.levelData[34] = (GameScreen.levelData[36]
                            * maxStep > 90 ? 199 : 99);
                    // [32] is the sequence's direction, -1 or +1; operandText shows it with the
                    // step, for example "+7".
                    GameScreen.levelData[32] = ((GameScreen.random.nextInt() & 0x7FFFFFFF) % 2 == 0) ? -1
                            : 1;

                    operandText = ((GameScreen.levelData[32] < 0) ? "-"
                            : "+")
                            + "" + GameScreen.levelData[33];
                    // The grid grows with the step count: columns 4 + steps / 8 and rows 3 +
                    // (steps + 1) / 6. Example: 5 steps give 4 by 4 and 15 steps give 5 by 5.
                    // Every cell starts at -1, meaning empty.
                    GameScreen.levelData[21] = 4 + GameScreen.levelData[36] / 8;
                    GameScreen.levelData[22] = 3 + (GameScreen.levelData[36] + 1) / 6;
                    GameScreen.levelData[23] = GameScreen.levelData[21] * GameScreen.levelData[22];
                    for (int cell = 0; cell < GameScreen.levelData[23]; cell++) {

                        GameScreen.levelData[45 + cell] = (-1);
                    }
                    // [12] and [13] are the grid's pixel size, and [16] and [17] its top-left
                    // corner, centred on [10] and [11]; 4 columns give 100 pixels and x 63 - 50 +
                    // 1 = 14. [41] is halfway between [4] and the grid top, the y where
                    // operandText is drawn.
                    GameScreen.levelData[12] = GameScreen.levelData[21] * GameScreen.levelData[18];
                    GameScreen.levelData[13] = GameScreen.levelData[22] * GameScreen.levelData[19];
                    GameScreen.levelData[16] = GameScreen.levelData[10]
                            - (GameScreen.levelData[12] >> 1) + 1;

                    GameScreen.levelData[17] = GameScreen.levelData[11]
                            - (GameScreen.levelData[13] >> 1) + 1;
                    GameScreen.levelData[41] = GameScreen.levelData[4] + ((GameScreen.levelData[17]
                            - 1 - GameScreen.levelData[4]) >> 1);
                    // The start value [35] keeps the whole sequence between 0 and [34]: span =
                    // steps * step, the start is drawn from 0 to [34] - span, and a falling
                    // sequence adds span. Example: max 99 and 5 steps of 7 give span 35, so the
                    // start is 0 to 64 when rising and 35 to 99 when falling.
                    int span = GameScreen.levelData[36]
                            * GameScreen.levelData[33];

                    int range = GameScreen.levelData[34]
                            - (span) + 1;
                    GameScreen.levelData[35] = ((GameScreen.random.nextInt() & 0x7FFFFFFF) % range);
                    if (GameScreen.levelData[32] == -1) {
                        GameScreen.levelData[35] += span;
                    }
                    // [70 + i] holds the i-th value, start + step * sign * i; rising by 7 from 20
                    // gives 20, 27, 34 and so on.
                    for (int step = 0; step < GameScreen.levelData[37]; step++) {

                        GameScreen.levelData[70 + step] = (GameScreen.levelData[35]
                                + GameScreen.levelData[33] * GameScreen.levelData[32] * step);
                    }
                    // The start cell [28] is random. [83 + i] records the walk's i-th cell, and
                    // its value [70 + i] is written into the grid at [45 + cell].
                    GameScreen.levelData[28] = ((GameScreen.random.nextInt() & 0x7FFFFFFF) % GameScreen.levelData[23]);

                    GameScreen.levelData[83] = (GameScreen.levelData[28]);
                    GameScreen.levelData[45 + GameScreen.levelData[28]] = GameScreen.levelData[70];

                    int nextX = 0;
                    int nextY = 0;
                    int remaining = 4;
                    int placed = 0;
                    // [108] to [111] hold the four directions as a pool for drawing without
                    // repeats: 0 row above, 1 column right, 2 row below, 3 column left, by the
                    // moves below.
                    for (int dir = 0; dir < 4; dir++) {
                        GameScreen.levelData[96 + 12 + dir] = dir;
                    }
                    // random walk through the grid; each step tries the four directions in random order
                    while (placed < GameScreen.levelData[36]) {
                        // When all four directions fail for the current cell, [38] is set to 1 and
                        // the walk stops; the puzzle is rebuilt after the filling loop.
                        if (remaining <= 0) {
                            GameScreen.levelData[38] = 1;
                            break;
                        }
                        // A direction is drawn from the untried part of the pool and swapped to
                        // its end as remaining decreases, so it is not drawn again for this cell.
                        // The pool keeps all four values, only reordered.
                        int pick = ((GameScreen.random.nextInt() & 0x7FFFFFFF) % remaining);
                        int dir = GameScreen.levelData[96 + 12 + pick];
                        remaining--;
                        GameScreen.levelData[96 + 12 + pick] = GameScreen.levelData[96 + 12 + remaining];
                        GameScreen.levelData[96 + 12 + remaining] = dir;
                        int cellX = GameScreen.levelData[83 + placed]
                                % GameScreen.levelData[21];

                        int cellY = GameScreen.levelData[83 + placed]
                                / GameScreen.levelData[21];

                        // A move off the grid is skipped with continue, which tries the next
                        // remaining direction.
                        switch (dir) {
                            case 0:
                                if (cellY == 0) {
                                    continue;
                                }
                                nextX = cellX;
                                nextY = cellY - 1;
                                break;

                            case 1:
                                if (cellX == GameScreen.levelData[21] - 1) {
                                    continue;
                                }
                                nextX = cellX + 1;
                                nextY = cellY;
                                break;

                            case 2:
                                if (cellY == GameScreen.levelData[22] - 1) {
                                    continue;
                                }
                                nextX = cellX;
                                nextY = cellY + 1;
                                break;

                            case 3:
                                if (cellX == 0) {
                                    continue;
                                }
                                nextX = cellX - 1;
                                nextY = cellY;
                                break;
                        }
                        int target = nextY * GameScreen.levelData[21] + nextX;

                        // Occupied cells are skipped too, so the path never revisits a cell. On
                        // success the direction goes to [96 + placed], the new cell to [83 +
                        // placed], its value is written, and remaining resets to 4 for the next
                        // cell.
                        if (GameScreen.levelData[45 + target] != -1) {
                            continue;
                        }
                        GameScreen.levelData[96 + placed] = dir;
                        placed++;
                        GameScreen.levelData[83 + placed] = target;

                        GameScreen.levelData[45 + target] = GameScreen.levelData[70 + placed];

                        remaining = 4;
                    }
                    // Other cells get random values from 0 to [34] that differ from every path
                    // value; a clash redoes the same cell by decrementing cell, so no filler
                    // equals a sequence value.
                    int clash = 0;
                    for (int cell = 0; cell < GameScreen.levelData[23]; cell++) {
                        if (GameScreen.levelData[45 + cell] == -1) {
                            int value = ((GameScreen.random.nextInt() & 0x7FFFFFFF) % (GameScreen.levelData[34] + 1));

                            for (int step = 0; step < GameScreen.levelData[37]; step++) {
                                if (value == GameScreen.levelData[70
                                        + step]) {
                                    clash = 1;
                                    break;
                                }
                            }
                            if (clash == 1) {

                                clash = 0;
                                --cell;
                            } else {

                                GameScreen.levelData[45 + cell] = (value);
                            }
                        }
                    }
                    // A stuck walk leads straight back to state 3 for a fresh puzzle. Otherwise
                    // progress [26] is cleared and state 7 slides the grid in.
                    if (GameScreen.levelData[38] == 1) {

                        GameScreen.levelData[38] = (0);
                        GameScreen.nextState = 3;
                        break;
                    }

                    GameScreen.answerTime = (0);

                    GameScreen.levelData[26] = (0);
                    GameScreen.nextState = 7;
                    break;
                }

                case 4: {
                    // cell is where the player stands, path entry [26]. A direction mask counts
                    // only when that neighbour exists, so pressing toward the edge does nothing. A
                    // move matching the stored direction [96 + [26]] advances [26]; any other
                    // counted move calls updateBalance(false) and leads to state 6.
                    int cell = GameScreen.levelData[83 + GameScreen.levelData[26]];

                    if ((GameScreen.keysPressed | GameScreen.keysHeld) != 0) {
                        if ((GameScreen.keysPressed & 0x00004004) != 0) {
                            if ((cell / GameScreen.levelData[21]) != 0) {
                                if (GameScreen.levelData[96 + GameScreen.levelData[26]] == 0) {

                                    GameScreen.levelData[26]++;
                                } else {
                                    GameScreen.updateBalance(false);
                                    GameScreen.nextState = 6;
                                }
                            }
                        } else if ((GameScreen.keysPressed & 0x00010040) != 0) {
                            if ((cell % GameScreen.levelData[21]) != GameScreen.levelData[21] - 1) {
                                if (GameScreen.levelData[96 + GameScreen.levelData[26]] == 1) {

                                    GameScreen.levelData[26]++;
                                } else {
                                    GameScreen.updateBalance(false);
                                    GameScreen.nextState = 6;
                                }
                            }
                        } else if ((GameScreen.keysPressed & 0x00020100) != 0) {
                            if ((cell / GameScreen.levelData[21]) != GameScreen.levelData[22] - 1) {
                                if (GameScreen.levelData[96 + GameScreen.levelData[26]] == 2) {

                                    GameScreen.levelData[26]++;
                                } else {
                                    GameScreen.updateBalance(false);
                                    GameScreen.nextState = 6;
                                }
                            }
                        } else if (((GameScreen.keysPressed & 0x00008010) != 0)
                                && (cell % GameScreen.levelData[21]) != 0) {
                            if (GameScreen.levelData[96 + GameScreen.levelData[26]] == 3) {

                                GameScreen.levelData[26]++;
                            } else {
                                GameScreen.updateBalance(false);
                                GameScreen.nextState = 6;
                            }
                        }
                        // After [36] matching moves the path is complete: updateBalance(true) and
                        // state 5. Example: 5 steps need 5 matching presses.
                        if (GameScreen.levelData[26] >= GameScreen.levelData[36]) {

                            GameScreen.updateBalance(true);
                            GameScreen.nextState = 5;
                        }
                    }
                    break;
                }

                case 6:
                case 5:
                    if (GameScreen.updateWait()) {
                        GameScreen.nextState = 8;
                    }
                    break;
                case 7:
                    // Slide-in halves [31] from 128 on each update: 64, 32 and so on down to 1.
                    // Input starts at 1, when the row offsets 1 - [31] and [31] - 1 are both 0.
                    if (GameScreen.levelData[31] == 1) {

                        GameScreen.nextState = 4;
                    } else {

                        GameScreen.levelData[31] >>= 1;
                    }
                    break;
                case 8:
                    // Slide-out doubles [31] from 1 up to 128, seven doublings, then state 3
                    // builds the next puzzle.
                    if (GameScreen.levelData[31] >= 128) {
                        GameScreen.levelData[31] = (128);
                        GameScreen.nextState = 3;
                        break;
                    }
                    GameScreen.levelData[31] <<= 1;
                    break;
            }
        }
        if (phase == 2) {
            GameScreen.drawMessage(GameScreen.canvasGraphics, GameScreen.strings[3]);
            GameScreen.drawTimer();
            if ((GameScreen.currentState == 4) || (GameScreen.currentState == 5)
                    || (GameScreen.currentState == 6) || (GameScreen.currentState == 7)
                    || (GameScreen.currentState == 8)) {
                // even and odd rows slide in from opposite sides
                int evenShift = 1 - GameScreen.levelData[31];

                // At [31] 128 even rows sit 127 pixels left of their place and odd rows 127 pixels
                // right.
                int oddShift = GameScreen.levelData[31] - 1;

                // Each cell gets a 1-pixel border rectangle and a white fill, placed at the column
                // and row pitch from the grid origin plus its row's slide offset.
                for (int cell = 0; cell < GameScreen.levelData[23]; cell++) {
                    int shift = ((cell / GameScreen.levelData[21]) & 1) == 0 ? evenShift
                            : oddShift;
                    GameScreen.levelData[14] = (GameScreen.levelData[16]
                            + (cell % GameScreen.levelData[21]) * GameScreen.levelData[18] + shift);

                    GameScreen.levelData[15] = (GameScreen.levelData[17]
                            + (cell / GameScreen.levelData[21]) * GameScreen.levelData[19]);

                    GameScreen.canvasGraphics.setColor(0xe57e90);
                    GameScreen.canvasGraphics.fillRect(
                            GameScreen.levelData[14] - 1,
                            GameScreen.levelData[15] - 1,
                            GameScreen.levelData[2] + 2,
                            GameScreen.levelData[3] + 2);

                    GameScreen.canvasGraphics.setColor(0xffffff);
                    GameScreen.canvasGraphics.fillRect(GameScreen.levelData[14], GameScreen.levelData[15], GameScreen.levelData[2], GameScreen.levelData[3]);

                }

                // Cells already passed, the path entries before [26], are filled green over the
                // white.
                GameScreen.canvasGraphics.setColor(0xaef3ae);
                for (int step = 0; step < GameScreen.levelData[26]; step++) {
                    int cell = GameScreen.levelData[83 + step];
                    int shift = (cell / GameScreen.levelData[21] & 1) == 0 ? evenShift : oddShift;

                    GameScreen.levelData[14] = (GameScreen.levelData[16]
                            + (cell % GameScreen.levelData[21]) * GameScreen.levelData[18] + shift);
                    GameScreen.levelData[15] = (GameScreen.levelData[17]
                            + (cell / GameScreen.levelData[21]) * GameScreen.levelData[19]);

                    GameScreen.canvasGraphics.fillRect(
                            GameScreen.levelData[14],
                            GameScreen.levelData[15],
                            GameScreen.levelData[2],
                            GameScreen.levelData[3]);
                }

                // The current cell is filled with blendColor of two colours, and arrow frames mark
                // the neighbours that exist: frame 5 above when not in the top row, 4 below when
                // not in the bottom row, 6 and 7 left and right when not at an edge column.
                int current = GameScreen.levelData[83 + GameScreen.levelData[26]];
                int currentShift = (current / GameScreen.levelData[21] & 1) == 0 ? evenShift : oddShift;

                GameScreen.canvasGraphics.setColor(
                        GameScreen.blendColor(16763904, 16711680));

                GameScreen.levelData[14] = (GameScreen.levelData[16]
                        + (current % GameScreen.levelData[21]) * GameScreen.levelData[18] + currentShift);
                GameScreen.levelData[15] = (GameScreen.levelData[17]
                        + (current / GameScreen.levelData[21]) * GameScreen.levelData[19]);
                GameScreen.canvasGraphics.fillRect(GameScreen.levelData[14], GameScreen.levelData[15], GameScreen.levelData[2], GameScreen.levelData[3]);
                // bob alternates between 0 and -1 every half second of the system clock, moving
                // the arrows by one pixel.
                int bob = ((System.currentTimeMillis()
                        % 1000) > 500) ? 0 : -1;

                if (current >= GameScreen.levelData[21]) {
                    GameScreen.imageSprites[6].drawFrame(
                            GameScreen.canvasGraphics,
                            5,
                            GameScreen.levelData[14] + (GameScreen.levelData[2] >> 1),
                            GameScreen.levelData[15] + 2 + bob - 1,
                            0,
                            0,
                            0);
                }
                if (current < GameScreen.levelData[23] - GameScreen.levelData[21]) {
                    GameScreen.imageSprites[6].drawFrame(
                            GameScreen.canvasGraphics,
                            4,
                            GameScreen.levelData[14] + (GameScreen.levelData[2] >> 1),
                            GameScreen.levelData[15] - 2 - bob + 24,
                            0,
                            0,
                            0);
                }
                if ((current % GameScreen.levelData[21]) != 0) {
                    GameScreen.imageSprites[6].drawFrame(
                            GameScreen.canvasGraphics,
                            6,
                            GameScreen.levelData[14] + 2 + bob - 1,
                            GameScreen.levelData[15] + GameScreen.levelData[40],
                            0,
                            0,
                            0);
                }
                if ((current % GameScreen.levelData[21]) != GameScreen.levelData[21] - 1) {
                    GameScreen.imageSprites[6].drawFrame(
                            GameScreen.canvasGraphics,
                            7,
                            GameScreen.levelData[14] - 2 - bob + GameScreen.levelData[2],
                            GameScreen.levelData[15] + GameScreen.levelData[40],
                            0,
                            0,
                            0);
                }
                GameScreen.imageSprites[1].style = 1;
                // Numbers are drawn last, centred with [39] and [40], so they show over the cell
                // fills and the current-cell colour.
                for (int cell = 0; cell < GameScreen.levelData[23]; cell++) {
                    int shift = ((cell / GameScreen.levelData[21]) & 1) == 0 ? evenShift
                            : oddShift;

                    GameScreen.levelData[14] = (GameScreen.levelData[16]
                            + (cell % GameScreen.levelData[21]) * GameScreen.levelData[18] + shift);
                    GameScreen.levelData[15] = (GameScreen.levelData[17]
                            + (cell / GameScreen.levelData[21]) * GameScreen.levelData[19]);

                    GameScreen.imageSprites[1].drawNumber(
                            GameScreen.canvasGraphics,
                            GameScreen.levelData[45 + cell],
                            GameScreen.levelData[14] + GameScreen.levelData[39],
                            GameScreen.levelData[15] + GameScreen.levelData[40],
                            (0x1 | 0x2));
                }
                GameScreen.imageSprites[1].style = (1);
                // operandText follows the odd-row offset, so it slides in with the odd rows.
                GameScreen.imageSprites[1].drawString(GameScreen.canvasGraphics, operandText, 64 + oddShift, GameScreen.levelData[41], (0x1 | 0x2));

                GameScreen.imageSprites[1].style = (1);
                GameScreen.imageSprites[1].drawString(GameScreen.canvasGraphics, GameScreen.strings[158], 64, 150, 1);
            } else if (GameScreen.currentState == 1) {
                GameScreen.drawHint();
            } else if (GameScreen.currentState == 0) {
                GameScreen.updateMenu(false);
            } else if (GameScreen.currentState == 2) {
                GameScreen.drawCounter(GameScreen.countdown);
            }
            if ((GameScreen.gameType != 0)
                    || (GameScreen.currentState > 0)) {
                GameScreen.drawValue();
            }
            // Outcome panels come last, after drawValue: drawPanel(true) in state 5 and
            // drawPanel(false) in state 6.
            if (GameScreen.currentState == 5) {
                GameScreen.drawPanel(true);
            } else if (GameScreen.currentState == 6) {
                GameScreen.drawPanel(false);
            }
        }
    }
}
