/*
 * SoundPlayer plays one sound clip at a time through the Mobile Media API, with all its state in
 * static fields. The order is: construct it, call initialize, then call loadSound for each clip to
 * get its index. During play, selectClip marks a requested clip and playNext starts the
 * highest-priority one, interrupting a playing clip only for a higher priority. shutdown stops any
 * player and clears the initialized flag.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundPlayer implements MimeTypes {

    private static boolean initialized;
    /**
     * This holds up to 16 loaded clips, and the index loadSound returns selects into this array.
     */
    private static Cell[] clips;
    private static int clipCount;
    /**
     * This is the highest-priority clip requested since the last playNext, or null.
     */
    private static Cell pendingClip = null;
    private static String[] supportedTypes;
    private static Player player;
    /**
     * This is the priority of the clip now in player, reset to 0 when it stops.
     */
    private static byte playingPriority;
    private static int result;

    /**
     * The constructor resets the shared statics; initialize must still be called before any
     * loading or playing.
     */
    SoundPlayer() {
        pendingClip = null;

        initialized = false;

        clips = new Cell[16];
        clipCount = 0;

        player = null;
    }

    public static boolean isSupported() {
        Class playerClass = null;

        try {
            // Class.forName throws when the class is absent, and that reports the API as
            // unavailable.
            playerClass = Class.forName("javax.microedition.media.Player");
        } catch (Exception ex) {
            return false;
        }

        if (playerClass != null) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isContentTypeSupported(String contentType) {
        // The match is exact, and supportedTypes is only filled by initialize, which must run
        // first.
        for (int i = 0; i < supportedTypes.length; i++) {
            if (contentType.compareTo(supportedTypes[i]) == 0) {
                return true;
            }
        }
        return false;
    }

    public final int initialize() {
        if (initialized) {
            return -1;
        }

        if (!isSupported()) {
            return -1;
        }

        // Passing null asks for the content types of all protocols.
        supportedTypes = Manager.getSupportedContentTypes(null);

        player = null;

        pendingClip = null;

        clipCount = 0;

        initialized = true;

        return 0;
    }

    public final void shutdown() {
        if (initialized) {
            release();

            initialized = false;
        }
    }

    private long getResourceLength(String resourceName) {
        InputStream inputStream = null;
        long length = 0;

        try {
            inputStream = getClass().getResourceAsStream(resourceName);

            length = inputStream.available();

            // fall back to skip() when available() reports nothing
            if (length == 0) {
                // This measures the stream by the bytes it skips, so a longer resource is counted
                // as 65535.
                length = (int) inputStream.skip(65535);
            }

            inputStream.close();
        } catch (IOException error) {
            return 0;
        }

        return length;
    }

    private int loadAmr(String resourceName, Cell clip, int priority) {
        if (!initialized) {
            return -1;
        }

        if (!isContentTypeSupported(contentTypes[CONTENT_TYPE_AMR])) {
            return -1;
        }

        try {
            // This stream is opened apart from the one getResourceLength measures, because
            // measuring consumes that stream.
            InputStream inputStream = getClass().getResourceAsStream(resourceName);

            int length = (int) getResourceLength(resourceName);

            // Zero means the length could not be found, which includes the case of an IOException.
            if (length == 0) {
                inputStream.close();
                return -1;
            }

            byte[] data = new byte[length];

            // readFully keeps reading until all length bytes are in, as one read() call may
            // return fewer.
            new DataInputStream(inputStream).readFully(data, 0, length);

            clip.data = data;

            clip.priority = (byte) priority;

            clip.contentType = CONTENT_TYPE_AMR;

            inputStream.close();
        } catch (Exception ex) {
            System.out.println("Load error: " + resourceName);
            return -1;
        }

        return 0;
    }

    private int loadMidi(String resourceName, Cell clip, int priority) {
        if (!initialized) {
            return -1;
        }

        if (!isContentTypeSupported(contentTypes[CONTENT_TYPE_MIDI])) {
            return -1;
        }

        try {
            InputStream inputStream = getClass().getResourceAsStream(resourceName);

            int length = (int) getResourceLength(resourceName);

            if (length == 0) {
                inputStream.close();
                return -1;
            }

            byte[] data = new byte[length];

            new DataInputStream(inputStream).readFully(data, 0, length);

            clip.data = data;

            clip.priority = (byte) priority;

            clip.contentType = CONTENT_TYPE_MIDI;

            inputStream.close();
        } catch (Exception ex) {
            System.out.println("Load error: " + resourceName);
            return -1;
        }

        return 0;
    }

    public final int loadSound(String amrResource, String midiResource, int priority) {
        if (!initialized) {
            return -1;
        }

        // A failed load leaves this new Cell in the slot without advancing clipCount, so the next
        // loadSound replaces it.
        clips[clipCount] = new Cell();

        // AMR is tried first, and MIDI only if AMR is absent or fails. The post-increment returns
        // the slot used: the first clip gets 0 and leaves clipCount at 1.
        if (amrResource != null) {
            if (loadAmr(amrResource, clips[clipCount], priority) == 0) {
                return clipCount++;
            }
        }

        if (midiResource != null) {
            if (loadMidi(midiResource, clips[clipCount], priority) == 0) {
                return clipCount++;
            }
        }

        return -1;
    }

    public static int selectClip(int clipIndex) {
        if (!initialized) {
            return -1;
        }

        if ((clipIndex < 0) || (clipIndex >= clipCount)) {
            return -1;
        }

        // Among clips selected before the next playNext the highest priority wins, and ties keep
        // the earlier one. For example, priorities 2, 5 and 3 leave the 5 pending.
        if (pendingClip == null) {
            pendingClip = clips[clipIndex];
        } else if (clips[clipIndex].priority > pendingClip.priority) {
            pendingClip = clips[clipIndex];
        }

        return 0;
    }

    public final int playNext() {
        if (!initialized) {
            return 0;
        }

        result = 0;

        if (player != null) {
            // a playing clip is only interrupted by one of higher priority
            if (player.getState() == Player.STARTED) {
                if (pendingClip != null) {
                    // A pending clip of equal or lower priority is dropped, not queued.
                    if (playingPriority < pendingClip.priority) {
                        stopPlayer();
                    } else {
                        pendingClip = null;
                        return result;
                    }
                }
            } else {
                // A player that is no longer started is released before any new clip starts.
                stopPlayer();
            }
        }

        if (pendingClip != null) {
            result = startPlayer(pendingClip);

            // The pending clip is cleared after each attempt, so a clip that fails to start is not
            // retried.
            pendingClip = null;
        }

        return result;
    }

    public final void release() {
        if (!initialized) {
            return;
        }

        stopPlayer();
    }

    private static int startPlayer(Cell clip) {
        if (!initialized) {
            return -1;
        }

        if (clip == null) {
            return -1;
        }

        try {
            player = Manager.createPlayer(new ByteArrayInputStream(pendingClip.data), contentTypes[clip.contentType]);

            player.realize();

            player.setLoopCount(1);

            player.start();

            // The priority is recorded only after start succeeds, for playNext to compare against.
            playingPriority = clip.priority;
        } catch (Exception ex) {
            // On failure any half-built player is closed and player is left null, so playNext will
            // not see it.
            if (player != null) {
                player.close();
            }
            player = null;
            return -1;
        }

        return 0;
    }

    private static void stopPlayer() {
        if (!initialized) {
            return;
        }

        if (player == null) {
            return;
        }

        try {
            player.stop();

            // stop, deallocate and close run in that order to halt playback, free its resources
            // and then end the player.
            player.deallocate();

            player.close();

            player = null;

            playingPriority = 0;
        } catch (Exception ex) {
            System.out.println("Error stop sound !");
        }
    }
}
