package unnamed;

import com.mascotcapsule.micro3d.v3.Vector3D;
import com.sonyericsson.app.game3d.deepabyss.DeepAbyssMIDlet;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * The level is a box of water cells, 256 units each, three layers deep, with rock blocks and a
 * goal cell in the far corner of the lowest layer. The arrows steer in x and z, GAME_A rises and
 * GAME_C dives, FIRE pauses. The map shows the layer at the player's depth.
 */
public final class GameScreen extends GameCanvas {
    private static final int CELL = 256;
    private static final int LAYERS = 3;
    private static final int LAST_LEVEL = 15;
    // Moves happen once per tick, whatever the speed of the loop.
    private static final int TICK_MS = 40;
    public Graphics graphics;
    public boolean soundEnabled;
    public int score;
    public int level;
    public int difficulty = 2;
    // Milliseconds.
    public int timeLeft;
    public Vector3D player = new Vector3D();
    private DeepAbyssMIDlet midlet;
    private SceneManager sceneManager;
    private ArenaTables arena;
    private ClipCode clipCode = new ClipCode(64, 64, 64);
    private Gauge throttle = new Gauge();
    private Vector3D target = new Vector3D();
    private boolean[][] grid;
    private int size;
    private int lastKeys;
    private long lastTick;
    private boolean blocked;
    private boolean running;
    private int showCount;

    public GameScreen(DeepAbyssMIDlet midlet, Display display) {
        super(false);
        this.midlet = midlet;
        graphics = getGraphics();
    }

