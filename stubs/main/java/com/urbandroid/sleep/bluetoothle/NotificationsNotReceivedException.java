// Replacement, written for this project, of the lamp library's NotificationsNotReceivedException:
// the lamp did not answer in time.
package com.urbandroid.sleep.bluetoothle;

public class NotificationsNotReceivedException extends BluetoothException {

    public NotificationsNotReceivedException(String message) {
        super(message);
    }
}
