/*
 * Starts the MIDlet as a first run or over the stored record store, then checks what the menus,
 * record slots and settings hold. In each test, the second start passes false and sees what the
 * first one stored. tonePlaysAgainstTheArenaEdge captures standard error while the player steers
 * into the arena edge, to tell whether a tone was asked for.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.SourceDataLine;

import org.junit.Assume;
import org.junit.Test;

/** Start, languages, settings, keyed entries, reset and exit, through the running MIDlet. */
public class StartIT {

    private static String text(Emulator game, int index) {
        return ((String[]) game.get("sceneManager.texts"))[index];
    }

    @Test
    public void firstRunTakesTheDeviceLanguageAndLaterRunsTheStoredOne() throws Exception {
        Emulator game = Emulator.menu("sv", true);
        assertEquals("Nytt spel", text(game, 0));
        assertEquals("sv", game.call("recordStore.readString", 1));
        assertEquals(2, game.call("recordStore.readInt", 2));
        assertEquals(1, game.call("recordStore.readInt", 3));
        assertEquals(1, game.call("recordStore.readInt", 8));
        // No action 1 shows here; GameIT uses it to continue a saved game.
        assertArrayEquals(new int[] { 0, 2, 3, 4, 5 }, (int[]) game.get("sceneManager.actions"));

        game = Emulator.menu("en", false);
        assertEquals("Nytt spel", text(game, 0));
    }

    @Test
    public void unsupportedLocaleAsksForTheLanguageAndSettingsChangeIt() throws Exception {
        Emulator game = Emulator.start("de", true);
        // Staying in INIT after the sleep means the language list is shown instead of the menu.
        Thread.sleep(300);
        assertEquals(Emulator.INIT, game.state());
        // Language actions are 100 plus the index in the language list: 101 is Svenska at index 1,
        // 100 is English.
        game.choose(101);
        game.waitForState(Emulator.MENU);
        assertEquals("Nytt spel", text(game, 0));
        assertEquals("sv", game.call("recordStore.readString", 1));

        game = Emulator.menu("de", false);
        // Action 4 opens the settings and 8 the language list within them; after a choice the
        // scene is 4 again.
        game.choose(4);
        game.choose(8);
        game.choose(100);
        assertEquals("New game", text(game, 0));
        assertEquals("en", game.call("recordStore.readString", 1));
        assertEquals("back in the settings", 4, game.get("sceneManager.scene"));
    }

    @Test
    public void settingsAreKeptAcrossStartsAndSoundPlaysOnlyWhenOn() throws Exception {
        Emulator game = Emulator.menu("en", true);
        game.choose(4);
        // One step each of actions 6 and 7 gives Hard, later read as 3, and Sound off.
        game.choose(6);
        game.choose(7);
        assertEquals("Difficulty: Hard", game.call("sceneManager.label", 6));
        assertEquals("Sound: Off", game.call("sceneManager.label", 7));

        game = Emulator.menu("en", false);
        assertEquals(3, game.get("gameScreen.difficulty"));
        assertFalse((Boolean) game.get("gameScreen.soundEnabled"));

        // With no audio line here the emulator's tone fails loudly, which shows that it was asked for.
        Assume.assumeTrue(AudioSystem.getSourceLineInfo(new Line.Info(SourceDataLine.class)).length == 0);
        assertFalse(tonePlaysAgainstTheArenaEdge(game));
        game.call("setAudioMode", 1);
        assertTrue(tonePlaysAgainstTheArenaEdge(game));
    }

    private static boolean tonePlaysAgainstTheArenaEdge(Emulator game) throws Exception {
        game.call("showLevel", 1);
        game.waitForPlay();
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The finally restores System.err even when hold throws.
        System.setErr(new PrintStream(out, true));
        try {
            game.hold(Canvas.LEFT, 600);
        } finally {
            System.setErr(err);
        }
        return out.toString().contains("playTone");
    }

    @Test
    public void keyedEntriesAreReplacedAndKept() throws Exception {
        Emulator game = Emulator.menu("en", true);
        game.call("saveSettings", "sv", "1", "2", "3");
        // A second save under sv replaces the first, while the en entry stays apart.
        game.call("saveSettings", "sv", "4", "5", "6");
        game.call("saveSettings", "en", "7", "8", "9");
        assertNull(game.call("readSetting", "de"));

        game = Emulator.menu("en", false);
        // Read after a restart: the second, third and fourth saved strings come back through
        // readSetting, readLocalizedText and readEntry with 2.
        assertEquals("4", game.call("readSetting", "sv"));
        assertEquals("5", game.call("readLocalizedText", "sv"));
        assertEquals("6", game.call("recordStore.readEntry", 2, "sv"));
        assertEquals("7", game.call("readSetting", "en"));
    }

    @Test
    public void resetMakesTheNextStartAFirstRun() throws Exception {
        Emulator game = Emulator.menu("en", true);
        game.call("setMaxLevel", 4);
        game.choose(4);
        game.choose(9);
        assertEquals("All data removed", game.get("sceneManager.message"));
        assertArrayEquals(new int[] { 0, 2, 4, 5 }, (int[]) game.get("sceneManager.actions"));

        game = Emulator.start("de", false);
        Thread.sleep(300);
        assertEquals("the language menu of a first run", Emulator.INIT, game.state());
    }

    @Test
    public void exitClosesTheStoreAndEndsTheMIDlet() throws Exception {
        Emulator game = Emulator.menu("en", true);
        game.choose(5);
        // Action 5 ends the MIDlet and closes the record store, leaving its store field null.
        assertTrue((Boolean) game.get("destroyed"));
        assertNull(game.get("recordStore.store"));
    }
}
