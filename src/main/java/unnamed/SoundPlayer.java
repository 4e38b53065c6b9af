/*
 * Keeps a bank of up to SND_COUNT sounds loaded from resources and plays at most one at a time
 * through a single MMAPI Player. addSound loads a resource as AMR and falls back to MIDI, filling
 * a Block whose flag holds the priority and whose count indexes mimeTypes. selectSound keeps the
 * highest-priority request in pending, and play starts it unless the running sound has equal or
 * higher priority. All state is static, so every instance shares one bank, and init must succeed
 * before any loading or playback.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * A helper class that encapsulates MIDI and AMR/GSM playback using
 * MIDP 2.0 media APIs.
 */
public final class SoundPlayer implements MediaTypes
{
    // ===== constants =====
    /** Maximal number of sounds in a bank. */
    public static final int SND_COUNT = 16;

    private static final int OPERATION_FAILED = -1;
    private static final int OPERATION_SUCCEEDED = 0;

    private static boolean initialized = false;
    /**
     * Highest-priority sound selected since the last play call; play clears it whether or not it
     * starts.
     */
    private static Block pending = null;
    private static String[] supportedTypes;
    private static Player player = null;
    /**
     * Flag of the sound currently playing, compared against pending in play; stopSound resets it
     * to 0.
     */
    private static byte priority;
    private static Block[] sounds;
    private static int result;
    private static int soundCount = 0;


    /** The constructor resets the shared sound bank. */
    public SoundPlayer()
    {
        // Resets the static bank, so constructing a second instance discards the sounds loaded
        // through the first and requires init again.
        initialized = false;
        sounds = new Block[SND_COUNT];
        soundCount = 0;
        pending = null;
        player = null;
    }

    // ===== public methods =====

