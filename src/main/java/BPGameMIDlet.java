import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class BPGameMIDlet extends MIDlet {

  public Display display;
  public GameCanvas canvas = null;

  public BPGameMIDlet() {

    display = Display.getDisplay(this);
    canvas = new GameCanvas(this);
    display.setCurrent(canvas);

  }
  public final void startApp() {

  }
  public final void pauseApp() {
  }
  public final void destroyApp(boolean unconditional) {
    // State is set to -1 before sound stops and the game saves, so the canvas is marked as shut
    // down before any teardown work begins.
    canvas.state = -1;
    canvas.stopSound();
    canvas.saveGame();
	if(canvas.quitRequested){
        try {
            // open the selected "more games" link on the way out
            this.platformRequest("http://"+canvas.wapLinks[canvas.selectedMoreGame]);


		}catch(Exception e){
            }
	}

	// Everything is released last, after saving, so the save still sees the current data.
	canvas.releaseAll();
   
  }
}
