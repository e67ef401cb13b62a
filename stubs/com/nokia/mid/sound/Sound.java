package com.nokia.mid.sound;

// Plain stand-in for the Nokia device class, so the game runs in MicroEmulator:
// a silent tone player.
public class Sound {

    public Sound(byte[] data, int type) {
    }

    public void setGain(int gain) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
