/*
 * Drives the running MIDlet through the Emulator helper: each test starts play, reads and writes
 * game fields by dotted path, presses or holds keys, and checks the screen, record store and score
 * table that result. newGame, at and place set up play and the player's position. loseOnTime
 * forces and answers the score entry, and UploadIT calls it too. Timing rests on waitUntil,
 * waitForState and short sleeps, so each check comes after the state change it waits for.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Playing, finishing and losing levels, pause, save and continue, through the running MIDlet. */
public class GameIT {

    private static Emulator newGame() throws Exception {
        Emulator game = Emulator.menu("en", true);
        game.choose(0);
        game.waitForPlay();
        return game;
    }

    private static int at(Emulator game, String field) {
        return (Integer) game.get("gameScreen.player." + field);
    }

    /**
     * Coordinates use 256 per grid cell, so 5 * 256 + 128 is the centre of cell 5.
     */
    private static void place(Emulator game, int x, int y, int z) {
        game.set("gameScreen.player.x", x);
        game.set("gameScreen.player.y", y);
        game.set("gameScreen.player.z", z);
    }

    /** Ends the level on time and enters the name given at the score entry. */
    static void loseOnTime(Emulator game, String name) throws Exception {
        // Set until it takes: the game's own tick may overwrite the time once.
        game.waitUntil(() -> {
            game.set("gameScreen.timeLeft", 0);
            return game.display().getCurrent() instanceof TextBox;
        });
        TextBox box = (TextBox) game.display().getCurrent();
        box.setString(name);
        // Delivers the OK command for the box through MIDletBridge's display access, so the MIDlet
        // handles the entered name as a confirmed entry.
        MIDletBridge.getMIDletAccess(game.midlet).getDisplayAccess().commandAction(new Command("OK", Command.OK, 0), box);
    }

    @Test
    public void playerSteersAndRockBlocks() throws Exception {
        Emulator game = newGame();
        int time = (Integer) game.get("gameScreen.timeLeft");
        game.hold(Canvas.RIGHT, 400);
        assertTrue(at(game, "x") > 128);
        assertTrue((Integer) game.get("gameScreen.timeLeft") < time);
        game.hold(Canvas.UP, 800);
        assertTrue("moved up to the arena's edge", at(game, "z") >= 64 && at(game, "z") < 128);

        // The map at the player's depth: find rock beside open water and steer into it.
        boolean[][] grid = (boolean[][]) game.get("gameScreen.grid");
        int rockX = 1, rockZ = 0;
        // Scans z first and then x, starting at x = 1 so x - 1 stays in range, until a rock cell
        // (false) has open water (true) to its left; with no such pair the index runs past the
        // grid and throws.
        while (grid[rockX][rockZ] || !grid[rockX - 1][rockZ]) {
            rockZ = (rockZ + 1) % grid[0].length;
            rockX += rockZ == 0 ? 1 : 0;
        }
        // Centre of the open cell left of the rock: for rockX = 3 that is x = 640, with the rock
        // face at 768.
        place(game, rockX * 256 - 128, 128, rockZ * 256 + 128);
        game.hold(Canvas.RIGHT, 800);
        // The player must move but stop more than 64 short of the face: for rockX = 3, x ends
        // between 641 and 703.
        assertTrue(at(game, "x") > rockX * 256 - 128);
        assertTrue(at(game, "x") + 64 < rockX * 256);
    }

    @Test
    public void reachingTheGoalScoresAndUnlocksTheNextLevel() throws Exception {
        Emulator game = newGame();
        place(game, 5 * 256 + 128, 256 + 128, 5 * 256 + 128);
        game.hold(Canvas.GAME_C, 800);
        assertEquals(2, game.get("gameScreen.level"));
        assertTrue((Integer) game.get("gameScreen.score") > 0);
        // Slot 8 is the one the level 15 check below reads as the highest level.
        assertEquals(2, game.call("recordStore.readInt", 8));
        assertEquals(2, game.call("recordStore.readInt", 5));

        // Past level 15 the game is over, and the highest level stays 15.
        game.set("gameScreen.level", 15);
        place(game, 6 * 256 + 128, 256 + 128, 6 * 256 + 128);
        game.hold(Canvas.GAME_C, 800);
        game.waitUntil(() -> game.display().getCurrent() instanceof TextBox);
        assertEquals(15, game.call("recordStore.readInt", 8));
    }

