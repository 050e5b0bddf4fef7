/*
 * The world objects of slot 2's table game and the physics that moves them. Coordinates are 18.14
 * fixed point (a pixel of the 128x160 picture is 16384) with y negated, as loadObject makes them:
 * a record at pixel (px, py) stands at (px << 14, -py << 14). Vectors are int[2] arrays in the same
 * units. Velocities are 18.14 units per second; the probe's velocity is a plain move instead.
 *
 * Kinds, as the constructor is given them:
 *   1   a ball (record types 0 to 15; type 0 is the cue ball, activeUnit),
 *   2   a pocket (type 25): x and y are its mouth, position (the same array as targetPos) the point
 *       a shot aims at,
 *   8   a cushion edge (type 26): position is its start, edgeEnd its end, tangent the unit
 *       vector along it and direction the unit normal,
 *   16  a cushion corner point (type 26),
 *   512 a view that follows the ball being handled (the cue and the hand).
 * The tables the physics reads are GameCanvas2.balls (balls), GameCanvas2.pockets
 * (pockets), spritePool (edges) and extraPool (points); collect() gathers them into entries and
 * links the lists the computer's search walks. No resource data is read here.
 */
package MDPL;

/**
 * One object of the table, or a view bound to one, together with the static world: the pools the
 * loader fills, the lists the computer's search walks, the ball physics of step and the sweep
 * tests of the probe.
 */
class Sprite {
    /** Ball radius: 2.25 pixels, the margin the table bounds and the search use. */
    static final int RADIUS = 36864;
    /** Distance between the centres of two touching balls. */
    static final int BALL_GAP = RADIUS << 1;
    /** A ball whose centre comes this close to a pocket's mouth drops into it. */
    static final int POCKET_RADIUS = BALL_GAP;
    /** Length of one physics tick; step and advance run whole ticks. */
    static final int TICK_MS = 5;
    /** Time advance simulates per call. */
    static final int ADVANCE_MS = 25;
    /** Rolling friction: 24 pixels per second per second. */
    static final int FRICTION = 24 << 14;
    /** Share of the closing speed kept after a ball hits a ball (0.95). */
    static final int BALL_BOUNCE = 15565;
    /** Share of the closing speed kept after a ball hits a cushion (0.75). */
    static final int CUSHION_BOUNCE = 12288;
    /** How far update() slides a sprite toward its targetPos per call: 3 pixels. */
    static final int SLIDE_STEP = 49152;
    /** targetPos value of a sprite that has no place to slide to. */
    static final int NO_TARGET = Integer.MIN_VALUE;
    /** Table area the ball centres stay in: the cushion lines moved in by one radius. */
    static final int MIN_X = 200704;
    static final int MAX_X = 1159168;
    static final int MIN_Y = -2142208;
    static final int MAX_Y = -184320;

    /**
     * Cushion edges from loadObject: every fourth edge goes to the upper part from index 18, the
     * others fill the lower part from 0. Eighteen lower edges come with six upper ones, so a table
     * has at most 24.
     */
    static Sprite[] spritePool = new Sprite[24];
    /** Cushion corner points from loadObject, in record order; at most one per type-26 record. */
    static Sprite[] extraPool = new Sprite[32];
    /**
     * Every object the physics and the probe can meet: balls, pockets, edges and points, in that
     * order, null past the last one. Rebuilt by collect().
     */
    static Sprite[] entries;
    /** The same array as entries; the computer's reach test sweeps the probe against it. */
    static Sprite[] obstacles;
    /** Entry found by the last findNext, or null once the scan ran past the end. */
    static Sprite current;
    /** Head of the ball list (GameCanvas2.firstObject), walked through next. */
    static Sprite spriteHead;
    /** The same head; the replay puts every ball of this list back to its home. */
    static Sprite first;
    /** The same head; the search expands every unit of this list. */
    static Sprite firstUnit;
    /** Head of the pocket list, linked through the pockets' next; the search's root targets. */
    static Sprite firstTarget;
    /** Path entry marker for a bounce off a cushion; a kind-8 sprite that is in no table. */
    static final Sprite bouncePoint = new Sprite(8, null);
    /**
     * Ball the computer's search moves about to test shots with checkCollision; it is in no table,
     * so nothing it touches is reported.
     */
    static final Sprite probe = new Sprite(1, null);
    /**
     * Balls still moving, added by every step; the caller zeroes it first and reads 0 as a settled
     * table.
     */
    static int movingCount;
    /**
     * Shot pre-run by advance: [0] milliseconds simulated since resetAll, [1] advance calls after
     * which something still moved.
     */
    static int[] replayData = new int[2];
    /** What the last sweep met, or null. */
    private static Sprite swept;
    /** No ball moved at the end of the last step or advance. */
    private static boolean atRest = true;

