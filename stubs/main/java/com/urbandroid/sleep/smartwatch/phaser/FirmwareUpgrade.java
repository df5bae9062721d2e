// Replacement, written for this project, of the lamp library's FirmwareUpgrade: sends a firmware
// image (Motorola S-record text from the app's assets) to the lamp's bootloader, record by record.
package com.urbandroid.sleep.smartwatch.phaser;

import android.content.Context;

import com.urbandroid.sleep.bluetoothle.BluetoothException;
import com.urbandroid.sleep.bluetoothle.SingleCharacteristicClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FirmwareUpgrade {

    private final Context context;
    private final SingleCharacteristicClient client;
    private final String assetName;
    private final SleepPhaserControl.ProgressListener listener;

    public FirmwareUpgrade(Context context, SingleCharacteristicClient client, String assetName,
                           SleepPhaserControl.ProgressListener listener) {
        this.context = context;
        this.client = client;
        this.assetName = assetName;
        this.listener = listener;
    }

    /** Reports failure to the listener instead of throwing. The bootloader checks each checksum. */
    public void run() {
        try {
            List<String> records = readRecords();
            String answer = send(SleepPhaserControl.BOOTLOADER);
            if (!answer.equals(SleepPhaserControl.BOOTLOADER)) {
                throw new BluetoothException("Unexpected answer '" + answer + "' to the bootloader command");
            }
            for (int i = 0; i < records.size(); i++) {
                answer = send(records.get(i));
                if (!answer.equals(SleepPhaserControl.RECORD_ACCEPTED)) {
                    throw new BluetoothException("Record " + (i + 1) + " refused: '" + answer + "'");
                }
                listener.progress((i + 1f) / records.size());
            }
        } catch (IOException | RuntimeException e) {
            listener.failure(e);
        }
    }

    private String send(String text) {
        return new String(client.writeAndRead(text.getBytes(StandardCharsets.US_ASCII), SleepPhaserControl.TIMEOUT_MS),
                StandardCharsets.US_ASCII);
    }

    private List<String> readRecords() throws IOException {
        List<String> records = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(context.getAssets().open(assetName), StandardCharsets.US_ASCII))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;
                if (!line.matches("S[0-9]([0-9A-Fa-f]{2})+")) {
                    throw new IOException("Not an S-record in " + assetName + ": " + line);
                }
                records.add(line);
            }
        }
        if (records.isEmpty() || !records.get(records.size() - 1).matches("S[789].*")) {
            throw new IOException("No end record in " + assetName);
        }
        return records;
    }
}
