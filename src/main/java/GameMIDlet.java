/*
 * Starts the game by showing GameScreen and starting its thread on construction, and shuts it down
 * by releasing its sounds, stopping the thread and dropping references before notifying the
 * platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
    private GameScreen gameScreen = new GameScreen(this);
    
    public GameMIDlet() {
	Display.getDisplay(this).setCurrent(this.gameScreen);
	this.gameScreen.startThread();
    }
    
    public final void pauseApp() {
	// Pause and start only clear keyPending; the game thread keeps running until releaseResources
	// or destroyApp stops it.
	this.gameScreen.keyPending = false;
    }
    
    public final void startApp() {
	this.gameScreen.keyPending = false;
    }
    
    public final void releaseResources() {
	try {
	    this.gameScreen.releaseSounds();
	    this.gameScreen.stopThread();
	    this.gameScreen.midlet = null;
	    this.gameScreen = null;
	    System.gc();
	    Display.getDisplay(this).setCurrent(null);
	} catch (Exception e) {
	    e.printStackTrace();
	}

	destroyApp(true);
    }
    
    /**
     * When the platform ends the MIDlet, the sounds and the thread stop here; after
     * releaseResources they are already gone.
     */
    public final void destroyApp(boolean unconditional) {
	if (this.gameScreen != null) {
	    this.gameScreen.releaseSounds();
	    this.gameScreen.stopThread();
	}
	this.notifyDestroyed();
    }
}
