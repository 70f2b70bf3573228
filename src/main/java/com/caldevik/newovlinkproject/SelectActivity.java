/*
 * Shows two choices for the current device and opens SelectWaveActivity or SelectPointActivity,
 * with both buttons going through one onClick that dispatches by view id.
 */
package com.caldevik.newovlinkproject;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.caldevik.gfdproject.R;

public class SelectActivity extends android.support.v7.app.AppCompatActivity implements
		View.OnClickListener {

	TextView displayIdView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select);

		displayIdView = findViewById(R.id.tv_displayID);

		findViewById(R.id.btn_call_wave).setOnClickListener(this);
		findViewById(R.id.btn_call_modotdr).setOnClickListener(this);
	}

	void openWaveSelect() {
		Intent intent = new Intent(SelectActivity.this, SelectWaveActivity.class);
		startActivity(intent);
	}

	void openPointSelect() {
		Intent intent = new Intent(SelectActivity.this, SelectPointActivity.class);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_call_wave:
			openWaveSelect();
			break;

		case R.id.btn_call_modotdr:
			openPointSelect();
			break;
		}
	}

	@Override
	protected void onResume() {
		// The header is set here, not in onCreate, so it is rewritten each time the screen comes
		// back to the front and shows a deviceId changed elsewhere; deviceId 7 shows 7号.
		super.onResume();
		// 刷新标题text
		displayIdView.setText(ByteUtils.deviceId + "号");
	}
}
