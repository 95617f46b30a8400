/*
 * Stand-in for the MicroEJ Bluetooth API over a loopback link, and for the Bluetooth device under it.
 * Each process is one device. The radio between two devices is a TCP link on the loopback address, on the port of the
 * system property bluetooth.stub.port: an advertiser listens on it and sends its address and advertisement data to each
 * scanner that comes; a scanner tries it until an advertiser answers. Each adapter calls its listeners on one stack
 * thread, in the order of the events, and never catches what they throw.
 */
package ej.bluetooth;

import ej.annotation.Nullable;
import ej.bluetooth.listeners.ConnectionListener;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The Bluetooth adapter of the device.
 */
public class BluetoothAdapter
{
    private static final int PORT = Integer.getInteger("bluetooth.stub.port", 47600).intValue();
    // how long a scanner waits before it tries the port again
    private static final long SCAN_INTERVAL = 100;
    private static final BluetoothAdapter ADAPTER = new BluetoothAdapter();

    private final BluetoothAddress address;
    // the stack thread: when a listener throws, the thread ends and a new one takes the next events
    private final ExecutorService stack = Executors.newSingleThreadExecutor();
    private boolean enabled;
    @Nullable
    ConnectionListener connectionListener;
    final List<BluetoothService> services = new ArrayList<>();
    // the attributes of the local services, by handle
    final Map<Integer, BluetoothAttribute> attributes = new HashMap<>();
    // the links that the radios made: seen, connecting or connected
    final List<BluetoothConnection> links = new ArrayList<>();
    @Nullable
    private Radio advertiser;
    private byte[] advertisementData = new byte[0];
    @Nullable
    private Radio scanner;
    @Nullable
    private BluetoothScanFilter scanFilter;

    private BluetoothAdapter()
    {
        byte[] address = new byte[BluetoothAddress.SIZE];
        new Random().nextBytes(address);
        this.address = new BluetoothAddress(address);
    }

    public static BluetoothAdapter getAdapter()
    {
        return ADAPTER;
    }

    public synchronized boolean enable()
    {
        this.enabled = true;
        return true;
    }

    /**
     * Ends advertising, scanning and connections without calling the listeners, and removes the services.
     */
    public synchronized void disable()
    {
        this.enabled = false;
        stopAdvertising();
        stopScanning();
        for (BluetoothConnection link : this.links)
        {
            link.close();
        }
        this.links.clear();
        this.services.clear();
        this.attributes.clear();
    }

    public synchronized void setConnectionListener(ConnectionListener listener)
    {
        this.connectionListener = listener;
    }

    public synchronized BluetoothService addService(BluetoothServiceDefinition definition)
    {
        BluetoothService service = new BluetoothService(definition, this.attributes.size(), this.attributes);
        this.services.add(service);
        return service;
    }

    public synchronized boolean startAdvertising(byte[] advertisementData)
    {
        if (!this.enabled)
        {
            return false;
        }
        stopAdvertising();
        try
        {
            ServerSocket server = new ServerSocket(PORT, 1, InetAddress.getLoopbackAddress());
            this.advertisementData = advertisementData;
            this.advertiser = new Radio(server);
            this.advertiser.start();
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    public synchronized boolean startScanning(BluetoothScanFilter filter)
    {
        if (!this.enabled)
        {
            return false;
        }
        this.scanFilter = filter;
        this.scanner = new Radio(null);
        this.scanner.start();
        return true;
    }

    /**
     * Connects to the advertiser that the scan saw under the given address.
     */
    public synchronized boolean connect(BluetoothAddress address)
    {
        for (BluetoothConnection link : this.links)
        {
            if (link.state == BluetoothConnection.SEEN && address.equals(link.address))
            {
                link.state = BluetoothConnection.CONNECTING;
                return link.send(BluetoothConnection.CONNECT, 0, 0, this.address.bytes);
            }
        }
        return false;
    }

    void stopAdvertising()
    {
        Radio advertiser = this.advertiser;
        if (advertiser != null)
        {
            try
            {
                advertiser.server.close();
            }
            catch (IOException e)
            {
                // already closed
            }
            this.advertiser = null;
        }
    }

    void stopScanning()
    {
        this.scanner = null;
    }

    void post(Runnable event)
    {
        this.stack.execute(event);
    }

    private synchronized boolean isOn(Radio radio)
    {
        return radio == this.advertiser || radio == this.scanner;
    }

    // makes the link of a socket that a radio got, or closes the socket when the radio is off
    @Nullable
    private synchronized BluetoothConnection open(Radio radio, Socket socket) throws IOException
    {
        if (!isOn(radio))
        {
            socket.close();
            return null;
        }
        BluetoothConnection link = new BluetoothConnection(this, socket, radio.server == null ? this.scanFilter : null);
        this.links.add(link);
        if (radio.server != null)
        {
            byte[] value = Arrays.copyOf(this.address.bytes, BluetoothAddress.SIZE + this.advertisementData.length);
            System.arraycopy(this.advertisementData, 0, value, BluetoothAddress.SIZE, this.advertisementData.length);
            link.send(BluetoothConnection.ADVERTISEMENT, 0, 0, value);
        }
        return link;
    }

    // the radio of one advertising or scanning: its thread reads each link that it makes until the link ends
    private class Radio extends Thread
    {
        // the advertiser's socket, null for a scanner
        @Nullable
        private final ServerSocket server;

        Radio(@Nullable ServerSocket server)
        {
            this.server = server;
            setDaemon(true);
        }

        @Override
        public void run()
        {
            while (isOn(this))
            {
                try
                {
                    ServerSocket server = this.server;
                    Socket socket = server != null ? server.accept() : new Socket(InetAddress.getLoopbackAddress(), PORT);
                    BluetoothConnection link = open(this, socket);
                    if (link != null)
                    {
                        link.read();
                    }
                }
                catch (IOException e)
                {
                    // no advertiser yet, or the advertising ended
                    try
                    {
                        Thread.sleep(SCAN_INTERVAL);
                    }
                    catch (InterruptedException interrupted)
                    {
                        return;
                    }
                }
            }
        }
    }
}
