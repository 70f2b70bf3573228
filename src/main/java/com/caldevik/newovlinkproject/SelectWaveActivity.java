/*
 * Menu for the waveform side: one button opens DrawWaveActivity and the other ParameterActivity,
 * both dispatched through onClick by view id.
 */
package com.caldevik.newovlinkproject;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.caldevik.gfdproject.R;

public class SelectWaveActivity extends android.support.v7.app.AppCompatActivity implements
		View.OnClickListener {

	TextView displayIdView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_wave);

		displayIdView = findViewById(R.id.tv_displayID);

		findViewById(R.id.btn_call_wave).setOnClickListener(this);
		findViewById(R.id.btn_call_otdr).setOnClickListener(this);
	}

	void openDrawWave() {
		Intent intent = new Intent(SelectWaveActivity.this,
				DrawWaveActivity.class);
		startActivity(intent);
	}

	void openParameter() {
		Intent intent = new Intent(SelectWaveActivity.this,
				ParameterActivity.class);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_call_wave:
			openDrawWave();
			break;

		case R.id.btn_call_otdr:
			openParameter();
			break;
		}
	}

	@Override
	protected void onResume() {
		// The header is rewritten on each resume, so it shows ByteUtils.deviceId as it is when the
		// screen returns, for example 12号 for id 12.
		super.onResume();
		displayIdView.setText(ByteUtils.deviceId + "号");
	}
}
