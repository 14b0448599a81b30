/*
 * Runs a thread that opens a USB terminal, claims its data interface and starts a ReadThread and a
 * WriteThread that both use this object as their ByteStream. It then loops, taking parsed messages
 * from the read thread and passing each to handleMessage. When the read thread signals a closed
 * stream, close clears the connection and the next pass of the outer loop reopens the device. A
 * device that cannot be opened or claimed ends the thread.
 */
package com.sylavex;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * USB Client class implementing the ByteStream interface.
 */
public final class UsbClient extends AbstractMessageThread implements ByteStream {

    private static String tagPrefix = "[USB THREAD] ";
    private UsbDeviceConnection connection;
    private UsbDevice device;
    private UsbManager usbManager;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;

    /**
     * Only the device and manager are stored; the connection and endpoints are obtained in run.
     */
    public UsbClient(final String address, UsbDevice usbDevice, UsbManager usbMngr, Logger logger, boolean blockingMode) {
        super(logger, true);
        this.device = usbDevice;
        this.usbManager = usbMngr;
    }

    /**
     * Interrupts both worker threads and drops their references, then closes the connection and
     * sets it to null. The null connection is what makes run reopen the device on its next pass.
     */
    @Override
    public final synchronized void close() {
        if (this.logger != null && this.logger.isLoggable(Level.ALL)) {
            this.logger.info("[TYClient] >> " + tagPrefix + "Closing Connections...");
        }

        if (this.readThread != null && this.readThread.isAlive()) {
            if (this.logger != null && this.logger.isLoggable(Level.ALL)) {
                this.logger.info("[TYClient] >> " + tagPrefix + "Closing read thread...");
            }
            this.readThread.interrupt();
            this.readThread = null;
        }

        if (this.writeThread != null && this.writeThread.isAlive()) {
            if (this.logger != null && this.logger.isLoggable(Level.ALL)) {
                this.logger.info("[TYClient] >> " + tagPrefix + "Closing write thread...");
            }
            this.writeThread.interrupt();
            this.writeThread = null;
        }

        if (this.connection != null) {
            this.connection.close();
            this.connection = null;
        }
    }


