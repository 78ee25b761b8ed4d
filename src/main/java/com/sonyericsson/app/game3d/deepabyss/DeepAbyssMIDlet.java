/*
 * Runs the game from one worker thread that startApp launches once. run reads the app name and
 * version from app properties and builds the record store, screen and scene manager. It then picks
 * a language and spins a scene-update loop until the state leaves STATE_INIT. Next it shows a
 * splash, applies stored or default settings and keeps the splash up for at least one second. The
 * main loop then dispatches on state until destroyApp sets destroyed. The public methods switch
 * between menu, game and pause, and read or write numbered store slots: 1 locale, 2 difficulty, 3
 * audio, 4 player name, 5 last level, 7 server URL, 8 max level, 9 custom key.
 */
package com.sonyericsson.app.game3d.deepabyss;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.RecordStore;
import unnamed.SceneManager;
import unnamed.ScoreEntry;

public class DeepAbyssMIDlet extends MIDlet implements Runnable, CommandListener {
    private static final int STATE_INIT = 0;
    private static final int STATE_MENU = 1;
    private static final int STATE_GAME = 3;
    private static final int STATE_PAUSED = 4;
    public String appName;
    public String appVersion;
    private int state;
    private SceneManager sceneManager;
    private Display display;
    private GameScreen gameScreen;
    private RecordStore recordStore;
    /**
     * Only setMaxLevel raises this, and it caps it at 15.
     */
    public int highestLevel = 0;
    /**
     * While set, the main loop skips scene updates and game rendering as described per state in
     * run, and sleepMs becomes 1000.
     */
    public boolean fastMode = false;
    /**
     * Pause between loop iterations in milliseconds: 2 normally, 1000 in fast mode.
     */
    private int sleepMs = 2;
    /**
     * MIDP can call startApp again after a pause, so this flag keeps a second worker thread from
     * starting.
     */
    private boolean started;
    /**
     * Written by destroyApp and read by the worker thread's main loop, which ends once it is true.
     */
    private boolean destroyed = false;
    /**
     * Taken just after the splash is drawn and used by waitForSplash.
     */
    private long startTime;

    public DeepAbyssMIDlet() {
        started = false;
        // run overwrites this with STATE_INIT before the language loop.
        state = STATE_MENU;
    }

    public void startApp() {
        if (!started) {
            display = Display.getDisplay(this);
            // All loading and game work happens on this thread, so startApp returns at once.
            new Thread(this).start();
            started = true;
        }
    }

