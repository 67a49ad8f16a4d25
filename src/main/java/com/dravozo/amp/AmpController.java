/*
 * Turns UI input into command packets for the amplifier and forwards connection events back to a
 * Listener. A touch handler starts a repeating Runnable that resends a side-specific command every
 * 300 ms until release, then schedules a stop. Every command goes through sendCommand, which
 * encodes it with PacketParser and writes it through the AmpConnector. The connector reports
 * progress as Message codes, which messageHandler turns into Listener calls.
 */
package com.dravozo.amp;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;

import com.dravozo.amp.bluetooth.AmpConnector;
import com.dravozo.amp.protocol.GaugeState;
import com.dravozo.amp.protocol.PacketParser;
import com.dravozo.amp.protocol2.CommandPacket;

public class AmpController {
	private final static String TAG = "AmpController";
	private final Listener listener;
	private AmpConnector connector = new AmpConnector();
	private PacketParser encoder = new PacketParser();
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this object, so the
	 * repeating tasks and delayed stops all run on that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Stays null until setLeftSide, setRightSide or setBothSides is called, and both repeating
	 * tasks switch on it, so a side must be picked before the first touch.
	 */
	private Side side = null;

	/**
	 * Sends type 3 with argument 0, 1 or 4 by side, then reposts itself, so holding the button
	 * sends one command every 300 ms until removeCallbacks stops it.
	 */
	private Runnable increaseTask = new Runnable() {
		@Override
		public void run() {
			switch (side){
				case LEFT:
					sendCommand(new CommandPacket(3, (byte) 0));
					break;
				case RIGHT:
					sendCommand(new CommandPacket(3, (byte) 1));
					break;
				case BOTH:
					sendCommand(new CommandPacket(3, (byte) 4));
					break;
			}

			//start again
			synchronized (increaseTask) {
				handler.postDelayed(increaseTask, 300);
			}
		}
	};

	private Runnable decreaseTask = new Runnable() {
		@Override
		public void run() {
			switch (side){
				case LEFT:
					sendCommand(new CommandPacket(3, (byte) 2));
					break;
				case RIGHT:
					sendCommand(new CommandPacket(3, (byte) 3));
					break;
				case BOTH:
					sendCommand(new CommandPacket(3, (byte) 5));
					break;
			}

			//start again
			synchronized (decreaseTask) {
				handler.postDelayed(decreaseTask, 300);
			}
		}
	};

	private final Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				// message codes posted by AmpConnector
				switch (msg.what) {
					// Codes come from AmpConnector's post methods: 3 started, 4 connected, 5
					// failed, 6 disconnected, 7 squelched.
					case 3:
						listener.onBlinkStart();
						break;
					case 4:
						listener.onSignalOn();
						break;
					case 6:
						listener.onDisconnect();
						break;
					case 5:
						listener.onSignalOff();
						break;
					case 7:
						listener.onBlinkStop();
						break;
				}
			} catch (Exception e) {
				Log.e(TAG, "HANDLER EXCEPTION - MESSAGE DROPPED");
			}
		}
	};

	public AmpController(Listener listener) {
		this.listener = listener;
		connector.setHandler(messageHandler);
	}

	/**
	 * While the connector isn't connected, AmpConnector.write drops the bytes instead of queueing
	 * them.
	 */
	private void sendCommand(CommandPacket command) {
		byte[] buffer = PacketParser.encode(command);
		connector.write(buffer);
	}

	public void sendStop() {
		sendCommand(new CommandPacket(3, (byte) 6));
	}

	private void sendStopDelayed() {
		sendCommand(new CommandPacket(3, (byte) 6));
	}

	public void setLeftSide() {
		side = Side.LEFT;
	}

	public void sendLevel(byte level) {
		sendCommand(new CommandPacket(2, level));
	}

	public void setRightSide() {
		side = Side.RIGHT;
	}

	/**
	 * Sends the same type 4 packet as sendClear before the brake value.
	 */
	public void sendBrake(byte brake) {
		sendCommand(new CommandPacket(4, (byte) 0));
		sendCommand(new CommandPacket(1, brake));
	}

	public void sendAck() {
		sendCommand(new CommandPacket(1, (byte) 3));
	}

	public void copyTelemetryTo(GaugeState state) {
		connector.telemetry.copyTo(state);
	}

	public void disconnect() {
			connector.disconnect();
	}

	public void close() {
		connector.disconnect();
		listener.onDisconnect();
	}

	public int getBluetoothModule() {
		return connector.getBluetoothModule();
	}

	/**
	 * Does nothing while the connector is scanning, opening or closing.
	 */
	public void checkState() {
		if (connector.isIdle()) {
			connector.connect();
			listener.onBlinkStart();
		} else if (connector.isConnected()) {
			listener.onReady();
		}
	}

	/**
	 * Down starts decreaseTask after 300 ms. Up or cancel stops it and sends stop 300 ms later.
	 * Returning true for every action keeps the rest of the gesture coming here.
	 */
	public boolean onDecreaseTouch(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				listener.onIdle();
				sendCommand(new CommandPacket(1, (byte) 3));
				// The first repeat comes 300 ms after the press, so a short tap sends only the
				// type 1 packet and the later stop.
				handler.postDelayed(decreaseTask, 300);
				return true;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				listener.onTouchUp();
				synchronized (decreaseTask) {
					handler.removeCallbacks(decreaseTask);
				}
				handler.postDelayed(() -> sendStop(), 300);
				return true;
		}

		return true;
	}

	/**
	 * Mirrors onDecreaseTouch, but uses increaseTask and onTouchDown.
	 */
	public boolean onIncreaseTouch(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				listener.onTouchDown();
				sendCommand(new CommandPacket(1, (byte) 3));
				handler.postDelayed(increaseTask, 300);
				return true;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				listener.onTouchUp();
				synchronized (increaseTask) {
					handler.removeCallbacks(increaseTask);
				}
				handler.postDelayed(() -> sendStopDelayed(), 300);
				return true;
		}

		return true;
	}

	public boolean isConnected() {
		return connector.isConnected();
	}

	/**
	 * The controller can't be used afterwards: any method that reaches the nulled connector or
	 * handler throws.
	 */
	public void release() {
		handler.removeCallbacks(increaseTask);
		handler.removeCallbacks(decreaseTask);
		// the stop that a touch-up posts would otherwise write through the nulled connector
		handler.removeCallbacksAndMessages(null);
		connector.disconnect();
		connector = null;
		encoder = null;
		handler = null;
	}

	public void stopAll() {
		handler.removeCallbacks(increaseTask);
		handler.removeCallbacks(decreaseTask);
		connector.disconnect();
	}

	/**
	 * disconnect usually leaves the connector closing, so the delayed connectToPairedDevice does
	 * nothing unless the socket thread reaches idle within 500 ms, and the reconnect loop retries.
	 */
	public void reset() {
		disconnect();
		connector.connect();
	}

	public void sendClear() {
		sendCommand(new CommandPacket(4, (byte) 0));
	}

	public void sendIdle() {
		sendCommand(new CommandPacket(3, (byte) 6));
	}

	public void sendRefresh() {
		sendCommand(new CommandPacket(5, (byte) 0));
	}

	public void setBothSides(){
		side = Side.BOTH;
	}

	public enum Side {
		LEFT,
		RIGHT,
		BOTH
	}

	public interface Listener {
		void onTouchDown();

		void onTouchUp();

		void onIdle();

		void onBlinkStart();

		void onReady();

		void onSignalOn();

		void onSignalOff();

		void onDisconnect();

		void onBlinkStop();
	}
}