    /** 1, 2, 8, 16 or 512, as listed at the top of the file. */
    int kind;
    /**
     * Record type from the level data: the ball's number (0 to 15, a bit in the players' masks),
     * 25 or 26 for table parts; views are given their own (24 the cue, 66 the hand).
     */
    int type;
    /** View that draws the sprite, or null. */
    ButtonNode view;
    /**
     * Next sprite of the list this one is in: the level's object list (firstObject) for balls, the
     * pocket list (firstTarget) for pockets.
     */
    Sprite next;
    /** The body the physics moves; a sprite is its own body. */
    Sprite body;
    /** Position. */
    int x;
    int y;
    /** Velocity in units per second (the probe: its move). */
    int[] velocity = new int[2];
    /**
     * Ball: its start point and, once placeSprite has run, the unit aim vector of its shot. Pocket:
     * the point to aim at. Edge: its start point.
     */
    int[] position = new int[2];
    /** Edge: its end point. */
    int[] edgeEnd = new int[2];
    /** Edge: the unit vector from start to end. */
    int[] tangent = new int[2];
    /** Edge: the unit normal (tangent turned by 90 degrees). */
    int[] direction = new int[2];
    /**
     * Place update() slides the sprite to, (NO_TARGET, NO_TARGET) when there is none; set by the
     * placement states. A pocket's is its position, the point the search aims at.
     */
    int[] targetPos;
    /**
     * Position at the start of the latest shot (saved by resetAll, and by step or advance when the
     * table starts moving); reset(home) goes back to it.
     */
    int[] home = new int[2];
    /** Pocket the ball dropped into, or null while it is on the table. */
    Sprite target;
    /**
     * For the contact rules: the ball whose shot set this one moving (itself for the struck ball),
     * or the pocket it dropped into; null for a ball nothing touched since resetAll.
     */
    Sprite owner;
    /** Out of play: pocketed or off the table; its view is not shown. */
    boolean removed;
    /** Not shown as a table object; pocketed balls are hidden, so nothing aims at them. */
    boolean hidden;
    /** Takes no part: pocketed, or a view whose job is done. */
    boolean inactive;
    /** Dropped into a pocket at some point since the level started. */
    boolean finished;
    /** At rest since the physics last moved it. */
    boolean settled = true;
    /** 0 at rest, 1 rolling, 2 pocketed, 3 placed by hand (set by the placement states). */
    int state;
    /**
     * Side spin given by the shot (14-bit, set by placeSprite): it throws the ball along a cushion
     * it hits, and halves each time.
     */
    int speed;
    /**
     * Follow (positive) or draw (negative), 14-bit: that share of the old velocity is added back
     * after the ball hits a ball.
     */
    int spin;
    /** Swerve, 14-bit: turns the velocity sideways while it rolls, fading within a second. */
    int sideSpin;
    /** Shot speed placeSprite records (power * 275), until the shot is launched. */
    int shotSpeed;
    /** Spread placeSprite records for a shot taken with the cursor centred after a foul. */
    int radius;
    int minRadius;
    /**
     * Probe: 1 while the search tests a move; objects it overlaps at its start are then passed
     * through.
     */
    int collisionMode;
    /** Counts of the current shot. */
    Stats stats = new Stats();
    /** Sound played when the sprite is shot. */
    int soundId;
    /** Route the sprite follows, null when it moves freely. */
    int[] path;
    /** Lap and run data of a moving unit, cleared with it. */
    int lap;
    int[] startPoint = new int[2];
    int[] endPoint = new int[2];
    int topSpeed;
    int braking;
    boolean active;
    boolean visible;

    /** Rest of the state saved with home, restored by reset. */
    private int homeVelocityX;
    private int homeVelocityY;
    private int homeSpeed;
    private int homeSpin;
    private int homeSideSpin;
    private boolean homeRemoved;
    private boolean homeHidden;
    private boolean homeInactive;
    private boolean homeFinished;
    private Sprite homeTarget;

    /**
     * Per-shot counts of one sprite.
     */
    static final class Stats {
        /** Cushions the ball touched since resetAll. */
        int value;
    }

    /**
     * Makes a sprite of the given kind drawn by view (null for a table part without one). Balls are
     * shot with sound 5, the sound of the cue.
     */
    Sprite(int kind, ButtonNode view) {
        this.kind = kind;
        this.view = view;
        this.body = this;
        if (kind == 2) {
            targetPos = position;
        } else {
            targetPos = new int[] {NO_TARGET, NO_TARGET};
        }
        if (kind == 1) {
            soundId = 5;
        }
    }

