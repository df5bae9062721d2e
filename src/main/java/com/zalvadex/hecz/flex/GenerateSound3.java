/*
 * Generates a binaural beat on demand: each read fills the buffer for the requested byte position,
 * takes the program's frequency at every frame's time, and stops at the program's end. Two phase
 * accumulators carry over between reads, and time records where the last read ended, which
 * getStimFrequency then looks up.
 */
package com.zalvadex.hecz.flex;

import java.io.IOException;

/**
 * 44.1 kHz 16-bit stereo PCM that follows a stimulation program: a binaural beat, a 200 Hz tone
 * on the left and 200 Hz plus the program's frequency on the right.
 */
public class GenerateSound3 extends WaveStream {

    private static final int SAMPLE_RATE = 44100;
    private static final int FRAME_BYTES = 4;
    private static final double CARRIER_HZ = 200;
    private static final double AMPLITUDE = 0.5 * Short.MAX_VALUE;

    private final DataXY data;
    private double phaseLeft = 0;
    private double phaseRight = 0;
    /** Time in s of the position reached. */
    private double time = 0;

    public GenerateSound3(DataXY data) {
        this.data = data;
    }

    /** The program's length in s. */
    public double getLength() {
        return data.getLastX();
    }

    /** The stimulation frequency at the position reached; there is one for every channel. */
    public double getStimFrequency(int channel) {
        return data.getY(time);
    }

    @Override
    public int read(byte[] buffer, int position, int length) throws IOException {
        // End of the program in bytes, e.g. a 1 s program gives 44100 frames of 4 bytes, 176400.
        long end = (long) (getLength() * SAMPLE_RATE) * FRAME_BYTES;
        // Clamped to the bytes left and cut to whole frames; a position at or past the end gives
        // 0.
        int frames = (int) Math.max(0, Math.min(length, end - position) / FRAME_BYTES);
        long frame = position / FRAME_BYTES;
        for (int i = 0; i < frames; i++, frame++) {
            double beat = data.getY(frame / (double) SAMPLE_RATE);
            // Phases advance once per frame written, not from position, so consecutive reads join
            // without a jump.
            phaseLeft = (phaseLeft + 2 * Math.PI * CARRIER_HZ / SAMPLE_RATE) % (2 * Math.PI);
            phaseRight = (phaseRight + 2 * Math.PI * (CARRIER_HZ + beat) / SAMPLE_RATE) % (2 * Math.PI);
            putSample(buffer, i * FRAME_BYTES, Math.sin(phaseLeft));
            putSample(buffer, i * FRAME_BYTES + 2, Math.sin(phaseRight));
        }
        time = frame / (double) SAMPLE_RATE;
        return frames * FRAME_BYTES;
    }

    /** Little-endian 16-bit. */
    private static void putSample(byte[] buffer, int index, double value) {
        // Half of full scale keeps samples within about 16384 either way, inside 16 bits.
        int sample = (int) Math.round(value * AMPLITUDE);
        buffer[index] = (byte) sample;
        buffer[index + 1] = (byte) (sample >> 8);
    }
}