    public Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException ex) {
            return null;
        }
    }

    public void setSceneManager(SceneManager sceneManager) {
        this.sceneManager = sceneManager;
    }

    public void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
    }

    /**
     * A new game from the menu: the score starts again.
     */
    public synchronized void startLevel(int level) {
        score = 0;
        loadLevel(level);
    }

    public synchronized void resumeGame(RecordStore store) {
        int[] saved = store.loadGame();
        loadLevel(saved[0]);
        score = saved[1];
        timeLeft = saved[2];
        player.x = saved[3];
        player.y = saved[4];
        player.z = saved[5];
    }

    /**
     * Levels grow by one cell a side. Rock is one cell in ten, kept off the path along the top
     * layer's first row and last column and down the goal's column, so every level can be
     * finished. The harder the difficulty, the less time.
     */
    private void loadLevel(int level) {
        this.level = level;
        if (arena != null) {
            arena.releaseArrays();
        }
        arena = new ArenaTables();
        size = 5 + level;
        BoundingVolume tree = arena.collisionTree;
        for (int layer = 0; layer < LAYERS; layer++) {
            tree.addVolume(new BoundingVolume(false, 0, layer * CELL, 0, size * CELL - 1, layer * CELL + CELL - 1, size * CELL - 1));
        }
        for (int layer = 0; layer < LAYERS; layer++) {
            for (int x = 0; x < size; x++) {
                for (int z = 0; z < size; z++) {
                    boolean path = x == size - 1 && (z == size - 1 || layer == 0) || layer == 0 && z == 0;
                    if (ArenaTables.randomIndex(ArenaTables.weightsA) == 3 && !path) {
                        tree.addVolume(new BoundingVolume(true, x * CELL, layer * CELL, z * CELL, x * CELL + CELL - 1, layer * CELL + CELL - 1, z * CELL + CELL - 1));
                    }
                }
            }
        }
        int goal = (size - 1) * CELL;
        tree.addVolume(new BoundingVolume(goal, (LAYERS - 1) * CELL, goal, goal + CELL - 1, LAYERS * CELL - 1, goal + CELL - 1, true));
        tree.compactChildren();
        arena.treeOptimized = true;
        BoundingVolume bounds = new BoundingVolume(false, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
                Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
        tree.collectBounds(bounds);
        arena.originX = bounds.minX;
        arena.originZ = bounds.minZ;
        arena.gridWidth = (bounds.maxX + 1 - bounds.minX) / CELL;
        arena.columnCount = (bounds.maxZ + 1 - bounds.minZ) / CELL;
        grid = new boolean[arena.gridWidth][arena.columnCount];
        arena.timeLimit = size * (8 - 2 * difficulty) + 10;
        timeLeft = arena.timeLimit * 1000;
        player.x = CELL / 2;
        player.y = CELL / 2;
        player.z = CELL / 2;
        throttle.setValue(0F);
        // Keys held from the menu do not count as new presses.
        lastKeys = -1;
        lastTick = System.currentTimeMillis();
        running = true;
        midlet.setLastLevel(level);
    }

    public synchronized void updateGame() {
        long now = System.currentTimeMillis();
        if (now - lastTick < TICK_MS) {
            return;
        }
        timeLeft -= (int)(now - lastTick);
        lastTick = now;
        int keys = getKeyStates();
        int pressed = keys & ~lastKeys;
        lastKeys = keys;
        if ((pressed & FIRE_PRESSED) != 0) {
            pause();
            midlet.showPause();
            return;
        }
        if (timeLeft <= 0) {
            gameOver();
            return;
        }
        int dx = ((keys & RIGHT_PRESSED) != 0 ? 1 : 0) - ((keys & LEFT_PRESSED) != 0 ? 1 : 0);
        int dy = ((keys & GAME_C_PRESSED) != 0 ? 1 : 0) - ((keys & GAME_A_PRESSED) != 0 ? 1 : 0);
        int dz = ((keys & DOWN_PRESSED) != 0 ? 1 : 0) - ((keys & UP_PRESSED) != 0 ? 1 : 0);
        if (dx == 0 && dy == 0 && dz == 0) {
            throttle.setValue(Math.max(0F, throttle.value - 8F));
            return;
        }
        throttle.gain(0.1F);
        int step = throttle.scaledLow / 2;
        target.x = player.x + dx * step;
        target.y = player.y + dy * step;
        target.z = player.z + dz * step;
        clipCode.setCenter(target);
        arena.updateClipState(clipCode);
        int code = clipCode.getCode();
        if ((code & 256) != 0) {
            finishLevel();
        } else if (code != 0) {
            if (!blocked) {
                playTone(60, 100);
            }
            blocked = true;
        } else {
            blocked = false;
            player.x = target.x;
            player.y = target.y;
            player.z = target.z;
        }
    }

    private void finishLevel() {
        score += timeLeft / 100;
        playTone(84, 300);
        midlet.setMaxLevel(level + 1);
        if (level == LAST_LEVEL) {
            gameOver();
        } else {
            loadLevel(level + 1);
        }
    }

    private void gameOver() {
        midlet.clearSavedGame();
        midlet.returnToMenu();
        sceneManager.enterScore();
    }

    private void playTone(int note, int duration) {
        if (soundEnabled) {
            try {
                Manager.playTone(note, duration, 100);
            } catch (MediaException ex) {
                ex.printStackTrace();
            }
        }
    }

    public synchronized void render() {
        Graphics g = graphics;
        String[] texts = sceneManager.texts;
        int line = g.getFont().getHeight() + 2;
        int cell = Math.min(getWidth() / size, (getHeight() - 2 * line) / size);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());
        arena.collisionTree.fillGrid(arena, player.y, grid);
        for (int x = 0; x < size; x++) {
            for (int z = 0; z < size; z++) {
                g.setColor(grid[x][z] ? 0x103870 : 0x705030);
                g.fillRect(x * cell, line + z * cell, cell, cell);
            }
        }
        if (player.y / CELL == LAYERS - 1) {
            g.setColor(0x30e030);
            g.fillRect((size - 1) * cell, line + (size - 1) * cell, cell, cell);
        }
        g.setColor(0xffff00);
        g.fillRect(player.x * cell / CELL - 2, line + player.z * cell / CELL - 2, 5, 5);
        g.setColor(0xffffff);
        g.drawString(texts[15] + " " + level + "  " + texts[16] + " " + score + "  " + texts[17] + " " + (timeLeft + 999) / 1000,
                2, 1, Graphics.TOP | Graphics.LEFT);
        int bottom = getHeight() - line + 1;
        g.drawString(texts[23], 2, bottom, Graphics.TOP | Graphics.LEFT);
        int left = g.getFont().stringWidth(texts[23]) + 6;
        g.drawRect(left, bottom + 2, getWidth() - left - 4, line - 6);
        g.fillRect(left, bottom + 2, (getWidth() - left - 4) * throttle.scaledValue / 172, line - 6);
    }

    /**
     * Stops the level's clock; the time left is exact for a save.
     */
    public synchronized void pause() {
        if (running) {
            timeLeft -= (int)(System.currentTimeMillis() - lastTick);
            running = false;
        }
    }

    /**
     * Releases the level; score and level stay for the score entry.
     */
    public synchronized void reset() {
        if (arena != null) {
            arena.releaseArrays();
        }
    }

    public synchronized void shutdown() {
        reset();
        arena = null;
        grid = null;
    }

    // A call or another screen takes over; the MIDlet refuses fast mode in the menu. Showing this
    // screen while it is current shows it again before hiding it, so only the hide that leaves it
    // unshown counts.
    protected void hideNotify() {
        if (--showCount == 0) {
            midlet.setFastMode(true);
        }
    }

    protected void showNotify() {
        showCount++;
        midlet.setFastMode(false);
    }
}