    @Test
    public void onlyUnlockedLevelsCanBePicked() throws Exception {
        Emulator game = Emulator.menu("en", true);
        game.call("setMaxLevel", 3);
        // Action 2 opens a list with one action 200 + n per unlocked level, here 201 to 203 for a
        // maximum of 3.
        game.choose(2);
        assertArrayEquals(new int[] { 201, 202, 203 }, (int[]) game.get("sceneManager.actions"));
        game.choose(203);
        game.waitForPlay();
        assertEquals(3, game.get("gameScreen.level"));
    }

    @Test
    public void timeOutLeadsToTheScoreEntryAndTheTable() throws Exception {
        Emulator game = newGame();
        // With an empty name the entry box stays; the 200 ms sleep gives the MIDlet time to leave
        // it if it were going to.
        loseOnTime(game, "");
        Thread.sleep(200);
        assertTrue("an empty name is refused", game.display().getCurrent() instanceof TextBox);
        loseOnTime(game, "Ann");
        game.waitUntil(() -> game.display().getCurrent() == game.get("gameScreen"));
        assertEquals("Ann", Emulator.field(((Object[]) game.call("getScores"))[0], "name"));
        assertEquals(0, game.get("sceneManager.markedScore"));
        assertEquals("Ann", game.call("getPlayerName"));
        assertFalse((Boolean) game.call("hasSavedGame"));
    }

    @Test
    public void highScoreTableKeepsTheBestFiveFirst() throws Exception {
        Emulator game = Emulator.menu("en", true);
        for (int score : new int[] { 30, 50, 10, 40, 20 }) {
            game.call("recordStore.addScore", "p" + score, score, 0, 1);
        }
        // addScore returns the 0-based row the entry took. The five scores sort to 50 40 30 20 10,
        // and a second 40 lands after the first at index 2, pushing 10 out. A score of 5 ranks
        // below all five rows and gets -1.
        assertEquals("an equal score goes below", 2, game.call("recordStore.addScore", "q", 40, 0, 2));
        assertEquals(-1, game.call("recordStore.addScore", "r", 5, 0, 1));
        StringBuilder names = new StringBuilder();
        for (Object entry : (Object[]) game.call("getScores")) {
            names.append(Emulator.field(entry, "name")).append(' ');
        }
        assertEquals("p50 p40 q p30 p20 ", names.toString());
    }

    @Test
    public void pauseContinuesOrSavesAndGoesToTheMenu() throws Exception {
        Emulator game = newGame();
        game.press(Canvas.FIRE);
        game.waitForState(Emulator.PAUSED);
        int time = (Integer) game.get("gameScreen.timeLeft");
        Thread.sleep(300);
        // Action 1 on the pause screen resumes. Action 13 below saves and goes to the menu, where
        // hasSavedGame then holds.
        game.choose(1);
        game.waitForPlay();
        assertTrue("the clock stood still", time - (Integer) game.get("gameScreen.timeLeft") < 250);

        game.press(Canvas.FIRE);
        game.waitForState(Emulator.PAUSED);
        game.choose(13);
        game.waitForState(Emulator.MENU);
        assertTrue((Boolean) game.call("hasSavedGame"));
    }

    @Test
    public void savedGameContinuesWhereItStopped() throws Exception {
        Emulator game = newGame();
        game.hold(Canvas.RIGHT, 300);
        game.press(Canvas.FIRE);
        game.waitForState(Emulator.PAUSED);
        game.choose(13);
        game.waitForState(Emulator.MENU);
        int x = at(game, "x");
        int time = (Integer) game.get("gameScreen.timeLeft");

        // A start with false keeps the record store, and menu action 1 continues the saved game.
        game = Emulator.menu("en", false);
        game.choose(1);
        game.waitForPlay();
        assertEquals(x, at(game, "x"));
        assertTrue(time - (Integer) game.get("gameScreen.timeLeft") < 250);
    }

    @Test
    public void interruptionSavesAndReturnsToTheMenu() throws Exception {
        Emulator game = newGame();
        // Making another screen current acts as an interruption: the game saves and goes to the
        // menu, and the game screen must then come back with fastMode off.
        game.display().setCurrent(new Form("call"));
        game.waitForState(Emulator.MENU);
        assertTrue((Boolean) game.call("hasSavedGame"));
        game.waitUntil(() -> game.display().getCurrent() == game.get("gameScreen"));
        assertFalse((Boolean) game.get("fastMode"));
        assertEquals(2, game.get("sleepMs"));
    }
}
