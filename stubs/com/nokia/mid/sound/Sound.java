package com.nokia.mid.sound;

// Plain stand-in for the Nokia device class, so the game runs in MicroEmulator:
// a silent tone player that only keeps its state.
public class Sound {

    public int gain;
    public boolean playing;

    public Sound(byte[] data, int type) {
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
