/*
 * Menu for single-point work: one button opens ModParameterActivity to fetch a template, and the
 * other opens PointParameterActivity, but only once ByteUtils.templateState is non-zero.
 */
package com.caldevik.newovlinkproject;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.caldevik.gfdproject.R;

public class SelectPointActivity extends android.support.v7.app.AppCompatActivity implements
		View.OnClickListener {

	TextView displayIdView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_point);

		displayIdView = findViewById(R.id.tv_displayID);

		findViewById(R.id.btn_call_modotdr).setOnClickListener(this);
		findViewById(R.id.btn_call_pointotdr).setOnClickListener(this);
	}

	void openModParameter() {
		Intent intent = new Intent(SelectPointActivity.this,
				ModParameterActivity.class);
		startActivity(intent);
	}

	void openPointParameter() {
		Intent intent = new Intent(SelectPointActivity.this,
				PointParameterActivity.class);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// 获取模板按钮
		case R.id.btn_call_modotdr:
			openModParameter();
			break;

		// 打开单点测试按钮
		case R.id.btn_call_pointotdr:

			// 判断是否获取了模板文件
			if (ByteUtils.templateState != 0) {
				// Any non-zero state passes here, including 2 after a template was used;
				// PointParameterActivity then requires state 1 and a recent templateTime before it
				// sends.
				openPointParameter();
			} else {
				Toast.makeText(SelectPointActivity.this, "请先获取模板",
						Toast.LENGTH_LONG).show();
			}
			break;

		}

	}

	@Override
	protected void onResume() {
		// Rewritten on every resume so the header follows the current deviceId.
		super.onResume();
		displayIdView.setText(ByteUtils.deviceId + "号");
	}
}
