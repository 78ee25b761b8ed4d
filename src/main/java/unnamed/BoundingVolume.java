/*
 * Builds and queries a tree of axis-aligned integer boxes used for collision and map-grid checks.
 * Boxes are first gathered with addVolume: a collidable node takes non-collidable boxes as
 * children, and a collidable box added to it is passed to those children, each of which keeps it
 * only if it overlaps. compactChildren must run next, because updateClipState, fillGrid and
 * collectBounds walk only the children array it builds. updateClipState writes contact flags into
 * a ClipCode, fillGrid marks 256-unit cells for one y slice, and collectBounds grows a box to
 * enclose the non-collidable boxes. clear releases both the list and the array through the whole
 * tree.
 */
package unnamed;

import java.util.Vector;

public class BoundingVolume {
    /**
     * Holds children while the tree is being built; compactChildren moves them into the array and
     * sets this to null.
     */
    private Vector volumes;
    private BoundingVolume[] children;
    public boolean collidable;
    /**
     * A flagged box sets ClipCode.collided on contact and marks its grid cells even when
     * collidable.
     */
    private boolean flagged;
    /**
     * Bounds default to the full int range, so a box made with the first constructor contains
     * every point.
     */
    public int minX = Integer.MIN_VALUE;
    public int maxX = Integer.MAX_VALUE;
    public int minY = Integer.MIN_VALUE;
    public int maxY = Integer.MAX_VALUE;
    public int minZ = Integer.MIN_VALUE;
    public int maxZ = Integer.MAX_VALUE;

    public BoundingVolume(boolean collidable) {
        this.collidable = collidable;
        this.flagged = false;
    }

    public BoundingVolume(boolean collidable, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        this.collidable = collidable;
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
        this.flagged = false;
    }

    public BoundingVolume(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, boolean flagged) {
        this.collidable = true;
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
        this.flagged = flagged;
    }

    public final void addVolume(BoundingVolume volume) {
        // Adding a collidable box to a collidable node needs existing non-collidable children to
        // hold it; after compactChildren the list is null and only the message is printed.
        if (collidable) {
            if (volume.collidable) {
                if (volumes != null) {
                    // delegate additions to sub-trees
                    for (int i = 0; i < volumes.size(); i++) {
                        ((BoundingVolume)volumes.elementAt(i)).addVolume(volume);
                    }
                    if (volumes.size() == 0) {
                        System.out.println("Error. Trying to add collidable volume when no visitable volume exists");
                        return;
                    }
                    return;
                } else {
                    System.out.println("Error. Trying to add collidable volume when the visitable volume vector not even initiated.");
                    return;
                }
            }
            if (volumes == null) {
                volumes = new Vector();
            }
            volumes.addElement(volume);
        } else {
            // Non-collidable nodes keep only boxes that overlap them, using the half-open test in
            // overlaps.
            if (!this.overlaps(volume)) {
                return;
            }
            if (volumes == null) {
                volumes = new Vector();
            }
            volumes.addElement(volume);
        }
    }

    /**
     * Converts the tree depth-first into arrays; if this runs twice, the second call finds volumes
     * null and leaves children unchanged.
     */
    public final void compactChildren() {
        if (volumes != null) {
            children = new BoundingVolume[volumes.size()];
            for (int i = 0; i < volumes.size(); i++) {
                children[i] = (BoundingVolume)volumes.elementAt(i);
                children[i].compactChildren();
            }
            volumes.removeAllElements();
            volumes.setSize(0);
            volumes = null;
        }
        System.gc();
    }