    public final boolean hasPlayerSupport()
    {
        Class clazz = null;
        try
        {
            clazz = Class.forName("javax.microedition.media.Player");
        }
        catch (Exception e)
        {
            return false;
        }
        if (clazz != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }


    public final boolean isContentTypeSupported(String type)
    {
        for (int i = 0; i < supportedTypes.length; i++)
        {
            if (type.compareTo(supportedTypes[i]) == 0)
            {
                return true;
            }
        }
        return false;
    }


    public final int init()
    {
        if (initialized == true)
        {
            return OPERATION_FAILED;
        }

        if (hasPlayerSupport() == false)
        {
            return OPERATION_FAILED;
        }

        // Passing null asks the Manager for the content types of all protocols; the list is cached
        // for isContentTypeSupported.
        supportedTypes = Manager.getSupportedContentTypes(null);

        player = null;
        pending = null;
        soundCount = 0;
        initialized = true;
        return OPERATION_SUCCEEDED;
    }


    public final void shutdown()
    {
        if (initialized == true)
        {
            stopPlayback();
            initialized = false;
        }
    }


    public final long getResourceLength(String filename)
    {
        InputStream in = null;
        long resLen = 0;
        try
        {
            in = getClass().getResourceAsStream(filename);
            resLen = in.available();
            if (resLen == 0)
            {
                // Resource streams may report 0 available bytes; in that case skipping counts them
                // instead, which caps the length at 65535.
                resLen = (int) in.skip(65535);
            }
            in.close();
        }
        catch (IOException e)
        {
            return 0;
        }

        return resLen;
    }


    public final int loadAmr(String filename, Block sound, int priority)
    {
        if (initialized == false)
        {
            return OPERATION_FAILED;
        }

        if (isContentTypeSupported(mimeTypes[SND_TYPE_AMR]) == false)
        {
            return OPERATION_FAILED;
        }

        try
        {
            InputStream in = getClass().getResourceAsStream(filename);
            // The length comes from a second stream opened on the same resource; readFully then
            // throws EOFException if fewer bytes arrive, and that is reported as a load failure.
            int resLen = (int) getResourceLength(filename);
            if (resLen == 0)
            {
                in.close();
                return OPERATION_FAILED;
            }
            byte[] data = new byte[resLen];
            new DataInputStream(in).readFully(data, 0, resLen);
            sound.data = data;
            // The priority is narrowed to a byte, so 300 becomes 44. The count field records the
            // type that later picks the MIME type at playback.
            sound.flag = (byte) priority;
            sound.count = SND_TYPE_AMR;
            in.close();
        }
        catch (Exception e)
        {
            System.out.println("Load error: " + filename);
            return OPERATION_FAILED;
        }
        return OPERATION_SUCCEEDED;
    }


    public final int loadMidi(String filename, Block sound, int priority)
    {
        if (initialized == false)
        {
            return OPERATION_FAILED;
        }

        if (isContentTypeSupported(mimeTypes[SND_TYPE_MIDI]) == false)
        {
            return OPERATION_FAILED;
        }

        try
        {
            InputStream in = getClass().getResourceAsStream(filename);
            int resLen = (int) getResourceLength(filename);
            if (resLen == 0)
            {
                in.close();
                return OPERATION_FAILED;
            }
            byte[] data = new byte[resLen];
            new DataInputStream(in).readFully(data, 0, resLen);
            sound.data = data;
            sound.flag = (byte) priority;
            sound.count = SND_TYPE_MIDI;
            in.close();
        }
        catch (Exception e)
        {
            System.out.println("Load error: " + filename);
            return OPERATION_FAILED;
        }
        return OPERATION_SUCCEEDED;
    }


    public final int addSound(String amrFile, String midiFile, int priority)
    {
        if (initialized == false)
        {
            return OPERATION_FAILED;
        }

        // The Block is stored before loading. If both loads fail, soundCount stays put, so the
        // next add reuses the slot. With SND_COUNT at 16, an add after sixteen successes indexes
        // past the array.
        sounds[soundCount] = new Block();

        if (amrFile != null)
        {
            if (loadAmr(amrFile, sounds[soundCount], priority) == OPERATION_SUCCEEDED)
            {
                // Post-increment returns the slot just filled, so the first sound gets index 0.
                return (soundCount++);
            }
        }

        if (midiFile != null)
        {
            if (loadMidi(midiFile, sounds[soundCount], priority) == OPERATION_SUCCEEDED)
            {
                return (soundCount++);
            }
        }

        return OPERATION_FAILED;
    }


    public final int selectSound(int index)
    {
        if (initialized == false)
        {
            return OPERATION_FAILED;
        }

        if ((index < 0) || (index >= soundCount))
        {
            return OPERATION_FAILED;
        }

        if (pending == null)
        {
            pending = sounds[index];
        }
        else
        {
            // Only a strictly higher flag replaces the pending sound: selecting flags 3, 3 and 5
            // keeps the first 3, then takes the 5.
            if (sounds[index].flag > pending.flag)
            {
                pending = sounds[index];
            }
        }
        return OPERATION_SUCCEEDED;
    }


    public final int play()
    {
        if (initialized == false)
        {
            return OPERATION_SUCCEEDED;    /* Simulate we've successfully played the sound. */
        }

        result = OPERATION_SUCCEEDED;

        if (player != null)
        {
            if (player.getState() == Player.STARTED)
            {
                if (pending != null)
                {
                    // A running sound is interrupted only by a strictly higher priority. With 5
                    // playing, a pending 5 is dropped, while a pending 6 stops it and is started
                    // below. With nothing pending, the running sound continues.
                    if (priority >= pending.flag)
                    {
                        pending = null;
                        return result;
                    }
                    else
                    {
                        stopSound();
                    }
                }
            }
            else
            {
                // A player that has finished or stopped is closed before anything new starts.
                stopSound();
            }
        }

        if (pending != null)
        {
            result = startPlayback(pending);
            // Cleared even when startPlayback fails, so a failed sound is not retried.
            pending = null;
        }
        return result;
    }


    public final void stopPlayback()
    {
        if (initialized == false)
        {
            return;
        }

        stopSound();
    }


    public final int startPlayback(Block sound)
    {
        if (initialized == false)
        {
            return OPERATION_FAILED;
        }

        if (sound == null)
        {
            return OPERATION_FAILED;
        }

        try
        {
            ByteArrayInputStream bas = new ByteArrayInputStream(sound.data);
            // count selects the MIME type, 1 for AMR and 2 for MIDI; setLoopCount(1) plays the
            // sound once.
            player = Manager.createPlayer(bas, mimeTypes[sound.count]);
            player.realize();
            player.setLoopCount(1);
            player.start();
            priority = sound.flag;
        }
        catch (Exception e)
        {
            // Closing and nulling the partly built player keeps play and stopSound from acting on
            // it.
            if (player != null)
            {
                player.close();
            }
            player = null;
            return OPERATION_FAILED;
        }
        return OPERATION_SUCCEEDED;
    }


    public final void stopSound()
    {
        if (initialized == false)
        {
            return;
        }

        if (player == null)
        {
            return;
        }

        try
        {
            player.stop();
            player.deallocate();
            player.close();
            player = null;
            // Resetting the priority lets any pending sound start on the next play; if any step
            // throws, the player and the priority are left as they were.
            priority = 0;
        }
        catch (Exception e)
        {
            System.out.println("Error stop sound !");
        }
    }
}
