package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: a DirectGraphics that
 * draws on the given MIDP 2.0 Graphics through drawRegion with the matching Sprite transform.
 */
public final class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                // Only 8192, 16384 and 180 are mapped here; other values and combined flags draw
                // untransformed, unlike Nokia's DirectGraphics.
                int transform = Sprite.TRANS_NONE;
                if (manipulation == 8192) {
                    transform = Sprite.TRANS_MIRROR;
                } else if (manipulation == 16384) {
                    transform = Sprite.TRANS_MIRROR_ROT180;
                } else if (manipulation == 180) {
                    transform = Sprite.TRANS_ROT180;
                }
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
