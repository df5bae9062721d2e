/*
 * Robolectric tests of the flash-time queue, of the sound generator fed a program from memory, and
 * of FirmwareUpgrade given an image name that does not exist. The queue is one shared instance, so
 * its test resets it at both ends; the sound tests build a fresh DataXY and GenerateSound3 each
 * time through sound.
 */
package com.zalvadex.sleepphasercontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.urbandroid.sleep.smartwatch.phaser.FirmwareUpgrade;
import com.urbandroid.sleep.smartwatch.phaser.SleepPhaserControl;
import com.zalvadex.hecz.flex.DataXY;
import com.zalvadex.hecz.flex.FlashTab;
import com.zalvadex.hecz.flex.GenerateSound3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** The flash table, the sound generator and the firmware upgrade's failure report. */
@RunWith(RobolectricTestRunner.class)
public class FlashSoundAndUpgradeTest {

    @Test
    public void flashTabHandsOutEachTimeOnceAndDropsPassedTimes() {
        FlashTab tab = FlashTab.getInstance();
        tab.resetFlashTab();
        // Repeated adding of 0.1 gives 0, 0.1, 0.2 and just over 0.3, all below 0.35, so four
        // times are queued; hence the small deltas below.
        for (double t = 0; t < 0.35; t += 0.1) tab.insert2flashTab(t);
        assertEquals(0.0, tab.getFlashTime(), 0);
        assertEquals(0.1, tab.getFlashTime(), 1e-9);
        // Clock 0.15 drops 0 and 0.1, both already sent, leaving two unsent times.
        tab.readPcmmBuffer2Time(0.15);
        assertEquals(2, tab.getPcmmNData());
        assertEquals(0.2, tab.getFlashTime(), 1e-9);
        // Passed times are dropped whether they were sent or not.
        tab.readPcmmBuffer2Time(0.25);
        assertEquals(0.3, tab.getFlashTime(), 1e-9);
        assertNull(tab.getFlashTime());
        tab.resetFlashTab();
        assertEquals(0, tab.getPcmmNData());
        assertNull(tab.getFlashTime());
    }

    private static GenerateSound3 sound(String program) throws IOException {
        DataXY data = new DataXY();
        data.open(new ByteArrayInputStream(program.getBytes(StandardCharsets.US_ASCII)));
        return new GenerateSound3(data);
    }

    @Test
    public void soundIsStereoPcmOfTheProgramsLengthWithABeatAtTheProgramsFrequency() throws IOException {
        GenerateSound3 sound = sound("0 20\n1 20\n");
        assertEquals(1.0, sound.getLength(), 0);
        byte[] second = new byte[44100 * 4];
        // One second is 176400 bytes; asking for 400 more still returns only that many.
        assertEquals(second.length, sound.read(second, 0, second.length + 400));
        assertEquals(0, sound.read(second, second.length, 400));
        // Rising zero crossings a second: 200 Hz left, 220 Hz right.
        assertEquals(200, risingZeroCrossings(second, 0), 1);
        assertEquals(220, risingZeroCrossings(second, 2), 1);
    }

    private static int risingZeroCrossings(byte[] pcm, int channelOffset) {
        int count = 0;
        short previous = 0;
        for (int i = channelOffset; i < pcm.length; i += 4) {
            // Little-endian to signed: the low byte is masked to 0..255 and the high byte keeps
            // its sign through the shift.
            short sample = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
            // previous starts at 0, so the first sample never counts; one rising crossing per
            // cycle gives the frequency over one second.
            if (previous < 0 && sample >= 0) count++;
            previous = sample;
        }
        return count;
    }

    @Test
    public void stimulationFrequencyFollowsTheProgramToThePositionReached() throws IOException {
        GenerateSound3 sound = sound("0 10\n2 4\n");
        assertEquals(10, sound.getStimFrequency(0), 1e-9);
        byte[] buffer = new byte[22050 * 4];
        int position = 0;
        while (position < 44100 * 4) position += sound.read(buffer, position, buffer.length);
        // After one second of a ramp from 10 Hz to 4 Hz over 2 s: 10 + (4 - 10) * 1 / 2 = 7.
        assertEquals(7, sound.getStimFrequency(0), 1e-3);
    }

    @Test
    public void firmwareUpgradeReportsAMissingImageWithoutThrowing() {
        Application application = RuntimeEnvironment.getApplication();
        final Throwable[] failure = {null};
        new FirmwareUpgrade(application, null, "missing.s", new SleepPhaserControl.ProgressListener() {
            @Override
            public void progress(float progress) {
                fail();
            }

            @Override
            public void failure(Throwable throwable) {
                failure[0] = throwable;
            }
        }).run();
        assertTrue(failure[0] instanceof IOException);
    }
}
