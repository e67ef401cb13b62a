package com.nokia.mid.ui;

// Plain stand-in for the Nokia device class, so the game runs in MicroEmulator:
// there is no vibra motor, so the call does nothing.
public class DeviceControl {

    public static void startVibra(int freq, long duration) {
    }
}
