/*
 * Searches for the active unit's best move on a 14-bit fixed-point playfield (16384 = 1.0) and
 * holds all of that search's state in static fields. loadTileTable fills colorTable with per-row
 * parameters and seeds level 0 of menuTable with root entries. runTurn then resumes a step machine
 * kept in coinCount. Each phase either builds a new level of chains, in which other units move
 * toward earlier entries in a straight line or off a wall, or runs activeUnit against a level.
 * Every activeUnit chain is scored by evaluateScore, and the best one is kept in bestScore and
 * counter. prepareUnit turns a chosen step slot into cameraPos and cameraAngle.
 */
package game;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas2 extends Canvas implements Runnable {

    private static byte phase;
    static int stateCode;
    static int[] stateTable;
    static GameData gameData;
    static Sprite selectedSprite;
    static int frameCounter2 = 0;

    static int hitCount2;
    static int keyState2;
    static int frameCount2;
    static int livesLeft;
    static int flags;
    static int cursorX;
    /**
     * Bitmask words indexed by activeIndex * 4: word +0 decides which unit factions may build on
     * level 0, and word +1 lists the entry factions handled specially for type-1 sprites. Each bit
     * is 1 << faction.
     */
    static int[] channelVolume = new int[8];
    static Sprite[] nodeList;
    int[] instanceBuffer = new int[8];
    static int coinCount;
    static int accum;
    /**
     * Nine rows of 14 parameters filled by loadTileTable; the row used is
     * fontPadding[activeIndex], and columns 2, 5, 6 and 11 are read while scoring and preparing a
     * move.
     */
    static int[] colorTable;
    /**
     * Holds [first, last] menuTable indices for each of five levels. A first index of 0 marks an
     * empty level, except level 0, which always starts at 0.
     */
    static int[][] animTable = new int[5][2];
    static boolean fullscreenFlag;
    static boolean hasSpecial;
    static Sprite activeSprite2;
    static int bestScore;
    static int counter;
    /**
     * Pool of 60 path entries laid out as [0] sprite, [1] int[2] point, [2] int[2] move vector,
     * [3] parent entry or null for a root, [4] int[] cost cached by computeRouteCost.
     */
    static Object[][] menuTable = new Object[60][5];
    /**
     * Next free menuTable slot; rejected candidates are popped by decrementing it, so entries are
     * used as a stack.
     */
    static int pathSize;
    /**
     * Eight scored candidates of three ints each: the menuTable index of the chain's first entry,
     * the penalised route cost, and the flag multiplier.
     */
    static int[] stepBuffer = new int[24];
    /**
     * Number of stepBuffer slots in use; searches stop adding candidates once it reaches 8.
     */
    static int delay;
    static boolean dirtyFlag;
    /**
     * Per-unit bits that buildPhase sets to skip a unit for the rest of the level being built; it
     * is cleared when that level closes.
     */
    static int blockedMask = 0;
    static int lastTileIndex;
    static int gameMode;
    static byte fadeState;
    static boolean dirty;
    static boolean isGameOver;
    static int[] cursorPos = makeVector(0, 0);
    static int cameraAngle;
    static int[] cameraPos = makeVector(0, 0);
    static Sprite activeUnit;
    static int collisionCount;
    static int activeIndex;
    /**
     * colorTable row index for each activeIndex.
     */
    static int[] fontPadding = new int[2];
    static int flagBits;
    /**
     * Must be assigned before prepareUnit or randomizeDamage runs.
     */
    static Random random;

    /**
     * Must run before any scoring, because evaluateScore, prepareUnit and randomizeDamage all read
     * colorTable. It ends by restarting the path table from the target list.
     */
    private static void loadTileTable() {
        short kArr = 14;
        short dataLen = 104;
        int offset = 0;
        byte[] dataArr2 = getBytes2(dataLen);
        colorTable = new int[kArr * 9];

        // Nine rows of fourteen entries: percentages, fixed-point values and raw bytes
        for (int i2 = 0; i2 < 9; ++i2) {
            for (int j2 = 0; j2 < kArr; ++j2) {
                int idx;
                // Columns 0 to 6 and 11 hold percentages: 50 becomes (50 << 14) / 100 = 8192,
                // which is 0.5.
                if (j2 <= 6) {
                    idx = i2 * kArr + j2;
                    colorTable[idx] = (readInt(dataArr2, offset) << 14) / 100;
                    offset += 4;
                } else if (j2 == 11) {
                    idx = i2 * kArr + j2;
                    colorTable[idx] = (readInt(dataArr2, offset) << 14) / 100;
                    offset += 4;
                } else if (j2 <= 10) {
                    // Columns 7 to 10 are whole numbers shifted into fixed point.
                    idx = i2 * kArr + j2;
                    colorTable[idx] = readInt(dataArr2, offset) << 14;
                    offset += 4;
                } else {
                    idx = i2 * kArr + j2;
                    // Columns 12 and 13 take one unsigned byte each, so every row consumes 50
                    // bytes.
                    colorTable[idx] = dataArr2[offset++] & 0xFF;
                }
            }
        }

        computeReachable();
    }

    /**
     * Writes the next menuTable slot and returns its index. point1 and point2 are written into the
     * slot's own int[2] arrays, which are allocated once and then reused, with null giving (0,0).
     * point3 and parent are stored by reference. There is no bounds check, so callers keep
     * pathSize below 60.
     */
    private static int addPathEntry(Sprite sprite,
                                    int[] point1,
                                    int[] point2,
                                    int[] point3,
                                    Object[] parent) {
        Object[] entry = menuTable[pathSize];
        entry[0] = sprite;
        if (entry[1] == null) {
            entry[1] = new int[2];
        }

        if (point1 != null) {
            setVector((int[]) entry[1], point1);
        } else {
            setVectorXY((int[]) entry[1], 0, 0);
        }

        if (entry[2] == null) {
            entry[2] = new int[2];
        }

        if (point2 != null) {
            setVector((int[]) entry[2], point2);
        } else {
            setVectorXY((int[]) entry[2], 0, 0);
        }

        entry[4] = point3;
        entry[3] = parent;
        return pathSize++;
    }

    /**
     * Records a chain head in the next stepBuffer slot and returns the slot number; evaluateScore
     * fills the other two ints. Callers must keep delay below 8.
     */
    private static int allocStep(int pathIndex) {
        int base = delay * 3;
        stepBuffer[base + 0] = pathIndex;
        return delay++;
    }

    /**
     * Returns the chain's first cost value by recursing toward the root, whose cost array is the
     * boundary {16384, 0, 1638, 16384}, so a root yields 16384. The result is cached in entry[4]
     * as [result, length summed along the chain, a spread value, unused].
     */
    private static int computeRouteCost(Object[] entry) {
        if (entry[4] != null) {
            return ((int[]) entry[4])[0];
        } else {
            int[] cost = new int[4];
            // The array is stored before recursing, so a path that loops back to this entry reads
            // a first value of 0 and stops.
            entry[4] = cost;
            Object[] parent = (Object[]) entry[3];
            cost[0] = computeRouteCost(parent);
            if (cost[0] == 0) {
                cost[0] = 0;
                return 0;
            } else {
                int[] pCost = (int[]) parent[4];
                Object topRef = null;
                Object botRef = null;
                Object goalRef = null;
                int[] entryVec = copyVector((int[]) entry[2]);
                Sprite parentSprite = (Sprite) parent[0];
                int[] pVecNorm = copyVector((int[]) parent[2]);
                cost[1] = vectorLength(entryVec);
                cost[2] = pCost[2];
                normalizeVector(entryVec);
                normalizeVector(pVecNorm);
                byte SCALE = 14;
                // dot stays 1.0 when the parent's move is the zero vector.
                int dot = 1 << SCALE;
                int value;
                long fp;
                // For a type-8 parent the spread is divided by 9830/16384, about 0.6; for example
                // 1638 becomes about 2730.
                if (parentSprite.type == 8) {
                    fp = ((long) pCost[2] << 28) / 9830L;
                    value = (int) (fp >> 14);
                    cost[2] = value;
                } else if (parentSprite.type == 1) {
                    if (pVecNorm[0] != 0 || pVecNorm[1] != 0) {
                        dot = dotProduct(entryVec, pVecNorm);
                    }

                    if (dot <= 0) {
                        cost[0] = 0;
                        return 0;
                    }

                    fp = ((long) cost[2] << 28) / dot;
                    value = (int) (fp >> 14);
                    cost[2] = value;
                    fp = (long) pCost[0] * (long) dot;
                    value = (int) (fp >> 14);
                    cost[0] = value;
                }

                // The spread goes through Sprite.applyFalloff together with this move's length,
                // and only afterwards is the parent's length total added.
                cost[2] = Sprite.applyFalloff(cost[2], cost[1]);
                cost[1] += pCost[1];
                // A spread above 32768 (2.0) zeroes the result but keeps the cached array.
                if (cost[2] > 32768) {
                    cost[0] = 0;
                }

                entry[4] = cost;
                return cost[0];
            }
        }
    }

    /**
     * Scores stepBuffer slot stepIndex by writing the penalised route cost to slot+1 and the flag
     * multiplier to slot+2, then returns their fixed-point product. It returns 0 to mean the
     * caller should pop the step and its entries.
     */
    private int evaluateScore(int stepIndex) {
        int bIndex = stepIndex * 3;
        Object[] entry = menuTable[stepBuffer[bIndex + 0]];
        Object[] head = (Object[]) entry[3];
        Sprite prev = (Sprite) head[0];
        stepBuffer[bIndex + 1] = computeRouteCost(entry);
        if (stepBuffer[bIndex + 1] == 0) {
            stepBuffer[bIndex + 2] = 0;
            return 0;
        }
        // Route costs below column 6 of the active colorTable row are rejected.
        if (stepBuffer[bIndex + 1] < colorTable[fontPadding[activeIndex] * 14 + 6]) {
            stepBuffer[bIndex + 2] = 0;
            return 0;
        }
        boolean hasInfantry = false;
        // Starting at -1 makes this the number of parent links, for example 2 for unit, then
        // bounce point, then root.
        int moveCount = -1;
        int totalDist = 0;
        Object[] cur = menuTable[stepBuffer[bIndex + 0]];
        // Cleared before the walk calls addCollisionPair for neighbouring sprites in the chain;
        // the pair order is reversed when the current sprite is type 1.
        collisionCount = 0;
        while (cur != null) {
            Sprite curSprite = (Sprite) cur[0];
            totalDist += vectorLength((int[]) cur[2]);
            ++moveCount;
            if (curSprite.type == 8) {
                hasInfantry = true;
            }
            if (prev != null && curSprite != null) {
                if (curSprite.type != 1) {
                    addCollisionPair(prev, curSprite);
                    curSprite = prev;
                } else {
                    addCollisionPair(curSprite, prev);
                }
            }
            prev = curSprite;
            cur = (Object[]) cur[3];
        }
        walkNodes();
        // Scale the score by the modifiers set in flags
        stepBuffer[bIndex + 2] = 16384;
        int shift;
        // Flag 8 quadruples the multiplier and ignores every other flag. Otherwise each condition
        // below halves it, flag 32 quarters it, and flag 16 without 32 rejects the step. For
        // example, flags 2, 64 and 8192 give 16384 >> 2 = 4096.
        if ((flags & 8) != 0) {
            shift = bIndex + 2;
            stepBuffer[shift] <<= 2;
        } else {
            if ((flags & 64) != 0) {
                shift = bIndex + 2;
                stepBuffer[shift] >>= 1;
            }
            // Halves when flag 8192 is clear, except that in gameMode 2 flag 131072 also prevents
            // it.
            if ((flags & 8192) == 0 && gameMode != 2
                    || (flags & 8192) == 0 && (flags & 131072) == 0 && gameMode == 2) {
                shift = bIndex + 2;
                stepBuffer[shift] >>= 1;
            }
            if ((flags & 262144) != 0 || (flags & 16384) != 0) {
                shift = bIndex + 2;
                stepBuffer[shift] >>= 1;
            }
            if ((flags & 2) != 0) {
                shift = bIndex + 2;
                stepBuffer[shift] >>= 1;
            }
            if ((flags & 32) != 0) {
                shift = bIndex + 2;
                stepBuffer[shift] >>= 2;
            } else if ((flags & 16) != 0) {
                stepBuffer[bIndex + 2] = 0;
                return 0;
            }
        }
        // A type-8 sprite anywhere in the chain halves the route cost (8192 = 0.5).
        if (hasInfantry) {
            stepBuffer[bIndex + 1] = (int) ((long) stepBuffer[bIndex + 1] * 8192L >> 14);
        }
        if (totalDist > 0) {
            // The penalty is totalDist / 1280 in fixed point: a total of 10485760 (640.0) gives
            // 8192, which halves the cost.
            int distPenalty = (int) (((long) totalDist << 28) / 20971520L >> 14);
            stepBuffer[bIndex + 1] = (int) ((long) stepBuffer[bIndex + 1] * (long) (16384 - distPenalty) >> 14);
        }
        if (moveCount > 1) {
            // Computes 2^42 / ((m - 1) << 14) >> 14 = 16384 / (m - 1), so two links keep the cost
            // and three links halve it.
            int moveFactor = (int) (4398046511104L / (long) ((moveCount - 1) << 14) >> 14);
            stepBuffer[bIndex + 1] = (int) ((long) stepBuffer[bIndex + 1] * (long) moveFactor >> 14);
        }
        int score = stepBuffer[bIndex + 1];

        // Runs once, applying the multiplier stored in slot 2.
        for (int j = 2; j < 3; ++j) {
            score = (int) ((long) score * (long) stepBuffer[bIndex + j] >> 14);
        }

        return score;
    }

    /**
     * Turns stepBuffer slot stepIdx into the unit's action: cameraPos gets the first move vector
     * and cameraAngle a randomized value from the entry's cost spread, and the cursor state is
     * reset. It relies on evaluateScore having filled entry[4].
     */
    private static void prepareUnit(int stepIdx) {
        Object[] entry = menuTable[stepBuffer[stepIdx * 3 + 0]];
        int[] move = (int[]) entry[4];
        if (dirty) {
            Object[] head = (Object[]) entry[3];
            // With dirty set and a parent present, the vector points straight from activeUnit to
            // the parent's sprite instead of using the stored move.
            if (head != null) {
                Sprite target = (Sprite) head[0];
                setVectorXY(cameraPos, target.x - activeUnit.x, target.y - activeUnit.y);
            } else {
                setVector(cameraPos, (int[]) entry[2]);
            }
        } else {
            setVector(cameraPos, (int[]) entry[2]);
        }

        int idx = fontPadding[activeIndex];
        int noise = colorTable[idx * 14 + 11];
        // Column 11 gives a spread n, and the angle is n - r % (2n - 1), where r is a non-negative
        // 24-bit number, so it runs from 2 - n to n. For example, n = 3 gives -1 to 3.
        if (noise != 0) {
            int angle = noise - (random.nextInt() & 16777215) % ((noise << 1) - 1);
            rotateVector(cameraPos, angle);
        }

        cameraAngle = randomizeDamage(move[2]);
        setVectorXY(cursorPos, 0, 0);
        isGameOver = false;
    }

    /**
     * Tests the probe's current position and velocity against Sprite.obstacles in collisionMode 1
     * and passes when checkCollision returns at least 1016. collisionMode is set back to 0 on both
     * paths.
     */
    private static boolean canReach(Sprite sprite) {
        int reach = 1024;
        sprite.probe.collisionMode = 1;
        boolean result = false;
        if (Math.abs(sprite.probe.velocity[1]) > 1769472) {
            // Long moves are tested in two halves
            setVectorXY(sprite.probe.velocity, sprite.probe.velocity[0] >> 1, sprite.probe.velocity[1] >> 1);
            result = Sprite.checkCollision(Sprite.obstacles, reach, false, true, false) >= 1016;
            // The second half starts from the midpoint, and the probe is put back on the sprite
            // afterwards.
            if (result) {
                sprite.probe.setPosition(sprite.probe.x + sprite.probe.velocity[0], sprite.probe.y + sprite.probe.velocity[1]);
                result = Sprite.checkCollision(Sprite.obstacles, reach, false, true, false) >= 1016;
                sprite.probe.setPosition(sprite.x, sprite.y);
            }

            // Doubling restores the velocity, but an odd component loses its lowest bit.
            setVectorXY(sprite.probe.velocity, sprite.probe.velocity[0] << 1, sprite.probe.velocity[1] << 1);
        } else {
            result = Sprite.checkCollision(Sprite.obstacles, reach, false, true, false) >= 1016;
        }

        sprite.probe.collisionMode = 0;
        return result;
    }

    /**
     * Adds one-bounce routes from sprite to entry's point. For each wall of the box x
     * 200704..1159168, y -2142208..-184320, it aims at the target's mirror image, checks both legs
     * with canReach and pushes a bounce entry plus a sprite entry. Velocity is zero on every exit.
     */
    private void expandMoves(Sprite sprite, Object[] entry) {
        sprite.probe.x = sprite.x;
        sprite.probe.y = sprite.y;
        sprite.probe.velocity[0] = 0;
        sprite.probe.velocity[1] = 0;
        int[] vec1 = (int[]) entry[1];
        int dist;
        if (vec1[0] < 200704 || vec1[0] > 1159168 || vec1[1] < -2142208 || vec1[1] > -184320) {
            return;
        }

        // Try reaching the target by bouncing off each of the four borders
        int[] vec2 = new int[2];
        for (int sideIdx = 0; sideIdx < 4; ++sideIdx) {
            // A success pushes two entries, so 58 leaves room for both in the 60-slot table.
            if (pathSize >= 58) {
                sprite.probe.velocity[0] = 0;
                sprite.probe.velocity[1] = 0;
                return;
            }

            sprite.probe.setPosition(sprite.x, sprite.y);
            long frac;
            int dx;
            int dy;
            switch (sideIdx) {
                case 0:
                    // Left wall: the crossing lies (L - px) / ((L - px) + (L - tx)) of the way
                    // toward the target's y. With the probe 10 units and the target 30 units right
                    // of the wall, that is -10 / -40, a quarter of the way.
                    dx = vec1[1] - sprite.probe.y;
                    dist = 200704 - sprite.probe.x;
                    dy = 200704 - sprite.probe.x + (200704 - vec1[0]);
                    frac = ((long) dist << 28) / dy;
                    dist = (int) (frac >> 14);
                    frac = (long) dx * (long) dist;
                    vec2[0] = 200704;
                    vec2[1] = sprite.probe.y + (int) (frac >> 14);
                    break;
                case 1:
                    // Top wall y = -184320 with the axes swapped; dist - 184320 - vec1[1] equals
                    // (T - py) + (T - ty).
                    dx = vec1[0] - sprite.probe.x;
                    dist = -184320 - sprite.probe.y;
                    dy = dist - 184320 - vec1[1];
                    frac = ((long) dist << 28) / dy;
                    dist = (int) (frac >> 14);
                    frac = (long) dx * (long) dist;
                    vec2[0] = sprite.probe.x + (int) (frac >> 14);
                    vec2[1] = -184320;
                    break;
                case 2:
                    dx = vec1[1] - sprite.probe.y;
                    dist = 1159168 - sprite.probe.x;
                    dy = 1159168 - sprite.probe.x + (1159168 - vec1[0]);
                    frac = ((long) dist << 28) / dy;
                    dist = (int) (frac >> 14);
                    frac = (long) dx * (long) dist;
                    vec2[0] = 1159168;
                    vec2[1] = sprite.probe.y + (int) (frac >> 14);
                    break;
                case 3:
                    dx = vec1[0] - sprite.probe.x;
                    dist = -2142208 - sprite.probe.y;
                    dy = -2142208 - sprite.probe.y + (-2142208 - vec1[1]);
                    frac = ((long) dist << 28) / dy;
                    dist = (int) (frac >> 14);
                    frac = (long) dx * (long) dist;
                    vec2[0] = sprite.probe.x + (int) (frac >> 14);
                    vec2[1] = -2142208;
            }

            // On side walls the crossing's y must lie in -2048000..-1507328 or -1228800..-393216;
            // on the top and bottom walls x must lie in 393216..1392640.
            if ((sideIdx == 0 || sideIdx == 2)
                    && !(vec2[1] <= -393216
                    && (vec2[1] >= -1228800 || vec2[1] <= -1507328)
                    && vec2[1] >= -2048000)) {
                setVectorXY(sprite.probe.velocity, 0, 0);
                continue;
            }

            if ((sideIdx == 1 || sideIdx == 3)
                    && (vec2[0] < 393216 || vec2[0] > 1392640)) {
                setVectorXY(sprite.probe.velocity, 0, 0);
                continue;
            }

            if (vec2[0] >= 200704
                    && vec2[0] <= 1159168
                    && vec2[1] >= -2142208
                    && vec2[1] <= -184320) {
                dx = vec2[0] - sprite.probe.x;
                dy = vec2[1] - sprite.probe.y;
                // First leg runs from the sprite to the wall point; the second leg, tested next,
                // runs from the wall point to the target.
                setVectorXY(sprite.probe.velocity, dx, dy);
                if (vec2[0] > 163840
                        && vec2[0] < 1196032
                        && vec2[1] > -2179072
                        && vec2[1] < -147456
                        && canReach(sprite)) {
                    sprite.probe.setPosition(vec2[0], vec2[1]);
                    dx = vec1[0] - vec2[0];
                    dy = vec1[1] - vec2[1];
                    setVectorXY(sprite.probe.velocity, dx, dy);
                    if (canReach(sprite)) {
                        sprite.probe.setPosition(vec2[0], vec2[1]);
                        dx = vec1[0] - vec2[0];
                        dy = vec1[1] - vec2[1];
                        setVectorXY(sprite.probe.velocity, dx, dy);
                        // The bounce entry hangs under the target entry, and the sprite's entry
                        // hangs under the bounce entry.
                        int idx1 = addPathEntry(Sprite.bouncePoint, vec2, sprite.probe.velocity, null, entry);
                        sprite.probe.setPosition(sprite.x, sprite.y);
                        dx = vec2[0] - sprite.probe.x;
                        dy = vec2[1] - sprite.probe.y;
                        setVectorXY(sprite.probe.velocity, dx, dy);
                        int idx2 = addPathEntry(sprite, (int[]) null, sprite.probe.velocity, (int[]) null, menuTable[idx1]);
                        // activeUnit candidates are scored immediately, and a zero score pops both
                        // entries and the step. Once eight steps are in use, activeUnit takes the
                        // other branch.
                        if (sprite == activeUnit && delay < 8) {
                            int stepIdx = allocStep(idx2);
                            int score;
                            if ((score = evaluateScore(stepIdx)) == 0) {
                                --delay;
                                pathSize -= 2;
                            } else if (bestScore < score) {
                                bestScore = score;
                                counter = stepIdx;
                            }
                        } else {
                            // The new entry's point becomes the sprite position plus the
                            // normalised first-leg direction scaled by -73728; if that point
                            // leaves the box, both entries are popped.
                            int[] dstVec = (int[]) menuTable[idx2][1];
                            dx = vec2[0] - sprite.probe.x;
                            dy = vec2[1] - sprite.probe.y;
                            setVectorXY(sprite.probe.velocity, dx, dy);
                            sprite.probe.x = sprite.x;
                            sprite.probe.y = sprite.y;
                            setVector(dstVec, sprite.probe.velocity);
                            normalizeVector(dstVec);
                            scaleVector(dstVec, -73728);
                            setVectorXY(dstVec, sprite.probe.x + dstVec[0], sprite.probe.y + dstVec[1]);
                            if (dstVec[0] < 200704
                                    || dstVec[0] > 1159168
                                    || dstVec[1] < -2142208
                                    || dstVec[1] > -184320) {
                                pathSize -= 2;
                            }
                        }
                    }
                }
            } else {
                setVectorXY(sprite.probe.velocity, 0, 0);
            }
        }

        sprite.probe.x = sprite.x;
        sprite.probe.y = sprite.y;
        setVectorXY(sprite.probe.velocity, 0, 0);
    }

    /**
     * Straight-line counterpart of expandMoves: one canReach test from the sprite to entry's point
     * and one pushed entry whose parent is entry. Scoring and the point check work the same way,
     * but a rejected candidate pops one entry instead of two.
     */
    private void expandMovesDirect(Sprite sprite, Object[] entry) {
        sprite.probe.x = sprite.x;
        sprite.probe.y = sprite.y;
        sprite.probe.velocity[0] = 0;
        sprite.probe.velocity[1] = 0;
        int[] targetPos = (int[]) entry[1];
        setVectorXY(sprite.probe.velocity, targetPos[0] - sprite.probe.x, targetPos[1] - sprite.probe.y);
        if (canReach(sprite)) {
            int idx = addPathEntry(sprite, (int[]) null, sprite.probe.velocity, (int[]) null, entry);
            if (sprite == activeUnit) {
                int stepIdx = allocStep(idx);
                int score;
                if ((score = evaluateScore(stepIdx)) == 0) {
                    --delay;
                    --pathSize;
                } else if (bestScore < score) {
                    bestScore = score;
                    counter = stepIdx;
                }
            } else {
                int[] dstVec = (int[]) menuTable[idx][1];
                dstVec[0] = sprite.probe.velocity[0];
                dstVec[1] = sprite.probe.velocity[1];
                normalizeVector(dstVec);
                scaleVector(dstVec, -73728);
                dstVec[0] = sprite.probe.x + dstVec[0];
                dstVec[1] = sprite.probe.y + dstVec[1];
                if (dstVec[0] < 200704
                        || dstVec[0] > 1159168
                        || dstVec[1] < -2142208
                        || dstVec[1] > -184320) {
                    --pathSize;
                }
            }
        }

        sprite.probe.velocity[0] = 0;
        sprite.probe.velocity[1] = 0;
    }

    /**
     * Returns base times column 2 plus column 5 times a fraction in [0, 16368/16384], capped at
     * 16384; negative results become 819, about 0.05. For example, base 16384, column 2 = 8192,
     * column 5 = 4096 and roll 512 (spread 8192) give 8192 + 2048 = 10240.
     */
    private static int randomizeDamage(int base) {
        byte frac = 10;
        int idx = fontPadding[activeIndex];
        int penalty = colorTable[idx * 14 + 2];
        int roll = random.nextInt() & 1023;
        int spread = roll << 14 >> frac;
        int range = colorTable[idx * 14 + 5];
        int value = (int) ((long) base * (long) penalty >> 14)
                + (int) ((long) range * (long) spread >> 14);
        if (value < 0) {
            value = 819;
        } else if (value > 16384) {
            value = 16384;
        }

        return value;
    }

    /**
     * Restarts the table: each sprite in the firstTarget list becomes a root entry at its
     * targetPos with no move and no parent. All roots share one boundary cost array, whose first
     * value is what computeRouteCost returns for a root. Level 0 then spans index 0 to the last
     * root.
     */
    private static void computeReachable() {
        int lastIdx = 0;
        int[] boundary = new int[]{16384, 0, 1638, 16384};
        pathSize = 0;
        Sprite current = Sprite.firstTarget;

        while (current != null) {
            lastIdx = addPathEntry(current, current.targetPos, null, boundary, null);
            current = current.next;
        }

        animTable[0][0] = 0;
        animTable[0][1] = lastIdx;
    }

    /**
     * Alternative seeding: the roots are the first unit whose faction equals rangeId, placed at
     * its position and 36864 away along each axis. posOffset is reused because addPathEntry writes
     * each point into the slot's own array, and activeSprite2 is left on that unit.
     */
    private static void computeAttackRange(int rangeId) {
        int lastIdx = 0;
        int[] boundary = new int[]{16384, 0, 1638, 16384};
        pathSize = 0;

        for (activeSprite2 = Sprite.firstUnit; activeSprite2 != null; activeSprite2 = activeSprite2.next) {
            if (activeSprite2.faction == rangeId) {
                // The unit's own position and four points around it
                int[] posOffset = makeVector(activeSprite2.x, activeSprite2.y);
                addPathEntry(activeSprite2, posOffset, null, boundary, null);
                posOffset[0] = activeSprite2.x + 36864;
                posOffset[1] = activeSprite2.y;
                addPathEntry(activeSprite2, posOffset, null, boundary, null);
                posOffset[0] = activeSprite2.x - 36864;
                posOffset[1] = activeSprite2.y;
                addPathEntry(activeSprite2, posOffset, null, boundary, null);
                posOffset[0] = activeSprite2.x;
                posOffset[1] = activeSprite2.y + 36864;
                addPathEntry(activeSprite2, posOffset, null, boundary, null);
                posOffset[0] = activeSprite2.x;
                posOffset[1] = activeSprite2.y - 36864;
                lastIdx = addPathEntry(activeSprite2, posOffset, null, boundary, null);
                break;
            }
        }

        animTable[0][0] = 0;
        animTable[0][1] = lastIdx;
    }

    /**
     * Expands activeUnit toward every entry of level moveType while table slots and step slots
     * remain, then advances coinCount and clears accum so the next phase starts at its first
     * entry. An empty level only advances.
     */
    private void runPhase(int moveType, boolean special) {
        int idx;
        if (animTable[moveType][0] != 0) {
            for (idx = animTable[moveType][0];
                 idx <= animTable[moveType][1] && pathSize < 60 && delay < 8;
                 ++idx) {
                Object[] entry = menuTable[idx];
                Sprite entrySprite = (Sprite) entry[0];
                // Type-1 entries are approached only when their faction's bit is set in mask word
                // +1.
                if (entrySprite.type == 1
                        && (channelVolume[(activeIndex << 2) + 1] & 1 << entrySprite.faction) == 0) {
                    continue;
                }

                // Bounce points are intermediate entries and are never targets.
                if ((Sprite) entry[0] != Sprite.bouncePoint) {
                    if (special) {
                        expandMoves(activeUnit, entry);
                    } else {
                        expandMovesDirect(activeUnit, entry);
                    }
                }
            }
        }

        ++coinCount;
        accum = 0;
    }

    /**
     * Builds level moveType one entry of level baseMove per call, with accum as the cursor; every
     * eligible unit in the firstUnit list is expanded toward that entry. It must be called again
     * with the same arguments until the cursor passes the base level's last index, which closes
     * the level, advances coinCount and resets accum and blockedMask.
     */
    private void buildPhase(int moveType, int baseMove, boolean special) {
        int idx2;
        if (accum == 0) {
            // On the first call for this level, its entries start at the current table top.
            animTable[moveType][0] = pathSize;
        }

        idx2 = accum + animTable[baseMove][0];
        // Level 0 starts at index 0, so a zero start means empty only for the other levels.
        if (animTable[baseMove][0] != 0 || baseMove == 0) {
            Object[] entry = menuTable[idx2];
            Sprite entrySprite = (Sprite) entry[0];
            Sprite other = (Sprite) entry[0];
            int mask = 1;
            int factionId;

            for (activeSprite2 = Sprite.firstUnit; activeSprite2 != null; activeSprite2 = activeSprite2.next) {
                // The mask is shifted before it is tested, so the first unit uses bit value 2.
                mask <<= 1;
                factionId = activeSprite2.faction;
                // dirtyFlag overrides all four skip reasons.
                if ((activeSprite2.inactive
                        || (mask & blockedMask) != 0
                        || activeSprite2 == entrySprite
                        || baseMove == 0 && factionId == 0)
                        && !dirtyFlag) {
                    continue;
                }

                switch (gameMode) {
                    case 0:
                    case 1:
                        // Modes 0 and 1 block a unit for the rest of the level rather than
                        // skipping only this entry.
                        if (other.type == 1
                                && factionId == 0
                                && (channelVolume[(activeIndex << 2) + 1] & 1 << entrySprite.faction) != 0) {
                            blockedMask |= mask;
                            continue;
                        } else if (baseMove == 0
                                && (channelVolume[(activeIndex << 2) + 0] & 1 << factionId) == 0) {
                            blockedMask |= mask;
                            continue;
                        }
                        break;
                    case 2:
                        // Mode 2 skips faction-0 units, without blocking them, against type-1
                        // entries whose faction differs from fadeState.
                        if (other.type == 1
                                && factionId == 0
                                && entrySprite.faction != fadeState) {
                            continue;
                        }
                        break;
                    default:
                        break;
                }

                // Expansion stops for this entry when the table or the step slots are full, but
                // the cursor still advances.
                if (pathSize >= 60 || delay >= 8) {
                    break;
                }
                if (special) {
                    expandMoves(activeSprite2, entry);
                } else {
                    expandMovesDirect(activeSprite2, entry);
                }
            }
        }

        if (idx2 >= animTable[baseMove][1]) {
            // An empty new level is stored as [0, 0]; otherwise its last index is the last pushed
            // entry.
            if (animTable[moveType][0] == pathSize) {
                animTable[moveType][0] = 0;
                animTable[moveType][1] = 0;
            } else {
                animTable[moveType][1] = pathSize - 1;
            }

            ++coinCount;
            accum = 0;
            blockedMask = 0;
        } else {
            ++accum;
        }

    }

    /**
     * Performs up to steps units of search per call, resuming from coinCount. Building and running
     * phases alternate, with fullscreenFlag enabling the bounce variants and hasSpecial the levels
     * built from level 1. A buildPhase that has not finished leaves coinCount unchanged, so it
     * repeats on the next iteration.
     */
    private void runTurn(int steps) {
        int stepsDone = 0;

        while (stepsDone < steps) {
            byte advance = 0;
            boolean special = false;
            switch (coinCount) {
                case 0:
                    buildPhase(1, 0, special);
                    advance += 1;
                    break;
                case 1:
                    runPhase(1, false);
                    advance += 1;
                    break;
                case 2:
                    if (fullscreenFlag) {
                        runPhase(1, true);
                        advance += 1;
                    }
                    break;
                case 3:
                    if (fullscreenFlag) {
                        buildPhase(2, 0, true);
                        advance += 1;
                    }
                    break;
                case 4:
                    if (fullscreenFlag) {
                        runPhase(2, false);
                        advance += 1;
                    }
                    break;
                case 5:
                    if (hasSpecial) {
                        buildPhase(3, 1, false);
                        advance += 1;
                    }
                    break;
                case 6:
                    if (hasSpecial) {
                        runPhase(3, false);
                        advance += 1;
                    }
                    break;
                case 7:
                    if (hasSpecial && fullscreenFlag) {
                        runPhase(3, true);
                        advance += 1;
                    }
                    break;
                case 8:
                    if (hasSpecial && fullscreenFlag) {
                        buildPhase(4, 1, true);
                        advance += 1;
                    }
                    break;
                case 9:
                    if (hasSpecial && fullscreenFlag) {
                        runPhase(4, false);
                        advance += 1;
                    }
            }

            stepsDone += advance;
            // Once coinCount reaches 9 the call ends, and coinCount is pushed further so that
            // later calls only keep incrementing it.
            if (coinCount >= 9) {
                stepsDone = steps;
                ++coinCount;
            }

            // A disabled phase costs no step, and coinCount moves on within the same call.
            if (advance == 0) {
                ++coinCount;
            }
        }

    }

}
