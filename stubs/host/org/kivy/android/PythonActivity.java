// Stand-in for python-for-android's activity, which hosts the Kivy app and is built with it.
// Only what BLEConnection reads is here: the running activity, used as the GATT Context.
package org.kivy.android;

import android.app.Activity;
import android.os.Bundle;

public class PythonActivity extends Activity {
    // Set when the activity is created, as the host does when the app starts
    public static PythonActivity mActivity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only records the instance; the real activity also starts the app.
        mActivity = this;
    }
}
