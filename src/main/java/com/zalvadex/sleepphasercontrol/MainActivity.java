/*
 * Connects a phone to a Bluetooth LE lamp through SleepPhaserControl and drives it from one
 * screen: light on and off, color, device mode switches, firmware upgrades, a diagnostic report,
 * and a flashing mode paced by generated audio. onCreate binds views and listeners, checks
 * permissions and auto-connects to the saved MAC; onResume starts one Timer carrying a PIR poll
 * and a stepwise reconnect task, and onPause disconnects and stops it. Worker and timer threads
 * share the static phaserControl and the flags isConnecting, isUpgrading, isBootloaderMode and
 * connectIter, and post their view changes through the handler. The flashing mode stops the
 * regular timers and runs its own 500 ms timer that feeds queued FlashTab times to the lamp.
 */
package com.zalvadex.sleepphasercontrol;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorChangedListener;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.zalvadex.hecz.flex.DataXY;
import com.zalvadex.hecz.flex.FlashTab;
import com.zalvadex.hecz.flex.GenerateSound3;
import com.zalvadex.hecz.flex.IListenerOfPlayer;
import com.zalvadex.hecz.flex.WaveStream;
import com.urbandroid.common.logging.Logger;
import com.urbandroid.demogui.Tools;
import com.urbandroid.sleep.bluetoothle.BluetoothException;
import com.urbandroid.sleep.bluetoothle.DeviceLookup;
import com.urbandroid.sleep.bluetoothle.NotificationsNotReceivedException;
import com.urbandroid.sleep.bluetoothle.SingleCharacteristicClient;
import com.urbandroid.sleep.smartwatch.phaser.FirmwareUpgrade;
import com.urbandroid.sleep.smartwatch.phaser.SleepPhaser;
import com.urbandroid.sleep.smartwatch.phaser.SleepPhaserControl;
import com.urbandroid.sleep.smartwatch.phaser.SleepPhaserModes;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;

public class MainActivity extends AppCompatActivity implements IListenerOfPlayer {

    /**
     * Static, true between onResume and onPause; the PIR reading and the reconnect task's actions
     * require it. During a flashing run onPause returns before clearing it.
     */
    static boolean active = false;

    private static volatile SleepPhaser phaser;

    /**
     * Shared by the UI, timer and worker threads, hence static volatile. It is created lazily by
     * connect and doFirmwareUpgradeAgree and set back to null by the reconnect task's first step
     * and by a connect that ends without a link, so most callers check it for null or go through
     * isConnected first.
     */
    private static volatile SleepPhaserControl phaserControl;

    /**
     * Firmware number this build offers: appended to the upgrade button label, compared for
     * equality when an upgrade is verified, and once fwversion reaches it setEnabledButtons keeps
     * the upgrade button disabled.
     */
    private static final int LATEST_FW_VERSION = 41;

    /**
     * Created with the Activity on the main thread, so runnables posted to it run on the UI
     * thread; timer tasks and connect threads use it for their view changes.
     */
    private final Handler handler = new Handler();

    private View btn_lighton;
    private View btn_lightoff;
    private View btn_color;
    private View btn_rstfw;
    private View btn_flash;

    private Button btn_upgradeFw;
    private Button btn_upgradeFwSM;
    private Button btn_upgradeFwVT;
    private Button btn_find;
    private Button btn_sendReport;

    private Switch switch_doubleClick;
    private Switch switch_invert;
    private Switch switch_lowlight;
    private Switch switch_autoOff;

    private EditText output;

    private ProgressBar progressPirSum;

    private MediaPlayer mp;

    private SleepPhaserModes spModes;

    private SingleCharacteristicClient gattClient = null;

    /**
     * Counts taps on the output view; the fifth tap reveals the service buttons, and any value
     * above 4 also lets the PIR task print min and max readings.
     */
    private int unlockCounter = 0;

    private int currentBackgroundColor = Color.WHITE;

    /**
     * Last color picked, white until the picker is used; the light-on button reapplies it.
     */
    private int r = 255;
    private int g = 255;
    private int b = 255;

    /**
     * Alpha byte of the picked color, 0 to 255; it is only logged.
     */
    private int intensity = 255;

    /**
     * Step of the reconnect sequence in MyTimerReconnect: 1 drops the control object, 2 to 4
     * reconnect, 5 tries an unauthenticated connect and wraps to 0. Successful connects, onResume
     * and the upgrade thread reset it to 0 so the sequence starts over.
     */
    private int connectIter = 0;

    private String version = "";

    /**
     * Ring buffer of the last 15 PIR readings; iPir is the next slot to write and wraps to 0, and
     * nPir counts ticks of the PIR task including the skipped first one.
     */
    private int pirArray[] = new int[15];

    private int iPir = 0;
    private int lastPir = 700;
    private int nPir = 0;

    private MyTimerTask myTask = null;
    private Timer myTimer = null;

    private BluetoothDevice device;

    private boolean isConnecting = false;
    private boolean isUpgrading = false;

    /**
     * Both stay -1 until read. fwversion below 0 makes the reconnect task call readInfo, 38 or
     * more enables mode reading, above 39 shows the auto-off switch, and reaching
     * LATEST_FW_VERSION disables the upgrade button.
     */
    private long serialNumber = -1;
    private int fwversion = -1;


    private boolean isStartedFlashing = false;

    /**
     * Set when an unauthenticated connect succeeds; while true the reconnect task neither
     * reconnects nor reads info or modes. A verified upgrade clears it.
     */
    private boolean isBootloaderMode = false;

    private boolean isConnected = false;
    private boolean isStartedMindMachine = false;

    /**
     * Countdown of PIR-task ticks, decremented only while phaserControl exists; when it hits
     * exactly 0 the report button is enabled again. At 200 ticks of 200 ms this is about 40
     * seconds.
     */
    private int iReportEnabled = REPORT_ENABLE_STEPS;
    private static final int REPORT_ENABLE_STEPS = 200;

    private String mac = null;


    /**
     * When true, reconnect steps 2 to 4 use the unauthenticated connect as well.
     */
    private boolean isOnlyFW = false;

    /**
     * True only when the last checkServicesAndPermission call passed all four checks; it gates
     * auto-connect at start and the device search.
     */
    private boolean isPermissionAndServicesOK = false;

    /**
     * Shared queue of flash times: fillBuffer adds to it and the flashing timer takes up to 70 per
     * tick to send to the lamp.
     */
    public FlashTab flashTab = FlashTab.getInstance();

    /** constant for external device, pcmm -> sec */
    private double tConst = 9765.625;

    /**
     * Factor applied to each flash time before it is converted to device units and sent; 1.0 sends
     * the queued times unchanged.
     */
    private double delta = 1.0;

    private WaveStream ws = null;

    /**
     * Subfolder of the app's internal files directory holding the report's screenshot and log.
     */
    private static final String APP_DIRECTORY = "sleepphasercontrol";

