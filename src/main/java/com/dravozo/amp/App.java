/*
 * Keeps the application Context in a static field and offers a blocking sleep that waits on that
 * Context's monitor.
 */
package com.dravozo.amp;

import android.app.Application;
import android.content.Context;

public class App extends Application {

    private static Context sContext;

    public static void waitMillis(long durationMs) {
        long startTime;
        while (durationMs > 0) {
            startTime = System.currentTimeMillis();
            try {
                synchronized (sContext) {
                    sContext.wait(durationMs);//1000 == 1s
                }
            } catch (InterruptedException ignored) {
            }
            // Subtracting the elapsed time lets early wakeups and interrupts resume the wait for
            // the rest: for 100 ms, woken after 30, it waits 70 more. Needs onCreate to have set
            // sContext first.
            durationMs -= System.currentTimeMillis() - startTime;
        }
    }
    public static Context getContext() {
        return sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
     }
}
