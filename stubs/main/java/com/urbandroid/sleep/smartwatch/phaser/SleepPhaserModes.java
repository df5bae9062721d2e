// Replacement, written for this project, of the lamp library's SleepPhaserModes: the modes the lamp
// reports, one '0' or '1' each in the order of the fields.
package com.urbandroid.sleep.smartwatch.phaser;

import com.urbandroid.sleep.bluetoothle.BluetoothException;

public class SleepPhaserModes {

    private final boolean newTypeOfButton;
    private final boolean doubleClick;
    private final boolean lowLight;
    private final boolean autoOff;
    private final boolean invert;

    public SleepPhaserModes(String flags) {
        if (!flags.matches("[01]{5}")) {
            throw new BluetoothException("Unexpected modes answer '" + flags + "'");
        }
        newTypeOfButton = flags.charAt(0) == '1';
        doubleClick = flags.charAt(1) == '1';
        lowLight = flags.charAt(2) == '1';
        autoOff = flags.charAt(3) == '1';
        invert = flags.charAt(4) == '1';
    }

    public boolean isModeNewTypeOfButton() {
        return newTypeOfButton;
    }

    public boolean isModeDoubleClick() {
        return doubleClick;
    }

    public boolean isModeLowLight() {
        return lowLight;
    }

    public boolean isModeAutoOff() {
        return autoOff;
    }

    public boolean isModeInvert() {
        return invert;
    }

    @Override
    public String toString() {
        return "Modes: double click " + onOff(doubleClick) + ", low light " + onOff(lowLight)
                + ", auto off " + onOff(autoOff) + ", invert " + onOff(invert)
                + (newTypeOfButton ? ", new button" : ", old button");
    }

    private static String onOff(boolean on) {
        return on ? "on" : "off";
    }
}
