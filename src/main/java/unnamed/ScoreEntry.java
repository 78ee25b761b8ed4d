package unnamed;

/**
 * One row of the high score table.
 */
public final class ScoreEntry {
    public String name;
    public int score;
    public int level;

    public ScoreEntry(String name, int score, int level) {
        this.name = name;
        this.score = score;
        this.level = level;
    }
}
