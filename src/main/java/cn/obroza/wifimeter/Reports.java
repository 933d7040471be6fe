/*
 * Builds local Wi-Fi check reports from titled groups of text lines, lets the user pick groups,
 * address hiding and a format in dialogs, and writes the result as an HTML page or a paginated A4
 * PDF into a private folder; the same class serves those files read-only to other apps as a
 * content provider. Control runs from show through generate on one background thread into
 * writeHtml or writePdf, then into the actions dialog, which opens, shares, exports or deletes a
 * file. Export is split across a picker round trip: actions stores the file name in shared
 * preferences and result, which must receive the picker's result with the SAVE request code, reads
 * and clears it. The NAME pattern is the common gate: history, result and resolve only accept
 * names in the form generate produces.
 */
package cn.obroza.wifimeter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Reports extends ContentProvider {

    /**
     * Matches exactly the names generate builds: the prefix, a six-digit HHmmss time, the first
     * eight lowercase hex characters of a random UUID, a yyyy-MM-dd date and an html or pdf
     * extension; no slash or dot sequence can appear before the extension, so a matching name
     * always stays inside the report folder.
     */
    private static final Pattern NAME = Pattern.compile("高明WiFi检测报告_[0-9]{6}_[a-f0-9]{8}_[0-9]{4}-[0-9]{2}-[0-9]{2}\\.(?:html|pdf)");
    private static final String PREFIX = "高明WiFi检测报告_", AUTH = "cn.obroza.wifimeter.reports";
    /**
     * Request code for the save picker; result ignores any other code.
     */
    private static final int SAVE = 0x4752;
    /**
     * Six hex pairs joined by colons or hyphens; the lookarounds stop a match inside a longer hex
     * run, so a MAC embedded in a longer hex string is left alone.
     */
    private static final Pattern MAC = Pattern.compile("(?i)(?<![a-f0-9])(?:[a-f0-9]{2}[:-]){5}[a-f0-9]{2}(?![a-f0-9])");
    /**
     * Octet values are not range-checked: any four dot-separated groups of one to three digits
     * match, including version-like strings.
     */
    private static final Pattern IPV4 = Pattern.compile("(?<![0-9])(?:[0-9]{1,3}\\.){3}[0-9]{1,3}(?![0-9])");
    /**
     * The lookahead demands at least two colons in the run, so a time like 12:30 is never a
     * candidate; an optional dotted IPv4 tail and a %zone suffix are allowed, and protect decides
     * whether a candidate is hidden.
     */
    private static final Pattern IPV6 = Pattern.compile(
            "(?i)(?<![a-f0-9:])(?=[a-f0-9:]*:[a-f0-9:]*:)" +
                    "[a-f0-9:]*:[a-f0-9:]+(?:\\.[0-9]{1,3}){0,3}(?:%[a-z0-9_.-]+)?(?![a-f0-9:])");
    /**
     * One static worker shared by generate and result, so report writes and exports run off the UI
     * thread one at a time in submission order.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    private static File folder(Context context) {
        // generate, history, result and resolve all read and write this single folder under the
        // app's private files directory.
        return new File(context.getFilesDir(), "wifi-reports");
    }

    private static String date(String pattern, Date value) {
        // A fresh formatter per call because SimpleDateFormat is not thread-safe and this runs on
        // both the UI and worker threads; Locale.ROOT keeps Latin digits so generated names still
        // match NAME.
        return new SimpleDateFormat(pattern, Locale.ROOT).format(value);
    }

    private static String mime(File file) {
        // Type is decided by extension alone; NAME only admits html and pdf, so everything else
        // that reaches here is HTML.
        return file.getName().endsWith(".pdf") ? "application/pdf" : "text/html";
    }

    private static Uri uri(File file) {
        // The path is the bare file name as a single segment, which is exactly what resolve
        // expects to find.
        return new Uri.Builder().scheme("content").authority(AUTH)
                .appendPath(file.getName()).build();
    }

    private static boolean alive(Activity activity) {
        // UI work posted back from the worker checks this, since the activity may have closed
        // while a report was being written.
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    private static int dp(Activity activity, int value) {
        // Converts dp to pixels with rounding, e.g. density 2.75 × 22 = 60.5, plus 0.5 gives 61.
        return (int) (activity.getResources().getDisplayMetrics().density * value + 0.5f);
    }

    private static void toast(Activity activity, String text) {
        if (alive(activity)) Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    static void show(Activity activity, LinkedHashMap<String, List<String>> source) {
        // Entries with a null title or null list are dropped, and each list is copied so later
        // changes to source do not alter the report; generate relies on the values being non-null.
        LinkedHashMap<String, List<String>> sections = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : source.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                sections.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
        }

        ScrollView scroll = new ScrollView(activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(activity, 22), dp(activity, 9), dp(activity, 22), dp(activity, 6));
        scroll.addView(layout);

        TextView intro = new TextView(activity);
        intro.setText("选择本次报告收录的检测结果。");
        layout.addView(intro);

        // Keyed by title in the same order as sections, so the selected map keeps the on-screen
        // order.
        LinkedHashMap<String, CheckBox> choices = new LinkedHashMap<>();
        for (String title : sections.keySet()) {
            CheckBox box = new CheckBox(activity);
            box.setText(title);
            box.setChecked(true);
            layout.addView(box);
            choices.put(title, box);
        }

        // Checked by default; its state becomes the hide flag passed to generate.
        CheckBox privacy = new CheckBox(activity);
        privacy.setText("隐藏 IP 与 MAC 地址");
        privacy.setChecked(true);
        layout.addView(privacy);

        TextView note = new TextView(activity);
        note.setText("报告保存在本机。网络名称和设备名称仍会显示，分享前请核对所选内容。");
        note.setTextSize(13);
        layout.addView(note);

        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("生成检测报告")
                .setView(scroll).setNeutralButton("历史报告",
                        (button, which) -> history(activity))
                .setNegativeButton("取消", null).setPositiveButton("选择格式", null).create();
        // The positive button keeps the dialog open so an empty selection can be rejected.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(button -> {
                    // Values are the copied lists from sections; null lines inside them are kept
                    // here and filtered out in generate.
                    LinkedHashMap<String, List<String>> selected = new LinkedHashMap<>();
                    for (Map.Entry<String, CheckBox> entry : choices.entrySet()) {
                        if (entry.getValue().isChecked()) {
                            selected.put(entry.getKey(), sections.get(entry.getKey()));
                        }
                    }
                    // Returning without dismissing leaves the selection dialog open for another
                    // try.
                    if (selected.isEmpty()) {
                        toast(activity, "请至少选择一项内容");
                        return;
                    }
                    // Read once at click time, so later toggling while the format dialog is up
                    // does not change this report.
                    boolean hide = privacy.isChecked();
                    new AlertDialog.Builder(activity).setTitle("报告格式")
                            .setItems(new String[]{"PDF 文档 · A4 分页", "HTML 网页 · 自适应排版"},
                                    (formatDialog, format) -> {
                                        // The selection dialog closes only after a format is
                                        // chosen; backing out of the format list returns to it.
                                        // Item 0 is PDF, item 1 HTML.
                                        dialog.dismiss();
                                        generate(activity, selected, hide, format == 0);
                                    })
                            .setNegativeButton("返回", null).show();
                }));
        dialog.show();
    }

    private static String protect(String text) {
        // IPv6 candidates go first with appendReplacement so an address with a dotted tail is
        // replaced whole, before the IPv4 pass could hide only its tail and leave the hex prefix;
        // MAC and IPv4 replacement then run on the result.
        Matcher matcher = IPV6.matcher(text);
        StringBuffer sanitized = new StringBuffer();
        while (matcher.find()) {
            String value = matcher.group();
            int scope = value.indexOf('%');
            String address = scope < 0 ? value : value.substring(0, scope);
            // Candidates that do not parse are only hidden when they still look like an IPv6 address.
            boolean hidden = true;
            // Example: a clock time such as 10:20:30 is a candidate; if getByName rejects it, it
            // has two colons and no "::", so it is put back unchanged. A colon-separated MAC is
            // also a candidate and, if rejected here with five colons, is left for the MAC pass.
            try {
                InetAddress.getByName(address);
            } catch (UnknownHostException ignored) {
                int colons = 0;
                for (int i = 0; i < address.length(); i++) {
                    if (address.charAt(i) == ':') ++colons;
                }
                hidden = address.contains("::") || colons >= 7;
            }
            // quoteReplacement makes any $ or backslash in the kept text literal rather than a
            // group reference.
            matcher.appendReplacement(sanitized,
                    Matcher.quoteReplacement(hidden ? "〔IP 已隐藏〕" : value));
        }
        // Copies the text after the last candidate, without which the tail of the line would be
        // lost.
        matcher.appendTail(sanitized);
        return IPV4.matcher(MAC.matcher(sanitized.toString()).replaceAll("〔MAC 已隐藏〕"))
                .replaceAll("〔IP 已隐藏〕");
    }

    /**
     * Runs the write on the IO worker; the starting toast is shown first on the calling UI thread.
     */
    private static void generate(Activity activity,
                                 LinkedHashMap<String, List<String>> source,
                                 boolean hide, boolean pdf) {
        toast(activity, "正在生成报告…");
        IO.execute(() -> {
            File temp = null;
            try {
                File root = folder(activity);
                // A folder that cannot be created surfaces as the generic failure toast below.
                if (!root.isDirectory() && !root.mkdirs()) throw new IOException();
                Date now = new Date();
                // E.g. at 14:05:09 this gives prefix + "140509_" + eight hex chars + "_" + the
                // date + ".pdf"; the UUID fragment keeps two reports made in the same second
                // apart.
                File destination = new File(root, PREFIX + date("HHmmss", now) + "_" +
                        UUID.randomUUID().toString().substring(0, 8) + "_" +
                        date("yyyy-MM-dd", now) + (pdf ? ".pdf" : ".html"));
                // Titles are protected too; if two titles become equal after protection, the later
                // section replaces the earlier under the same key.
                LinkedHashMap<String, List<String>> sections = new LinkedHashMap<>();
                for (Map.Entry<String, List<String>> entry : source.entrySet()) {
                    ArrayList<String> lines = new ArrayList<>();
                    for (String line : entry.getValue()) {
                        if (line != null) lines.add(hide ? protect(line) : line);
                    }
                    // A section whose lines were all null or absent gets one placeholder line, so
                    // a heading never appears alone.
                    if (lines.isEmpty()) lines.add("本次未取得数据");
                    sections.put(hide ? protect(entry.getKey()) : entry.getKey(), lines);
                }
                // Write to a temporary file first so a failed write never leaves a partial report.
                temp = File.createTempFile(".draft-", ".tmp", root);
                // The stream is closed before the move so all bytes are on disk when the report
                // appears under its final name.
                try (FileOutputStream output = new FileOutputStream(temp)) {
                    if (pdf) writePdf(output, sections, now, hide);
                    else writeHtml(output, sections, now, hide);
                }
                // After a successful move the temp path no longer exists, so the delete in finally
                // removes a draft only when something failed.
                Files.move(temp.toPath(), destination.toPath(),
                        StandardCopyOption.ATOMIC_MOVE);
                activity.runOnUiThread(() -> {
                    if (alive(activity)) actions(activity, destination);
                });
            } catch (Exception ignored) {
                // Any exception, including runtime errors from rendering or protection, leads to
                // this same toast.
                activity.runOnUiThread(() -> toast(activity, "报告生成失败，请检查本机可用空间后重试"));
            } finally {
                if (temp != null) temp.delete();
            }
        });
    }

    private static String escape(String value) {
        // Ampersand is replaced first; otherwise the & in entities produced by the later
        // replacements would be escaped again, turning < into &amp;lt;.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String privacy(boolean hide) {
        // Label shown under the title in both formats, stating whether addresses were hidden.
        return hide ? "地址已隐藏" : "包含原始地址";
    }

    private static void writeHtml(OutputStream output, LinkedHashMap<String, List<String>> sections,
                                  Date now, boolean hide) throws IOException {
        // The writer is flushed but not closed here; the caller's try-with-resources closes the
        // underlying stream.
        Writer writer = new BufferedWriter(new OutputStreamWriter(
                output, StandardCharsets.UTF_8));
        // The policy blocks every source except inline styles, so the saved page loads nothing
        // external and runs no scripts.
        writer.write("<!doctype html><html lang='zh-CN'><meta charset='utf-8'>" +
                "<meta name='viewport' content='width=device-width,initial-scale=1'>" +
                "<meta http-equiv='Content-Security-Policy' content=\"default-src 'none';style-src 'unsafe-inline'\">" +
                "<title>高明 WiFi 检测报告</title>");
        // The print rules size pages to A4 and keep a section heading with its first item.
        writer.write("<style>*{box-sizing:border-box}body{margin:0 auto;padding:32px 6%;" +
                "max-width:860px;background:#faf9f6;color:#202829;font:16px/1.65 system-ui," +
                "sans-serif}header{border-top:6px solid #a97925;padding:24px 0;" +
                "border-bottom:1px solid #d9d6cb}h1{margin:0 0 6px;font-size:30px}" +
                "h2{font-size:19px;margin:28px 0 8px;color:#614715}p{margin:0;color:#5d6463}" +
                "ul{list-style:none;margin:0;padding:0}li{padding:8px 0;" +
                "border-bottom:1px solid #deded8;white-space:pre-wrap;overflow-wrap:anywhere}" +
                "footer{margin-top:30px;font-size:13px;color:#646864}@page{size:A4;" +
                "margin:16mm}@media print{body{padding:0;background:white}h2{break-after:avoid}" +
                "li{break-inside:avoid}}</style>");
        writer.write("<header><h1>高明 WiFi 检测报告</h1><p>" +
                date("yyyy-MM-dd HH:mm:ss", now) + "　·　" + privacy(hide) + "</p></header><main>");
        for (Map.Entry<String, List<String>> section : sections.entrySet()) {
            // Both titles and lines pass through escape, so report text cannot add markup to the
            // page.
            writer.write("<section><h2>" + escape(section.getKey()) + "</h2><ul>");
            for (String line : section.getValue()) {
                writer.write("<li>" + escape(line) + "</li>");
            }
            writer.write("</ul></section>");
        }
        writer.write("</main><footer>高明WiFi检测仪 · 本机检测记录</footer></html>");
        writer.flush();
    }

    /**
     * Mutable page state for one PDF: y is the top of the next block in points on a 595×842 page,
     * body content lives between 129 and 778, and index is the current page number. start and
     * finish must alternate; start closes any open page itself.
     */
    private static final class Sheet {
        final PdfDocument doc;
        final String stamp;
        final TextPaint pen = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        PdfDocument.Page page;
        Canvas canvas;
        int y, index;

        Sheet(PdfDocument document, String timestamp) {
            doc = document;
            stamp = timestamp;
        }

        /**
         * Changes the shared pen, so each drawing step sets its style just before drawing.
         */
        void style(int size, int color, boolean bold) {
            pen.setTextSize(size);
            pen.setColor(color);
            pen.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }

        void start() {
            if (page != null) finish();
            // Pre-increment makes the first page number 1.
            page = doc.startPage(new PdfDocument.PageInfo.Builder(595, 842, ++index).create());
            canvas = page.getCanvas();
            canvas.drawColor(Color.WHITE);
            pen.setColor(0xffa97925);
            canvas.drawRect(42, 35, 72, 39, pen);
            style(23, 0xff202829, true);
            canvas.drawText("高明 WiFi 检测报告", 42, 76, pen);
            style(10, 0xff636963, false);
            canvas.drawText(stamp, 42, 99, pen);
            pen.setColor(0xffd9d6cb);
            canvas.drawLine(42, 113, 553, 113, pen);
            // Body content begins below the divider drawn at 113.
            y = 129;
        }

        /**
         * Needs an open page; draws the footer rule, the footer text and the page number
         * right-aligned to x = 553 using its measured width.
         */
        void finish() {
            pen.setColor(0xffd9d6cb);
            canvas.drawLine(42, 792, 553, 792, pen);
            style(9, 0xff68706c, false);
            canvas.drawText("高明WiFi检测仪 · 本机检测记录", 42, 811, pen);
            String pageLabel = "第 " + index + " 页";
            canvas.drawText(pageLabel, 553 - pen.measureText(pageLabel), 811, pen);
            doc.finishPage(page);
            // Cleared so the next start does not finish the same page twice.
            page = null;
        }

        // Draws wrapped text, splitting it across pages line by line at the bottom margin.
        void block(String text, boolean heading) {
            // A heading needs 52 points of room; e.g. at y = 740, 792 > 778, so it moves to a
            // fresh page instead of sitting at the bottom.
            if (heading && y + 52 > 778) start();
            // Body text is indented 8 points more than headings, giving widths of 511 for headings
            // and 503 for body.
            int left = heading ? 42 : 50, width = 553 - left, size = heading ? 15 : 11;
            style(size, heading ? 0xff75551d : 0xff27302e, heading);
            // The layout gets its own copy of the pen's current size, color and typeface.
            TextPaint measure = new TextPaint(pen);
            StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(),
                            measure, width)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(false)
                    .setLineSpacing(3, 1).build();
            int start = 0;
            while (start < layout.getLineCount()) {
                // Takes as many consecutive lines as fit in the space left, measured from the top
                // of the first line not yet drawn.
                int top = layout.getLineTop(start), end = start, available = 778 - y;
                while (end < layout.getLineCount() && layout.getLineBottom(end) - top <= available) {
                    ++end;
                }
                // Not even one line fits, so the loop opens a new page and retries with the full
                // body height.
                if (end == start) {
                    start();
                    continue;
                }
                canvas.save();
                int bottom = layout.getLineBottom(end - 1);
                // The clip hides lines past end, which layout.draw would otherwise paint; the
                // translate shifts the layout so line start lands at y, e.g. a chunk whose first
                // line top is 80 is drawn with an offset of y - 80.
                canvas.clipRect(left, y, 554, y + bottom - top);
                canvas.translate(left, y - top);
                layout.draw(canvas);
                canvas.restore();
                y += bottom - top;
                start = end;
                // Lines remain, so they continue at the top of a new page.
                if (start < layout.getLineCount()) start();
            }
            // Gap after each block, slightly larger after headings.
            y += heading ? 7 : 6;
        }
    }

    private static void writePdf(OutputStream output, LinkedHashMap<String, List<String>> sections,
                                 Date now, boolean hide) throws IOException {
        // Every page is finished before writeTo, and close in finally releases the document even
        // when drawing or writing throws.
        PdfDocument doc = new PdfDocument();
        try {
            Sheet sheet = new Sheet(doc, date("yyyy-MM-dd HH:mm:ss", now) + "   ·   " + privacy(hide));
            sheet.start();
            for (Map.Entry<String, List<String>> section : sections.entrySet()) {
                // Extra space before each section heading on top of the previous block's gap.
                sheet.y += 6;
                sheet.block(section.getKey(), true);
                for (String line : section.getValue()) {
                    sheet.block(line, false);
                }
            }
            sheet.finish();
            doc.writeTo(output);
        } finally {
            doc.close();
        }
    }

    private static void history(Activity activity) {
        // Only files named like generated reports are listed, so drafts and other files are
        // skipped; listFiles returns null when the folder does not exist yet.
        File[] matches = folder(activity).listFiles(file ->
                file.isFile() && NAME.matcher(file.getName()).matches());
        if (matches == null || matches.length == 0) {
            new AlertDialog.Builder(activity).setTitle("历史报告")
                    .setMessage("尚未生成报告。").setPositiveButton("关闭", null).show();
            return;
        }
        // Newest first by modification time; labels show that time rather than the time encoded in
        // the name.
        Arrays.sort(matches, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        String[] labels = new String[matches.length];
        for (int i = 0; i < matches.length; ++i) {
            labels[i] = date("yyyy-MM-dd  HH:mm:ss", new Date(matches[i].lastModified())) +
                    "　" + (matches[i].getName().endsWith(".pdf") ? "PDF" : "HTML");
        }
        new AlertDialog.Builder(activity).setTitle("历史报告")
                .setItems(labels, (dialog, which) -> actions(activity, matches[which]))
                .setNegativeButton("关闭", null).show();
    }

    private static void actions(Activity activity, File report) {
        // The file may have been deleted since this dialog opened, so its existence is checked on
        // each tap.
        new AlertDialog.Builder(activity).setTitle("本机报告")
                .setItems(new String[]{"打开报告", "分享文件", "另存到…", "删除报告"}, (dialog, action) -> {
                    if (!report.isFile()) {
                        toast(activity, "此报告已删除");
                        return;
                    }
                    Uri source = uri(report);
                    try {
                        if (action == 0 || action == 1) {
                            Intent intent = new Intent(action == 0 ? Intent.ACTION_VIEW : Intent.ACTION_SEND);
                            if (action == 0) intent.setDataAndType(source, mime(report));
                            else {
                                intent.setType(mime(report));
                                intent.putExtra(Intent.EXTRA_STREAM, source);
                            }
                            // ClipData carries the URI so the read grant also covers it for the
                            // share intent, where it sits only in an extra.
                            intent.setClipData(ClipData.newRawUri("检测报告", source));
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // Viewing goes straight to a handler; sharing always shows the
                            // chooser.
                            activity.startActivity(action == 0 ? intent :
                                    Intent.createChooser(intent, "分享检测报告"));
                        } else if (action == 2) {
                            // The pending name survives the round trip through the document picker.
                            activity.getSharedPreferences("report-export", Context.MODE_PRIVATE)
                                    .edit().putString("pending", report.getName()).apply();
                            // result later needs the name stored just above, since the picker only
                            // returns the chosen target.
                            activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                    .addCategory(Intent.CATEGORY_OPENABLE).setType(mime(report))
                                    .putExtra(Intent.EXTRA_TITLE, report.getName()), SAVE);
                        } else {
                            new AlertDialog.Builder(activity).setTitle("删除这份报告？")
                                    .setMessage(report.getName() + "\n删除后无法恢复。")
                                    .setNegativeButton("取消", null)
                                    .setPositiveButton("删除", (confirm, which) -> {
                                        // Read grants given for this URI are withdrawn before the
                                        // file is removed; the history list is then reopened to
                                        // show the current set.
                                        activity.revokeUriPermission(source, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        toast(activity, report.delete() ? "报告已删除" : "删除失败，请重试");
                                        history(activity);
                                    }).show();
                        }
                    } catch (ActivityNotFoundException error) {
                        // Raised when no app can view, share or pick a location for the file.
                        toast(activity, "未找到可处理此文件的应用，可使用“另存到…”");
                    } catch (SecurityException error) {
                        toast(activity, "系统未授予此操作所需的权限");
                    }
                })
                .setNeutralButton("全部报告", (dialog, which) -> history(activity))
                .setNegativeButton("关闭", null).show();
    }

    /**
     * Must be handed the activity result; the pending name is cleared before the result code is
     * checked, so a cancelled picker also leaves nothing behind.
     */
    static void result(Activity activity, int request, int code, Intent data) {
        if (request != SAVE) return;
        android.content.SharedPreferences preferences = activity.getSharedPreferences(
                "report-export", Context.MODE_PRIVATE);
        String name = preferences.getString("pending", "");
        preferences.edit().remove("pending").apply();
        if (code != Activity.RESULT_OK || data == null || data.getData() == null) return;
        // The stored name is checked against NAME again before it is joined to the folder path.
        if (!NAME.matcher(name).matches()) {
            toast(activity, "未找到待导出的报告，请从历史报告重试");
            return;
        }
        Uri target = data.getData();
        // Only foreign content URIs are accepted, never this provider itself.
        if (!"content".equals(target.getScheme()) || AUTH.equals(target.getAuthority())) {
            toast(activity, "请选择其他保存位置");
            return;
        }
        IO.execute(() -> {
            try (InputStream input = new FileInputStream(new File(folder(activity), name));
                 OutputStream output = activity.getContentResolver().openOutputStream(target, "wt")) {
                if (output == null) throw new IOException();
                byte[] buffer = new byte[32 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            } catch (Exception ignored) {
                activity.runOnUiThread(() -> toast(activity, "另存失败，请重新选择保存位置"));
                // Return skips the success toast; a missing source file also ends up here.
                return;
            }
            activity.runOnUiThread(() -> toast(activity, "已保存到所选位置"));
        });
    }

    private File resolve(Uri uri) {
        // Shared check for getType, query and openFile: the URI must use this authority with
        // exactly one segment matching NAME, naming an existing file, or IllegalArgumentException
        // is thrown.
        List<String> parts = uri.getPathSegments();
        if (!"content".equals(uri.getScheme()) || !AUTH.equals(uri.getAuthority()) ||
                parts.size() != 1 || !NAME.matcher(parts.get(0)).matches()) {
            throw new IllegalArgumentException("无效报告");
        }
        File file = new File(folder(getContext()), parts.get(0));
        if (!file.isFile()) throw new IllegalArgumentException("报告不存在");
        return file;
    }

    @Override
    public String getType(Uri uri) {
        return mime(resolve(uri));
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String filter,
                        String[] arguments, String order) {
        File file = resolve(uri);
        // With no projection requested, the display name and size are returned.
        if (columns == null) columns = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; ++i) {
            // Requested columns other than these two are left null in the single row.
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = file.getName();
            else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = file.length();
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only exact "r" is accepted; any mode that writes is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("报告为只读");
        try {
            return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IllegalArgumentException error) {
            // Maps resolve's rejection to the exception type this method declares.
            throw new FileNotFoundException("报告不存在");
        }
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up; the context is read only when a request arrives.
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider is read-only, so insert, update and delete all throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String filter,
                      String[] arguments) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String filter, String[] arguments) {
        throw new UnsupportedOperationException();
    }
}
