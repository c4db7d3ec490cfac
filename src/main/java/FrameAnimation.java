/**
 * Plays a looping row of frame numbers chosen from frameTable by state, moving position or
 * heightOffset by state as each new frame is taken. setState rewinds the row; step, called once
 * per tick, takes a frame only when tick is 0, so each frame holds for frameDuration calls. play
 * acts only while restart is true, which holds at construction and after a row wraps. finished
 * turns true once the row's last frame is taken.
 */
public final class FrameAnimation {
    public byte frame;
    public byte frameIndex;
    public int tick;
    public int delay;
    public int step;
    public byte frameDuration = 3;
    public int level = 1;
    public int position;
    public int heightOffset;
    public int pendingFrames;
    public int spareCount;
    public byte state;
    public boolean active = true;
    public byte facing;
    public boolean finished = true;
    public byte startFrame = 0;
    public byte direction;
    public byte frameTable[][] = new byte[][]{{6}, {4, 5, 6}, {4, 5, 6}, {6, 6, 0, 0, 0, 6, 6, 0, 0, 0}, {2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3}, {6}};
    private boolean restart;
    
    public FrameAnimation() {
	this.restart = true;
	this.reset();
    }

    public final void reset() {
	this.delay = 2;
	this.step = 3;
	this.active = false;
	System.gc();
    }

    public final void play(byte newState) {
	if (this.restart) {
	    this.setState(newState);
	    this.step();
	}
    }

    public final void setState(byte state) {
	this.state = state;
	this.frameIndex = 0;
	this.tick = 0;
	this.finished = false;
    }

    public final void step() {
	if (this.tick == 0) {
	    // The end test comes before the read: with row {4, 5, 6} and frameDuration 3, frames show
	    // on calls 1, 4 and 7, and call 10 wraps back to 4.
	    if (this.frameIndex >= this.frameTable[this.state].length) {
		this.frameIndex = 0;
		this.restart = true;
	    } else {
		this.restart = false;
	    }

	    this.frame = this.frameTable[this.state][this.frameIndex];
	    ++this.frameIndex;
	    switch (this.state) {
		case 1:
		    this.position -= this.step;
		    break;
		case 2:
		    this.position += this.step;
		    break;
		case 3:
		case 4:
		default:
		    break;
		case 5:
		    this.heightOffset += 15;
	    }
	}

	++this.tick;
	if (!this.finished) {
	    if (this.frameIndex >= this.frameTable[this.state].length) {
		this.finished = true;
	    } else {
		this.finished = false;
	    }
	}

	if (this.tick >= this.frameDuration) {
	    this.tick = 0;
	}
    }        
    
}
