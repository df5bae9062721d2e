// The start: runs the app under Robolectric (the host, standing for the phone) with the Bluetooth
// adapter and location on, the permissions granted and a stand-in lamp in range, then prints the
// title and the output box. Run by the README's start command; surefire does not run it by default.
package com.zalvadex.sleepphasercontrol;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws InterruptedException {
        StandInLamp.switchHostOn(RuntimeEnvironment.getApplication());
        new StandInLamp("00:11:22:33:44:55", "SP1001", 1001, 41);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        MainActivity activity = controller.get();
        System.out.println("Title: " + activity.getTitle());
        System.out.println(((EditText) activity.findViewById(R.id.output)).getText());
        controller.pause();
    }
}
