/*
 * Stand-in for ARCore (com.google.ar.core), which no reachable registry serves and which needs
 * an AR device. It holds only what ArTracker calls: the device counts as supported and installed,
 * the camera pose is what a caller sets in Session.cameraPose, and there are no planes unless a
 * caller adds them to Session.planes.
 */
package com.google.ar.core;

public class Plane {
    public enum Type { HORIZONTAL_UPWARD_FACING, HORIZONTAL_DOWNWARD_FACING, VERTICAL }

    private final Type type;
    private final Pose center;
    private final float extentX;

    public Plane(Type type, Pose center, float extentX) { this.type = type; this.center = center; this.extentX = extentX; }

    public Type getType() { return type; }
    public TrackingState getTrackingState() { return TrackingState.TRACKING; }
    public Pose getCenterPose() { return center; }
    public float getExtentX() { return extentX; }
}
