/*
 * Stand-in for ARCore (com.google.ar.core), which no reachable registry serves and which needs
 * an AR device. It holds only what ArTracker calls: the device counts as supported and installed,
 * the camera pose is what a caller sets in Session.cameraPose, and there are no planes unless a
 * caller adds them to Session.planes.
 */
package com.google.ar.core;

public class Camera {
    private final Pose pose;

    Camera(Pose pose) { this.pose = pose; }

    public TrackingState getTrackingState() { return pose == null ? TrackingState.PAUSED : TrackingState.TRACKING; }
    public Pose getPose() { return pose; }
}
