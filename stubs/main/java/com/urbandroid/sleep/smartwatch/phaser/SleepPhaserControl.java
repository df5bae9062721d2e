// Replacement, written for this project, of the lamp library's SleepPhaserControl: every command
// the app gives the lamp, sent through one SingleCharacteristicClient. The command bytes are here
// and nowhere else: ASCII, two letters, then any argument in decimal. The lamp answers only the
// queries, with the query's two letters followed by the value.
package com.urbandroid.sleep.smartwatch.phaser;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.urbandroid.sleep.bluetoothle.BluetoothException;
import com.urbandroid.sleep.bluetoothle.SingleCharacteristicClient;

import java.nio.charset.StandardCharsets;

public class SleepPhaserControl {

    public interface ProgressListener {
        void progress(float progress);

        void failure(Throwable throwable);
    }

    public static final String AUTHENTICATE = "AU";
    public static final String SERIAL_NUMBER = "SN";
    public static final String VERSION = "VE";
    public static final String MODES = "C?";
    /** A mode: 'C' and the mode's letter, upper case on, lower case off. */
    public static final char MODE = 'C';
    public static final char DOUBLE_CLICK = 'D';
    public static final char LOW_LIGHT = 'L';
    public static final char AUTO_OFF = 'A';
    public static final char INVERT = 'I';
    public static final String RESET_EEPROM = "RE";
    public static final String LAMP_ON = "L1";
    public static final String LAMP_OFF = "L0";
    public static final String INTENSITY = "IN";
    /** Followed by "r,g,b". */
    public static final String RGB = "RG";
    public static final String SET_SERIAL_NUMBER = "SS";
    public static final String FLASH_ON = "FO";
    public static final String TIME_NUMBER = "FT";
    public static final String FLASH_TIME = "FS";
    public static final String PIR = "PI";
    /** Enters the bootloader, which then takes S-records one a write and answers each. */
    public static final String BOOTLOADER = "BL";
    public static final String RECORD_ACCEPTED = "OK";
    public static final String RECORD_REFUSED = "ER";
    /** What the bootloader answers to any other command. */
    public static final String BOOTLOADER_UNKNOWN = "?";

    static final long TIMEOUT_MS = 3000;

    private final SingleCharacteristicClient client;
    private final SleepPhaser info = new SleepPhaser();

    public SleepPhaserControl(Context context, BluetoothDevice device) {
        client = new SingleCharacteristicClient(context, device);
    }

    public SingleCharacteristicClient getBleClient() {
        return client;
    }

    /** Links, authenticates and reads the info; when a step fails the link is dropped. */
    public void connect(long timeoutMs) {
        client.connect(timeoutMs);
        try {
            authenticate();
            getSerialNumber();
            getVersion();
        } catch (RuntimeException e) {
            client.disconnect();
            throw e;
        }
    }

    public void connectWithoutAuthenticate() {
        client.connect(TIMEOUT_MS);
    }

    public void authenticate() {
        request(AUTHENTICATE);
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public void disconnectSync() {
        client.disconnect();
    }

    public SleepPhaser getInfo() {
        return info;
    }

    public long getSerialNumber() {
        info.serialNumber = Long.parseLong(request(SERIAL_NUMBER));
        return info.serialNumber;
    }

    public int getVersion() {
        info.firmwareVersion = Integer.parseInt(request(VERSION));
        return info.firmwareVersion;
    }

    public SleepPhaserModes getModes() {
        return new SleepPhaserModes(request(MODES));
    }

    public void setDoubleClick(boolean on) {
        setMode(DOUBLE_CLICK, on);
    }

    public void setLowLight(boolean on) {
        setMode(LOW_LIGHT, on);
    }

    public void setAutoOff(boolean on) {
        setMode(AUTO_OFF, on);
    }

    public void resetEEPROM() {
        send(RESET_EEPROM);
    }

    public void lampOn() {
        send(LAMP_ON);
    }

    public void lampOff() {
        send(LAMP_OFF);
    }

    public void setIntensity(int intensity) {
        send(INTENSITY + intensity);
    }

    public void setRGB(int r, int g, int b) {
        send(RGB + r + "," + g + "," + b);
    }

    public void setSerialNumber(long serialNumber) {
        send(SET_SERIAL_NUMBER + serialNumber);
    }

    public void flashOn() {
        send(FLASH_ON);
    }

    /** The lamp's flash clock in ticks since flashOn, 9765.625 a second. */
    public long getTimeNumber() {
        return Long.parseLong(request(TIME_NUMBER));
    }

    public void setFlashTime(long ticks) {
        send(FLASH_TIME + ticks);
    }

    public int getCurrentPIR() {
        return Integer.parseInt(request(PIR));
    }

    private void setMode(char mode, boolean on) {
        send("" + MODE + (on ? mode : Character.toLowerCase(mode)));
    }

    private void send(String command) {
        client.write(command.getBytes(StandardCharsets.US_ASCII), TIMEOUT_MS);
    }

    /** Returns what the lamp answers after the query's own letters. */
    private String request(String query) {
        String answer = new String(client.writeAndRead(query.getBytes(StandardCharsets.US_ASCII), TIMEOUT_MS),
                StandardCharsets.US_ASCII);
        if (!answer.startsWith(query)) {
            throw new BluetoothException("Unexpected answer '" + answer + "' to " + query);
        }
        return answer.substring(query.length());
    }
}
