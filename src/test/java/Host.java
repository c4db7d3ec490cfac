import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator with no window, as its Headless launcher does, then stops
 * the game thread so that a test runs GameScreen's frames and keys itself.
 */
final class Host {
    static final int STAR = Canvas.KEY_STAR;
    // Where the hero's feet stand on the ground strips of LevelData.
    static final int GROUND = 167;
    final GameMIDlet midlet;
    final GameScreen screen;
    final GameScreen2 game;
    final Player hero;

    Host() throws Exception {
        // The system class loader makes the MIDlet's classes the test's own, so the cast below
        // succeeds.
        Headless.main(new String[] {"--usesystemclassloader", "GameMIDlet"});
        this.midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        // Stop the thread at once, before it runs more than a frame or two of the title.
        Field field = GameMIDlet.class.getDeclaredField("gameScreen");
        field.setAccessible(true);
        this.screen = (GameScreen) field.get(this.midlet);
        // The thread ends after its current frame. From here on, only the test runs frames.
        this.screen.running = false;
        this.screen.thread.join();
        this.game = this.screen.game;
        this.hero = this.game.player;
    }

    static int key(int digit) {
        return Canvas.KEY_NUM0 + digit;
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        this.screen.buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte, leaving 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * Whether the rectangle holds a pixel of the colour, or of a darker shade of it as the
     * smoothed font draws.
     */
    boolean shows(int rgb, int x, int y, int width, int height) {
        int[] area = new int[width * height];
        this.screen.buffer.getRGB(area, 0, width, x, y, width, height);
        for (int i = 0; i < area.length; ++i) {
            int top = Math.max(rgb >> 16 & 255, Math.max(rgb >> 8 & 255, rgb & 255));
            int shade = Math.max(area[i] >> 16 & 255, Math.max(area[i] >> 8 & 255, area[i] & 255));
            // top is the target's brightest channel and shade the pixel's. A pixel passes if it is
            // at least half as bright and each channel lies within 24 of the target scaled to its
            // shade. Example: against 0xFFFC04, pixel 0x807E02 has shade 128, scales the target to
            // 128, 126, 2 and matches.
            boolean near = shade * 2 >= top;
            for (int shift = 0; shift <= 16; shift += 8) {
                near &= Math.abs((area[i] >> shift & 255) - (rgb >> shift & 255) * shade / top) <= 24;
            }
            if (near) {
                return true;
            }
        }
        return false;
    }

    void frames(int count) {
        for (int i = 0; i < count; ++i) {
            this.screen.frame();
        }
    }

    /** Runs frames until the condition holds; fails after the limit. */
    void until(BooleanSupplier condition, int limit) {
        // The condition is checked before every frame, so at most limit frames run before the
        // failure.
        for (int i = 0; !condition.getAsBoolean(); ++i) {
            if (i == limit) {
                throw new AssertionError("condition not reached in " + limit + " frames");
            }
            this.screen.frame();
        }
    }

    /**
     * A key pressed and released before the next frame, after the last action has ended and a
     * frame with no key has let the hero stand.
     */
    void tap(int keyCode) {
        this.until(() -> this.hero.animDone, 30);
        // A frame with no key pending lets the hero return to standing between taps.
        this.screen.frame();
        this.until(() -> this.hero.animDone, 30);
        this.screen.keyPressed(keyCode);
        // Pressing and releasing before the frame still makes the key act once, because the slot
        // stays set until that frame ends.
        this.screen.keyReleased(keyCode);
        this.screen.frame();
    }

    void hold(int keyCode, int count) {
        this.screen.keyPressed(keyCode);
        this.frames(count);
        this.screen.keyReleased(keyCode);
    }

    void holdUntil(int keyCode, BooleanSupplier condition, int limit) {
        this.screen.keyPressed(keyCode);
        this.until(condition, limit);
        this.screen.keyReleased(keyCode);
    }

    /** Holds 6 or 4 until the hero's x passes the given one, then lets the step end. */
    void walkTo(int x) {
        boolean right = this.hero.posX < x;
        this.holdUntil(key(right ? 6 : 4), () -> right ? this.hero.posX >= x : this.hero.posX <= x, 300);
        // Three frames let the last walking step finish.
        this.frames(3);
    }

    /** Waits for the bars to stand open, then steps through the dialogue until they close. */
    void closeDialogue() {
        this.until(() -> this.game.flash[0] > 0 && this.game.flash[1] == 0, 100);
        while (this.game.flash[1] == 0) {
            this.tap(STAR);
        }
        this.until(() -> this.game.flash[0] <= 0 && this.game.flash[1] == 0, 100);
    }

    /** Loads a stage the way the game loads a level, and waits out the title and the wipe. */
    void stage(int level, int stage) {
        this.game.levelIndex = level;
        this.game.stage = stage;
        // Both flags are set, as the game sets them when a level begins, so the title and the wipe
        // run.
        this.game.loading = true;
        this.game.needsReload = true;
        this.frames(1);
        this.until(() -> this.game.fadeFrames == 0, 60);
        this.frames(1);
    }
}
