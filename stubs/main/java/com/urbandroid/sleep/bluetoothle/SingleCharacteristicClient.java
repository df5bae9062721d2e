// Replacement, written for this project, of the lamp library's SingleCharacteristicClient: a GATT
// link to the lamp's one serial characteristic; what is written goes to the lamp, what the lamp
// answers comes back by notification.
package com.urbandroid.sleep.bluetoothle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SingleCharacteristicClient {

    public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final BluetoothDevice device;
    private final BlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();

    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCharacteristic characteristic;
    private volatile boolean linkUp = false;
    /** Counted down by the callback that ends the step under way (callbacks may come before the call returns). */
    private volatile CountDownLatch step = new CountDownLatch(1);

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            linkUp = newState == BluetoothProfile.STATE_CONNECTED;
            step.countDown();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            step.countDown();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            step.countDown();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            step.countDown();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            answers.add(c.getValue().clone());
        }
    };

    public SingleCharacteristicClient(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
    }

    /** Links to the lamp, finds the characteristic and turns its notifications on. */
    public synchronized void connect(long timeoutMs) {
        step = new CountDownLatch(1);
        gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
        await(timeoutMs, "connect");
        if (!linkUp) {
            disconnect();
            throw new BluetoothException("Could not connect to " + device.getAddress());
        }
        step = new CountDownLatch(1);
        if (gatt.discoverServices()) await(timeoutMs, "service discovery");
        BluetoothGattService service = gatt.getService(SERVICE);
        BluetoothGattCharacteristic c = service == null ? null : service.getCharacteristic(CHARACTERISTIC);
        if (c == null || !gatt.setCharacteristicNotification(c, true)) {
            disconnect();
            throw new BluetoothException("No serial characteristic on " + device.getAddress());
        }
        BluetoothGattDescriptor descriptor = c.getDescriptor(CLIENT_CONFIG);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        step = new CountDownLatch(1);
        gatt.writeDescriptor(descriptor);
        await(timeoutMs, "notification set-up");
        characteristic = c;
    }

    public boolean isConnected() {
        return linkUp && characteristic != null;
    }

    public synchronized void write(byte[] data, long timeoutMs) {
        BluetoothGattCharacteristic c = characteristic;
        BluetoothGatt g = gatt;
        if (c == null || g == null || !linkUp) throw new BluetoothException("Not connected");
        step = new CountDownLatch(1);
        c.setValue(data);
        c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        if (!g.writeCharacteristic(c)) throw new BluetoothException("Write refused");
        await(timeoutMs, "write");
    }

    /**
     * Writes and returns the lamp's next answer; answers that came before the write are dropped,
     * so an answer nobody read is not taken for this one.
     */
    public synchronized byte[] writeAndRead(byte[] data, long timeoutMs) {
        answers.clear();
        write(data, timeoutMs);
        try {
            byte[] answer = answers.poll(timeoutMs, TimeUnit.MILLISECONDS);
            if (answer == null) throw new NotificationsNotReceivedException("No answer in " + timeoutMs + " ms");
            return answer;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new NotificationsNotReceivedException("Interrupted");
        }
    }

    public void disconnect() {
        BluetoothGatt g = gatt;
        characteristic = null;
        gatt = null;
        if (g != null) {
            g.disconnect();
            g.close();
        }
        linkUp = false;
    }

    private void await(long timeoutMs, String what) {
        try {
            if (!step.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                disconnect();
                throw new BluetoothException("Timed out: " + what);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new BluetoothException("Interrupted: " + what);
        }
    }
}