    /**
     * Puts the sprite at (x, y) without moving its view or its targetPos.
     */
    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Moves the sprite by (dx, dy).
     */
    void moveBy(int dx, int dy) {
        x += dx;
        y += dy;
    }

    /**
     * Moves the sprite by (dx, dy) inside the table area; past the right or left side it comes back
     * in on the other side one ball lower, and past the bottom at the top, so repeated pushes try
     * every spot of the table.
     */
    void push(int dx, int dy) {
        x += dx;
        y += dy;
        if (x > MAX_X) {
            x = MIN_X;
            y -= BALL_GAP;
        } else if (x < MIN_X) {
            x = MAX_X;
            y -= BALL_GAP;
        }
        if (y < MIN_Y) {
            y = MAX_Y;
        } else if (y > MAX_Y) {
            y = MIN_Y;
        }
    }

    /**
     * Per-frame update. A view sprite (kind 512) follows GameCanvas2.cursorSprite, or activeUnit
     * when none is set, and stays put while there is neither; the cue (focusNode) keeps swingPos
     * back from it. Any other sprite with a targetPos slides toward it by SLIDE_STEP; on arrival
     * the target is cleared and GameCanvas2.replayDone set, which ends the move of state 58. The
     * view is then put on the position.
     */
    void update() {
        if (entries == null) {
            collect();
        }
        if (kind == 512) {
            Sprite lead = GameCanvas2.cursorSprite;
            if (lead == null) {
                lead = GameCanvas2.activeUnit;
            }
            if (lead == null) {
                return;
            }
            x = lead.x;
            y = lead.y;
            // The cue stands swingPos behind its ball, against the aim (cameraPos).
            int[] aim = GameCanvas2.cameraPos;
            int len;
            if (this == GameCanvas2.focusNode && (len = length(aim[0], aim[1])) > 0) {
                x -= (int) ((long) aim[0] * GameCanvas2.swingPos / len);
                y -= (int) ((long) aim[1] * GameCanvas2.swingPos / len);
            }
        } else if (targetPos[0] != NO_TARGET && kind != 2) {
            int dx = targetPos[0] - x;
            int dy = targetPos[1] - y;
            int dist = length(dx, dy);
            if (dist <= SLIDE_STEP) {
                x = targetPos[0];
                y = targetPos[1];
                targetPos[0] = NO_TARGET;
                targetPos[1] = NO_TARGET;
                GameCanvas2.replayDone = true;
            } else {
                x += (int) ((long) dx * SLIDE_STEP / dist);
                y += (int) ((long) dy * SLIDE_STEP / dist);
            }
        }
        placeView();
    }

    /**
     * Puts the view on the sprite's position and asks for it to be drawn again.
     */
    void draw() {
        placeView();
        if (view != null) {
            view.dirty = true;
        }
    }

    /**
     * Takes over the position of other, normally this sprite's body, and moves the view there.
     */
    void syncWith(Sprite other) {
        x = other.x;
        y = other.y;
        placeView();
    }

    /**
     * Brings the sprite to rest where it is, with its view on that spot.
     */
    void settle() {
        velocity[0] = 0;
        velocity[1] = 0;
        settled = true;
        if (state == 1) {
            state = 0;
        }
        placeView();
    }

    /**
     * Puts the sprite at pos (normally its home) as it was when the latest shot started: its
     * velocity and spins then, and whether it was removed, hidden, inactive, finished or in a
     * pocket. Owner and counts are cleared, so running the table again plays the same shot.
     */
    void reset(int[] pos) {
        x = pos[0];
        y = pos[1];
        velocity[0] = homeVelocityX;
        velocity[1] = homeVelocityY;
        speed = homeSpeed;
        spin = homeSpin;
        sideSpin = homeSideSpin;
        owner = null;
        removed = homeRemoved;
        hidden = homeHidden;
        inactive = homeInactive;
        finished = homeFinished;
        target = homeTarget;
        settled = velocity[0] == 0 && velocity[1] == 0;
        state = target != null ? 2 : settled ? 0 : 1;
        stats.value = 0;
    }

    /**
     * Called when the level data has put the sprite back in place: it is at rest, on the table
     * unless removed, with no pocket, owner or slide, and the world tables are gathered again.
     */
    void refresh() {
        velocity[0] = 0;
        velocity[1] = 0;
        speed = 0;
        spin = 0;
        sideSpin = 0;
        owner = null;
        finished = false;
        settled = true;
        inactive = removed;
        if (kind != 2) {
            targetPos[0] = NO_TARGET;
            targetPos[1] = NO_TARGET;
        }
        stats.value = 0;
        collect();
    }

