/*
 * Plays fights, doors, weapons and hazards through Host: each test loads a stage, drives
 * GameScreen's key handlers and checks the hero, the enemies and GameScreen2 after frames run. The
 * static helpers are scripts that later tests and ProgressTest build on, so moving one step shifts
 * every test after it. Walked-to positions follow LevelData, with posX + 30 taken as the hero's
 * right edge, and a baseSpeed of 0 or less is what the tests wait for as a death.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 9 to 12: doors, weapons, enemies and hazards, played with keys. */
public class FightTest {
    /** Level 4: hides in the door at the start until the enemy has passed and turned. */
    static FrameAnimation hideUntilTheEnemyTurns(Host host) {
        host.stage(3, 0);
        FrameAnimation enemy = host.game.enemies[0];
        host.tap(Host.key(2));
        // Level 4's first enemy starts at x 160 facing 0 and walks down to its left limit of 60;
        // facing 1 while under 70 is its turn back, away from the door at x 30.
        host.until(() -> enemy.facing == 1 && enemy.position < 70, 200);
        host.tap(Host.key(8));
        return enemy;
    }

    @Test
    public void aDoorHidesTheHeroFromAPassingEnemy() throws Exception {
        Host host = new Host();
        host.stage(3, 0);
        host.tap(Host.key(2));
        assertTrue(host.hero.invincible);
        assertEquals(30 + 8, host.hero.posX);
        host.until(() -> host.game.enemies[0].position <= 60, 200);
        assertEquals(1, host.hero.baseSpeed);
        host.tap(Host.key(8));
        assertFalse(host.hero.invincible);
    }

    @Test
    public void enemiesPatrolBetweenTheirLimitsAndKillAHeroInFront() throws Exception {
        Host host = new Host();
        FrameAnimation enemy = hideUntilTheEnemyTurns(host);
        assertTrue(enemy.position >= 57);
        host.tap(Host.key(2));
        host.until(() -> enemy.facing == 0, 200);
        // The turns are seen at 57 or more and at 150 + 24 or more, against the table's limits of
        // 60 and 150.
        assertTrue(enemy.position >= 150 + 24);
        host.tap(Host.key(8));
        host.until(() -> host.hero.baseSpeed <= 0, 200);
        // The enemy kills from the hero's right, in state 3, on its way back to the left.
        assertEquals(3, enemy.state);
        assertTrue(enemy.position > host.hero.posX);
    }

    @Test
    public void starChangesWeaponAsTheHudShows() throws Exception {
        Host host = new Host();
        host.stage(1, 0);
        host.tap(Host.STAR);
        // With no bomb held, star steps rowIndex 0, 2, 0; once the bomb at x 70 is picked up, 1
        // joins the cycle as 0, 1, 2, and the HUD pixel at (160, 210) shows each choice.
        assertEquals(2, host.hero.rowIndex);
        assertEquals(0x969696, host.pixel(160, 210));
        host.tap(Host.STAR);
        assertEquals(0, host.hero.rowIndex);
        host.walkTo(60);
        assertTrue(host.hero.hasBomb);
        host.tap(Host.STAR);
        assertEquals(1, host.hero.rowIndex);
        assertEquals(0xFF00A0, host.pixel(160, 210));
        host.tap(Host.STAR);
        assertEquals(2, host.hero.rowIndex);
    }

    @Test
    public void bareHandsGrabAnEnemyFromBehindAndFinishIt() throws Exception {
        Host host = new Host();
        FrameAnimation enemy = hideUntilTheEnemyTurns(host);
        host.tap(Host.key(5));
        assertEquals(5, host.hero.state);
        // GameScreen played the grab's sound and cleared the flag.
        assertFalse(host.game.triggered[0]);
        assertEquals(0, enemy.level);
        host.until(() -> enemy.state == 4, 10);
        host.until(() -> enemy.heightOffset == -1000, 30);
        assertEquals(1, host.hero.baseSpeed);
    }

    /** Level 3: walks up to the low ceiling, crawls under it and stands up beyond it. */
    static void crawlUnderTheCeiling(Host host) {
        host.stage(2, 0);
        // Level 3's low block spans x 60 to 108 with its bottom at 137, so the hero must crouch
        // with key 8 to pass it and stand with key 2 beyond it.
        host.hold(Host.key(6), 10);
        host.tap(Host.key(8));
        host.hold(Host.key(6), 40);
        host.tap(Host.key(2));
    }

