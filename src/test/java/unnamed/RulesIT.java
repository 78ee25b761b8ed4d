/*
 * Calls the collision tree, clip codes, arena tables, gauge and language loader directly, with no
 * running MIDlet. The arena helper builds a small tree of water, rock and an optional goal. The
 * code helper turns a box centre into the bits that updateClipState reports, so each clip case
 * reads as a position and its expected bits.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mascotcapsule.micro3d.v3.Vector3D;

import org.junit.Test;

/** The collision, arena, gauge and language rules that the game rests on. */
public class RulesIT {

    /** A water region 0..999 on each axis with rock where x is 500 or more, as the game builds it. */
    private static ArenaTables arena(BoundingVolume goal) {
        ArenaTables arena = new ArenaTables();
        arena.collisionTree.addVolume(new BoundingVolume(false, 0, 0, 0, 999, 999, 999));
        arena.collisionTree.addVolume(new BoundingVolume(true, 500, 0, 0, 999, 999, 999));
        if (goal != null) {
            arena.collisionTree.addVolume(goal);
        }
        arena.collisionTree.compactChildren();
        // updateClipState answers 0 once releaseArrays clears this flag, as the last clip check
        // shows.
        arena.treeOptimized = true;
        return arena;
    }

    private static int code(ArenaTables arena, int x, int y, int z) {
        // By the cases below, a centre 5 from a face already touches it, as at x = 95 against the
        // goal's face at 100.
        ClipCode clip = new ClipCode(10, 10, 10);
        clip.setCenter(new Vector3D(x, y, z));
        arena.updateClipState(clip);
        return clip.getCode();
    }

    @Test
    public void clipCodesTellWaterRockOutsideAndGoal() {
        ArenaTables arena = arena(new BoundingVolume(100, 100, 100, 199, 199, 199, true));
        assertEquals(0, code(arena, 300, 300, 300));
        assertEquals("rock on the x+ side", 2, code(arena, 495, 300, 300));
        assertEquals("outside the water on x-, y- and z-", 1 + 4 + 16, code(arena, 5, 5, 5));
        assertEquals("inside rock", 128, code(arena, 700, 300, 300));
        // Side bits seen so far are 1 for x-, 2 for x+, 4 for y- and 16 for z-. A centre inside
        // rock gives 128, and touching the goal adds 256 to the side bit.
        assertEquals("touching the goal", 256 + 2, code(arena, 95, 150, 150));

        arena.releaseArrays();
        assertEquals("a released tree is refused", 0, code(arena, 700, 300, 300));
    }