    /**
     * Moves this body alone through one tick, slowed by friction but meeting nothing; true while it
     * still moves afterwards.
     */
    boolean step() {
        if (velocity[0] == 0 && velocity[1] == 0) {
            return false;
        }
        x += (int) ((long) velocity[0] * TICK_MS / 1000);
        y += (int) ((long) velocity[1] * TICK_MS / 1000);
        roll(TICK_MS);
        return velocity[0] != 0 || velocity[1] != 0;
    }

    /**
     * Runs the table for ms milliseconds in ticks of TICK_MS: balls roll, meet each other, the
     * cushions and the pockets, and every meeting goes to GameCanvas2.applyEffect. Afterwards the
     * number of balls still moving is added to movingCount.
     */
    static void step(int ms) {
        if (entries == null) {
            collect();
        }
        startShot();
        for (int left = ms; left > 0; left -= TICK_MS) {
            tick(left < TICK_MS ? left : TICK_MS, true);
        }
        int moving = countMoving();
        atRest = moving == 0;
        movingCount += moving;
    }

    /**
     * Runs the shot ADVANCE_MS further, with the meetings reported when contacts is set, and counts
     * the time in data. Returns delay less the time run, or -1 once nothing moves any more.
     */
    static int advance(int[] data, int delay, boolean contacts) {
        if (entries == null) {
            collect();
        }
        startShot();
        for (int left = ADVANCE_MS; left > 0; left -= TICK_MS) {
            tick(TICK_MS, contacts);
        }
        data[0] += ADVANCE_MS;
        atRest = countMoving() == 0;
        if (atRest) {
            return -1;
        }
        data[1]++;
        return delay - ADVANCE_MS;
    }

    /**
     * Starts a shot: the world tables are gathered again, every ball remembers its position and
     * state as home, owners and per-shot counts are cleared, and movingCount and replayData start
     * at 0.
     */
    static void resetAll() {
        collect();
        saveHomes();
        atRest = countMoving() == 0;
        movingCount = 0;
        replayData[0] = 0;
        replayData[1] = 0;
    }

    /**
     * Gathers the world tables again so that spriteHead and the lists start from the current
     * level's objects.
     */
    static void resetPool() {
        collect();
    }

    /**
     * True when s touches a ball in play other than itself.
     */
    static boolean overlaps(Sprite s) {
        Sprite[] balls = GameCanvas2.balls;
        for (int i = 0; i < balls.length; i++) {
            Sprite b = balls[i];
            if (b != null && b != s && !b.removed && b.kind == 1
                    && distanceSquared(b.x - s.x, b.y - s.y) < (long) BALL_GAP * BALL_GAP) {
                return true;
            }
        }
        return false;
    }

    /**
     * True while s lies where it may not: outside the table area, inside a cushion edge's or
     * corner's zone, or on another ball.
     */
    static boolean isInside(Sprite s) {
        if (s.x < MIN_X || s.x > MAX_X || s.y < MIN_Y || s.y > MAX_Y) {
            return true;
        }
        if (entries == null) {
            collect();
        }
        for (int i = 0; i < entries.length && entries[i] != null; i++) {
            Sprite e = entries[i];
            if (e.kind == 8) {
                int rx = s.x - e.position[0];
                int ry = s.y - e.position[1];
                int along = dot(rx, ry, e.tangent);
                if (along >= 0 && along <= edgeLength(e)
                        && Math.abs(dot(rx, ry, e.direction)) < RADIUS) {
                    return true;
                }
            } else if (e.kind == 16) {
                if (distanceSquared(s.x - e.x, s.y - e.y) < (long) RADIUS * RADIUS) {
                    return true;
                }
            }
        }
        return overlaps(s);
    }

    /**
     * Sweeps the probe from its position along its velocity (a move, not a speed) and returns how
     * much of the move it makes before it meets something, in units of which reach is the whole
     * move: reach means nothing is in the way. Pockets, balls and cushions (edges and corners) of
     * list are tested as the three flags ask. With the probe's collisionMode 1, objects it already
     * overlaps at its start are passed through; otherwise they stop it at once.
     */
    static int checkCollision(Sprite[] list, int reach, boolean pockets, boolean balls,
            boolean cushions) {
        int len = length(probe.velocity[0], probe.velocity[1]);
        if (len == 0) {
            return reach;
        }
        int hit = sweep(list, probe.x, probe.y, probe.velocity[0], probe.velocity[1], len, probe,
                probe.collisionMode == 1, pockets, balls, cushions);
        if (hit >= len) {
            return reach;
        }
        return (int) ((long) hit * reach / len);
    }

