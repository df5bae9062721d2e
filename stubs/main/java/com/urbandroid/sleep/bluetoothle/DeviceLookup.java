// Replacement, written for this project, of the lamp library's DeviceLookup: a BLE scan that hands
// every device seen to a predicate.
package com.urbandroid.sleep.bluetoothle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class DeviceLookup {

    public interface Predicate {
        boolean test(BluetoothDevice device);
    }

    /**
     * Scans until the predicate accepts a device (returned) or the time is up (null).
     */
    public static BluetoothDevice find(Context context, final Predicate predicate, long timeoutMs) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            throw new BluetoothException("Bluetooth is not enabled");
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<BluetoothDevice> found = new AtomicReference<>();
        ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (done.getCount() > 0 && predicate.test(result.getDevice())) {
                    found.set(result.getDevice());
                    done.countDown();
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                done.countDown();
            }
        };
        scanner.startScan(callback);
        try {
            done.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            scanner.stopScan(callback);
        }
        return found.get();
    }
}