    @Test
    public void treeKeepsOverlappingBoxesAndFillsTheGridAtADepth() {
        ArenaTables arena = arena(null);
        BoundingVolume bounds = new BoundingVolume(false, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
                Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
        arena.collisionTree.collectBounds(bounds);
        assertEquals(999, bounds.maxX);
        assertEquals(0, bounds.minZ);

        arena.gridWidth = 4;
        arena.columnCount = 1;
        boolean[][] grid = new boolean[4][1];
        // Depth 300 lies in the water, so only cell 0, which no rock reaches, is open.
        arena.collisionTree.fillGrid(arena, 300, grid);
        assertArrayEquals("water, partial rock cell, rock", new boolean[] { true, false, false, false },
                new boolean[] { grid[0][0], grid[1][0], grid[2][0], grid[3][0] });
        // Set to true first so the next check shows that fillGrid writes false rather than leaving
        // the cell.
        grid[0][0] = true;
        arena.collisionTree.fillGrid(arena, 1000, grid);
        assertFalse("below the water the root leaves only rock", grid[0][0]);
    }

    @Test
    public void arenaTableCalls() {
        new ArenaTables();
        int first = ArenaTables.randomIndex(ArenaTables.weightsA);
        assertEquals(Integer.MAX_VALUE, ArenaTables.weightsA[3]);
        assertEquals(Integer.MAX_VALUE, ArenaTables.weightsB[3]);
        assertTrue(ArenaTables.weightsA[0] < ArenaTables.weightsA[1]);
        new ArenaTables();
        assertEquals("a new arena restarts the sequence", first, ArenaTables.randomIndex(ArenaTables.weightsA));

        int[] quad = { 0, 0, 63, 0, 63, 63, 0, 63, 6656, 0, 0 };
        ArenaTables.transformQuad(quad, 8, 0, false, true);
        // Only the first eight entries, four x, y pairs, are compared; the last three are left
        // unchecked.
        assertArrayEquals("clamped to the midpoint, then shifted up one corner",
                new int[] { 31, 31, 0, 31, 63, 0, 31, 63 }, java.util.Arrays.copyOf(quad, 8));

        int[] samples = { 0, 0, 0, 256, 0, 0, 512, 0, 0, 768, 0, 0 };
        // Samples are x, y, z triples. From index 0 over 4 samples, the first gains 16 on x and
        // loses 16 on z, the third loses 16 on z, and the fourth loses 24 on x.
        ArenaTables.adjustSamples(samples, 0, 4);
        assertArrayEquals(new int[] { 16, 0, -16, 256, 0, 0, 512, 0, -16, 744, 0, 0 }, samples);

        ArenaTables arena = arena(null);
        arena.columnCount = 1;
        arena.rowCount = 1;
        arena.flagsColumn0 = new int[][] { { 0 } };
        arena.flagsColumn1 = new int[][] { { 0 } };
        arena.flagsRowGridA = new int[][] { { 0 } };
        arena.flagsRowGridB = new int[][] { { 1 } };
        arena.flagsRow0 = new int[] { 1 };
        arena.flagsRow1 = new int[] { 0 };
        arena.offsetsRowGridB = new int[][] { { 7 } };
        arena.offsetsRow0 = new int[] { 9 };
        // lowestOffset looks at the row grid flags first, then the single row flags, and takes the
        // offset beside the first flag set; with none set it returns 0.
        assertEquals("row grids come before single rows", 7, arena.lowestOffset(0));
        arena.flagsRowGridB[0][0] = 0;
        assertEquals(9, arena.lowestOffset(0));
        arena.flagsRow0[0] = 0;
        assertEquals("none flagged", 0, arena.lowestOffset(0));

        arena.releaseArrays();
        assertFalse(arena.treeOptimized);
        assertNull(arena.flagsRow0);
    }

    @Test
    public void gaugeGainsUpToItsClamp() {
        Gauge gauge = new Gauge();
        gauge.gain(2F);
        // Two gains of 2 take the value to 80 and then to its clamp of 96, where a third gain
        // leaves it. scaledSquare is scaledValue squared: 172 * 172 = 29584.
        assertEquals(80F, gauge.value, 0F);
        gauge.gain(2F);
        assertEquals(96F, gauge.value, 0F);
        assertEquals(86, gauge.scaledLow);
        assertEquals(172, gauge.scaledValue);
        assertEquals(29584, gauge.scaledSquare);
        gauge.gain(2F);
        assertEquals(96F, gauge.value, 0F);
    }

    @Test
    public void languageFilesAreListedAndComplete() {
        LanguageLoader loader = new LanguageLoader();
        loader.loadLanguageList();
        assertEquals("Svenska", loader.languageNames.elementAt(1));
        assertTrue("the two-letter fallback", loader.hasLanguage("sv-SE"));
        assertFalse(loader.hasLanguage("de"));
        assertNull(loader.loadStringsFor("de"));
        assertEquals("Nytt spel", loader.loadStringsFor("sv").elementAt(0));
        assertEquals("New game", loader.loadLanguageStrings(0).elementAt(0));
        // Strings are read by index, so every language file must give the same count.
        assertEquals("every language has every string", loader.loadLanguageStrings(0).size(), loader.loadStringsFor("sv").size());
        assertEquals("OK", loader.loadStringsFor("en").elementAt(27));

        ((java.util.Vector) Emulator.field(loader, "languageFiles")).setElementAt("regions.txt", 0);
        assertEquals("a longer region code stands before the header asked for", "Color",
                loader.loadStringsFor("en").elementAt(0));
    }
}
