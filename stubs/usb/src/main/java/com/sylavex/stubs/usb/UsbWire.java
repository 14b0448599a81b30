/*
 * Stand-in USB cable for the stand-ins' links (ReaderLinks, TerminalLinks), under Robolectric: the
 * bytes of one USB connection each way, and the UsbDeviceConnection shadow whose bulk transfers
 * reach them by endpoint direction (Robolectric's own shadow sends both directions to one outgoing
 * pipe). Use with {@code @Config(shadows = UsbWire.Connection.class)}.
 */
package com.sylavex.stubs.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

public final class UsbWire {
	/** The wire that the next interface the app claims is connected to; null: none. */
	public static volatile UsbWire next;

	private volatile boolean open;
	private final ByteArrayOutputStream fromHost = new ByteArrayOutputStream();
	private final ByteArrayOutputStream toHost = new ByteArrayOutputStream();

	/** True from the app's claim of the interface until it closes the connection. */
	public boolean isOpen() {
		return open;
	}

	/** The device's side: how many bytes the host has sent that were not read yet. */
	public synchronized int available() {
		return fromHost.size();
	}

	/** The device's side: copies up to length bytes the host has sent (none: 0). */
	public synchronized int read(byte[] buffer, int offset, int length) {
		return take(fromHost, buffer, offset, length);
	}

	/** The device's side: bytes for the host's next IN transfers. */
	public synchronized void write(byte[] data, int offset, int length) {
		toHost.write(data, offset, length);
		notifyAll();
	}

	synchronized void fromHost(byte[] data, int offset, int length) {
		fromHost.write(data, offset, length);
	}

	synchronized int toHost(byte[] buffer, int offset, int length, long timeout) {
		long end = System.currentTimeMillis() + timeout;
		while (toHost.size() == 0 && System.currentTimeMillis() < end && open) {
			try {
				wait(Math.max(1, end - System.currentTimeMillis()));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		return toHost.size() == 0 ? -1 : take(toHost, buffer, offset, length);
	}

	synchronized void close() {
		open = false;
		notifyAll();
	}

	private static int take(ByteArrayOutputStream from, byte[] buffer, int offset, int length) {
		byte[] all = from.toByteArray();
		int n = Math.min(all.length, length);
		System.arraycopy(all, 0, buffer, offset, n);
		from.reset();
		from.write(all, n, all.length - n);
		return n;
	}

	/** USB connection shadow whose bulk transfers reach the wire claimed, by endpoint direction. */
	@Implements(UsbDeviceConnection.class)
	public static class Connection extends ShadowUsbDeviceConnection {
		private UsbWire mine;

		@Implementation
		@Override
		protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
			mine = next;
			if (mine == null) {
				return false;
			}
			mine.open = true;
			return true;
		}

		/** Needed: Robolectric's own release closes pipes that this claimInterface never opened. */
		@Implementation
		@Override
		protected boolean releaseInterface(UsbInterface usbInterface) {
			return mine != null;
		}

		@Implementation
		@Override
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
			return bulkTransfer(endpoint, buffer, 0, length, timeout);
		}

		@Implementation
		@Override
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
			if (mine == null || !mine.open) {
				return -1;
			}
			if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
				return mine.toHost(buffer, offset, length, timeout);
			}
			mine.fromHost(buffer, offset, length);
			return length;
		}

		@Implementation
		protected void close() {
			if (mine != null) {
				mine.close();
			}
		}
	}
}
