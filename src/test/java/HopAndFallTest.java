/*
 * Checks hops, falls and deaths on stage 1, and provides route helpers that ClimbTest also uses.
 * One game is started for the class, and each test first restarts the stage from the pause menu,
 * so the tests do not depend on their order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each test starts stage 1 afresh from the pause menu. */
public class HopAndFallTest {
    @BeforeClass
    public static void start() throws Exception {
        Handset.startToMenu(Handset.RIGHT);
        Handset.newGame();
    }

    /**
     * Chooses action 10 in the pause menu and waits for play; the x check fails at once if the
     * player was not put back at the start.
     */
    static void restartStage() {
        Handset.pause();
        Handset.choose(10);
        Handset.awaitPlay();
        assertEquals(50, Handset.player()[3]);
    }

    /** From the start down the step and over the hole. */
    static void crossTheHole() {
        Handset.walkTo(335);
        Handset.await("the step down", () -> Handset.player()[4] == 210, 2000);
        Handset.press(Handset.UP);
        // The hop counts as done when the state is back to 0 with the player at 210, the floor
        // beyond the hole.
        Handset.await("the hop over the hole", () -> Handset.player()[5] == 0 && Handset.player()[4] == 210, 3000);
    }

    /** From the start over the hole, up the two ledges, to the right edge of the high ground. */
    static void climbToTheHighGround() {
        crossTheHole();
        Handset.walkTo(435);
        Handset.press(Handset.UP);
        Handset.await("the pull-up", () -> Handset.player()[5] == 0 && Handset.player()[4] == 170, 3000);
        Handset.walkTo(515);
        Handset.press(Handset.UP);
        Handset.await("the hang", () -> Handset.game().hanging, 3000);
        Handset.press(Handset.UP);
        Handset.await("the climb", () -> Handset.player()[5] == 0 && Handset.player()[4] == 110, 3000);
        Handset.walkTo(630);
    }

    @Test
    public void upWithNoLedgeHopsAlongTheArc() {
        restartStage();
        int[] player = Handset.player();
        // top is a one-element array so the lambda can keep the smallest height seen, which is the
        // peak of the arc.
        int[] top = {player[4]};
        Handset.press(Handset.UP);
        Handset.await("the hop", () -> player[5] == 3, 2000);
        Handset.await("the landing", () -> {
            top[0] = Math.min(top[0], player[4]);
            // Landing needs player[15] back at 0 as well as leaving hop state 3.
            return player[15] == 0 && player[5] != 3;
        }, 3000);
        assertEquals("the arc rises 33 pixels", 190 - 33, top[0]);
        int landed = player[4];
        Handset.frames(3);
        assertEquals("it stays on the ground it landed on", landed, player[4]);
        assertTrue(landed <= 190);
        assertTrue("the hop carries forward", player[3] >= 50 + 48);
    }

    @Test
    public void aSixRowDropCostsHealthInProportion() {
        restartStage();
        climbToTheHighGround();
        int[] player = Handset.player();
        assertEquals(Handset.game().maxHealth, player[11]);
        int lives = Handset.game().lives;
        Handset.walkTo(650);
        Handset.await("the landing", () -> player[4] == 230, 3000);
        Handset.frames(2);
        // 120 pixels: 20 past the 100-pixel limit of the 60 between the limits.
        assertEquals(Handset.game().maxHealth - Handset.game().maxHealth * 20 / 60, player[11]);
        assertEquals(lives, Handset.game().lives);
    }

    @Test
    public void droppingBelowTheMapKillsAndTheStageReloads() {
        restartStage();
        int[] player = Handset.player();
        Handset.hold(Handset.RIGHT, "the hole", () -> player[5] == 8, 15000);
        assertTrue(Handset.game().levelEnd);
        // The death has to come from leaving the map: the height minus player[8] must exceed
        // mapRows rows of 20 pixels.
        assertTrue("below the map", player[4] - player[8] > Handset.game().mapRows * 20);
        Handset.await("the reload", () -> Handset.player() != player, 15000);
        assertEquals(50, Handset.player()[3]);
        assertEquals(0, Handset.player()[5]);
        // The reload puts the player back at the start, standing, with the score cleared to 0.
        assertEquals(0, Handset.game().score);
    }
}
