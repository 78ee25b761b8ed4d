/*
 * Runs the menu scenes drawn on the game screen. show() sets the scene, its list of action codes
 * and a fresh selection. update() is called from outside once per tick: tick() reads the keys
 * under the lock, choose() acts on the chosen code and draw() paints the scene. The game-over path
 * runs enterScore(), then commandAction() on OK, which stores the score, shows the table and may
 * start run() on its own thread. run() reports back only through message, which the next draw
 * shows.
 */
package unnamed;

import com.sonyericsson.app.game3d.deepabyss.DeepAbyssMIDlet;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Draws the menus on the game screen and ticks the current one. An item's action is the index of
 * its label in texts; a language is 100 plus its index in the list and a level 200 plus its
 * number. The score entry at game over is a TextBox, and its score is uploaded on a thread of its
 * own.
 */
public final class SceneManager implements CommandListener, Runnable {
    private static final int SCENE_LANGUAGES = 0;
    private static final int SCENE_MENU = 1;
    private static final int SCENE_LEVELS = 2;
    private static final int SCENE_SCORES = 3;
    private static final int SCENE_SETTINGS = 4;
    private static final int SCENE_PAUSE = 5;
    // The title of each scene as an index in texts; the main menu has none.
    private static final int[] TITLES = { 8, -1, 2, 3, 4, 14 };
    public String[] texts;
    private DeepAbyssMIDlet midlet;
    private GameScreen gameScreen;
    private Display display;
    private LanguageLoader loader;
    /**
     * Indexes TITLES and tells choose() whether continuing came from the pause menu.
     */
    private int scene;
    /**
     * The action codes of the shown items in display order; selected is an index into it.
     */
    private int[] actions;
    private int selected;
    private int lastKeys;
    /**
     * Set when the language list was opened from settings, so that choosing a language goes back
     * to settings rather than to the main menu.
     */
    private boolean fromSettings;
    private ScoreEntry[] scores;
    /**
     * Index of the score row drawn in yellow; -1 marks none.
     */
    private int markedScore;
    /**
     * Bottom-line status text; show() clears it, so it must be set after any show() it should
     * survive.
     */
    private String message;
    private TextBox nameBox;
    private String uploadName;

    public SceneManager(DeepAbyssMIDlet midlet, GameScreen gameScreen, Display display) {
        this.midlet = midlet;
        this.gameScreen = gameScreen;
        this.display = display;
        loader = new LanguageLoader();
        // The list is loaded up front so isLanguageSupported() and showLanguageMenu() can answer
        // before any texts exist.
        loader.loadLanguageList();
    }

    public boolean isLanguageSupported(String locale) {
        return loader.hasLanguage(locale);
    }

    public void useLocale(String locale) {
        setTexts(loader.loadStringsFor(locale));
        midlet.saveLocale(locale);
    }

    public void loadLanguage(String locale) {
        if (loader.hasLanguage(locale)) {
            useLocale(locale);
        } else {
            showLanguageMenu();
        }
    }

    private void setTexts(Vector strings) {
        texts = new String[strings.size()];
        strings.copyInto(texts);
    }

    public void showLanguageMenu() {
        // Read before show() overwrites scene.
        fromSettings = scene == SCENE_SETTINGS;
        int[] items = new int[loader.languageNames.size()];
        for (int i = 0; i < items.length; i++) {
            // The language at list index 2 gets code 102; choose() and label() subtract 100 to get
            // the index back.
            items[i] = 100 + i;
        }
        show(SCENE_LANGUAGES, items, items.length);
    }

    public void showMenu() {
        boolean stored = midlet.isRecordEnabled();
        int[] items = new int[6];
        int count = 0;
        for (int action = 0; action <= 5; action++) {
            // Continue (1) needs a usable store and a saved game; scores (3) need a usable store.
            // With no store the menu holds 0, 2, 4 and 5, so count is 4.
            if ((action != 1 || stored && midlet.hasSavedGame()) && (action != 3 || stored)) {
                items[count++] = action;
            }
        }
        show(SCENE_MENU, items, count);
    }

    public void showPauseMenu() {
        // Both pause items save the game: 1 then continues from the save, 13 goes back to the
        // menu.
        show(SCENE_PAUSE, new int[] { 1, 13 }, 2);
    }

