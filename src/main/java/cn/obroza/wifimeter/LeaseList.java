/*
 * Parses pasted DHCP lease text into rows of IPv4, MAC and host name, and shows them in a
 * filterable dialog. merge splits the text into lines and each line into fields. A recognised
 * header line sets the column positions for the lines after it; without one, parse guesses which
 * field is which. Accepted rows go into a LinkedHashMap keyed by MAC and IP, so re-importing the
 * same pair replaces the row but keeps its position. show builds the list dialog around a shared
 * refresh runnable, input pastes text through merge and then refresh, and the changed callback
 * runs after a successful import and after clearing.
 */
package cn.obroza.wifimeter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

public final class LeaseList {
	/**
	 * Accepts six hex pairs joined by one separator, either ':' or '-'; the backreference \1
	 * forces the same separator throughout, so "02-12:34:56:78:9a" fails. Twelve bare hex digits
	 * are also accepted.
	 */
	private static final Pattern MAC =
		Pattern.compile("(?i)(?:[0-9a-f]{2}(:|-))(?:[0-9a-f]{2}\\1){4}[0-9a-f]{2}|[0-9a-f]{12}");
	/**
	 * Checks only the dotted four-group shape; octet ranges are checked in ip().
	 */
	private static final Pattern IP = Pattern.compile("[0-9]{1,3}(?:\\.[0-9]{1,3}){3}");
	private static final Pattern HOST =
		Pattern.compile("[\\p{L}\\p{N}_-]+(?:\\.[\\p{L}\\p{N}_-]+)*\\.?");

	/**
	 * ip, mac and name start null and parse sets them to "" before filling them; maker stays ""
	 * unless a vendor lookup returns a value.
	 */
	private static final class Row {
		String ip, mac, name;
		String maker = "";

		String title() { return name.isEmpty() ? ip : name; }
		String summary() {
			return ip + "  " + mac + (name.isEmpty() ? "" : "  " + name)
				+ (maker.isEmpty() ? "" : "  " + maker);
		}
		String detail() {
			return "主机名　" + (name.isEmpty() ? "未提供" : name)
				+ "\nIPv4　" + ip + "\nMAC　" + mac + (maker.isEmpty() ? "" : "\n厂商　" + maker);
		}
	}

	private final Activity activity;
	private final Runnable changed;
	private final Function<String, String> vendor;
	private final LinkedHashMap<String, Row> rows = new LinkedHashMap<>();

	public LeaseList(Activity activity, Function<String, String> vendor, Runnable changed) {
		this.activity = activity;
		this.vendor = vendor;
		this.changed = changed;
	}

	public int size() { return rows.size(); }

	public List<String> lines() {
		List<String> out = new ArrayList<>();
		if (rows.isEmpty()) return out;
		out.add("手动导入的 DHCP 租约（" + rows.size() + " 条，当前在线状态未知）");
		for (Row row : rows.values()) out.add(row.summary());
		return out;
	}

	private static String ip(String value) {
		if (!IP.matcher(value).matches()) return "";
		String[] parts = value.split("\\.");
		for (String part : parts) {
			if (part.length() > 1 && part.startsWith("0") || Integer.parseInt(part) > 255) return "";
		}
		int first = Integer.parseInt(parts[0]);
		return first == 0 || first == 127 || first >= 224 ? "" : value;
	}

	/**
	 * Normalises to uppercase colon form, e.g. "02-12-34-56-78-9a" becomes "02:12:34:56:78:9A";
	 * the low bit of the first octet marks multicast, so "01..." is rejected while "02..." passes.
	 */
	private static String mac(String value) {
		if (!MAC.matcher(value).matches()) return "";
		String hex = value.replace(":", "").replace("-", "").toUpperCase(Locale.ROOT);
		// Reject the all-zero address and multicast addresses
		if (hex.equals("000000000000") || (Integer.parseInt(hex.substring(0, 2), 16) & 1) != 0) return "";
		StringBuilder out = new StringBuilder(hex.substring(0, 2));
		for (int i = 2; i < hex.length(); i += 2) out.append(':').append(hex, i, i + 2);
		return out.toString();
	}

