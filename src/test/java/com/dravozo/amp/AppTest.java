/*
 * Drives MainActivity end to end under Robolectric against a StandInAmp that is paired before each
 * launch. The helpers pair, launch and connect build the amp and the activity. await and received
 * wait in real time, and StandInAmp.run inside await also moves the main looper, while idle moves
 * only the looper's clock. Each test acts through views, touches and dialogs, then checks the
 * screen, the dialogs, the toasts and the "id,value" commands the amp decoded. A static reconnect
 * task is cleared before each test and the amp is stopped after it, so no link or task carries
 * into the next test.
 */
package com.dravozo.amp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dravozo.amp.bluetooth.AmpConnector;
import com.dravozo.amp.ui.MainActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInAmp;

/** Each job of the app, driven through MainActivity as a user does, with the stand-in amp. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    private StandInAmp amp;
    /**
     * Kept so that tests can pause, stop and destroy the same activity that launch built.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Runs before every test. The field is static and outlives the activity, so a task left by one
     * test would otherwise still be set in the next.
     */
    @Before
    public void freshProcess() {
        // a new app process starts with no reconnect task
        ReflectionHelpers.setStaticField(AmpConnector.class, "reconnectTask", null);
    }

    /**
     * Stops the amp's loop and drops its link, then gives the app 300 ms of looper and thread time
     * to react. The test still owns its activity during that time.
     */
    @After
    public void quietAmp() throws Exception {
        if (amp != null) amp.stop();
        StandInAmp.run(300);
    }

    /**
     * Pairs a fresh amp with the shared default telemetry: model M2202, middle text Ready, left
     * readings 300, right readings 320 and flag 1. Callers pick the name and firmware and may
     * chain further sends, which replace a default frame with the same id.
     */
    private StandInAmp pair(String name, String firmware) throws Exception {
        amp = new StandInAmp(name).send(0, firmware).send(1, "M2202").send(2, "Ready")
                .send(11, 300).send(13, 300).send(16, 320).send(18, 320).send(103, 1);
        return amp;
    }

    /**
     * With granted false the permission is left as it stands, so the location dialog shows at
     * launch.
     */
    private void launch(boolean granted) {
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void connect(String name, String firmware) throws Exception {
        pair(name, firmware);
        launchConnected();
    }

    /**
     * Connected means the amp has decoded at least three commands and the left gauge shows 54, the
     * value that raw 300 becomes. pair must come first, because the wait reads amp.
     */
    private void launchConnected() throws Exception {
        launch(true);
        await("connected", () -> amp.commands().size() >= 3 && "54".equals(text(R.id.tv_left_psi)));
    }

    /**
     * What the amp received after the first n commands, once it has read count of them (or 2 s
     * have passed) and a little more; the main looper stands still meanwhile.
     */
    private List<String> received(int n, int count) throws InterruptedException {
        // Polls every 50 ms for up to 2000 ms, then waits 300 ms more. An extra command that
        // arrives late is then also returned, and the caller's equality check fails on it.
        for (int t = 0; t < 2000 && commandsAfter(n).size() < count; t += 50) Thread.sleep(50);
        Thread.sleep(300);
        return commandsAfter(n);
    }

    /**
     * A check that fails leads to 50 ms of StandInAmp.run. Once 10000 ms have passed, the test
     * fails and names what it waited for, so a condition that never holds cannot hang the run.
     */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (long t = 0; !done.getAsBoolean(); t += 50) {
            assertTrue("timed out: " + what, t < 10000);
            StandInAmp.run(50);
        }
    }

    /**
     * Advances only the paused main looper's clock and runs what falls due, with no real sleep, so
     * the app's other threads and the amp's thread get no time here.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean iconConnected() {
        return shadowOf(((android.widget.ImageView) activity.findViewById(R.id.iv_bluetooth)).getDrawable())
                .getCreatedFromResId() == R.drawable.img_bmp_connected;
    }

    /**
     * True only when all eight preset, side and pressure controls are enabled; a single disabled
     * control gives false.
     */
    private boolean controlsEnabled() {
        for (int id : new int[]{R.id.rb_preset1, R.id.rb_preset2, R.id.rb_preset3, R.id.rb_left_only,
                R.id.rb_both, R.id.rb_right_only, R.id.btn_increase_psi, R.id.btn_decrease_psi}) {
            if (!activity.findViewById(id).isEnabled()) return false;
        }
        return true;
    }

    /**
     * Returns the last AlertDialog shown in this test, whether or not it is still showing, and
     * fails at once when none was shown.
     */
    private static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return dialog;
    }

    /**
     * The caller must pass an AlertDialog, because the cast fails on any other Dialog.
     */
    private static String message(Dialog dialog) {
        return String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
    }

    private String string(int id) {
        return activity.getString(id);
    }

    /** Commands the amp received after the first n. */
    private List<String> commandsAfter(int n) {
        // Takes a copy first, so the returned view does not shift as more commands arrive. An n
        // past the end gives an empty list; for example, n 3 with three commands returns an empty
        // list.
        List<String> all = amp.commands();
        return all.subList(Math.min(n, all.size()), all.size());
    }

    private static void touch(View view, int action, long downTime, long eventTime) {
        // The pointer sits at (1,1) with no meta state. The shared downTime ties the later moves
        // and ups to their down, so the view can measure how long the press lasted.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, eventTime, action, 1, 1, 0));
    }

    /** Puts a finger down on the view and returns the down time. */
    private long press(int id) {
        // Uses the current uptime, which idle advances, so later touches can carry offsets such as
        // down + 650 that match the looper's clock.
        long down = SystemClock.uptimeMillis();
        touch(activity.findViewById(id), MotionEvent.ACTION_DOWN, down, down);
        return down;
    }

    private void confirm() {
        // Clicks the positive button of the latest AlertDialog, then runs whatever that click
        // posted to the main looper.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    @Test
    public void launchShowsPlaceholdersAndAsksForLocation() throws Exception {
        pair("Dravozo Amp", "x2.0");
        launch(false);
        assertEquals("---", text(R.id.tv_left_psi));
        assertEquals("---", text(R.id.tv_right_psi));
        assertFalse(activity.findViewById(R.id.rb_preset1).isEnabled());
        assertFalse(activity.findViewById(R.id.rb_both).isEnabled());
        assertFalse(activity.findViewById(R.id.btn_increase_psi).isEnabled());
        assertEquals(string(R.string.dialog_location_permissions), message(dialog()));
        // Back leaves the dialog showing, so the user cannot dismiss it that way.
        dialog().onBackPressed();
        assertTrue(dialog().isShowing());
        // A second of time passes with the permission missing, and the classic socket must stay
        // unopened.
        StandInAmp.run(1000);
        assertFalse(amp.socket.isConnected());

        confirm();
        // The positive button requests the permission with code 999, and the results sent further
        // down reuse that code.
        assertEquals(999, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        activity.onRequestPermissionsResult(999, new String[]{LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(string(R.string.toast_location_disabled), ShadowToast.getTextOfLatestToast());

        // The shadow grant comes before the granted result, so any permission check the handler
        // makes sees the permission as given.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        activity.onRequestPermissionsResult(999, new String[]{LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(string(R.string.dialog_location_services), message(dialog()));
        dialog().onBackPressed();
        assertTrue(dialog().isShowing());
        // Confirming the location-services dialog lets the connection go ahead; three decoded
        // commands show that it did.
        confirm();
        await("connected", () -> amp.commands().size() >= 3);
    }

    @Test
    public void classicAmpConnectsOnResume() throws Exception {
        connect("Dravozo Amp", "x2.0");
        assertTrue(amp.socket.isConnected());
        assertTrue(iconConnected());
        assertTrue(controlsEnabled());
        // Right after connecting, the app has sent exactly 6,0, then 4,0, then 5,0, each decoded
        // from one 5-byte frame.
        assertEquals(Arrays.asList("6,0", "4,0", "5,0"), amp.commands());
    }

    @Test
    public void bleAmpIsRememberedScannedAndConnected() throws Exception {
        connect("Dravozo Amp_1", "x2.0");
        // The paired amp's name is kept in the DEVICE preferences under the key name.
        assertEquals("Dravozo Amp_1", activity.getSharedPreferences("DEVICE", Context.MODE_PRIVATE).getString("name", ""));
        // One GATT connection and no socket link: a name holding '_' takes the GATT path only.
        assertEquals(1, shadowOf(amp.device).getBluetoothGatts().size());
        assertFalse(amp.socket.isConnected());
        assertEquals("59", text(R.id.tv_right_psi));
        assertEquals(Arrays.asList("6,0", "4,0", "5,0"), amp.commands());

        BluetoothGatt gatt = shadowOf(amp.device).getBluetoothGatts().get(0);
        // While writes are refused as busy, the side button's command must still arrive exactly
        // once after writes succeed again. A busy write must therefore be neither lost nor
        // doubled.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        click(R.id.rb_left_only);
        StandInAmp.run(300);
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        assertEquals(Arrays.asList("3,6"), received(3, 1));

        // A BLE amp's about dialog shows the rn4870 regulatory texts, where the classic amp in
        // aboutShowsVersionsAndRegulatoryTexts shows rn42.
        click(R.id.iv_info);
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.rn4870_regulatory_fcc), ((TextView) about.findViewById(R.id.tv_regulatory_fcc)).getText().toString());
        assertEquals(string(R.string.rn4870_regulatory_ic), ((TextView) about.findViewById(R.id.tv_regulatory_ic)).getText().toString());
    }

    @Test
    public void readingsPresetsAndToleranceReachTheScreen() throws Exception {
        // Preset text Preset 2 and left reading 340 replace the defaults from pair before launch.
        pair("Dravozo Amp", "x2.0").send(4, "Preset 2").send(13, 340);
        launch(true);
        RadioGroup presets = activity.findViewById(R.id.rg_presets);
        RadioGroup sides = activity.findViewById(R.id.rg_bottom_controls);
        await("preset 2", () -> presets.getCheckedRadioButtonId() == R.id.rb_preset2);
        assertEquals("54", text(R.id.tv_left_psi));
        assertEquals("59", text(R.id.tv_right_psi));
        // Both is the side button checked once connected.
        assertEquals(R.id.rb_both, sides.getCheckedRadioButtonId());

        // Moving id 13 from 340 to 302 must clear the checked preset; -1 is RadioGroup's value for
        // no button checked.
        amp.send(13, 302);
        await("within tolerance", () -> presets.getCheckedRadioButtonId() == -1);

        // Once the link drops, both gauges fall back to the --- placeholder.
        amp.dropLink();
        await("link lost", () -> "---".equals(text(R.id.tv_left_psi)) && "---".equals(text(R.id.tv_right_psi)));
    }

    @Test
    public void holdingIncreaseRepeatsAndStops() throws Exception {
        connect("Dravozo Amp", "x2.0");
        long down = press(R.id.btn_increase_psi);
        // The pressed overlay shows at the down itself, before any time passes.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_control_pressed).getVisibility());
        // a little past each 300 ms step, as a pending frame may hold the queue a moment
        idle(650);
        // By 650 ms of holding, the amp has received 1,3 once and 3,4 twice.
        assertEquals(Arrays.asList("1,3", "3,4", "3,4"), received(3, 3));

        // The release comes at down + 650, the current looper time. After 250 ms the count is
        // still three, and by 350 ms the fourth command, 3,6, has arrived, so the stop comes due
        // between those two points.
        touch(activity.findViewById(R.id.btn_increase_psi), MotionEvent.ACTION_UP, down, down + 650);
        idle(250);
        assertEquals(3, received(3, 4).size());
        idle(100);
        assertEquals(Arrays.asList("1,3", "3,4", "3,4", "3,6"), received(3, 4));

        // Decrease follows the same pattern with 3,5 as its repeat: a 350 ms hold gives 1,3, one
        // 3,5, then 3,6.
        down = press(R.id.btn_decrease_psi);
        idle(350);
        touch(activity.findViewById(R.id.btn_decrease_psi), MotionEvent.ACTION_UP, down, down + 350);
        idle(350);
        assertEquals(Arrays.asList("1,3", "3,5", "3,6"), received(7, 3));

        // ACTION_CANCEL ends a hold just as a release does, and the stop 3,6 still follows.
        down = press(R.id.btn_increase_psi);
        idle(350);
        touch(activity.findViewById(R.id.btn_increase_psi), MotionEvent.ACTION_CANCEL, down, down + 350);
        idle(650);
        assertEquals(Arrays.asList("1,3", "3,4", "3,6"), received(10, 3));

        // the screen closes right after a release, before its stop is due
        down = press(R.id.btn_increase_psi);
        touch(activity.findViewById(R.id.btn_increase_psi), MotionEvent.ACTION_UP, down, down + 100);
        // The screen is destroyed while the stop is still pending. Nothing is asserted about what
        // is sent; the test only has to get through without an exception.
        controller.pause().stop().destroy();
        idle(400);
    }

    @Test
    public void presetsLoadStopAndSave() throws Exception {
        pair("Dravozo Amp", "x2.0").send(13, 340);
        launchConnected();
        View preset2 = activity.findViewById(R.id.rb_preset2);
        long t = SystemClock.uptimeMillis();
        // Two short taps of 100 ms each on preset 2.
        touch(preset2, MotionEvent.ACTION_DOWN, t, t);
        touch(preset2, MotionEvent.ACTION_UP, t, t + 100);
        touch(preset2, MotionEvent.ACTION_DOWN, t, t);
        touch(preset2, MotionEvent.ACTION_UP, t, t + 100);
        // A move 1100 ms after the down counts as a long press, and the save toast shows before
        // the finger lifts.
        touch(preset2, MotionEvent.ACTION_DOWN, t, t);
        touch(preset2, MotionEvent.ACTION_MOVE, t, t + 1100);
        assertEquals(string(R.string.toast_preset_saved), ShadowToast.getTextOfLatestToast());
        touch(preset2, MotionEvent.ACTION_UP, t, t + 1200);
        // The two taps and the long press together send exactly these four commands, in this
        // order.
        assertEquals(Arrays.asList("4,0", "1,1", "1,3", "2,1"), received(3, 4));

        // A down and up 1200 ms apart with no move in between sends only 2,1. The toast count of
        // two covers the whole test.
        touch(preset2, MotionEvent.ACTION_DOWN, t, t);
        touch(preset2, MotionEvent.ACTION_UP, t, t + 1200);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(Arrays.asList("2,1"), received(7, 1));
    }

    @Test
    public void sideButtonsSendIdleOrStopAndClearThePreset() throws Exception {
        connect("Dravozo Amp", "x2.0");
        RadioGroup presets = activity.findViewById(R.id.rg_presets);
        // Preset 2 is checked before each click, and each side button must clear it.
        for (int side : new int[]{R.id.rb_left_only, R.id.rb_right_only, R.id.rb_both}) {
            presets.check(R.id.rb_preset2);
            click(side);
            assertEquals(-1, presets.getCheckedRadioButtonId());
        }
        // The three side clicks produce only two commands, both 3,6.
        assertEquals(Arrays.asList("3,6", "3,6"), received(3, 2));
    }

    @Test
    public void aboutShowsVersionsAndRegulatoryTexts() throws Exception {
        connect("Dravozo Amp", "x2.0");
        click(R.id.iv_info);
        Dialog about = ShadowDialog.getLatestDialog();
        String version = ((TextView) about.findViewById(R.id.tv_version)).getText().toString();
        // The version text must include 1.0 and (1), along with the model, firmware and middle
        // text the amp sent.
        for (String part : new String[]{"1.0", "(1)", "M2202", "x2.0", "Ready"}) {
            assertTrue(version, version.contains(part));
        }
        assertEquals(string(R.string.rn42_regulatory_fcc), ((TextView) about.findViewById(R.id.tv_regulatory_fcc)).getText().toString());
        assertEquals(string(R.string.rn42_regulatory_ic), ((TextView) about.findViewById(R.id.tv_regulatory_ic)).getText().toString());

        // Each link opens a dialog whose acknowledgements text must contain its expected part and
        // no '{'. Only the regulatory text also contains the IC string.
        String[] expected = {string(R.string.rn42_regulatory_fcc), "Disclaimer", "Licenses"};
        int[] links = {R.id.tv_regulatory_link, R.id.tv_disclaimer_link, R.id.tv_licenses_link};
        for (int i = 0; i < links.length; i++) {
            about.findViewById(links[i]).performClick();
            String shown = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.acknowledgements)).getText().toString();
            assertTrue(shown, shown.contains(expected[i]));
            assertFalse(shown, shown.contains("{"));
            assertEquals(i == 0, shown.contains(string(R.string.rn42_regulatory_ic)));
        }
    }

    @Test
    public void iconConnectsFromIdleAndDisconnectsWithCloseCommand() throws Exception {
        // The adapter is on but no amp is paired yet, so the first second passes without a
        // connection.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        launch(true);
        StandInAmp.run(1000);
        assertFalse(iconConnected());
        pair("Dravozo Amp", "x2.0");
        // Tapping the icon while disconnected connects to the amp that has only now been paired.
        click(R.id.iv_bluetooth);
        await("connected", () -> iconConnected() && "54".equals(text(R.id.tv_left_psi)));

        // Tapping the icon while connected asks first. Confirming sends exactly one 6,0 and then
        // the link closes.
        click(R.id.iv_bluetooth);
        assertEquals(string(R.string.dialog_disconnect_title), message(dialog()));
        confirm();
        await("close command", () -> commandsAfter(3).size() >= 1);
        assertEquals(Arrays.asList("6,0"), commandsAfter(3));
        await("disconnected", () -> !iconConnected() && !amp.socket.isConnected());
    }

    @Test
    public void controllerDisconnectClosesTheLink() throws Exception {
        connect("Dravozo Amp", "x2.0");
        // Reads the activity's private controller field and disconnects through it directly, with
        // no dialog.
        ReflectionHelpers.<AmpController>getField(activity, "controller").disconnect();
        await("close command", () -> commandsAfter(3).size() >= 1);
        await("disconnected", () -> !iconConnected() && !amp.socket.isConnected());
        assertEquals(Arrays.asList("6,0"), commandsAfter(3));
    }

    @Test
    public void olderFirmwareGetsNoCloseCommandButItsSocketClosed() throws Exception {
        // Firmware x1.1, where every other test uses x2.0.
        connect("Dravozo Amp", "x1.1");
        click(R.id.iv_bluetooth);
        confirm();
        await("socket closed", () -> !amp.socket.isConnected());
        // Only the three startup commands arrive: with this firmware, disconnecting sends no 6,0.
        assertEquals(Arrays.asList("6,0", "4,0", "5,0"), amp.commands());
    }

    @Test
    public void lostLinkAlertsOnceAMinute() throws Exception {
        connect("Dravozo Amp", "x2.0");
        amp.dropLink();
        await("alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Five more seconds with the link down must still produce exactly one unable-to-connect
        // alert among all shown dialogs.
        StandInAmp.run(5000);
        long alerts = ShadowDialog.getShownDialogs().stream()
                .filter(d -> message(d).equals(string(R.string.error_unable_to_connect))).count();
        assertEquals(1, alerts);
        assertFalse(iconConnected());
        // Confirming dismisses the alert, and it does not come back at once.
        confirm();
        assertFalse(dialog().isShowing());
    }

    @Test
    public void bluetoothOffOrNoAmpLeavesItDisconnected() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        launch(true);
        StandInAmp.run(1000);
        assertFalse(iconConnected());
        // Switching the adapter on and tapping the icon is not enough with no amp paired: the app
        // stays disconnected and the controls stay off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        click(R.id.iv_bluetooth);
        StandInAmp.run(1000);
        assertFalse(iconConnected());
        assertFalse(controlsEnabled());
    }

    @Test
    public void bleScanNeedsTheLocationPermission() throws Exception {
        pair("Dravozo Amp_1", "x2.0");
        launch(false);
        // With the permission denied, tapping the icon must start no LE scan and open no GATT
        // connection, even after 1.5 s.
        activity.onRequestPermissionsResult(999, new String[]{LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        click(R.id.iv_bluetooth);
        StandInAmp.run(1500);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
        assertFalse(iconConnected());
        assertEquals(0, shadowOf(amp.device).getBluetoothGatts().size());
    }

    @Test
    public void fourRecentScansSquelchTheNextOne() throws Exception {
        long now = System.currentTimeMillis();
        // Four scan times set to now fill the record. The scan at launch is then refused with the
        // squelch dialog, and no LE scan runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("DEVICE", Context.MODE_PRIVATE).edit()
                .putLong("scantime0", now).putLong("scantime1", now).putLong("scantime2", now)
                .putLong("scantime3", now).apply();
        pair("Dravozo Amp_1", "x2.0");
        launch(true);
        await("squelched", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(string(R.string.toast_scan_squelched), message(dialog()));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
        assertEquals(0, shadowOf(amp.device).getBluetoothGatts().size());
    }

    @Test
    public void pauseStopsPollingAndRepeatsThenDestroyReleases() throws Exception {
        connect("Dravozo Amp", "x2.0");
        // The finger stays down. Pausing must end the repeat and send 6,0, so after 1,3 no 3,4
        // arrives.
        press(R.id.btn_increase_psi);
        controller.pause();
        idle(1000);
        await("close command", () -> commandsAfter(3).size() >= 2);
        StandInAmp.run(1000);
        assertEquals(Arrays.asList("1,3", "6,0"), commandsAfter(3));
        // The last reading stays on screen after pause.
        assertEquals("54", text(R.id.tv_left_psi));
        controller.stop().destroy();
    }
}
