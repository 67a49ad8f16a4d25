/*
 * Drives the main gauge screen by turning touches and clicks on the preset, side and pressure
 * buttons into AmpController commands. A self-reposting poll task copies telemetry into a shared
 * GaugeState every 100 ms, and refreshDisplay mirrors that state into the views. The controller
 * calls back through the Listener methods to swap connection icons, enable or disable controls and
 * show dialogs. selectedPreset holds the radio id of the active preset or PRESET_NONE and is kept
 * in step with the rgPresets check state. onResume starts polling unless a location permission
 * flow is pending, and onPause stops it.
 */
package com.dravozo.amp.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.dravozo.amp.AmpController;
import com.dravozo.amp.R;
import com.dravozo.amp.databinding.ActivityMainBinding;
import com.dravozo.amp.dialog.AlertDialogs;
import com.dravozo.amp.protocol.GaugeState;

public class MainActivity extends BaseActivity implements AmpController.Listener {
    /**
     * True while the location permission dialog flow is in progress; onResume does nothing until
     * it is cleared.
     */
    boolean locationPending;
    private boolean connected;
    private final long pollInterval=1000;
    private boolean longPressHandled=false;

    AmpController controller;
    private ActivityMainBinding binding;
    private GaugeState state;
    private long lastErrorTime =0;
    /**
     * The one connection error dialog on screen, or null. showConnectError and dismissErrorDialog
     * both read and write it under the activity monitor.
     */
    private AlertDialog errorDialog=null;
    /**
     * Set on each resume so that the first telemetry carrying a preset marker restores the preset
     * selection once.
     */
    private boolean presetPending=true;

    Handler handler = new Handler();
    private Runnable pollTask;

    /**
     * Value of selectedPreset when no preset is active; any other value is a preset radio button
     * id.
     */
    private static final int PRESET_NONE = 0;

    private int selectedPreset = PRESET_NONE;
    /**
     * This runs before onCreate, so binding is still null here. pollTask copies telemetry,
     * redraws, then reposts itself after 100 ms, and it keeps looping until stopPolling removes
     * it.
     */
    public MainActivity() {
        controller = new AmpController(this);
        state = new GaugeState();
        pollTask = new Runnable() {
            @Override
            public void run() {
                controller.copyTelemetryTo(state);
                refreshDisplay();
                handler.postDelayed(this, 100);
            }
        };

    }
    private boolean isPresetSelected(int id) {
        return selectedPreset == id;
    }

    /**
     * Long-press path: clears the selection, forces both sides, sends the preset byte through
     * sendLevel, then drops the highlight 250 ms later.
     */
    private void savePreset(final byte preset, int id) {
        clearSelection();
        binding.rgBottomControls.check(R.id.rb_both);
        controller.setBothSides();
        controller.sendLevel(preset);
        scheduleClearCheck();
    }

    /**
     * Short tap on a preset that is not selected: records it as selected, checks Both, forces both
     * sides and sends the preset byte through sendBrake.
     */
    private void loadPreset(final byte preset, int id) {
        selectPreset(id);
        binding.rgBottomControls.check(R.id.rb_both);
        controller.setBothSides();
        controller.sendBrake(preset);
    }

    /**
     * Short tap on the preset that is already selected: clears the selection and sends an ack; the
     * preset byte and id are not used.
     */
    private void stopPreset(final byte preset, int id) {
        clearSelection();
        controller.sendAck();
        scheduleClearCheck();
    }
    /**
     * Nulling the reference after cancel lets showConnectError build a new dialog next time. Any
     * exception thrown by cancel is swallowed.
     */
    private synchronized void dismissErrorDialog() {
        if (errorDialog != null) {
            try {
                errorDialog.cancel();
                errorDialog = null;
            } catch (Exception e) {
            }
        }
    }
    /**
     * Preset and side buttons stay disabled while the finger is down and come back on ACTION_UP or
     * ACTION_CANCEL.
     * The psi buttons are left enabled, so the held one keeps receiving events.
     */
    private boolean onIncreaseTouch(View v, MotionEvent ev) {
        setControlsEnabled(ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL);
        // A manual pressure change leaves any preset, so both the radio check and the stored
        // selection are dropped.
        binding.rgPresets.clearCheck();
        clearSelection();
        return controller.onIncreaseTouch(ev);
    }

    /**
     * Same handling as onIncreaseTouch, but the event goes to the controller's decrease handler.
     */
    private boolean onDecreaseTouch(View v, MotionEvent ev) {
        setControlsEnabled(ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL);
        binding.rgPresets.clearCheck();
        clearSelection();
        return controller.onDecreaseTouch(ev);
    }


