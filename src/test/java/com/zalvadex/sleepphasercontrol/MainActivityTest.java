/*
 * Drives MainActivity under Robolectric against a StandInLamp, clicking views and dialog buttons
 * and then checking the lamp's fields and the text in the output box. setUp clears the static
 * phaserControl, switches the host on and makes a new lamp before each test builds the activity,
 * so no connection or lamp state carries over. Since the lamp answers on other threads, checks
 * that depend on it poll through waitFor; click and press idle the main looper so work the click
 * posted has run before the assertions.
 */
package com.zalvadex.sleepphasercontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;

import com.flask.colorpicker.ColorPickerView;
import com.urbandroid.common.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The app's functions, through MainActivity as it starts, with the stand-in lamp. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String MAC = "00:11:22:33:44:55";

    private StandInLamp lamp;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(MainActivity.class, "phaserControl", null);
        StandInLamp.switchHostOn(RuntimeEnvironment.getApplication());
        lamp = new StandInLamp(MAC, "SP1001", 1001, 41);
    }

    @After
    public void tearDown() {
        // Only when a test started the activity; the last test shows that pausing unlinks the
        // lamp.
        if (activity != null) controller.pause();
    }

    private void start(boolean savedMac) {
        if (savedMac) {
            // Saved under SLMac before the activity is built, and with commit rather than apply,
            // so the activity finds it as it starts and connects on its own.
            RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                    .edit().putString("SLMac", MAC).commit();
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void startConnected() throws InterruptedException {
        start(true);
        // Connected means the light button is enabled and the firmware version has been printed.
        waitFor("connected", () -> view(R.id.lighton).isEnabled() && output().contains("Version fw"));
    }

    private void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // Up to 20 s of real time; on timeout the failure message carries the output text.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs the tasks queued on the main looper on every try, so results posted from other
            // threads reach the views before done is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("no " + what + "; output: " + output());
            Thread.sleep(20);
        }
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String output() {
        return ((EditText) view(R.id.output)).getText().toString();
    }

    private void unlock() {
        // Five clicks on the output box open the hidden controls: the tests after this expect the
        // extra buttons to show and a dialog asking for a serial number.
        for (int i = 0; i < 5; i++) click(R.id.output);
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsTheChecksAndConnectsToTheSavedLamp() throws InterruptedException {
        start(true);
        assertEquals("SleepPhaser Control 1.0", activity.getTitle().toString());
        StringBuilder log = new StringBuilder();
        // The startup checks are read from the Logger buffer, whose records are formatted with a
        // time in front, so contains is used.
        for (Logger.LogRecord record : Logger.getLogBuffer()) log.append(record.getFormattedRecord());
        for (String check : new String[]{"Location granted - OK.", "Bluetooth granted - OK.",
                "Bluetooth is enabled - OK", "Location service is enabled - OK"}) {
            assertTrue(check, log.toString().contains(check));
        }
        waitFor("auto-connect", () -> output().contains("Connected.") && output().contains("SerialNumber = 1001"));
    }

    @Test
    public void findPicksTheLampSavesItsMacAndConnects() throws InterruptedException {
        // Set before start so the double click switch should come up checked once connected.
        lamp.doubleClick = true;
        start(false);
        click(R.id.find);
        AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The list fills as the scan finds the lamp, so the test waits for one entry.
        waitFor("the lamp in the list", () -> list.getListView().getAdapter().getCount() == 1);
        ListView listView = list.getListView();
        assertEquals("SP1001", listView.getAdapter().getItem(0));
        // Clicking the first item leads to a confirming dialog, whose positive button the next
        // line presses.
        listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor("connected controls", () -> view(R.id.lighton).isEnabled() && output().contains("Modes:"));
        assertTrue(output(), output().contains("Version fw = 41"));
        assertEquals(MAC, activity.loadMac());
        Switch doubleClick = (Switch) view(R.id.switchDoubleClick);
        assertEquals(View.VISIBLE, doubleClick.getVisibility());
        assertTrue(doubleClick.isChecked());
        assertEquals(View.VISIBLE, view(R.id.switchAutoOff).getVisibility());
    }

    @Test
    public void lightOnAndOff() throws InterruptedException {
        startConnected();
        click(R.id.lighton);
        assertTrue(lamp.lightOn);
        assertEquals(0, lamp.intensity);
        // Light on is expected to send white, 255 on each channel, with intensity 0.
        assertEquals("255,255,255", lamp.rgb);
        click(R.id.lightoff);
        assertFalse(lamp.lightOn);
    }

    @Test
    public void colourPickedOnTheWheelGoesToTheLamp() throws InterruptedException {
        startConnected();
        click(R.id.colorPicker);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ColorPickerView wheel = find(dialog.getWindow().getDecorView(), ColorPickerView.class);
        waitFor("a laid out wheel", () -> wheel.getWidth() > 0);
        // The right edge of the wheel is pure red.
        float x = wheel.getWidth() / 2f + Math.min(wheel.getWidth(), wheel.getHeight()) * 0.44f;
        float y = wheel.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Only the up event reports the colour as selected; the dialog's positive button then
        // passes the view's current colour on.
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(lamp.lightOn);
        assertEquals(0, lamp.intensity);
        assertEquals("255,0,0", lamp.rgb);
    }

    /**
     * Depth-first search returning the first view of the given type, or null.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void modeSwitchSetsTheModeAndOldFirmwareGetsTheMessage() throws InterruptedException {
        startConnected();
        click(R.id.switchDoubleClick);
        assertTrue(lamp.doubleClick);
        // The change is read back from the lamp and shown in the output.
        waitFor("modes read back", () -> output().contains("double click on"));

        // With firmware 37 both switches are expected to write nothing but the upgrade message,
        // which replaces the output text.
        lamp.firmwareVersion = 37;
        click(R.id.switchLowLight);
        assertEquals("Your firmware not support this feature, please make upgrade.", output());
        click(R.id.switchInvert);
        assertEquals("Your firmware not support this feature, please make upgrade.", output());
    }

    @Test
    public void invertSwitchWritesStraightToTheLamp() throws InterruptedException {
        startConnected();
        click(R.id.switchInvert);
        // Invert reaches the lamp at once, and the output confirms it.
        assertTrue(lamp.invert);
        assertTrue(output(), output().contains("invert on"));
    }

    @Test
    public void firmwareUpgradeIsVerified() throws InterruptedException {
        // Firmware 40, below the 41 the upgrade brings, should enable the upgrade button.
        lamp.firmwareVersion = 40;
        startConnected();
        assertTrue(view(R.id.upgradeFw).isEnabled());
        click(R.id.upgradeFw);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor("verified upgrade", () -> output().contains("Everything looks fine, congrats. Firmware version: 41"));
        assertEquals(41, lamp.firmwareVersion);
    }

    @Test
    public void lampInItsBootloaderIsReachedByReconnectStepFiveAndUpgraded() throws InterruptedException {
        // A lamp in its bootloader with old firmware: the app should connect in a mode that only
        // allows the upgrade, and the lamp should leave the bootloader after it.
        lamp.bootloader = true;
        lamp.firmwareVersion = 30;
        start(true);
        waitFor("bootloader connect", () -> output().contains("Connected in bootloader mode - only upgrade fw.")
                && view(R.id.upgradeFw).isEnabled());
        click(R.id.upgradeFw);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor("verified upgrade", () -> output().contains("Everything looks fine, congrats. Firmware version: 41"));
        assertFalse(lamp.bootloader);
    }

    @Test
    public void hiddenMenuWritesTheSerialNumberAndTheReconnectReadsIt() throws InterruptedException {
        startConnected();
        unlock();
        for (int id : new int[]{R.id.resetEEPROM, R.id.flash, R.id.upgradeFwSM, R.id.upgradeFwVT}) {
            assertEquals(View.VISIBLE, view(id).getVisibility());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The hidden menu's dialog has one text field; 4242 typed there should become the lamp's
        // serial number and show after the reconnect.
        find(dialog.getWindow().getDecorView(), EditText.class).setText("4242");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(4242, lamp.serialNumber);
        waitFor("new serial number", () -> output().contains("SerialNumber = 4242"));
    }

    @Test
    public void emptySerialNumberChangesNothing() throws InterruptedException {
        startConnected();
        unlock();
        // Pressing OK with the field empty must leave the serial number and the link alone.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1001, lamp.serialNumber);
        assertTrue(lamp.isLinked());
    }

    @Test
    public void resetEepromBringsBackTheDefaults() throws InterruptedException {
        lamp.doubleClick = true;
        lamp.lowLight = true;
        startConnected();
        unlock();
        click(R.id.resetEEPROM);
        // Both modes set before start should be off after the reset.
        assertFalse(lamp.doubleClick || lamp.lowLight);
        waitFor("modes shown", () -> output().contains("double click off, low light off"));
    }

    @Test
    public void flashSendsTimesLogsTheClockAndStopsOnTheSecondPress() throws Exception {
        startConnected();
        unlock();
        click(R.id.flash);
        // The first press should start sending flash times and printing the lamp's clock.
        waitFor("flash times", () -> lamp.flashQueue.size() > 10 && output().contains("Time = "));
        waitFor("a second tick", () -> lamp.ticks() > 6000);
        List<Long> sent = new ArrayList<>(lamp.flashQueue);
        // Times sent to the lamp must rise strictly.
        for (int i = 1; i < sent.size(); i++) assertTrue(sent.toString(), sent.get(i) > sent.get(i - 1));
        File records = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.urbandroid.demogui/files/recordsbackup.txt");
        // Flashing also writes records to a file on external storage, expected to hold more than
        // one line.
        assertTrue(Files.readAllLines(records.toPath()).size() > 1);

        // The second press stops everything: the timer field is cleared while myTimer stays set,
        // the noise thread ends within 5 s, the audio track reports uninitialized and the record
        // file's channel is closed.
        click(R.id.flash);
        assertNull(ReflectionHelpers.getField(activity, "timer"));
        assertTrue(ReflectionHelpers.getField(activity, "myTimer") != null);
        activity.m_noiseThread.join(5000);
        assertFalse(activity.m_noiseThread.isAlive());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, activity.m_audioTrack.getState());
        assertFalse(activity.finalFos.getChannel().isOpen());

        // A third press must start flashing again, seen by a later start time on the lamp, and a
        // fourth stops it so the test ends with nothing running.
        long firstStart = lamp.flashStartMs;
        click(R.id.flash);
        waitFor("flashing again", () -> lamp.flashStartMs > firstStart);
        click(R.id.flash);
    }

    @Test
    public void reportSharesTheScreenshotAndTheLog() throws Exception {
        start(false);
        click(R.id.sendReport);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Two files, both through the app's file provider: the text log first, starting with the
        // version line, then the screenshot as PNG.
        assertEquals(2, uris.size());
        for (Uri uri : uris) assertEquals("com.zalvadex.sleepphasercontrol.fileprovider", uri.getAuthority());
        try (BufferedReader text = new BufferedReader(new InputStreamReader(
                activity.getContentResolver().openInputStream(uris.get(0))))) {
            assertEquals("version: SleepPhaser Control 1.0", text.readLine());
        }
        assertTrue(uris.get(1).getPath().endsWith(".png"));
    }

    @Test
    public void pirBarShowsTheSpreadOfTheLastSamples() throws InterruptedException {
        lamp.pir = 500;
        startConnected();
        unlock();
        ProgressBar bar = (ProgressBar) view(R.id.pirSum);
        // Until the ring is full its empty slots count as 0.
        waitFor("first spread", () -> bar.getProgress() == 500);
        // Once every slot holds 500 the spread is 0.
        waitFor("full ring", () -> output().contains("Pir min=500 max=500") && bar.getProgress() == 0);
        lamp.pir = 620;
        // A new reading of 620 against older 500s still in the ring gives 620 - 500 = 120.
        waitFor("new spread", () -> bar.getProgress() == 120);
    }

    @Test
    public void droppedLinkReconnectsAndPauseResumeDisconnectsAndReconnects() throws InterruptedException {
        startConnected();
        // The reconnect's mode read and the timer's next one get no answer.
        lamp.modeQueriesToMiss = 2;
        // Dropping the link should disable the controls, and the app should then reconnect by
        // itself despite the missed mode reads.
        lamp.dropLink();
        waitFor("link dropped", () -> !view(R.id.lighton).isEnabled());
        waitFor("reconnect", () -> lamp.isLinked() && view(R.id.lighton).isEnabled());

        // Pausing unlinks the lamp and prints Disconnected; resuming connects again.
        controller.pause();
        assertFalse(lamp.isLinked());
        waitFor("disconnected", () -> output().contains("Disconnected"));
        controller.resume();
        waitFor("reconnect after resume", () -> lamp.isLinked() && view(R.id.lighton).isEnabled());
    }
}
