/*
 * Only traceActivity is overridden, so the rest of the screen comes from ModParameterActivity.
 */
package com.caldevik.newovlinkproject;

//OTDR测试页面：参数、测试和下载同模板测试，查看波形打开 DrawOtdrActivity
public class ParameterActivity extends ModParameterActivity {

	@Override
	Class<?> traceActivity() {
		return DrawOtdrActivity.class;
	}
}
