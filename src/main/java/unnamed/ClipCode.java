/*
 * Describes a probe box around a position and reduces the contact flags that
 * BoundingVolume.updateClipState writes into one bit code. setInnerExtents switches on fine mode,
 * which allocates face and inner-corner flags. setCenter must run before each round of
 * updateClipState calls, because it resets all flags and recomputes the box. getCode then combines
 * the flags into a direction vote and caches the result until the next setCenter.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Vector3D;

public final class ClipCode {
    /**
     * Stays true until setInnerExtents; while true, faceFlags and innerCornerFlags are null and
     * never touched.
     */
    public boolean coarseOnly = true;
    /**
     * Indexed [x][y][z], where 0 is the minimum side and 1 the maximum side of that axis.
     */
    public boolean[][][] cornerFlags;
    public boolean[][] faceFlags;
    public boolean[][] innerCornerFlags;
    public boolean innerHit;
    public boolean collided;
    private int dirX, dirY, dirZ;
    private int code;
    private boolean codeCached;
    private int halfX, halfY, halfZ;
    public int centerX, centerZ;
    public int minX, maxX;
    public int minY, maxY;
    public int minZ, maxZ;
    private int innerHalfX, innerHalfZ;
    public int innerMinX, innerMaxX;
    public int innerMinZ, innerMaxZ;

    /**
     * The box spans position plus or minus these half sizes; halfX 100 at x 500 gives 400 to 600.
     */
    public ClipCode(int halfX, int halfY, int halfZ) {
        this.halfX = halfX;
        this.halfY = halfY;
        this.halfZ = halfZ;
        this.cornerFlags = new boolean[2][2][2];
    }

    public final void setInnerExtents(int halfX, int halfZ) {
        this.innerHalfX = halfX;
        this.innerHalfZ = halfZ;
        this.faceFlags = new boolean[2][2];
        this.innerCornerFlags = new boolean[2][2];
        this.coarseOnly = false;
    }

    public final void setCenter(Vector3D position) {
        // Dropping the cache makes the next getCode recompute from the fresh flags.
        this.codeCached = false;
        cornerFlags[0][0][0] = false;
        cornerFlags[0][0][1] = false;
        cornerFlags[0][1][0] = false;
        cornerFlags[0][1][1] = false;
        cornerFlags[1][0][0] = false;
        cornerFlags[1][0][1] = false;
        cornerFlags[1][1][0] = false;
        cornerFlags[1][1][1] = false;
        this.innerHit = false;
        this.collided = false;
        this.minX = position.x - this.halfX;
        this.maxX = position.x + this.halfX;
        this.minY = position.y - this.halfY;
        this.maxY = position.y + this.halfY;
        this.minZ = position.z - this.halfZ;
        this.maxZ = position.z + this.halfZ;
        if (coarseOnly) {
            return;
        }
        this.centerX = position.x;
        this.centerZ = position.z;
        this.faceFlags[0][0] = false;
        this.faceFlags[0][1] = false;
        this.faceFlags[1][0] = false;
        this.faceFlags[1][1] = false;
        this.innerCornerFlags[0][0] = false;
        this.innerCornerFlags[0][1] = false;
        this.innerCornerFlags[1][0] = false;
        this.innerCornerFlags[1][1] = false;
        this.innerMinX = position.x - this.innerHalfX;
        this.innerMaxX = position.x + this.innerHalfX;
        this.innerMinZ = position.z - this.innerHalfZ;
        this.innerMaxZ = position.z + this.innerHalfZ;
    }

    // Bits: 1/2 x direction, 4/8 y direction, 16/32 z direction, 64 inner contact,
    // 128 fully enclosed, 256 touched a flagged volume.
    public final int getCode() {
        if (codeCached) {
            return code;
        } else if (!(cornerFlags[0][0][0] || cornerFlags[0][0][1] || cornerFlags[0][1][0] || cornerFlags[0][1][1]
                || cornerFlags[1][0][0] || cornerFlags[1][0][1] || cornerFlags[1][1][0] 
                || cornerFlags[1][1][1])) {
            this.code = 0;
            if (collided) {
                this.code += 256;
            }
            codeCached = true;
            return this.code;
        } else if (cornerFlags[0][0][0] && cornerFlags[0][0][1] && cornerFlags[0][1][0] 
                && cornerFlags[0][1][1] && cornerFlags[1][0][0] && cornerFlags[1][0][1] 
                && cornerFlags[1][1][0] && cornerFlags[1][1][1]) {
            // All eight corners in contact gives 128, plus 64 in fine mode and 256 if collided; no
            // direction bits are set, so fine mode with a collision gives 448.
            this.code = 128 + (coarseOnly ? 0 : 0x40);
            if (collided) {
                this.code += 256;
            }
            codeCached = true;
            return this.code;
        } else {
            // Each contacted corner votes minus or plus one on each axis by its side, and the sign
            // of each sum picks that axis's bit; only corners [1][1][0] and [1][1][1] give dirX 2,
            // dirY 2, dirZ 0, so code 2 + 8 = 10.
            this.dirX = 0;
            this.dirY = 0;
            this.dirZ = 0;

            if (cornerFlags[0][1][0]) {
                dirX--;
                dirY++;
                dirZ--;
            }
            if (cornerFlags[0][1][1]) {
                dirX--;
                dirY++;
                dirZ++;
            }
            if (cornerFlags[1][1][0]) {
                dirX++;
                dirY++;
                dirZ--;
            }
            if (cornerFlags[1][1][1]) {
                dirX++;
                dirY++;
                dirZ++;
            }
            if (cornerFlags[0][0][0]) {
                dirX--;
                dirY--;
                dirZ--;
            }
            if (cornerFlags[0][0][1]) {
                dirX--;
                dirY--;
                dirZ++;
            }
            if (cornerFlags[1][0][0]) {
                dirX++;
                dirY--;
                dirZ--;
            }
            if (cornerFlags[1][0][1]) {
                dirX++;
                dirY--;
                dirZ++;
            }
            // faceFlags[0][*] add to the x vote and faceFlags[1][*] to the z vote; innerCornerFlags
            // only set the inner-contact bit.
            if (!coarseOnly) {
                if (faceFlags[0][0]) {
                    dirX--;
                }
                if (faceFlags[0][1]) {
                    dirX++;
                }
                if (faceFlags[1][0]) {
                    dirZ--;
                }
                if (faceFlags[1][1]) {
                    dirZ++;
                }
                // In coarse mode innerHit keeps the false value set by setCenter.
                this.innerHit = innerCornerFlags[0][0] || innerCornerFlags[0][1] || innerCornerFlags[1][0] || innerCornerFlags[1][1];
            }
            this.code = 0;
            if (dirX < 0) {
                code += 1;

            } else if (dirX > 0) {
                code += 2;

            }
            if (dirY < 0) {
                code += 4;

            } else if (dirY > 0) {
                code += 8;

            }
            if (dirZ < 0) {
                code += 16;

            } else if (dirZ > 0) {
                code += 32;

            }
            if (innerHit) {
                code += 64;
            }
            if (collided) {
                code += 256;
            }
            codeCached = true;
            return code;
        }
    }
}
