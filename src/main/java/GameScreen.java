import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * The full-screen Canvas GameMIDlet shows. GameScreen2 draws each frame into an off-screen image
 * that paint() copies; the game thread runs the frames, and key events are handed on as
 * GameScreen2's key slots.
 */
public final class GameScreen extends Canvas implements Runnable {
    // Milliseconds per frame.
    private static final int FRAME_PERIOD = 70;
    public GameMIDlet midlet;
    public boolean keyPending = false;
    GameScreen2 game;
    Image buffer;
    Thread thread;
    boolean running;
    // Grab, bomb throw and shot, in the order of GameScreen2.triggered.
    private javax.microedition.media.Player[] sounds = new javax.microedition.media.Player[3];

    public GameScreen(GameMIDlet midlet) {
	this.midlet = midlet;
	this.setFullScreenMode(true);
	// The buffer is sized after setFullScreenMode, so it takes the full-screen canvas size.
	// GameScreen2 draws into this same image through its Graphics, and paint() copies that image.
	this.buffer = Image.createImage(this.getWidth(), this.getHeight());
	this.game = new GameScreen2(this.getWidth(), this.getHeight(), this.buffer.getGraphics());
	this.loadSounds();
    }

    /**
     * A sound that cannot be loaded (no sound device) is printed and stays null, so the game
     * runs silent.
     */
    private void loadSounds() {
	for (int i = 0; i < this.sounds.length; ++i) {
	    try {
		InputStream stream = this.getClass().getResourceAsStream("/new/sound/" + i + ".mid");
		this.sounds[i] = Manager.createPlayer(stream, "audio/midi");
		// Realizing and prefetching here keeps that work out of playSounds during a frame.
		this.sounds[i].realize();
		this.sounds[i].prefetch();
	    } catch (Exception e) {
		e.printStackTrace();
		this.sounds[i] = null;
	    }
	}
    }

    public final void startThread() {
	this.running = true;
	this.thread = new Thread(this);
	this.thread.start();
    }

    /**
     * Called from the game thread itself when the game ends, so it only waits for the thread
     * when called from another one.
     */
    public final void stopThread() {
	this.running = false;
	// A thread that joins itself would wait forever. When the game ends, frame() runs on the game
	// thread, so that call only clears the flag.
	if (this.thread != null && this.thread != Thread.currentThread()) {
	    try {
		this.thread.join();
	    } catch (InterruptedException e) {
		e.printStackTrace();
	    }
	}
	this.thread = null;
	// Images are released after the join, so a frame in progress on another thread has finished
	// drawing with them.
	this.game.releaseImages();
    }

    public final void releaseSounds() {
	for (int i = 0; i < this.sounds.length; ++i) {
	    if (this.sounds[i] != null) {
		this.sounds[i].close();
		this.sounds[i] = null;
	    }
	}
    }

    public final void run() {
	while (this.running) {
	    long start = System.currentTimeMillis();
	    this.frame();
	    // A frame that took 30 ms sleeps 40 ms. One that took 70 ms or more is followed by the
	    // next frame at once.
	    long rest = FRAME_PERIOD - (System.currentTimeMillis() - start);
	    // Skipping the sleep once stopped lets a waiting stopThread return sooner.
	    if (this.running && rest > 0) {
		try {
		    Thread.sleep(rest);
		} catch (InterruptedException e) {
		    e.printStackTrace();
		}
	    }
	}
    }

    /**
     * One frame: rules, sounds and a spent life, then the drawing. A key released before the
     * frame has still acted once; after the frame no key is held.
     */
    final void frame() {
	this.game.updateAll();
	// Returns before drawing, since releaseResources ends the midlet and the images may already be
	// released.
	if (this.game.gameOver || this.game.levelClear) {
	    this.midlet.releaseResources();
	    return;
	}

	this.playSounds();
	// The hero stays in its dying state until the stage is loaded again from its start.
	if (this.game.lifeLost) {
	    this.game.lifeLost = false;
	    this.game.needsReload = true;
	}

	this.game.drawFrame();
	this.repaint();
	// Waits for paint() to copy the buffer, so the next frame does not draw into it mid-copy.
	this.serviceRepaints();
	if (!this.keyPending) {
	    this.game.activeIndex = -1;
	}
    }

    private void playSounds() {
	for (int i = 0; i < this.sounds.length; ++i) {
	    if (this.game.triggered[i]) {
		this.game.triggered[i] = false;
		if (this.sounds[i] != null) {
		    try {
			// Stopping and rewinding first makes a sound that is triggered again while playing
			// restart from its beginning.
			this.sounds[i].stop();
			this.sounds[i].setMediaTime(0);
			this.sounds[i].start();
		    } catch (Exception e) {
			e.printStackTrace();
		    }
		}
	    }
	}
    }

    /**
     * While GameScreen2's shakeTimer runs, the frame is drawn 2 pixels off, alternating sides.
     */
    protected final void paint(Graphics g) {
	int offset = 0;
	if (this.game.shakeTimer > 0) {
	    // An even timer shifts the frame by +2 and an odd one by -2. The black fill covers the
	    // strip the shift leaves bare.
	    offset = this.game.shakeTimer % 2 == 0 ? 2 : -2;
	    g.setColor(0);
	    g.fillRect(0, 0, this.getWidth(), this.getHeight());
	}

	g.drawImage(this.buffer, offset, offset, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Digits are slots 0-9, * is 10 and # is 11; the joystick's up, down, left, right and fire
     * are 2, 8, 4, 6 and 5. A slot's timer restarts at 0, its first frame.
     */
    protected final void keyPressed(int keyCode) {
	int slot = -1;
	if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
	    slot = keyCode - KEY_NUM0;
	} else if (keyCode == KEY_STAR) {
	    slot = 10;
	} else if (keyCode == KEY_POUND) {
	    slot = 11;
	} else {
	    switch (this.getGameAction(keyCode)) {
		case UP:
		    slot = 2;
		    break;
		case DOWN:
		    slot = 8;
		    break;
		case LEFT:
		    slot = 4;
		    break;
		case RIGHT:
		    slot = 6;
		    break;
		case FIRE:
		    slot = 5;
		    break;
		default:
		    break;
	    }
	}

	if (slot != -1) {
	    this.game.actionTimers[slot] = 0;
	    this.game.activeIndex = slot;
	    this.keyPending = true;
	}
    }

    protected final void keyReleased(int keyCode) {
	// Any release clears the flag, whichever key was pressed.
	this.keyPending = false;
    }
}
