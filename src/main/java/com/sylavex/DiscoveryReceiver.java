/*
 * Turns Bluetooth broadcasts into flags and a found device on its owning BluetoothConnector, which
 * discoverDevice polls while this receiver is registered.
 */
package com.sylavex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class DiscoveryReceiver extends BroadcastReceiver {
    private BluetoothConnector owner;

    DiscoveryReceiver(BluetoothConnector owner) {
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice result = (BluetoothDevice) intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (result != null) {
                // With a target address, only a case-insensitive address match counts and the name
                // test is skipped. A later match overwrites foundDevice.
                if (owner.targetAddress != null) { // check target address only
                    if (result.getAddress().equalsIgnoreCase(owner.targetAddress)) {
                        owner.deviceFound = true;
                        owner.foundDevice = result;
                    }
                } else if (BluetoothConnector.isCardReaderName(result.getName())) {
                    owner.deviceFound = true;
                    owner.foundDevice = result;
                }
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            owner.discoveryFinished = true;
        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            BluetoothDevice result = (BluetoothDevice) intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // The flags are set for a bond change of whatever device the intent carries.
            // BOND_BONDING sets nothing, so the pairing wait continues until a final state
            // arrives.
            switch (result.getBondState()) {
                case BluetoothDevice.BOND_NONE:
                    owner.deviceNotBonded = true;
                    break;
                case BluetoothDevice.BOND_BONDING:
                    break;
                case BluetoothDevice.BOND_BONDED:
                    owner.deviceBonded = true;
                    break;
                default:
                    // unknown bond state
            }
        }
    }

}
