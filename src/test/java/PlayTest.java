/*
 * Plays the game end to end through Harness, against one MIDlet started once for the whole class,
 * so each test inherits the state the previous one left. That is why the tests run in name order.
 * Most tests start and end at the main menu, but h continues the play g leaves running, and i
 * first goes back to the menu from it. The helpers steer menus with key presses and wait on engine
 * state. The waits pair state 3 with menu levels and state 4 with play. Private statics of Game
 * are read by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The play jobs through the real MIDlet: modes, stages, game over, pause, continue and
 * invincibility, and the rules they rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
    @BeforeClass
    public static void startGame()
    {
        // Started once here; no test restarts it, so any state a test leaves carries over to the
        // next.
        Harness.startToMainMenu("target/game.jad");
    }

    /** From the main menu: Play, mode m, a new game if asked, then past the stage intro. */
    private static void play(int mode)
    {
        // Item 0 of the main menu is Play, which opens level 1, the mode choice.
        choose(0);
        Harness.waitFor("the mode choice", () -> Harness.atLevel(1));
        // Each DOWN press moves one entry, so for example mode 2 takes two presses before FIRE.
        for (int i = 0; i < mode; ++i)
            Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        // With a saved run, level 13 (continue or new game) comes first, and choose(1) takes its
        // second item, a new game.
        Harness.waitFor("play or the continue question", () -> GameEngine.getState() == 4 || Harness.atLevel(13));
        if (Harness.atLevel(13))
            choose(1);
        // Phase 1 is the stage intro; FIRE dismisses it and play proper is phase 0.
        Harness.waitFor("play", () -> GameEngine.getState() == 4 && Game.phase == 1);
        Harness.press(Harness.FIRE);
        Harness.waitFor("the end of the intro", () -> Game.phase == 0);
        assertEquals(mode, Game.mode);
    }

    /** Moves the selection of the current level down to item i and opens it. */
    private static void choose(int i)
    {
        // Has no bound: it keeps pressing DOWN until the selected index equals i.
        while (GameEngine.currentScene.getCurrentLevel().getSelectedIndex() != i)
            Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
    }

    private static void toMainMenu()
    {
        // SOFT2 opens the pause menu at level 8; its second item leads to the main menu.
        Harness.press(Harness.SOFT2);
        Harness.waitFor("the pause menu", () -> GameEngine.paused && Harness.atLevel(8));
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        Harness.waitFor("the main menu", () -> GameEngine.getState() == 3 && Harness.atLevel(0));
    }

    /** A unit of the given type at dx pixels from the player, hp 0 meaning the type's own. */
    private static Unit spawn(int type, int dx, int hp)
    {
        // Shorts 1 and 2 place the unit dx screen pixels right of the player on the player's row,
        // and short 11 is the hp passed in.
        return Game.spawnUnit(new short[] { (short)type, (short)(Game.scaleToScreen(Game.playerX) + dx),
                (short)Game.scaleToScreen(Game.playerY), 0, 0, 0, 0, 0, 2, 0, 0, (short)hp, 0 }, -1);
    }

    private static Object field(String name) throws Exception
    {
        // f.get(null) reads a static field, so only static fields of Game can be read this way.
        Field f = Game.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Removes the units; a player held by a grabber breaks free by pressing fire. */
    private static void clearUnits()
    {
        // Emptying the list can leave the player held (state 1); each FIRE press counts toward
        // breaking free.
        Game.units.removeAllElements();
        while (Game.playerState == 1)
            Harness.press(Harness.FIRE);
    }

    @Test
    public void a_everyModePlays() throws Exception
    {
        for (int mode = 0; mode < 4; ++mode)
        {
            play(mode);
            // Pushes nextWave to waves.length, past every index of the wave table.
            Game.nextWave = Game.waves.length;
            clearUnits();
            Harness.waitFor("the player on his feet", () -> Game.playerState == -1);
            int x = Game.playerX, y = Game.playerY;
            // '9' moves right and down until x has gained more than 160 and y more than 80; '1'
            // below goes back the other way.
            Harness.hold('9', 2, () -> Game.playerX > x + 160 && Game.playerY > y + 80);
            int x2 = Game.playerX, y2 = Game.playerY;
            Harness.hold('1', 2, () -> Game.playerX < x2 - 160 && Game.playerY < y2 - 80);
            Game.playerDirection = 1;
            // Facing right, a unit 24 px ahead with hp 1 falls to one blow; the one at 200 px is
            // out of reach.
            Unit unit = spawn(0, 24, 1);
            spawn(0, 200, 0);
            int points = Game.points;
            Harness.press(Harness.FIRE);
            assertEquals("defeated", 0, unit.hp);
            assertTrue("points rise", Game.points > points);
            clearUnits();
            // Mode 0 gets a type 1 unit at 90 px, the other modes a type 0 at 30 px; in either
            // case playerState should reach 4.
            spawn(mode == 0 ? 1 : 0, mode == 0 ? 90 : 30, 0);
            Harness.waitFor(mode == 0 ? "a thrown shot" : "a blow", () -> Game.playerState == 4);
            toMainMenu();
        }
    }

    @Test
    public void b_stagesEndInTheWinAndTheScores() throws Exception
    {
        play(0);
        for (int stage = 0; stage < 2; ++stage)
        {
            // 50 * 16 + 8 = 808 screen pixels is the middle of column 50, where both stages place
            // their boss event.
            Game.playerX = Game.scaleToWorld(50 * 16 + 8);
            Harness.waitFor("the boss", () -> Unit.bossActive);
            Unit boss = Game.getLastUnit();
            assertTrue(Unit.bossActive && boss.typeId == 2);
            // Calls damage on every poll; the wait ends once damage returns true and the boss's hp
            // is 0.
            Harness.waitFor("the boss falls", () -> boss.damage(100, true, true, 0) && boss.hp == 0);
            if (stage == 0)
            {
                Harness.waitFor("stage 2", () -> Game.phase == 1);
                assertEquals(1, field("stage"));
                // Clearing stage 1 saves progress 1; after the win at the end, loadProgress gives
                // -1.
                assertEquals("progress saved on stage clear", 1, Game.loadProgress());
                Harness.press(Harness.FIRE);
            }
        }
        Harness.waitFor("the win message", () -> Game.phase == 3);
        // 127 is the text line "You win!"; 107 below is "Game over".
        assertEquals(127, field("messageText"));
        assertEquals(-1, Game.loadProgress());
        int points = Game.points;
        Harness.press(Harness.SOFT1);
        Harness.waitFor("the scores page", () -> GameEngine.getState() == 3 && Harness.atLevel(2));
        // Row 0 of highScores holds mode 0; slot 0 is its best score.
        assertEquals(points, GameEngine.highScores[0][0]);
        Harness.press(Harness.SOFT2);
        Harness.waitFor("the main menu", () -> Harness.atLevel(0));
    }

    @Test
    public void c_losingEveryLifeEndsTheRun() throws Exception
    {
        play(2);
        clearUnits();
        Game.points = 4321;
        // Each 1000-point hit costs one life, so livesLeft reads 3, 2, 1 across the loop.
        for (int i = 0; i < Game.lives; ++i)
        {
            Harness.waitFor("the player can be hit", () -> Game.isHittable());
            assertEquals(3 - i, field("livesLeft"));
            Game.getInstance().damagePlayer(1000, 1);
        }
        Harness.waitFor("game over", () -> Game.phase == 3);
        assertEquals(107, field("messageText"));
        Harness.press(Harness.SOFT1);
        Harness.waitFor("the scores page", () -> Harness.atLevel(2));
        // The score of a mode 2 run lands in row 2.
        assertEquals(4321, GameEngine.highScores[2][0]);
        Harness.press(Harness.SOFT2);
        Harness.waitFor("the main menu", () -> Harness.atLevel(0));
    }

    @Test
    public void d_pauseContinueAndNewGame()
    {
        play(1);
        Harness.press(Harness.SOFT2);
        Harness.waitFor("the pause menu", () -> GameEngine.paused && Harness.atLevel(8));
        Harness.press(Harness.FIRE);
        Harness.waitFor("continue", () -> !GameEngine.paused && GameEngine.getState() == 4);
        Game.points = 77;
        toMainMenu();
        // The run's position is kept so the continued run can be checked against it.
        int x = Game.playerX;
        // Play, then DOWN and FIRE on the mode list, which leads to level 13 because a run is
        // saved.
        Harness.press(Harness.FIRE);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        Harness.waitFor("continue or new game", () -> Harness.atLevel(13));
        choose(0);
        Harness.waitFor("the same run", () -> GameEngine.getState() == 4);
        assertEquals(77, Game.points);
        assertEquals(x, Game.playerX);
        toMainMenu();
        Harness.press(Harness.FIRE);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        Harness.waitFor("continue or new game", () -> Harness.atLevel(13));
        choose(1);
        Harness.waitFor("a new run", () -> GameEngine.getState() == 4 && Game.phase == 1);
        // A new game starts the points again from 0.
        assertEquals(0, Game.points);
        Harness.press(Harness.FIRE);
        toMainMenu();
    }

    @Test
    public void e_aSavedStageIsOfferedAfterARestart() throws Exception
    {
        play(0);
        Game.playerX = Game.scaleToWorld(50 * 16 + 8);
        Harness.waitFor("the boss", () -> Unit.bossActive);
        Unit boss = Game.getLastUnit();
        Harness.waitFor("the boss falls", () -> boss.damage(100, true, true, 0) && boss.hp == 0);
        Harness.waitFor("stage 2", () -> Game.phase == 1);
        Harness.press(Harness.FIRE);
        toMainMenu();
        // After Game.reset, the offer at level 13 and stage index 1 are expected to come from the
        // progress saved on the stage clear.
        Game.reset();
        // The first FIRE opens Play, the second takes the first mode.
        Harness.press(Harness.FIRE);
        Harness.press(Harness.FIRE);
        Harness.waitFor("continue or new game", () -> Harness.atLevel(13));
        choose(0);
        Harness.waitFor("play", () -> GameEngine.getState() == 4 && Game.phase == 1);
        assertEquals(1, field("stage"));
        Harness.press(Harness.FIRE);
        toMainMenu();
    }

    /** Types the invincibility code and checks that it is then on or off. */
    private static void invincibility(boolean on)
    {
        // Nine digit presses; typing the same code again turns the flag back off, as the second
        // call expects.
        for (char c : "147896320".toCharArray())
            Harness.press(c);
        assertEquals(on, GameEngine.invincible);
    }

    /** Defeats every unit of a One hit run at the given points; returns the run's final points. */
    private static int winOneHit(int points) throws Exception
    {
        Game.points = points;
        // On each poll, damages every unit over a copied array rather than the vector itself,
        // until phase 3.
        Harness.waitFor("the win", () -> {
            for (Object u : Game.units.toArray())
                ((Unit)u).damage(100, true, true, 0);
            return Game.phase == 3;
        });
        assertEquals(127, field("messageText"));
        return Game.points;
    }

    /** Back to the main menu from play, a message, the scores page or the pause menu. */
    private static void leaveToMainMenu()
    {
        // Each step moves one screen closer to the main menu, so the method works from any screen
        // it names.
        if (GameEngine.getState() == 4 && Game.phase == 1)
            Harness.press(Harness.FIRE);
        if (GameEngine.getState() == 4 && Game.phase == 0 && !GameEngine.paused)
            toMainMenu();
        // Phase 2 and above show a message; SOFT1 leads from it to the scores page.
        if (GameEngine.getState() == 4 && Game.phase >= 2)
            Harness.hold(Harness.SOFT1, 2, () -> Harness.atLevel(2));
        if (Harness.atLevel(2))
            Harness.hold(Harness.SOFT2, 2, () -> Harness.atLevel(0));
        // Item 1 of the pause menu is Main menu.
        if (Harness.atLevel(8))
            choose(1);
        Harness.waitFor("the main menu", () -> GameEngine.getState() == 3 && Harness.atLevel(0));
    }

    @Test
    public void f_invincibilityTakesNoHealthAndMarksOnlyItsRun() throws Exception
    {
        try
        {
            // A run under the code at best + 1000 must leave this score in place.
            int best = GameEngine.highScores[3][0];
            invincibility(true);
            play(3);
            int health = (Integer)field("health");
            Game.getInstance().damagePlayer(50, 1);
            assertEquals(health, field("health"));
            winOneHit(best + 1000);
            leaveToMainMenu();
            assertEquals("a run started with the code is not recorded", best, GameEngine.highScores[3][0]);
            invincibility(false);
            play(3);
            int points = winOneHit(best + 1000);
            leaveToMainMenu();
            assertEquals("the next run without it is", points, GameEngine.highScores[3][0]);
        }
        finally
        {
            // Turns the flag off even after a failed assertion, so later tests play without it.
            GameEngine.invincible = false;
            leaveToMainMenu();
        }
    }

    @Test
    public void g_solidCellsBlockThePlayer()
    {
        play(0);
        // At x 440 the camera stop at column 25, value 720, takes effect.
        Game.playerX = Game.scaleToWorld(440);
        Harness.waitFor("the camera stops passed", () -> Game.boundary == 720);
        clearUnits();
        // At y 88 the player is in row 5 (80 to 96) of 16 px cells, the row of the crate at column
        // 30, x 480.
        Game.playerY = Game.scaleToWorld(88);
        Harness.hold(Harness.RIGHT, 20, () -> true);
        // The player must stop between 450 and 472, short of the crate's left edge.
        assertTrue("stopped before the crate at 480", Game.scaleToScreen(Game.playerX) < 472);
        assertTrue("moved up to it", Game.scaleToScreen(Game.playerX) > 450);
        // y 60 is row 3, which has no crate at column 30, so the player walks past 480.
        Game.playerY = Game.scaleToWorld(60);
        Harness.hold(Harness.RIGHT, 2, () -> Game.scaleToScreen(Game.playerX) > 480);
    }

    @Test
    public void h_theThirdComboStepReachesFarther()
    {
        // Runs in the play that g left, with no menu steps.
        clearUnits();
        Game.playerX = Game.scaleToWorld(600);
        Game.playerDirection = 1;
        // globalPause holds the unit still while the swings run.
        Unit.globalPause = true;
        // 43 px ahead is beyond the reach of the first two combo steps.
        Unit unit = spawn(0, 43, 0);
        int hp = unit.hp;
        for (int step = 0; step < 2; ++step)
        {
            Harness.press(Harness.FIRE);
            Harness.waitFor("the end of the swing", () -> Game.playerState == -1);
        }
        assertEquals("steps 1 and 2 fall short", hp, unit.hp);
        Harness.press(Harness.FIRE);
        // comboStep counts from 0, so 2 is the third step.
        assertEquals(2, Game.comboStep);
        Unit.globalPause = false;
        // The third step takes 2 hp.
        assertEquals("step 3 reaches the body box", hp - 2, unit.hp);
    }

    @Test
    public void i_aCameraStopHoldsUntilItsUnitsAreGone()
    {
        // Leaves the play that h ran, so that a fresh stage starts.
        toMainMenu();
        play(0);
        // 6 * 16 + 8 = 104, the middle of column 6, where l0 places two units and a camera stop at
        // 480.
        Game.playerX = Game.scaleToWorld(6 * 16 + 8);
        Harness.waitFor("the camera stop", () -> Game.boundary == 480 && Game.units.size() == 2);
        Harness.hold(Harness.RIGHT, 10, () -> true);
        // However long RIGHT is held, cameraX stays at or below 240.
        assertTrue(Game.cameraX <= 480 - 240);
        for (int i = 0; i < Game.units.size(); ++i)
            Game.getUnit(i).damage(100, true, true, 0);
        // Once both units are damaged out, boundary goes back to the full level width.
        Harness.waitFor("the release", () -> Game.boundary == Game.levelWidth);
    }
}
