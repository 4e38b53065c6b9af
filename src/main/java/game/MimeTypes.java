/*
 * These are byte codes for clip formats that index contentTypes; index 0 is unused.
 */
package game;

interface MimeTypes {

    static final byte CONTENT_TYPE_AMR = 1;
    static final byte CONTENT_TYPE_MIDI = 2;
    static final String contentTypes[] = {null, "audio/amr", "audio/midi"};
}