    /**
     * Traces a shot of shooter along its velocity (or, at rest, the aim in its position) against
     * the balls and cushions. Returns the distance it rolls before touching goal when goal is the
     * first thing it meets, at most limit; limit when it meets something else first or nothing.
     */
    static int pathCost(int limit, Sprite shooter, Sprite goal) {
        if (entries == null) {
            collect();
        }
        int dx = shooter.velocity[0];
        int dy = shooter.velocity[1];
        if (dx == 0 && dy == 0) {
            dx = shooter.position[0];
            dy = shooter.position[1];
        }
        int len = length(dx, dy);
        if (len == 0) {
            return limit;
        }
        // Long enough to cross the whole table from any point on it.
        int far = 1 << 22;
        int mx = (int) ((long) dx * far / len);
        int my = (int) ((long) dy * far / len);
        int dist = sweep(entries, shooter.x, shooter.y, mx, my, far, shooter, true, false, true,
                true);
        if (dist < far && swept == goal) {
            return dist < limit ? dist : limit;
        }
        return limit;
    }

    /**
     * The aim spread grows with the length of the move it is carried over: it doubles every 64
     * pixels (1 << 20 units).
     */
    static int applyFalloff(int spread, int length) {
        return spread + (int) ((long) spread * length >> 20);
    }

    /**
     * Returns the index of the first non-null entry of list after cursor (before it when backward)
     * and makes it current; -1, with current null, when there is none.
     */
    static int findNext(Sprite[] list, int cursor, boolean backward) {
        int step = backward ? -1 : 1;
        for (int i = cursor + step; i >= 0 && i < list.length; i += step) {
            if (list[i] != null) {
                current = list[i];
                return i;
            }
        }
        current = null;
        return -1;
    }

    /**
     * Gathers the balls (GameCanvas2.balls), pockets (GameCanvas2.pockets), edges
     * (spritePool) and points (extraPool) into entries, makes GameCanvas2.firstObject the head of
     * the ball lists and links the pockets through next from firstTarget.
     */
    private static void collect() {
        Sprite[] balls = GameCanvas2.balls;
        Sprite[] pockets = GameCanvas2.pockets;
        Sprite[] all = new Sprite[balls.length + pockets.length + spritePool.length
                + extraPool.length];
        int n = 0;
        for (int i = 0; i < balls.length; i++) {
            if (balls[i] != null) {
                all[n++] = balls[i];
            }
        }
        Sprite last = null;
        firstTarget = null;
        for (int i = 0; i < pockets.length; i++) {
            Sprite p = pockets[i];
            if (p != null) {
                all[n++] = p;
                p.next = null;
                if (last == null) {
                    firstTarget = p;
                } else {
                    last.next = p;
                }
                last = p;
            }
        }
        for (int i = 0; i < spritePool.length; i++) {
            if (spritePool[i] != null) {
                all[n++] = spritePool[i];
            }
        }
        for (int i = 0; i < extraPool.length; i++) {
            if (extraPool[i] != null) {
                all[n++] = extraPool[i];
            }
        }
        entries = all;
        obstacles = all;
        spriteHead = GameCanvas2.firstObject;
        first = spriteHead;
        firstUnit = spriteHead;
    }

    /**
     * When the table was at rest and a ball has been set moving since, a shot starts: the homes are
     * saved first. A ball that placeSprite has set up is launched before: along its position (the
     * aim) at shotSpeed, and the velocity placeSprite gave it, the hit point's follow or
     * draw, becomes its spin, as a share of that speed.
     */
    private static void startShot() {
        for (int i = 0; i < entries.length && entries[i] != null; i++) {
            Sprite b = entries[i];
            if (b.kind == 1 && b.shotSpeed != 0) {
                b.spin = (int) (((long) dot(b.velocity[0], b.velocity[1], b.position) << 14) / b.shotSpeed);
                b.velocity[0] = (int) ((long) b.position[0] * b.shotSpeed >> 14);
                b.velocity[1] = (int) ((long) b.position[1] * b.shotSpeed >> 14);
                b.shotSpeed = 0;
            }
        }
        if (atRest && countMoving() > 0) {
            saveHomes();
            atRest = false;
        }
    }

    /**
     * Every ball saves its position, velocity, spins and state as its home, and its owner and
     * per-shot counts are cleared.
     */
    private static void saveHomes() {
        for (int i = 0; i < entries.length && entries[i] != null; i++) {
            Sprite s = entries[i];
            if (s.kind != 1) {
                continue;
            }
            s.home[0] = s.x;
            s.home[1] = s.y;
            s.homeVelocityX = s.velocity[0];
            s.homeVelocityY = s.velocity[1];
            s.homeSpeed = s.speed;
            s.homeSpin = s.spin;
            s.homeSideSpin = s.sideSpin;
            s.homeRemoved = s.removed;
            s.homeHidden = s.hidden;
            s.homeInactive = s.inactive;
            s.homeFinished = s.finished;
            s.homeTarget = s.target;
            s.owner = null;
            s.stats.value = 0;
        }
    }

