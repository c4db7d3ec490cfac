package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the drawImage
 * that the game calls. DirectUtils supplies the implementation.
 */
public interface DirectGraphics {
    /**
     * manipulation is 0, 8192 (flip horizontal), 16384 (flip vertical) or 180 (rotate by 180
     * degrees); anchor is a MIDP Graphics anchor.
     */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
