/*
 * Keeps the last four scan times in a ring buffer stored in the private "DEVICE" preferences, so
 * the history survives restarts. It reports whether all four of those scans fell within the last
 * 30 seconds.
 */
package com.dravozo.amp.bluetooth;

import android.content.Context;
import android.content.SharedPreferences;

import com.dravozo.amp.App;

public class ScanTimeTracker {

    private final long scanTimes[] = new long[4];
    private int scanIndex = 0;
    private SharedPreferences pref = null;
    private SharedPreferences.Editor editor = null;

    public ScanTimeTracker() {
        pref = App.getContext().getSharedPreferences("DEVICE", Context.MODE_PRIVATE);
        editor = pref.edit();
        scanTimes[0] = pref.getLong("scantime0", 0);
        scanTimes[1] = pref.getLong("scantime1", 0);
        scanTimes[2] = pref.getLong("scantime2", 0);
        scanTimes[3] = pref.getLong("scantime3", 0);
        scanIndex = pref.getInt("scaniter", 0);
    }

    /**
     * Overwrites the oldest slot with the current time, advances the index modulo 4 and saves
     * both; apply() writes them asynchronously.
     */
    public void recordScan()
    {
        long timeSince1970 = System.currentTimeMillis();
        scanTimes[scanIndex] = timeSince1970;

        switch (scanIndex) {
            case 0:
                editor.putLong("scantime0", timeSince1970);
                break;
            case 1:
                editor.putLong("scantime1", timeSince1970);
                break;
            case 2:
                editor.putLong("scantime2", timeSince1970);
                break;
            case 3:
                editor.putLong("scantime3", timeSince1970);
                break;
        }

        scanIndex = (scanIndex + 1) % 4;
        editor.putInt("scaniter", scanIndex);
        editor.apply();
    }

    /**
     * Returns true only if all four slots are non-zero and under 30000 ms old. For example, scans
     * at 0, 5, 10 and 20 s give true at 25 s but false at 31 s, when the first scan is 31000 ms
     * old.
     */
    public boolean hasRecentScans()
    {
        long timeSince1970Now = System.currentTimeMillis();
        int recentScans = 0;

        for(int i=0; i<4; i++) {
            if ((scanTimes[i] != 0) &&
                    ((timeSince1970Now - scanTimes[i]) < (1000*30))) {
                recentScans++;
            }
        }

        return (recentScans == 4);
    }

}