    /**
     * Number of balls in play that still move.
     */
    private static int countMoving() {
        int count = 0;
        for (int i = 0; i < entries.length && entries[i] != null; i++) {
            Sprite b = entries[i];
            if (b.kind == 1 && !b.removed && (b.velocity[0] != 0 || b.velocity[1] != 0)) {
                count++;
            }
        }
        return count;
    }

    /**
     * One tick of dt milliseconds: moves every ball in play, then settles the meetings, then lets
     * friction and swerve act. Meetings are reported only when report is set.
     */
    private static void tick(int dt, boolean report) {
        Sprite[] all = entries;
        int count = 0;
        while (count < all.length && all[count] != null) {
            count++;
        }
        for (int i = 0; i < count; i++) {
            Sprite b = all[i];
            if (b.kind != 1 || b.removed || (b.velocity[0] == 0 && b.velocity[1] == 0)) {
                continue;
            }
            if (b.owner == null) {
                b.owner = b;
            }
            b.settled = false;
            b.state = 1;
            b.x += (int) ((long) b.velocity[0] * dt / 1000);
            b.y += (int) ((long) b.velocity[1] * dt / 1000);
        }
        for (int i = 0; i < count; i++) {
            Sprite b = all[i];
            if (b.kind != 1 || b.removed) {
                continue;
            }
            for (int j = i + 1; j < count; j++) {
                Sprite o = all[j];
                if (o.removed) {
                    continue;
                }
                switch (o.kind) {
                    case 1:
                        hitBall(b, o, report);
                        break;
                    case 8:
                        hitEdge(b, o, report);
                        break;
                    case 16:
                        hitPoint(b, o, report);
                        break;
                    default:
                        break;
                }
            }
            for (int j = 0; j < count; j++) {
                Sprite p = all[j];
                if (p.kind == 2 && !b.removed
                        && distanceSquared(b.x - p.x, b.y - p.y)
                        < (long) POCKET_RADIUS * POCKET_RADIUS) {
                    drop(b, p, report);
                }
            }
        }
        for (int i = 0; i < count; i++) {
            Sprite b = all[i];
            if (b.kind == 1 && !b.removed) {
                b.roll(dt);
            }
        }
    }

    /**
     * Friction and swerve for dt milliseconds; a ball that comes to rest is settled.
     */
    private void roll(int dt) {
        int vx = velocity[0];
        int vy = velocity[1];
        if (vx == 0 && vy == 0) {
            return;
        }
        if (sideSpin != 0) {
            // Turns the velocity by sideSpin radians per second, then fades the swerve by a
            // quarter of itself every 62 ms or so, and ends it once it is too small to turn.
            int turn = (int) ((long) sideSpin * dt / 1000);
            vx -= (int) ((long) velocity[1] * turn >> 14);
            vy += (int) ((long) velocity[0] * turn >> 14);
            sideSpin -= (int) ((long) sideSpin * dt / 250);
            if (Math.abs(sideSpin) < 16) {
                sideSpin = 0;
            }
        }
        int v = length(vx, vy);
        int loss = (int) ((long) FRICTION * dt / 1000);
        if (v <= loss) {
            velocity[0] = 0;
            velocity[1] = 0;
            sideSpin = 0;
            settled = true;
            state = 0;
        } else {
            velocity[0] = (int) ((long) vx * (v - loss) / v);
            velocity[1] = (int) ((long) vy * (v - loss) / v);
        }
    }

    /**
     * Two balls that overlap are pushed apart; when they close in, the closing speed is exchanged
     * along the line of centres (less what BALL_BOUNCE loses). The ball that was moving into the
     * other is the hitter: it passes its owner on, and its follow or draw acts.
     */
    private static void hitBall(Sprite a, Sprite b, boolean report) {
        int dx = b.x - a.x;
        int dy = b.y - a.y;
        long d2 = distanceSquared(dx, dy);
        if (d2 >= (long) BALL_GAP * BALL_GAP || d2 == 0) {
            return;
        }
        int dist = (int) sqrt(d2);
        int nx = (int) (((long) dx << 14) / dist);
        int ny = (int) (((long) dy << 14) / dist);
        int va = dot(a.velocity[0], a.velocity[1], nx, ny);
        int vb = dot(b.velocity[0], b.velocity[1], nx, ny);
        int closing = va - vb;
        int push = (BALL_GAP - dist + 1) >> 1;
        a.x -= (int) ((long) nx * push >> 14);
        a.y -= (int) ((long) ny * push >> 14);
        b.x += (int) ((long) nx * push >> 14);
        b.y += (int) ((long) ny * push >> 14);
        if (closing <= 0) {
            return;
        }
        Sprite hitter = va >= -vb ? a : b;
        Sprite other = hitter == a ? b : a;
        int oldX = hitter.velocity[0];
        int oldY = hitter.velocity[1];
        int impulse = (int) ((long) closing * (16384 + BALL_BOUNCE) >> 15);
        a.velocity[0] -= (int) ((long) nx * impulse >> 14);
        a.velocity[1] -= (int) ((long) ny * impulse >> 14);
        b.velocity[0] += (int) ((long) nx * impulse >> 14);
        b.velocity[1] += (int) ((long) ny * impulse >> 14);
        if (hitter.spin != 0) {
            hitter.velocity[0] += (int) ((long) oldX * hitter.spin >> 14);
            hitter.velocity[1] += (int) ((long) oldY * hitter.spin >> 14);
            hitter.spin = 0;
        }
        if (hitter.owner == null) {
            hitter.owner = hitter;
        }
        if (other.owner == null) {
            other.owner = hitter.owner;
        }
        if (report) {
            GameCanvas2.applyEffect(hitter, other);
        }
    }

