/*
 * Keeps one survey floor: its size, background-image flags, wall values, an outline and a list of
 * signal readings, each with an estimated flag and a timestamp. encode() writes a sheet as a JSON
 * string, and read() rebuilds it from SharedPreferences under key(), returning null for any
 * malformed id, date or field. load() decodes a chosen PDF or image into a size-bounded Bitmap,
 * and cache() stores it as a PNG at the path that file() builds from id and fileDate.
 */
package cn.obroza.wifimeter;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.PointF;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FloorSheet {
    static final int LIMIT = 800;
    String id = UUID.randomUUID().toString();
    String name = "矩形房间", net = "", fileDate;
    float w = 6, h = 4;
    boolean image, scaled = true, field, trace, close;
    int method;
    float[] walls = new float[0];
    /**
     * pts, estimated and times are parallel lists in which index i of each describes the same
     * reading; add() and undo() keep them the same length.
     */
    final ArrayList<HeatMapView.Point> pts = new ArrayList<>();
    final ArrayList<PointF> contour = new ArrayList<>();
    final ArrayList<Boolean> estimated = new ArrayList<>();
    final ArrayList<Long> times = new ArrayList<>();
    long born;

    FloorSheet() { born = System.currentTimeMillis(); fileDate = stamp(born); }
    static FloorSheet freeMap() { FloorSheet sheet = new FloorSheet(); sheet.field = true; sheet.name = "自由走测";
        return sheet; }

    void add(float x, float y, int db, boolean est) { pts.add(new HeatMapView.Point(x, y, db));
        estimated.add(est); times.add(System.currentTimeMillis()); }
    /**
     * Removes the newest reading from all three lists, and does nothing on an empty sheet. When
     * the last remaining reading goes, net is reset to empty.
     */
    void undo() { int index = pts.size() - 1; if (index < 0) return; pts.remove(index);
        estimated.remove(index); times.remove(index); if (index == 0) net = ""; }

    String key() { return "floor." + id; }
    /**
     * Each reading is written as [x, y, dbm, estimated, time] and each outline point as [x, y];
     * read() expects exactly these positions.
     */
    String encode() { try { JSONObject object = new JSONObject().put("name", name).put("born", born)
        .put("fileDate", fileDate).put("w", w).put("h", h).put("image", image).put("scaled", scaled)
        .put("net", net).put("trace", trace).put("close", close);
        JSONArray points = new JSONArray(), outline = new JSONArray(), wallValues = new JSONArray();
        for (float wall : walls) wallValues.put(wall);
        object.put("field", field).put("method", method).put("walls", wallValues);
        for (int i = 0; i < pts.size(); i++) { HeatMapView.Point point = pts.get(i);
            points.put(new JSONArray().put(point.x).put(point.y).put(point.dbm)
                .put(estimated.get(i)).put(times.get(i))); }
        for (PointF point : contour) outline.put(new JSONArray().put(point.x).put(point.y));
        return object.put("pts", points).put("contour", outline).toString();
    } catch (JSONException error) { throw new IllegalStateException(error); } }

    static FloorSheet read(SharedPreferences preferences, String id) {
        // Only 36-character strings of lowercase hex digits and hyphens are accepted, so the key
        // and the file name built from the id contain no other characters.
        if (id == null || !id.matches("[a-f0-9-]{36}")) return null;
        // A missing entry yields "", which JSONObject rejects, so an absent sheet also returns
        // null.
        try { JSONObject object = new JSONObject(preferences.getString("floor." + id, ""));
            FloorSheet sheet = new FloorSheet();
            // The default argument of optString is evaluated first, so "born" is always required,
            // even when fileDate is stored.
            sheet.id = id; sheet.fileDate = object.optString("fileDate", stamp(sheet.born = object.getLong("born")));
            // fileDate becomes part of the file name, so anything other than 4, 2 and 2 digits
            // joined by hyphens invalidates the sheet.
            if (!sheet.fileDate.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) return null;
            sheet.name = object.getString("name"); sheet.w = (float) object.getDouble("w");
            sheet.h = (float) object.getDouble("h"); sheet.field = object.optBoolean("field");
            sheet.method = object.optInt("method");
                JSONArray walls = object.optJSONArray("walls");
                // Values come in groups of four, with at most 1024 values in all. An array of any
                // other size is ignored and the sheet keeps no walls.
                if (walls != null && walls.length() % 4 == 0 && walls.length() <= 1024) {
                    sheet.walls = new float[walls.length()];
                    for (int i = 0; i < walls.length(); i++) sheet.walls[i] = (float) walls.getDouble(i);
                }
            sheet.net = object.getString("net");
            sheet.image = object.getBoolean("image"); sheet.scaled = object.getBoolean("scaled");
            sheet.close = object.getBoolean("close"); sheet.trace = object.getBoolean("trace");
            JSONArray points = object.getJSONArray("pts"), outline = object.getJSONArray("contour");
            // add() stamps the current time, so the stored timestamp replaces it right afterwards.
            for (int i = 0; i < points.length(); i++) { JSONArray item = points.getJSONArray(i); sheet.add(
                (float) item.getDouble(0), (float) item.getDouble(1), item.getInt(2), item.getBoolean(3));
                sheet.times.set(i, item.getLong(4)); } for (int i = 0; i < outline.length(); i++) {
                JSONArray item = outline.getJSONArray(i); sheet.contour.add(new PointF(
                    (float) item.getDouble(0), (float) item.getDouble(1))); }
            return sheet;
        } catch (JSONException error) { return null; }
    }

    /**
     * Locale.US keeps the digits ASCII so that the result passes read()'s pattern; the date uses
     * the default time zone.
     */
    private static String stamp(long time) { return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(time)); }
    File file(Context context) { return new File(context.getFilesDir(), id + "_" + fileDate + ".png"); }

    // A PDF's first page is rendered with its longer side at 2304 px; other images are only scaled down to that size.
    static Bitmap load(Context context, Uri uri) throws IOException { ContentResolver resolver = context.getContentResolver();
        if ("application/pdf".equals(resolver.getType(uri))) try (ParcelFileDescriptor file =
            resolver.openFileDescriptor(uri, "r")) { if (file == null) throw new IOException();
            try (PdfRenderer renderer = new PdfRenderer(file); PdfRenderer.Page page = renderer.openPage(0)) {
            int width = page.getWidth(), height = page.getHeight(); check(width, height);
            // Example: a 612 by 792 page gives a scale of 2304/792 ≈ 2.909, which produces a 1780
            // by 2304 bitmap.
            double scale = 2304.0 / Math.max(width, height); Bitmap result = Bitmap.createBitmap(
                (int) Math.round(width * scale), (int) Math.round(height * scale), Bitmap.Config.ARGB_8888);
            // A new bitmap starts transparent, so filling it with white first gives pages a white
            // background.
            result.eraseColor(Color.WHITE); page.render(result, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY); return result; } }
        return ImageDecoder.decodeBitmap(ImageDecoder.createSource(resolver, uri), (decoder, info, source) -> {
            int width = info.getSize().getWidth(), height = info.getSize().getHeight(); check(width, height);
            // min(1, ...) never enlarges an image: 4000 by 3000 scales by 0.576 to 2304 by 1728,
            // while 1200 by 900 stays as it is.
            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE); double scale = Math.min(1,
                2304.0 / Math.max(width, height)); decoder.setTargetSize((int) Math.round(width * scale),
                (int) Math.round(height * scale)); }); }
    /**
     * Each side must be at least 8, and the long side at most 16 times the short one, so 8 by 128
     * passes and 8 by 129 fails. 16L makes the product a long, so it cannot overflow.
     */
    static void check(int width, int height) { if (width < 8 || height < 8 || Math.max(width, height)
        > Math.min(width, height) * 16L) throw new IllegalArgumentException(); }
    /**
     * The PNG is written through AtomicFile. If compress() returns false or any exception occurs,
     * failWrite discards the partial write and the error is rethrown.
     */
    void cache(Context context, Bitmap bitmap) throws IOException { AtomicFile file = new AtomicFile(file(context));
        FileOutputStream stream = file.startWrite(); try { if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream))
            throw new IOException(); file.finishWrite(stream); } catch (IOException | RuntimeException error) {
            file.failWrite(stream); throw error; } }
    /**
     * Returns the SHA-256 of the UTF-8 bytes of id followed by network, as 44 Base64 characters
     * with no line breaks.
     */
    String fingerprint(String network) { try { return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest((id + network)
        .getBytes(java.nio.charset.StandardCharsets.UTF_8)), Base64.NO_WRAP); }
        catch (Exception error) { throw new IllegalStateException(error); } }
}