    /**
     * Sets up logging, binds views and wires each listener, then runs the permission and service
     * checks. Auto-connect to the saved MAC only starts when those checks all pass; otherwise the
     * user must use Find, which checks again.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.initialize(this, "BLEDemo", 200000, 1, 1);


        setContentView(R.layout.sleepphasercontrol);

        // Locks to the sensor variant of whichever orientation is current at start, so the screen
        // may turn 180 degrees but never switches between portrait and landscape.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        Tools.checkPermission(this);

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        setTitle(getTitle().toString() + " " + version);

        output = findViewById(R.id.output);
        // A null key listener makes the log view read-only while keeping it clickable for the
        // unlock taps.
        output.setKeyListener(null);

        btn_lighton = findViewById(R.id.lighton);
        btn_lightoff = findViewById(R.id.lightoff);

        btn_color = findViewById(R.id.colorPicker);
        btn_upgradeFw = findViewById(R.id.upgradeFw);
        // The label ends with the firmware number that the verification step after an upgrade
        // expects.
        btn_upgradeFw.setText(btn_upgradeFw.getText().toString() + LATEST_FW_VERSION);

        btn_upgradeFwSM = findViewById(R.id.upgradeFwSM);
        btn_upgradeFwVT = findViewById(R.id.upgradeFwVT);
        btn_find = findViewById(R.id.find);

        btn_sendReport = findViewById(R.id.sendReport);
        switch_doubleClick = findViewById(R.id.switchDoubleClick);
        switch_invert = findViewById(R.id.switchInvert);
        switch_lowlight = findViewById(R.id.switchLowLight);
        switch_autoOff = findViewById(R.id.switchAutoOff);
        progressPirSum = findViewById(R.id.pirSum);
        btn_rstfw = findViewById(R.id.resetEEPROM);
        btn_flash = findViewById(R.id.flash);

        btn_color.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                colorPickerDialog();
            }
        });


        // No modes are known before a connection, so setSwitches hides the double-click, low-light
        // and auto-off switches.
        spModes = null;

        setSwitches();

        btn_sendReport.setEnabled(true);
        btn_sendReport.setText("Send Report");

        output.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unlockCounter++;
                logMinor("unlockCounter = " + unlockCounter);

                // Uses == so only the fifth tap reveals the service buttons, relabels the main
                // upgrade button and opens the serial number dialog; later taps only keep
                // counting.
                if (unlockCounter == 5) {
                    btn_rstfw.setVisibility(View.VISIBLE);
                    btn_flash.setVisibility(View.VISIBLE);

                    btn_upgradeFw.setText("upgrade SP");

                    btn_upgradeFwSM.setVisibility(View.VISIBLE);
                    btn_upgradeFwVT.setVisibility(View.VISIBLE);

                    changeSerialNumber();
                }
            }
        });

        btn_rstfw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isConnected()) {
                    output("reseting...");
                    phaserControl.resetEEPROM();
                    logMinor("reset eeprom");

                    output("reset finnished");
                    // After the EEPROM reset the modes are read back so the switches show the
                    // device's values.
                    spModes = phaserControl.getModes();
                    logMinor("spmodes 1 - " + spModes.toString());
                    output(spModes.toString());
                    setSwitches();
                }
            }
        });


        // With no flash timer, the flashing mode starts. Otherwise its timer, sound and backup
        // file are stopped, so it can start again, and the regular timers take over again.
        btn_flash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isConnected()) {
                    if (timer == null) {
                        startMindMachine();
                    } else {
                        // cancel drops further flashing ticks; m_stop then ends the audio
                        // generator loop after its current pass, and the backup file is closed
                        // before the regular timers restart.
                        timer.get().cancel();
                        timer.get().purge();
                        timer = null;
                        m_stop = true;
                        m_audioTrack.release();
                        try {
                            finalFos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Clearing the flag lets onResume and onPause manage the link and timers
                        // again and allows a new run.
                        isStartedMindMachine = false;
                        startTimers();
                    }
                }
            }
        });

        btn_lighton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isConnected()) {
                    try {
                        phaserControl.lampOn();
                        // Same order as changeBackgroundColor: lamp on, intensity call with 0,
                        // then the stored r, g, b. Any exception is only logged.
                        phaserControl.setIntensity(0);
                        phaserControl.setRGB(r, g, b);
                    } catch (Exception e) {
                        logMinor(e.getMessage());
                    }
                }
            }
        });

        btn_lightoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isConnected()) {
                    try {
                        phaserControl.lampOff();
                    } catch (Exception e) {
                        logMinor(e.getMessage());
                    }
                }
            }
        });

        btn_upgradeFw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The upgrade buttons require only an existing control object, not a live link,
                // since the upgrade thread connects without authentication itself; each of the
                // three strings picks the firmware file handed to FirmwareUpgrade.
                if (phaserControl != null) {
                    doFirmwareUpgrade("pcmm.s");
                }
            }
        });

        btn_upgradeFwSM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (phaserControl != null) {
                    doFirmwareUpgrade("pcmmbtg.s");
                }
            }
        });

        btn_upgradeFwVT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (phaserControl != null) {
                    doFirmwareUpgrade("pcmmvictory.s");
                }
            }
        });

        btn_sendReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                shareForDeveloper();
            }
        });

        btn_find.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                findDevices();
            }
        });


        // Each mode switch writes the new value, then reads all modes back and redraws the
        // switches from them, so they show what the device reports rather than the tap. A
        // NotificationsNotReceivedException from the read is reported as firmware that lacks the
        // feature.
        switch_doubleClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isConnected()) {
                    output.setText("Set doubleClick to " + (switch_doubleClick.isChecked() ? "on" : "off"));

                    logMinor("Set doubleClick to " + (switch_doubleClick.isChecked() ? "on" : "off"));

                    phaserControl.setDoubleClick(switch_doubleClick.isChecked());
                    try {
                        spModes = phaserControl.getModes();
                        logMinor("spmodes 1 - " + spModes.toString());
                        output(spModes.toString());
                        setSwitches();
                        output.setText(spModes.toString());
                    } catch (NotificationsNotReceivedException e) {
                        output.setText("Your firmware not support this feature, please make upgrade.");
                    }
                }

            }
        });

        switch_lowlight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isConnected()) {
                    output.setText("Set lowlight to " + (switch_lowlight.isChecked() ? "on" : "off"));

                    phaserControl.setLowLight(switch_lowlight.isChecked());
                    try {
                        spModes = phaserControl.getModes();
                        output(spModes.toString());
                        setSwitches();
                        output.setText(spModes.toString());
                    } catch (NotificationsNotReceivedException e) {
                        output.setText("Your firmware not support this feature, please make upgrade.");
                    }
                }
            }
        });

        switch_autoOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isConnected()) {
                    output.setText("Set autoOff to " + (switch_autoOff.isChecked() ? "on" : "off"));
                    phaserControl.setAutoOff(switch_autoOff.isChecked());
                    try {
                        spModes = phaserControl.getModes();
                        output(spModes.toString());
                        setSwitches();
                        output.setText(spModes.toString());
                    } catch (NotificationsNotReceivedException e) {
                        output.setText("Your firmware not support this feature, please make upgrade.");
                    }
                }
            }
        });

        switch_invert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isConnected()) {
                    output.setText("Set invert to " + (switch_invert.isChecked() ? "on" : "off"));
                    // Invert has no control method here: a two-byte command goes straight to the
                    // GATT client, the MODE code followed by 'I' for on or 'i' for off, with a 10
                    // second timeout. Unlike the other switches it does not call setSwitches.
                    int invert = switch_invert.isChecked() ? 'I' : 'i';
                    gattClient.write(new byte[]{(byte) SleepPhaserControl.MODE, (byte) invert}, 10000);
                    try {
                        spModes = phaserControl.getModes();
                        output.setText(spModes.toString());
                    } catch (NotificationsNotReceivedException e) {
                        output.setText("Your firmware not support this feature, please make upgrade.");
                    }
                }
            }
        });

        // The bar shows max minus min of the last 15 PIR samples; ProgressBar clamps larger
        // spreads to the 800 maximum.
        progressPirSum.setMax(800);

        output("When something will be wrong, please wait or to run the app again. If the problem persists, please click on button Report. Thank you, team Example Devices.");
        checkServicesAndPermission();


        // loadMac returns null for a missing value or one under four characters, such as the empty
        // string the reconnect task saves after a full failed cycle, so no auto-connect happens
        // then.
        mac = loadMac();
        if (mac != null) {
            output("Last connected Sleep Phaser: " + mac);
            if (isPermissionAndServicesOK) connect(true);
        }


    }


    /**
     * Counts four passing checks: fine location permission, Bluetooth permission, an enabled
     * adapter and an enabled GPS or network location provider. Permission requests are
     * asynchronous, so a grant made in their dialogs is only seen the next time this runs, for
     * example from findDevices.
     */
    private void checkServicesAndPermission() {

        int result = 0;

        output("Check permissions.");
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            output("Location not granted!");
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                Toast.makeText(this, "Please enable location service for bluetooth find.", Toast.LENGTH_SHORT).show();
            }

