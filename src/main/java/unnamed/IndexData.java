/*
 * Holds an int array with its used count, plus shared static state.
 */
package unnamed;

public final class IndexData {
    public static int lastIndex = -1;
    public static int[] sharedBuffer;
    public int[] values;
    public int count;
}
