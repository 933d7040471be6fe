/*
 * Accumulates walked points and, after every addition, rescales all of them into the floor sheet's
 * 0..1 coordinates and rebuilds its contour. add relies on floor.pts holding one entry per path
 * point at the same index; it replaces each entry's position while keeping its dbm. canClose
 * judges whether the walk forms a loop large enough to finish.
 */
package cn.obroza.wifimeter;

import android.graphics.PointF;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/** Collects perimeter points walked by the user and derives a simplified floor contour. */
final class Perimeter {
    private final List<PointF> path = new ArrayList<>();

    /**
     * A loop needs at least 6 points, an enclosed area of at least 1 square unit, and an end
     * within 1.5 units of the start.
     */
    boolean canClose() {
        if (path.size() < 6) return false;
        PointF first = path.get(0), last = path.get(path.size() - 1);
        // Sums cross products of consecutive points taken relative to the first one, giving twice
        // the signed polygon area.
        double area2 = 0;
        for (int i = 1; i < path.size(); i++) {
            PointF a = path.get(i - 1), b = path.get(i);
            area2 += (a.x - first.x) * (b.y - first.y) - (a.y - first.y) * (b.x - first.x);
        }
        return Math.abs(area2) >= 2 && Math.hypot(first.x - last.x, first.y - last.y) <= 1.5f;
    }

    void add(FloorSheet floor, float x, float y, int level) {
        path.add(new PointF(x, y));
        // Adds an entry so the index-wise update below has a slot for the new point; its position
        // is overwritten there.
        floor.add(0.5f, 0.5f, level, true);
        // Bounds start at zero, so the origin always lies inside the box.
        float minX = 0, minY = 0, maxX = 0, maxY = 0;
        for (PointF p : path) {
            minX = Math.min(minX, p.x); minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x); maxY = Math.max(maxY, p.y);
        }
        // Pads the box by 1.6 units and never lets a side drop below 5.
        floor.w = Math.max(5, maxX - minX + 1.6f);
        floor.h = Math.max(5, maxY - minY + 1.6f);
        // Centres the box: for x from 0 to 2, w is 5 and ox is -1.5, so 0 maps to 0.3 and 2 to
        // 0.7.
        float ox = (minX + maxX - floor.w) / 2f, oy = (minY + maxY - floor.h) / 2f;
        for (int i = 0; i < path.size(); i++) {
            PointF p = path.get(i);
            floor.pts.set(i, new HeatMapView.Point(
                    (p.x - ox) / floor.w, (p.y - oy) / floor.h, floor.pts.get(i).dbm));
        }
        floor.contour.clear();
        simplify(floor);
    }

    /** Ramer-Douglas-Peucker simplification of the path into the floor contour. */
    private void simplify(FloorSheet floor) {
        // Only runs after add has appended a point, so last is never negative.
        BitSet keep = new BitSet();
        ArrayDeque<int[]> stack = new ArrayDeque<>();
        int last = path.size() - 1;
        keep.set(0);
        keep.set(last);
        stack.push(new int[]{0, last});
        while (!stack.isEmpty()) {
            int[] range = stack.pop();
            PointF a = path.get(range[0]), b = path.get(range[1]);
            double dx = b.x - a.x, dy = b.y - a.y;
            // For a closed walk the endpoints nearly coincide; the floor avoids dividing by zero,
            // and t then clamps so distances are taken to the start point.
            double length2 = Math.max(1e-9, dx * dx + dy * dy);
            int farthest = -1;
            // Tolerance is in raw walked units, not normalized ones; only points farther than 0.36
            // split a segment.
            double distance = 0.36;
            for (int i = range[0] + 1; i < range[1]; i++) {
                PointF p = path.get(i);
                double t = Math.max(0, Math.min(1, ((p.x - a.x) * dx + (p.y - a.y) * dy) / length2));
                double d = Math.hypot(p.x - a.x - t * dx, p.y - a.y - t * dy);
                if (d > distance) { farthest = i; distance = d; }
            }
            if (farthest >= 0) {
                keep.set(farthest);
                stack.push(new int[]{range[0], farthest});
                stack.push(new int[]{farthest, range[1]});
            }
        }
        // Kept indexes come out in ascending order, so the contour follows the walk's order.
        for (int i = keep.nextSetBit(0); i >= 0; i = keep.nextSetBit(i + 1)) {
            HeatMapView.Point p = floor.pts.get(i);
            floor.contour.add(new PointF(p.x, p.y));
        }
    }
}
