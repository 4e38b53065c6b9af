package unnamed;

public interface MediaTypes
{
    // ===== constants =====
    /** Content type for AMR/GSM files. */
    public static final int SND_TYPE_AMR = 1;
    /** Content type for MIDI files. */
    public static final int SND_TYPE_MIDI = 2;

    /**
     * Indexed by the SND_TYPE_* constants. Slot 0 has no type.
     */
    public static final String[] mimeTypes =
            {
                    null,
                    "audio/amr",
                    "audio/midi"
            };
}
