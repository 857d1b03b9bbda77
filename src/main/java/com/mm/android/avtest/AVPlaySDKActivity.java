/*
 * Activity that, when created, only shows the alert_dialog layout as its whole screen.
 */
package com.mm.android.avtest;

import android.app.Activity;
import android.os.Bundle;

import com.ralviria.pinganyunn.R;

public class AVPlaySDKActivity extends Activity {

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_dialog);
    }
}
