/*
 * A View that draws one of a set of line icons chosen by id, where id 10 is a signal gauge.
 * onDraw() fits a square design grid, 24 units wide or 110 for the gauge, centred in the view, and
 * draws through one shared Paint. Because the helpers all use that Paint, any style or colour a
 * case sets carries into later calls until it is reset. The gauge reads rssi, track and label, and
 * grade() turns rssi into a text rating.
 */
package cn.obroza.wifimeter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.View;

final class Instrument extends View {
    final int id;
    final int ink;

    /**
     * Secondary colour, used for unlit gauge ticks and arcs and for the fill behind the front
     * shape of icon 4.
     */
    int track;

    int label;

    /**
     * A value of -127 or below means there is no reading: the gauge draws empty and grade()
     * returns its no-reading label.
     */
    int rssi = -127;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    Instrument(Context context, int id, int ink) {
        super(context);
        this.id = id;
        this.ink = ink;
    }

    void line(Canvas canvas, float x1, float y1, float x2, float y2) {
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    /**
     * Draws an open arc, without the centre, with angles in degrees clockwise from the positive x
     * axis.
     */
    void arc(Canvas canvas, float centerX, float centerY, float radius, float start, float sweep) {
        canvas.drawArc(centerX - radius, centerY - radius, centerX + radius,
                centerY + radius, start, sweep, false, paint);
    }

    void box(Canvas canvas, float x1, float y1, float x2, float y2, float radius) {
        canvas.drawRoundRect(x1, y1, x2, y2, radius, radius, paint);
    }

    /**
     * Fills the circle, then restores STROKE, the style that the other shapes expect.
     */
    void dot(Canvas canvas, float x, float y, float radius) {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(x, y, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        // Example: a 48 by 96 view on the 24-unit grid gets a scale of 2 and is shifted 24 px down
        // to centre it.
        float size = id == 10 ? 110 : 24;
        float scale = Math.min(width, height) / size;
        canvas.translate((width - size * scale) / 2, (height - size * scale) / 2);
        canvas.scale(scale, scale);
        // Paint state is reset on each frame because the cases change its colour, width and style.
        paint.setColor(ink);
        paint.setStrokeWidth(1.85f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        switch (id) {
            case 0:
            case 8:
                // Ids 0 and 8 draw the same arcs and dot; id 8 only uses a heavier stroke and a
                // larger dot.
                paint.setStrokeWidth(id == 8 ? 2.6f : 1.9f);
                arc(canvas, 12, 20, 15, 230, 80);
                arc(canvas, 12, 20, 10.2f, 230, 80);
                arc(canvas, 12, 20, 5.5f, 230, 80);
                dot(canvas, 12, 20, id == 8 ? 1.65f : 1.45f);
                break;
            case 1:
                for (int i = 0; i < 3; i++) {
                    float y = 5 + i * 7;
                    dot(canvas, 3.6f, y, 1.35f);
                    line(canvas, 8, y, 21, y);
                }
                break;
            case 2:
                line(canvas, 2, 20, 22, 20);
                line(canvas, 4, 16, 4, 12);
                line(canvas, 9.4f, 16, 9.4f, 4);
                line(canvas, 14.6f, 16, 14.6f, 7);
                line(canvas, 20, 16, 20, 10);
                break;
            case 3:
                Path line = new Path();
                line.moveTo(1.5f, 13);
                line.lineTo(6, 13);
                line.lineTo(10, 4);
                line.lineTo(14, 20);
                line.lineTo(17.6f, 11);
                line.lineTo(22.5f, 11);
                canvas.drawPath(line, paint);
                break;
            case 4:
                box(canvas, 2, 4, 17, 15, 1.6f);
                line(canvas, 9, 15, 9, 19);
                line(canvas, 5.5f, 19, 12, 19);
                // The filled box in track colour hides the first outline where the two shapes
                // overlap, before the second outline is stroked on top.
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(track);
                box(canvas, 13, 8, 23, 21, 1.6f);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(ink);
                box(canvas, 14, 9, 22, 21, 1.4f);
                line(canvas, 17.5f, 18.3f, 18.5f, 18.3f);
                break;
            case 5:
                arc(canvas, 12, 12, 8, -22, 322);
                line(canvas, 20, 3, 20, 9);
                line(canvas, 20, 9, 14, 9);
                break;
            case 6:
                for (int i = 0; i < 3; i++) {
                    dot(canvas, 12, 5 + i * 7, 1.65f);
                }
                break;
            case 7:
                box(canvas, 4, 2, 20, 22, 2);
                line(canvas, 8, 8, 16, 8);
                line(canvas, 8, 12, 16, 12);
                line(canvas, 8, 16, 13, 16);
                break;
            case 9:
                line(canvas, 7, 5, 7, 19);
                line(canvas, 17, 5, 17, 19);
                break;
            case 10:
                // rssi values from -95 to -35 map linearly onto 0..1, with clamping; for example,
                // -65 gives 0.5.
                float ratio = rssi <= -127 ? 0 : Math.max(0, Math.min(1,
                        (rssi + 95) / 60f));
                paint.setStrokeWidth(2.6f);
                // 41 ticks span 260 degrees starting at 140, so tick t sits at 140 + 6.5t degrees,
                // and every fifth tick is longer. A ratio of 0.5 gives round(20.5) = 21, which
                // lights ticks 0 to 20.
                for (int t = 0; t <= 40; t++) {
                    float a = 140 + t * 260f / 40;
                    double r = Math.toRadians(a);
                    float cos = (float) Math.cos(r), sin = (float) Math.sin(r);
                    paint.setColor(t < Math.round(41 * ratio) ? ink : track);
                    canvas.drawLine(55 + 44 * cos, 56 + 44 * sin,
                            55 + (t % 5 == 0 ? 52 : 49) * cos,
                            56 + (t % 5 == 0 ? 52 : 49) * sin, paint);
                }
                // The arcs and dot are drawn in ink for any rssi above -95, and in track colour
                // otherwise.
                paint.setColor(ratio > 0 ? ink : track);
                paint.setStrokeWidth(3.7f);
                for (int i = 0; i < 3; i++) arc(canvas, 55, 56, 12 + i * 8, 229, 82);
                dot(canvas, 55, 56, 2.7f);
                // Text needs FILL. The text size, alignment and typeface are set only here and
                // stay on the Paint afterwards.
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(13);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setColor(label);
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                canvas.drawText(grade(rssi), 55, 78, paint);
                break;
            case 11:
                arc(canvas, 12, 13, 9.4f, 147, 246);
                line(canvas, 12, 13, 17.1f, 8.2f);
                dot(canvas, 12, 13, 1.55f);
                line(canvas, 6, 18.1f, 18, 18.1f);
                break;
            case 12:
                arc(canvas, 12, 12, 9, 207, 318);
                line(canvas, 2.5f, 3, 2.5f, 9);
                line(canvas, 2.5f, 9, 8.5f, 9);
                line(canvas, 12, 7, 12, 12);
                line(canvas, 12, 12, 15.6f, 14.4f);
                break;
            case 13:
                paint.setStrokeWidth(3.2f);
                for (int i = 0; i < 4; i++) {
                    float x = 4.5f + i * 5;
                    line(canvas, x, 19, x, 16 - i * 4);
                }
                break;
            case 14:
                box(canvas, 3, 3, 21, 21, 1.6f);
                line(canvas, 11, 3.3f, 11, 10);
                line(canvas, 3, 13.5f, 8, 13.5f);
                line(canvas, 14.2f, 13.5f, 21, 13.5f);
                line(canvas, 15.5f, 13.5f, 15.5f, 17);
                dot(canvas, 16, 8, 1.55f);
        }
    }

    /**
     * Values are checked from the strongest band down at -55, -67 and -75. For example, -70 fails
     * -67 but passes -75, so it gets the third label.
     */
    static String grade(int value) {
        return value <= -127 ? "无读数" : value >= -55 ? "极佳" : value
                >= -67 ? "良好" : value >= -75 ? "一般" : "较弱";
    }
}