    /** Level 3: sets off the mine beyond the ceiling with the gun aimed down. */
    static void shootTheMine(Host host) {
        crawlUnderTheCeiling(host);
        // Stops short of the mine at x 290; key 9 sets colIndex 2 to aim at it, and star
        // afterwards goes from the gun back to bare hands.
        host.walkTo(246);
        host.tap(Host.STAR);
        host.tap(Host.key(9));
        assertEquals(2, host.hero.colIndex);
        host.tap(Host.key(5));
        // Slot 2 of triggered, the shot's sound, is already false because GameScreen's frame plays
        // the sound and resets the flag.
        assertFalse(host.game.triggered[2]);
        host.frames(3);
        host.tap(Host.STAR);
    }

    @Test
    public void theGunSetsOffAMineAndTwoHitsFinishAnEnemy() throws Exception {
        Host host = new Host();
        shootTheMine(host);
        host.walkTo(320);
        assertEquals(1, host.hero.baseSpeed);
        // This enemy stands on the ledge from x 385 at bottom 117 and does not patrol; one hit
        // leaves its delay at 1, and a second puts it in state 4.
        FrameAnimation enemy = host.game.enemies[0];
        host.tap(Host.STAR);
        host.tap(Host.key(3));
        host.tap(Host.key(5));
        assertEquals(1, enemy.delay);
        host.frames(3);
        host.tap(Host.key(5));
        assertEquals(4, enemy.state);
    }

    @Test
    public void theBombKnocksDownASignAndFinishesTheEnemyBehindIt() throws Exception {
        Host host = new Host();
        host.stage(1, 0);
        host.walkTo(60);
        // Walks into the sign at x 200 until it blocks the hero; the enemy at x 234 waits behind
        // it.
        host.hold(Host.key(6), 50);
        host.frames(2);
        int blocked = host.hero.posX;
        host.tap(Host.STAR);
        host.tap(Host.key(5));
        assertEquals(6, host.hero.state);
        assertFalse(host.game.triggered[1]);
        host.frames(5);
        assertEquals(0, host.hero.rowIndex);
        assertFalse(host.hero.hasBomb);
        assertEquals(4, host.game.enemies[0].state);
        host.walkTo(blocked + 20);
        assertEquals(Host.GROUND, host.hero.posY);
    }

    /** Level 4: past the first enemy, climbs a little and catches the second at the top. */
    static FrameAnimation catchFromTheLadder(Host host) {
        hideUntilTheEnemyTurns(host);
        host.tap(Host.key(5));
        // The second enemy patrols the strip at bottom 95 between 250 and 310, which the ladder at
        // x 250 reaches.
        host.walkTo(240);
        host.tap(Host.key(2));
        host.hold(Host.key(2), 4);
        FrameAnimation enemy = host.game.enemies[1];
        host.until(() -> enemy.position <= 260, 300);
        host.tap(Host.key(5));
        return enemy;
    }

    @Test
    public void fiveOnALadderCatchesTheEnemyAboveWhichFalls() throws Exception {
        Host host = new Host();
        FrameAnimation enemy = catchFromTheLadder(host);
        assertEquals(5, enemy.state);
        host.until(() -> enemy.heightOffset == -1000, 60);
        assertEquals(1, host.hero.baseSpeed);
    }

    @Test
    public void aTurretBeamKillsTheHeroBelow() throws Exception {
        Host host = new Host();
        host.stage(1, 1);
        // Level 2's second stage has a turret moving between x 40 and 110; the hero standing under
        // it at 60 dies within 200 frames.
        host.walkTo(60);
        host.until(() -> host.hero.baseSpeed <= 0, 200);
    }

    @Test
    public void touchingAMineBlowsItUpUnderTheHero() throws Exception {
        Host host = new Host();
        crawlUnderTheCeiling(host);
        host.holdUntil(Host.key(6), () -> host.hero.baseSpeed <= 0, 100);
        assertTrue(host.hero.posX + 30 >= 290);
    }

    @Test
    public void aPoleIsSlidDownAndAGliderCarriesTheHeroOverThePit() throws Exception {
        Host host = new Host();
        host.stage(1, 1);
        host.walkTo(170);
        host.tap(Host.key(2));
        host.hold(Host.key(2), 30);
        host.walkTo(225);
        host.tap(Host.key(2));
        host.until(() -> host.hero.isSpecial, 20);
        int x = host.hero.posX;
        host.until(() -> host.hero.state == 0, 20);
        assertEquals(x, host.hero.posX);
        assertEquals(Host.GROUND, host.hero.posY);

        host.walkTo(262);
        // The glider at x 270 carries the hero over the pit between the ground strips ending at
        // 300 and starting at 420, and drops it at x 399.
        host.tap(Host.key(2));
        host.until(() -> host.hero.mainState == 6, 5);
        host.until(() -> host.hero.mainState == 0, 60);
        host.until(() -> host.hero.state == 0, 10);
        assertTrue(host.hero.posX > 400);
        assertEquals(Host.GROUND, host.hero.posY);
    }
}
