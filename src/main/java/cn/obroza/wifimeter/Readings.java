/*
 * Keeps rolling 60-point histories of the connected network's signal and of receive and transmit
 * throughput, plus signal histories for up to five other access points, all fed by repeated calls
 * to sample with a Radio snapshot. Each accepted sample shifts every track left by one slot. A
 * change of connection, or a gap over five seconds, clears everything. Throughput comes from
 * byte-counter deltas, read from Wi-Fi interface counters where available and from whole-device
 * totals otherwise.
 */
package cn.obroza.wifimeter;

import android.net.TrafficStats;
import android.os.Build;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;

final class Readings {
    static final float NA = Float.NaN;
    final ArrayList<float[]> samples = new ArrayList<>();
    final LinkedHashMap<String, String> names = new LinkedHashMap<>();
    final LinkedHashMap<String, float[]> other = new LinkedHashMap<>();
    private long prevAt, rxPrev = -1, txPrev = -1;
    private String previous = "", access = "";
    String counter = "全机流量"; int count;

    Readings() { clear(); }
    /**
     * Track 0 holds signal, track 1 receive rate and track 2 transmit rate.
     */
    void clear() { samples.clear(); other.clear(); names.clear(); for (int i=0;i<3;i++) samples.add(track()); count=0; prevAt=0; }
    static float[] track() { float[] a=new float[60]; Arrays.fill(a, NA); return a; }
    static void add(float[] a, float v) { System.arraycopy(a,1,a,0,59); a[59]=v; }

    void sample(Radio r) {
        // Calls closer than 1.3 s apart are ignored, so tracks advance at most once per 1.3 s.
        long now = SystemClock.elapsedRealtime(); if (prevAt>0 && now-prevAt<1300) return;
        String current = r.connected ? r.bssid+"|"+r.ssid : "无连接";
        if (!access.equals(current)) clear(); else if (prevAt>0 && now-prevAt>5000) clear(); access=current;
        long rx=-1, tx=-1;
        if(Build.VERSION.SDK_INT>=31 && !r.iface.isEmpty()){ try{rx=TrafficStats.getRxBytes(r.iface);tx=TrafficStats.getTxBytes(r.iface);}catch(Exception e){} }
        if(rx>=0&&tx>=0) counter="Wi-Fi 接口 · "+r.iface; else { counter="全机流量（含移动数据等）"; try{rx=TrafficStats.getTotalRxBytes();tx=TrafficStats.getTotalTxBytes();}catch(Exception e){} }
        // A span of -1 after the counter source changes makes rate return NaN, so interface and
        // device totals are never subtracted from each other.
        long span = previous.equals(counter) && prevAt>0 ? now-prevAt : -1;
        add(samples.get(0), r.rssi > -127 ? r.rssi : NA);
        // For example, 102400 new bytes over 1000 ms gives 102400*1000/1024/1000 = 100 KB/s.
        add(samples.get(1), rate(rx, rxPrev, span));
        add(samples.get(2), rate(tx, txPrev, span));
        rxPrev=rx;txPrev=tx;prevAt=now;previous=counter;count=Math.min(count+1,60);
        for (float[] a:other.values()) add(a,NA);
        int n=0; for (Radio.Ap ap:r.aps) {
            // Skips the connected AP, missing readings, and scan entries never seen or older than
            // 45 s.
            String b=ap.bssid; if(b.isEmpty()||b.equalsIgnoreCase(r.bssid)||ap.rssi<=-127||(ap.seen<=0||now-ap.seen>45000)) continue;
            // The sixth accepted entry breaks the loop, capping other APs at five per sample.
            if(++n>5) break; if(!other.containsKey(b)) other.put(b,track()); other.get(b)[59]=ap.rssi;
            names.put(b,(ap.ssid.isEmpty()?"隐藏网络":ap.ssid)+" · "+b.substring(Math.max(0,b.length()-5)));
        }
        // Iterates a key copy so removing tracks with no finite value in 60 samples does not
        // disturb the map.
        for (String b:new ArrayList<>(other.keySet())) { boolean empty=true; for(float v:other.get(b)) if(Float.isFinite(v)){empty=false;break;} if(empty){other.remove(b);names.remove(b);} }
    }
    String rate(int i){float v=samples.get(i)[59];return Float.isFinite(v)?String.format(Locale.ROOT,"%.1f KB/s",v):"—";}
    /**
     * lo starts at 0 and hi at -200, so these bounds only fit readings between -200 and 0 dBm.
     */
    String stats(){float[]a=samples.get(0);float sum=0,lo=0,hi=-200;int n=0;for(float v:a)if(Float.isFinite(v)){n++;lo=Math.min(lo,v);hi=Math.max(hi,v);sum+=v;}return n>0?"均值 "+Math.round(sum/n)+"   最低 "+(int)lo+"   最高 "+(int)hi+" dBm":"等待有效信号";}
    // Byte counter delta over the elapsed milliseconds, in KB/s; NaN when the interval or counters are unusable
    static float rate(long cur,long pre,long ms){if(pre<0||cur<pre||ms<500||ms>=5000)return NA;return((cur-pre)*1000f)/1024f/ms;}
}
