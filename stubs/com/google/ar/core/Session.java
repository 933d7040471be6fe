/*
 * Stand-in for ARCore (com.google.ar.core), which no reachable registry serves and which needs
 * an AR device. It holds only what ArTracker calls: the device counts as supported and installed,
 * the camera pose is what a caller sets in Session.cameraPose, and there are no planes unless a
 * caller adds them to Session.planes.
 */
package com.google.ar.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Session {
    /** The camera pose the next update reports; null reads as lost tracking. */
    public static volatile Pose cameraPose = new Pose(new float[3], new float[] {0, 0, 0, 1});
    /** Planes reported while plane finding is on. */
    public static final List<Plane> planes = new ArrayList<>();

    private Config config;
    private boolean resumed;

    public Session(Context context) { }

    public void configure(Config config) { this.config = config; }

    public void resume() { resumed = true; }

    public void pause() { resumed = false; }

    public void close() { resumed = false; }

    public Frame update() {
        if (!resumed) throw new IllegalStateException("Session is not resumed");
        return new Frame(cameraPose);
    }

    @SuppressWarnings("unchecked")
    public <T> Collection<T> getAllTrackables(Class<T> type) {
        boolean find = config != null && config.planeFinding != Config.PlaneFindingMode.DISABLED;
        return type == Plane.class && find ? (Collection<T>) new ArrayList<>(planes) : new ArrayList<>();
    }
}
