/*
 * Stand-in for the MicroEJ Bluetooth API over a loopback link: see BluetoothAdapter.
 */
package ej.bluetooth.listeners;

import ej.bluetooth.BluetoothAddress;
import ej.bluetooth.BluetoothConnection;
import ej.bluetooth.BluetoothService;

/**
 * Receives the scan, advertising, connection, pairing and discovery events of the adapter.
 */
public interface ConnectionListener
{
    void onScanResult(BluetoothAddress address, byte[] advertisementData, int rssi);

    void onScanCompleted();

    void onAdvertisementCompleted();

    void onConnectFailed(BluetoothAddress address);

    void onConnected(BluetoothConnection connection);

    void onDisconnected(BluetoothConnection connection);

    void onPairRequest(BluetoothConnection connection);

    void onPairCompleted(BluetoothConnection connection, boolean success);

    void onDiscoveryResult(BluetoothConnection connection, BluetoothService service);

    void onDiscoveryCompleted(BluetoothConnection connection);
}