    @Override
    public final void run() {
        if (this.logger != null && this.logger.isLoggable(Level.ALL)) {
            this.logger.info("[USBClient] >> " + tagPrefix
                    + "**************** RUN START ***********************");
        }

        this.readerOff = false;
        this.connected = false;
        try {
            while (!this.isInterrupted()) {
                // Reaches this branch on the first pass and again after close has cleared the
                // connection.
                if (this.connection == null) {
                    this.connected = false;
                    this.readerOff = false;

                    this.connection = usbManager.openDevice(device);
                    if (connection != null) {
                        int endpCount;
                        UsbInterface usbInterface = null;
                        this.outEndpoint = null;
                        this.inEndpoint = null;

                        // The two device types use different layouts. Type one uses interface 1
                        // with endpoint 0 for output and 1 for input. Type two uses interface 3
                        // with endpoint 0 for input and 1 for output. Any other device, or too few
                        // interfaces or endpoints, leaves both endpoints null.
                        if (UsbTerminalDevice.isTypeOne(device) && device.getInterfaceCount() > 1) {
                            usbInterface = device.getInterface(1);
                            endpCount = usbInterface.getEndpointCount();
                            if (endpCount > 1) {
                                this.outEndpoint = usbInterface.getEndpoint(0);
                                this.inEndpoint = usbInterface.getEndpoint(1);
                            }
                        } else if (UsbTerminalDevice.isTypeTwo(device) && device.getInterfaceCount() > 3) {
                            usbInterface = device.getInterface(3);
                            endpCount = usbInterface.getEndpointCount();
                            if (endpCount > 1) {
                                this.inEndpoint = usbInterface.getEndpoint(0);
                                this.outEndpoint = usbInterface.getEndpoint(1);
                            }
                        }
                        // Passing true to claimInterface detaches a kernel driver holding the
                        // interface. The endpoints must be set before the threads start, because
                        // read and write below use them.
                        if ((this.outEndpoint != null && this.inEndpoint != null) && connection.claimInterface(usbInterface, true)) {
                            this.connected = true;

                            if (this.logger != null && this.logger.isLoggable(Level.ALL)) {
                                this.logger.info("[USBClient] >> " + tagPrefix + "Device name = " + device.getDeviceName());
                            }
                            if (this.logger != null && this.logger.isLoggable(Level.ALL)) {
                                this.logger.info("[USBClient] >> " + tagPrefix + "Create communication threads");
                            }
                            // create read and write threads
                            if (this.readThread != null) {
                                // Threads from an earlier connection are interrupted before being
                                // replaced.
                                this.readThread.interrupt();
                            }
                            if (this.writeThread != null) {
                                this.writeThread.interrupt();
                            }

                            if (this.logger != null && this.logger.isLoggable(Level.ALL)) {
                                this.logger.info("[USBClient] >> " + tagPrefix + "Creating threads...");
                            }
                            // Both threads receive this object as their ByteStream, so their I/O
                            // goes through read and write below.
                            this.readThread = new ReadThread(this, this.logger);
                            this.writeThread = new WriteThread(this, this.logger);

                            if (this.logger != null && this.logger.isLoggable(Level.ALL)) {
                                this.logger.info("[USBClient] >> " + tagPrefix + "Starting threads...");
                            }
                            // start threads
                            this.readThread.start();
                            this.writeThread.start();

                            // A sender waiting for the connection is woken through this object's
                            // monitor once the threads are running.
                            if (this.sendPending) {
                                if (this.logger != null && this.logger.isLoggable(Level.ALL)) {
                                    this.logger.info("[USBClient] >> " + tagPrefix + "sendMessageWaiting => send message...");
                                }
                                this.sendPending = false;
                                synchronized (this) {
                                    this.notify();
                                }
                            }
                        }
                    }
                    // Set after every open attempt, whether or not it succeeded.
                    this.readerOff = true;
                    // On a failed open, the thread interrupts itself, so neither loop runs again
                    // and run returns.
                    if (!this.connected) {
                        this.close();
                        this.interrupt();
                    }
                }


                // takeMessage blocks until ReadThread queues a message, or queues null when its
                // stream throws IOException.
                while (!this.isInterrupted()) {
                    try {
                        ApduCommand message = this.readThread.takeMessage();
                        // Null marks a closed stream. After close and a 1 s pause, the loop breaks
                        // so the outer loop reopens the device. An interrupt during the pause goes
                        // to the catch below.
                        if (message == null) {
                            if (this.logger != null && this.logger.isLoggable(Level.ALL)) {
                                this.logger.info("[USBClient] >> " + tagPrefix + "Null message, stream has been closed.");
                            }
                            this.close();
                            Thread.sleep(1000);
                            break;
                        }
                        this.handleMessage(message);
                    } catch (IOException e) {
                        if (this.logger != null && this.logger.isLoggable(Level.ALL)) {
                            this.logger.info("[USBClient] >> " + e.getMessage());
                        }
                        e.printStackTrace();
                        // An IOException from handleMessage also closes and breaks, so the outer
                        // loop reconnects.
                        this.close();
                        break;
                    }
                }
            }
        } catch (InterruptedException e) {
            // An interrupt while waiting for a message or pausing ends the thread after closing.
            if (this.logger != null && this.logger.isLoggable(Level.ALL)) {
                this.logger.info("[USBClient] >> InterruptedException - Thread interrupted");
            }
            close();
        }
        if (this.logger != null && this.logger.isLoggable(Level.ALL)) {
            this.logger.info("[USBClient] >> " + tagPrefix
                    + "**************** RUN END ***********************");
        }

    }

    @Override
    public final int read(byte[] buffer) {
        // Returns the byte count, or a negative value on failure or after 500 ms with no data.
        // ReadThread appends only positive counts, so a timeout just lets its loop check for
        // interruption and read again.
        return connection.bulkTransfer(inEndpoint, buffer, buffer.length, 500);
    }

    @Override
    public final void write(byte[] buffer) {
        // Sends the whole buffer in one bulk transfer on the output endpoint, waiting at most 500
        // ms.
        connection.bulkTransfer(outEndpoint, buffer, buffer.length, 500);
    }

}
