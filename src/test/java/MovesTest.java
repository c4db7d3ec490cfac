/*
 * Plays the hero's moves on the early stages through Host and checks position and state fields
 * after each key. crossByTheBar is a shared script that the bar and sign tests and ProgressTest
 * start from. Expected positions come from LevelData: feet at y 167 on the ground, and 9 above a
 * strip's top on any other strip.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 3 to 8: walking, jumping, crouching, ledges, bars and ladders, played with keys. */
public class MovesTest {
    @Test
    public void walkingTurnsTheHeroAndTheViewFollowsUpToTheStageEnds() throws Exception {
        Host host = new Host();
        host.closeDialogue();
        host.walkTo(150);
        assertEquals(1, host.hero.facing);
        assertEquals(83, host.hero.prevX);
        assertEquals(83 - host.hero.posX, host.game.scrollX);
        host.hold(Host.key(6), 200);
        // The first stage is 3 screens, 528 wide: the hero stops 15 short of its end, and a
        // scrollX of 176 - 528 puts the view's right edge on that end.
        assertEquals(528 - 15, host.hero.posX);
        assertEquals(176 - 528, host.game.scrollX);
        host.hold(Host.key(4), 200);
        assertEquals(0, host.hero.facing);
        assertEquals(0, host.hero.posX);
        assertEquals(0, host.game.scrollX);
    }

    @Test
    public void jumpsGoTheWayTheHeroFacesLandAndAGapIsFallenInto() throws Exception {
        Host host = new Host();
        host.stage(0, 1);
        // Level 1's second stage has gaps from 128 to 168 and from 300 to 360 between its ground
        // strips; a jump from x 112 lands beyond the first gap.
        host.walkTo(112);
        host.tap(Host.key(2));
        assertEquals(3, host.hero.state);
        assertTrue(host.hero.posY < Host.GROUND);
        host.until(() -> host.hero.state == 0, 20);
        assertEquals(Host.GROUND, host.hero.posY);
        assertTrue(host.hero.posX > 136);

        host.walkTo(200);
        host.tap(Host.key(4));
        host.frames(3);
        int x = host.hero.posX;
        host.tap(Host.key(2));
        assertEquals(8, host.hero.state);
        host.until(() -> host.hero.state == 0, 20);
        // Turned left by key 4, the jump (state 8) lands exactly 32 to the left.
        assertEquals(x - 32, host.hero.posX);
        assertEquals(Host.GROUND, host.hero.posY);

        host.hold(Host.key(4), 30);
        assertTrue(host.hero.posY > Host.GROUND);
        host.until(() -> host.hero.baseSpeed <= 0, 20);
    }

    @Test
    public void crouchingCrawlsUnderACeilingWhereTheHeroCannotStand() throws Exception {
        Host host = new Host();
        host.stage(2, 0);
        host.hold(Host.key(6), 20);
        // Level 3's low block begins at x 60 with its bottom at 137; standing, the hero's right
        // edge, posX + 30, stops short of it.
        assertTrue(host.hero.posX < 30);
        host.tap(Host.key(8));
        assertEquals(1, host.hero.mainState);
        host.hold(Host.key(6), 24);
        assertTrue(host.hero.posX > 60);
        host.tap(Host.key(2));
        assertEquals(1, host.hero.mainState);
        host.hold(Host.key(6), 24);
        host.frames(2);
        host.tap(Host.key(2));
        assertEquals(0, host.hero.mainState);
        assertEquals(0, host.hero.state);
    }

    @Test
    public void aJumpIntoASignHangsOnItsTopAndTwoClimbsUp() throws Exception {
        Host host = new Host();
        host.stage(0, 1);
        crossByTheBar(host);
        host.hold(Host.key(6), 20);
        int x = host.hero.posX;
        // The hero's right edge stays short of the sign at x 400; the jump hangs from its top
        // (mainState 3), and key 2 climbs to 36 above the ground, the sign's height.
        assertTrue(x + 30 < 400);
        host.tap(Host.key(2));
        host.until(() -> host.hero.mainState == 3, 10);
        host.frames(2);
        host.tap(Host.key(2));
        assertEquals(0, host.hero.mainState);
        assertEquals(Host.GROUND - 36, host.hero.posY);
        host.frames(5);
        assertEquals(Host.GROUND - 36, host.hero.posY);
    }

    @Test
    public void aJumpIntoABarHangsMovesAlongItAndLetsGo() throws Exception {
        Host host = new Host();
        host.stage(0, 1);
        crossByTheBar(host);
        assertTrue(host.hero.posX > 340);

        host.stage(0, 1);
        host.walkTo(112);
        host.tap(Host.key(2));
        host.walkTo(215);
        host.tap(Host.key(2));
        host.until(() -> host.hero.mainState == 2, 10);
        host.tap(Host.key(8));
        host.until(() -> host.hero.state == 0, 10);
        assertEquals(0, host.hero.mainState);
        assertEquals(Host.GROUND, host.hero.posY);
    }

    /** Jumps the gap, hangs from the bar and moves along it to its end, over the wide gap. */
    static void crossByTheBar(Host host) {
        host.walkTo(112);
        host.tap(Host.key(2));
        host.walkTo(215);
        host.tap(Host.key(2));
        host.until(() -> host.hero.mainState == 2, 10);
        int y = host.hero.posY;
        // The bar lies at y 114 from x 240 and is 110 wide; moving along it to its end at 350 lets
        // go over the wide gap onto the strip that starts at 360.
        host.holdUntil(Host.key(6), () -> host.hero.mainState != 2, 100);
        assertEquals(y, 114 - 2 + 40);
        host.until(() -> host.hero.state == 0, 10);
        assertEquals(Host.GROUND, host.hero.posY);
    }

    @Test
    public void laddersAreClimbedUpFromTheFootAndDownFromTheTop() throws Exception {
        Host host = new Host();
        host.closeDialogue();
        host.walkTo(240);
        host.tap(Host.key(2));
        assertEquals(4, host.hero.mainState);
        // Key 2 near the ladder at x 250 puts the hero onto it at that x; climbing ends with the
        // feet at 95 on the strip whose top is 104.
        assertEquals(250, host.hero.posX);
        host.hold(Host.key(2), 6);
        assertTrue(host.hero.posY < Host.GROUND);
        host.hold(Host.key(8), 2);
        host.hold(Host.key(2), 30);
        assertEquals(0, host.hero.mainState);
        assertEquals(95, host.hero.posY);

        host.tap(Host.key(8));
        assertEquals(1, host.hero.mainState);
        host.frames(2);
        host.tap(Host.key(8));
        assertEquals(4, host.hero.mainState);
        host.frames(5);
        assertTrue(host.hero.posY > 95);
        host.holdUntil(Host.key(8), () -> host.hero.mainState != 4, 40);
        assertEquals(0, host.hero.mainState);
        assertEquals(Host.GROUND, host.hero.posY);
    }
}