    public void run() {
        appName = getAppProperty("MIDlet-1"); // deriving appname from current MIDlet
        // MIDlet-1 has the form "name, icon, class"; only the text before the first comma is kept,
        // trimmed, so "Deep Abyss, /i.png, X" gives "Deep Abyss".
        appName = appName.substring(0, appName.indexOf(',')).trim();
        appVersion = getAppProperty("MIDlet-Version");
        recordStore = new RecordStore();
        gameScreen = new GameScreen(this, display);
        sceneManager = new SceneManager(this, gameScreen, display);
        // The loop below spins until the state leaves STATE_INIT; saveLocale does this once a
        // locale is stored in slot 1.
        state = STATE_INIT;
        boolean firstRun;
        // The result is kept in firstRun because it also decides later whether settings get
        // defaults or are read from the store.
        if (firstRun = RecordStore.isFirstRun()) {
            if (hasLocaleSupport()) {
                sceneManager.useLocale(System.getProperty("microedition.locale"));
            } else {
                sceneManager.showLanguageMenu();
            }
        } else {
            // Slot 1 holds the locale that saveLocale writes.
            String locale = recordStore.readString(1);
            if (locale == null) {
                sceneManager.showLanguageMenu();
            } else {
                sceneManager.loadLanguage(locale);
            }
        }
        display.setCurrent(gameScreen);
        while (state == STATE_INIT) {
            // In fast mode the scene update is skipped only while the game screen is the current
            // displayable.
            if (!fastMode || display.getCurrent() != gameScreen) {
                sceneManager.update();
            }
            try {
                Thread.sleep(sleepMs);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        Image splash = gameScreen.loadImage("/splash.jpg");
        // The command label comes from sceneManager.texts, index 27, which is read only after the
        // language loop has ended.
        gameScreen.addCommand(new Command(sceneManager.texts[27], Command.OK, 0));
        gameScreen.setCommandListener(this);
        
        gameScreen.graphics.setColor(0, 0, 0);
        gameScreen.graphics.fillRect(0, 0, gameScreen.getWidth(), gameScreen.getHeight());
        gameScreen.graphics.drawImage(splash, gameScreen.getWidth() / 2, gameScreen.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
        gameScreen.flushGraphics();

        // The timer starts after the splash is shown, so the settings loading below counts toward
        // the one-second minimum.
        startTime = System.currentTimeMillis();
        if (firstRun) {
            // First-run defaults are difficulty 2, audio mode 1 (sound on) and max level 1; each
            // setter also writes its slot, so the next launch takes the else branch.
            setDifficulty(2);
            setAudioMode(1);
            setMaxLevel(1);
        } else {
            setDifficulty(recordStore.readInt(2));
            setAudioMode(recordStore.readInt(3));
            setMaxLevel(recordStore.readInt(8));
        }
        gameScreen.setSceneManager(sceneManager);
        waitForSplash();
        returnToMenu();
        state = STATE_MENU;
        System.gc();
        // Each pass handles one state and then sleeps sleepMs; states with no case here only
        // sleep.
        while (!destroyed) {
            switch (state) {
                case STATE_MENU:
                    if (!fastMode || display.getCurrent() != gameScreen) {
                        sceneManager.update();
                    }
                    break;
                case STATE_GAME:
                    gameScreen.updateGame();
                    // state is read again after updateGame, so no frame is drawn when the state
                    // changed during the update.
                    if (!fastMode && state == STATE_GAME) {
                        gameScreen.render();
                        gameScreen.flushGraphics();
                    }
                    break;
                case STATE_PAUSED:
                    if (!fastMode) {
                        sceneManager.update();
                    }
                    break;
            }
            try {
                Thread.sleep(sleepMs);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        gameScreen.shutdown();
    }

    private void waitForSplash() {
        // Sleeps only for the rest of the second: with startTime 5000 and a current time of 5300
        // it sleeps 700 ms; after one second it returns at once.
        if (System.currentTimeMillis() < (startTime + 1000)) {
            try {
                Thread.sleep((startTime + 1000) - System.currentTimeMillis());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public final void showLevel(int level) {
        // Starting a level discards any saved game before play begins.
        recordStore.clearSavedGame();
        state = STATE_GAME;
        gameScreen.startLevel(level);
    }

    public final void continueGame() {
        state = STATE_GAME;
        // The game state is restored from the record store.
        gameScreen.resumeGame(recordStore);
    }

    public final void clearSavedGame() {
        recordStore.clearSavedGame();
    }

    public final void setFastMode(boolean mode) {
        fastMode = mode;
        // Fast mode cannot be turned on from the menu; in that state the flag is always reset to
        // false.
        if (state == STATE_MENU) {
            fastMode = false;
        }
        if (fastMode) {
            sleepMs = 1000;
            // Entering fast mode saves and pauses the running game first, then returns to the
            // menu, so play resumes later only through the saved game.
            saveGame(gameScreen);
            gameScreen.pause();
            returnToMenu();
        } else {
            sleepMs = 2;
        }
    }

    public final void returnToMenu() {
        state = STATE_MENU;
        display.setCurrent(gameScreen);
        gameScreen.reset();
        gameScreen.setFullScreenMode(false);
        sceneManager.showMenu();
    }

    public final void showPause() {
        gameScreen.setFullScreenMode(false);
        state = STATE_PAUSED;
        sceneManager.showPauseMenu();
    }

    public final int addScore(String name) {
        // Score and level are read from the game screen at the moment of the call; the third
        // argument is always 0.
        return recordStore.addScore(name, gameScreen.score, 0, gameScreen.level);
    }

    public final void resetStorage() {
        RecordStore.resetAll();
    }

    public final ScoreEntry[] getScores() {
        return recordStore.getScores();
    }

    public final boolean isUnlocked(int slot, int level) {
        return recordStore.isUnlocked(slot, 0, level);
    }

    public final boolean hasSavedGame() {
        return recordStore.hasSavedGame();
    }

    public final boolean isRecordEnabled() {
        return recordStore.isRecordEnabled();
    }

    public final void saveGame(GameScreen screen) {
        recordStore.saveGame(screen);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        destroyed = true;
        gameScreen.shutdown();
    }

    private boolean hasLocaleSupport() {
        String locale = System.getProperty("microedition.locale");
        return sceneManager.isLanguageSupported(locale);
    }

    public final void saveLocale(String locale) {
        recordStore.writeString(1, locale);
        // Only during startup does storing a locale end the language loop; later calls just update
        // slot 1.
        if (state == STATE_INIT) {
            state = STATE_MENU;
        }
    }

    public final void setAudioMode(int mode) {
        recordStore.writeInt(3, mode);
        // Only mode 1 turns sound on; any other value turns it off.
        gameScreen.soundEnabled = (mode == 1);
    }

    public final void setDifficulty(int difficulty) {
        recordStore.writeInt(2, difficulty);
        gameScreen.setDifficulty(difficulty);
    }

    public final void setMaxLevel(int maxLevel) {
        // The stored maximum never drops: with highestLevel 4, setMaxLevel(3) writes nothing, and
        // setMaxLevel(20) stores 15.
        if (maxLevel <= highestLevel) {
            return;
        } else if (maxLevel > 15) {
            maxLevel = 15;
        }
        highestLevel = maxLevel;
        recordStore.writeInt(8, maxLevel);
    }

    public final void saveSettings(String key, String setting, String text, String lang) {
        // The same key is written into three entry tables, 0, 1 and 2, with a different value in
        // each.
        recordStore.writeEntry(0, key, setting);
        recordStore.writeEntry(1, key, text);
        recordStore.writeEntry(2, key, lang);
    }

    public final String getServerUrl() {
        // Lookup order is stored slot 7, then the URL app property, which is copied into slot 7,
        // then the built-in default.
        String url = recordStore.readString(7);
        if (url != null) {
            return url;
        }
        url = getAppProperty("URL");
        if (url != null) {
            recordStore.writeString(7, url);
            return url;
        }
        return "http://highscore.example/highscore/index.jsp";
    }

    public final void setServerUrl(String url) {
        recordStore.writeString(7, url);
    }

    public final String getPlayerName() {
        return recordStore.readString(4);
    }

    public final void setPlayerName(String name) {
        recordStore.writeString(4, name);
    }


    public final void setLastLevel(int level) {

        recordStore.writeInt(5, level);
    }

    public final String readSetting(String key) {
        return recordStore.readEntry(0, key);
    }

    public final String readLocalizedText(String key) {
        return recordStore.readEntry(1, key);
    }

    public final void closeStore() {
        recordStore.close();
    }

    public final String getPlatformId() {
        // Falls back to the MSID app property, which may also be null, when the platform property
        // is missing.
        String msid = System.getProperty("microedition.platform");
        if (msid != null) {
            return msid;
        }
        return getAppProperty("MSID");
    }

    public final String getUserAgent() {
        String profiles = System.getProperty("microedition.profiles");
        String configuration = System.getProperty("microedition.configuration");
        // Both properties must exist, giving for example "Profile/MIDP-2.0
        // Configuration/CLDC-1.1"; otherwise the User-Agent app property is returned as is.
        if (profiles != null && configuration != null) {
            return "Profile/" + profiles + " Configuration/" + configuration;
        }
        return getAppProperty("User-Agent");
    }

    public final boolean isUploadEnabled() {
        String upload = getAppProperty("HSUPLOAD");
        try {
            // Only an exact "Y" enables upload; when the property is missing, equals is called on
            // null and the caught exception yields false.
            if (upload.equals("Y")) {
                return true;
            } else {
                return false;
            }
        } catch (NullPointerException e) {
            return false;
        }
    }

    public final String getCustomKey() {
        return recordStore.readString(9);
    }

    public final void setCustomKey(String key) {
        recordStore.writeString(9, key);
    }

    public void commandAction(Command c, Displayable s) {

        // Whatever command fires, the screen is cleared to black at the size of the current
        // displayable.
        gameScreen.graphics.setColor(0, 0, 0);
        gameScreen.graphics.fillRect(0, 0, display.getCurrent().getWidth(), display.getCurrent().getHeight());

        gameScreen.flushGraphics();
    }
}