            // Request the fine location permission required for bluetooth discovery
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 10 /* PERMISSION_REQUEST_FINE_LOCATION */);
        } else {
            output("Location granted - OK.");
            result ++;
        }

            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                output("Bluetooth not granted!");
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.BLUETOOTH)) {
                    Toast.makeText(this, "Please enable bluetooth for connect with Sleep Phaser.", Toast.LENGTH_SHORT).show();
                }

                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.BLUETOOTH}, 11);
            } else {
                output("Bluetooth granted - OK.");
                result ++;
            }


        // A null default adapter means the phone has no Bluetooth; that and a disabled adapter
        // both leave the count below 4.
        BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
        if (bta == null) {
            output("Device does not support Bluetooth.");

        } else if (!bta.isEnabled()) {
            output("Bluetooth is not enabled.");

        } else {
            output("Bluetooth is enabled - OK");
            result ++;
        }

        // check if location is enabled, if not propose to enable it
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        // An exception from isProviderEnabled leaves that provider counted as disabled.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            // ignored
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            // ignored
        }

        // Either provider is enough; only when both are off does the dialog offer the location
        // settings screen, and the check still fails for this call.
        if (!gps_enabled && !network_enabled) { // notify user
            output("Location is not enabled!");

            new AlertDialog.Builder(this)
                    .setMessage("Location service is not enabled, cannot find bluetooth Sleep Phaser")
                    .setPositiveButton("Open location settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    }).setNegativeButton("Cancel", null)
                    .show();

        } else {
            output("Location service is enabled - OK");
            result ++;
        }

        // Example: both permissions granted and Bluetooth on but location off gives 3, so the flag
        // is false.
        if (result == 4) isPermissionAndServicesOK = true;
        else isPermissionAndServicesOK = false;
    }


    /**
     * The search runs on a new thread while the choice dialog opens at once on its adapter;
     * DeviceLookup.find scans for 15 seconds and the predicate adds each matching name as it is
     * seen. Picking a name and confirming stores its MAC and connects with authentication.
     */
    private void findDevices() {

        if (!isPermissionAndServicesOK) {
            checkServicesAndPermission();
            if (!isPermissionAndServicesOK) return;
        }

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(MainActivity.this, android.R.layout.select_dialog_singlechoice);
        final Map<String, String> nameMacMap = new HashMap<>();

        new Thread() {
            @Override
            public void run() {

            try {
                    output("Looking for Sleep Phasers...");
                    super.run();
            DeviceLookup.Predicate test = new DeviceLookup.Predicate() {
            @Override
            public boolean test(BluetoothDevice device) {
                String name = device.getName();
                if (name != null) {
                    // Strip line breaks from the name before comparing.
                    name = name.replaceAll("(\\r|\\n)", "");
                }
                Logger.logInfo("SleepPhaserLookup: testing: '" + device.getAddress() + "' '" + name + "'");

                // After trimming, a name matches when it equals "HC-08" or is SP followed only by
                // digits, e.g. "SP1042 " matches but "SP-1" does not.
                if (name!= null &&
                        (name.equals("HC-08") || name.trim().matches("SP\\d+"))) {
                    Logger.logInfo("SleepPhaserLookup: The device looks like a SleepPhaser.");
                    addUniqueToArrayAdpter(arrayAdapter, name);
                    // When two devices share a name, the first MAC seen is kept and the later
                    // device cannot be selected.
                    if (!nameMacMap.containsKey(name)) nameMacMap.put(name, device.getAddress());
                    // Returns false for matches too, so the lookup never receives a hit from this
                    // predicate; results reach the user only through the adapter and the map.
                    return false;
                } else return false;
            }
        };

                DeviceLookup.find(MainActivity.this, test, 15000);
            } catch (RuntimeException e) {
                // If the lookup throws, the message goes to the log view and isConnecting is
                // cleared.
                output("Sorry, something went wrong, please wait or to run the app again. If the problem persists, please send us this output. " + e.getClass().getSimpleName() + " " + e.getMessage());
                isConnecting = false;
            }
            }

        }.start();

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(MainActivity.this);
        builderSingle.setIcon(R.drawable.ic_launcher_foreground);
        builderSingle.setTitle("Select One Name:-");

        builderSingle.setNegativeButton("cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The row text is the device name; its MAC is looked up in nameMacMap only when
                // the choice is confirmed.
                final String strName = arrayAdapter.getItem(which);
                AlertDialog.Builder builderInner = new AlertDialog.Builder(MainActivity.this);
                builderInner.setMessage(strName);
                builderInner.setTitle("Your Selected Item is");
                builderInner.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        mac = nameMacMap.get(strName);
                        output("Connecting to " + mac);
                        // Saving first lets later app starts and the reconnect task reuse this
                        // lamp.
                        saveMac(mac);
                        connect(true);
                        dialog.dismiss();

                    }
                });
                builderInner.show();
            }
        });
        builderSingle.show();

    }

    /**
     * Linear scan by name, so repeated sightings of one device add a single row.
     */
    private void addUniqueToArrayAdpter(ArrayAdapter<String> arrayAdapter, String name) {

        boolean contins = false;

        for (int i = 0; i<  arrayAdapter.getCount(); i++) {
            if (arrayAdapter.getItem(i).equals(name)) {
                contins = true;
                break;
            }
        }

        if (!contins) arrayAdapter.add(name);
    }


    /**
     * Reads serial number and firmware version, repeating both reads once when the version comes
     * back -1, then for firmware 38 or newer reads the modes and refreshes the switches. Any
     * exception is logged and drops the link, which lets the reconnect task take over.
     */
    private void readInfo() {

        try {
            serialNumber = phaserControl.getSerialNumber();
            fwversion = phaserControl.getVersion();
            if (fwversion == -1) {
                serialNumber = phaserControl.getSerialNumber();
                fwversion = phaserControl.getVersion();
            }

        if (serialNumber > 0) {
            output("SerialNumber = " + serialNumber);
        }

        if (fwversion > 0) {
            output("Version fw = " + fwversion);
        }

        if (fwversion >= 38) {
            spModes = phaserControl.getModes();
            output(spModes.toString());
            setSwitches();
        }

        } catch (Exception e) { logMinor("readInfo " + e.toString()); phaserControl.disconnectSync();
        }
    }

    /**
     * Posted to the UI thread because worker and timer threads call it. No modes hides three
     * switches; new-type buttons show double-click and low-light, plus auto-off for firmware above
     * 39, for example 40 or 41. The invert switch is only shown when the device reports invert on.
     */
    private void setSwitches() {

        handler.post(new Runnable() {

            @Override
            public void run() {

                try {


                    if (spModes == null) {
                        switch_doubleClick.setVisibility(View.GONE);
                        switch_lowlight.setVisibility(View.GONE);
                        switch_autoOff.setVisibility(View.GONE);
                    }
                    else {
                        if (spModes.isModeNewTypeOfButton()) {
                            switch_doubleClick.setEnabled(true);
                            switch_lowlight.setEnabled(true);
                            switch_doubleClick.setVisibility(View.VISIBLE);
                            switch_doubleClick.setChecked(spModes.isModeDoubleClick());
                            switch_lowlight.setVisibility(View.VISIBLE);
                            switch_lowlight.setChecked(spModes.isModeLowLight());
                            if (fwversion > 39) {
                                switch_autoOff.setVisibility(View.VISIBLE);
                                switch_autoOff.setChecked(spModes.isModeAutoOff());
                            }

                        } else {
                            switch_doubleClick.setEnabled(false);
                            switch_lowlight.setEnabled(false);
                            switch_doubleClick.setVisibility(View.GONE);
                            switch_lowlight.setVisibility(View.GONE);
                        }
                        if (spModes.isModeInvert()) {
                            switch_invert.setVisibility(View.VISIBLE);
                            switch_invert.setChecked(spModes.isModeInvert());
                        }
                    }

            } catch (Exception e) {
                logMinor(e.getMessage());
            }
            }
        });


    }



    /**
     * Synchronized because UI, timer and worker threads all call it. Besides answering, it tracks
     * the change from connected to disconnected: buttons are disabled once per drop, and the
     * switches are refreshed on each negative answer.
     */
    private synchronized boolean isConnected() {
        if (phaserControl != null) {
            if (phaserControl.isConnected()) {
                isConnected = true;
                return true;
            } else {
                if (isConnected) {
                    disableButtons();
                    isConnected = false;
                    logMinor("0 - connectIter = 0;");
                }
                setSwitches();
                return false;
            }
        } else {
            setSwitches();
         if (isConnected) {
             disableButtons();
             isConnected = false;
         }

            return false;
        }

    }

    private void setEnabledButtons(boolean isEnabled) {

        // Returns when called before onCreate has bound the views.
        if (btn_color == null) {
            return;
        }

        btn_color.setEnabled(isEnabled);

        btn_lighton.setEnabled(isEnabled);
        btn_lightoff.setEnabled(isEnabled);

        // Example: fwversion 41 keeps it disabled; fwversion 40 with a saved MAC enables it even
        // while disconnected; with no MAC it follows isEnabled.
        btn_upgradeFw.setEnabled(fwversion >= LATEST_FW_VERSION ? false : (mac != null ? true : isEnabled));

        switch_doubleClick.setEnabled(isEnabled);
        switch_lowlight.setEnabled(isEnabled);

        switch_invert.setEnabled(isEnabled);
    }

    private void enableButtons() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                setEnabledButtons(true);
            }
        });
    }

    /**
     * Enables only the upgrade button; used after a bootloader connect or a failed connect so an
     * upgrade stays possible.
     */
    private void enableFwUpgrade() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                btn_upgradeFw.setEnabled(true);
            }
        });
    }

    private void disableButtons() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                setEnabledButtons(false);
            }
        });
    }

    private void doFirmwareUpgrade(final String fw) {
        final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
        alertDialog.setTitle("UPGRADE FIRMWARE");
        alertDialog.setMessage("During the upgrade, do not disconnect your mobile phone nor your lamp.  It is important to be in an environment where there is not much electromagnetic interference.  Always wait for successful completion. If something goes wrong, you can try to run the upgrade again. To do so, just unplug the lamp, reconnect it and try the upgrade again. Unsuccessful upgrades are not covered by the warranty. If you damage the lamp during the upgrade, you can send a report to the developer or send the device for repair to the address below.\n\n Example Devices, Ltd.\n Sample Street 1, building 1\n 000 00 Sample City\n Example Country\n\nThe price of the repair is 10USD and the shipping costs are 9USD.");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "I agree",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        doFirmwareUpgradeAgree(fw);
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.cancel();
                    }
                });

        alertDialog.show();

    }

