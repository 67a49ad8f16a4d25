/*
 * Empty subclass of Activity that adds no behavior of its own.
 */
package com.dravozo.amp.ui;

import android.app.Activity;

public class BaseActivity extends Activity {
}
