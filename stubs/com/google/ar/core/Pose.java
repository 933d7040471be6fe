/*
 * Stand-in for ARCore (com.google.ar.core), which no reachable registry serves and which needs
 * an AR device. It holds only what ArTracker calls: the device counts as supported and installed,
 * the camera pose is what a caller sets in Session.cameraPose, and there are no planes unless a
 * caller adds them to Session.planes.
 */
package com.google.ar.core;

/** A translation in metres and a rotation quaternion (x, y, z, w). */
public class Pose {
    private final float[] t, q;

    public Pose(float[] translation, float[] rotation) { t = translation.clone(); q = rotation.clone(); }

    public float tx() { return t[0]; }
    public float ty() { return t[1]; }
    public float tz() { return t[2]; }

    /** Rotates a vector by the quaternion: v + 2w(u×v) + 2u×(u×v). */
    public float[] rotateVector(float[] v) {
        float x = q[0], y = q[1], z = q[2], w = q[3];
        float cx = y * v[2] - z * v[1], cy = z * v[0] - x * v[2], cz = x * v[1] - y * v[0];
        return new float[] {v[0] + 2 * (w * cx + y * cz - z * cy),
                v[1] + 2 * (w * cy + z * cx - x * cz), v[2] + 2 * (w * cz + x * cy - y * cx)};
    }
}
