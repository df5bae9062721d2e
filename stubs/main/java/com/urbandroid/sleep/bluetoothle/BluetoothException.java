// Replacement, written for this project, of the lamp library's BluetoothException: a failed
// Bluetooth step (unchecked).
package com.urbandroid.sleep.bluetoothle;

public class BluetoothException extends RuntimeException {

    public BluetoothException(String message) {
        super(message);
    }
}
