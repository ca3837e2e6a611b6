/*
 * Creates the canvas on the first startApp and reactivates it on later calls. Pause and destroy go
 * to the canvas, and destroyApp then tells the platform the MIDlet has ended.
 */
import javax.microedition.midlet.MIDlet;

// The MIDlet: creates the game's canvas and hands the phone's pause, resume and exit to it.
public class GloftBB3U extends MIDlet {
	// The running MIDlet, set before the canvas is created.
	static GloftBB3U midlet;
	private GameCanvas canvas;

	protected void startApp() {
		if (canvas == null) {
			midlet = this;
			canvas = new GameCanvas();
		} else {
			canvas.activate();
		}
	}

	protected void pauseApp() {
		canvas.pauseGame();
	}

	// Saves the progress and ends the MIDlet.
	public void destroyApp(boolean unconditional) {
		GameCanvas.restart();
		notifyDestroyed();
	}
}
