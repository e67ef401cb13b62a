package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

// Plain stand-in for the Nokia device class, so the game runs in MicroEmulator:
// a Canvas that fills the whole screen.
public abstract class FullCanvas extends Canvas {

    /**
     * Unlike Nokia's FullCanvas, addCommand does not throw here.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
