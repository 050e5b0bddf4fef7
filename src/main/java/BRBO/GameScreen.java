/*
 * Runs a small-screen puzzle game on a GameCanvas. run() is a frame loop of about 83 ms that calls
 * paintFrame, and paintFrame hands each frame, through dispatchEvent, to the state number at the
 * head of a 32-slot ring queue (eventQueue); Screens and PuzzleScreens supply the handlers. States
 * are pushed at the tail, popped when a handler sets popPending, and can be slipped in front of
 * the head with queueEventFirst. Assets load one step per loadNextAsset call, each step reading a
 * byte range of a bundled file described by the resourceFile, resourceOffset and resourceSize
 * tables, and the sound data becomes MMAPI Players that start on a helper thread. All methods
 * share static state: key bitmasks filled by the key callbacks, a difficulty value that
 * updateBalance moves after each answer, board and tile generators, menu navigation, timers and an
 * array of save bytes.
 */
package BRBO;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import jukebox.JukeboxCanvas;

/**
 * Almost every member is static, so all screens read and write the same fields. The instance
 * provides the drawing surface, the key callbacks, showNotify and hideNotify, and the run loop.
 */
public final class GameScreen extends GameCanvas
    implements Runnable {

    /**
     * Created by paintFrame on the first frame while it is still null.
     */
    public static Screens scene;
    /**
     * Created the same way as scene.
     */
    public static PuzzleScreens overlay;

    /**
     * Drops what a level loaded and zeroes every load counter, so the caller must set the counts
     * and params again before the next run of loadNextAsset calls. imageSprites, secondarySprites,
     * resourceObjects and strings are kept.
     */
    public static void releaseAssets()
    {
        // Each tertiary sprite loses its data before the array goes, so those bytes can be
        // collected even while some other field still points at a sprite.
        for(int i = 0; tertiarySprites != null && i < tertiarySprites.length; i++)
            if(tertiarySprites[i] != null)
                tertiarySprites[i].data = null;

        tertiarySprites = null;
        tertiaryParams = null;
        dataObjects = null;
        dataParams = null;
        clearCaches();
        stopTrack();
        // releaseTracks closes every Player and sets currentTrack to -1. Both sound calls return
        // early while soundDisabled is set.
        releaseTracks();
        trackCount = 0;
        trackData = null;
        trackPriority = null;
        System.gc();
        // With loadStep at 0, the next loadNextAsset call computes loadTotal and allocates fresh
        // arrays.
        loadStep = 0;
        imageCount = 0;
        secondaryCount = 0;
        tertiaryCount = 0;
        resourceCount = 0;
        dataCount = 0;
        trackCount = 0;
        // Makes drawLoading draw the progress screen again.
        showLoading = true;
    }

    /**
     * Drops the level tables and the string cache; releaseAssets calls it as part of its reset.
     */
    private static void clearCaches()
    {
        levelData = null;
        levelRecords = null;
        stringCache = null;
    }

    /**
     * Loads one asset per call in a fixed order: the imageCount, secondaryCount and tertiaryCount
     * sprites, then the resourceCount, dataCount and trackCount raw objects. The counts and params
     * must be set before the call with loadStep 0, which sizes the arrays. Returns true when the
     * step just taken reaches loadTotal, and builds the sound players then.
     */
    public static boolean loadNextAsset()
    {
        // A negative loadStep loads nothing, but the step still counts up below.
        if(loadStep >= 0)
        {
            if(loadStep == 0)
            {
                // loadTotal and the arrays are set only at step 0. A count of 0 allocates nothing,
                // so that array keeps its old value, or null.
                loadTotal = imageCount + secondaryCount + tertiaryCount + resourceCount + dataCount + trackCount;
                if(imageCount > 0)
                    imageSprites = new SpriteFont[imageCount];
                if(secondaryCount > 0)
                    secondarySprites = new SpriteFont[secondaryCount];
                if(tertiaryCount > 0)
                    tertiarySprites = new SpriteFont[tertiaryCount];
                if(resourceCount > 0)
                    resourceObjects = new Object[resourceCount];
                if(dataCount > 0)
                    dataObjects = new Object[dataCount];
                if(trackCount > 0)
                    trackData = new Object[trackCount];
            }
            // last is true on the final step and is passed to loadResource, which then closes the
            // stream after reading.
            boolean last = loadStep == loadTotal - 1;
            // The three sprite groups come first. With imageCount 7, secondaryCount 3 and
            // tertiaryCount 1, steps 0 to 6 fill imageSprites, steps 7 to 9 fill secondarySprites
            // slots 0 to 2, and step 10 fills tertiarySprites slot 0.
            if(loadStep < imageCount + secondaryCount + tertiaryCount)
            {
                int slot;
                int params[];
                SpriteFont sprites[];
                if(loadStep < imageCount)
                {
                    slot = loadStep;
                    params = imageParams;
                    sprites = imageSprites;
                } else
                if(loadStep < imageCount + secondaryCount)
                {
                    slot = loadStep - imageCount;
                    params = secondaryParams;
                    sprites = secondarySprites;
                } else
                {
                    slot = loadStep - imageCount - secondaryCount;
                    params = tertiaryParams;
                    sprites = tertiarySprites;
                }
                // Sprite params hold two ints per slot: the resource id at 2*slot and the
                // animation mask at 2*slot + 1. A negative id leaves the slot null.
                int spriteId = params[slot << 1];
                if(spriteId >= 0)
                {
                    sprites[slot] = new SpriteFont(
                        loadResource(spriteId, last), 0);
                    SpriteFont sprite;
                    int mask;
                    boolean font;
                    // Resources 2 and 3 are set up as fonts. Both branches read the same param,
                    // since slot << 1 is even and OR-ing in 1 equals adding 1.
                    if(spriteId == 3 || spriteId == 2)
                    {
                        sprite = sprites[slot];
                        mask = params[(slot << 1) + 1];
                        font = true;
                    } else
                    {
                        sprite = sprites[slot];
                        mask = params[slot << 1 |  1];
                        font = false;
                    }
                    sprite.setAnimation(mask, font);
                }
                // SpriteFont.clearCache runs once, right after the last sprite step.
                if(loadStep == (imageCount + secondaryCount + tertiaryCount) - 1)
                    SpriteFont.clearCache();
            } else
            if(loadStep < loadTotal)
            {
                int objectStep;
                int slot;
                int params[];
                Object objects[];
                // objectStep counts from the first non-sprite step. The object groups use one int
                // per slot, not pairs.
                if((objectStep = loadStep - imageCount - secondaryCount - tertiaryCount) < resourceCount)
                {
                    slot = objectStep;
                    params = resourceParams;
                    objects = resourceObjects;
                } else
                if(objectStep < resourceCount + dataCount)
                {
                    slot = objectStep - resourceCount;
                    params = dataParams;
                    objects = dataObjects;
                } else
                {
                    slot = objectStep - resourceCount - dataCount;
                    params = trackIds;
                    objects = trackData;
                }
                int id = params[slot];
                // Resource slots 0, 1 and 2 are parsed instead of stored: the string table, the
                // 16-bit layoutTable and the block read by parseData. Every other slot keeps its
                // raw bytes in its objects array.
                if(objectStep < resourceCount && slot == 0)
                {
                    byte data[];
                    // readLength gives the string count from the header, and readStringTable
                    // decodes each entry from the same bytes.
                    strings = new String[readLength(data = loadResource(id, last))];
                    for(int index = 0; index < strings.length; index++)
                        strings[index] =
                            readStringTable(data, index);
                } else
                if(objectStep < resourceCount && slot == 1)
                {
                    byte data[];
                    // Each pair of bytes is one big-endian unsigned value, so bytes 0x01 0x2C give
                    // 300.
                    layoutTable = new int[(data = loadResource(id, last)).length >> 1];
                    for(int pos = 0; pos < data.length; pos += 2)
                        layoutTable[pos >> 1] =
                            ((data[pos] & 0xff) << 8) + (data[pos |  1] & 0xff);

                } else
                if(objectStep < resourceCount && slot == 2)
                    parseData(loadResource(id, true));
                else
                    objects[slot] =
                        loadResource(id, last);
            }
        }
        // Once loadStep reaches loadTotal, loadTracks builds the Players from trackData and the
        // call returns true. Earlier calls return false.
        loadStep++;
        if(loadStep >= loadTotal)
        {
            loadTracks();
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Paints the whole 128 x 160 loading screen: a colored band from y 70 edged by two dark lines,
     * frame 0 of image sprite 0 with a progress frame over it, the percent text and, once the
     * strings exist, string 154.
     */
    private static void drawLoadingScreen(Graphics graphics, int percent)
    {
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        graphics.setColor(0xff9900);
        graphics.fillRect(0, 70, 128, 47);
        graphics.setColor(0);
        graphics.drawLine(0, 71, 128, 71);
        graphics.drawLine(0, 115, 128, 115);
        if(imageSprites != null)
        {
            if(imageSprites[0] != null)
            {
                imageSprites[0].drawFrame(graphics, 0, 64, 80, 0, 0, 0);
                // The progress frame moves on one frame per 10 percent: 45 percent draws frame 7
                // and 100 percent draws frame 13.
                imageSprites[0].drawFrame(graphics, 3 + percent / 10, 64, 80, 0, 0, 0);
            }
            if(imageSprites[1] != null)
            {
                imageSprites[1].style = 1;
                imageSprites[1].drawText(graphics,
                    (new StringBuffer()).append("").append(percent).append("%").toString(), 64, 83, 17);
            }
            // strings exists only after resource slot 0 has loaded, so this line appears partway
            // through loading.
            if(imageSprites[1] != null && strings != null && strings[154] != null)
            {
                imageSprites[1].style = 1;
                imageSprites[1].drawText(graphics, strings[154], 64, 108, 3);
            }
        }
    }

    /**
     * While showLoading is set, the percent is loadStep over loadTotal. Before loadTotal is known
     * it divides by loadStep + 4, which also keeps the divisor above 0, and the result is capped
     * at 100. For example, step 5 of 20 shows 25.
     */
    public static void drawLoading(Graphics graphics)
    {
        if(showLoading)
        {
            int divisor;
            if((divisor = loadTotal) <= 0)
                divisor = loadStep + 4;
            int percent;
            drawLoadingScreen(graphics,
                (percent = loadStep * 100 / divisor) <= 100 ? percent : 100);
        }
    }

    /**
     * Draws the top bar and its text. When the head state is 14 or more, or the entry after the
     * head is 26, a 20-pixel icon area is kept on the left and the text starts 5 pixels after it;
     * otherwise the text is centered at x 64. Needs imageSprites[1] and secondarySprites 0 and 2
     * loaded.
     */
    public static void drawMessage(Graphics graphics, String text)
    {
        int leftWidth = 0;
        imageSprites[1].style = 0;
        secondarySprites[0].drawFrame(graphics, 0, 64, 80, 0, 0, 0);
        // (queueHead + 1) % 32 is the entry queued right after the head in the ring.
        if(eventQueue[queueHead] >= 14 || eventQueue[(queueHead + 1) % 32] == 26)
        {
            leftWidth = 20;
            secondarySprites[2].drawIcon(graphics, 2, 20, 0, 0);
        }
        graphics.setColor(barColor);
        // With leftWidth 0 the width is -1, and Graphics.fillRect draws nothing for a width of 0
        // or less.
        graphics.fillRect(0, 0, leftWidth - 1, 16);
        if(eventQueue[queueHead] >= 14 || eventQueue[queueHead] == 9 && Screens.inGameMenuOpen)
        {
            graphics.drawLine(leftWidth - 1, 0, leftWidth - 1, 14);
            graphics.drawLine(leftWidth, 0, leftWidth, 13);
        }
        graphics.fillRect(leftWidth, 0, 128 - leftWidth, 10);
        int anchor = 0;
        int x = leftWidth + 5;
        // This test is the exact negation of the icon test above, so the text is left-aligned
        // exactly when the icon is drawn.
        if(eventQueue[queueHead] < 14 && eventQueue[(queueHead + 1) % 32] != 26)
        {
            anchor = 1;
            x = 64;
        }
        imageSprites[1].drawText(graphics, text, x, 2, anchor);
    }

    /**
     * Frames where frameCounter & mask is nonzero draw at the offset. mask = 2 switches every 2
     * frames.
     */
    public static void drawSprite(SpriteFont sprite, int frame, int x, int y, int dx, int dy, int mask)
    {
        // transitioning, which updateWait sets, keeps every sprite at its base position whatever
        // the frame count.
        if((frameCounter & mask) != 0 &&
            !transitioning)
            sprite.drawFrame(canvasGraphics, frame, x + dx, y + dy, 0, 0, 0);
        else
            sprite.drawFrame(canvasGraphics, frame, x, y, 0, 0, 0);
    }

    /**
     * Draws the right or wrong marker for an answer, placed by the head state. For a right answer
     * it also draws, under frame 1, a white box holding up to two lines: the speed text from trend
     * and, on every fifth answer in a row, the streak.
     */
    public static void drawPanel(boolean correct)
    {
        int lines = 0;
        int x = 64;
        int y = 80;
        canvasGraphics.setClip(0, 0, 128, 160);
        // States 14, 15 and 25 put the panel low at y 127, state 21 puts it at y 39, and every
        // other state uses the center 64, 80.
        switch(eventQueue[queueHead])
        {
        case 14:
        case 15:
        case 25:
            y = 127;
            break;

        // No break here: state 17 also takes y 39 from the next case, so it ends at 94, 39.
        case 17:
            x = 94;

        case 21:
            y = 39;
            break;
        }
        if(correct)
        {
            imageSprites[3].drawFrame(canvasGraphics, 1, x, y - 11, 0, 0, 0);
            int currentTrend = trend;
            int currentStreak = streak;
            // The streak line shows only for a positive multiple of 5, so a streak of 10 shows 10
            // followed by string 128.
            int showStreak = currentStreak <= 0 || currentStreak % 5 != 0 ? 0 : 1;
            if(currentTrend != 0)
                lines++;
            if(showStreak != 0)
                lines++;
            if(lines > 0)
            {
                canvasGraphics.setColor(0xffffff);
                y++;
                // The box starts 34 pixels left of x, is 68 wide and grows 7 pixels per line, so
                // two lines give a height of 15.
                canvasGraphics.fillRect((x - 24) - 8 - 2, y, 68, 1 + lines * 7);
                canvasGraphics.setColor(0);
                canvasGraphics.drawRect((x - 24) - 8 - 2, y, 67, 1 + lines * 7);
                imageSprites[1].style = 1;
                y++;
                if(currentTrend == -1)
                {
                    imageSprites[1].drawText(canvasGraphics, strings[127], x, y, 17);
                    y += 7;
                } else
                if(currentTrend == 1)
                {
                    imageSprites[1].drawText(canvasGraphics, strings[126], x, y, 17);
                    y += 7;
                }
                if(showStreak != 0)
                {
                    String s = (new StringBuffer()).append("").append(currentStreak).toString();
                    s = (new StringBuffer()).append(s).append(" ").toString();
                    s = (new StringBuffer()).append(s).append(strings[128]).toString();
                    imageSprites[1].drawText(canvasGraphics, s, x, y, 17);
                }
            }
        } else
        {
            imageSprites[3].drawFrame(canvasGraphics, 0, x, y - 11, 0, 0, 0);
        }
    }

    /**
     * setText runs first so SpriteFont.halfWidth and halfHeight match string 74 before the white
     * box is sized around it. The closing setPendingKeys(-5, -5) leaves both key icons blank and
     * clears pressKind.
     */
    public static void drawHint()
    {
        canvasGraphics.setClip(0, 0, 128, 160);
        imageSprites[2].style = 2;
        imageSprites[2].setText(strings[74]);
        canvasGraphics.setColor(0xffffff);
        canvasGraphics.fillRect(64 - SpriteFont.halfWidth, 80 - SpriteFont.halfHeight, SpriteFont.halfWidth << 1, SpriteFont.halfHeight << 1);
        canvasGraphics.setColor(0);
        canvasGraphics.drawRect(64 - SpriteFont.halfWidth, 80 - SpriteFont.halfHeight, (SpriteFont.halfWidth << 1) - 1, (SpriteFont.halfHeight << 1) - 1);
        imageSprites[2].drawText(canvasGraphics, strings[74], 64, 80, 3);
        setPendingKeys(-5, -5);
    }

    /**
     * weight runs as a triangle 0→64→0 over 1024 ms. Each channel is (from*(128-weight) +
     * to*weight) >> 7: from at weight = 0, half of each at weight = 64.
     */
    public static int blendColor(int from, int to)
    {
        int weight;
        // For example, weight 32 mixes three quarters of from with one quarter of to: a channel of
        // 0xff blended toward 0 gives 255 * 96 >> 7 = 191.
        if((weight = (int)((System.currentTimeMillis() >> 3) % 128L)) > 64)
            weight = 128 - weight;
        return (((from & 0xff0000) >> 16) * (128 - weight) + ((to & 0xff0000) >> 16) * weight >> 7) << 16 | (((from & 0xff00) >> 8) * (128 - weight) + ((to & 0xff00) >> 8) * weight >> 7) << 8 | (((from & 0xff) >> 0) * (128 - weight) + ((to & 0xff) >> 0) * weight >> 7) << 0;
    }

    /**
     * Draws the level introduction popup with the level title and description.
     */
    private static boolean drawPopup(int scroll)
    {
        // Returns false once the description box reports nothing left to show at this scroll. The
        // title joins strings 153 and 48 + selectedSlot, the subtitle is string selectedSlot*3 +
        // lastChoice and the description is 129 past it, so selectedSlot 2 and lastChoice 1 give
        // strings 7 and 136.
        boolean more = true;
        canvasGraphics.setClip(0, 0, 128, 160);
        canvasGraphics.setColor(0);
        canvasGraphics.fillRect(0, 0, 128, 160);
        canvasGraphics.setColor(0xff9900);
        canvasGraphics.fillRect(0, 20, 128, 119);
        canvasGraphics.setColor(0);
        canvasGraphics.drawLine(0, 21, 128, 21);
        canvasGraphics.drawLine(0, 137, 128, 137);
        imageSprites[1].style = 0;
        drawBlinkingText(imageSprites[1], 64, 140, 17);
        imageSprites[1].style = 1;
        imageSprites[1].drawTextBox(canvasGraphics, (new StringBuffer()).append(strings[153]).append(strings[48 + selectedSlot]).toString(), 64, 34, 128, 21, 0, true);
        SpriteFont.wrapText = false;
        imageSprites[1].drawText(canvasGraphics, strings[(selectedSlot * 3 + lastChoice + 0)], 64, 48, 17);
        if(imageSprites[1].drawTextBox(canvasGraphics, strings[129 + (selectedSlot * 3 + lastChoice)], 64, 97, 128, 70, scroll, more) <= 0)
            more = false;
        return more;
    }

    /**
     * Sets the mode and its limit in whole seconds and restarts the elapsed time; updateTimedMode
     * and drawTimer read all three.
     */
    public static void startTimedMode(int mode, int limit)
    {
        gameMode = mode;
        timeLimit = limit;
        elapsedMs = 0;
    }

    public static boolean updateTimedMode()
    {
        // secondsLeft uses whole seconds gone, so a 60-second limit with 45,500 ms elapsed leaves
        // 15. Only mode 1 counts down here.
        int secondsLeft = timeLimit - elapsedMs / 1000;
        switch(gameMode)
        {
        default:
            break;

        case 1:
            // The warning tracks are asked for on every frame of the last 15 seconds; playTrack
            // ignores a track that is already started.
            if(secondsLeft <= 5)
                playTrack(0);
            else
            if(secondsLeft <= 15)
                playTrack(1);
            // While timerPaused is set, neither elapsedMs nor phaseElapsed moves.
            if(!timerPaused)
            {
                elapsedMs += frameDelta;
                // flushSound runs on an unpaused frame while phaseElapsed is still 0.
                if(phaseElapsed == 0)
                    flushSound();
                phaseElapsed += frameDelta;
                // After 120,000 ms of unpaused play this clears bit 0 of stateFlags, which ends
                // the loop in run; run then closes the tracks and destroys the app.
                if(phaseElapsed >= 120000)
                    stateFlags &= -2;
            }
            // Time is up only once elapsedMs is strictly past the limit. From then on each call
            // plays track 2 and returns true.
            if(elapsedMs > timeLimit * 1000)
            {
                playTrack(2);
                return true;
            }
            break;
        }
        return false;
    }

    /**
     * Modes 1 to 3 draw the seconds left as two digit frames of image sprite 2, 16 plus the digit,
     * at x 2 and 10. From 15 seconds down the digits use style 2 and blink: bit 9 of elapsedMs
     * hides them for 512 ms of every 1024. A negative count shows 00.
     */
    public static void drawTimer()
    {
        switch(gameMode)
        {
        case 0:
            return;

        case 1:
        case 2:
        case 3:
        {
            int secondsLeft;
            boolean hidden;
            if((secondsLeft = timeLimit - elapsedMs / 1000) < 0)
                secondsLeft = 0;
            hidden = false;
            if(secondsLeft <= 15)
            {
                imageSprites[2].style = 2;
                if((elapsedMs & 0x100 << 1) == 0)
                    hidden = true;
            } else
            {
                imageSprites[2].style = 0;
            }
            if(!hidden)
            {
                imageSprites[2].drawFrame(canvasGraphics, 16 + secondsLeft / 10, 2, 3 + 4, 0, 0, 0);
                imageSprites[2].drawFrame(canvasGraphics, 16 + secondsLeft % 10, 10, 3 + 4, 0, 0, 0);
            }
            break;
        }
        }
    }

    /**
     * Prepares the text and picture that drawFade shows. Mode 1 picks one of three texts per
     * rating, 108 + rating*3 + 0..2, so rating 4 uses strings 120 to 122. soundIndex is then 1 for
     * rating 0, 2 for ratings 1 and 2, and the rating itself above that. Any other mode uses text
     * as given, with soundIndex 0.
     */
    public static void startScene(int mode, String text)
    {
        pendingMode = mode;
        textScroll = 0;
        SpriteFont.wrapText = false;
        if(pendingMode == 1)
        {
            int textId = 108 + rating * 3 + (random.nextInt() & 0xff) % 3;
            pendingText = strings[textId];
            soundIndex = rating != 0 ? rating != 1 && rating != 2 ? rating : 2 : 1;
        } else
        {
            pendingText = text;
            soundIndex = 0;
        }
        // Only an idle fade is started; a fade already running carries on with the new text.
        switch(fadeState)
        {
        case 0:
            fadeState = 1;
            break;
        }
    }

    /**
     * Puts both wipe sizes back to their start values and makes drawFade draw nothing.
     */
    public static void resetFade()
    {
        wipeWidth = 32;
        wipeHeight = 37;
        fadeState = 0;
    }

    /**
     * Each call halves one size. State 1 takes wipeHeight through 37, 18, 9, 4, 2, 1 and switches
     * to state 2 on the next call, then state 2 takes wipeWidth from 32 to 1 the same way before
     * state 3. A full run takes 12 calls, and state 3 stays until resetFade.
     */
    public static void updateFade()
    {
        if(fadeState == 0)
            return;
        switch(fadeState)
        {
        case 1:
            if(wipeHeight == 1)
                fadeState = 2;
            else
                wipeHeight >>= 1;
            break;

        case 2:
            if(wipeWidth == 1)
                fadeState = 3;
            else
                wipeWidth >>= 1;
            break;
        }
    }

    /**
     * Draws the layer of each fade state reached. Secondary sprite 1 rises from y 160 to 124 as
     * wipeHeight falls to 1, frame soundIndex of image sprite 5 slides from x -31 to 0 as
     * wipeWidth falls, and from state 3 on pendingText scrolls in a box.
     */
    public static void drawFade()
    {
        if(fadeState == 0)
            return;
        if(fadeState >= 1)
            secondarySprites[1].drawFrame(canvasGraphics, 1, 64, 160 - (37 - wipeHeight), 0, 0, 0);
        if(fadeState >= 2)
            imageSprites[5].drawFrame(canvasGraphics, soundIndex, -80 + (81 - wipeWidth), 124, 0, 0, 0);
        if(fadeState == 3)
        {
            imageSprites[1].style = 1;
            // textScroll grows while the box has more to show and goes back to 0 when it is done.
            if(imageSprites[1].drawTextBox(canvasGraphics, pendingText, 87, 142, 77, 36, textScroll, true) > 0)
                textScroll++;
            else
                textScroll = 0;
        }
    }

    /**
     * Configures updateNavigation. Mode 0 steps over entries whose bit in mask is clear. In other
     * modes bit 0 wraps a cursor that leaves 0..count-1, and bit 1 makes up and down move by two
     * while left and right mostly move between an even entry and the odd one after it.
     */
    public static void setNavInput(int mode, int count, int cursor, int mask)
    {
        navMode = mode;
        navCount = count;
        navCursor = cursor;
        navMask = mask;
    }

    /**
     * Handles one key per frame and returns true only for a select key (0x40020); every other path
     * returns false. Each mask pairs a number key with a code from keyToMask: 0x4004 is key 2 or
     * code ±1, 0x20100 key 8 or ±2, 0x8010 key 4 or ±3, 0x10040 key 6 or ±4.
     */
    public static boolean updateNavigation()
    {
        if((keysPressed | keysHeld) != 0)
        {
            int start = navCursor;
            boolean moved = false;
            if((keysPressed & 0x4004) != 0)
            {
                moved = true;
                // Mode 0 searches down for the next index whose mask bit is set: with mask 0b1011
                // and cursor 3 it skips 2 and stops at 1. If there is none, the cursor goes back
                // to start and moved is cleared.
                if(navMode == 0)
                    do
                        if(--navCursor < 0)
                        {
                            navCursor = start;
                            moved = false;
                            break;
                        }
                    while((1 << navCursor & navMask) == 0);
                else
                    navCursor--;
                // With bit 1 the move is two entries, except when it started on the last entry and
                // the first step landed on navLast.
                if((navMode & 2) != 0 && (start != navCount - 1 || navLast != navCursor))
                    navCursor--;
            } else
            if((keysPressed & 0x20100) != 0)
            {
                moved = true;
                if(navMode == 0)
                    do
                        if(++navCursor >= navCount)
                        {
                            navCursor = start;
                            moved = false;
                            break;
                        }
                    while((1 << navCursor & navMask) == 0);
                else
                    navCursor++;
                // With bit 1, down also moves by two.
                if((navMode & 2) != 0)
                    navCursor++;
            } else
            if((keysPressed & 0x8010) != 0)
            {
                moved = true;
                // Left steps back when bit 1 is clear or the cursor is odd. From an even entry
                // with bit 1 set it steps forward when bit 0 is set, and otherwise doesn't move.
                if((navMode & 2) == 0 || (navCursor & 1) != 0)
                {
                    if(navMode == 0)
                        do
                            if(--navCursor < 0)
                            {
                                navCursor = start;
                                moved = false;
                                break;
                            }
                        while((1 << navCursor & navMask) == 0);
                    else
                        navCursor--;
                } else
                if((navMode & 1) != 0)
                    navCursor++;
                else
                    moved = false;
            } else
            if((keysPressed & 0x10040) != 0)
            {
                moved = true;
                // With bit 1, right from an odd entry steps back when bit 0 is set. From an even
                // entry it steps forward unless the cursor is 4.
                if((navMode & 2) != 0)
                {
                    if((navCursor & 1) != 0)
                    {
                        if((navMode & 1) != 0)
                            navCursor--;
                        else
                            moved = false;
                    } else
                    if(navCursor == 4)
                        moved = false;
                    else
                        navCursor++;
                } else
                if(navMode == 0)
                    do
                        if(++navCursor >= navCount)
                        {
                            navCursor = start;
                            moved = false;
                            break;
                        }
                    while((1 << navCursor & navMask) == 0);
                else
                    navCursor++;
            } else
            if((keysPressed & 0x40020) != 0)
                return true;
            // A cursor past the end wraps to 0 when bit 0 is set, and otherwise is held at the
            // last entry. Since the cursor is at least navCount here, the inner comparison is
            // false and the test reads navCursor == 6.
            if(navCursor >= navCount)
            {
                if((navMode & 1) != 0)
                {
                    navCursor = 0;
                    moved = true;
                } else
                {
                    if(navCursor == 6 + ((navCursor < navCount - 1 ? 1 : 0) << 2))
                        moved = false;
                    navCursor = navCount - 1;
                }
            } else
            if(navCursor < 0)
            {
                if((navMode & 1) != 0)
                {
                    navCursor = navCount - 1;
                    moved = true;
                } else
                {
                    // Without wrapping, a cursor below 0 is held at 0, and landing on -2 counts as
                    // no move.
                    if(navCursor == -2)
                        moved = false;
                    navCursor = 0;
                }
            }
            // playTrack refuses while Screens.inGameMenuOpen is set, so the flag is cleared for the
            // sound and then restored.
            if(Screens.inGameMenuOpen)
            {
                Screens.inGameMenuOpen = false;
                // A move plays track 1, or 11 in the menu. A key that moved nothing plays 2, or
                // 12, but only when checkAcceptPressed saw no accept key and no key is held.
                if(moved)
                    playTrack(11);
                else
                if(pressKind == 0 && keysHeld == 0)
                    playTrack(12);
                Screens.inGameMenuOpen = true;
            } else
            {
                if(moved)
                    playTrack(1);
                else
                if(pressKind == 0 && keysHeld == 0)
                    playTrack(2);
            }
            // navLast keeps the last position the cursor left, which the two-step rule for up
            // compares against.
            if(start != navCursor)
                navLast = start;
        }
        return false;
    }

    /**
     * Picks one of six cases. Cases 0 to 3, and case 4 when it has nothing to report, return a
     * random string from 217 to 220. Case 4 reports whole hours since the timestamp in save bytes
     * 448 to 451 once at least two have passed, so 10,800 seconds give 3. Case 5 chooses string
     * 230, 231 or 232 from the AM/PM flag and hour that refreshDate stored.
     */
    public static String getHintText()
    {
        int pick = randomRange(0, 5);
        switch(pick)
        {
        case 0:
        case 1:
        case 3:
            return strings[randomRange(217, 220)];

        case 2:
            break;

        case 4:
        {
            int seconds;
            int hours;
            if(getSaveInt(448) != 0 && (hours = (seconds = (int)(System.currentTimeMillis() / 1000L) - getSaveInt(448)) / 3600) > 1)
                return (new StringBuffer()).append(strings[226]).append(hours).append(strings[227]).append(strings[229]).toString();
            break;
        }

        case 5:
            // With ampmFlag set, hours up to 10 give string 231 and later hours 232. Otherwise
            // hours before 6 give 232 and the rest 230.
            return ampmFlag != 0 ? hour12 <= 10 ? strings[231] : strings[232] : hour12 < 6 ? strings[232] : strings[230];

        default:
            return "";
        }
        return strings[randomRange(217, 220)];
    }

    /**
     * Reads the tuning row of the head state from layoutTable and resets the round. The row starts
     * at 3 + layoutTable[1] + layoutTable[2] * (state - 14), so with layoutTable[1] = 10 and
     * layoutTable[2] = 12, state 16 reads from index 37. Fields 0 to 2 are the gains by value
     * band, 3 to 5 levelRates, 6 and 7 the score base and slope, and 8 to 11 the timing ranges.
     */
    public static void startRound()
    {
        elapsedMs = 0;
        timerPaused = true;
        rangeMinA = layoutTable[3 + layoutTable[1] + layoutTable[2] * (eventQueue[queueHead] - 14) + 8];
        rangeMaxA = layoutTable[3 + layoutTable[1] + layoutTable[2] * (eventQueue[queueHead] - 14) + 9];
        rangeMinB = layoutTable[3 + layoutTable[1] + layoutTable[2] * (eventQueue[queueHead] - 14) + 10];
        rangeMaxB = layoutTable[3 + layoutTable[1] + layoutTable[2] * (eventQueue[queueHead] - 14) + 11];
        baseRate = layoutTable[3 + layoutTable[1] + layoutTable[2] * (eventQueue[queueHead] - 14) + 6];
        rateSlope = layoutTable[3 + layoutTable[1] + layoutTable[2] * (eventQueue[queueHead] - 14) + 7];
        levelRates[0] = layoutTable[3 + layoutTable[1] + layoutTable[2] * (eventQueue[queueHead] - 14) + 3];
        levelRates[1] = layoutTable[3 + layoutTable[1] + layoutTable[2] * (eventQueue[queueHead] - 14) + 4];
        levelRates[2] = layoutTable[3 + layoutTable[1] + layoutTable[2] * (eventQueue[queueHead] - 14) + 5];
        // Each threshold is the point between its min and max given by currentValue as a percent:
        // min 2000, max 4000 and value 50 give 3000. updateBalance recomputes both after each
        // answer.
        thresholdLow = rangeMinA + (currentValue * (rangeMaxA - rangeMinA)) / 100;
        thresholdHigh = rangeMinB + (currentValue * (rangeMaxB - rangeMinB)) / 100;
        scoreDelta = 0;
        answerTime = -1;
        streak = 0;
        correctCount = 0;
        wrongCount = 0;
        scoreTotal = 0;
        int upper;
        // gameType 0 starts 5 below the value saved for selectedSlot in the row that saveData[436]
        // picks, or at -5 when there is no row, and allows from 5 below to 20 above that start.
        // Other types take a third of 0..99 by stage: stage 1 gives 33 to 65.
        if(gameType == 0)
        {
            baseValue = -5;
            if(saveData[436] > 0)
                baseValue = (byte)(saveData[391 + saveData[436] * 5 + selectedSlot] - 5);
            minValue = (byte)(baseValue - 5);
            upper = baseValue + 20;
        } else
        {
            baseValue = (byte)(stage * 100 / 3);
            minValue = baseValue;
            upper = (stage + 1) * 100 / 3 - 1;
        }
        maxValue = (byte)upper;
        // All three are then pulled into 0..99, so gameType 0 with no saved row runs from 0 to 15.
        if(baseValue < 0)
            baseValue = 0;
        if(minValue < 0)
            minValue = 0;
        if(maxValue >= 100)
            maxValue = 99;
        currentValue = baseValue;
        // rating 5 is the lowest band of ratingForScore. countdown 3999 is already under the first
        // mark of updateCountdown at 4000, so the first tick plays on its first call.
        rating = 5;
        countdown = 3999;
        fadeTimer = 0;
        countdownStage = 0;
    }

    /**
     * Caps value to -127 to 100 before the byte cast so the cast can't wrap, then clamps to
     * minValue..maxValue.
     */
    private static void clampValue(int value)
    {
        if(value > 100)
            value = 100;
        if(value < -127)
            value = -127;
        currentValue = (byte)value;
        if(currentValue < minValue)
            currentValue = minValue;
        else
        if(currentValue > maxValue)
            currentValue = maxValue;
    }

    /**
     * Moves the difficulty value after an answer. A right answer adds the band gain, scaled by
     * speed and streak, and adds to scoreTotal. A wrong one subtracts the band gain, resets the
     * streak and takes the base score off scoreTotal, stopping at 0. The value then becomes
     * baseValue + scoreDelta / 10, clamped.
     */
    public static void updateBalance(boolean correct)
    {
        int gain = 0;
        int scorePercent = 0;
        if(correct)
        {
            // gameType 0 picks the row field by band: up to 33, up to 66, or above. Other types
            // index levelRates by value / 34, so 0..33 give 0, 34..67 give 1 and 68..99 give 2.
            if(gameType == 0)
                if(currentValue <= 33)
                    gain += layoutTable[3 + layoutTable[1] + layoutTable[2] * (eventQueue[queueHead] - 14) + 0];
                else
                    if(currentValue <= 66)
                        gain += layoutTable[3 + layoutTable[1] + layoutTable[2] * (eventQueue[queueHead] - 14) + 1];
                    else
                        gain += layoutTable[3 + layoutTable[1] + layoutTable[2] * (eventQueue[queueHead] - 14) + 2];
            else
                gain += levelRates[currentValue / 34];
            int track = -1;
            // answerTime counts milliseconds since the question was asked. Below thresholdLow is
            // fast (trend 1), above thresholdHigh is slow (trend -1). layoutTable[3] and [4] scale
            // the gain in percent, and layoutTable[9] and [10] scale the score.
            if(answerTime < thresholdLow)
            {
                trend = 1;
                gain = layoutTable[3] * gain / 100;
                scorePercent = layoutTable[9];
                if(timeLimit - elapsedMs / 1000 > 15)
                {
                    // Stopping first means the priority check in playTrack finds no started track,
                    // so track 7 replaces whatever is playing.
                    stopTrack();
                    track = 7;
                }
            } else
            if(answerTime > thresholdHigh)
            {
                trend = -1;
                gain = layoutTable[4] * gain / 100;
                scorePercent = layoutTable[10];
            } else
            {
                trend = 0;
                scorePercent = 100;
                if(timeLimit - elapsedMs / 1000 > 15)
                    track = 6;
            }
            // The streak scales the gain by layoutTable[5] from the 5th right answer in a row, by
            // [6] from the 10th and by [7] from the 15th.
            streak++;
            if(streak >= 5)
                if(streak < 10)
                    gain = layoutTable[5] * gain / 100;
                else
                    if(streak < 15)
                        gain = layoutTable[6] * gain / 100;
                    else
                        gain = layoutTable[7] * gain / 100;
            // Every fifth answer in a row plays a track: 8 at 5, 9 at 10 and 10 from 15 on. These
            // sounds play only while more than 15 seconds remain.
            if(timeLimit - elapsedMs / 1000 > 15 && streak % 5 == 0)
                track = 8 + (streak <= 15 ? streak / 5 - 1 : 2);
            if(track >= 0)
                playTrack(track);
            correctCount++;
            // The base score is linear in currentValue, then scaled by the timing percent. For
            // example, baseRate 10, rateSlope 30, value 50 and scorePercent 100 give 20.
            scoreTotal += ((baseRate + (rateSlope - baseRate) * currentValue / 100) * scorePercent) / 100;
        } else
        {
            if(gameType == 0)
                if(currentValue <= 33)
                    gain -= layoutTable[3 + layoutTable[1] + layoutTable[2] * (eventQueue[queueHead] - 14) + 0];
                else
                    if(currentValue <= 66)
                        gain -= layoutTable[3 + layoutTable[1] + layoutTable[2] * (eventQueue[queueHead] - 14) + 1];
                    else
                        gain -= layoutTable[3 + layoutTable[1] + layoutTable[2] * (eventQueue[queueHead] - 14) + 2];
            else
                gain -= levelRates[currentValue / 34];
            wrongCount++;
            streak = 0;
            // The penalty is the base score without the timing percent.
            scoreTotal -= baseRate + (rateSlope - baseRate) * currentValue / 100;
            if(scoreTotal < 0)
                scoreTotal = 0;
            if(timeLimit - elapsedMs / 1000 > 15)
                playTrack(5);
        }
        scoreDelta += gain;
        // scoreDelta counts tenths: base 30 with scoreDelta 57 gives 35, and with -57 gives 25,
        // because Java division truncates toward zero.
        clampValue(baseValue + scoreDelta / 10);
        thresholdLow = rangeMinA + (currentValue * (rangeMaxA - rangeMinA)) / 100;
        thresholdHigh = rangeMinB + (currentValue * (rangeMaxB - rangeMinB)) / 100;
        // -1 stops updateClock from counting until answerTime is set to 0 or more.
        answerTime = -1;
        rating = ratingForScore(scoreTotal);
    }

    /**
     * Maps a score to a rating in steps of 200, 0 being best: 1000 or more gives 0, 650 gives 2,
     * and anything below 200 gives 5.
     */
    public static int ratingForScore(int score)
    {
        if(score >= 1000)
            return 0;
        if(score >= 800)
            return 1;
        if(score >= 600)
            return 2;
        if(score >= 400)
            return 3;
        return score < 200 ? 5 : 4;
    }

    /**
     * answerTime grows by the frame time only while it is 0 or more.
     */
    public static void updateClock()
    {
        if(answerTime >= 0)
            answerTime += frameDelta;
        // pressKind 2 after step 0 puts state 26 ahead of the current state.
        if(currentState > 0 && checkAcceptPressed() && pressKind == 2)
            queueEventFirst(26);
    }

    /**
     * Draws currentValue + 1 at the right edge, with string 178 to its left. The gap is measured
     * with the Graphics font, not the sprite font. Key icons are drawn unless the in-game menu is
     * open.
     */
    public static void drawValue()
    {
        imageSprites[1].style = 0;
        int numberWidth = canvasGraphics.getFont().stringWidth((new StringBuffer()).append("").append(currentValue + 1).toString());
        imageSprites[1].drawText(canvasGraphics, (new StringBuffer()).append("").append(currentValue + 1).toString(), 127, 5, 10);
        imageSprites[1].drawText(canvasGraphics, strings[178], 128 - numberWidth - 2, 5, 10);
        if(!Screens.inGameMenuOpen)
            drawPendingKeys();
    }

    /**
     * Only gameType 0 keeps progress: the value goes to save byte 391 + selectedSlot and the score
     * to savedScores.
     */
    public static void saveValue()
    {
        if(gameType == 0)
        {
            saveData[391 + selectedSlot] = currentValue;
            savedScores[selectedSlot] = scoreTotal;
        }
    }

    /**
     * MONTH is 0-based and HOUR runs from 0 to 11.
     * The month, day and year must be set before formatDate runs.
     */
    public static void refreshDate()
    {
        Calendar calendar = Calendar.getInstance();
        dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        hour12 = calendar.get(Calendar.HOUR);
        dateText = formatDate();
        ampmFlag = calendar.get(Calendar.AM_PM);
    }

    /**
     * Builds the month text, then the day and year. Calendar.JANUARY is 0, so month 2 with day 5
     * gives string 78 followed by " 5, " and the year.
     */
    private static String formatDate()
    {
        String s = strings[76 + (month - Calendar.JANUARY)];
        s = (new StringBuffer()).append(s).append(" ").toString();
        s = (new StringBuffer()).append(s).append(dayOfMonth).toString();
        s = (new StringBuffer()).append(s).append(", ").toString();
        s = (new StringBuffer()).append(s).append(year).toString();
        return s;
    }

    /**
     * Frame 3 + (value + 1) / 10 follows the shown percent: value 44 shows 45% with frame 7.
     */
    public static void drawScoreBox(int x, int y, int value)
    {
        imageSprites[0].drawFrame(canvasGraphics, 0, x, y, 0, 0, 0);
        imageSprites[0].drawFrame(canvasGraphics, 3 + (value + 1) / 10, x, y, 0, 0, 0);
        imageSprites[1].style = 1;
        // value is 0-based: the box shows value + 1 percent, or 0 when value ≤ 0.
        imageSprites[1].drawText(canvasGraphics, (new StringBuffer()).append("").append(value <= 0 ? 0 : value + 1).append("%").toString(), x, y + 3, 17);
    }

    /**
     * Fills cells[board..] with a random pattern for the 0-based level. The first row whose next
     * start exceeds level + 1 gives the tier. For example, level = 10 gives 11, which is not below
     * row 1's start of 11 but is below 26, so the tier is 1.
     */
    public static void generatePuzzle(int cells[], int board, int level)
    {
        // The loop stops at the first row whose next start is past level + 1, and level is then
        // overwritten with that row's tier: level 30 stops at row 2, tier 2. lookupIndex[tier] to
        // lookupIndex[tier + 1] - 1 is then the block of boardCells patterns that tier draws from.
        loopIndex = 0;
        while(loopIndex < levelRanges.length - 1)
            if(levelRanges[loopIndex + 1][0] > level + 1)
            {
                level = levelRanges[loopIndex][1];
                break;
            } else
            {
                loopIndex++;
            }
        // levelData[121] keeps the pattern index because swapColorsInBoard reuses pickedPattern as
        // scratch.
        levelData[121] =
            pickedPattern = randomRange(lookupIndex[level], lookupIndex[level + 1] - 1);
        // Boards are 2x2, 3x3 or 4x4. Any other length leaves levelData[102] unchanged.
        switch(boardCells[pickedPattern].length)
        {
        case 4:
            levelData[102] = 2;
            break;

        case 9:
            levelData[102] = 3;
            break;

        case 16:
            levelData[102] = 4;
            break;
        }
        // The five groups are relabelled through a shuffled order: identity first, then five swaps
        // with random slots. Each cell keeps its color and takes shuffleOrder of its group.
        for(loopCounter = 0; loopCounter < 5; loopCounter++)
            shuffleOrder[loopCounter] = loopCounter;

        for(loopCounter = 0; loopCounter < 5; loopCounter++)
        {
            swapSlot = (random.nextInt() & 0xffff) % 5;
            swapValue = shuffleOrder[loopCounter];
            shuffleOrder[loopCounter] = shuffleOrder[swapSlot];
            shuffleOrder[swapSlot] = swapValue;
        }

        for(loopCounter = 0; loopCounter < levelData[102] * levelData[102]; loopCounter++)
            cells[board + loopCounter] =
                packCell(shuffleOrder[extractGroup(boardCells[levelData[121]][loopCounter])], extractColor(boardCells[levelData[121]][loopCounter]));

        // The transform runs from board into the scratch area at 52 and is copied back. cells must
        // hold at least 52 + 16 entries, and the board must not reach 52.
        scrambleBoard(cells, board, 52, levelData[102], (random.nextInt() & 0xffff) % 4);
        for(loopCounter = 0; loopCounter < levelData[102] * levelData[102]; loopCounter++)
            cells[board + loopCounter] = cells[52 + loopCounter];

    }

    /**
     * Copies board source into target, then transforms target. kind = 0 flips top to bottom and
     * kind = 1 reverses every row. kind = 2 and kind = 3 first write a clockwise quarter turn of
     * source into target, then reverse the rows or flip it. Other values just copy.
     */
    public static void scrambleBoard(int cells[], int source, int target, int size, int kind)
    {
        for(loopCounter = 0; loopCounter < size * size; loopCounter++)
            cells[target + loopCounter] =
                cells[source + loopCounter];

        switch(kind)
        {
        default:
            break;

        case 0:
            flipBoardVertical(cells, target, size);
            break;

        case 1:
            flipBoardHorizontal(cells, target, size);
            break;

        // Kinds 2 and 3 rewrite target from source, so the copy made above matters only for the
        // other kinds.
        case 2:
            rotateBoardClockwise(cells, source, target, size);
            flipBoardHorizontal(cells, target, size);
            break;

        case 3:
            rotateBoardClockwise(cells, source, target, size);
            flipBoardVertical(cells, target, size);
            break;
        }
    }

    /**
     * Builds in target a variant of board source that isValidBoard accepts. odds falls with the
     * level. For level = 20 the row is {11, 1, 42, 3}, so odds = 42 - 9*3 = 15. From level = 100 on
     * no row matches and odds stays 0.
     */
    public static void mutateBoard(int cells[], int source, int target, int other, int size, int level)
    {
        int odds = 0;
        for(loopIndex = 0; loopIndex < levelRanges.length - 1; loopIndex++)
            if(levelRanges[loopIndex + 1][0] > level + 1)
            {
                odds = levelRanges[loopIndex][2] - (level - levelRanges[loopIndex][0]) * levelRanges[loopIndex][3];
                break;
            }

        // Counts the distinct groups in target before it is overwritten. With one group
        // swapColorsInBoard can change nothing, so a transform is forced below.
        for(loopCounter = 0; loopCounter < 5; loopCounter++)
            shuffleOrder[loopCounter] = -1;

        for(loopCounter = 0; loopCounter < size * size; loopCounter++)
            shuffleOrder[extractGroup(cells[target + loopCounter])] = extractGroup(cells[target + loopCounter]);

        swapSlot = 0;
        for(loopCounter = 0; loopCounter < 5; loopCounter++)
            if(shuffleOrder[loopCounter] != -1)
                swapSlot++;

        int groups = swapSlot;
        int attempts = 0;
        // Up to three tries, each from a fresh copy of source.
        do
        {
            for(loopCounter = 0; loopCounter < size * size; loopCounter++)
                cells[target + loopCounter] =
                    cells[source + loopCounter];

            // A transform is chosen (100 - odds)/2 odds of the time. For odds = 15 that is 42.
            if(groups == 1 || (random.nextInt() & 0xffff) % 100 < (100 - odds) / 2)
                applyRandomMutation(cells, source, target, size);
            else
                swapColorsInBoard(cells, target, size);
        } while(++attempts < 3 && !isValidBoard(cells, source, target, other, size));
        // Even a valid variant is kept only 100 - odds odds of the time. For odds = 15 that is 85.
        if(isValidBoard(cells, source, target, other, size) && (random.nextInt() & 0xffff) % 100 >= odds)
            return;
        // Otherwise one random color step is applied to a fresh copy, two below level 10, until
        // the result differs from source and other. As in nudgeCell, this needs at least one cell
        // whose color isn't 5.
        do
        {
            for(loopCounter = 0; loopCounter < size * size; loopCounter++)
                cells[target + loopCounter] =
                    cells[source + loopCounter];

            nudgeCell(cells, target, size);
            if(level < 10)
                nudgeCell(cells, target, size);
        } while(!isValidBoard(cells, source, target, other, size));
    }

    /**
     * Mirrors each row left to right, then swaps colors 1 and 2 and colors 3 and 4 so they follow
     * the mirror; 0 and other colors stay. The 0xf0 mask keeps the group, so 0x21 becomes 0x22.
     */
    private static void flipBoardHorizontal(int cells[], int board, int size)
    {
        for(rowIndex = 0; rowIndex < size; rowIndex++)
        {
            for(loopCounter = 0; loopCounter < size / 2; loopCounter++)
            {
                swapSlot = cells[board + rowIndex * size + loopCounter];
                cells[board + rowIndex * size + loopCounter] = cells[board + rowIndex * size + size - loopCounter - 1];
                cells[board + rowIndex * size + size - loopCounter - 1] = swapSlot;
            }

        }

        for(loopCounter = 0; loopCounter < size * size; loopCounter++)
        {
            switch(extractColor(cells[board + loopCounter]))
            {
            case 0:
                cells[board + loopCounter] =
                    0 | cells[board + loopCounter] & 0xf0;
                break;

            case 1:
                cells[board + loopCounter] =
                    2 | cells[board + loopCounter] & 0xf0;
                break;

            case 2:
                cells[board + loopCounter] =
                    1 | cells[board + loopCounter] & 0xf0;
                break;

            case 3:
                cells[board + loopCounter] =
                    4 | cells[board + loopCounter] & 0xf0;
                break;

            case 4:
                cells[board + loopCounter] =
                    3 | cells[board + loopCounter] & 0xf0;
                break;
            }
        }

    }

    /**
     * Mirrors each column top to bottom, then swaps colors 1 and 3 and colors 2 and 4, keeping the
     * group nibble as flipBoardHorizontal does.
     */
    private static void flipBoardVertical(int cells[], int board, int size)
    {
        for(loopCounter = 0; loopCounter < size; loopCounter++)
        {
            for(rowIndex = 0; rowIndex < size / 2; rowIndex++)
            {
                swapSlot = cells[board + rowIndex * size + loopCounter];
                cells[board + rowIndex * size + loopCounter] = cells[board + (size - 1 - rowIndex) * size + loopCounter];
                cells[board + (size - 1 - rowIndex) * size + loopCounter] = swapSlot;
            }

        }

        for(loopCounter = 0; loopCounter < size * size; loopCounter++)
        {
            switch(extractColor(cells[board + loopCounter]))
            {
            case 0:
                cells[board + loopCounter] =
                    0 | cells[board + loopCounter] & 0xf0;
                break;

            case 1:
                cells[board + loopCounter] =
                    3 | cells[board + loopCounter] & 0xf0;
                break;

            case 2:
                cells[board + loopCounter] =
                    4 | cells[board + loopCounter] & 0xf0;
                break;

            case 3:
                cells[board + loopCounter] =
                    1 | cells[board + loopCounter] & 0xf0;
                break;

            case 4:
                cells[board + loopCounter] =
                    2 | cells[board + loopCounter] & 0xf0;
                break;
            }
        }

    }

    /**
     * Writes a clockwise quarter turn of board source into target: row r, column c lands on row c,
     * column size-1-r. Colors cycle 1→3→4→2→1. source and target must not overlap.
     */
    private static void rotateBoardClockwise(int cells[], int source, int target, int size)
    {
        for(rowIndex = 0; rowIndex < size; rowIndex++)
        {
            // For size 3, source index 1, row 0 column 1, goes to target index 1 * 3 + 2 = 5,
            // which is row 1 column 2.
            for(loopCounter = 0; loopCounter < size; loopCounter++)
                cells[target + loopCounter * size + size - 1 - rowIndex] = cells[source + rowIndex * size + loopCounter];

        }

        for(loopCounter = 0; loopCounter < size * size; loopCounter++)
        {
            switch(extractColor(cells[target + loopCounter]))
            {
            case 0:
                cells[target + loopCounter] =
                    0 | cells[target + loopCounter] & 0xf0;
                break;

            case 1:
                cells[target + loopCounter] =
                    3 | cells[target + loopCounter] & 0xf0;
                break;

            case 2:
                cells[target + loopCounter] =
                    1 | cells[target + loopCounter] & 0xf0;
                break;

            case 3:
                cells[target + loopCounter] =
                    4 | cells[target + loopCounter] & 0xf0;
                break;

            case 4:
                cells[target + loopCounter] =
                    2 | cells[target + loopCounter] & 0xf0;
                break;
            }
        }

    }

    /**
     * Cells with color 5 in board match anything. The test isn't symmetric, so argument
     * order matters.
     */
    private static boolean boardsEqual(int cells[], int board, int other, int size)
    {
        for(loopCounter = 0; loopCounter < size * size; loopCounter++)
            if(!(extractColor(cells[board + loopCounter]) == extractColor(cells[other + loopCounter]) && extractGroup(cells[board + loopCounter]) == extractGroup(cells[other + loopCounter])) && extractColor(cells[board + loopCounter]) != 5)
                return false;

        return true;
    }

    /**
     * A cell packs its group into bits 4 to 7 and its color into bits 0 to 3, so group 2 with
     * color 3 is 0x23. Board methods index shuffleOrder by group, so groups must stay from 0 to 4.
     */
    public static int extractGroup(int cell)
    {
        return (cell & 0xf0) >> 4;
    }

    public static int extractColor(int cell)
    {
        return cell & 0xf;
    }

    private static int packCell(int group, int color)
    {
        return (group << 4) | color;
    }

    /**
     * Starts at a random cell and walks forward, wrapping at the end, past cells of color 5, then
     * raises that cell's color by one, wrapping 6 to 0. The walk needs a cell of another color to
     * end. levelData[113] and [114] serve as scratch.
     */
    private static void nudgeCell(int cells[], int board, int size)
    {
        for(levelData[113] = (random.nextInt() & 0xffff) % (size * size); extractColor(cells[board + levelData[113]]) == 5;)
        {
            levelData[113]++;
            if(levelData[113] >= size * size)
                levelData[113] = 0;
        }

        levelData[114] = extractColor(cells[board + levelData[113]]);
        if(++levelData[114] >= 6)
            levelData[114] = 0;
        cells[board + levelData[113]] = cells[board + levelData[113]] & 0xf0 | levelData[114];
    }

    /**
     * Exchanges two of the groups present. With fewer than two groups nothing changes. The rewrite
     * covers levelData[102] squared cells.
     */
    private static void swapColorsInBoard(int cells[], int board, int size)
    {
        for(loopCounter = 0; loopCounter < 5; loopCounter++)
            shuffleOrder[loopCounter] = -1;

        for(loopCounter = 0; loopCounter < size * size; loopCounter++)
            shuffleOrder[extractGroup(cells[board + loopCounter])] = extractGroup(cells[board + loopCounter]);

        swapSlot = 0;
        for(loopCounter = 0; loopCounter < 5; loopCounter++)
            if(shuffleOrder[loopCounter] != -1)
                swapSlot++;

        if(swapSlot > 1)
        {
            // Picks two different groups present in the board, swaps their entries in shuffleOrder
            // and relabels every cell through it. pickedPattern and swapSlot are overwritten here.
            do
                swapValue = (random.nextInt() & 0xffff) % 5;
            while(shuffleOrder[swapValue] == -1);
            do
                pickedPattern = (random.nextInt() & 0xffff) % 5;
            while(shuffleOrder[pickedPattern] == -1 || pickedPattern == swapValue);
            swapSlot = shuffleOrder[swapValue];
            shuffleOrder[swapValue] = shuffleOrder[pickedPattern];
            shuffleOrder[pickedPattern] = swapSlot;
            for(loopCounter = 0; loopCounter < levelData[102] * levelData[102]; loopCounter++)
                cells[board + loopCounter] =
                    packCell(shuffleOrder[extractGroup(cells[board + loopCounter])], extractColor(cells[board + loopCounter]));

        }
    }

    private static void applyRandomMutation(int cells[], int source, int target, int size)
    {
        // The kind is 0 to 3, so one of the four transforms always applies.
        scrambleBoard(cells, source, target, size, (random.nextInt() & 0xffff) % 4);
    }

    /**
     * Valid means board target differs from source and, unless other is -1, also from other.
     */
    private static boolean isValidBoard(int cells[], int source, int target, int other, int size)
    {
        boolean valid;
        if(valid = !boardsEqual(cells, source, target, size))
            if(other != -1)
                valid = !boardsEqual(cells, other, target, size);
        return valid;
    }

    /**
     * Draws a levelData[102]-wide square on a 6-pixel grid. The group picks the palette and the
     * color picks the frame.
     */
    public static void drawBoard(int cells[], int board, int x, int y)
    {
        for(loopCounter = 0; loopCounter < levelData[102] * levelData[102]; loopCounter++)
        {
            tertiarySprites[0].style = extractGroup(cells[board + loopCounter]);
            // For size 3, cell 4 is column 1, row 1, drawn at x + 6, y + 6.
            levelData[105] =
                x + (loopCounter % levelData[102]) * 6;
            levelData[106] =
                y + (loopCounter / levelData[102]) * 6;
            tertiarySprites[0].drawFrame(canvasGraphics, extractColor(cells[board + loopCounter]), levelData[105], levelData[106], 0, 0, 0);
        }

    }

    /**
     * Fills 8 slots at tiles[row..], where 12 marks an empty slot. levelData[10] distinct values
     * come from 0 to valueSpans[levelData[10]-3] - 1, so levelData[10] must be 3 to 8.
     */
    public static void setupPattern(int tiles[], int row)
    {
        for(loopIndex = 0; loopIndex < 8; loopIndex++)
            tiles[row + loopIndex] = 12;

        // Draws values until they are distinct among the first levelData[10] slots. The 12 fillers
        // can't collide, since picks stay below the largest span of 12, and each span is at least
        // its count, so the loop ends.
        for(loopIndex = 0; loopIndex < levelData[10]; loopIndex++)
        {
            do
            {
                matchFlag = 0;
                randomPick = (random.nextInt() & 0xffff) % valueSpans[levelData[10] - 3];
                for(scanIndex = 0; scanIndex < levelData[10]; scanIndex++)
                    if(tiles[row + scanIndex] == randomPick)
                        matchFlag = 1;

            } while(((matchFlag == 1)));
            tiles[row + loopIndex] =
                randomPick;
        }

        // Three values before level 10 are spread out. Values a, b, c become a _ c _ b _ _ _, then
        // take one of three layouts: as is, moved two slots right, or a _ _ _ b _ c _.
        if(levelData[10] == 3 && levelData[1] < 10)
        {
            tiles[row + 4] =
                tiles[row + 1];
            tiles[row + 1] =
                12;
            randomPick = (random.nextInt() & 0xffff) % 3;
            if(randomPick == 1)
            {
                for(loopIndex = 2; loopIndex >= 0; loopIndex--)
                {
                    tiles[row + loopIndex * 2 + randomPick * 2] =
                        tiles[row + loopIndex * 2];
                    tiles[row + loopIndex * 2] =
                        12;
                }

            } else
            if(randomPick == 2)
            {
                tiles[row + 6] =
                    tiles[row + 2];
                tiles[row + 2] =
                    12;
            }
        } else
        if(levelData[10] == 4 && levelData[1] < 31)
        {
            // Four values before level 31 become a _ c _ b _ d _, and half the time move one slot
            // right.
            tiles[row + 4] =
                tiles[row + 1];
            tiles[row + 1] =
                12;
            tiles[row + 6] =
                tiles[row + 3];
            tiles[row + 3] =
                12;
            randomPick = (random.nextInt() & 0xffff) % 2;
            if(randomPick != 0)
            {
                for(loopIndex = 3; loopIndex >= 0; loopIndex--)
                {
                    tiles[row + loopIndex * 2 + randomPick] =
                        tiles[row + loopIndex * 2];
                    tiles[row + loopIndex * 2] =
                        12;
                }

            }
        } else
        {
            // Otherwise the eight slots, blanks included, get eight swaps with random slots.
            for(loopIndex = 0; loopIndex < 8; loopIndex++)
            {
                randomPick = (random.nextInt() & 0xffff) % 8;
                scanIndex = tiles[row + randomPick];
                tiles[row + randomPick] =
                    tiles[row + loopIndex];
                tiles[row + loopIndex] =
                    scanIndex;
            }

        }
    }

    /**
     * Puts two shuffled copies of row into first and second. If they match, second is rebuilt from
     * row with one random slot stepped up. 12 wraps to 0, so an empty slot can become value 0, and
     * an 11 becomes empty.
     */
    public static void arrangePattern(int tiles[], int row, int first, int second)
    {
        shuffleBoardPairs(tiles, row, first);
        shuffleBoardPairs(tiles, row, second);
        if(boardsIdentical(tiles, first, second))
        {
            for(loopIndex = 0; loopIndex < 8; loopIndex++)
                tiles[second + loopIndex] =
                    tiles[row + loopIndex];

            randomPick = (random.nextInt() & 0xffff) % 8;
            tiles[second + randomPick]++;
            if(tiles[second + randomPick] > 12)
                tiles[second + randomPick] =
                    0;
        }
    }

    private static boolean boardsIdentical(int tiles[], int first, int second)
    {
        for(loopIndex = 0; loopIndex < 8; loopIndex++)
            if(tiles[first + loopIndex] != tiles[second + loopIndex])
                return false;

        return true;
    }

    /**
     * Copies source into target and makes levelData[32] swaps of non-empty tiles, chosen by their
     * rank among non-empty slots. usedPairs holds 4 ints written at swaps and swaps + 1, so
     * levelData[32] must be at most 3. levelData[10] needs at least 2 for the distinct pick to end.
     */
    private static void shuffleBoardPairs(int tiles[], int source, int target)
    {
        for(loopIndex = 0; loopIndex < 8; loopIndex++)
            tiles[target + loopIndex] =
                tiles[source + loopIndex];

        int swaps = 0;
        int usedPairs[] = new int[4];
        while(swaps < levelData[32])
        {
            boolean fresh = false;
            while(!fresh)
            {
                fresh = true;
                // matchFlag starts at -1 and counts the non-empty slots in the scan below, so rank
                // 0 is the first slot that isn't 12.
                matchFlag = -1;
                randomPick = (random.nextInt() & 0xffff) % levelData[10];
                do
                    scanIndex = (random.nextInt() & 0xffff) % levelData[10];
                while(scanIndex == randomPick);
                if(swaps != 0)
                {
                    // A pick is rejected when it equals, in either order, the two ints stored at
                    // pair and pair + 1 for some earlier pair.
                    for(int pair = 0; pair < swaps; pair++)
                        if((usedPairs[pair + 0] == randomPick || usedPairs[pair + 0] == scanIndex) && (usedPairs[pair + 1] == randomPick || usedPairs[pair + 1] == scanIndex))
                            fresh = false;

                }
            }
            usedPairs[swaps + 0] =
                randomPick;
            usedPairs[swaps + 1] =
                scanIndex;
            swaps++;
            // Turns the ranks into slot indexes: for tiles 12, a, 12, c, rank 0 is slot 1 and rank
            // 1 is slot 3.
            for(loopIndex = 0; loopIndex < 8; loopIndex++)
                if(tiles[target + loopIndex] != 12)
                {
                    matchFlag++;
                    if(randomPick == matchFlag)
                        swapFrom = loopIndex;
                    if(scanIndex == matchFlag)
                        swapTo = loopIndex;
                }

            swapTemp = tiles[target + swapFrom];
            tiles[target + swapFrom] = tiles[target + swapTo];
            tiles[target + swapTo] = swapTemp;
        }
    }

    /**
     * Draws the row at y, highlighted when y equals levelData[30]. shift rotates the columns: slot
     * s shows in column s + 8 - shift when s < shift, else s - shift. Column c is drawn at
     * x + (7-c)*13. For shift = 2, slot 0 goes to column 6 at x + 13.
     */
    public static void drawTileRow(int x, int y, int tiles[], int row, int shift)
    {
        if(y == levelData[30])
        {
            canvasGraphics.setColor(0xe2723f);
            tertiarySprites[0].style = 1;
        } else
        {
            canvasGraphics.setColor(0x384741);
            tertiarySprites[0].style = 0;
        }
        canvasGraphics.drawLine(x - 13, y, x, y);
        for(loopIndex = 7; loopIndex >= 0; loopIndex--)
        {
            scanIndex = loopIndex < shift ? loopIndex + (8 - shift) : loopIndex - shift;
            // A value draws as frame 98 plus the value, and an empty slot draws as a 12-pixel line
            // in its column.
            if(tiles[row + loopIndex] != 12)
                tertiarySprites[0].drawFrame(canvasGraphics, 98 + tiles[row + loopIndex], x + (7 - scanIndex) * 13, y, 0, 0, 0);
            else
                canvasGraphics.drawLine(x + (7 - scanIndex) * 13, y, (x + (8 - scanIndex) * 13) - 1, y);
        }

    }

    /**
     * Sets the icons that drawPendingKeys shows: -1 to -4 pick frames 0 to 3, while -5 or any
     * value of 0 or more draws none. pressKind is cleared too.
     */
    public static void setPendingKeys(int left, int right)
    {
        pendingKeyLeft = left;
        pendingKeyRight = right;
        pressKind = 0;
    }

    private static int currentPress()
    {
        return pressKind;
    }

    /**
     * Bit 0x1000 (key code ±7) sets pressKind 1 and bit 0x2000 (±6) sets 2. A call without either
     * sets pressKind back to 0, so it reflects only the latest call.
     */
    public static boolean checkAcceptPressed()
    {
        boolean accepted = false;
        if((keysPressed | keysHeld) != 0)
            if((keysPressed & 0x1000) != 0)
            {
                accepted = true;
                pressKind = 1;
            } else
            if((keysPressed & 0x2000) != 0)
            {
                accepted = true;
                pressKind = 2;
            }
        if(!accepted)
            pressKind = 0;
        return accepted;
    }

    /**
     * pendingKeyLeft draws at x 120 and pendingKeyRight at x 0, both at y 152 with frame -value -
     * 1.
     */
    public static void drawPendingKeys()
    {
        imageSprites[1].style = 1;
        if(pendingKeyLeft < 0 && pendingKeyLeft > -5)
            imageSprites[6].drawFrame(canvasGraphics, -pendingKeyLeft - 1, 120, 152, 0, 0, 0);
        if(pendingKeyRight >= 0)
            return;
        if(pendingKeyRight > -5)
            imageSprites[6].drawFrame(canvasGraphics, -pendingKeyRight - 1, 0, 152, 0, 0, 0);
    }

    /**
     * selection -1 starts at the middle, so count = 5 gives 2. axis = 0 uses the left and right
     * keys, axis = 1 the up and down keys. Adding count before the modulo wraps -1 to count - 1.
     */
    public static boolean updateSelection(int axis, int count)
    {
        if(selection == -1)
            selection = (count - 1) / 2;
        if((keysPressed | keysHeld) != 0)
        {
            if(axis == 0 && (keysPressed & 0x8010) != 0 || axis == 1 && (keysPressed & 0x4004) != 0)
                selection--;
            else
            if(axis == 0 && (keysPressed & 0x10040) != 0 || axis == 1 && (keysPressed & 0x20100) != 0)
                selection++;
            selection = (selection + count) % count;
            // Track 12 plays for a key that neither moves along the axis nor selects, while more
            // than 15 seconds remain and pressKind is 0. The method always returns false.
            if(timeLimit - elapsedMs / 1000 > 15 && (keysPressed & 0x40020) == 0 && currentPress() == 0)
                if((axis == 0 && (keysPressed & 0x8010) == 0 && (keysPressed & 0x10040) == 0) || (axis == 1 && (keysPressed & 0x4004) == 0 && (keysPressed & 0x20100) == 0))
                    playTrack(12);
        }
        return false;
    }

    /**
     * The answer is right when the current selection equals answer, and updateBalance then scores
     * it.
     */
    public static boolean selectIndex(int answer)
    {
        boolean correct;
        updateBalance(correct = selection == answer);
        return correct;
    }

    /**
     * Fills the area and draws a border one pixel inside it. drawRect spans width + 1 pixels,
     * hence width - 3.
     */
    public static void drawButton(int x, int y, int width, int height)
    {
        canvasGraphics.setColor(0xeeffff);
        canvasGraphics.fillRect(x, y, width, height);
        canvasGraphics.setColor(0x33cccc);
        canvasGraphics.drawRect(x + 1, y + 1, width - 3, height - 3);
    }

    /**
     * Counts countdown down by the frame time and fires at most one stage per call: track 3 at
     * 4000, 3000 and 2000 ms left, track 4 at 1000, and at 0 it unpauses the round timer and
     * returns true.
     */
    public static boolean updateCountdown()
    {
        countdown -= frameDelta;
        if(countdown <= 4000 && countdownStage == 0)
        {
            stopTrack();
            playTrack(3);
            countdownStage = 1;
        } else
        if(countdown <= 3000 && countdownStage == 1)
        {
            stopTrack();
            playTrack(3);
            countdownStage = 2;
        } else
        if(countdown <= 2000 && countdownStage == 2)
        {
            stopTrack();
            playTrack(3);
            countdownStage = 3;
        } else
        if(countdown <= 1000 && countdownStage == 3)
        {
            playTrack(4);
            countdownStage = 4;
        } else
        if(countdown <= 0)
        {
            countdown = 0;
            countdownStage = 0;
            timerPaused = false;
            return true;
        }
        return false;
    }

    /**
     * Sets transitioning and waits until 1000 ms pass or any key is down, then clears it and
     * returns true.
     */
    public static boolean updateWait()
    {
        transitioning = true;
        fadeTimer += frameDelta;
        if(fadeTimer < 1000 && (keysPressed | keysHeld) == 0)
        {
            return false;
        } else
        {
            fadeTimer = 0;
            transitioning = false;
            return true;
        }
    }

    public static void drawCounter(int remaining)
    {
        canvasGraphics.setClip(0, 0, 128, 160);
        canvasGraphics.setColor(0xffffff);
        canvasGraphics.fillRect(40, 58, 48, 44);
        canvasGraphics.setColor(0);
        canvasGraphics.drawRect(40, 58, 47, 43);
        // remaining is in ms. 1000 or less shows string 72, otherwise whole seconds, so 2500 shows 2.
        if(remaining <= 1000)
        {
            imageSprites[2].style = 2;
            imageSprites[2].drawText(canvasGraphics, strings[72], 64, 80, 3);
            imageSprites[1].style = 1;
        } else
        {
            imageSprites[1].style = 1;
            imageSprites[1].drawNumber(canvasGraphics, remaining / 1000, 64, 80, 3);
        }
        if(eventQueue[queueHead] == 23)
        {
            imageSprites[1].style = 1;
            imageSprites[1].drawText(canvasGraphics, strings[171], 64, 18, 1);
        }
    }

    /**
     * Advances the fade on each call. Any key resets it, shows only the icon at x 0 with frame 0,
     * and returns true.
     */
    public static boolean handleBack()
    {
        updateFade();
        if((keysPressed | keysHeld) != 0)
        {
            resetFade();
            setPendingKeys(-5, -1);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * gameType 0 shows the intro popup, scrolling every third frame; when drawPopup reports the
     * end, menuScroll goes back to 0 and the call returns. Other types show string menuTextId in a
     * box that scrolls each frame and, unless flag is set, also draw the fade and a blinking
     * prompt.
     */
    public static void updateMenu(boolean flag)
    {
        if(gameType == 0)
        {
            if(!drawPopup(menuScroll))
            {
                menuScroll = 0;
                return;
            }
            // The popup text advances every third frame. menuScroll goes back to 0 once all of it
            // has been shown.
            if(frameCounter % 3 == 0)
                menuScroll++;
        } else
        {
            drawButton(8, 30, 112, 77);
            imageSprites[1].style = 1;
            SpriteFont.wrapText = false;
            if(imageSprites[1].drawTextBox(canvasGraphics, strings[menuTextId], 64, 68, 105, 70, menuScroll, true) > 0)
                menuScroll++;
            else
                menuScroll = 0;
            if(!flag)
            {
                drawFade();
                imageSprites[1].style = 1;
                drawBlinkingText(imageSprites[1], 64, 123, 33);
            }
        }
    }

    /**
     * Reads blocks in order from readOffset. The first five, 60 bytes and 54 shorts or 168 bytes
     * in all, advance readOffset without being stored. Then come 20 lookup bytes, 124 patterns
     * each led by a length byte, 8 lookupIndex bytes and 20 level codes.
     */
    private static void parseData(byte data[])
    {
        readBytes(data, 9);
        readBytes(data, 30);
        readBytes(data, 21);
        readShorts(data, 47);
        readShorts(data, 7);
        lookupBytes = readBytes(data, 20);
        boardCells = new byte[124][];
        for(int i = 0; i < 124; i++)
        {
            int length = data[readOffset++];
            boardCells[i] = readBytes(data, length);
        }

        lookupIndex = readBytes(data, 8);
        levelCodes = readShorts(data, 20);
    }

    private static byte[] readBytes(byte data[], int count)
    {
        byte result[] = new byte[count];
        System.arraycopy(data, readOffset, result, 0, count);
        readOffset += count;
        return result;
    }

    private static short[] readShorts(byte data[], int count)
    {
        short result[] = new short[count];
        for(int index = 0; index < result.length; index++)
            result[index] = readShort(data, index * 2 + readOffset);

        readOffset += count * 2;
        return result;
    }

    /**
     * Big-endian: bytes 0x01 0x02 give 258.
     */
    private static short readShort(byte data[], int offset)
    {
        return (short)((data[offset] & 0xff) << 8 | data[offset + 1] & 0xff);
    }

    public static void startLevel(int quickState, int introState)
    {
        int leftKey;
        int rightKey;
        // With saveData[443] at 1 the next scene is quickState. Otherwise it is introState, with
        // text 237 + 2n for n from 0 to 22.
        if(saveData[443] == 1)
        {
            nextState = quickState;
            leftKey = -5;
            rightKey = -1;
        } else
        {
            nextState = introState;
            menuTextId = 237 + (randomRange(0, 22) << 1);
            menuScroll = 0;
            // Other game types also start the fade scene with string 221.
            if(gameType != 0)
                startScene(0, strings[221]);
            leftKey = -5;
            rightKey = -5;
        }
        setPendingKeys(leftKey, rightKey);
    }

    /**
     * Draws levelData[53] slot frames around the point levelData[54], levelData[55]. With three
     * slots the x offsets are -7, -14 and 0 and the first slot sits 11 pixels higher; with two
     * slots they are -14 and 0. With shift 6, slot 1 reads bits 3 to 5 of levelData[46].
     */
    public static void drawSlots(int shift)
    {
        for(int slot = 0; slot < levelData[53]; slot++)
        {
            if(slot == 0 && levelData[53] != 2)
                levelData[51] =
                    levelData[54] - 7;
            else
            if(levelData[53] - slot == 1)
                levelData[51] =
                    levelData[54];
            else
                levelData[51] =
                    levelData[54] - 14;
            if(slot == 0 && levelData[53] == 3)
                levelData[52] =
                    levelData[55] - 22;
            else
                levelData[52] =
                    levelData[55] - 11;
            // Each 3-bit field of levelData[46] from 1 to 7 picks levelData[12..18].
            tertiarySprites[0].drawFrame(canvasGraphics, levelData[12 + ((levelData[46] >> shift - 3 * slot) & 7) - 1] + levelData[1] * 4, levelData[51], levelData[52], 0, 0, 0);
        }

    }

    /**
     * Returns a value from min to max inclusive; the mask drops the sign bit so the remainder
     * can't be negative. randomRange(217, 220) gives one of four strings.
     */
    public static int randomRange(int min, int max)
    {
        return ((random.nextInt() & 0x7fffffff) % ((max - min) + 1)) + min;
    }

    /**
     * Clears save bytes 21 to 487, keeping 0 to 20, then stores 585 at 441 as a little-endian
     * short: 0x49, then 0x02.
     */
    public static void resetSaveData(boolean flag)
    {
        for(int i = 21; i < 488; i++)
            saveData[i] = 0;

        setSaveShort(441, 585);
    }

    public static void setSaveByte(int offset, int value)
    {
        saveData[offset] = (byte)value;
    }

    public static byte getSaveByte(int offset)
    {
        return saveData[offset];
    }

    private static void setSaveShort(int offset, int value)
    {
        saveData[offset] = (byte)(value & 0xff);
        saveData[offset + 1] = (byte)(value >> 8 & 0xff);
    }

    /**
     * Little-endian, matching setSaveShort, so bytes 0x49 and 0x02 read back as 585.
     */
    public static short getSaveShort(int offset)
    {
        return (short)((saveData[offset] & 0xff) + ((saveData[offset + 1] & 0xff) << 8));
    }

    /**
     * Four little-endian bytes; the top byte decides the sign.
     */
    public static int getSaveInt(int offset)
    {
        return (saveData[offset] & 0xff)
            + ((saveData[offset + 1] & 0xff) << 8)
            + ((saveData[offset + 2] & 0xff) << 16)
            + ((saveData[offset + 3] & 0xff) << 24);
    }

    public static boolean passThrough(boolean flag)
    {
        if(!flag)
            return false;
        return true;
    }

    /**
     * The int from JukeboxCanvas.getCredits is narrowed to a byte, and run clamps a negative
     * result to 0.
     */
    private static byte readBatteryLevel()
    {
        return (byte)JukeboxCanvas.getCredits();
    }

    private static void flushSound()
    {
        JukeboxCanvas.saveSelectedCredits();
    }

    // Builds a Player for every loaded sound; data starting with "RIFF" is
    // treated as WAV, anything else as MIDI.
    private static void loadTracks() {
        // trackBusy is set before the soundDisabled check, so a build skipped now stays flagged,
        // and playTrack runs it on its next call.
        trackBusy = true;
        if (soundDisabled) return;
        releaseTracks();
        tracks = new Player[trackCount];
        // An exception stops the loop and leaves the later Players null, which playTrack checks
        // for.
        try {
            for (int i = 0; i < trackCount; i++) {
                byte[] data = (byte[]) trackData[i];
                if (data[0] == 0x52 && data[1] == 0x49 && data[2] == 0x46 && data[3] == 0x46) {
                    tracks[i] = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
                } else {
                    tracks[i] = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
                }
                // Realizing here leaves only prefetch and start for the playback thread.
                tracks[i].realize();
            }
        } catch (Exception ex) {
        }
        trackBusy = false;
        trackData = null;
        System.gc();
    }

    private static void pauseTrack()
    {
        if (soundDisabled) return;
        // Only a playing track (STARTED) is paused. trackPaused records this for resumeTrack.
        if (!soundOn || currentTrack < 0 || tracks[currentTrack] == null || tracks[currentTrack].getState() != Player.STARTED) {
            return;
        }
        try {
            tracks[currentTrack].stop();
            trackPaused = true;
        } catch (Exception ex) {
        }
    }

    /**
     * Starts the Player again only if pauseTrack stopped it.
     */
    private static void resumeTrack()
    {
        if (soundDisabled) return;
        if (!trackPaused || !soundOn || currentTrack < 0 || tracks[currentTrack] == null) {
            return;
        }
        try {
            tracks[currentTrack].start();
            trackPaused = false;
        } catch (Exception ex) {
        }
    }

    static void playTrack(int track)
    {
        // Nothing plays while Screens.inGameMenuOpen is set. updateNavigation clears that flag for a
        // moment to get its sounds through.
        if (track < 0 || !soundOn || Screens.inGameMenuOpen || soundDisabled) return;
        // A build that loadTracks put off runs first.
        if (trackBusy) loadTracks();
        // A started track (Player.STARTED) with a higher trackPriority isn't
        // interrupted. trackPriority needs one entry per track.
        if (currentTrack >= 0 && tracks[currentTrack].getState() == Player.STARTED && trackPriority[track] < trackPriority[currentTrack]) return;
        // A missing Player, or the same track already playing, leaves things as they are.
        if (tracks[track] == null || tracks[track].getState() == Player.STARTED) return;
        if (currentTrack >= 0) stopTrack();
        // currentTrack is set before the thread starts, because the thread reads it through
        // getCurrentTrack.
        currentTrack = track;
        try {
            Thread.sleep(10L);

            // Prefetch and start on a separate thread; gives up if either
            // step takes longer than 700 ms. soundDisabled is set before that thread starts and
            // stays true while the Player prefetches and starts. Meanwhile every other sound
            // method returns at once and doesn't touch a Player from another thread.
            setSoundDisabled(true);
            new Thread() {
                public final void run() {
                    try {
                        long start = System.currentTimeMillis();
                        getTracks()[getCurrentTrack()].prefetch();
                        if (System.currentTimeMillis() - start > 700L) { setSoundDisabled(false); return; }
                        long start2 = System.currentTimeMillis();
                        getTracks()[getCurrentTrack()].start();
                        if (System.currentTimeMillis() - start2 > 700L) getTracks()[getCurrentTrack()].stop();
                        setSoundDisabled(false);
                    } catch (Exception ex) {
                        setSoundDisabled(false);
                    }
                }
            }.start();
        } catch (Exception ex) {
        }
    }

    /**
     * Exceptions from the checks or from the Player calls are swallowed.
     */
    static void stopTrack()
    {
        if (soundDisabled) return;
        try {
            if (tracks[currentTrack] == null || currentTrack < 0) {
                return;
            }
            // After stop, the Player goes back to PREFETCHED, and deallocate then frees its
            // media resources.
            if (tracks[currentTrack].getState() == Player.STARTED) {
                tracks[currentTrack].stop();
            }
            if (tracks[currentTrack].getState() == Player.PREFETCHED) {
                tracks[currentTrack].deallocate();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * currentTrack is cleared before the soundDisabled check, so it is -1 either way. Each Player
     * call sits in its own try, so one that fails doesn't skip the close.
     */
    private static void releaseTracks()
    {
        currentTrack = -1;
        if (soundDisabled) return;
        if (tracks == null) {
            return;
        }
        for (int i = 0; i < tracks.length; i++) {
            try {
                tracks[i].stop();
                tracks[i].deallocate();
            } catch (Exception ex) {
            }
            try {
                tracks[i].deallocate();
            } catch (Exception exception) {
            }
            try {
                tracks[i].close();
            } catch (Exception exception1) {
            }
            tracks[i] = null;
        }

        tracks = null;
        System.gc();
    }

    /**
     * Runs at shutdown from run. It ignores soundDisabled and stops and closes every Player that
     * exists.
     */
    private static void closeTracks()
    {
        if (tracks == null) return;
        for (int i = 0; i < tracks.length; i++) {
            if (tracks[i] != null) {
                try {
                    tracks[i].stop();
                    tracks[i].close();
                } catch (Exception exception) {
                }
                tracks[i] = null;
            }
        }

    }

    /**
     * Resets the menu choices to their start values and fills the queue with -1. needsInit makes
     * paintFrame run phase 0 for the first state. passThrough(false) returns false, so the save
     * data is reset here, and pushEvent(3, true) queues 1, 0 and then 3.
     */
    private static void initState()
    {
        gameType = -1;
        lastChoice = -1;
        stage = -1;
        selectedSlot = 5;
        Screens.loadedSlot = 5;
        queueHead = queueTail = queueCount = 0;
        popPending = false;
        needsInit = true;
        eventQueue = new int[32];
        for(int i = 0; i < 32; i++)
            eventQueue[i] = -1;

        frameStartTime = System.currentTimeMillis();
        frameCounter = 0;
        bonusCount = 0;
        if(!passThrough(false))
            resetSaveData(true);
        pushEvent(3, true);
    }

    /**
     * Takes the keys pressed since the last frame. A key held for more than four frames is
     * reported in keysHeld on every later frame, and a release sets lastKey to -1 so the count
     * restarts: holding a key for six frames gives keysHeld on frames 5 and 6.
     */
    private static void pollKeys(int pressed)
    {
        keysPressed = pressed;
        int held = 0;
        if(lastKey != -1)
        {
            repeatCount++;
            if(repeatCount > 4)
                held = lastKey;
        } else
        {
            repeatCount = 0;
            held = 0;
        }
        keysHeld = held;
    }

    /**
     * Pushes state at the tail. Every state other than 0 and 1 is preceded by entries 1 and 0,
     * so one call uses three slots. Returns false when the ring is full. Entries pushed before the
     * failure stay queued.
     */
    public static boolean pushEvent(int state, boolean withMarkers)
    {
        if(state != 0 && state != 1 && withMarkers)
        {
            if(!pushEvent(1, true))
                return false;
            if(!pushEvent(0, true))
                return false;
        }
        // The ring counts as full when the tail sits just behind the head, so it holds at most 31
        // entries.
        if(((queueTail + 1) & 31) == queueHead)
            return false;
        eventQueue[queueTail] = state;
        queueTail = (queueTail + 1) & 31;
        queueCount++;
        return true;
    }

    /**
     * Writes state into the slot just before the head. On the next frame paintFrame steps the head
     * back onto it and runs its phase 0.
     */
    public static boolean queueEventFirst(int state)
    {
        if(((queueTail + 1) & 31) == queueHead)
            return false;
        backPending = true;
        eventQueue[(queueHead + 32 - 1) % 32] = state;
        queueCount++;
        return true;
    }

    /**
     * Ends the head state at the end of this frame, as popPending alone would, but skipPending
     * makes paintFrame clear the slot to -1 and leave out phase 0 for the next state.
     */
    public static void requestPop()
    {
        popPending = true;
        skipPending = true;
    }

    /**
     * Keeps only the head entry: the tail moves just past it and the count becomes 1.
     */
    public static void resetQueue()
    {
        queueTail = (queueHead + 1) % 32;
        queueCount = 1;
    }

    /**
     * Scans the entries after the head, skipping the markers 0 and 1, and returns the first other
     * state, or -1. For the queue 3, 1, 0, 5 with 3 at the head it returns 5.
     */
    public static int peekEvent()
    {

        if (queueHead != queueTail) {
            for (int i = queueHead; ((i + 1) & 31) != queueTail; i = (i + 1) & 31) {
                if (eventQueue[(i + 1) & 31] != 0 && eventQueue[(i + 1) & 31] != 1) {
                    return eventQueue[(i + 1) & 31];
                }
            }

        }
        return -1;
    }

    /**
     * A nonempty queue also sets popPending, so calling this ends the head state at the end of the
     * frame.
     */
    public static boolean hasEvents()
    {
        if(queueHead != queueTail)
        {
            popPending = true;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * phase is passed on to the handler: 0 on entry, 1 and 2 every frame, 3 on leaving, and 6
     * from showNotify. States 7, 12, 13, 19, 20, 21, 22, 23 and 24 have no handler and do nothing.
     */
    public static void dispatchEvent(int phase)
    {
        if(eventQueue[queueHead] == 0)
        {
            Screens.loadScreen(phase);
            return;
        }
        if(eventQueue[queueHead] == 1)
        {
            Screens.releaseScreen(phase);
            return;
        }
        if(eventQueue[queueHead] == 2)
        {
            Screens.startupScreen(phase);
            return;
        }
        if(eventQueue[queueHead] == 3)
        {
            Screens.splashScreen(phase);
            return;
        }
        if(eventQueue[queueHead] == 4)
        {
            Screens.titleScreen(phase);
            return;
        }
        if(eventQueue[queueHead] == 5)
        {
            Screens.mainMenu(phase);
            return;
        }
        if(eventQueue[queueHead] == 26)
        {
            Screens.inGameMenu(phase);
            return;
        }
        if(eventQueue[queueHead] == 6)
        {
            Screens.timedTestScreen(phase);
            return;
        }
        if(eventQueue[queueHead] == 7)
            return;
        if(eventQueue[queueHead] == 10)
        {
            Screens.aboutScreen(phase);
            return;
        }
        if(eventQueue[queueHead] == 11)
        {
            Screens.optionsMenu(phase);
            return;
        }
        if(eventQueue[queueHead] == 12)
            return;
        if(eventQueue[queueHead] == 13)
            return;
        if(eventQueue[queueHead] == 19)
            return;
        if(eventQueue[queueHead] == 16)
        {
            PuzzleScreens.runPatternLevel(phase);
            return;
        }
        if(eventQueue[queueHead] == 24)
            return;
        if(eventQueue[queueHead] == 22)
            return;
        if(eventQueue[queueHead] == 18)
        {
            PuzzleScreens.runMathLevel(phase);
            return;
        }
        if(eventQueue[queueHead] == 14)
        {
            PuzzleScreens.runSequenceLevel(phase);
            return;
        }
        if(eventQueue[queueHead] == 23)
            return;
        if(eventQueue[queueHead] == 25)
        {
            PuzzleScreens.runMemoryLevel(phase);
            return;
        }
        if(eventQueue[queueHead] == 15)
        {
            PuzzleScreens.runRouteLevel(phase);
            return;
        }
        if(eventQueue[queueHead] == 20)
            return;
        if(eventQueue[queueHead] == 17)
        {
            PuzzleScreens.runGridLevel(phase);
            return;
        }
        if(eventQueue[queueHead] == 21)
            return;
        if(eventQueue[queueHead] == 9)
        {
            Screens.helpScreen(phase);
            return;
        }
        if(eventQueue[queueHead] == 8)
        {
            Screens.recordsScreen(phase);
            return;
        }
        if(eventQueue[queueHead] == 27)
        {
            Screens.confirmScreen(phase);
            return;
        }
        // 50 is the last value tested; any other number reaches no handler.
        if(eventQueue[queueHead] == 50)
            Screens.questionScreen(phase);
    }

    // Runs one frame of the state at the head of the event queue.
    private static void paintFrame(Graphics graphics)
    {
        if(scene == null)
            scene = new Screens();
        if(overlay == null)
            overlay = new PuzzleScreens();
        // While bit 1 of stateFlags is set, the frame does nothing.
        if((stateFlags & 2) != 0)
            return;
        canvasGraphics = graphics;
        // Keys gathered by keyPressed since the last frame become this frame's keysPressed, and
        // the gathered sets are cleared.
        pollKeys(keysDown);
        keysUp = 0;
        keysDown = 0;
        // Phase 0 runs once for a new head state, and phases 1 and 2 then run on every frame.
        if(needsInit)
        {
            dispatchEvent(0);
            SpriteFont.wrapText = false;
            needsInit = false;
        }
        dispatchEvent(1);
        dispatchEvent(2);
        // A slot written by queueEventFirst becomes the head here, and its phase 0 runs on the
        // next frame.
        if(backPending)
        {
            backPending = false;
            queueHead = (queueHead + 32 - 1) % 32;
            needsInit = true;
        }
        // Leaving runs phase 3 for the old head, then advances the head unless the queue is empty.
        // needsInit makes the new head start with phase 0 on the next frame, unless requestPop
        // asked to skip it.
        if(popPending)
        {
            dispatchEvent(3);
            popPending = false;
            if(!skipPending)
                needsInit = true;
            else
                eventQueue[queueHead] = -1;
            skipPending = false;
            if(queueHead != queueTail)
            {
                queueHead = (queueHead + 1) % 32;
                queueCount--;
            }
        }
        frameCounter++;
    }

    // Blinks the text at a 400 ms rate.
    private static void drawBlinkingText(SpriteFont font, int x, int y, int anchor)
    {
        if(System.currentTimeMillis() % 800L > 400L)
            font.drawText(canvasGraphics, strings[152], x, y, anchor);
    }

    /**
     * super(false) keeps key events flowing to keyPressed and keyReleased. The screen is cleared
     * to black and flushed through StageOne.gameScreen when set, full screen is switched on, and
     * initState sets up the queue.
     */
    public GameScreen()
    {
        super(false);
        Graphics graphics;
        (graphics = getGraphics()).setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        if(StageOne.gameScreen != null)
            StageOne.gameScreen.flushGraphics();
        setFullScreenMode(true);
        initState();
        System.gc();
    }

    /**
     * Loads /lock.png on first use and draws it at i, j. k takes Graphics anchor bits: HCENTER (1)
     * and RIGHT (8) move it left, VCENTER (2) and BOTTOM (0x20) move it up, and the image is then
     * drawn with anchor 0. A failure leaves lockImage null, so the next call tries again.
     */
    static void drawLock(Graphics graphics, int i, int j, int k)
    {
        try
        {
            if(lockImage == null)
                lockImage = Image.createImage("/lock.png");
            if((k & 1) != 0)
                i -= lockImage.getWidth() >> 1;
            if((k & 8) != 0)
                i -= lockImage.getWidth();
            if((k & 2) != 0)
                j -= lockImage.getHeight() >> 1;
            if((k & 0x20) != 0)
                j -= lockImage.getHeight();
            if(lockImage != null)
                graphics.drawImage(lockImage, i, j, 0);
        }
        catch(Exception _ex)
        {
            lockImage = null;
        }
    }

    /**
     * Category/offset/size tables for every resource blob bundled with the game.
     * These describe where each {@link #loadResource(int, boolean)} call pulls its bytes from.
     */

    private static final int resourceFile(int index)
    {
        // Indices with the same category number share the file named by resourceFileName.
        // loadResource closes its stream when the category changes.
        switch(index)
        {
        case 0:
            return 0;

        case 1:
            return 1;

        case 2:
            return 1;

        case 3:
            return 1;

        case 4:
            return 1;

        case 5:
            return 1;

        case 6:
            return 1;

        case 7:
            return 1;

        case 8:
            return 1;

        case 9:
            return 1;

        case 10:
            return 1;

        case 11:
            return 1;

        case 12:
            return 2;

        case 13:
            return 2;

        case 14:
            return 2;

        case 15:
            return 3;

        case 16:
            return 3;

        case 17:
            return 3;

        case 18:
            return 3;

        case 19:
            return 3;

        case 20:
            return 3;

        case 21:
            return 3;

        case 22:
            return 4;

        case 23:
            return 5;

        case 24:
            return 6;

        case 25:
            return 6;

        case 26:
            return 7;

        case 27:
            return 7;

        case 28:
            return 8;

        case 29:
            return 9;

        case 30:
            return 10;

        case 31:
            return 11;

        case 32:
            return 12;

        case 33:
            return 13;

        case 34:
            return 14;

        case 35:
            return 15;

        case 36:
            return 16;

        case 37:
            return 16;

        case 38:
            return 17;

        case 39:
            return 18;

        case 40:
            return 19;

        case 41:
            return 19;

        case 42:
            return 19;

        case 43:
            return 19;

        case 44:
            return 19;

        case 45:
            return 19;

        case 46:
            return 19;

        case 47:
            return 19;

        case 48:
            return 19;

        case 49:
            return 19;

        case 50:
            return 19;

        case 51:
            return 19;

        case 52:
            return 19;

        case 53:
            return 19;

        case 54:
            return 19;

        case 55:
            return 19;

        case 56:
            return 19;

        case 57:
            return 19;

        case 58:
            return 19;

        case 59:
            return 19;

        case 60:
            return 19;

        case 61:
            return 19;

        case 62:
            return 19;

        case 63:
            return 19;
        }
        // Ids outside 0 to 63 give -1.
        return -1;
    }

    private static final String resourceFileName(int index)
    {
        switch(index)
        {
        case 0:
            return "SPRITES_GAMELOFT";

        case 1:
            return "SPRITES_COMMON";

        case 2:
            return "SPRITES_COMMON";

        case 3:
            return "SPRITES_COMMON";

        case 4:
            return "SPRITES_COMMON";

        case 5:
            return "SPRITES_COMMON";

        case 6:
            return "SPRITES_COMMON";

        case 7:
            return "SPRITES_COMMON";

        case 8:
            return "SPRITES_COMMON";

        case 9:
            return "SPRITES_COMMON";

        case 10:
            return "SPRITES_COMMON";

        case 11:
            return "SPRITES_COMMON";

        case 12:
            return "SPRITES_BG";

        case 13:
            return "SPRITES_BG";

        case 14:
            return "SPRITES_BG";

        case 15:
            return "SPRITES_MENU";

        case 16:
            return "SPRITES_MENU";

        case 17:
            return "SPRITES_MENU";

        case 18:
            return "SPRITES_MENU";

        case 19:
            return "SPRITES_MENU";

        case 20:
            return "SPRITES_MENU";

        case 21:
            return "SPRITES_MENU";

        case 22:
            return "SPRITES_CLOCK";

        case 23:
            return "SPRITES_TILES";

        case 24:
            return "SPRITES_LEASTGREATEST";

        case 25:
            return "SPRITES_LEASTGREATEST";

        case 26:
            return "SPRITES_HOCUSPOCUS";

        case 27:
            return "SPRITES_HOCUSPOCUS";

        case 28:
            return "SPRITES_BALANCE";

        case 29:
            return "SPRITES_TRAVELLING";

        case 30:
            return "SPRITES_MYSTERY";

        case 31:
            return "SPRITES_SHAPE_REFLECTION";

        case 32:
            return "SPRITES_ORDER";

        case 33:
            return "SPRITES_PRINT_PRESS";

        case 34:
            return "STRINGS";

        case 35:
            return "SPRITES_INTRO";

        case 36:
            return "SPRITES_GRADE";

        case 37:
            return "SPRITES_GRADE";

        case 38:
            return "BALANCEDB";

        case 39:
            return "COMMON_DATA";

        case 40:
            return "COMMON_GAMESOUNDS";

        case 41:
            return "COMMON_GAMESOUNDS";

        case 42:
            return "COMMON_GAMESOUNDS";

        case 43:
            return "COMMON_GAMESOUNDS";

        case 44:
            return "COMMON_GAMESOUNDS";

        case 45:
            return "COMMON_GAMESOUNDS";

        case 46:
            return "COMMON_GAMESOUNDS";

        case 47:
            return "COMMON_GAMESOUNDS";

        case 48:
            return "COMMON_GAMESOUNDS";

        case 49:
            return "COMMON_GAMESOUNDS";

        case 50:
            return "COMMON_GAMESOUNDS";

        case 51:
            return "COMMON_GAMESOUNDS";

        case 52:
            return "COMMON_GAMESOUNDS";

        case 53:
            return "COMMON_GAMESOUNDS";

        case 54:
            return "COMMON_GAMESOUNDS";

        case 55:
            return "COMMON_GAMESOUNDS";

        case 56:
            return "COMMON_GAMESOUNDS";

        case 57:
            return "COMMON_GAMESOUNDS";

        case 58:
            return "COMMON_GAMESOUNDS";

        case 59:
            return "COMMON_GAMESOUNDS";

        case 60:
            return "COMMON_GAMESOUNDS";

        case 61:
            return "COMMON_GAMESOUNDS";

        case 62:
            return "COMMON_GAMESOUNDS";

        case 63:
            return "COMMON_GAMESOUNDS";
        }
        return "";
    }

    /**
     * Byte count of each resource; ids outside 0 to 63 give -1.
     */
    private static final int resourceSize(int index)
    {
        switch(index)
        {
        case 0:
            return 6492;

        case 1:
            return 3676;

        case 2:
            return 6665;

        case 3:
            return 2460;

        case 4:
            return 1258;

        case 5:
            return 196;

        case 6:
            return 1665;

        case 7:
            return 1056;

        case 8:
            return 2856;

        case 9:
            return 242;

        case 10:
            return 310;

        case 11:
            return 554;

        case 12:
            return 20838;

        case 13:
            return 1366;

        case 14:
            return 342;

        case 15:
            return 6103;

        case 16:
            return 680;

        case 17:
            return 225;

        case 18:
            return 9134;

        case 19:
            return 1196;

        case 20:
            return 1916;

        case 21:
            return 276;

        case 22:
            return 1608;

        case 23:
            return 7573;

        case 24:
            return 286;

        case 25:
            return 2604;

        case 26:
            return 378;

        case 27:
            return 2616;

        case 28:
            return 6344;

        case 29:
            return 1830;

        case 30:
            return 3155;

        case 31:
            return 631;

        case 32:
            return 3892;

        case 33:
            return 5636;

        case 34:
            return 12914;

        case 35:
            return 20654;

        case 36:
            return 1491;

        case 37:
            return 1446;

        case 38:
            return 778;

        case 39:
            return 1710;

        case 40:
            return 849;

        case 41:
            return 605;

        case 42:
            return 336;

        case 43:
            return 141;

        case 44:
            return 242;

        case 45:
            return 177;

        case 46:
            return 184;

        case 47:
            return 205;

        case 48:
            return 179;

        case 49:
            return 2532;

        case 50:
            return 292;

        case 51:
            return 339;

        case 52:
            return 397;

        case 53:
            return 219;

        case 54:
            return 219;

        case 55:
            return 243;

        case 56:
            return 1196;

        case 57:
            return 1916;

        case 58:
            return 266;

        case 59:
            return 260;

        case 60:
            return 240;

        case 61:
            return 297;

        case 62:
            return 697;

        case 63:
            return 276;
        }
        return -1;
    }

    /**
     * Offsets run on within one file: id 2 starts at 3676, where id 1 ends, and id 3 at 3676 +
     * 6665 = 10341. Ids of one file can therefore be read in ascending order by skipping forward.
     */
    private static final int resourceOffset(int index)
    {
        switch(index)
        {
        case 0:
            return 0;

        case 1:
            return 0;

        case 2:
            return 3676;

        case 3:
            return 10341;

        case 4:
            return 12801;

        case 5:
            return 14059;

        case 6:
            return 14255;

        case 7:
            return 15920;

        case 8:
            return 16976;

        case 9:
            return 19832;

        case 10:
            return 20074;

        case 11:
            return 20384;

        case 12:
            return 0;

        case 13:
            return 20838;

        case 14:
            return 22204;

        case 15:
            return 0;

        case 16:
            return 6103;

        case 17:
            return 6783;

        case 18:
            return 7008;

        case 19:
            return 16142;

        case 20:
            return 17338;

        case 21:
            return 19254;

        case 22:
            return 0;

        case 23:
            return 0;

        case 24:
            return 0;

        case 25:
            return 286;

        case 26:
            return 0;

        case 27:
            return 378;

        case 28:
            return 0;

        case 29:
            return 0;

        case 30:
            return 0;

        case 31:
            return 0;

        case 32:
            return 0;

        case 33:
            return 0;

        case 34:
            return 0;

        case 35:
            return 0;

        case 36:
            return 0;

        case 37:
            return 1491;

        case 38:
            return 0;

        case 39:
            return 0;

        case 40:
            return 0;

        case 41:
            return 849;

        case 42:
            return 1454;

        case 43:
            return 1790;

        case 44:
            return 1931;

        case 45:
            return 2173;

        case 46:
            return 2350;

        case 47:
            return 2534;

        case 48:
            return 2739;

        case 49:
            return 2918;

        case 50:
            return 5450;

        case 51:
            return 5742;

        case 52:
            return 6081;

        case 53:
            return 6478;

        case 54:
            return 6697;

        case 55:
            return 6916;

        case 56:
            return 7159;

        case 57:
            return 8355;

        case 58:
            return 10271;

        case 59:
            return 10537;

        case 60:
            return 10797;

        case 61:
            return 11037;

        case 62:
            return 11334;

        case 63:
            return 12031;
        }
        return -1;
    }


    public final void run()
    {
        batteryLevel = readBatteryLevel();
        if(batteryLevel < 0)
            batteryLevel = 0;
        // The game loop is already running: this thread only finishes the pending loads.
        if((stateFlags & 1) != 0)
        {
            while(loadTotal >= 0 && loadStep < loadTotal)
            {
                loadNextAsset();
                Thread.yield();
            }
            return;
        }
        for(stateFlags |= 1; (stateFlags & 1) != 0;)
        {
            // frameDelta runs from one frame's start to the next, sleep included. A jump of more
            // than 300 ms, or a clock going backwards, counts as 100 ms.
            lastFrameTime = frameStartTime;
            frameStartTime = System.currentTimeMillis();
            frameDelta = frameStartTime - lastFrameTime;
            if(frameDelta > 300L || frameDelta < 0L)
                frameDelta = 100L;
            if((stateFlags & 2) == 0)
            {
                paintFrame(getGraphics());
                flushGraphics();
            }
            try
            {
                Thread.yield();
                // Frames aim at 83 ms, so after a 50 ms frame the thread sleeps another 33 ms.
                if(frameDelta < 83L && frameDelta >= 0L)
                    Thread.sleep(83L - frameDelta);
                Thread.yield();
            }
            catch(Exception ex)
            {
                System.out.println("cGame: run: Thread Sleep Exception");
            }
        }

        // Once bit 0 is cleared, the Players are closed and the MIDlet is destroyed.
        closeTracks();
        StageOne.release();
        StageOne.midlet.destroyApp(true);
    }

    /**
     * Clears the hidden bit and all key state, so keys held while hidden don't fire. Music resumes
     * in states 4 to 11, or in 27 when one of those follows it, and the head handler gets phase 6.
     */
    public final void showNotify()
    {
        stateFlags &= 0xfffffffd;
        if(keysDown != 0 || keysUp != 0 || lastKey != 0 || repeatCount != 0 || keysPressed != 0 || keysHeld != 0)
        {
            keysHeld = keysPressed = repeatCount = lastKey = keysUp = keysDown = 0;
        }
        if((eventQueue[queueHead] >= 4 && eventQueue[queueHead] <= 11) || (eventQueue[queueHead] == 27 && (eventQueue[(queueHead + 1) % 32] >= 4 && eventQueue[(queueHead + 1) % 32] <= 11)))
            resumeTrack();
        dispatchEvent(6);
    }

    public final void hideNotify()
    {
        // Going to the background in states 14 to 25 past step 1 puts state 26 ahead of
        // the current state.
        if(eventQueue[queueHead] >= 14 && eventQueue[queueHead] <= 25 && currentState > 1)
            queueEventFirst(26);
        // The same states pause the music so showNotify can resume it; all others stop it.
        if((eventQueue[queueHead] >= 4 && eventQueue[queueHead] <= 11) || (eventQueue[queueHead] == 27 && (eventQueue[(queueHead + 1) % 32] >= 4 && eventQueue[(queueHead + 1) % 32] <= 11)))
            pauseTrack();
        else
            stopTrack();
        // Bit 1 makes run and paintFrame skip drawing until showNotify clears it.
        stateFlags |= 2;
        // Hiding in menu state 26 resets its cursor, unless state 27 sits in the slot before it.
        if(eventQueue[queueHead] == 26 && eventQueue[(queueHead + 32 - 1) % 32] != 27)
            navCursor = 0;
        if(eventQueue[queueHead] == 50 && levelData != null)
            levelData[0] = 0;
    }

    /**
     * keysDown gathers every press until the next frame, and lastKey drives the repeat count in
     * pollKeys.
     */
    protected final void keyPressed(int keyCode)
    {
        int mask = keyToMask(keyCode);
        keysDown |= mask;
        lastKey = mask;
    }

    /**
     * Any release ends repeating, whichever key was held.
     */
    protected final void keyReleased(int keyCode)
    {
        int mask = keyToMask(keyCode);
        keysUp |= mask;
        lastKey = -1;
    }

    /**
     * Negative codes are folded to positive. Number keys map to their own bits, and codes 1 to 8
     * and 20 map to higher bits, so code -3 gives 32768. MIDP number-key codes are the characters
     * 0 to 9, so they don't clash with the small codes.
     */
    private static final int keyToMask(int keyCode)
    {
        if(keyCode < 0)
            keyCode = -keyCode;
        switch(keyCode)
        {
        case KEY_NUM1:
            return 2;

        case KEY_NUM2:
            return 4;

        case KEY_NUM3:
            return 8;

        case KEY_NUM4:
            return 16;

        case KEY_NUM5:
            return 32;

        case 5:
        case 20:
            return 262144;

        case KEY_NUM6:
            return 64;

        case KEY_NUM7:
            return 128;

        case KEY_NUM8:
            return 256;

        case KEY_NUM9:
            return 512;

        case KEY_NUM0:
            return 1;

        case KEY_POUND:
            return 1024;

        case 6:
            return 8192;

        case 7:
            return 4096;

        case 8:
            return 524288;

        case KEY_STAR:
            return 2048;

        case 1:
            return 16384;

        case 2:
            return 131072;

        case 3:
            return 32768;

        case 4:
            return 65536;

        default:
            return 0;
        }
    }

    /**
     * Index of the next loadNextAsset step; 0 starts a new sequence.
     */
    public static int loadStep;
    public static int loadTotal;
    public static int tertiaryCount;
    /**
     * Two ints per tertiary sprite, the resource id and the animation mask, laid out as in
     * imageParams and secondaryParams.
     */
    public static int tertiaryParams[];
    public static SpriteFont tertiarySprites[];
    public static int imageCount;
    public static int imageParams[];
    public static SpriteFont imageSprites[];
    public static int secondaryCount;
    public static int secondaryParams[];
    public static SpriteFont secondarySprites[];
    public static int dataCount;
    /**
     * One resource id per slot, as in resourceParams and trackIds.
     */
    public static int dataParams[];
    public static Object dataObjects[];
    public static int resourceCount;
    public static int resourceParams[];
    public static Object resourceObjects[];
    /**
     * Filled from resource slot 0 during loading.
     */
    public static String strings[];
    /**
     * 16-bit values from resource slot 1: global tuning at fixed indexes, then one row per state
     * from 14 on, as startRound reads them.
     */
    public static int layoutTable[];
    /**
     * Per-level values and scratch slots at fixed indexes; the board methods keep the board size
     * at index 102.
     */
    public static int levelData[];
    public static long levelRecords[];
    public static String stringCache[];
    public static boolean showLoading;
    public static int trackCount;
    public static int trackIds[];
    public static Object trackData[];
    /**
     * One priority per track; a started track isn't cut off by a track of lower priority.
     */
    public static int trackPriority[];
    public static int barColor;
    public static int spareValue;
    public static int gameMode;
    public static int timeLimit;
    /**
     * Milliseconds of unpaused play in the timed mode.
     */
    public static int elapsedMs;
    public static int phaseElapsed = 0;
    public static boolean timerPaused;
    /**
     * 0 idle, 1 height shrinking, 2 width shrinking, 3 text shown.
     */
    public static int fadeState = 0;
    public static int pendingMode = 0;
    public static int wipeWidth = 32;
    public static int wipeHeight = 37;
    public static String pendingText;
    public static int soundIndex;
    public static int textScroll;
    public static int navMode;
    public static int navCount;
    public static int navCursor;
    public static int navLast;
    public static int navMask;
    public static int scoreDelta;
    /**
     * Difficulty values, 0 to 99 once startRound and clampValue have run.
     */
    public static byte baseValue;
    public static byte minValue;
    public static byte maxValue;
    public static byte currentValue;
    public static int rangeMinA;
    public static int rangeMaxA;
    public static int rangeMinB;
    public static int rangeMaxB;
    public static int thresholdLow;
    public static int thresholdHigh;
    /**
     * Milliseconds since the question appeared, or -1 while not counting.
     */
    public static int answerTime;
    public static int streak;
    /**
     * 1 fast, -1 slow and 0 in between, as set by updateBalance.
     */
    public static int trend;
    public static int baseRate;
    public static int rateSlope;
    public static int levelRates[] = new int[3];
    public static int dayOfMonth;
    public static int year;
    public static int month;
    public static int hour12;
    public static int ampmFlag;
    /**
     * Shared scratch counters. Board and tile methods reuse them, so a method may call another
     * only outside its own loop over the same counter, as generatePuzzle does with scrambleBoard.
     */
    public static int loopCounter = 0;
    public static int rowIndex = 0;
    public static int swapSlot = 0;
    public static int swapValue = 0;
    public static int pickedPattern = 0;
    /**
     * Group map for five groups, 0 to 4; also used as a scratch set in which -1 means absent.
     */
    public static int shuffleOrder[] = {
        0, 1, 2, 3, 4
    };
    /**
     * Columns: first level of the row counted from 1, tier, base odds, and odds lost per level.
     * Level 30 falls in row {26, 2, 36, 2}, giving tier 2 and odds 36 - 4 * 2 = 28.
     */
    public static int levelRanges[][] = {
        { 1, 0, 50, 3 }, { 11, 1, 42, 3 }, { 26, 2, 36, 2 }, { 41, 3, 30, 2 }, { 56, 4, 24, 2 },
        { 71, 5, 18, 2 }, { 86, 6, 10, 1 }, { 101, 6, 0, 0 }
    };
    public static int loopIndex = 0;
    public static int randomPick = 0;
    public static int scanIndex = 0;
    public static int matchFlag = 0;
    public static int swapTemp = 0;
    public static int swapFrom = 0;
    public static int swapTo = 0;
    /**
     * Value range for 3 to 8 distinct tiles, indexed by the count minus 3.
     */
    public static int valueSpans[] = {
        4, 6, 8, 10, 10, 12
    };
    public static int balanceTable[][] = {
        { 1, 3, 1, 0 }, { 15, 3, 1, 1 }, { 22, 4, 1, 0 }, { 29, 4, 1, 1 }, { 34, 4, 1, 3 }, { 38, 5, 2, 1 }, { 46, 5, 2, 3 }, { 47, 5, 1, 2 }, { 54, 6, 2, 1 }, { 61, 6, 2, 3 }, 
        { 62, 6, 1, 3 }, { 70, 7, 3, 1 }, { 74, 7, 3, 3 }, { 75, 7, 2, 3 }, { 80, 7, 1, 3 }, { 85, 8, 3, 3 }, { 91, 8, 2, 3 }, { 96, 8, 1, 3 }, { 101, 8, 1, 3 }
    };
    public static int pendingKeyLeft;
    public static int pendingKeyRight;
    public static int pressKind;
    /**
     * Save bytes; the offsets used here include 391 on for values, 436, 441 as a short, 443, and
     * 448 as an int.
     */
    public static byte saveData[] = new byte[488];
    /**
     * Milliseconds left in the start countdown.
     */
    public static int countdown;
    public static int fadeTimer;
    public static boolean transitioning;
    public static int countdownStage;
    public static int selection;
    /**
     * Read position for parseData and its helpers.
     */
    public static int readOffset = 0;
    public static byte lookupBytes[];
    public static byte lookupIndex[];
    /**
     * 124 patterns of 4, 9 or 16 packed cells.
     */
    public static byte boardCells[][];
    public static short levelCodes[];
    public static int menuTextId;
    public static int menuScroll;
    public static int secondColor;
    static String dateText;
    public static Graphics canvasGraphics;
    /**
     * Bit 0 keeps the run loop going; bit 1 is set while the canvas is hidden.
     */
    public static int stateFlags;
    public static long lastFrameTime;
    public static long frameStartTime;
    /**
     * Milliseconds of the last frame, from 0 to 300.
     */
    public static long frameDelta;
    public static int frameCounter;
    public static int queueHead;
    public static int queueTail;
    public static int queueCount;
    public static boolean popPending;
    public static boolean needsInit;
    /**
     * 32-slot ring of state numbers, with -1 marking an empty slot.
     */
    public static int eventQueue[];
    public static boolean backPending;
    public static boolean skipPending;
    public static int spareState;
    /**
     * Bits gathered by keyPressed, and by keyReleased for keysUp, until the next frame.
     */
    public static int keysDown;
    public static int keysUp;
    public static int lastKey;
    public static int repeatCount;
    /**
     * This frame's pressed bits, from pollKeys.
     */
    public static int keysPressed;
    public static int keysHeld;
    public static int bonusCount;
    public static int currentState;
    public static int nextState;
    public static int gameType;
    public static int selectedSlot;
    public static int lastChoice;
    public static int stage;
    public static int spareIndex;
    public static int savedScores[];
    public static int correctCount;
    public static int wrongCount;
    public static int scoreTotal;
    public static int rating;
    public static int battleRank;
    public static int busyFrames;
    public static boolean musicEnabled;
    private static Player tracks[];
    private static int currentTrack;
    private static boolean trackPaused;
    /**
     * Written by the playback thread and read by the game thread, hence volatile.
     */
    private static volatile boolean soundDisabled;
    private static boolean trackBusy;
    public static Random random;
    public static InputStream resourceStream;
    /**
     * File number of the current stream, from resourceFile.
     */
    public static int loadedFile;
    /**
     * Position within the current stream, as counted by loadResource.
     */
    public static int streamOffset;
    public static boolean soundOn;
    static byte batteryLevel;
    static Image lockImage;

    static 
    {
        int indexSets[][] = {
            {
                3, 4, 5
            }, {
                7, 4, 1
            }, {
                7, 4, 1, 3
            }, {
                0, 4, 7, 5
            }, {
                0, 1, 2, 4
            }, {
                0, 1, 2, 4, 7
            }, {
                7, 4, 1, 3, 5
            }, {
                6, 4, 2, 1, 0
            }, {
                0, 4, 7, 5, 2
            }
        };
        int steps[] = {
            0, 1, 2, 5, 9
        };
        int codes[] = {
            175, 172, 158, 157, 169, 159, 171, 173
        };
        int curve[] = {
            0, 89, 178, 265, 350, 433, 512, 587, 658, 724, 784, 839, 887, 928, 962, 989, 1008, 1020, 1024
        };
        int colors[] = {
            18293, 6858447, 10303048, 16619433, 10653704, 13221218, 1079149, 6145210
        };
        secondColor = 0;
        (new int[1])[0] = 2;
        savedScores = new int[4];
        musicEnabled = true;
        // -1 means no track has been chosen.
        currentTrack = -1;
        trackPaused = false;
        soundDisabled = false;
        trackBusy = false;
        random = new Random();
        soundOn = true;
        batteryLevel = 0;
        lockImage = null;
    }

    /**
     * Returns the bytes of resource id. resourceFile picks the file, resourceOffset says where in
     * it to start and resourceSize how many bytes to read. With last true the stream is closed after
     * the read. Returns null when the offset lies before the current stream position or when any
     * step throws.
     */
    public static byte[] loadResource(int id, boolean last)
    {
        int j = resourceFile(id);
        int offset = resourceOffset(id);
        int size = resourceSize(id);
        // Switching files closes the open stream, so the steps below open the new file.
        if(loadedFile != j)
        {
            if(resourceStream != null)
                closeResource();
            loadedFile = j;
        }
        if(resourceStream == null)
        {
            try
            {
                // The whole file is read into memory and wrapped in a ByteArrayInputStream, which
                // supports mark and skip.
                resourceStream = StageOne.midlet.getClass().getResourceAsStream("/BRBO/" + resourceFileName(id));
                byte[] bytes = new byte[resourceStream.available()];
                resourceStream.read(bytes);
                resourceStream.close();
                System.gc();
                resourceStream = new ByteArrayInputStream(bytes);
                System.gc();
            }
            catch(Exception ex) { }
            resourceStream.mark(0);
            streamOffset = 0;
        }
        // offset - streamOffset is the distance to skip from the current position. A stream can't
        // skip backwards, so a negative gap falls through to the null return.
        if((j = offset - streamOffset) >= 0)
            try
            {
                resourceStream.skip(j);
                byte[] result = new byte[size];
                resourceStream.read(result, 0, size);
                if(last)
                    closeResource();
                else
                    streamOffset += j + size;
                // The stream is dropped after every read, so each call reopens the file, resets
                // streamOffset to 0 and skips from the start.
                resourceStream = null;
                return result;
            }
            catch(Exception ex) { }
        System.out.println("OFFSET IS NEGATIVE!!!!!!!!!!!!");
        return null;
    }

    private static void closeResource()
    {
        try
        {
            resourceStream.close();
        }
        catch(Exception ex) { }
        resourceStream = null;
        streamOffset = 0;
    }

    /**
     * The count is big-endian in the width bytes after byte 0: width 2 with bytes 0x00 0xF0 gives
     * 240.
     */
    private static int readLength(byte data[])
    {
        byte width = data[0];
        int count = 0;
        for(int j = 0; j < width; j++)
            count = (count << 8) + (data[j + 1] & 0xff);

        return count;
    }

    /**
     * Layout: byte 0 is the width w, the count follows in w bytes, then count offsets of w bytes
     * each from byte 3, then the zero-terminated texts. String index starts at its offset + count*w +
     * 3. The fixed 3 lines up with a width of 2.
     */
    private static String readStringTable(byte data[], int index)
    {
        // With no data it returns the string already loaded at index, so strings must be set in
        // that case.
        if(data == null)
            return strings[index];
        int width = data[0];
        int count = 0;
        for(int n = 0; n < width; n++)
            count = (count << 8) + (data[n + 1] & 0xff);

        int offset = 0;
        for(int n = 0; n < width; n++)
            offset = (offset << 8) + (data[n + 3 + index * width] & 0xff);

        // With width 2, a count of 240 and offset 0, string 0 starts at 0 + 480 + 3 = 483.
        int start = offset + (count * width + 3);
        int end;
        for(end = start; data[end] != 0; end++) ;
        String s = null;
        try
        {
            char chars[] = new char[end - start];
            for(int n = 0; n < end - start; n++)
                chars[n] = (char)data[start + n];

            s = new String(chars);
        }
        catch(Exception ex) { }
        return s;
    }

    /**
     * Returns its argument; the volatile write makes the new value visible to the other thread.
     */
    static boolean setSoundDisabled(boolean disabled) {
        soundDisabled = disabled;
        return disabled;
    }

    /**
     * Accessors that the playback thread in playTrack uses to reach the Players and the current
     * index.
     */
    static Player[] getTracks() {
        return tracks;
    }

    static int getCurrentTrack() {
        return currentTrack;
    }

}
