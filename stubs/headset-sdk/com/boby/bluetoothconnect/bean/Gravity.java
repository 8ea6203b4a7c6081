// Stand-in for the headset SDK's gravity reading (see LinkManager).
package com.boby.bluetoothconnect.bean;

public class Gravity {
    public int X, Y, Z;
}
