/*
 * Checks with JUnit the numbers that Player, FrameAnimation and the Host harness must produce.
 * Each test builds a fresh object, sets a state, calls animate or step a fixed number of times,
 * then compares public fields such as frameIndex, state, frame, posX and posY with fixed values.
 * The last test drives key events through Host's screen instead.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules the jobs rest on: Player's states, FrameAnimation's rows and the input gate. */
public class RulesTest {
    @Test
    public void changeStateKeepsARunningSequenceAndSetStateRestartsIt() {
        Player hero = new Player();
        hero.changeState((byte) 5);
        hero.animate();
        // One animate call leaves the sequence at index 2, so repeating changeState must keep 2,
        // while setState must reset it to 0.
        assertEquals(2, hero.frameIndex);
        hero.changeState((byte) 5);
        assertEquals(2, hero.frameIndex);
        hero.setState((byte) 5);
        assertEquals(0, hero.frameIndex);
    }

    @Test
    public void aJumpRisesThenEndsInAFallPushedTheWayItWent() {
        Player hero = new Player();
        hero.posY = 171;
        hero.setState((byte) 8);
        hero.animDone = false;
        for (int i = 0; i < 8; ++i) {
            assertEquals(8, hero.state);
            hero.animate();
        }
        assertEquals(-32, hero.posX);
        assertEquals(171, hero.posY);
        assertEquals(9, hero.state);
        assertEquals(-4, hero.hitOffsetX);
        // The ninth call adds hitOffsetX to posX and 15 to posY: -32 + -4 = -36 and 171 + 15 =
        // 186.
        hero.animate();
        assertEquals(-36, hero.posX);
        assertEquals(186, hero.posY);

        hero.setState((byte) 3);
        hero.animDone = false;
        // The loop ends once state leaves 3; posX goes from -36 to -4, a shift of +32, and
        // hitOffsetX flips to 4.
        while (hero.state == 3) {
            hero.animate();
        }
        assertEquals(-4, hero.posX);
        assertEquals(186, hero.posY);
        assertEquals(4, hero.hitOffsetX);
        assertEquals(15, hero.hitOffsetY);
    }

    @Test
    public void leavingALadderTopDropsOnceTheRowHasRun() {
        Player hero = new Player();
        hero.mainState = 4;
        hero.setState((byte) 4);
        hero.animDone = false;
        hero.animate();
        hero.animate();
        assertEquals(0, hero.posY);
        // Two calls leave posY at 0; only the third moves it, by 25.
        hero.animate();
        assertEquals(25, hero.posY);
    }

    @Test
    public void anAnimationTakesANewStateOnlyOnceItsRowHasWrapped() {
        FrameAnimation enemy = new FrameAnimation();
        enemy.setState((byte) 3);
        enemy.step();
        // The row is still running after one step, so this request must leave state at 3.
        enemy.play((byte) 1);
        assertEquals(3, enemy.state);
        while (!enemy.finished) {
            enemy.step();
        }
        for (int i = 0; i < 3; ++i) {
            enemy.step();
        }
        enemy.play((byte) 1);
        assertEquals(1, enemy.state);
        // The new row starts at its first entry.
        assertEquals(4, enemy.frame);
    }

    @Test
    public void aWalkingAnimationMovesOncePerEntry() {
        FrameAnimation enemy = new FrameAnimation();
        enemy.position = 100;
        enemy.setState((byte) 2);
        // Nine steps from position 100 must end at 109, one unit per step, with finished set.
        for (int i = 0; i < 9; ++i) {
            enemy.step();
        }
        assertEquals(109, enemy.position);
        assertTrue(enemy.finished);
    }

    @Test
    public void keysWaitForTheWipeAndATappedKeyActsOnce() throws Exception {
        Host host = new Host();
        host.hold(Host.key(6), 10);
        assertEquals(20, host.hero.posX);
        host.stage(0, 1);
        host.screen.keyPressed(Host.key(6));
        host.screen.keyReleased(Host.key(6));
        // After stage(0, 1), one press and release plus four frames move posX from 20 to 26.
        host.frames(4);
        assertEquals(26, host.hero.posX);
        assertEquals(-1, host.game.activeIndex);
    }
}