/**
 * Returns when a connect thread is running. Otherwise timers stop and isUpgrading is set so
 * onPause keeps the link and timers and onResume does not restart them. A new thread builds the
 * control from the saved MAC if needed, connects without authentication, runs FirmwareUpgrade
 * synchronously, then reads the version back to verify it.
 */
private void doFirmwareUpgradeAgree(final String fw) {
        logMinor("doFirmwareUpgrade - connected = " + isConnected() + ", connecting = " + isConnecting + ", active = " + active);
        if (isConnecting) return;
        disableButtons();
        stopTimers();

        isUpgrading = true;

        new Thread() {

            @Override
            public void run() {
                try {
                    logMinor("Connect start");
                    isConnecting = true;
                    // With neither control nor saved MAC there is nothing to upgrade; the return
                    // still goes through the finally block below.
                    if (phaserControl == null) {
                        if (mac != null) {
                            BluetoothManager bluetoothManager =
                                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                            device = bluetoothManager.getAdapter().getRemoteDevice(mac);
                            phaserControl = new SleepPhaserControl(MainActivity.this, device);
                            gattClient = phaserControl.getBleClient();
                        } else {
                            return;
                        }
                    }

                    if (phaserControl != null) {
                        if (!phaserControl.isConnected()) {
                            try {
                                phaserControl.connectWithoutAuthenticate();
                            } catch (Exception e) {
                                logMinor("connectWithoutAuthenticate " + e);
                                return;
                            }
                        }

                        // One-element array so the anonymous listener can set it; it is read after
                        // run() returns.
                        final boolean[] isFailure = {false};
                        try {
                            logMinor("Running firmware upgrade");
                            output("Running firmware upgrade, please keep the phone close to the Phaser. Don't turn off Bluetooth, don't turn off the Phaser.");

                            new FirmwareUpgrade(MainActivity.this, gattClient, fw, new SleepPhaserControl.ProgressListener() {
                                @Override
                                public void progress(float v) {

                                }

                                @Override
                                public void failure(Throwable throwable) {
                                    isFailure[0] = true;
                                }
                            }).run();

                            // On a reported failure the link is dropped and a fresh control object
                            // is built for the same device before returning; the finally block
                            // still runs after this return.
                            if (isFailure[0]) {
                                output("Firmware upgrade failed, please try again.");
                                phaserControl.disconnectSync();

                                phaserControl = new SleepPhaserControl(MainActivity.this, device);
                                connectIter = 0;
                                logMinor("2 - connectIter = 0;");
                                isUpgrading = false;
                                isConnected = false;
                                isConnecting = false;
                                if (myTimer == null) startTimers();
                                return;
                            }

                            output("Firmware upgrade finished, needs to be verified...");
                        } catch (Exception e) {
                            logMinor("Firmware upgrade failed");
                            output("Firmware upgrade failed, please try again.");
                            logMinor(e.toString());
                        } finally {
                            try {
                                // Half a second passes before the version is read back, whether
                                // the upgrade ended normally or threw.
                                sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }
                        output("Verifying the installed firmware...");
                        // Up to three reads, 500 ms apart, retried only on RuntimeException.
                        // Example: two throws then a reply means the third read decides; any
                        // reply, matching or not, ends the loop.
                        int verifyRetryCount = 3;
                        while (verifyRetryCount > 0) {
                            try {
                                fwversion = phaserControl.getVersion();

                                // toto treba aktualizovat
                                if (fwversion != LATEST_FW_VERSION ) {
                                    output("Failed to upgrade firmware. Firmware version: " + fwversion);

                                    logMinor("Failed to upgrade firmware. Firmware version: " + fwversion);
                                } else {
                                    output("Everything looks fine, congrats. Firmware version: " + fwversion);

                                    isBootloaderMode = false;

                                    // Clearing spModes makes readInfo and the reconnect task read
                                    // the modes of the new firmware.
                                    spModes = null;

                                    readInfo();

                                    logMinor("after firmware - connected = " + isConnected() + ", connecting = " + isConnecting + ", active = " + active);
                                }
                                break;
                            } catch (RuntimeException e) {
                                if (--verifyRetryCount > 0) {
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e1) {
                                        // ignored
                                    }
                                } else {
                                    output("Firmware upgrade failed, please try again.");
                                    logMinor(e.toString());
                                }
                            }
                        }

                    }

                } finally {
                    // Runs on every exit from the thread, including the early returns: buttons
                    // enabled, counter reset, flags cleared and timers restarted if stopped.
                    enableButtons();
                    connectIter = 0;
                    logMinor("2 - connectIter = 0;");
                    isUpgrading = false;
                    isConnected = true;

                    isConnecting = false;
                    if (myTimer == null) startTimers();
                }
            }
        }.start();
    }





    /**
     * commit writes synchronously before returning.
     */
    public void saveMac(String mac) {

        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(getString(R.string.SLMac), mac);
        editor.commit();
    }

    /**
     * Stores null under the same key, which loadMac reports as no MAC.
     */
    public void resetMac() {

        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(getString(R.string.SLMac), null);
        editor.commit();
    }

    public String loadMac() {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        String mac = sharedPref.getString(getString(R.string.SLMac), null);
        if (mac != null) {
            // Values shorter than four characters count as no MAC.
            if (mac.length() < 4) {
                return null;
            }

        }

        return mac;
    }

    /**
     * Clears modes and disables buttons, then connects on a new thread. With auth true it uses the
     * authenticated connect; with false it connects without authentication and treats the link as
     * bootloader mode that only allows an upgrade. Once linked it reads serial, version and modes,
     * and enables the buttons only for an authenticated connect with a known version.
     */
    private void connect(final boolean auth) {

        spModes = null;
        logMinor("*Connect start auth = " + auth + ", iter = " + connectIter);
        disableButtons();

        new Thread() {

            @Override
            public void run() {
                try {

                    logMinor("Connect start");
                    isConnecting = true;
                    // A control object is built only when none exists, from the saved MAC or else
                    // from the device of an earlier connection; an existing one is reused.
                    if (phaserControl == null) {
                        if (mac != null) {
                            BluetoothManager bluetoothManager =
                                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                            device = bluetoothManager.getAdapter().getRemoteDevice(mac);
                            phaserControl = new SleepPhaserControl(MainActivity.this, device);
                            gattClient = phaserControl.getBleClient();

                        } else {
                            phaserControl = new SleepPhaserControl(MainActivity.this, device);
                            gattClient = phaserControl.getBleClient();
                        }
                    } else {
                        output("Connecting...");
                    }

                    logMinor("Connect start phaserControl.isConnected() = " + phaserControl.isConnected());
                    if (!phaserControl.isConnected()) {
                        try {

                            if (auth) {
                                try {
                                    // On a BluetoothException whose message contains "Unexpected"
                                    // it waits a second and authenticates again. Other
                                    // BluetoothExceptions are dropped here and the isConnected
                                    // check below decides.
                                    phaserControl.connect(10 * 1000);
                                } catch (BluetoothException e) {
                                    if (e.getMessage().contains("Unexpected")) {
                                        try {
                                            sleep(1000);
                                        } catch (InterruptedException ex) {
                                            // ignored
                                        }
                                        phaserControl.authenticate();
                                    }
                                }
                            } else {
                                phaserControl.connectWithoutAuthenticate();
                            }

                            logMinor("Connect start 2 phaserControl.isConnected() = " + phaserControl.isConnected());
                            if (phaserControl.isConnected()) {
                                output("Connected.");
                                serialNumber = phaserControl.getInfo().getSerialNumber();
                                if (serialNumber > 0) {
                                    output("SerialNumber = " + serialNumber);
                                }

                                fwversion = phaserControl.getInfo().getFirmwareVersion();
                                if (fwversion > 0) {
                                    output("Version fw = " + fwversion);
                                }
                                // Firmware below 38 is not asked for modes, so the switches stay
                                // hidden.
                                if (fwversion >= 38) {
                                    spModes = phaserControl.getModes();
                                    output(spModes.toString());
                                }

                                setSwitches();
                                if (fwversion > 0 && auth) {
                                    enableButtons();
                                    connectIter = 0;
                                    logMinor("3 - connectIter = 0;");
                                }
                                if (!auth) {
                                    output("Connected in bootloader mode - only upgrade fw.");
                                    enableFwUpgrade();
                                    isBootloaderMode = true;
                                    connectIter = 0;
                                    logMinor("4 - connectIter = 0;");
                                }


                            } else {
                                logMinor("Connect !phaserControl.isConnected()" + auth);
                                // Dropping the object makes the next connect build a new one.
                                phaserControl = null;
                                isConnecting = false;
                                enableFwUpgrade();
                            }
                        } catch (RuntimeException e) {
                            enableFwUpgrade();
                            logMinor("Connect RuntimeException = " + e + ", connectIter = " + connectIter);
                            // Errors are shown to the user only after more than three reconnect
                            // steps, so early retries stay in the log.
                            if (connectIter > 3) {
                                output("* Sorry, something went wrong, please wait or try to run the app again. If the problem persists, please send us this output. " + e.getClass().getSimpleName() + " " + e.getMessage());
                            }
                            isConnecting = false;
                            return;
                        }
                    }

                } finally {
                    // isConnecting is cleared on every exit so the reconnect task can try again.
                    isConnecting = false;
                }
            }
        }.start();
    }

    /**
     * Asks for a new serial number, parses it as a long and writes it; a non-numeric entry makes
     * Long.parseLong throw, which is only logged. After writing, the link is dropped so the
     * reconnect task connects again.
     */
    private void changeSerialNumber() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Serial number");


        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String serialNumber = input.getText().toString();
                try {
                    phaserControl.setSerialNumber(Long.parseLong(serialNumber));
                    phaserControl.disconnectSync();
                    isConnected = false;
                } catch (Exception e) {
                    logMinor(e.getMessage());
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * During a flashing run nothing changes. Otherwise, when idle and disconnected, the reconnect
     * sequence restarts at step 1, and the timers start unless an upgrade is running.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (isStartedMindMachine) return;
        if (!isUpgrading) {
            if (!isConnected()) {
                if (!isConnecting) {
                    logMinor("onResume Connect start");
                    connectIter = 0;
                    logMinor("5 - connectIter = 0;");
                }
            }
        }
        active = true;
        if (!isUpgrading) startTimers();
    }

    /**
     * Both tasks share one Timer, and a java.util.Timer runs its tasks on a single thread, so the
     * PIR poll and the reconnect task never overlap. The null check keeps repeated calls from
     * adding a second set.
     */
    private void startTimers() {
        if (myTimer == null) {
            logMinor("StartTimer");
            myTask = new MyTimerTask();
            MyTimerReconnect myTimerReconnect = new MyTimerReconnect();
            myTimer = new Timer();
            myTimer.schedule(myTask, 2000, 200);
            myTimer.schedule(myTimerReconnect, 500, 600);
        }
    }

    /**
     * cancel discards the scheduled tasks; nulling the field lets startTimers create a new Timer,
     * since a canceled one cannot take new tasks.
     */
    private void stopTimers() {
        if (myTimer != null) {
            logMinor("StopTimer");
            myTimer.purge();
            myTimer.cancel();
            myTimer = null;
        }
    }

    /**
     * During a flashing run nothing is stopped. Otherwise the link is dropped and timers stopped,
     * except during an upgrade, which must not be interrupted.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (isStartedMindMachine) return;
        active = false;
        if (phaserControl != null) {
            if (phaserControl.isConnected()) {
                if (!isUpgrading) {
                    phaserControl.disconnectSync();
                    output("Disconnected");
                    logMinor("Disconnected");
                }
            }
        }
        if (!isUpgrading) stopTimers();
    }



    /**
     * Runs every 200 ms after a 2 second delay. It counts down to re-enabling the report button,
     * then, when connected, active, not connecting and on firmware 39 or newer, stores one PIR
     * reading and shows the spread of the last 15 on the progress bar.
     */
    class MyTimerTask extends TimerTask {

        @Override
        public void run() {
            if (phaserControl == null) return;

            iReportEnabled--;
            if (iReportEnabled > 0) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                    }

                });

            }

            if (iReportEnabled == 0) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        btn_sendReport.setEnabled(true);
                        btn_sendReport.setText("Send Report ");

                    }
                });
            }

            if (isConnected() && active && !isConnecting) {
                if (phaserControl.getInfo().getFirmwareVersion() < 39) return;
                try {
                    // nPir is a multiple of 1000000 on the first tick (0) and every millionth
                    // after it; those ticks only count and take no sample.
                    if ((nPir % 1000000) == 0) nPir++;
                    else {
                        pirArray[iPir] = phaserControl.getCurrentPIR();
                        iPir ++;
                        nPir++;

                        if (iPir >= pirArray.length) iPir = 0;

                        // Min starts at 4096 and max at 0 so the first slot sets both; slots not
                        // yet written still hold 0 and count toward the minimum. Example: readings
                        // between 650 and 720 give a spread of 70.
                        int pirMin = 4096, pirMax = 0;
                        for (int i = 0; i < pirArray.length; i++) {
                            if (pirArray[i] < pirMin) pirMin = pirArray[i];
                            if (pirArray[i] > pirMax) pirMax = pirArray[i];
                        }

                        // iPir returns to 0 once per 15 samples, about every 3 seconds, and only
                        // then, after the unlock taps, the range is printed.
                        if (iPir == 0 && unlockCounter > 4) output("Pir min=" + pirMin + " max=" + pirMax);

                        // Range of the last samples
                        final int pirSumDelta  = pirMax - pirMin;

                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                // nPir * 2 > 15 holds from nPir 8 on, so the bar waits for seven
                                // stored samples.
                                if ((nPir * 2) > pirArray.length) progressPirSum.setProgress(pirSumDelta);
                            }

                        });
                    }

                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Runs every 600 ms after 500 ms. While a MAC is known, the lamp is disconnected, the activity
     * is active and no connect runs, each tick advances connectIter by one step; once connected it
     * fills in missing version info and modes.
     */
    class MyTimerReconnect extends TimerTask {

        @Override
        public void run() {
            if (mac == null) return;
            logMinor("mac = " + mac);

            if (!isConnected() && active && !isConnecting && !isBootloaderMode) { // ak je inbootloader - tak sa nikam nepripoji
                if (phaserControl != null) {
                    logMinor("Reconnect - disconnect");
                    phaserControl.disconnectSync();
                }
                logMinor("Reconnect - Connect");
                // Example from disconnected: tick 1 drops the control, ticks 2 to 4 start
                // connects, tick 5 tries an unauthenticated connect, resets the counter and saves
                // an empty MAC so the next app start does not auto-connect; the mac field itself
                // stays set. Ticks that find a connect running do not advance.
                connectIter++;
                switch (connectIter) {
                    case 1: phaserControl = null; break;
                    case 2: if (isOnlyFW) connect(false); else connect(true); break;
                    case 3: if (isOnlyFW) connect(false); else connect(true); break;
                    case 4: if (isOnlyFW) connect(false); else connect(true); break;
                    case 5: { connect(false); connectIter = 0;  saveMac("");  logMinor("5 - connectIter = 0;");} break;
                    default:
                }
            }

            // fwversion below 0 means no info was read yet, for example after a connect whose
            // reads failed.
            if (isConnected() && active && !isConnecting && fwversion < 0) {
                if (!isBootloaderMode) {
                    readInfo();
                    enableButtons();
                }
            }

            // Fetches modes when still missing on firmware 38 or newer; a RuntimeException is
            // logged and the next tick tries again.
            if (spModes == null && isConnected() && active && !isConnecting && fwversion >= 38) {
                if (!isBootloaderMode) {
                    try {
                        spModes = phaserControl.getModes();
                        output(spModes.toString());
                        setSwitches();


                        enableButtons();
                    } catch (RuntimeException e) {
                        logMinor("getModes " + e);
                    }
                }
            }


        }
    }

    /**
     * Each color change while dragging is sent to the lamp, and OK sends the final color once
     * more; Cancel leaves the last previewed color on the lamp.
     */
    void colorPickerDialog() {
        ColorPickerDialogBuilder
                .with(this)
                .setTitle("Choose color")
                .initialColor(currentBackgroundColor)
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12)
                .setOnColorSelectedListener(new OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int selectedColor) {
                    }
                })
                .setOnColorChangedListener(new OnColorChangedListener() {
                    @Override
                    public void onColorChanged(int selectedColor) {

                        // Handle on color change
                        logMinor("onColorChanged: 0x" + Integer.toHexString(selectedColor));
                        changeBackgroundColor(selectedColor);
                    }
                })
                .setPositiveButton("ok", new ColorPickerClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                        changeBackgroundColor(selectedColor);
                    }
                })
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .build()
                .show();
    }

    /**
     * Splits the ARGB int. Example 0xFF3366CC: r 51, g 102, b 204. The alpha mask leaves a
     * negative int, so the arithmetic shift gives -1, and & 255 turns it into 255.
     */
    private void changeBackgroundColor(int selectedColor) {
        r = (selectedColor & 0xff0000) >> 16;
        g = (selectedColor & 0xff00) >> 8;
        b = (selectedColor & 0xff);
        intensity =  (selectedColor & 0xff000000) >> 24;
        intensity = intensity & 255;
        logMinor("intesity: " + intensity);

        // Sends only while connected; otherwise the color stays in r, g, b for the light-on
        // button.
        if (isConnected()) {
            phaserControl.lampOn();
            phaserControl.setIntensity(0);
            phaserControl.setRGB(r,g,b);
        }
    }


    /**
     * Posted to the UI thread. Appends a bulleted line and keeps only the last 8 lines; example: 8
     * lines plus a new one gives 9, and the first is dropped. The whole kept text goes to the log
     * each time.
     */
    private void output(final String message) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                String messageRow="\u2022 " + message;
                Editable editable = output.getText();
                String text = "" + editable + (editable.length() == 0 ? "" : "\n") + messageRow;

                // Keep the output restricted
                String[] split = text.split("\n");
                if (split.length > 8) {
                    int start = split.length - 8;
                    int end = split.length;
                    text =  StringUtils.join(Arrays.copyOfRange(split, start, end) , "\n");

                }

                // Log to file
                logMinor(text);

                output.setText(text);
            }
        });
    }

    /**
     * Saves a screenshot of the main layout as PNG and the log buffer as text in the app's files
     * folder, then opens a share chooser with both attached. A failure writing the screenshot is
     * only printed; a failure in the text part skips the chooser.
     */
    private void shareForDeveloper() {
        String fileName = "";
        View view = findViewById(R.id.mainLayout);

        // The drawing cache supplies a bitmap of the view as currently drawn.
        view.setDrawingCacheEnabled(true);
        Bitmap bitmap = view.getDrawingCache();

        // Screenshot of the main layout
        File f = new File(getFilesDir()+File.separator + APP_DIRECTORY + "/Screen");
        f.mkdirs();
        String root = getFilesDir().toString();
        File screenshotFile = new File(root, APP_DIRECTORY + "/Screen/StressLocatorResult" + "_" +
                CalendarTime.getActualDate() + ".png");

        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(screenshotFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        // Log buffer
        f = new File(getFilesDir()+File.separator + APP_DIRECTORY + "/Screen");
        f.mkdirs();
        root = getFilesDir().toString();

        fileName = "/StressLocatorResult" + "_" +
                CalendarTime.getActualDate() + ".txt";

        File reportFile = new File(root, APP_DIRECTORY + "/Screen" + fileName);

            FileOutputStream fos1 = null;




            try {
                fos1 = new FileOutputStream(reportFile);

                StringBuffer stringBuffer = new StringBuffer();

                List<Logger.LogRecord> arr = Logger.getLogBuffer();
                for (int i = 0; i < arr.size(); i++) {
                    stringBuffer.append(arr.get(i).getFormattedRecord() + "\n");
                }

                // The version header goes first, ahead of all log records.
                stringBuffer.insert(0,"version: SleepPhaser Control " + version + "\n");

                fos1.write(stringBuffer.toString().getBytes());
                fos1.flush();

                Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "SleepPhaser Control - Developer report");
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@devices.example"});
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Please add your comment here: ");

                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(
                            this,
                            "com.zalvadex.sleepphasercontrol.fileprovider", reportFile);
                } else uri = Uri.parse("file://" + reportFile.getAbsolutePath());

                Uri uri1;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri1 = FileProvider.getUriForFile(
                            this,
                            "com.zalvadex.sleepphasercontrol.fileprovider", screenshotFile);
                } else uri1 = Uri.parse("file://" + screenshotFile.getAbsolutePath());
                ArrayList<Uri> imageUris = new ArrayList<Uri>();
                imageUris.add(uri);
                imageUris.add(uri1);
                // Both files go in one EXTRA_STREAM list, which ACTION_SEND_MULTIPLE expects.
                sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);

                startActivity(Intent.createChooser(sendIntent,"Send options"));


            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fos1 != null) fos1.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


        /**
         * Both log helpers write the same info-level record with a class prefix; those records
         * form the buffer the report exports.
         */
        private void logMajor(String s) {
        Logger.logInfo("MainActivity: " + s);
    }

    private void logMinor(String s) {
        Logger.logInfo("MainActivity: " + s);
    }


    /**
     * Seconds of flash times fillBuffer queues ahead of the elapsed flashing time.
     */
    public static final double BUFFER_TIME_SIZE = 2.0;

    /**
     * Signal generator built from the asset program; it supplies both the audio bytes and the
     * stimulation frequency used for flash spacing.
     */
    GenerateSound3 sound;

    AudioTrack m_audioTrack;
    Thread m_noiseThread;
    /**
     * Set to true by the flash button to end the generator loop; start() clears it.
     */
    boolean m_stop = false;

    /**
     * Only the time is queued; rate and ac_dc are ignored.
     */
    public static void insert2flashTab(double time, double rate, double ac_dc)
    {
        FlashTab.getInstance().insert2flashTab(time);
    }





    /**
     * Runs on its own low-priority thread until m_stop. On Android N and later the track buffer is
     * first set to 44100 frames. Each pass asks the generator for data and writes all 22050 bytes,
     * about 5512 stereo 16-bit frames or 125 ms at 44100 Hz; the blocking stream write paces the
     * loop.
     */
    Runnable m_noiseGenerator = new Runnable() {
        @Override
        public void run() {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            byte[] buffer = new byte[22050];

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                logMinor("Generated = bufferSize = " + m_audioTrack.getBufferSizeInFrames() + ", cap = " + m_audioTrack.getBufferCapacityInFrames());
                int minBuffSize = 44100;
                m_audioTrack.setBufferSizeInFrames(minBuffSize);

                logMinor("Generated = bufferSize = " + m_audioTrack.getBufferSizeInFrames() + ", cap = " + m_audioTrack.getBufferCapacityInFrames());
            }


            int count = 0;
            while (!m_stop) {
                try {
                    count += sound.read(buffer, count, buffer.length);
                    m_audioTrack.write(buffer, 0, buffer.length);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Loads program01.avs from assets into DataXY (a failed open is only printed), builds the
     * generator and a 44100 Hz stereo 16-bit streaming AudioTrack, then starts the generator
     * thread. Playback starts later, on the flashing timer's first tick, together with flashOn.
     */
    void start()
    {
        DataXY dataXY = new DataXY();
        try {
            dataXY.open(getAssets().open("program01.avs"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        sound = new GenerateSound3(dataXY);
        m_stop = false;


        m_audioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                44100,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT,
                44100,
                AudioTrack.MODE_STREAM);


        // ----------------- noise ----------------
        m_noiseThread = new Thread(m_noiseGenerator);
        m_noiseThread.start();
    }



    /**
     * Player listener callback; nothing here reacts to state changes.
     */
    @Override
    public void changeState(int i) {

    }

    /**
     * Reads the stimulation frequency from the generator, 10 Hz if none exists and 8 Hz when above
     * 50, then queues flash times 1/fm apart until 500 entries or until the next time is more than
     * BUFFER_TIME_SIZE past the elapsed time. Example: fm 10 and 3.0 s elapsed queues times 0.1 s
     * apart until currTime reaches about 5.0 s.
     */
    private void fillBuffer() {
        // get info from Simulation
        double fm = 10;

        if (sound != null) {
            fm = sound.getStimFrequency(0);
        }

        if (fm > 50 ) fm = 8;

            logMinor("fm = " + fm);

        currFlashTime = (System.currentTimeMillis() - startTime) / 1000.0;
        // fill buffer
        while (flashTab.getPcmmNData() < 500) {
            if ((currTime - BUFFER_TIME_SIZE < currFlashTime) || currTime - BUFFER_TIME_SIZE / fm < currFlashTime) {
                flashTab.insert2flashTab(currTime);
                currTime += 1.0 / fm;
            } else {
                break;
            }
        }

        logMinor("J2XX - fillbuffer " + currTime);
    }





    /**
     * Next flash time to queue, in seconds from startTime; it only grows during a run and is reset
     * when a run starts.
     */
    private double currTime;
    private double currFlashTime;
    private long   startTime;

    /**
     * Null until the first run and again after the flash button stops one; the flash button uses
     * this to tell start from stop.
     */
    AtomicReference<Timer> timer;

    /**
     * Backup record of each tick: device time counter and elapsed milliseconds.
     */
    FileOutputStream finalFos;

    /**
     * Runs once per flashing run, because isStartedMindMachine is set first and gates both this
     * method and onResume/onPause until the flash button stops the run.
     */
    void startMindMachine() {
        if (isStartedMindMachine) return;
        isStartedMindMachine = true;

        // Backup folder on external storage, created if missing.
        File     file      = Environment.getExternalStorageDirectory();
        File     path_     = new File(file.getPath() + "/Android/data/com.urbandroid.demogui/files") ;


        if (!path_.exists()) path_.mkdirs();
        isStartedFlashing = false;
        startTime = System.currentTimeMillis();
        currTime = 0.0;
        currFlashTime = (System.currentTimeMillis() - startTime) / 1000.0;
        // The queue is emptied and timing reset before the generator starts, so fillBuffer's first
        // pass queues times from 0.
        flashTab.resetFlashTab();

        start();				// starts generate signal
        fillBuffer();			// fill flasher

        // stop old timer
        stopTimers();

        timer = new AtomicReference<>();



        // main timer
        try {
            finalFos = new FileOutputStream(path_.getPath() + "/recordsbackup.txt");
            if (timer.get() == null) {
                timer.set(new Timer());
                final long[] startTime_ = {System.currentTimeMillis()};

                stopTimers();

                // Leaves the lamp off before flashing begins.
                phaserControl.lampOn();
                phaserControl.lampOff();

                // Fires every 500 ms from the start and posts its work to the UI thread, so each
                // lamp call of the run happens there. The first tick turns flashing on and starts
                // audio playback together.
                timer.get().scheduleAtFixedRate(new TimerTask() {

                    @Override
                    public void run() {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                currFlashTime = (System.currentTimeMillis() - startTime_[0]) / 1000.0;
                                if (!isStartedFlashing) {
                                    isStartedFlashing = true;

                                    phaserControl.flashOn();

                                    m_audioTrack.play();
                                    logMinor("start flashing");
                                }
                                // Device counter in device units; dividing by tConst gives
                                // seconds, and both it and system time are logged and recorded.
                                long time = phaserControl.getTimeNumber();
                                logMinor("Time = " + time / tConst + ", System = " + (System.currentTimeMillis() - startTime_[0]) / 1000.0);
                                try {
                                    finalFos.write((time + ";" + (System.currentTimeMillis() - startTime_[0]) + "\n\r").getBytes());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                // Passes the device time in seconds to the queue, then refills it
                                // to keep BUFFER_TIME_SIZE seconds of times ahead.
                                flashTab.readPcmmBuffer2Time(time / tConst);
                                // replenish the flash buffer
                                fillBuffer();

                                // Sends at most 70 times per tick, stopping early when the queue
                                // is empty. Example: t 1.5 s with delta 1.0 gives 1.5 × 9765.625 =
                                // 14648.4375, sent as 14648 after truncation.
                                for(int i = 0; i < 70; ++i) {
                                    Double t = flashTab.getFlashTime();
                                    if (t == null) {
                                        output("Time = NULL");
                                        break;
                                    }

                                    t = t * delta;
                                    phaserControl.setFlashTime((long)(t * tConst));
                                    output("Time = " + ((long)(t * tConst)));
                                }

                            }
                        });
                    }

                }, 0, 500);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

    }

    }
