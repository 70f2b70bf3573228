/*
 * Shows a trace passed in through the intent as a line chart with a movable marker line, then lets
 * the user ask a server to run fault locating at the marker's sample index. The marker index lives
 * in the static ByteUtils.poleIndex, which is also what the socket request sends. A background
 * thread opens a TCP socket, sends the device id and a request packet, waits for a fixed ready
 * reply and reports back through the handler. On success the handler starts an AsyncTask that
 * downloads a result file over HTTP to external storage, which the user may then open in
 * DrawPointOtdrActivity. The progress dialog, socket and HTTP connection are fields shared by
 * these steps, and closeConnections tears them down.
 */
package com.caldevik.newovlinkproject;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.caldevik.gfdproject.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.PoleLine;
import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

public class DrawModOtdrActivity extends AppCompatActivity {

	private String logTag = "ModOTDR波形绘制页面";

	private LineChartView chartView;

	/**
	 * Request payload for buildPacket. connectAndRequest writes only the first four bytes (the
	 * marker index, little-endian), so the other eight bytes stay zero.
	 */
	byte[] requestBuffer = new byte[12];
	/**
	 * Reassigned for each phase: first the locating spinner, then the download bar.
	 * closeConnections and DownloadTask always act on whichever dialog is current.
	 */
	ProgressDialog progressDialog;
	/**
	 * Set by DownloadTask on its worker thread and read by closeConnections on the UI thread, so
	 * the back key during a download disconnects it.
	 */
	HttpURLConnection connection;
	/**
	 * Assigned on the locating thread so that closeConnections can close it from the UI thread;
	 * closing it makes a blocked read fail with an IOException.
	 */
	Socket socket = null;
	private PoleLine poleLine;
	float[] samples;
	private DataResolve otdrData;
	/**
	 * Receives the locating thread's outcome on the main thread. A what of 1 carries the raw reply
	 * bytes and a what of 2 carries an exception or text. Both cases first close the socket and
	 * dismiss the spinner.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					closeConnections();
					// The reply buffer is sized to exactly this text, so only a byte-for-byte
					// match starts the download. Any other reply of that length only shows a
					// toast.
					if (new String((byte[]) msg.obj).equals("[otdr]server data ready")) {
						Toast.makeText(DrawModOtdrActivity.this, "数据接收完成", Toast.LENGTH_LONG).show();
						startDownload();
					} else {
						Toast.makeText(DrawModOtdrActivity.this, "返回信息有误", Toast.LENGTH_LONG).show();
					}
					break;
				case 2:
					closeConnections();
					// obj is either an IOException or the text "no client", so toString is used
					// instead of a cast.
					String error = msg.obj.toString();
					Toast.makeText(DrawModOtdrActivity.this, "error: " + error, Toast.LENGTH_LONG).show();
					break;
			}
		}
	};

	/**
	 * Reacts only to the back key press, not its release, and returns false so the dialog still
	 * handles the key. Because the dialogs are not cancelable, this listener is what dismisses
	 * them through closeConnections.
	 */
	private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
				closeConnections();
			}
			return false;
		}
	};

	/**
	 * The data is set before the viewport because the maximum viewport copied below is the one the
	 * chart derived from this data. Its top stays at the data's highest value, while left, right
	 * and bottom are pinned to 0, the point count and 0. Using it as both the current and the
	 * maximum viewport keeps horizontal zoom (up to 100x) and panning inside the trace.
	 */
	void setupChart() {
		chartView.setInteractive(true);
		chartView.setZoomType(ZoomType.HORIZONTAL);
		chartView.setMaxZoom(100f);

		LineChartData data = buildChartData();
		chartView.setLineChartData(data);
		chartView.setVisibility(View.VISIBLE);


		// 设置X轴视图范围
		Viewport v = new Viewport(chartView.getMaximumViewport());
		v.left = 0;
		v.right = otdrData.getPointCount();
		v.bottom = 0;
		chartView.setCurrentViewport(v);
		chartView.setMaximumViewport(v);
	}

	/**
	 * The pole line is appended after the trace, so the trace is always lines[0] and the marker is
	 * lines[1].
	 */
	LineChartData buildChartData() {
		LineChartData data = new LineChartData();
		data.setLines(buildLines());
		data.setValueLabelBackgroundEnabled(true);
		data.getLines().add(buildPoleLine());
		data.setAxisXBottom(buildXAxis());
		data.setAxisYLeft(buildYAxis());

		return data;
	}

	/**
	 * Adds one point per sample, with the sample index as x. Labels give distance in whole metres:
	 * with a range scale of 2.5, sample 1000 is labelled "2500m". The labels are not drawn because
	 * setHasLabels is false.
	 */
	List<Line> buildLines() {
		List<PointValue> values = new ArrayList<PointValue>();
		float rangeScale = otdrData.getRangeScale();
		for (int i = 0; i < samples.length; ++i) {
			PointValue pointValue = new PointValue(i, samples[i]);
			pointValue.setLabel(Math.round(i * rangeScale) + "m");
			values.add(pointValue);
		}

		Line line = new Line(values);
		line.setColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
		line.setHasLines(true);
		line.setFilled(false);
		line.setStrokeWidth(1);
		line.setSquare(false);
		line.setHasPoints(false);
		line.setCubic(false);
		line.setHasLabels(false);

		List<Line> lines = new ArrayList<>();
		lines.add(line);

		return lines;
	}

	/**
	 * Places the marker at the trace's tail index and publishes that index to ByteUtils.poleIndex,
	 * so a request sent without moving the marker uses the tail. The PoleLine is kept in a field
	 * because the menu handlers and onBackPressed move and read it.
	 */
	PoleLine buildPoleLine() {
		poleLine = new PoleLine();
		poleLine.setHasLines(true);
		poleLine.setColor(ContextCompat.getColor(this, R.color.colorAccent));
		poleLine.setStrokeWidth(2);
		int tailValue = otdrData.getTailValue();
		poleLine.moveTo(tailValue);
		ByteUtils.poleIndex = tailValue;
		return poleLine;
	}

	Axis buildXAxis() {
		List<AxisValue> values = new ArrayList<>();
		float rangeScale = otdrData.getRangeScale();// 量程精度
		for (int i = 0; i < samples.length; ++i) {
			// Each label is in kilometres with one decimal. For example, i=1000 with a scale of
			// 2.5 gives round(25.0)=25, and 25/10.0 = 2.5.
			AxisValue axisValue = new AxisValue(i).setLabel(String.valueOf(Math.round(i * rangeScale / 100) / 10.0f));
			values.add(axisValue);
		}

		Axis axis = new Axis();
		axis.setTextColor(ContextCompat.getColor(this, R.color.md_grey_700_color_code));
		axis.setName("距离（km）");
		axis.setTextSize(11);
		axis.setHasTiltedLabels(false);
		axis.setMaxLabelChars(7);
		axis.setValues(values);
		axis.setHasLines(true);

		return axis;
	}

	Axis buildYAxis() {
		Axis axis = new Axis();
		axis.setName("损耗（dB）");
		axis.setTextSize(11);
		axis.setTextColor(ContextCompat.getColor(this, R.color.md_grey_700_color_code));

		return axis;
	}


	@Override
	public void onBackPressed() {
		// Saves the current marker position in the shared static before leaving.
		ByteUtils.poleIndex = poleLine.index;
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Expects a DataResolve under "OTDR". The header is parsed before samples are read and
		// before setupChart asks for the point count, range scale and tail value.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_draw_otdr);
		chartView = findViewById(R.id.line_chart);
		otdrData = (DataResolve) getIntent().getSerializableExtra("OTDR");
		otdrData.parseHeader();
		samples = otdrData.readSamples();
		setupChart();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_mod_otdr, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.pole_left1:
				poleLine.moveBy(-1);
				chartView.invalidate();
				break;
			case R.id.pole_right1:
				poleLine.moveBy(+1);
				chartView.invalidate();
				break;
			case R.id.showEvent1:
				// Locating needs a template fetched within the last 100000 ms (100 s) whose state
				// is still 1. The marker index is stored first because the request thread sends
				// ByteUtils.poleIndex.
				if (System.currentTimeMillis() - ByteUtils.templateTime <= 100000 && ByteUtils.templateState == 1) {
					ByteUtils.poleIndex = poleLine.index;
					showLocatingDialog();
				} else
					Toast.makeText(DrawModOtdrActivity.this, "模板过期，请重新获取模板", Toast.LENGTH_LONG).show();
				break;
		}

		return super.onOptionsItemSelected(item);
	}


	/**
	 * Shows a non-cancelable spinner before starting the thread, so closeConnections has a dialog
	 * to dismiss when the handler reports back.
	 */
	void showLocatingDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("正在定位");
		progressDialog.setMessage("故障定位需要较长时间，请耐心等待...");
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setOnKeyListener(keyListener);
		progressDialog.show();

		connectAndRequest();

	}

	/**
	 * Runs the blocking socket exchange off the UI thread and reports its result to the handler as
	 * a single Message.
	 */
	void connectAndRequest() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				BufferedOutputStream toServerStream = null;
				BufferedInputStream fromServerStream = null;
				Message message = new Message();
				try {
					// The port depends on the last decimal digit of the device id. For example, id
					// 37 gives 62031 + 7*2 = 62045.
					int portNumber = 62031 + (ByteUtils.deviceId % 10) * 2;
					socket = new Socket(ByteUtils.serverAddress, portNumber);
					// Each read blocks for at most 90 s. A timeout surfaces as an IOException and
					// goes to the what 2 path.
					socket.setSoTimeout(90 * 1000);
					toServerStream = new BufferedOutputStream(socket.getOutputStream());
					fromServerStream = new BufferedInputStream(socket.getInputStream());
					// The device id is sent first, big-endian, with its own flush. It is followed
					// by a packet of type 6 whose payload starts with the marker index in
					// little-endian order.
					toServerStream.write(ByteUtils.toBytesBigEndian(ByteUtils.deviceId));
					toServerStream.flush();

					System.arraycopy(ByteUtils.toBytesLittleEndian(ByteUtils.poleIndex), 0, requestBuffer, 0, 4);
					toServerStream.write(ByteUtils.buildPacket((byte) 6, requestBuffer));
					toServerStream.flush();
					Log.d(logTag, "发送完成，等待接收返回消息");
					byte[] receiveServerBuffer = new byte["[otdr]server data ready".length()];
					// Pauses 3 s before polling. Any bytes already pending after the pause are
					// read and discarded one at a time. Once none are pending, readFully fills the
					// reply buffer, and a -1 from either read is reported as "no client".
					Thread.sleep(3000);
					Log.d(logTag, "未读字节：" + fromServerStream.available());
					while (true) {
						if (fromServerStream.available() != 0) {
							int readByte = fromServerStream.read();
							if (readByte == -1) {
								message.what = 2;
								message.obj = "no client";
								handler.sendMessage(message);
								break;
							}
						} else if (ByteUtils.readFully(fromServerStream, receiveServerBuffer) == -1) {
							message.what = 2;
							message.obj = "no client";
							handler.sendMessage(message);
							break;
						} else {
							Log.d(logTag, "收到返回消息：" + new String(receiveServerBuffer));
							message.obj = receiveServerBuffer;
							message.what = 1;
							handler.sendMessage(message);
							fromServerStream.close();
							toServerStream.close();
							socket.close();
							break;
						}
					}
				} catch (IOException e) {
					message.what = 2;
					message.obj = e;
					handler.sendMessage(message);
					e.printStackTrace();
					try {
						if (socket != null)
							socket.close();
						if (fromServerStream != null)
							fromServerStream.close();
						if (toServerStream != null)
							toServerStream.close();
					} catch (IOException e1) {
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * progressDialog must be replaced before execute, because execute runs onPreExecute
	 * synchronously on this thread and that is where the dialog is shown. The URL and the saved
	 * file both use the name <deviceId>p.txt, which openDownloadedData reads back.
	 */
	void startDownload() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("测试完成，正在接受数据");
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);
		progressDialog.setOnKeyListener(keyListener);
		DownloadTask task = new DownloadTask(this);
		task.execute("http://" + ByteUtils.serverAddress + ":8080/otdr/" + ByteUtils.deviceId + "p.txt");
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				task.cancel(true);
			}
		});
	}

	/**
	 * Downloads one URL into external storage. It returns null on success and an error text on an
	 * HTTP or I/O failure; onPostExecute uses this to choose between the error toast and the open
	 * dialog.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, String> {

		private PowerManager.WakeLock wakeLock;
		private Context context;

		public DownloadTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... sUrl) {
			InputStream input = null;
			OutputStream output = null;
			try {
				URL url = new URL(sUrl[0]);
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(ByteUtils.timeoutMs);
				connection.setReadTimeout(ByteUtils.timeoutMs);
				connection.connect();
				// A non-200 status is returned as text, so onPostExecute shows it as a download
				// error.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Log.d(logTag, "Server returned HTTP " + connection.getResponseCode()
							+ " " + connection.getResponseMessage());
					return "Server returned HTTP " + connection.getResponseCode()
							+ " " + connection.getResponseMessage();
				} else {
					Log.d(logTag, "连接成功");
				}
				int fileLength = connection.getContentLength();
				Log.d(logTag, "文件长度：" + fileLength);
				input = connection.getInputStream();
				// Any older copy is deleted and the folder is created if needed, so the file
				// always starts empty.
				String fileName = Environment.getExternalStorageDirectory().getAbsolutePath()
						+ File.separator + "otdrDownload/" + ByteUtils.deviceId + "p.txt";
				File file = new File(fileName);
				if (file.exists()) {
					file.delete();
					Log.d(logTag, "删除旧文件");
				}
				//文件夹不存在则创建
				File destDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
						+ File.separator + "otdrDownload" + File.separator);
				if (!destDir.exists()) {
					destDir.mkdirs();
				}
				file.createNewFile();
				output = new FileOutputStream(file);

				byte data[] = new byte[4096];
				long total = 0;
				int count;
				// Progress is the percentage of bytes written so far: 2048 of 8192 gives 25.
				// getContentLength returns -1 when the size is unknown, and then no progress is
				// published.
				while ((count = input.read(data)) != -1) {
					// Cancellation is checked once per 4096-byte chunk, and the partial file is
					// left on disk.
					if (isCancelled()) {
						input.close();
						return null;
					}
					total += count;
					// publishing the progress....
					if (fileLength > 0) // only if total length is known
						publishProgress((int) (total * 100 / fileLength));
					output.write(data, 0, count);
					output.flush();
				}
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return e.toString();
			} finally {
				try {
					if (output != null)
						output.close();
					if (input != null)
						input.close();
					if (connection != null)
						connection.disconnect();
				} catch (IOException ignored) {
					ignored.printStackTrace();
				}
			}
		}


		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			wakeLock.release();
			progressDialog.dismiss();
			if (result != null)
				Toast.makeText(DrawModOtdrActivity.this, "Download Error: " + result, Toast.LENGTH_LONG).show();
			else {
				// State 2 marks the template as used. The locate menu item requires state 1, so
				// another locate needs a fresh template.
				ByteUtils.templateState = 2;
				// 弹出对话框
				AlertDialog.Builder builder = new AlertDialog.Builder(DrawModOtdrActivity.this);
				builder.setMessage("文件下载完成，是否查看")
						.setNegativeButton("取消", null)
						.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// 打开下载的数据
								openDownloadedData();
							}
						}).show();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			progressDialog.setIndeterminate(false);
			// A maximum of 100 matches the percentage computed in doInBackground.
			progressDialog.setMax(100);
			progressDialog.setProgress(progress[0]);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// take CPU lock to keep the CPU running during download
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					getClass().getName());
			wakeLock.acquire();
			progressDialog.show();
		}
	}

	/**
	 * Shared teardown for both phases: it dismisses whichever dialog is current and disconnects
	 * the HTTP connection and the socket if they exist. It does nothing once the activity is
	 * finishing.
	 */
	public void closeConnections() {
		if (!isFinishing()) {
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Reads back the file that DownloadTask saved. DrawPointOtdrActivity is started only when
	 * readFile returns "Success" and isValid holds; the other known results each show a toast.
	 */
	void openDownloadedData() {
		Intent otdrIntent = new Intent(DrawModOtdrActivity.this, DrawPointOtdrActivity.class);

		String filePath = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/otdrDownload/" + ByteUtils.deviceId + "p.txt";
		PointDataResolve pointData = new PointDataResolve(filePath);
		String readMsg = pointData.readFile();
		switch (readMsg) {
			case "File Not Found":
				Toast.makeText(DrawModOtdrActivity.this,
						"未找到ID号为" + ByteUtils.deviceId + "的数据！", Toast.LENGTH_LONG).show();
				break;
			case "Read Error":
				Toast.makeText(DrawModOtdrActivity.this, "读取数据出错！", Toast.LENGTH_LONG).show();
				break;
			case "File Length Error":
				Toast.makeText(DrawModOtdrActivity.this, "读取数据出错！", Toast.LENGTH_LONG).show();
				break;
			case "Success":
				if (pointData.isValid()) {
					otdrIntent.putExtra("OTDR", pointData);
					startActivity(otdrIntent);
				} else {
					Toast.makeText(DrawModOtdrActivity.this, "数据有误，请重新下载！", Toast.LENGTH_LONG).show();
				}
				break;
		}
	}
}
