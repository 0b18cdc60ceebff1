/*
 * Draws black full-screen transitions of four kinds. A square window closes or opens around a
 * point, a band grows down from the top, a band shrinks from its top edge, or a black screen shows
 * a centred message while a short track plays. start sets up one transition, each update call
 * advances its geometry and frame counter, and draw paints it and ends it once the counter passes
 * the duration for its type. The message type swaps the music in start and restores it in update.
 */
package engine;

import javax.microedition.lcdui.Graphics;

/**
 * Full-screen black transitions. start raises game.waitCount and pauseCount, and draw
 * lowers them once the duration has passed, so every start is matched by exactly one decrement.
 */
public class ScreenTransition {

    public static final int TYPE_WIPE_BOTTOM = 3;
    public static final int TYPE_WIPE_TOP    = 2;
    public static final int TYPE_NONE        = -1; 
    public static final int TYPE_OPEN_H      = 1;
    public static final int TYPE_CLOSE_H     = 0;
    public static final int TYPE_MESSAGE     = 4;

    public ScreenTransition(ScriptEngine game) {
        // Indexed by type, so only types 0 to 4 have a duration; each counts calls of update.
        durations = new int[] {
            10, 10, 8, 8, 30
        };
        this.game = game;
        frameCounter = 0;
        type = TYPE_NONE;
    }

    public void draw(Graphics g) {
        if (!active) {
            return;
        }
        g.setColor(0);
        switch (type) {
            case TYPE_CLOSE_H:
            case TYPE_OPEN_H:
                {
                    // Four rectangles cover the screen around a square of half-width halfSize
                    // centred on the origin, leaving that square as a window.
                    g.fillRect(0, 0, originX - halfSize, 208);
                    g.fillRect(originX + halfSize, 0, 176 - originX - halfSize, 208);
                    g.fillRect(originX - halfSize, 0, halfSize * 2, originY - halfSize);
                    g.fillRect(originX - halfSize, originY + halfSize, halfSize * 2, 208 - originY - halfSize);
                    break;
                }

            case TYPE_WIPE_TOP:
            case TYPE_WIPE_BOTTOM:
                {
                    // Wipes use originX and originY as the top and bottom edges of the band
                    g.fillRect(0, originX, 176 , originY - originX);
                    break;
                }

            case TYPE_MESSAGE:
                {
                    g.fillRect(0, 0, 176, 208 );
                    g.setColor(16777215);
                    String text = "\u4e00\u591c\u8fc7\u53bb...";
                    g.drawString(text, (176 - GameUtils.measureText(text)) / 2, 98, 0);
                    break;
                }
        }
        // update post-increments frameCounter past the duration, so the transition ends on the
        // draw after the update where the counter equalled it; for type 4 that is when the counter
        // reaches 31.
        if (type != TYPE_NONE && frameCounter > durations[type]) {
            game.waitCount--;
            game.pauseCount--;
            active = false;
        }
    }

    public void start(int type, int x, int y) {
        // A start while active is ignored, so the counts are raised only once per transition.
        if (active) {
            return;
        }
        active = true;
        game.waitCount++;
        game.pauseCount++;
        frameCounter = 0;
        this.type = type;
        switch (type) {
            case TYPE_CLOSE_H:
                {
                    originX = x;
                    originY = y;
                    // At 208 the window is wider than the screen; each update shrinks it by 16, so
                    // after 10 updates halfSize is 48.
                    halfSize = 208;
                    break;
                }

            case TYPE_OPEN_H:
                {
                    originX = x;
                    originY = y;
                    // The window opens from nothing and grows 16 per update.
                    halfSize = 0;
                    break;
                }

            case TYPE_WIPE_TOP:
                {
                    // The band from 0 to 0 is empty, and its bottom edge grows 24 per update,
                    // covering the screen from the top.
                    originX = 0;
                    originY = 0;
                    break;
                }

            case TYPE_WIPE_BOTTOM:
                {
                    // The band starts as the whole screen, and its top edge moves down 24 per
                    // update.
                    originX = 0;
                    originY = 208;
                    break;
                }

            case TYPE_MESSAGE:
                {
                    // The track is saved only when something is playing. Otherwise savedTrack
                    // stays -1, as the restore leaves it, and play treats -1 as stop.
                    if (game.host.sound.isPlaying()) {
                        savedTrack = game.host.sound.currentTrack;
                        savedLoop = game.host.sound.loopCount;
                    }
                    // Track 2 plays once in place of the current music.
                    game.host.sound.play(2, 1);
                    break;
                }
        }
    }

    public void update() {
        if (!active) {
            return;
        }
        switch (type) {
            case TYPE_CLOSE_H:
                {
                    halfSize -= 4 * 4;
                    break;
                }

            case TYPE_OPEN_H:
                {
                    halfSize += 4 * 4;
                    break;
                }

            case TYPE_WIPE_TOP:
                {
                    originY += 4 * 6;
                    break;
                }

            case TYPE_WIPE_BOTTOM:
                {
                    originX += 4 * 6;
                    break;
                }
        }
        // The saved music returns once, on the update where the counter equals the duration.
        if (type != TYPE_NONE && frameCounter++ == durations[type]) {
            switch (type) {
                case TYPE_MESSAGE:
                    game.host.sound.play(savedTrack, savedLoop);
                    savedTrack = -1;
                    savedLoop = -1;
                    break;
            }
        }
    }

    /**
     * Half-width of the clear window for the open and close types.
     */
    private int halfSize;
    public int savedTrack = -1;
    public int savedLoop = -1;
    public boolean active;
    private int originY;
    private int originX;
    public ScriptEngine game;
    private int durations[];
    private int type;
    private int frameCounter;

}