    /**
     * A ball within RADIUS of an edge, between its ends, is pushed back out; when it moves into
     * the edge, the speed across it is turned back (less what CUSHION_BOUNCE loses) and its side
     * spin throws it along the edge.
     */
    private static void hitEdge(Sprite b, Sprite e, boolean report) {
        int rx = b.x - e.position[0];
        int ry = b.y - e.position[1];
        int along = dot(rx, ry, e.tangent);
        if (along < 0 || along > edgeLength(e)) {
            return;
        }
        int across = dot(rx, ry, e.direction);
        if (Math.abs(across) >= RADIUS) {
            return;
        }
        int side = across >= 0 ? 1 : -1;
        int nx = e.direction[0] * side;
        int ny = e.direction[1] * side;
        bounce(b, e, nx, ny, RADIUS - Math.abs(across), report);
    }

    /**
     * A ball within RADIUS of a cushion corner is pushed back out and bounces off it like off an
     * edge at right angles to the line from the corner.
     */
    private static void hitPoint(Sprite b, Sprite p, boolean report) {
        int dx = b.x - p.x;
        int dy = b.y - p.y;
        long d2 = distanceSquared(dx, dy);
        if (d2 >= (long) RADIUS * RADIUS || d2 == 0) {
            return;
        }
        int dist = (int) sqrt(d2);
        int nx = (int) (((long) dx << 14) / dist);
        int ny = (int) (((long) dy << 14) / dist);
        bounce(b, p, nx, ny, RADIUS - dist, report);
    }

    /**
     * Pushes b out by depth along the unit normal (nx, ny), which points away from the cushion, and
     * bounces it when it moves into the cushion.
     */
    private static void bounce(Sprite b, Sprite cushion, int nx, int ny, int depth,
            boolean report) {
        b.x += (int) ((long) nx * depth >> 14);
        b.y += (int) ((long) ny * depth >> 14);
        int vn = dot(b.velocity[0], b.velocity[1], nx, ny);
        if (vn >= 0) {
            return;
        }
        int back = (int) ((long) -vn * (16384 + CUSHION_BOUNCE) >> 14);
        b.velocity[0] += (int) ((long) nx * back >> 14);
        b.velocity[1] += (int) ((long) ny * back >> 14);
        if (b.speed != 0) {
            // The side spin pushes along the cushion, to the left of the normal for positive spin.
            int kick = (int) ((long) -vn * b.speed >> 14);
            b.velocity[0] -= (int) ((long) ny * kick >> 14);
            b.velocity[1] += (int) ((long) nx * kick >> 14);
            b.speed >>= 1;
        }
        b.stats.value++;
        if (b.owner == null) {
            b.owner = b;
        }
        if (report) {
            GameCanvas2.applyEffect(b, cushion);
        }
    }

    /**
     * The ball drops into pocket p: it stops on the pocket's mouth, leaves play and is hidden, and
     * the pocket becomes its target and owner before the drop is reported.
     */
    private static void drop(Sprite b, Sprite p, boolean report) {
        b.x = p.x;
        b.y = p.y;
        b.velocity[0] = 0;
        b.velocity[1] = 0;
        b.speed = 0;
        b.spin = 0;
        b.sideSpin = 0;
        b.settled = true;
        b.removed = true;
        b.hidden = true;
        b.inactive = true;
        b.finished = true;
        b.state = 2;
        b.target = p;
        b.owner = p;
        if (b.view != null) {
            b.view.hide();
        }
        if (report) {
            GameCanvas2.applyEffect(b, p);
        }
    }

