package com.mascotcapsule.micro3d.v3;

/**
 * Stand-in for MascotCapsule Micro3D's Vector3D, which no registry serves: a plain integer
 * vector with only the fields and constructors that this game calls.
 */
public class Vector3D {
    public int x, y, z;

    public Vector3D() {
    }

    public Vector3D(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
