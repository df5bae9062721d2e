// Replacement, written for this project, of the lamp library's SleepPhaser: the lamp's info as
// SleepPhaserControl last read it (-1 where it has not been read).
package com.urbandroid.sleep.smartwatch.phaser;

public class SleepPhaser {

    volatile long serialNumber = -1;
    volatile int firmwareVersion = -1;

    public long getSerialNumber() {
        return serialNumber;
    }

    public int getFirmwareVersion() {
        return firmwareVersion;
    }
}
