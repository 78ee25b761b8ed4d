package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

/**
 * The game's stored data in one MIDP record store, where record n holds slot n as a list of UTF
 * strings. Slot 6 holds the saved game, 10 the high score table (name, score, level per entry)
 * and 11 to 13 the keyed tables 0 to 2 (key, value per entry). Reading never creates the store;
 * writing does.
 */
public final class RecordStore {
    private static final String STORE_NAME = "game";
    private static final int SLOT_GAME = 6;
    private static final int SLOT_SCORES = 10;
    private static final int SLOT_TABLES = 11;
    private static final int MAX_SCORES = 5;
    private javax.microedition.rms.RecordStore store;

    public static boolean isFirstRun() {
        String[] names = javax.microedition.rms.RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(STORE_NAME)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The store must be closed first; deleting an open store fails.
     */
    public static void resetAll() {
        try {
            javax.microedition.rms.RecordStore.deleteRecordStore(STORE_NAME);
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    public synchronized void close() {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
            store = null;
        }
    }

    public synchronized boolean isRecordEnabled() {
        try {
            return open(false).getSizeAvailable() > 0;
        } catch (RecordStoreException ex) {
            return false;
        }
    }

    private javax.microedition.rms.RecordStore open(boolean create) throws RecordStoreException {
        if (store == null) {
            store = javax.microedition.rms.RecordStore.openRecordStore(STORE_NAME, create);
        }
        return store;
    }

    // A missing store or slot reads as an empty list.
    private synchronized Vector read(int slot) {
        Vector fields = new Vector();
        try {
            if (slot < open(false).getNextRecordID()) {
                byte[] data = store.getRecord(slot);
                if (data != null) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                    while (in.available() > 0) {
                        fields.addElement(in.readUTF());
                    }
                }
            }
        } catch (RecordStoreException ex) {
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return fields;
    }

    // Records are never deleted, so empty ones are added until the slot's id exists.
    private synchronized void write(int slot, Vector fields) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < fields.size(); i++) {
                out.writeUTF((String)fields.elementAt(i));
            }
            while (open(true).getNextRecordID() <= slot) {
                store.addRecord(null, 0, 0);
            }
            byte[] data = bytes.toByteArray();
            store.setRecord(slot, data, 0, data.length);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public String readString(int slot) {
        Vector fields = read(slot);
        return fields.isEmpty() ? null : (String)fields.elementAt(0);
    }

    public void writeString(int slot, String value) {
        Vector fields = new Vector();
        fields.addElement(value);
        write(slot, fields);
    }

    public int readInt(int slot) {
        String value = readString(slot);
        return value == null ? 0 : Integer.parseInt(value);
    }

    public void writeInt(int slot, int value) {
        writeString(slot, String.valueOf(value));
    }

    public void saveGame(GameScreen screen) {
        int[] values = { screen.level, screen.score, screen.timeLeft, screen.player.x, screen.player.y, screen.player.z };
        Vector fields = new Vector();
        for (int i = 0; i < values.length; i++) {
            fields.addElement(String.valueOf(values[i]));
        }
        write(SLOT_GAME, fields);
    }

    /**
     * The saved game as level, score, time left, x, y and z; null when there is none.
     */
    public int[] loadGame() {
        Vector fields = read(SLOT_GAME);
        if (fields.isEmpty()) {
            return null;
        }
        int[] values = new int[fields.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = Integer.parseInt((String)fields.elementAt(i));
        }
        return values;
    }

    public boolean hasSavedGame() {
        return !read(SLOT_GAME).isEmpty();
    }

    public void clearSavedGame() {
        write(SLOT_GAME, new Vector());
    }

    /**
     * Returns the new entry's place, 0 for the top, or -1 when it did not make the table. A score
     * equal to one already there goes below it. The mode is not used: one table serves all.
     */
    public int addScore(String name, int score, int mode, int level) {
        Vector fields = read(SLOT_SCORES);
        int place = 0;
        while (place * 3 < fields.size() && Integer.parseInt((String)fields.elementAt(place * 3 + 1)) >= score) {
            place++;
        }
        if (place >= MAX_SCORES) {
            return -1;
        }
        fields.insertElementAt(String.valueOf(level), place * 3);
        fields.insertElementAt(String.valueOf(score), place * 3);
        fields.insertElementAt(name, place * 3);
        fields.setSize(Math.min(fields.size(), MAX_SCORES * 3));
        write(SLOT_SCORES, fields);
        return place;
    }

    public ScoreEntry[] getScores() {
        Vector fields = read(SLOT_SCORES);
        ScoreEntry[] scores = new ScoreEntry[fields.size() / 3];
        for (int i = 0; i < scores.length; i++) {
            scores[i] = new ScoreEntry((String)fields.elementAt(i * 3), Integer.parseInt((String)fields.elementAt(i * 3 + 1)),
                    Integer.parseInt((String)fields.elementAt(i * 3 + 2)));
        }
        return scores;
    }

    public boolean isUnlocked(int slot, int mode, int level) {
        return level <= readInt(slot);
    }

    public void writeEntry(int table, String key, String value) {
        Vector fields = read(SLOT_TABLES + table);
        int index = indexOfKey(fields, key);
        if (index == -1) {
            fields.addElement(key);
            fields.addElement(value);
        } else {
            fields.setElementAt(value, index + 1);
        }
        write(SLOT_TABLES + table, fields);
    }

    public String readEntry(int table, String key) {
        Vector fields = read(SLOT_TABLES + table);
        int index = indexOfKey(fields, key);
        return index == -1 ? null : (String)fields.elementAt(index + 1);
    }

    private static int indexOfKey(Vector fields, String key) {
        for (int i = 0; i < fields.size(); i += 2) {
            if (fields.elementAt(i).equals(key)) {
                return i;
            }
        }
        return -1;
    }
}