    public final void updateClipState(ClipCode code) {
        // The intersection of this box and the probe box; for example, a probe x 0..10 against
        // this x 5..20 gives left 5 and right 10.
        int left = code.minX > minX ? code.minX : minX;
        int right = code.maxX < maxX ? code.maxX : maxX;
        int back = code.minY > minY ? code.minY : minY;
        int front = code.maxY < maxY ? code.maxY : maxY;
        int bottom = code.minZ > minZ ? code.minZ : minZ;
        int top = code.maxZ < maxZ ? code.maxZ : maxZ;
        // With no overlap the method returns before visiting children, so only children of touched
        // nodes are checked.
        if (right < left || front < back || top < bottom) {
            return;
        }
        if (flagged) {
            code.collided = true;
        }
        // A corner flag is set when the intersection reaches that probe corner, i.e. the corner
        // lies inside this box; in the example above right equals code.maxX, so the max-x corners
        // can be set but the min-x ones cannot.
        if (front == code.maxY) {
            if (left == code.minX && bottom == code.minZ) {
                // The flag takes this box's collidable value, and nodes visited later (children
                // after parents, then insertion order) overwrite earlier ones.
                code.cornerFlags[0][1][0] = collidable;
            }
            if (left == code.minX && top == code.maxZ) {
                code.cornerFlags[0][1][1] = collidable;
            }
            if (right == code.maxX && bottom == code.minZ) {
                code.cornerFlags[1][1][0] = collidable;
            }
            if (right == code.maxX && top == code.maxZ) {
                code.cornerFlags[1][1][1] = collidable;
            }
        }
        if (back == code.minY) {
            if (left == code.minX && bottom == code.minZ) {
                code.cornerFlags[0][0][0] = collidable;
            }
            if (left == code.minX && top == code.maxZ) {
                code.cornerFlags[0][0][1] = collidable;
            }
            if (right == code.maxX && bottom == code.minZ) {
                code.cornerFlags[1][0][0] = collidable;
            }
            if (right == code.maxX && top == code.maxZ) {
                code.cornerFlags[1][0][1] = collidable;
            }
        }
        if (!code.coarseOnly) {
            // Face flags need the overlap to reach at least one unit above the probe's bottom and
            // to span the probe's center on the other horizontal axis.
            if (code.minY + 1 <= front) {
                if (bottom == code.minZ && left <= code.centerX && code.centerX <= right) {
                    code.faceFlags[1][0] = collidable;
                }
                if (top == code.maxZ && left <= code.centerX && code.centerX <= right) {
                    code.faceFlags[1][1] = collidable;
                }
                if (left == code.minX && bottom <= code.centerZ && code.centerZ <= top) {
                    code.faceFlags[0][0] = collidable;
                }
                if (right == code.maxX && bottom <= code.centerZ && code.centerZ <= top) {
                    code.faceFlags[0][1] = collidable;
                }
            }
            // Inner corners are tested only on the probe's bottom plane, against the smaller inner
            // rectangle clipped to this box.
            if (back == code.minY) {
                int innerLeft = code.innerMinX > left ? code.innerMinX : left;
                int innerRight = code.innerMaxX < right ? code.innerMaxX : right;
                int innerBottom = code.innerMinZ > bottom ? code.innerMinZ : bottom;
                int innerTop = code.innerMaxZ < top ? code.innerMaxZ : top;
                if (innerRight >= innerLeft && innerTop >= innerBottom) {
                    if (innerLeft == code.innerMinX && innerBottom == code.innerMinZ) {
                        code.innerCornerFlags[0][0] = collidable;
                    }
                    if (innerLeft == code.innerMinX && innerTop == code.innerMaxZ) {
                        code.innerCornerFlags[0][1] = collidable;
                    }
                    if (innerRight == code.innerMaxX && innerBottom == code.innerMinZ) {
                        code.innerCornerFlags[1][0] = collidable;
                    }
                    if (innerRight == code.innerMaxX && innerTop == code.innerMaxZ) {
                        code.innerCornerFlags[1][1] = collidable;
                    }
                }
            }
        }
        if (children == null) {
            return;
        }
        for (int i = 0; i < children.length; i++) {
            children[i].updateClipState(code);
        }
    }

