/*
 * Plays MIDI music from resources named "/<track>.mid" through the MIDP media API, keeping at most
 * one Player at a time. play stops any current player, creates a new one, realizes and prefetches
 * it, sets its loop count and volume, then starts it. stop walks the player back down through
 * stop, deallocate and close. currentTrack and loopCount record the last request, and
 * ScreenTransition reads them to save and restore music.
 */
package engine;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {

    public static final String[] midiTypes;
    private boolean loading;
    /**
     * Set by the constructor and used by play as the player listener and for the resource lookup.
     */
    private static SoundPlayer instance = null;
    public static final int TRACK_3   = 3;
    Player      player;
    private int volume;
    int loopCount;
    int currentTrack;

    public static final int TRACK_1 = 1;
    public static final int TRACK_2 = 2;
    public static final int TRACK_4 = 4;
    public static final int TRACK_5  = 5;
    /**
     * While true, play does nothing.
     */
    boolean muted;

    VolumeControl volumeControl;

    public SoundPlayer() {
        player  = null;
        volumeControl = null;
        instance = this;
        volume = 100;
        loading = false;
    }

    /**
     * Stops without releasing the player, so resume can start it again.
     */
    public void pause() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void resume() {
        try {
            if (player != null) {
                player.start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only values above 100 are clamped; the level is kept for the next player and applied now
     * when a control exists.
     */
    public void setVolume(int level) {
        if (level > 100) {
            level = 100;
        }
        volume = level;
        if (volumeControl != null) {
            volumeControl.setLevel(level);
        }
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isPlaying() {
        if (player != null) {
            // True whenever a player exists, even a paused or finished one.
            return true;
        } else {
            return false;
        }
    }

    public synchronized void play(int track, int loop) {
        // Requests are dropped while muted or while a load is flagged.
        if (muted || loading)
            return;

        stop();
        currentTrack = track;
        loopCount = loop;

        // Track -1 only stops the music.
        if (track == -1 ) {
            return;
        }

        // A loop count of 0 means loop forever
        if (loopCount == 0) {
            // -1 is the value Player.setLoopCount takes for looping without end.
            loopCount = -1;
        }

        try {
            loading = true;
            player = Manager.createPlayer(instance.getClass().getResourceAsStream(
                    new StringBuffer().append("/").append( currentTrack ).append(
                            ".mid").toString()), "audio/midi");
            if (player.getState() == Player.UNREALIZED) {
                // Realize and prefetch run only from the state where each step applies.
                player.realize();
            }
            if (player.getState() == Player.REALIZED) {
                player.prefetch();
            }
            // Removing first keeps the listener from being registered twice.
            player.removePlayerListener(instance);
            player.addPlayerListener(instance);
            player.setLoopCount(loopCount);
            volumeControl = null;
            volumeControl = (VolumeControl) player
                    .getControl("VolumeControl");
            // Applies the stored volume so it carries over between tracks.
            volumeControl.setLevel(volume);
            player.start();
            loading = false;
        } catch (Exception e) {
            System.out.println((new StringBuffer()).append("sound:").append(
                    e.toString()).toString());
            // loading is cleared on failure too, otherwise every later play would be dropped.
            loading = false;
            e.printStackTrace();

        }

    }

    /**
     * Player events are received but ignored.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        if (muted) {
            // Unmuting does not restart the stopped track.
            stop();
        }
    }

    public void stop() {
        try {
            // The request is cleared first, so currentTrack reads -1 after any stop.
            currentTrack = -1;
            loopCount = 1;
            if (player != null) {
                // The player is stepped down from STARTED through PREFETCHED before close, and any
                // exception is ignored.
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }
                if (player.getState() == Player.PREFETCHED) {
                    player.deallocate();
                }
                player.close();
                player = null;
            }

        } catch (Exception e) {
        }
    }

    static {
        midiTypes = (new String[] { "audio/midi", "audio/midi", "audio/midi",
                "audio/midi", "audio/midi", "audio/midi", "audio/midi" });
    }
}
