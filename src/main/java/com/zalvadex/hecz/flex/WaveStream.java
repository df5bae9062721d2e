package com.zalvadex.hecz.flex;

import java.io.IOException;

/** A stream of PCM bytes. */
public abstract class WaveStream {

    /**
     * Fills buffer from index 0 with at most length bytes taken from the stream at byte position
     * position, and returns how many bytes were written (0 past the end).
     */
    public abstract int read(byte[] buffer, int position, int length) throws IOException;
}
