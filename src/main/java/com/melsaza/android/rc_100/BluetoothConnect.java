package com.melsaza.android.rc_100;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The Bluetooth serial (RFCOMM) link to the robot's receiver. States, as rc_100 reads them:
 * 0 not started, 10 listening for a device that connects to the phone, 2 connecting, 3 connected.
 * Each change and each event goes to rc_100's handler.
 */
public class BluetoothConnect {
	private static final String TG = "BluetoothConnect";
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
	private final Handler mHandler;
	private int mState = 0;
	private BluetoothServerSocket mServerSocket = null;
	private BluetoothSocket mSocket = null;
	private OutputStream mOut = null;

	public BluetoothConnect(Context context, Handler handler) {
		mHandler = handler;
	}
	public synchronized int getState() {
		return mState;
	}
	private void setState(int state) {
		mState = state;
		mHandler.obtainMessage(rc_100.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}
	/** Listens for an incoming connection; one that is accepted is connected. */
	public synchronized void start() {
		closeSocket();
		if (mServerSocket == null) {
			try {
				final BluetoothServerSocket server = mServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(TG, SPP_UUID);
				new Thread() {
					public void run() {
						try {
							BluetoothSocket socket = server.accept();
							connected(socket, socket.getRemoteDevice());
						} catch (IOException e) {
							// closed by stop() or by another connection
						}
					}
				}.start();
			} catch (IOException e) {
				Log.e(TG, "listen failed", e);
			}
		}
		setState(10);
	}
	/** Opens an RFCOMM socket to the device off the main thread. */
	public synchronized void connect(final BluetoothDevice device) {
		closeSocket();
		setState(2);
		try {
			final BluetoothSocket socket = mSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			new Thread() {
				public void run() {
					mAdapter.cancelDiscovery();
					try {
						socket.connect();
						connected(socket, device);
					} catch (IOException e) {
						failed(socket, message(rc_100.MESSAGE_CONNECT_ERR, rc_100.DEVICE_NAME, device.getName()));
					}
				}
			}.start();
		} catch (IOException e) {
			failed(null, message(rc_100.MESSAGE_CONNECT_ERR, rc_100.DEVICE_NAME, device.getName()));
		}
	}
	private synchronized void connected(final BluetoothSocket socket, BluetoothDevice device) throws IOException {
		close(mServerSocket);
		mServerSocket = null;
		if (mSocket != socket) {
			closeSocket();
			mSocket = socket;
		}
		final InputStream in = socket.getInputStream();
		mOut = socket.getOutputStream();
		new Thread() {
			public void run() {
				byte[] buffer = new byte[1024];
				int bytes;
				try {
					while ((bytes = in.read(buffer)) >= 0) {
						mHandler.obtainMessage(rc_100.MESSAGE_READ, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
					}
				} catch (IOException e) {
					// the connection is lost
				}
				failed(socket, message(rc_100.MESSAGE_TOAST, rc_100.TOAST, "Device connection was lost"));
			}
		}.start();
		mHandler.sendMessage(message(rc_100.MESSAGE_DEVICE_NAME, rc_100.DEVICE_NAME, device.getName()));
		setState(3);
	}
	private Message message(int what, String key, String text) {
		Message msg = mHandler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putString(key, text);
		msg.setData(bundle);
		return msg;
	}
	/** Posts msg and listens again, unless stop() or a newer connection has closed the socket. */
	private synchronized void failed(BluetoothSocket socket, Message msg) {
		if (mSocket != socket) {
			return;
		}
		mHandler.sendMessage(msg);
		start();
	}
	public synchronized void write(byte[] out) {
		if (mState != 3) {
			return;
		}
		try {
			mOut.write(out);
			mHandler.obtainMessage(rc_100.MESSAGE_WRITE, -1, -1, out).sendToTarget();
		} catch (IOException e) {
			Log.e(TG, "write failed", e);
		}
	}
	/** Ends every thread by closing its socket. */
	public synchronized void stop() {
		closeSocket();
		close(mServerSocket);
		mServerSocket = null;
		setState(0);
	}
	private void closeSocket() {
		close(mSocket);
		mSocket = null;
		mOut = null;
	}
	private static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				Log.e(TG, "close failed", e);
			}
		}
	}
}
