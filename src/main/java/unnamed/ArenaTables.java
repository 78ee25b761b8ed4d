/*
 * Holds one arena's geometry, actors and lookup tables in instance fields, plus static helpers for
 * weighted random picks and for reshaping four-corner vertex groups. The constructor builds the
 * collision tree and replaces the shared static Random with a seed-0 generator, so every new
 * instance restarts the same sequence used by randomIndex and transformQuad. releaseArrays drops
 * the large arrays and clears the tree. updateClipState only forwards to the tree once
 * treeOptimized has been set. lowestOffset scans the flag tables in a fixed priority order and
 * returns the paired offset.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Vector3D;

import java.util.Random;

public final class ArenaTables {

  /**
   * Each bounds array holds four values in 64-wide spans, such as 0..63 then 64..127; quadBoundsE
   * repeats quadBoundsA.
   */
  public static final int[] quadBoundsA = { 0, 0, 63, 63 };
  public static final int[] quadBoundsB = { 0, 64,  63, 127 };
  public static final int[] quadBoundsC = { 0, 128,  63, 191 };
  public static final int[] quadBoundsD = { 64, 128, 127, 191 };
  public static final int[] quadBoundsE = { 0, 0, 63, 63 };
  public static final int[][] quadBoundsGrid = new int[][] {
      { 64,0, 127,63 },
      { 128,0, 191,63 },
      { 192,0, 255,63 },
      { 192,128, 255,191 },
  };
  public static final int[][] quadBoundsGridB = new int[][] {
      { 64, 64, 127, 127 },
      { 128, 64, 191, 127 },
      { 192, 64, 255, 127 },
      { 128, 128, 191, 191 },
  };

  /**
   * Starts as relative weights summing to 100 and is overwritten in place by buildCumulative on
   * the first randomIndex call, after which it holds ascending thresholds.
   */
  public static int[] weightsA = new int[] { 30, 30, 30, 10 };

  public static final boolean[] flagsA = { false, false, false, false };
  public static final boolean[] flagsB = { false, false, false, false };
  /**
   * Guards the one-time conversion of both weight arrays; nothing resets it, so a second
   * conversion never happens.
   */
  private static boolean tablesReady = false;

  /**
   * Converted alongside weightsA, and in the same way.
   */
  public static int[] weightsB = new int[] { 30, 30, 30, 10 };

  /**
   * Shared by all instances and null until the first constructor runs, so randomIndex and the
   * random branch of transformQuad need an instance built first.
   */
  private static Random random = null;
  public int maxDistance = 1000;
  public int vertexCount;
  public int faceCount;
  public Vector3D[] vertices;
  public Tile[] tiles;
  public int tileCount, tileIndex;
  public Vector3D[] normals;
  public Sprite[] sprites;
  public int spriteCount;
  public Effect[] effects;
  public int effectCount;
  public Vector3D[] pointsA;
  public int pointCountA;
  public Vector3D[] pointsB;
  public int pointCountB;
  public int timeLimit = 60;
  public BoundingVolume collisionTree;
  public boolean treeOptimized;
  public Actor[] actors;
  public int originX;
  public int bulletCount, originZ;
  public ArenaTables() {
    originVector = new Vector3D();
    targetVector = new Vector3D();
    collisionTree = new BoundingVolume(true);
    random = new Random(0L);
  }

  /**
   * Afterwards lowestOffset and any other reader of these arrays hits nulls until they are
   * refilled; treeOptimized is cleared so updateClipState refuses the emptied tree.
   */
  public final void releaseArrays() {
    collisionTree.clear();
    treeOptimized = false;
    flagsColumn0 = null;
    flagsColumn1 = null;
    flagsRow0 = null;
    flagsRow1 = null;
    flagsRowGridA = null;
    flagsRowGridB = null;
    offsetsColumn0 = null;
    offsetsColumn1 = null;
    offsetsRow0 = null;
    offsetsRow1 = null;
    offsetsRowGridA = null;
    offsetsRowGridB = null;
    tableC = null;
    tableD = null;
    layerOffsetsA = null;
    layerOffsetsB = null;
    layerGridA = null;
    layerGridB = null;
    layerGridC = null;
    layerGridD = null;
    layerBoundsA = null;
    layerBoundsB = null;
    layerBoundsGridA = null;
    layerBoundsGridB = null;
    layerIndices = null;
    vertices = null;
    tiles = null;
    normals = null;
    sprites = null;
    effects = null;
    pointsA = null;
    pointsB = null;
    actors = null;
    System.gc();
  }

  /**
   * When the tree is not optimized, an error is printed and the clip state is left unchanged.
   */
  public final void updateClipState(ClipCode clipCode) {
    if(!treeOptimized) {
      System.out.println("ERROR. Collision tree not optimized.");
      return;
    }
    collisionTree.updateClipState(clipCode);
  }

  // Returns the first offset whose flag is set for the layer, checking columns, then rows, then the single entries.
  public final int lowestOffset(int layer) {
    // Column tables are indexed [column][layer] but row grids [layer][row], so layer must be valid
    // in both orientations.
    for(int column = 0; column < columnCount; column++) {
      if(flagsColumn0[column][layer] != 0) {
        return offsetsColumn0[column][layer];
      }
    }
    for(int column = 0; column < columnCount; column++) {
      if(flagsColumn1[column][layer] != 0) {
        return offsetsColumn1[column][layer];
      }
    }
    for(int row = 0; row < rowCount; row++) {
      if(flagsRowGridA[layer][row] != 0) {
        return offsetsRowGridA[layer][row];
      }
    }
    for(int row = 0; row < rowCount; row++) {
      if(flagsRowGridB[layer][row] != 0) {
        return offsetsRowGridB[layer][row];
      }
    }
    if(flagsRow0[layer] != 0) {
      return offsetsRow0[layer];
    }
    if(flagsRow1[layer] != 0) {
      return offsetsRow1[layer];
    }
    // Reached only when no flag is set; the 0 returned looks the same to callers as a real offset
    // of 0.
    System.out.println("SUPER-ERROR! No lowest offset found for layer " + layer);
    return 0;
  }

  public int[][] flagsColumn0;
  public int[][] flagsColumn1;
  public int[] flagsRow0;
  public int[] flagsRow1;
  public int[][] flagsRowGridA;
  public int[][] flagsRowGridB;
  public int[][] offsetsColumn0;
  public int[][] offsetsColumn1;
  public int[] offsetsRow0;
  public int[] offsetsRow1;
  public int[][] offsetsRowGridA;
  public int[][] offsetsRowGridB;
  public int[] extraOffsets;

  public int[][] tableC;
  public int[][] tableD;
  public int[] layerOffsetsA;
  public int[] layerOffsetsB;
  public int[][] layerGridA;
  public int[][] layerGridB;
  public int[][] layerGridC;
  public int[][] layerGridD;
  public int[] layerBoundsA;
  public int[] layerBoundsB;
  public int[][] layerBoundsGridA;
  public int[][] layerBoundsGridB;
  public int[] layerIndices;

  public int gridWidth, rowCount, columnCount;

  public Vector3D originVector;
  public Vector3D targetVector;
  public int currentIndex = -1;
  public int[] sampleRows, scratch;
  public IndexData[] bullets;
  public int[] cacheIndices;
  /**
   * Walks count triples from start; the case is bits 8-9 of each triple's sum, since + binds
   * before >>. Example: sum 512 gives 2, so only the third value drops by 16; case 1 leaves the
   * triple as is.
   */
  public static void adjustSamples(int[] values, int start, int count) {
    for(int k = start; k < start+count*3; k += 3) {
      switch((values[k]+values[k+1]+values[k+2]>>8) & 3) {
      case 0:
        values[k] += 16;
        values[k+2] -= 16;
        break;
      case 2:
        values[k+2] -= 16;
        break;
      case 3:
        values[k] -= 24;
        break;
      }
    }
  }

  /**
   * Draws a non-negative int and returns the first index whose threshold is at least that value,
   * so thresholds must ascend, like a converted weights array. With {30, 30, 30, 10} the first
   * three indices each come up about 30% of the time. Math.abs of Integer.MIN_VALUE stays negative
   * and so picks index 0.
   */
  public static int randomIndex(int[] thresholds) {
    if(!tablesReady) {
      buildCumulative(weightsA);
      buildCumulative(weightsB);
      tablesReady = true;
    }
    int value = Math.abs(random.nextInt());
    for(int i = 0; i < thresholds.length; i++) {
      if(value <= thresholds[i]) {
        return i;
      }
    }
    System.out.println("ERROR - ska inte komma hit!");
    return 0;
  }

  // Turns the weights into cumulative thresholds scaled to the positive int range.
  private static void buildCumulative(int[] weights) {
    int running = 0;
    int[] cumulative = new int[weights.length];
    for(int i = 0; i < weights.length; i++) {
      running += weights[i];
      cumulative[i] = running;
    }
    for(int i = 0; i < weights.length; i++) {
      // Example: {30, 30, 30, 10} totals 100 and becomes about 30%, 60%, 90% and 100% of
      // Integer.MAX_VALUE; the float factor makes each threshold approximate.
      weights[i] = (int)(cumulative[i] * ((float)Integer.MAX_VALUE / running));
    }
  }

  /**
   * Rewrites four x,y pairs at quadIndex in place: it may snap half of the quad to a midpoint,
   * then rotates the corner order, then may swap x values. The 3-bit mode comes from the random
   * generator or, when useRandom is false, from the sum of the three values at seedIndex.
   */
  public static void transformQuad(int[] verts, int seedIndex, int quadIndex, boolean useRandom, boolean clamp) {
    int mode = 0;
    if(useRandom) {
      mode = random.nextInt() & 7;
    } else {
      // Example: sum 2816 gives 2816>>8 = 11, &7 = 3; 2816>>11 = 1, so 3^1 = 2; 2816>>13 = 0,
      // leaving mode 2.
      mode = (verts[seedIndex] + verts[seedIndex+1] + verts[seedIndex+2]) >> 8;
      mode &= 7;
      mode ^= ((verts[seedIndex] + verts[seedIndex+1] + verts[seedIndex+2]) >> 11) & 3;
      mode ^= ((verts[seedIndex] + verts[seedIndex+1] + verts[seedIndex+2]) >> 13) & 3;
    }
    // Midpoint between corner 0 (offsets 0-1) and corner 2 (offsets 4-5), computed before any
    // coordinate changes.
    int midX = (verts[quadIndex + 0] + verts[quadIndex + 4]) / 2;
    int midY = (verts[quadIndex + 1] + verts[quadIndex + 5]) / 2;
    if(clamp){
      // Bits 1-2 pick which two x and two y coordinates snap to the midpoint.
      switch(mode & 6) {
      case 0:
        verts[quadIndex + 4] = midX;
        verts[quadIndex + 6] = midX;
        verts[quadIndex + 1] = midY;
        verts[quadIndex + 7] = midY;
        break;
      case 2:
        verts[quadIndex + 4] = midX;
        verts[quadIndex + 6] = midX;
        verts[quadIndex + 3] = midY;
        verts[quadIndex + 5] = midY;
        break;
      case 4:
        verts[quadIndex + 0] = midX;
        verts[quadIndex + 2] = midX;
        verts[quadIndex + 3] = midY;
        verts[quadIndex + 5] = midY;
        break;
      case 6:
        verts[quadIndex + 0] = midX;
        verts[quadIndex + 2] = midX;
        verts[quadIndex + 1] = midY;
        verts[quadIndex + 7] = midY;
        break;
      }
    }
    // Case 1 moves each corner one slot forward with the last wrapping to first, case 2 swaps
    // opposite corners, case 3 moves each back one slot, and case 0 keeps the order.
    switch(mode & 3) {
    case 1:
      int lastX = verts[quadIndex + 6];
      int lastY = verts[quadIndex + 7];
      verts[quadIndex + 6] = verts[quadIndex + 4];
      verts[quadIndex + 7] = verts[quadIndex + 5];
      verts[quadIndex + 4] = verts[quadIndex + 2];
      verts[quadIndex + 5] = verts[quadIndex + 3];
      verts[quadIndex + 2] = verts[quadIndex + 0];
      verts[quadIndex + 3] = verts[quadIndex + 1];
      verts[quadIndex + 0] = lastX;
      verts[quadIndex + 1] = lastY;
      break;
    case 2:
      int swapX = verts[quadIndex + 4];
      int swapY = verts[quadIndex + 5];
      verts[quadIndex + 4] = verts[quadIndex + 0];
      verts[quadIndex + 5] = verts[quadIndex + 1];
      verts[quadIndex + 0] = swapX;
      verts[quadIndex + 1] = swapY;
      swapX = verts[quadIndex + 6];
      swapY = verts[quadIndex + 7];
      verts[quadIndex + 6] = verts[quadIndex + 2];
      verts[quadIndex + 7] = verts[quadIndex + 3];
      verts[quadIndex + 2] = swapX;
      verts[quadIndex + 3] = swapY;
      break;
    case 3:
      int firstX = verts[quadIndex + 0];
      int firstY = verts[quadIndex + 1];
      verts[quadIndex + 0] = verts[quadIndex + 2];
      verts[quadIndex + 1] = verts[quadIndex + 3];
      verts[quadIndex + 2] = verts[quadIndex + 4];
      verts[quadIndex + 3] = verts[quadIndex + 5];
      verts[quadIndex + 4] = verts[quadIndex + 6];
      verts[quadIndex + 5] = verts[quadIndex + 7];
      verts[quadIndex + 6] = firstX;
      verts[quadIndex + 7] = firstY;
      break;
    }
    // Bit 2 swaps only x values, between corners 0 and 3 and between corners 1 and 2, leaving y
    // untouched.
    if((mode & 4) != 0) {
      int swap = verts[quadIndex + 0];
      verts[quadIndex + 0] = verts[quadIndex + 6];
      verts[quadIndex + 6] = swap;
      swap = verts[quadIndex + 2];
      verts[quadIndex + 2] = verts[quadIndex + 4];
      verts[quadIndex + 4] = swap;
    }
  }

}