    private synchronized void show(int scene, int[] items, int count) {
        this.scene = scene;
        selected = 0;
        actions = new int[count];
        // Only the first count codes are kept, because callers pass arrays sized for the largest
        // case, such as the six slots in showMenu().
        System.arraycopy(items, 0, actions, 0, count);
        // A key still held from the last scene does not count as a new press.
        lastKeys = -1;
        message = null;
    }

    /**
     * One tick: up and down move the selection, FIRE chooses. A key counts once however long it
     * is held. The screen is flushed outside the lock: flushing waits for the event thread, which
     * may be waiting for this lock.
     */
    public void update() {
        if (tick()) {
            gameScreen.flushGraphics();
        }
    }

    private synchronized boolean tick() {
        int keys = gameScreen.getKeyStates();
        int pressed = keys & ~lastKeys;
        lastKeys = keys;
        if ((pressed & GameCanvas.UP_PRESSED) != 0) {
            // Adding length - 1 instead of subtracting 1 keeps the value non-negative, so with
            // four items, up from 0 wraps to 3.
            selected = (selected + actions.length - 1) % actions.length;
        }
        if ((pressed & GameCanvas.DOWN_PRESSED) != 0) {
            selected = (selected + 1) % actions.length;
        }
        if ((pressed & GameCanvas.FIRE_PRESSED) != 0) {
            choose(actions[selected]);
            // No draw or flush on the tick that chooses; the next tick paints whatever scene or
            // display choose() left.
            return false;
        }
        draw();
        return true;
    }

    private void choose(int action) {
        if (action >= 200) {
            midlet.showLevel(action - 200);
        } else if (action >= 100) {
            setTexts(loader.loadLanguageStrings(action - 100));
            midlet.saveLocale((String)loader.languageCodes.elementAt(action - 100));
            if (fromSettings) {
                // Re-enters settings through its own action, which rebuilds that scene.
                choose(4);
            } else {
                showMenu();
            }
        } else if (action == 0) {
            midlet.showLevel(1);
        } else if (action == 1) {
            // From the pause menu the game is saved first; either way it goes on from the save.
            if (scene == SCENE_PAUSE) {
                midlet.saveGame(gameScreen);
            }
            midlet.continueGame();
        } else if (action == 2) {
            int[] items = new int[15];
            int count = 0;
            // Only levels that isUnlocked() allows are listed, each as 200 plus its number.
            for (int level = 1; level <= 15; level++) {
                if (midlet.isUnlocked(8, level)) {
                    items[count++] = 200 + level;
                }
            }
            show(SCENE_LEVELS, items, count);
        } else if (action == 3) {
            showScores(-1);
        } else if (action == 4) {
            show(SCENE_SETTINGS, new int[] { 6, 7, 8, 9, 10 }, 5);
        } else if (action == 5) {
            midlet.closeStore();
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        } else if (action == 6) {
            // Cycles the difficulty 1, 2, 3 and back: 3 % 3 + 1 gives 1.
            midlet.setDifficulty(gameScreen.difficulty % 3 + 1);
        } else if (action == 7) {
            midlet.setAudioMode(gameScreen.soundEnabled ? 0 : 1);
        } else if (action == 8) {
            showLanguageMenu();
        } else if (action == 9) {
            // The store is closed before storage is reset, as deleting an open record store fails.
            midlet.closeStore();
            midlet.resetStorage();
            showMenu();
            // Set after showMenu(), whose show() would otherwise clear it.
            message = texts[28];
        } else if (action == 10) {
            showMenu();
        } else if (action == 13) {
            midlet.saveGame(gameScreen);
            midlet.returnToMenu();
        }
    }

    private void showScores(int marked) {
        scores = midlet.getScores();
        markedScore = marked;
        // The score table has one item, back to the menu (10).
        show(SCENE_SCORES, new int[] { 10 }, 1);
    }

    private String label(int action) {
        if (action >= 200) {
            return texts[15] + " " + (action - 200);
        } else if (action >= 100) {
            return (String)loader.languageNames.elementAt(action - 100);
        } else if (action == 6) {
            // Difficulty 1 to 3 picks texts 24 to 26 as the value shown.
            return texts[6] + ": " + texts[23 + gameScreen.difficulty];
        } else if (action == 7) {
            return texts[7] + ": " + texts[gameScreen.soundEnabled ? 11 : 12];
        }
        return texts[action];
    }