    /**
     * The three preset buttons map to bytes 0, 1 and 2, each paired with its own radio id.
     */
    private boolean onPreset1Touch(View v, MotionEvent ev) {
        return handlePresetTouch(v, ev, (byte) 0, R.id.rb_preset1);
    }

    private boolean onPreset2Touch(View v, MotionEvent ev) {
        return handlePresetTouch(v, ev, (byte) 1, R.id.rb_preset2);
    }

    private boolean onPreset3Touch(View v, MotionEvent ev) {
        return handlePresetTouch(v, ev, (byte) 2, R.id.rb_preset3);
    }

    /**
     * Left-only sends idle, right-only sends stop and Both resets to both sides; each first drops
     * any preset selection and highlight.
     */
    private void onSquelchClick(View v) {
        clearSelection();
        binding.rgPresets.clearCheck();
        controller.sendIdle();
    }

    private void onBypassClick(View v) {
        clearSelection();
        binding.rgPresets.clearCheck();
        controller.sendStop();
    }


    private void onResetClick(View v) {
        clearSelection();
        binding.rgPresets.clearCheck();
        controller.setBothSides();
    }

    /**
     * The About dialog receives the current left, right and mid texts and the controller's module
     * number, which picks the regulatory strings.
     */
    private void onAboutClick(View v) {
        new AboutDialog(this, state.leftText.toString(),
                state.rightText.toString(), state.midText.toString(),
                controller.getBluetoothModule()
        ).show();

    }

    private void onConnectClick(View v) {
        controller.checkState();
    }

