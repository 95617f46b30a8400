/*
 * Stand-in for the MicroEJ Bluetooth API over a loopback link: see BluetoothAdapter.
 */
package ej.bluetooth;

/**
 * Selects the advertisers that a scan reports.
 */
public class BluetoothScanFilter
{
    private final byte fieldType;

    private BluetoothScanFilter(byte fieldType)
    {
        this.fieldType = fieldType;
    }

    /**
     * Matches the advertisement data that holds a field of the given type.
     */
    public static BluetoothScanFilter fieldExists(byte fieldType)
    {
        return new BluetoothScanFilter(fieldType);
    }

    // walks the AD structures [length][type][data] of the advertisement data
    boolean matches(byte[] advertisementData)
    {
        int index = 0;
        while (index + 1 < advertisementData.length && advertisementData[index] != 0)
        {
            if (advertisementData[index + 1] == this.fieldType)
            {
                return true;
            }
            index += 1 + (advertisementData[index] & 0xFF);
        }
        return false;
    }
}
