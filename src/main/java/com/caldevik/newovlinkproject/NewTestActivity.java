/*
 * Shows the activity_newtest layout when created, and holds a fixed usage-note label string as a
 * field.
 */
package com.caldevik.newovlinkproject;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.caldevik.gfdproject.R;

public class NewTestActivity extends AppCompatActivity {
    String usageNote = "使用说明";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newtest);
    }
}