    /**
     * Returns false for every event, so the radio button still does its own handling. Example:
     * down at 0 ms and up at 600 ms is a short tap that loads or stops the preset. Up at 1500 ms
     * instead sets longPressHandled on that event, shows the toast and saves.
     */
    private boolean handlePresetTouch(View v, MotionEvent ev, final byte preset, int id) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Tentatively select while finger is down
            binding.rgPresets.check(id);
            longPressHandled = false;
            return false;
        }

        // The first event more than 1000 ms after the press, the release included, marks it as long
        // and toasts once. The save itself waits for ACTION_UP.
        if(ev.getEventTime() - ev.getDownTime() > 1000L && !longPressHandled){
            longPressHandled = true;
            Toast.makeText(this, getString(R.string.toast_preset_saved), Toast.LENGTH_SHORT).show();
        }

        if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (!longPressHandled) {
                // Short tap → toggle load/stop
                if (isPresetSelected(id)) {
                    stopPreset(preset, id);
                } else {
                    loadPreset(preset, id);
                }
            } else {
                if (longPressHandled) {
                    savePreset(preset, id);
                }

            }
        }

        return false;
    }

    /**
     * At most one error dialog exists at a time; its OK button clears the reference through
     * dismissErrorDialog.
     */
    private synchronized void showConnectError() {
        if(errorDialog==null) {
            errorDialog = AlertDialogs.showAlert(this, getString(R.string.error_unable_to_connect), (dialog, what) -> {
                dismissErrorDialog();
            });
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean requestPermission(final String key, String msg, final int code) {
        if (checkSelfPermission(key) != PackageManager.PERMISSION_GRANTED) {
            final String[] permissions = new String[]{key};
            DialogInterface.OnClickListener oc = (dialog, which) -> requestPermissions(permissions, code);
            new AlertDialog.Builder(this)
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton("OK", oc)
                    .create().show();
            return true;
        }
        return false;
    }

    private void clearSelection() { selectedPreset = PRESET_NONE;}

    // Clears the preset highlight shortly after a preset action
    private void scheduleClearCheck() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                binding.rgPresets.clearCheck();
            }
        }, 250);
    }

    private void selectPreset(int id) { selectedPreset = id; }

    /**
     * Unlike setControlsEnabled, this also covers the two pressure buttons; the connection
     * callbacks use it.
     */
    public void setAllControlsEnabled(final boolean enabled) {
        binding.rbPreset1.setEnabled(enabled);
        binding.rbPreset2.setEnabled(enabled);
        binding.rbPreset3.setEnabled(enabled);
        binding.rbLeftOnly.setEnabled(enabled);
        binding.rbBoth.setEnabled(enabled);
        binding.rbRightOnly.setEnabled(enabled);
        binding.btnIncreasePsi.setEnabled(enabled);
        binding.btnDecreasePsi.setEnabled(enabled);

    }

    public void setControlsEnabled(final boolean enabled) {
        binding.rbPreset1.setEnabled(enabled);
        binding.rbPreset2.setEnabled(enabled);
        binding.rbPreset3.setEnabled(enabled);
        binding.rbLeftOnly.setEnabled(enabled);
        binding.rbBoth.setEnabled(enabled);
        binding.rbRightOnly.setEnabled(enabled);
    }

    /**
     * The three views are made visible whatever the flag is; the flag only decides whether both
     * sides get selected.
     */
    public void setPanelVisible(boolean visible){

        if(visible){
            controller.setBothSides();
        }

        binding.rgBottomControls.setVisibility(View.VISIBLE);
        binding.rlMiddleGroup.setVisibility(View.VISIBLE);
        binding.tvMidCurrent.setVisibility(View.VISIBLE);
    }

    /**
     * Called from the poll task after each telemetry copy. When disconnected it shows dashes,
     * clears any preset and returns early.
     */
    public void refreshDisplay() {

        if (!controller.isConnected()) {
            binding.tvLeftPsi.setText("---");
            binding.tvRightPsi.setText("---");
            binding.rgPresets.clearCheck();
            clearSelection();      // helper: selectedPreset = PRESET_NONE
            return;
        }


        binding.tvLeftPsi.setText(state.leftRef.toString());
        binding.tvRightPsi.setText(state.rightRef.toString());

        // setPanelVisible runs only when state.dirty changes, not on every poll.
        if(state.dirty!= connected){
            connected = state.dirty;
            setPanelVisible(connected);
        }

        // Runs once per resume, on the first presetText of at least 8 characters. If the eighth
        // character is '1' to '3', that preset is selected, so a text whose index 7 is '2' checks
        // rb_preset2 and Both. Any other character clears the selection.
        if(presetPending && state.presetText.length() >= 8) {
            presetPending = false;
            switch (state.presetText.charAt(7)) {
                case '1':
                    selectPreset(R.id.rb_preset1);
                    break;
                case '2':
                    selectPreset(R.id.rb_preset2);
                    break;
                case '3':
                    selectPreset(R.id.rb_preset3);
                    break;
                default:
                    clearSelection();
                    binding.rgPresets.clearCheck();
            }

            if (selectedPreset != PRESET_NONE) {
                binding.rgPresets.check(selectedPreset);
                binding.rgBottomControls.check(R.id.rb_both);
            }
        }

        // When both sides are within tolerance
        if (state.isWithinTolerance()) {
            binding.rgPresets.clearCheck();
            clearSelection();
        }
    }
    synchronized public void stopPolling() {
        // removeCallbacks drops every pending run of pollTask, which ends the loop.
        handler.removeCallbacks(pollTask);
    }

    synchronized public void startPolling() {
        // The first poll runs 100 ms after this call.
        handler.postDelayed(pollTask, 100);
    }

    @Override
    public void onBlinkStart() {
      binding.ivControl.setVisibility(View.VISIBLE);
      binding.ivControl.setBackgroundResource(R.color.transparent);
    }

    @Override
    public void onBlinkStop() {
        binding.ivControl.setVisibility(View.INVISIBLE);

        // The alert's OK listener does nothing beyond closing it.
        AlertDialogs.showTitledAlert(this, getString(R.string.toast_scan_squelched_title), getString(R.string.toast_scan_squelched), (dialog, what) -> {

        });
    }

    @Override
    public void onTouchUp() {
        binding.ivControlDown.setVisibility(View.VISIBLE);
        binding.ivControlUp.setVisibility(View.INVISIBLE);
        binding.ivControlPressed.setVisibility(View.INVISIBLE);

    }

    @Override
    public void onSignalOff() {
        // Shows the disconnected icon, disables every control and resets the control images
        // through onTouchUp.
        binding.ivControl.setVisibility(View.INVISIBLE);
        binding.ivBluetooth.setVisibility(View.VISIBLE);
        binding.ivBluetooth.setImageResource(R.drawable.img_bmp_disconnected);
        setAllControlsEnabled(false);
        onTouchUp();
    }

    @Override
    public void onDisconnect() {
        onSignalOff();
        // Limits the error dialog to one per 60000 ms. A disconnect 30 s after the last shown
        // error only updates the icons. One 61 s later tries again, and showConnectError still
        // skips it if the earlier dialog is open.
        if(System.currentTimeMillis() > lastErrorTime +60000) {
            lastErrorTime=System.currentTimeMillis();
            showConnectError();
        }

        onTouchUp();
    }

    @Override
    public void onReady() {
       // Confirming closes the controller; the cancel button just closes the dialog.
       AlertDialogs.showConfirmDialog(this, getString(R.string.dialog_disconnect_title), getString(R.string.dialog_disconnect_ok), getString(R.string.dialog_disconnect_cancel), (dialog, which) -> {
           controller.close();
       });
    }

    @Override
    public void onSignalOn() {
        binding.ivControl.setVisibility(View.INVISIBLE);
        binding.ivBluetooth.setVisibility(View.VISIBLE);
        binding.ivBluetooth.setImageResource(R.drawable.img_bmp_connected);
        // On connect the error dialog goes away and all controls are enabled, then sendClear is
        // sent before sendRefresh.
        dismissErrorDialog();
        setAllControlsEnabled(true);
        controller.sendClear();
        controller.sendRefresh();
    }

    @Override
    public void onTouchDown() {
        binding.ivControlDown.setVisibility(View.INVISIBLE);
        binding.ivControlUp.setVisibility(View.INVISIBLE);
        binding.ivControlPressed.setVisibility(View.VISIBLE);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        binding = ActivityMainBinding.inflate(getLayoutInflater());

        setContentView(binding.getRoot());


        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/big_noodle_titling.ttf");
        binding.rbPreset1.setTypeface(typeface);
        binding.rbPreset2.setTypeface(typeface);
        binding.rbPreset3.setTypeface(typeface);
        binding.rbLeftOnly.setTypeface(typeface);
        binding.rbBoth.setTypeface(typeface);
        binding.rbRightOnly.setTypeface(typeface);
        binding.tvUpperPresets.setTypeface(typeface);
        binding.tvMidCurrent.setTypeface(typeface);
        binding.tvLeftPsi.setTypeface(typeface);
        binding.tvMidPsi.setTypeface(typeface);
        binding.tvRightPsiLabel.setTypeface(typeface);
        binding.tvRightPsi.setTypeface(typeface);
        binding.tvLeftPsiLabel.setTypeface(typeface);


        // Controls stay disabled until onSignalOn, and the psi fields show dashes until telemetry
        // arrives.
        setAllControlsEnabled(false);
        controller.setBothSides();
        binding.tvLeftPsi.setText("---");
        binding.tvRightPsi.setText("---");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below API 23 no runtime request is made and locationPending stays false.
            locationPending = requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, getString(R.string.dialog_location_permissions), 999);
        }

        binding.btnIncreasePsi.setOnTouchListener((view, event)-> onIncreaseTouch(view,event));
        binding.btnDecreasePsi.setOnTouchListener((view, event)-> onDecreaseTouch(view,event));
        binding.rbPreset1.setOnTouchListener((view, event)-> onPreset1Touch(view,event));
        binding.rbPreset2.setOnTouchListener((view, event)-> onPreset2Touch(view,event));
        binding.rbPreset3.setOnTouchListener((view, event)-> onPreset3Touch(view,event));

        binding.rbLeftOnly.setOnClickListener(this::onSquelchClick);

        binding.rbRightOnly.setOnClickListener(this::onBypassClick);

        binding.rbBoth.setOnClickListener(this::onResetClick);

        binding.ivInfo.setOnClickListener(this::onAboutClick);

        binding.ivBluetooth.setOnClickListener(this::onConnectClick);
    }



    @Override
    protected void onDestroy() {
        // The controller is released before the superclass teardown and then dropped.
        controller.release();
        super.onDestroy();
        controller=null;

    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping the controller and the poll loop here pairs with reset and startPolling in
        // onResume.
        controller.stopAll();
        stopPolling();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 999: {
                // An interrupted request delivers no results
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // Denied or empty results clear the flag, so the next onResume goes ahead.
                    Toast.makeText(this, getString(R.string.toast_location_disabled), Toast.LENGTH_SHORT).show();
                    locationPending = false;
                } else {
                    // When the permission is granted, the OK button clears the flag and calls
                    // onResume directly to reset the controller and start polling.
                    DialogInterface.OnClickListener oc = (dialogInterface, i) -> {
                        locationPending = false;
                        onResume();
                    };
                    new AlertDialog.Builder(this)
                            .setMessage(getString(R.string.dialog_location_services))
                            .setCancelable(false)
                            .setPositiveButton("OK", oc)
                            .create().show();
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(locationPending){
            return;
        }
        // Each resume resets the controller and rearms the one-time preset restore before polling
        // begins.
        controller.reset();
        presetPending=true;
        startPolling();
    }

    @Override
    public void onIdle() {
        binding.ivControlDown.setVisibility(View.INVISIBLE);
        binding.ivControlUp.setVisibility(View.VISIBLE);
        binding.ivControlPressed.setVisibility(View.INVISIBLE);
    }
}
