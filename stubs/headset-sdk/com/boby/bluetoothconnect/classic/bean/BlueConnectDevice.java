// Stand-in for the headset SDK's device bean (see LinkManager).
package com.boby.bluetoothconnect.classic.bean;

public class BlueConnectDevice {
    public String address;

    public BlueConnectDevice(String address) {
        this.address = address;
    }
}
