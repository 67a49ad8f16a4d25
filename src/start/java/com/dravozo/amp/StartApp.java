/*
 * Runs the whole app once under Robolectric as a printed check, not an asserting test. System
 * properties choose what StandInAmp streams and how long the app is left to run. The outcome is
 * only printed and never asserted, so a bad run still passes. The permission must be granted and
 * the amp paired before the activity is built, because the app starts connecting as the activity
 * comes up.
 */
package com.dravozo.amp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravozo.amp.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInAmp;

/**
 * The app's start under Robolectric, its host here: the user grants the location permission, the
 * stand-in amp is paired, Robolectric creates the manifest's App and launches MainActivity, the app
 * runs for a few seconds, then what the screen shows and what the amp received are printed.
 * mvn -q test -Dtest=StartApp -Damp.name="Dravozo Amp_1" -Damp.left=300
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Granting the permission before launch makes the app take the granted path; without it
        // the location dialog appears first, as AppTest shows with launch(false).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A name holding '_' or '-' makes the amp use BLE. Each send stores one frame per id, so a
        // repeated id replaces its earlier frame. amp.left feeds both ids 11 and 13, and amp.right
        // feeds 16 and 18. With the defaults 300 and 320, the screen shows 54 and 59, the values
        // AppTest expects.
        StandInAmp amp = new StandInAmp(System.getProperty("amp.name", "Dravozo Amp"))
                .send(0, System.getProperty("amp.firmware", "x2.0"))
                .send(1, System.getProperty("amp.model", "M2202"))
                .send(2, System.getProperty("amp.middle", "Ready"))
                .send(4, System.getProperty("amp.preset", "Preset 1"))
                .send(11, Integer.getInteger("amp.left", 300))
                .send(13, Integer.getInteger("amp.left", 300))
                .send(16, Integer.getInteger("amp.right", 320))
                .send(18, Integer.getInteger("amp.right", 320))
                .send(103, Integer.getInteger("amp.flag", 1));
        // setup() runs create, start, resume and visible in order, so the app's connecting begins
        // here, before any time has passed.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The looper and the app's threads get 5000 ms by default, in 10 ms steps of looper idling
        // plus a real sleep, so the amp's thread also gets real time to stream.
        StandInAmp.run(Long.getLong("amp.seconds", 5) * 1000);

        ImageView bluetooth = activity.findViewById(R.id.iv_bluetooth);
        // The icon counts as connected only when its drawable was created from img_bmp_connected;
        // any other resource prints false.
        boolean connected = shadowOf(bluetooth.getDrawable()).getCreatedFromResId() == R.drawable.img_bmp_connected;
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("left pressure:     " + ((TextView) activity.findViewById(R.id.tv_left_psi)).getText());
        System.out.println("right pressure:    " + ((TextView) activity.findViewById(R.id.tv_right_psi)).getText());
        System.out.println("connected:         " + connected);
        System.out.println("controls enabled:  " + activity.findViewById(R.id.btn_increase_psi).isEnabled());
        // A dialog that was shown but is no longer showing prints as none, the same as when no
        // dialog was shown at all.
        System.out.println("dialog:            " + (dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage() : "none"));
        System.out.println("amp received:      " + amp.commands());
        // Ends the amp's stream loop after its current 200 ms pause and drops the link.
        amp.stop();
    }
}
