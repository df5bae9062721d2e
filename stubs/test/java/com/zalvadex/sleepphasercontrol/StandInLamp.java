// Stand-in for the lamp (a device), on Robolectric's Bluetooth shadows: it shows up in BLE scans,
// accepts the GATT connection, offers the one serial characteristic, acts on the commands of
// SleepPhaserControl and FirmwareUpgrade and answers by notification. Not the real device.
package com.zalvadex.sleepphasercontrol;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;

import com.urbandroid.sleep.bluetoothle.SingleCharacteristicClient;
import com.urbandroid.sleep.smartwatch.phaser.SleepPhaserControl;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInLamp {

    public static final double TICKS_PER_SECOND = 9765.625;

    public final String mac;
    public volatile long serialNumber;
    public volatile int firmwareVersion;
    public volatile boolean newTypeOfButton = true;
    public volatile boolean doubleClick = false;
    public volatile boolean lowLight = false;
    public volatile boolean autoOff = false;
    public volatile boolean invert = false;
    public volatile boolean lightOn = false;
    public volatile int intensity = -1;
    public volatile String rgb = "";
    /** When flashOn came, -1 before; the flash clock counts from it. */
    public volatile long flashStartMs = -1;
    /** The flash times received, in ticks. */
    public final List<Long> flashQueue = new CopyOnWriteArrayList<>();
    public volatile int pir = 0;
    public volatile boolean bootloader = false;
    /** How many of the next mode queries go unanswered, as when an answer is lost. */
    public volatile int modeQueriesToMiss = 0;

    private final BluetoothDevice device;
    private final List<BluetoothGatt> links = new CopyOnWriteArrayList<>();
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;
    private volatile BluetoothGattCharacteristic characteristic;
    private int imageVersion = -1;

    /** Switches the host's Bluetooth adapter on and grants what the app asks for. */
    public static void switchHostOn(Application application) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** A lamp in range: every later scan sees it, and a connect reaches it. */
    public StandInLamp(String mac, String name, long serialNumber, int firmwareVersion) {
        this.mac = mac;
        this.serialNumber = serialNumber;
        this.firmwareVersion = firmwareVersion;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(mac);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(this::accept);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0L));
    }

    /** The links drop, as when the lamp goes out of range. */
    public void dropLink() {
        for (BluetoothGatt link : links) shadowOf(link).notifyDisconnection(mac);
    }

    public boolean isLinked() {
        for (BluetoothGatt link : links) if (shadowOf(link).isConnected()) return true;
        return false;
    }

    /** The flash clock in ticks since flashOn. */
    public long ticks() {
        return flashStartMs < 0 ? 0 : (long) ((System.currentTimeMillis() - flashStartMs) * TICKS_PER_SECOND / 1000);
    }

    private void accept(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        final BluetoothGattCallback appCallback = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SingleCharacteristicClient.SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(SingleCharacteristicClient.CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(SingleCharacteristicClient.CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(c);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                appCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                appCallback.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic written, int status) {
                String command = new String(written.getValue().clone(), StandardCharsets.US_ASCII);
                appCallback.onCharacteristicWrite(g, written, status);
                handle(command);
            }
        });
        app = appCallback;
        characteristic = c;
        gatt = newGatt;
        links.add(newGatt);
        shadow.notifyConnection(mac);
    }

    private void answer(String text) {
        byte[] value = text.getBytes(StandardCharsets.US_ASCII);
        characteristic.setValue(value);
        app.onCharacteristicChanged(gatt, characteristic, value);
    }

    private synchronized void handle(String command) {
        if (bootloader) {
            bootloaderCommand(command);
            return;
        }
        String code = command.length() < 2 ? command : command.substring(0, 2);
        String argument = command.substring(code.length());
        switch (code) {
            case SleepPhaserControl.AUTHENTICATE: answer(code); break;
            case SleepPhaserControl.SERIAL_NUMBER: answer(code + serialNumber); break;
            case SleepPhaserControl.VERSION: answer(code + firmwareVersion); break;
            case SleepPhaserControl.MODES:
                if (modeQueriesToMiss > 0) {
                    modeQueriesToMiss--;
                } else if (firmwareVersion >= 38) {
                    answer(code + flag(newTypeOfButton) + flag(doubleClick) + flag(lowLight) + flag(autoOff) + flag(invert));
                }
                break;
            case SleepPhaserControl.RESET_EEPROM: doubleClick = lowLight = autoOff = invert = false; break;
            case SleepPhaserControl.LAMP_ON: lightOn = true; break;
            case SleepPhaserControl.LAMP_OFF: lightOn = false; break;
            case SleepPhaserControl.INTENSITY: intensity = Integer.parseInt(argument); break;
            case SleepPhaserControl.RGB: rgb = argument; break;
            case SleepPhaserControl.SET_SERIAL_NUMBER: serialNumber = Long.parseLong(argument); break;
            case SleepPhaserControl.FLASH_ON: flashStartMs = System.currentTimeMillis(); flashQueue.clear(); break;
            case SleepPhaserControl.TIME_NUMBER: answer(code + ticks()); break;
            case SleepPhaserControl.FLASH_TIME: flashQueue.add(Long.parseLong(argument)); break;
            case SleepPhaserControl.PIR: answer(code + pir); break;
            case SleepPhaserControl.BOOTLOADER: bootloader = true; imageVersion = -1; answer(code); break;
            default:
                if (code.length() == 2 && code.charAt(0) == SleepPhaserControl.MODE && firmwareVersion >= 38) {
                    setMode(code.charAt(1));
                }
        }
    }

    private void setMode(char letter) {
        boolean on = Character.isUpperCase(letter);
        switch (Character.toUpperCase(letter)) {
            case SleepPhaserControl.DOUBLE_CLICK: doubleClick = on; break;
            case SleepPhaserControl.LOW_LIGHT: lowLight = on; break;
            case SleepPhaserControl.AUTO_OFF: autoOff = on; break;
            case SleepPhaserControl.INVERT: invert = on; break;
            default:
        }
    }

    private static char flag(boolean on) {
        return on ? '1' : '0';
    }

    /** Takes S-records; a complete image with good checksums starts the version in its S0 header. */
    private void bootloaderCommand(String command) {
        if (command.equals(SleepPhaserControl.BOOTLOADER)) {
            imageVersion = -1;
            answer(command);
            return;
        }
        if (!command.matches("S[0-9]([0-9A-F]{2})+")) {
            answer(SleepPhaserControl.BOOTLOADER_UNKNOWN);
            return;
        }
        byte[] bytes = new byte[(command.length() - 2) / 2];
        int sum = 0;
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(command.substring(2 + 2 * i, 4 + 2 * i), 16);
            sum += bytes[i] & 0xFF;
        }
        if ((bytes[0] & 0xFF) != bytes.length - 1 || (sum & 0xFF) != 0xFF) {
            answer(SleepPhaserControl.RECORD_REFUSED);
            return;
        }
        char type = command.charAt(1);
        if (type == '0') {
            Matcher number = Pattern.compile("(\\d+)\\s*$")
                    .matcher(new String(bytes, 3, bytes.length - 4, StandardCharsets.US_ASCII));
            imageVersion = number.find() ? Integer.parseInt(number.group(1)) : -1;
        }
        answer(SleepPhaserControl.RECORD_ACCEPTED);
        if (type >= '7' && imageVersion > 0) {
            firmwareVersion = imageVersion;
            bootloader = false;
        }
    }
}
