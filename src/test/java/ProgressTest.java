/*
 * Plays stages end to end through Host, reusing scripts from FightTest and MovesTest, and checks
 * how the game moves on. A stage's goal loads the level's next stage, a level's last goal opens
 * its closing dialogue at the computer, and closing the last level ends the MIDlet. nextLevel
 * waits for the level change, then uses Host.stage to wait out the new title.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 14: stages, levels and the game's end. */
public class ProgressTest {
    @Test
    public void theGoalOfAStageLoadsTheNextOneOfTheLevel() throws Exception {
        Host host = new Host();
        host.closeDialogue();
        host.walkTo(240);
        host.tap(Host.key(2));
        host.hold(Host.key(2), 30);
        // Level 1's first goal is at x 320 on the strip with feet at y 95, which the ladder at x
        // 250 reaches.
        host.holdUntil(Host.key(6), () -> host.game.stage == 1, 40);
        // The loading text shows while the stage loads.
        assertTrue(host.shows(0xFFFFFF, 60, 190, 56, 20));
        host.frames(1);
        assertEquals(0, host.game.levelIndex);
        // A stage of the same level starts at once, with no title: fadeFrames is already 0 and the
        // hero is back near its start at x 20.
        assertTrue(host.hero.posX < 30);
        assertEquals(0, host.game.fadeFrames);
    }

    /** Closes the dialogue at a level's computer and waits out the next level's title. */
    static void nextLevel(Host host, int level) {
        host.closeDialogue();
        host.until(() -> host.game.levelIndex == level, 5);
        host.stage(level, 0);
    }

    @Test
    public void theStagesOfTheFirstTwoLevelsCanBeFinishedFromTheirStarts() throws Exception {
        Host host = new Host();
        host.stage(0, 1);
        MovesTest.crossByTheBar(host);
        host.hold(Host.key(6), 20);
        host.tap(Host.key(2));
        host.until(() -> host.hero.mainState == 3, 10);
        host.tap(Host.key(2));
        host.walkTo(436);
        // The enemy at x 450 faces away and does not patrol, so it is grabbed from behind; the
        // computer waits at the goal, x 505.
        host.tap(Host.key(5));
        host.holdUntil(Host.key(6), () -> host.game.flash[1] == 1, 100);
        nextLevel(host, 1);

        host.walkTo(60);
        host.hold(Host.key(6), 50);
        host.tap(Host.STAR);
        host.tap(Host.key(5));
        // Out of the blast's way until it has gone.
        host.frames(8);
        // Picks up the second bomb at x 260 and throws it towards the mine at x 300.
        host.walkTo(245);
        host.tap(Host.STAR);
        host.tap(Host.key(5));
        host.frames(8);
        host.holdUntil(Host.key(6), () -> host.game.stage == 1, 100);
        host.frames(2);
        host.walkTo(170);
        host.tap(Host.key(2));
        host.hold(Host.key(2), 30);
        host.walkTo(225);
        host.tap(Host.key(2));
        host.until(() -> host.hero.posY == Host.GROUND, 30);
        host.walkTo(262);
        host.tap(Host.key(2));
        host.until(() -> host.hero.mainState == 0 && host.hero.posY == Host.GROUND, 80);
        host.holdUntil(Host.key(6), () -> host.game.flash[1] == 1, 100);
        nextLevel(host, 2);
        assertEquals(10000, host.game.lives);
    }

    @Test
    public void theComputerClosesALevelWithItsDialogueAndTheNextLevelFollows() throws Exception {
        Host host = new Host();
        FightTest.shootTheMine(host);
        host.walkTo(320);
        host.tap(Host.STAR);
        host.tap(Host.key(3));
        host.tap(Host.key(5));
        host.tap(Host.key(5));
        host.tap(Host.STAR);
        host.hold(Host.key(6), 20);
        host.tap(Host.key(2));
        assertEquals(3, host.hero.mainState);
        host.tap(Host.key(2));
        // Climbed onto the ledge whose top is 126, the hero's feet stand at 117.
        assertEquals(117, host.hero.posY);
        host.holdUntil(Host.key(6), () -> host.game.flash[1] == 1, 100);
        assertEquals(2, host.game.levelIndex);
        host.closeDialogue();
        host.until(() -> host.game.levelIndex == 3, 5);
        host.frames(1);
        assertTrue(host.game.fadeFrames > 32);
        // The next level opens with its title, stageNames[3].
        assertEquals(new LevelData().stageNames[3], host.game.title);
    }

    @Test
    public void closingTheLastLevelEndsTheGame() throws Exception {
        Host host = new Host();
        FightTest.catchFromTheLadder(host);
        host.hold(Host.key(2), 30);
        host.holdUntil(Host.key(6), () -> host.game.flash[1] == 1, 100);
        host.closeDialogue();
        // Closing level 4's dialogue ends the game with levelClear set, and frame() then hands
        // over to releaseResources.
        host.until(() -> host.screen.midlet == null, 5);
        assertTrue(host.game.levelClear);
        assertNull(MIDletBridge.getMIDletContext(host.midlet));
    }
}