    /**
     * Marks cells of a 256-unit grid for slice y; the grid must be at least gridWidth by
     * columnCount. Origin is originX on x and originZ on z. Example: origin 0, x range 300
     * to 799 fills columns 1 and 2; the partial cell 3 is left unchanged.
     */
    public final void fillGrid(ArenaTables tables, int y, boolean[][] grid) {
        // The slice test is inclusive on both ends.
        if (y < minY || maxY < y) {
            return;
        }
        int x;
        int z;
        // A collidable node with children resets the whole grid to false, and its children then
        // paint their cells over it.
        if (collidable && children != null) {
            x = 0;
            while (x < tables.gridWidth) {
                for (z = 0; z < tables.columnCount; z++) {
                    grid[x][z] = false;
                }
                x++;
            }
        } else {
            x = tables.originX > minX ? tables.originX : minX;
            z = tables.originZ > minZ ? tables.originZ : minZ;
            // maxX is inclusive, so the end is maxX plus one, clamped to the far grid edge.
            int endX = tables.originX + tables.gridWidth * 256 <= maxX ? tables.originX + tables.gridWidth * 256 : maxX + 1;
            int endZ = tables.originZ + tables.columnCount * 256 <= maxZ ? tables.originZ + tables.columnCount * 256 : maxZ + 1;
            // Integer division rounds toward zero; x is never below originX here, so the index is
            // the cell holding x.
            int firstCellX = (x - tables.originX) / 256;
            int endCellX = (endX - tables.originX) / 256;
            int firstCellZ = (z - tables.originZ) / 256;
            int endCellZ = (endZ - tables.originZ) / 256;
            if (endCellX > firstCellX && endCellZ > firstCellZ) {
                // Non-collidable regions mark cells true; collidable boxes mark them false unless
                // flagged.
                boolean mark = flagged || !collidable;
                for (int fillX = firstCellX; fillX < endCellX; fillX++) {
                    for (int fillZ = firstCellZ; fillZ < endCellZ; fillZ++) {
                        grid[fillX][fillZ] = mark;
                    }
                }
            }
        }
        if (children == null) {
            return;
        }
        for (int i = 0; i < children.length; i++) {
            children[i].fillGrid(tables, y, grid);
        }
    }

    /**
     * Only grows the given box, so starting from a box whose minimums exceed its maximums yields
     * the union of the non-collidable leaves; collidable leaves add nothing and non-collidable
     * nodes do not recurse.
     */
    public final void collectBounds(BoundingVolume bounds) {
        if (collidable && children != null && children.length != 0) {
            for (int i = 0; i < children.length; i++) {
                children[i].collectBounds(bounds);
            }
        } else if (!collidable) {
            if (minX < bounds.minX) {
                bounds.minX = minX;
            }
            if (minY < bounds.minY) {
                bounds.minY = minY;
            }
            if (minZ < bounds.minZ) {
                bounds.minZ = minZ;
            }
            if (maxX > bounds.maxX) {
                bounds.maxX = maxX;
            }
            if (maxY > bounds.maxY) {
                bounds.maxY = maxY;
            }
            if (maxZ > bounds.maxZ) {
                bounds.maxZ = maxZ;
            }
        }
    }

    /**
     * Clears both the build list and the compacted array, recursing before dropping each
     * reference.
     */
    public void clear() {
        if (volumes != null) {
            for (int i = 0; i < volumes.size(); i++) {
                ((BoundingVolume)volumes.elementAt(i)).clear();
            }
            volumes.removeAllElements();
            volumes.setSize(0);
            volumes = null;
            System.gc();
        }
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                if (children[i] != null) {
                    children[i].clear();
                    children[i] = null;
                }
            }
            children = null;
            System.gc();
        }
    }

    /**
     * Half-open on each axis: boxes x 0..10 and 10..20 do not overlap, because 10 < 10 fails and
     * 10 <= 0 fails.
     */
    private boolean overlaps(BoundingVolume other) {
        return ((minX <= other.minX && other.minX < maxX) || (other.minX <= minX && minX < other.maxX))
                && ((minY <= other.minY && other.minY < maxY) || (other.minY <= minY && minY < other.maxY))
                && ((minZ <= other.minZ && other.minZ < maxZ) || (other.minZ <= minZ && minZ < other.maxZ));
    }
}
