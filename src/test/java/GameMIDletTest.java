/*
 * Runs GameMIDlet's start, dialogue, death, pause and shutdown through Host, checking
 * GameScreen2's fields and pixels of GameScreen's off-screen buffer. A pixel is checked only after
 * a frame has drawn the state under test.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1, 2, 13, 15 and 16, through GameMIDlet and GameScreen as the host starts them. */
public class GameMIDletTest {
    @Test
    public void startShowsTheTitleThenStageOneWithTheHudAndOpensTheDialogue() throws Exception {
        Host host = new Host();
        // A fadeFrames over 32 marks the title; its first frame draws black at the corner, with
        // red text from y 40 and yellow text from y 65 across the 176-wide screen.
        assertTrue(host.game.fadeFrames > 32);
        host.frames(1);
        assertEquals(0, host.pixel(0, 0));
        assertTrue(host.shows(0xFF0000, 0, 40, 176, 14));
        assertTrue(host.shows(0xFFFC04, 0, 65, 176, 14));

        host.until(() -> host.game.fadeFrames == 0, 40);
        assertEquals(0, host.game.levelIndex);
        assertEquals(0, host.game.stage);
        // flash[1] at 1 opens the dialogue bars, which stand open on entry 0 once flash[0] reaches
        // 47.
        assertEquals(1, host.game.flash[1]);
        host.frames(1);
        assertEquals(0x69A371, host.pixel(0, 185));
        host.until(() -> host.game.flash[0] >= 47, 30);
        assertEquals(0, host.game.textIndex);
    }

    @Test
    public void aWallBlockIsDrawnUpToItsTopWhateverItsHeight() throws Exception {
        Host host = new Host();
        host.stage(0, 1);
        // The block at x 40 stands on y 167: 72 high is four tiles and a top tile from y 95.
        Field blocks = GameScreen2.class.getDeclaredField("blockRects");
        // blockRects is private, and it is edited after stage() has loaded the stage, so the next
        // frame draws the changed height.
        blocks.setAccessible(true);
        ((int[][]) blocks.get(host.game))[0][3] = 72;
        host.frames(1);
        assertEquals(0x64646E, host.pixel(80, 98));
    }

    @Test
    public void starStepsThroughTheDialogueAndClosingItStartsPlay() throws Exception {
        Host host = new Host();
        host.until(() -> host.game.flash[0] >= 47 && host.game.flash[1] == 0, 100);
        host.frames(1);
        // Entry 0 is the hero's, in the bottom bar; entry 1 the caption's, in the top bar.
        assertTrue(host.shows(0x08DEE6, 31, 175, 145, 45));
        assertFalse(host.shows(0x08DEE6, 31, 0, 145, 45));
        host.tap(Host.STAR);
        assertEquals(1, host.game.textIndex);
        assertTrue(host.shows(0x08DEE6, 31, 0, 145, 45));
        host.hold(Host.key(6), 3);
        assertEquals(20, host.hero.posX);

        int last = host.game.dialogueLines.length - 1;
        while (host.game.textIndex < last) {
            host.tap(Host.STAR);
        }
        // A star on the last entry leaves textIndex there and sets flash[1] to -1, closing the
        // bars; play starts once flash[0] is back to 0.
        host.tap(Host.STAR);
        assertEquals(last, host.game.textIndex);
        assertEquals(-1, host.game.flash[1]);
        host.until(() -> host.game.flash[0] <= 0, 30);
        host.hold(Host.key(6), 6);
        assertTrue(host.hero.posX > 20);
    }

    @Test
    public void aDeathSpendsALifeAndRestartsTheStageUntilNoneAreLeft() throws Exception {
        Host host = new Host();
        host.stage(3, 0);
        int lives = host.game.lives;
        // The enemy walks up to the hero standing at the start.
        host.until(() -> host.hero.baseSpeed <= 0, 200);
        assertEquals(7, host.hero.state);
        host.frames(20);
        // Letterbox bars grow over the stage.
        assertEquals(0, host.pixel(88, 60));
        host.until(() -> host.game.shakeTimer > 0, 60);
        host.frames(1);
        // After the shake the stage restarts: one life fewer, the hero back at its start x of 20,
        // and the enemy back past 150.
        assertEquals(lives - 1, host.game.lives);
        assertEquals(20, host.hero.posX);
        assertEquals(Host.GROUND, host.hero.posY);
        assertTrue(host.game.enemies[0].position > 150);

        host.game.lives = 1;
        // With one life left, the next death ends the game; frame() then calls releaseResources,
        // and the MIDlet's context is gone.
        host.until(() -> host.screen.midlet == null, 300);
        assertTrue(host.game.gameOver);
        assertNull(MIDletBridge.getMIDletContext(host.midlet));
    }

    @Test
    public void pausingReleasesAHeldKey() throws Exception {
        Host host = new Host();
        host.stage(0, 0);
        host.closeDialogue();
        host.screen.keyPressed(Host.key(6));
        host.midlet.pauseApp();
        host.frames(1);
        // frame() resets activeIndex to -1 only while keyPending is false, so this holds only if
        // pauseApp, and startApp below, leave no key pending.
        assertEquals(-1, host.game.activeIndex);
        host.screen.keyPressed(Host.key(6));
        host.midlet.startApp();
        host.frames(1);
        assertEquals(-1, host.game.activeIndex);
    }

    @Test
    public void releaseResourcesStopsTheThreadAndEndsTheMidlet() throws Exception {
        Host host = new Host();
        host.screen.startThread();
        Thread thread = host.screen.thread;
        host.midlet.releaseResources();
        // The thread must be dead and enemyImages null, which is what stopThread leaves when it is
        // called from a thread other than the game's.
        assertFalse(thread.isAlive());
        assertNull(host.screen.midlet);
        assertNull(host.game.enemyImages);
        assertNull(MIDletBridge.getMIDletContext(host.midlet));
    }
}