    private void draw() {
        Graphics g = gameScreen.graphics;
        int width = gameScreen.getWidth();
        int height = gameScreen.getHeight();
        int line = g.getFont().getHeight() + 2;
        int y = 4;
        g.setColor(0x001030);
        g.fillRect(0, 0, width, height);
        g.setColor(0xffffff);
        // The title is skipped while no texts are loaded, as in the first-run language list, whose
        // labels come from the loader instead.
        if (texts != null && TITLES[scene] >= 0) {
            g.drawString(texts[TITLES[scene]], width / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += line * 2;
        }
        if (scene == SCENE_SCORES) {
            for (int i = 0; i < scores.length; i++) {
                g.setColor(i == markedScore ? 0xffff00 : 0xffffff);
                g.drawString((i + 1) + ". " + scores[i].name + "  " + scores[i].score + "  " + texts[15] + " " + scores[i].level,
                        4, y, Graphics.TOP | Graphics.LEFT);
                y += line;
            }
            y += line;
        }
        // A list longer than the screen scrolls with the selection.
        int first = Math.max(0, selected - (height - y) / line + 2);
        // Stops a line short of the bottom, which is the row where message is drawn.
        for (int i = first; i < actions.length && y < height - line; i++) {
            g.setColor(i == selected ? 0xffff00 : 0x80a0ff);
            g.drawString(label(actions[i]), width / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += line;
        }
        if (message != null) {
            g.setColor(0xffffff);
            g.drawString(message, width / 2, height - line, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * The score entry at game over, with the last name entered.
     */
    public void enterScore() {
        // The name is limited to 16 characters and starts as the last name entered.
        nameBox = new TextBox(texts[19] + ": " + texts[18], midlet.getPlayerName(), 16, TextField.ANY);
        nameBox.addCommand(new Command(texts[27], Command.OK, 0));
        nameBox.setCommandListener(this);
        display.setCurrent(nameBox);
    }

    /**
     * OK on the score entry; an empty name is refused and the box stays.
     */
    public synchronized void commandAction(Command c, Displayable d) {
        // Trimmed, so a name of only spaces counts as empty.
        String name = nameBox.getString().trim();
        if (name.length() == 0) {
            return;
        }
        midlet.setPlayerName(name);
        // addScore() gives the new row's place, or -1 when it missed the table, and that becomes
        // the highlighted row.
        showScores(midlet.addScore(name));
        // Back to the game screen, where the menu ticks now draw the score table.
        display.setCurrent(gameScreen);
        if (midlet.isUploadEnabled()) {
            message = texts[22];
            uploadName = name;
            // The network call runs off the event thread; its result appears when run() sets
            // message.
            new Thread(this).start();
        }
    }

    /**
     * Uploads the entered score. The server answers with the world rank on the first line and
     * the player's key on the second; the key goes with the next upload.
     */
    public void run() {
        HttpConnection connection = null;
        try {
            StringBuffer url = new StringBuffer(midlet.getServerUrl());
            // Score and level are read from the game screen when the thread runs, not when OK was
            // pressed.
            url.append("?name=").append(encode(uploadName)).append("&score=").append(gameScreen.score)
                    .append("&level=").append(gameScreen.level).append("&platform=").append(encode(midlet.getPlatformId()))
                    .append("&key=").append(encode(midlet.getCustomKey()));
            connection = (HttpConnection)Connector.open(url.toString());
            String agent = midlet.getUserAgent();
            if (agent != null) {
                connection.setRequestProperty("User-Agent", agent);
            }
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.openInputStream();
            StringBuffer answer = new StringBuffer();
            int c;
            while ((c = in.read()) != -1) {
                answer.append((char)c);
            }
            in.close();
            String text = answer.toString().trim();
            // For an answer of "12\nabc" the key becomes "abc" and the rank shown is "12".
            midlet.setCustomKey(text.substring(text.indexOf('\n') + 1).trim());
            message = texts[20] + ": " + text.substring(0, text.indexOf('\n')).trim();
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure, including a non-200 status, leaves the failure text as the message.
            message = texts[21];
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // Percent-encodes all but letters and digits, as UTF-8.
    private static String encode(String value) {
        StringBuffer out = new StringBuffer();
        if (value == null) {
            return "";
        }
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException ex) {
            // Falls back to the platform's default encoding when UTF-8 is unavailable.
            bytes = value.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')) {
                out.append((char)b);
            } else {
                // Or-ing with 0x100 forces three hex digits, so dropping the first leaves two with
                // a leading zero: a space (0x20) gives "120", then "%20".
                out.append('%').append(Integer.toHexString(0x100 | b).substring(1));
            }
        }
        return out.toString();
    }
}