	/**
	 * Quotes switch quoted mode, and a doubled quote inside quotes adds one literal quote. With an
	 * explicit delimiter, empty fields are kept ("a,,b" gives three fields); with whitespace, runs
	 * of whitespace collapse. An unclosed quote yields an empty list, which parse rejects.
	 */
	private static List<String> fields(String line) {
		// Tab, comma or semicolon separated; otherwise split on whitespace
		int delimiter = line.indexOf('\t') >= 0 ? '\t'
			: line.indexOf(',') >= 0 ? ',' : line.indexOf(';') >= 0 ? ';' : 0;
		List<String> out = new ArrayList<>();
		StringBuilder value = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char ch = line.charAt(i);
			if (ch == '"') {
				if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
					value.append('"'); i++;
				} else quoted = !quoted;
			} else if (!quoted && (delimiter != 0 ? delimiter == ch : Character.isWhitespace(ch))) {
				if (value.length() > 0 || delimiter != 0) out.add(value.toString().trim());
				value.setLength(0);
			} else value.append(ch);
		}
		if (quoted) return Collections.emptyList();
		out.add(value.toString().trim());
		return out;
	}

	/**
	 * Names are lowercased with spaces, underscores and hyphens removed, so "IP Address" and
	 * "host_name" match. Returns null unless both an IP and a MAC column are found; the name
	 * column may stay -1, and a later matching field overrides an earlier one.
	 */
	private static int[] header(List<String> fields) {
		int[] columns = {-1, -1, -1};
		for (int i = 0; i < fields.size(); i++) {
			String field = fields.get(i).toLowerCase(Locale.ROOT).replaceAll("[\\s_-]", "");
			if (field.matches("ip|ipv4|ipaddress|ipv4address|ip地址|ipv4地址|分配地址")) columns[0] = i;
			else if (field.matches("mac|macaddress|hwaddress|hardwareaddress|mac地址|硬件地址|物理地址"))
				columns[1] = i;
			else if (field.matches("host|hostname|name|devicename|clientname|主机名|主机名称|设备名|设备名称|客户端名|客户端名称"))
				columns[2] = i;
		}
		return columns[0] < 0 || columns[1] < 0 ? null : columns;
	}

	private static String value(List<String> fields, int column) {
		return column < 0 || column >= fields.size() ? "" : fields.get(column);
	}

	/**
	 * Used only when there is no header, to keep numbers, dotted values, MAC-like strings and
	 * status words such as "online" or "static" from being taken as the host name.
	 */
	private static boolean fallbackName(String value) {
		return !value.isEmpty() && value.length() <= 253 && HOST.matcher(value).matches()
			&& !value.matches("[0-9.]+") && !value.matches("(?i)(?:[0-9a-f]{2}[:-]){2,}.*|[a-f0-9]{12,}")
			&& !value.matches("(?i)unknown|static|dynamic|active|expired|infinite|offline|online"
				+ "|dhcp|ethernet|reserved|已连接|在线|离线|未知");
	}

	/**
	 * With a header, values are read from the header's positions and a name of "*" or "-" is
	 * treated as absent. Without one, every field is scanned, and a second IP-like or second
	 * MAC-like field makes the line ambiguous and returns null.
	 */
	static Row parse(List<String> fields, int[] columns) {
		if (fields.size() < 2) return null;
		Row row = new Row();
		row.ip = row.mac = row.name = "";
		if (columns != null) {
			row.ip = ip(value(fields, columns[0]));
			row.mac = mac(value(fields, columns[1]));
			String name = value(fields, columns[2]);
			if (name.length() <= 253 && !name.equals("*") && !name.equals("-")) row.name = name;
		} else {
			int ipAt = -1, macAt = -1;
			for (int i = 0; i < fields.size(); i++) {
				String value = fields.get(i), address = ip(value), hardware = mac(value);
				if (!address.isEmpty()) { if (ipAt >= 0) return null; row.ip = address; ipAt = i; }
				if (!hardware.isEmpty()) { if (macAt >= 0) return null; row.mac = hardware; macAt = i; }
			}
			if (ipAt < 0 || macAt < 0) return null;
			// dnsmasq lease line: expiry, MAC, IP, host name
			if (macAt == 1 && ipAt == 2 && fields.get(0).matches("[0-9]+")) {
				// A dnsmasq name of "*" fails fallbackName because HOST does not match it, so the
				// name stays empty.
				String name = value(fields, 3);
				if (fallbackName(name)) row.name = name;
			} else {
				// Otherwise the first remaining field that looks like a name wins.
				for (int i = 0; i < fields.size(); i++) if (i != ipAt && i != macAt
						&& fallbackName(fields.get(i))) { row.name = fields.get(i); break; }
			}
		}
		// A header-mapped line with an invalid IP or MAC also ends here and is counted as skipped.
		return row.ip.isEmpty() || row.mac.isEmpty() ? null : row;
	}

	/**
	 * Returns {accepted, skipped}. The byte order mark is stripped, and CRLF, CR and LF endings
	 * are all split. Blank lines and '#' lines count as neither accepted nor skipped. columns is
	 * local, so a header applies only to later lines of the same call.
	 */
	int[] merge(String text) {
		int accepted = 0, skipped = 0;
		int[] columns = null;
		for (String raw : text.replace("\uFEFF", "").split("\\r\\n|\\r|\\n")) {
			String line = raw.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			List<String> fields = fields(raw);
			int[] names = header(fields);
			if (names != null) { columns = names; continue; }
			Row row = parse(fields, columns);
			if (row == null) { skipped++; continue; }
			// A failing or null vendor lookup leaves maker as "" rather than dropping the row.
			if (vendor != null) {
				try {
					String maker = vendor.apply(row.mac);
					if (maker != null) row.maker = maker;
				} catch (RuntimeException ignored) {}
			}
			rows.put(row.mac + ' ' + row.ip, row);
			accepted++;
		}
		// Clearing rows in show reports through the same callback.
		if (accepted > 0 && changed != null) changed.run();
		return new int[] {accepted, skipped};
	}

	/**
	 * Converts dp to pixels, e.g. at density 2.0, dp(18) is 36 px.
	 */
	private int dp(int value) {
		return Math.round(value * activity.getResources().getDisplayMetrics().density);
	}

	private LinearLayout panel() {
		LinearLayout box = new LinearLayout(activity);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setPadding(dp(18), dp(5), dp(18), dp(2));
		return box;
	}

	public void show() {
		if (activity.isFinishing() || activity.isDestroyed()) return;
		LinearLayout box = panel();
		TextView intro = new TextView(activity);
		intro.setText("粘贴自有路由器的 DHCP 租约。租约仅表明地址曾获分配，当前在线状态未知。");
		box.addView(intro);

		EditText filter = new EditText(activity);
		filter.setSingleLine(true);
		filter.setHint("筛选主机名、IP、MAC 或厂商");
		box.addView(filter);

		TextView status = new TextView(activity);
		box.addView(status);

		ListView list = new ListView(activity);
		// A quarter of the screen height clamped to 72–280 dp: a 2400 px screen at density 3 gives
		// max(216, 600) = 600, then min(840, 600) = 600 px.
		int height = Math.min(dp(280), Math.max(dp(72),
			activity.getResources().getDisplayMetrics().heightPixels / 4));
		box.addView(list, new LinearLayout.LayoutParams(-1, height));

		// Backing list shared by the adapter and both click listeners, so list positions index
		// into it rather than into rows.
		List<Row> visible = new ArrayList<>();
		ArrayAdapter<Row> adapter = new ArrayAdapter<Row>(activity,
			android.R.layout.simple_list_item_2, android.R.id.text1, visible) {
			// When a row has no name the title is already the IP, so the subtitle shows only the
			// MAC.
			@Override public View getView(int position, View reuse, ViewGroup parent) {
				View view = super.getView(position, reuse, parent);
				TextView main = view.findViewById(android.R.id.text1);
				TextView detail = view.findViewById(android.R.id.text2);
				Row row = getItem(position);
				main.setText(row.title());
				detail.setText((row.name.isEmpty() ? "" : row.ip + "  ") + row.mac);
				return view;
			}
		};
		list.setAdapter(adapter);

		// Case-insensitive substring match over summary(), which includes the maker; an empty
		// query matches every row.
		Runnable refresh = () -> {
			String query = filter.getText().toString().trim().toLowerCase(Locale.ROOT);
			visible.clear();
			for (Row row : rows.values())
				if (row.summary().toLowerCase(Locale.ROOT).contains(query)) visible.add(row);
			adapter.notifyDataSetChanged();
			status.setText(rows.isEmpty() ? "尚未导入租约"
				: query.isEmpty() ? "共 " + rows.size() + " 条租约"
				: "匹配 " + visible.size() + " / " + rows.size() + " 条");
		};
		filter.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
			public void onTextChanged(CharSequence value, int start, int before, int count) {}
			public void afterTextChanged(Editable value) { refresh.run(); }
		});
		list.setOnItemClickListener((parent, view, position, id) -> {
			Row row = visible.get(position);
			new AlertDialog.Builder(activity).setTitle(row.title()).setMessage(row.detail())
				.setPositiveButton("关闭", null)
				.setNeutralButton("复制详情", (dialog, button) -> copy(row))
				.show();
		});
		list.setOnItemLongClickListener((parent, view, position, id) -> {
			copy(visible.get(position));
			return true;
		});
		// Fills the list and status once before any text is typed.
		refresh.run();
		// The container takes initial focus so the filter field does not start focused.
		box.setFocusableInTouchMode(true);
		box.requestFocus();

		AlertDialog dialog = new AlertDialog.Builder(activity)
			.setTitle("路由器 DHCP 租约").setView(box)
			.setPositiveButton("导入文本", null)
			.setNegativeButton("关闭", null)
			.setNeutralButton("清空", null)
			.create();
		// Buttons are given null listeners in the builder and rewired here, after creation, so a
		// click does not dismiss the dialog automatically.
		dialog.setOnShowListener(ignored -> {
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> input(refresh));
			dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> {
				// Clearing asks for confirmation, and does nothing when there is nothing to clear.
				if (rows.isEmpty()) return;
				new AlertDialog.Builder(activity).setTitle("清空已导入的租约？")
					.setMessage("将移除本次会话中的 " + rows.size() + " 条租约。")
					.setNegativeButton("取消", null)
					.setPositiveButton("清空", (confirm, button) -> {
						rows.clear();
						refresh.run();
						if (changed != null) changed.run();
					}).show();
			});
		});
		dialog.show();
	}

	private void copy(Row row) {
		ClipboardManager manager = activity.getSystemService(ClipboardManager.class);
		if (manager == null) return;
		manager.setPrimaryClip(ClipData.newPlainText("DHCP 租约", row.detail()));
		// From Android 13 the system shows its own clipboard confirmation, so the toast is shown
		// only on older versions.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
			Toast.makeText(activity, "已复制租约详情", Toast.LENGTH_SHORT).show();
	}

	private void input(Runnable refresh) {
		LinearLayout box = panel();
		TextView guide = new TextView(activity);
		guide.setText("支持 dnsmasq、CSV 和制表符或空格分列。每行至少包含 IPv4 与 MAC，可附主机名。");
		box.addView(guide);
		EditText value = new EditText(activity);
		value.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
			| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		value.setGravity(Gravity.TOP | Gravity.START);
		value.setMinLines(3); value.setMaxLines(7);
		value.setTypeface(Typeface.MONOSPACE);
		value.setTextSize(14);
		value.setHint("示例\n主机名,IPv4,MAC\n客厅电视,192.168.1.20,02:12:34:56:78:9A");
		box.addView(value);
		AlertDialog dialog = new AlertDialog.Builder(activity)
			.setTitle("粘贴 DHCP 租约").setView(box)
			.setPositiveButton("导入", null).setNegativeButton("取消", null).create();
		// As in show, the listener is attached after creation so the dialog stays open and shows
		// an error when no line was accepted.
		dialog.setOnShowListener(created -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
			.setOnClickListener(view -> {
				int[] result = merge(value.getText().toString());
				if (result[0] == 0) {
					value.setError("未找到有效条目，请核对每行的 IPv4 和 MAC");
					return;
				}
				// The parent list is refreshed before this dialog closes, and the toast reports
				// both counts from merge.
				refresh.run(); dialog.dismiss();
				Toast.makeText(activity, "已读入 " + result[0] + " 行，跳过 " + result[1] + " 行",
					Toast.LENGTH_SHORT).show();
			}));
		dialog.show();
	}
}