    /**
     * Moves a (dx, dy) sweep from (px, py), len long, against list and returns how far it gets
     * before it meets something, len or more when nothing; swept is left on what it met. skip is
     * never met; with passStart, objects overlapped at the start are passed through.
     */
    private static int sweep(Sprite[] list, int px, int py, int dx, int dy, int len, Sprite skip,
            boolean passStart, boolean pockets, boolean balls, boolean cushions) {
        int ux = (int) (((long) dx << 14) / len);
        int uy = (int) (((long) dy << 14) / len);
        int best = Integer.MAX_VALUE;
        swept = null;
        for (int i = 0; i < list.length && list[i] != null; i++) {
            Sprite o = list[i];
            if (o == skip || o.removed) {
                continue;
            }
            int at;
            if (o.kind == 1 && balls) {
                at = reachCircle(px, py, ux, uy, o.x, o.y, BALL_GAP, passStart);
            } else if (o.kind == 16 && cushions) {
                at = reachCircle(px, py, ux, uy, o.x, o.y, RADIUS, passStart);
            } else if (o.kind == 2 && pockets) {
                at = reachCircle(px, py, ux, uy, o.x, o.y, POCKET_RADIUS, passStart);
            } else if (o.kind == 8 && cushions) {
                at = reachEdge(px, py, ux, uy, o, passStart);
            } else {
                continue;
            }
            if (at < best) {
                best = at;
                swept = o;
            }
        }
        return best;
    }

    /**
     * Distance along the unit direction (ux, uy) from (px, py) at which a point comes within r of
     * (cx, cy); Integer.MAX_VALUE when it never does.
     */
    private static int reachCircle(int px, int py, int ux, int uy, int cx, int cy, int r,
            boolean passStart) {
        int fx = cx - px;
        int fy = cy - py;
        long f2 = distanceSquared(fx, fy);
        long r2 = (long) r * r;
        if (f2 < r2) {
            return passStart ? Integer.MAX_VALUE : 0;
        }
        int proj = dot(fx, fy, ux, uy);
        if (proj <= 0) {
            return Integer.MAX_VALUE;
        }
        long perp2 = f2 - (long) proj * proj;
        if (perp2 >= r2) {
            return Integer.MAX_VALUE;
        }
        int at = proj - (int) sqrt(r2 - perp2);
        return at < 0 ? 0 : at;
    }

    /**
     * Distance along the unit direction (ux, uy) from (px, py) at which a ball comes within RADIUS
     * of edge e between its ends; Integer.MAX_VALUE when it never does.
     */
    private static int reachEdge(int px, int py, int ux, int uy, Sprite e, boolean passStart) {
        int rx = px - e.position[0];
        int ry = py - e.position[1];
        int across = dot(rx, ry, e.direction);
        int along = dot(rx, ry, e.tangent);
        int length = edgeLength(e);
        if (Math.abs(across) < RADIUS) {
            if (along >= 0 && along <= length) {
                return passStart ? Integer.MAX_VALUE : 0;
            }
            return Integer.MAX_VALUE;
        }
        int closing = dot(ux, uy, e.direction);
        if (across > 0) {
            closing = -closing;
        }
        if (closing <= 0) {
            return Integer.MAX_VALUE;
        }
        int at = (int) (((long) (Math.abs(across) - RADIUS) << 14) / closing);
        int where = along + (int) ((long) dot(ux, uy, e.tangent) * at >> 14);
        if (where < 0 || where > length) {
            return Integer.MAX_VALUE;
        }
        return at;
    }

    /**
     * Puts the view on the sprite's pixel, shifted by the table's screen offset.
     */
    private void placeView() {
        if (view != null) {
            view.setPosition((x >> 14) + GameCanvas2.offsetX, -(y >> 14) + GameCanvas2.offsetY);
        }
    }

    /** Length of edge e from its start to its end. */
    private static int edgeLength(Sprite e) {
        return dot(e.edgeEnd[0] - e.position[0], e.edgeEnd[1] - e.position[1], e.tangent);
    }

    /** (x, y) dotted with the unit vector unit, in the units of (x, y). */
    private static int dot(int x, int y, int[] unit) {
        return dot(x, y, unit[0], unit[1]);
    }

    private static int dot(int x, int y, int ux, int uy) {
        return (int) ((long) x * ux + (long) y * uy >> 14);
    }

    private static long distanceSquared(int dx, int dy) {
        return (long) dx * dx + (long) dy * dy;
    }

    private static int length(int dx, int dy) {
        return (int) sqrt(distanceSquared(dx, dy));
    }

    /**
     * Integer square root, rounded down.
     */
    private static long sqrt(long value) {
        if (value <= 0) {
            return 0;
        }
        long root = 0;
        long bit = 1L << 62;
        while (bit > value) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (value >= root + bit) {
                value -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }
}
