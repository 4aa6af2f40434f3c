/*
 * Provisioning here sends one plain datagram, resent every half second to port 7001. The public
 * esptouch library instead encodes the network name and password in the lengths of many packets.
 * Replies are read on the sending socket itself, and a run ends on enough distinct device MACs, on
 * the 20-second limit, or when interrupt() is called.
 */
package com.espressif.iot.esptouch;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Stand-in replacement for the esptouch library: SmartConfig over plain UDP in a format of its
 * own. Every 500 ms it sends to esptouch.target (default 255.255.255.255) port 7001:
 * "ESPTOUCH", 4-byte task id, ssid length (1 byte) + ssid, 6 bssid bytes, password length
 * (1 byte) + password. Devices answer to the sending port with MAC (6 bytes) + IPv4 (4 bytes).
 */
public class EsptouchTask implements IEsptouchTask {

	public static final int DEVICE_PORT = 7001;
	public static final String MAGIC = "ESPTOUCH";
	private static final long TIMEOUT_MS = 20000;
	private static final long RESEND_MS = 500;

	private final byte[] mSsid;
	private final byte[] mBssid;
	private final byte[] mPassword;
	private IEsptouchListener mListener;
	private volatile boolean mInterrupted;
	private DatagramSocket mSocket;

	/** aes and context are not used: the datagram is plain. */
	public EsptouchTask(byte[] apSsid, byte[] apBssid, byte[] apPassword, Object aes, Context context) {
		mSsid = apSsid == null ? new byte[0] : apSsid;
		mBssid = apBssid == null ? new byte[6] : apBssid;
		mPassword = apPassword == null ? new byte[0] : apPassword;
	}

	@Override
	public void setEsptouchListener(IEsptouchListener listener) {
		mListener = listener;
	}

	@Override
	public IEsptouchResult executeForResult() {
		return executeForResults(1).get(0);
	}

	@Override
	public List<IEsptouchResult> executeForResults(int expectCount) {
		List<IEsptouchResult> results = new ArrayList<IEsptouchResult>();
		Set<String> macs = new HashSet<String>();
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			synchronized (this) {
				if (mInterrupted) {
					socket.close();
				}
				mSocket = socket;
			}
			socket.setBroadcast(true);
			byte[] data = packet();
			InetAddress target = InetAddress.getByName(System.getProperty("esptouch.target", "255.255.255.255"));
			DatagramPacket out = new DatagramPacket(data, data.length, target, DEVICE_PORT);
			byte[] buf = new byte[64];
			long end = System.currentTimeMillis() + TIMEOUT_MS;
			long nextSend = 0;
			long now;
			while (!mInterrupted && (now = System.currentTimeMillis()) < end
					&& (expectCount <= 0 || results.size() < expectCount)) {
				if (now >= nextSend) {
					socket.send(out);
					nextSend = now + RESEND_MS;
				}
				socket.setSoTimeout((int) Math.max(1, Math.min(nextSend, end) - now));
				DatagramPacket in = new DatagramPacket(buf, buf.length);
				try {
					socket.receive(in);
				} catch (SocketTimeoutException e) {
					continue;
				}
				if (in.getLength() < 10) {
					continue;
				}
				StringBuilder mac = new StringBuilder();
				for (int i = 0; i < 6; i++) {
					mac.append(String.format("%02x", buf[i] & 0xff));
				}
				if (macs.add(mac.toString())) {
					IEsptouchResult result = new Result(true, false, mac.toString());
					results.add(result);
					if (mListener != null) {
						mListener.onEsptouchResultAdded(result);
					}
				}
			}
		} catch (IOException e) {
			// closed by interrupt(), or no network
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
		if (results.isEmpty()) {
			results.add(new Result(false, mInterrupted, null));
		}
		return results;
	}

	@Override
	public synchronized void interrupt() {
		mInterrupted = true;
		if (mSocket != null) {
			mSocket.close();
		}
	}

	private byte[] packet() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(MAGIC.getBytes(StandardCharsets.US_ASCII), 0, MAGIC.length());
		byte[] id = new byte[4];
		new Random().nextBytes(id);
		out.write(id, 0, 4);
		out.write(mSsid.length);
		out.write(mSsid, 0, mSsid.length);
		out.write(mBssid, 0, 6);
		out.write(mPassword.length);
		out.write(mPassword, 0, mPassword.length);
		return out.toByteArray();
	}

	private static class Result implements IEsptouchResult {
		private final boolean mSuc;
		private final boolean mCancelled;
		private final String mBssid;

		Result(boolean suc, boolean cancelled, String bssid) {
			mSuc = suc;
			mCancelled = cancelled;
			mBssid = bssid;
		}

		@Override
		public boolean isSuc() {
			return mSuc;
		}

		@Override
		public boolean isCancelled() {
			return mCancelled;
		}

		@Override
		public String getBssid() {
			return mBssid;
		}
	}
}
