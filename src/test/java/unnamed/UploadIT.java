/*
 * Sends entered scores from the running MIDlet to the local HighScoreServer and checks the rank
 * and key that come back, and the message shown when no server answers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import highscore.HighScoreServer;

import org.junit.BeforeClass;
import org.junit.Test;

/** An entered score goes to the high score stand-in of stubs/, named by the jar's URL attribute. */
public class UploadIT {

    @BeforeClass
    public static void startServer() throws Exception {
        // One server per class on 8321, the port the jar's URL attribute names; its uploads list
        // lives for the whole run, so indexes 0 and 1 below count on no earlier upload.
        HighScoreServer.start(8321);
    }

    private static void enterScore(Emulator game, String name, int score) throws Exception {
        game.choose(0);
        game.waitForPlay();
        game.set("gameScreen.score", score);
        GameIT.loseOnTime(game, name);
        // Waits for either outcome, so a failed upload also ends the wait.
        game.waitUntil(() -> String.valueOf(game.get("sceneManager.message")).matches("World rank.*|Upload failed"));
    }

    @Test
    public void enteredScoreReachesTheServerAndRankAndKeyComeBack() throws Exception {
        Emulator game = Emulator.menu("en", true);
        enterScore(game, "Ann Lee", 50);
        assertEquals("World rank: 1", game.get("sceneManager.message"));
        Map<String, String> upload = HighScoreServer.uploads.get(0);
        assertEquals("Ann Lee", upload.get("name"));
        assertEquals("50", upload.get("score"));
        assertEquals("1", upload.get("level"));
        assertEquals(upload.get("key"), game.call("getCustomKey"));

        game.choose(10);
        enterScore(game, "Ann Lee", 10);
        // The earlier 50 outranks 10, giving rank 2; the key from the first answer is sent again
        // and kept.
        assertEquals("World rank: 2", game.get("sceneManager.message"));
        assertEquals(upload.get("key"), HighScoreServer.uploads.get(1).get("key"));
    }

    @Test
    public void failedConnectionKeepsTheLocalTable() throws Exception {
        Emulator game = Emulator.menu("en", true);
        game.call("setServerUrl", "http://localhost:1/highscore");
        enterScore(game, "Bo", 10);
        assertEquals("Upload failed", game.get("sceneManager.message"));
        assertEquals("Bo", Emulator.field(((Object[]) game.call("getScores"))[0], "name"));
    }
}
