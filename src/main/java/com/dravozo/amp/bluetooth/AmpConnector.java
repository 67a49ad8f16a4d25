/*
 * Finds and connects to an amplifier over classic Bluetooth or Bluetooth LE, streams its telemetry
 * into a shared GaugeState and reports progress to a Handler as Message codes. connect schedules
 * connectToPairedDevice, which either opens a bonded classic device directly or unbonds an LE box
 * and starts ScanTask to find it by its remembered name. ScanTask hands the found device to
 * SocketTask, whose thread opens the link, reads packets until the state leaves connected, then
 * tears down to idle. Progress follows the State field, changed only through setState and
 * compareAndSetState, and a 2-second reconnect loop retries while idle.
 */
package com.dravozo.amp.bluetooth;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dravozo.amp.App;
import com.dravozo.amp.protocol.GaugeState;
import com.dravozo.amp.protocol.PacketParser;
import com.dravozo.amp.protocol2.CommandPacket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class AmpConnector {
	private static final String TAG = "AmpConnector";
	public final GaugeState telemetry = new GaugeState();
	private final ScanTask scanTask = new ScanTask();
	private final SocketTask socketTask = new SocketTask();
	/**
	 * Each scan start is recorded here; while it reports recent scans, both the reconnect loop and
	 * connectToPairedDevice skip starting another.
	 */
	private final ScanTimeTracker squelchGate = new ScanTimeTracker();
	private State state = State.idle;
	private int bluetoothModule = 0; // default to Unknown
	/**
	 * Must be set before connect, since every post method and delayed task goes through it.
	 */
	private Handler handler;
	private String modelName = "";
	private String firmwareVersion = "";

	public synchronized void cancelReconnect() {
		if (reconnectTask == null) {
			return;
		}

		handler.removeCallbacks(reconnectTask);
		reconnectTask = null;
	}

	/**
	 * From scanning, abortScan already returns to idle. A connected amp with supported firmware
	 * gets the type 6 packet and the state goes straight to closing; otherwise requestClose sets
	 * closing from connected or opening. The socket thread then leaves its read loop and tears
	 * down.
	 */
	public void disconnect() {

		if (state == State.idle)
			return;

		cancelReconnect();
		scanTask.abortScan();

        if(!state.equals(State.connected) || !isSupportedFirmware()) {
            socketTask.requestClose();
        } else {
            sendHandshake();
            state = State.closing;
        }
	}

	private void sendHandshake() {
		byte[] data = PacketParser.encode(new CommandPacket(6, (byte) 0));
		socketTask.writeBytes(data);
	}

	/**
	 * Static, so a single reconnect slot is shared by every AmpConnector; null means none is
	 * scheduled.
	 */
	private static Runnable reconnectTask = null;

	/**
	 * Needs the model exactly "M2202". For "x1.2", the first part drops its first character to
	 * give 1, and the second part gives 2, so it passes. The version is compared as a whole, so
	 * "x2.0" passes too and "x1.1" fails.
	 */
	private boolean isSupportedFirmware() {
		if (firmwareVersion == null || !modelName.matches("M2202"))
			return false;
		// version string: one leading character, then major.minor
		String[] vs = firmwareVersion.split("\\.");
		if (vs.length != 2)
			return false;
		try {
			int v1 = Integer.parseInt(vs[0].substring(1));
			int v2 = Integer.parseInt(vs[1]);
			if (v1 < 1 || (v1 == 1 && v2 < 2))
				return false;
		} catch (NumberFormatException e) {
			return false;
		}

		return true;
	}

	/**
	 * The task reposts itself every 2000 ms, acting only when idle and not squelched, until
	 * cancelReconnect removes it; a second call while one exists does nothing.
	 */
	public synchronized void scheduleReconnect() {
		if (reconnectTask != null)
			return;

		reconnectTask = new Runnable() {
			@Override
			public void run() {
				if (state == State.idle) {
					Log.d(TAG, "Attempting autoreconnect");

					if (squelchGate.hasRecentScans()) {
						Log.d(TAG, "Autoreconnect - squelched");
					} else {
						// Any exception from the attempt is logged and the loop still reposts
						// itself below.
						try {
							socketTask.requestClose();
							postStarted();
							connect();
						} catch (Exception ignored) {
							Log.e(TAG, "Autoreconnect error.");
						}
					}
				}

				handler.postDelayed(this, 2000);
			}
		};
		handler.postDelayed(reconnectTask, 2000);
	}

	public int getBluetoothModule() {
		return bluetoothModule;
	}

	public boolean isBtv4Name(String name) {
		// BTv4 boxes carry '_' or '-' in their name
		return name.indexOf('_') >= 0 || name.indexOf('-') >= 0;
	}

	public boolean isConnected() {
		return state == State.connected;
	}

	public boolean isBusy() {
		return state == State.scanning || state == State.opening;
	}

	public boolean isIdle() {
		return state == State.idle;
	}

	/**
	 * Packets sent while scanning, opening or closing are lost, with only a log line.
	 */
	public void write(byte[] data) {
		if (state != State.connected) {
			Log.d(TAG, "Can't send data - no connection.");
			return;
		}
		socketTask.writeBytes(data);
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setState(State value) {
		synchronized (this) {
			state = value;
		}
	}

	/**
	 * Returns the state after the attempt, not whether it swapped, so callers comparing against
	 * value also pass when the state already equals value: with state opening,
	 * compareAndSetState(idle, opening) returns opening.
	 */
	public State compareAndSetState(State expected, State value) {
		synchronized (this) {
			if (state == expected) {
				state = value;
			}
			return state;
		}
	}

	/**
	 * Posts code 5 when there's no adapter or it is off, returns quietly while scanning, opening
	 * or connected, and otherwise starts the reconnect loop alongside the delayed attempt.
	 */
	public synchronized void connect() {
		if (BluetoothAdapter.getDefaultAdapter() == null) {
			Log.d(TAG, "The bluetooth adapter is null");
			postFailed();
			return;
		} else if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			Log.d(TAG, "The bluetooth adapter is disabled");
			postFailed();
			return;
		}

		if (isBusy() || isConnected()) {
			Log.d(TAG, "Connection pending");
			return;
		}

		if (isConnected()) {
			postConnected();
		} else {
			// connectToPairedDevice gives up unless the state is idle by the time this runs.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					connectToPairedDevice();
				}
			}, 500);
		}

		scheduleReconnect();
	}

	/**
	 * Takes the first bonded device whose name contains "dravozo amp", ignoring case. Iteration
	 * order of the bonded set decides between several matches.
	 */
	private void connectToPairedDevice() {
		if (state != State.idle) {
			Log.e(TAG, "Connector not idle");
			return;
		}

		Set<BluetoothDevice> pairs = BluetoothAdapter.getDefaultAdapter().getBondedDevices();

		BluetoothDevice device = null;

		for (BluetoothDevice candidate : pairs) {
			if (candidate.getName() == null)
				continue;

			Log.d(TAG, "Found paired device. NAME: " + candidate.getName() + " MAC: " + candidate.getAddress());

			if (candidate.getName().toLowerCase().contains("dravozo amp")) {
				device = candidate;
				break;
			}
		}

		if (device != null) {
			// have a paired device

			if (!isBtv4Name(device.getName()) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)) {
				State expected = State.idle;
				State value = State.opening;
				if (compareAndSetState(expected, value) != value) {
					Log.e(TAG, "Unable to open connection from non-idle state");
					return;
				}

				postStarted();
				scanTask.abortScan();
				// socketTask.connect repeats its own state check; with the state already opening,
				// compareAndSetState returns opening and the check passes.
				socketTask.connect(device);
				return;
			}
		}


		// Reached with no matching bonded device, or with a BTv4-named one on Lollipop or later.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			Log.d(TAG, "must be paired to BTv2 box on non-BLE android device");
			cancelReconnect();
			postFailed();
			return;
		}

		boolean canUseBTv4 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		if (!canUseBTv4) {
			Log.d(TAG, "must be paired to BTv4 box on pre v5/api21/Lolli android devices");
			cancelReconnect();
			postFailed();
			return;
		}

		// remember the paired box's name, unpair it and find it by scanning
		SharedPreferences preferences = App.getContext().getSharedPreferences("DEVICE", Context.MODE_PRIVATE);
		// The name is stored before unbonding, so later attempts that find no bonded device still
		// know what to scan for.
		if (device != null) {
			SharedPreferences.Editor edit = preferences.edit();
			edit.putString("name", device.getName());
			edit.apply();

			try {
				// removeBond is reached by reflection; a failure is only logged and the scan goes
				// ahead.
				Method m = device.getClass().getMethod("removeBond", (Class[]) null);
				m.invoke(device, (Object[]) null);
			} catch (Exception e) {
				Log.d(TAG, "removeBond failed");
			}
		}

		String targetName = preferences.getString("name", "");
		if (targetName.length() == 0) {
			Log.e(TAG, "No paired device remembered.");
			cancelReconnect();
			postFailed();
			return;
		}

		// A recent scan posts code 7 without changing state, leaving the reconnect loop to try
		// later.
		if (squelchGate.hasRecentScans()) {
			Log.d(TAG, "startScan - squelched");
			postSquelched();
			return;
		}

		postStarted();
		scanTask.startScan(targetName);
	}

	/**
	 * Posted codes: 3 started, 4 connected, 5 failed, 6 disconnected, 7 squelched.
	 */
	private void postConnected() {
		Message msg = handler.obtainMessage(4);
		handler.sendMessage(msg);
	}

	private void postFailed() {
		Message msg = handler.obtainMessage(5);
		handler.sendMessage(msg);
	}

	private void postDisconnected() {
		Message msg = handler.obtainMessage(6);
		handler.sendMessage(msg);
	}

	private void postSquelched() {
		Message msg = handler.obtainMessage(7);
		handler.sendMessage(msg);
	}

	private void postStarted() {
		Message msg = handler.obtainMessage(3);
		handler.sendMessage(msg);
	}

	public enum State {
		idle,
		scanning,
		opening,
		connected,
		closing
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private class ScanTask implements Runnable {
		/**
		 * Set by the scan callback on the first exact name match and polled by run.
		 */
		private BluetoothDevice foundDevice = null;
		private String targetName = "*Undefined*";
		private long scanStartTime = 0;
		private ScanSettings scanSettings = null;
		private List<ScanFilter> scanFilters = null;
		private ScanCallback scanCallback = null;

		/**
		 * Only acts while scanning: clears the target, returns to idle and stops both the polling
		 * task and the LE scan.
		 */
		private synchronized void abortScan() {
			if (state != State.scanning)
				return;

			targetName = "*Undefined*";
			setState(State.idle);
			foundDevice = null;

			handler.removeCallbacks(scanTask);
			stopScan();
		}

		// Starts the LE scan and the periodic scanTask check
		private synchronized void startScan(String name) {
			// Settings, filters and callback are built once and reused; the filter list stays
			// empty, so matching happens in the callback by exact device name.
			if (scanSettings == null)
				scanSettings = (new ScanSettings.Builder()).setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
			if (scanFilters == null)
				scanFilters = new ArrayList<>();
			if (scanCallback == null) {
				scanCallback = new ScanCallback() {
					public void onScanResult(int callbackType, ScanResult result) {
						Log.d(TAG, "onScanResult");
						if (foundDevice != null)
							return;

						BluetoothDevice device = result.getDevice();
						if (device.getName() == null)
							return;

						if (!device.getName().equals(targetName))
							return;

						BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().stopScan(scanCallback);
						foundDevice = device;
					}
				};
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// on api23+ devices ensure permissions are granted
				Log.d(TAG, "on api23+ devices ensure permissions are granted");
				int granted = App.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
				// Without fine location permission the reconnect loop is cancelled and code 5 is
				// posted before any state change.
				if (granted != PackageManager.PERMISSION_GRANTED) {
					cancelReconnect();
					postFailed();
					return;
				}
			}


			Log.d(TAG, "scanning for " + name);

			State expected = State.idle;
			State value = State.scanning;
			if (compareAndSetState(expected, value) != value) {
				Log.e(TAG, "Unable to start scan from non-idle state");
				postFailed();
				return;
			}

			Log.d(TAG, "startScan");

			foundDevice = null;
			targetName = name;
			scanStartTime = System.currentTimeMillis();

			squelchGate.recordScan();

			BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().startScan(scanFilters, scanSettings, scanCallback);
			handler.post(scanTask);
		}

		private void stopScan() {
			Log.d(TAG, "stopScan");
			BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().stopScan(scanCallback);
			BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().flushPendingScanResults(scanCallback);
		}

		/**
		 * Polls every 250 ms: a found device moves scanning to opening and goes to SocketTask;
		 * after 10000 ms without one, abortScan returns to idle.
		 */
		public void run() {
			State current = state;
			if (current != State.scanning)
				return;

			if (foundDevice != null) {
				Log.d(TAG, targetName + " found");
				stopScan();
				{
					State expected = State.scanning;
					State value = State.opening;
					State next = compareAndSetState(expected, value);
					if (next != value) {
						Log.e(TAG, "Unable to open connection from non-scan state");
						abortScan();
						return;
					}
				}

				targetName = "*Undefined*";
				handler.removeCallbacks(scanTask);
				socketTask.connect(foundDevice);
				return;
			}

			if (System.currentTimeMillis() - scanStartTime > 10000) {
				Log.d(TAG, targetName + " not found");
				abortScan();
				return;
			}

			handler.postDelayed(scanTask, 250);
		}
	}

	private class SocketTask implements Runnable {
		private final PacketParser parser = new PacketParser();
		private final GaugeState telemetryState = new GaugeState();
		final byte[] headerBuffer = new byte[40];
		int headerLength = 0;
		final byte[] frameBuffer = new byte[40];
		int frameLength = 0;
		/**
		 * 9 * 160 = 1440; readBuffer holds 1.5 of these, 2160 bytes per read.
		 */
		final int frameSize = 9 * 160;
		private BluetoothDevice device = null;
		private BluetoothLink transport = null;
		private InputStream input = null;
		private OutputStream output = null;
		final float scaleFactor = 1.5f;
		final byte[] readBuffer = new byte[(int) (scaleFactor * frameSize)];

		/**
		 * Only flags the state; the socket thread notices it between reads and does the teardown.
		 */
		public synchronized void requestClose() {
			if (state != State.connected && state != State.opening)
				return;
			setState(State.closing);
		}

		/**
		 * A BTv4 device comes from a scan and must move from scanning, a classic one from idle;
		 * callers usually set opening already, which compareAndSetState still reports as success.
		 * A new thread then runs this task.
		 */
		public synchronized void connect(BluetoothDevice device) {
			this.device = device;

			if (isBtv4Name(device.getName())) {
				State expected = State.scanning;
				State value = State.opening;
				if (compareAndSetState(expected, value) != value) {
					Log.e(TAG, "BTv4 Unable to start connection");
					return;
				}
			} else {
				State expected = State.idle;
				State value = State.opening;
				if (compareAndSetState(expected, value) != value) {
					Log.e(TAG, "BTv2 Unable to start connection");
					return;
				}
			}
			(new Thread(socketTask)).start();
		}

		@Override
		public void run() {
			try {
				Log.d(TAG, "Establishing connection to " + device.getName());

				if (isBtv4Name(device.getName())) {
					Log.d(TAG, "Trying BTv4");

					// bluetoothModule tells the two transports apart: RN4870 here, RN42 below.
					bluetoothModule = 4870;

					transport = new BluetoothLink(new GattConnection(App.getContext(), device, SPP_UUID, BLE_UUID, BLE_SERVICE_UUID));
				} else {
					Log.d(TAG, "Trying BTv2");

					bluetoothModule = 42;

					transport = new BluetoothLink(device.createRfcommSocketToServiceRecord(RFCOMM_UUID));
				}

				Log.d(TAG, "Starting socket");

				try {
					transport.connect();
					input = transport.getInputStream();
					output = transport.getOutputStream();

					// The type 6 packet goes out while still opening, through writeBytes, since
					// write would drop it before the state becomes connected.
					sendHandshake();

					{
						State expected = State.opening;
						State value = State.connected;
						if (compareAndSetState(expected, value) != value) {
							Log.e(TAG, "Unable to complete connection");
							throw new IOException();
						}
					}
					Log.d(TAG, "Connected");
					postConnected();

				} catch (NullPointerException | IOException e) {
					Log.e(TAG, "Disconnected ", e);
					setState(State.closing);
					bluetoothModule = 0;
				}

				int amt;

				// Each pass reads once, feeds the bytes to the parser one at a time and handles
				// every completed packet by its type id; the state is checked only between reads,
				// so a close takes effect after the current read returns.
				while (state == State.connected) {
					if ((amt = input.read(readBuffer)) > 0)
						for (int i = 0; i < amt; i++) {
							if (parser.feed(readBuffer[i])) {
								try {
									switch (parser.typeId) {
										case 0:
											telemetryState.rightText.delete(0, telemetryState.rightText.length());
											// The type 0 and type 1 strings also feed
											// isSupportedFirmware, which decides how disconnect
											// ends the link.
											firmwareVersion = parser.getString();
											telemetryState.rightText.append(firmwareVersion);
											break;
										case 1:
											telemetryState.leftText.delete(0, telemetryState.leftText.length());
											modelName = parser.getString();
											telemetryState.leftText.append(modelName);
											break;
										case 2:
											telemetryState.midText.delete(0, telemetryState.midText.length());
											telemetryState.midText.append(parser.getString());
											break;
										case 4:
											telemetryState.presetText.delete(0, telemetryState.presetText.length());
											telemetryState.presetText.append(parser.getString());
											break;
										case 11:
											parser.decode(telemetryState.leftRef);
											break;
										case 13:
											parser.decode(telemetryState.leftPsi);
											break;
										case 16:
											parser.decode(telemetryState.rightRef);
											break;
										case 18:
											parser.decode(telemetryState.rightPsi);
											break;
										case 103:
											if (parser.getStringLength() == 0)
												telemetryState.dirty = false;
											else
												telemetryState.dirty = true;
											break;
									}

								} catch (UnsupportedEncodingException e) {
									Log.e(TAG, "fwName string conversion error");
								}
							}
						}

					// end of stream: the amp has closed the link
					if (amt < 0)
						throw new IOException("end of stream");

					// publish the parsed state once per read
					telemetryState.copyTo(telemetry);

					// Adds 100 ms between reads, so telemetry is republished at most about ten
					// times a second.
					App.waitMillis(100);
				}

			} catch (NullPointerException | IOException e) {
				Log.e(TAG, "Disconnected ", e);
				setState(State.closing);
				bluetoothModule = 0;
			}

			Log.d(TAG, "Stopping socket monitor");

			try {
				if (input != null) input.close();
				if (output != null) output.close();
				// A classic socket is always closed. A BLE link to a supported amp is left open, so the
				// queued close command still goes out; it closes itself once the amp drops the link
				// or falls silent.
				if (transport != null && (!isSupportedFirmware() || !isBtv4Name(device.getName()))) transport.close();
			} catch (IOException ignored) {
			} finally {
				input = null;
				output = null;
				transport = null;
				// However the loop ended, the state returns to idle and code 6 is posted, so a
				// still-scheduled reconnect loop can retry.
				setState(State.idle);
				device = null;
				postDisconnected();
			}

		}

		/**
		 * Synchronized, so packets from different threads are each written as one whole array; a
		 * failed or missing stream sets closing and posts code 6.
		 */
		public synchronized void writeBytes(byte[] data) {
			try {
				output.write(data);
			} catch (NullPointerException | IOException e) {
				Log.d(TAG, "Output stream was disconnected", e);
				requestClose();
				postDisconnected();
			}
		}

	}

	/**
	 * The first three configure the GattConnection; RFCOMM_UUID is the standard Serial Port
	 * Profile UUID used for the classic socket.
	 */
	private static final UUID SPP_UUID       = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
	private static final UUID BLE_UUID       = UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3");
	private static final UUID BLE_SERVICE_UUID     = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
	private static final UUID RFCOMM_UUID    = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
}
