package com.nokia.mid.ui;

// Plain stand-in for the Nokia device class, so the game runs in MicroEmulator:
// there is no vibra motor, the call is only counted.
public class DeviceControl {

    public static int vibraCalls;

    public static void startVibra(int freq, long duration) {
        vibraCalls++;
    }
}
