/*
 * Lets the user pick OTDR template test settings from four spinners and packs them into a 12-byte
 * block. It sends that block over a TCP socket to a server and waits for a ready reply. It then
 * downloads the resulting trace file over HTTP and opens it in a trace view. A send click runs
 * collectParameters, then startTest shows a blocking dialog while a worker thread sends and waits.
 * The thread posts its outcome to handler, which calls startDownload on the ready reply, and
 * DownloadTask saves the file and offers openOtdrFile. The socket, httpConnection and
 * progressDialog fields are shared across these steps so closeConnections can tear them down.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.caldevik.gfdproject.R;
import com.rey.material.widget.Spinner;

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

public class ModParameterActivity extends AppCompatActivity implements View.OnClickListener, Spinner.OnItemSelectedListener {

	Spinner waveLengthSpinner;//波长、量程、脉宽、测试时间下拉折叠选择框
	Spinner rangeSpinner;
	Spinner pulseWidthSpinner;
	Spinner testTimeSpinner;
	String[] waveLengths;
	String[] ranges;
	String[] testTimes;

	/**
	 * Kept as a field so closeConnections, on the UI thread, can disconnect a download started
	 * inside DownloadTask.
	 */
	HttpURLConnection httpConnection;
	/**
	 * Assigned by the worker thread in connectAndSend and closed from closeConnections when a
	 * result arrives or the user presses back.
	 */
	Socket socket;
	ProgressDialog progressDialog;
	
	/**
	 * Used as the log tag for every Log.d call in this class.
	 */
	final String pageName = "模板参数设置页面";

	/**
	 * collectParameters indexes this by the range spinner's position, so each range position needs
	 * a pulse-width list here.
	 */
	String[][] pulseWidthOptions = new String[8][];
	/**
	 * Filled by collectParameters before each send: bytes 0 to 3 hold range, 4 to 7 pulse width, 8
	 * to 11 test time.
	 */
	byte[] paramBytes = new byte[12];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mod_parameter);
		// Keeps the screen on while this activity's window is shown, across the long test and
		// download.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		initViews();
		bindClickListeners();//绑定单击监听
	}

	@Override
	public void onItemSelected(Spinner spinner, View view, int i, long l) {
		//绑定折叠选择框监听
		switch (spinner.getId()) {
			case R.id.sp_range:
				// Swaps the pulse-width list to the one for the newly chosen range position, so
				// the pulse positions match what collectParameters reads.
				bindSpinner(pulseWidthSpinner, pulseWidthOptions[i]);
				break;
			default:
		}
	}

	//绑定折叠选择框
	void bindSpinner(Spinner spinner, String[] options) {
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.new_spinner, options);
		adapter.setDropDownViewResource(R.layout.new_spinner_dropdown);
		spinner.setAdapter(adapter);
		// Every bound spinner gets this activity as listener, but onItemSelected acts only on the
		// range spinner's id.
		spinner.setOnItemSelectedListener(this);
	}

	//初始化折叠选择框中的条目数据
	void initViews() {
		waveLengthSpinner = findViewById(R.id.sp_waveLength);
		rangeSpinner = findViewById(R.id.sp_range);
		testTimeSpinner = findViewById(R.id.sp_testTime);
		pulseWidthSpinner = findViewById(R.id.sp_pulseWidth);
		waveLengths = getResources().getStringArray(R.array.sp_waveLength);
		ranges = getResources().getStringArray(R.array.sp_range);
		testTimes = getResources().getStringArray(R.array.sp_testTime);
		pulseWidthOptions[0] = getResources().getStringArray(R.array.sp_pulseWidth_1);
		pulseWidthOptions[1] = getResources().getStringArray(R.array.sp_pulseWidth_5);
		pulseWidthOptions[2] = getResources().getStringArray(R.array.sp_pulseWidth_15);
		pulseWidthOptions[3] = getResources().getStringArray(R.array.sp_pulseWidth_30);
		pulseWidthOptions[4] = getResources().getStringArray(R.array.sp_pulseWidth_45);
		pulseWidthOptions[5] = getResources().getStringArray(R.array.sp_pulseWidth_65);
		pulseWidthOptions[6] = getResources().getStringArray(R.array.sp_pulseWidth_85);
		pulseWidthOptions[7] = getResources().getStringArray(R.array.sp_pulseWidth_100);
		bindSpinner(waveLengthSpinner, waveLengths);
		bindSpinner(rangeSpinner, ranges);
		// Starts with list 6 so it matches range position 6, which is selected below.
		bindSpinner(pulseWidthSpinner, pulseWidthOptions[6]);
		bindSpinner(testTimeSpinner, testTimes);

		rangeSpinner.setSelection(6);
		pulseWidthSpinner.setSelection(2);
		testTimeSpinner.setSelection(2);
	}

	//绑定单击监听
	void bindClickListeners() {
		findViewById(R.id.sendParamBtn).setOnClickListener(this);
		findViewById(R.id.drawOtdrBtn).setOnClickListener(this);

		findViewById(R.id.otdr_preset_1).setOnClickListener(this);
		findViewById(R.id.otdr_preset_2).setOnClickListener(this);
		findViewById(R.id.otdr_preset_3).setOnClickListener(this);
	}

	//收集所有参数
	void collectParameters() {
		int waveLengthCode = waveLengthSpinner.getSelectedItemPosition();
		int rangeCode = rangeSpinner.getSelectedItemPosition();
		int pulseWidthCode = pulseWidthSpinner.getSelectedItemPosition();
		int testTimeCode = testTimeSpinner.getSelectedItemPosition();

		int waveLength = Integer.parseInt(waveLengths[waveLengthCode]);
		// The entry "自动" (auto) maps to 0, and any other entry is multiplied by 1000, so "20"
		// becomes 20000.
		int range = ranges[rangeCode].equals("自动") ? 0 : Integer.parseInt(ranges[rangeCode]) * 1000;
		// Indexed by rangeCode, relying on the pulse list having been rebound for the current
		// range; "自动" again maps to 0 and numbers are used unscaled.
		int pulseWidth = pulseWidthOptions[rangeCode][pulseWidthCode].equals("自动") ? 0 : Integer.parseInt(pulseWidthOptions[rangeCode][pulseWidthCode]);
		// A test time entry of "30" becomes 30000.
		int testTime = Integer.parseInt(testTimes[testTimeCode]) * 1000;

		// Each int is turned into bytes by ByteUtils.toBytesLittleEndian and copied as 4 bytes
		// into its fixed slot of paramBytes.
		System.arraycopy(ByteUtils.toBytesLittleEndian(range), 0, paramBytes, 0, 4);
		System.arraycopy(ByteUtils.toBytesLittleEndian(pulseWidth), 0, paramBytes, 4, 4);
		System.arraycopy(ByteUtils.toBytesLittleEndian(testTime), 0, paramBytes, 8, 4);
	}

	//开始测试，显示等待对话框，并连接服务器发送参数
	void startTest() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("正在测试");
		progressDialog.setMessage("模板获取需要较长时间，请耐心等待...");
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Touch and back can't cancel the dialog, but keyListener still closes the connection on
		// back, and that dismisses this dialog.
		progressDialog.setCancelable(false);
		progressDialog.setOnKeyListener(keyListener);
		progressDialog.show();
		// Returns at once; the network work runs on its own thread and reports back through
		// handler.
		connectAndSend();
	}

	//连接服务器并发送测试参数
	void connectAndSend() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A what of 1 carries the reply bytes and a what of 2 an error object; handler
				// acts on them on the UI thread.
				Message message = new Message();
				BufferedOutputStream out = null;
				BufferedInputStream in = null;
				try {
					// The port depends on the device id's last decimal digit: for id 37, 37 % 10 *
					// 2 = 14, giving port 62045.
					socket = new Socket(ByteUtils.serverAddress, 62031 + ByteUtils.deviceId % 10 * 2);
					// A read blocked for 90 s throws SocketTimeoutException, an IOException, which
					// is reported as what 2.
					socket.setSoTimeout(90000);
					out = new BufferedOutputStream(socket.getOutputStream());
					in = new BufferedInputStream(socket.getInputStream());

					// The device id goes first, then a type-5 packet built from paramBytes; each
					// is flushed so it goes out without waiting for more data.
					out.write(ByteUtils.toBytesBigEndian(ByteUtils.deviceId));
					out.flush();
					out.write(ByteUtils.buildPacket((byte) 5, paramBytes));
					out.flush();

					Log.d(pageName, "发送完成，等待接收返回消息");
					// Sized to the 23-byte ready reply, which is read whole even when it arrives
					// in parts. The handler compares all 23 bytes.
					byte[] result = new byte["[otdr]server data ready".length()];

					// Waits 3 s before checking input, so bytes the server has already sent are
					// buffered and then discarded by the loop below.
					Thread.sleep(3000);

					Log.d(pageName, "未读字节：" + in.available());
					//丢弃已到达的字节，无剩余数据时读取服务器返回消息
					do {
						if (in.available() == 0) {
							// A -1 result is treated as the server side being gone and reported as
							// no client.
							if (ByteUtils.readFully(in, result) == -1) {
								message.what = 2;
								message.obj = "no client";
								handler.sendMessage(message);
								return;
							} else {
								Log.d(pageName, "收到返回消息：" + new String(result));
								message.obj = result;
								message.what = 1;
								handler.sendMessage(message);
								// Closed here on success; the IOException path closes them in its
								// catch block instead.
								in.close();
								out.close();
								socket.close();
								return;
							}
						}
					} while (in.read() != -1);
					message.what = 2;
					message.obj = "no client";
					handler.sendMessage(message);
				} catch (IOException e) {
					message.what = 2;
					message.obj = e;
					handler.sendMessage(message);
					e.printStackTrace();
					try {
						if (socket!= null) {
							socket.close();
						}
						if (in != null) {
							in.close();
						}
						if (out != null) {
							out.close();
						}
					} catch (IOException e0) {
					}

				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}).start();
	}

	//开始从服务器端下载数据文件
	void startDownload() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("测试完成，正在接受数据");
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);
		progressDialog.setOnKeyListener(keyListener);
		DownloadTask task = new DownloadTask(this);
		task.execute("http://" + ByteUtils.serverAddress + ":8080/otdr/" + ByteUtils.deviceId + ".txt");
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling interrupts the task; doInBackground checks isCancelled between reads
				// and returns null.
				task.cancel(true);
			}
		});
	}

	/**
	 * Downloads one URL into the local otdrDownload folder and reports progress to progressDialog;
	 * the result string is null on success or cancel and an error text otherwise.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, String> {

		private Context context;
		private PowerManager.WakeLock wakeLock;

		public DownloadTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... sUrl) {
			InputStream input = null;
			OutputStream output = null;
			try {
				URL url = new URL(sUrl[0]);
				// Stored in the activity field so closeConnections can disconnect it from the UI
				// thread.
				httpConnection = (HttpURLConnection) url.openConnection();
				httpConnection.setConnectTimeout(ByteUtils.timeoutMs);
				httpConnection.setReadTimeout(ByteUtils.timeoutMs);
				httpConnection.connect();

				if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK ) {
					Log.d(pageName, "Server returned HTTP "+ httpConnection.getResponseCode()+ " "+ httpConnection.getResponseMessage());
					return "Server returned HTTP "+ httpConnection.getResponseCode()+ " "+ httpConnection.getResponseMessage();
				} else {
					Log.d(pageName, "连接成功");
				}

				// The length is -1 when the server sends none, and progress is then not published.
				int fileLength = httpConnection.getContentLength();
				Log.d(pageName, "文件长度：" + fileLength);

				input = httpConnection.getInputStream();
				String outputFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "otdrDownload/" + ByteUtils.deviceId + ".txt";
				File outputFile = new File(outputFileName);
				// The old file is removed and the folder created before writing, so the download
				// starts from an empty file.
				if (outputFile.exists() ) {
					outputFile.delete();
					Log.d(pageName, "删除旧文件");
				}
				File direct = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "otdrDownload" + File.separator);
				if (!direct.exists()) {
					direct.mkdirs();
				}
				outputFile.createNewFile();

				output = new FileOutputStream(outputFile);

				byte data[] = new byte[4096];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					if (isCancelled()) {
						input.close();
						return null;
					}
					total += count;
					if (fileLength > 0) {
						// Computed in long arithmetic, so 2048 of 8192 bytes gives 2048 * 100 /
						// 8192 = 25.
						publishProgress((int) (total * 100 / fileLength));
					}
					output.write(data, 0, count);
					output.flush();
				}
			} catch (IOException e) {
				e.printStackTrace();
				return e.toString();
			} finally {
				try {
					if (output != null) {
						output.close();
					}
					if (input != null) {
						input.close();
					}
					if (httpConnection != null) {
						httpConnection.disconnect();
					}
				} catch (IOException ignored) {
					ignored.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// A partial wake lock keeps the CPU running during the download even if the screen
			// turns off; it is released in onPostExecute.
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
			wakeLock.acquire();
			progressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			progressDialog.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			wakeLock.release();
			progressDialog.dismiss();
			if (result != null) {
				Toast.makeText(ModParameterActivity.this, "Download Error: " + result, Toast.LENGTH_LONG).show();
			} else {
				// templateState is 1 after a download and 0 when parameters are sent.
				ByteUtils.templateState = 1;
				// The time of the finished download is stored next to templateState.
				ByteUtils.templateTime = System.currentTimeMillis();
				new AlertDialog.Builder(ModParameterActivity.this)
						.setMessage("文件下载完成，是否查看")
						.setNegativeButton("取消", null)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								openOtdrFile();
							}
						})
						.show();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Each preset sets the range, then rebinds the pulse list for that range itself, so
			// the pulse selection index applies to the matching list.
			case R.id.otdr_preset_1:
				rangeSpinner.setSelection(2);
				bindSpinner(pulseWidthSpinner, pulseWidthOptions[2]);
				pulseWidthSpinner.setSelection(3);
				break;
			case R.id.otdr_preset_2:
				rangeSpinner.setSelection(3);
				bindSpinner(pulseWidthSpinner, pulseWidthOptions[3]);
				pulseWidthSpinner.setSelection(2);
				break;
			case R.id.otdr_preset_3:
				rangeSpinner.setSelection(4);
				bindSpinner(pulseWidthSpinner, pulseWidthOptions[4]);
				pulseWidthSpinner.setSelection(2);
				break;
			case R.id.sendParamBtn:
				// Cleared before sending; onPostExecute sets it back to 1 only after a download
				// completes.
				ByteUtils.templateState = 0;
				collectParameters();
				startTest();
				break;
			case R.id.drawOtdrBtn:
				openOtdrFile();
				break;
		}
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					closeConnections();
					// The reply is compared as a String built with the platform charset; any other
					// reply is shown as an error and no download starts.
					if (new String((byte[]) msg.obj).equals("[otdr]server data ready")) {
						Toast.makeText(ModParameterActivity.this, "数据接收完成", Toast.LENGTH_LONG).show();
						startDownload();
					} else {
						Toast.makeText(ModParameterActivity.this, "返回信息有误", Toast.LENGTH_LONG).show();
					}
					break;
				case 2:
					closeConnections();
					// obj is either the text "no client" or the caught IOException.
					String info = msg.obj.toString();
					Toast.makeText(ModParameterActivity.this, "error: " + info, Toast.LENGTH_LONG).show();
			}
		}
	};

	DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Only the back key's key-down acts; returning false leaves the event to default
			// handling.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
				closeConnections();
			}
			return false;
		}
	};

	public void closeConnections() {
		// Skips teardown once the activity is finishing.
		if (isFinishing()) {
			return;
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (httpConnection != null) {
			httpConnection.disconnect();
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}

	//显示波形的页面，ParameterActivity 用 DrawOtdrActivity
	Class<?> traceActivity() {
		return DrawModOtdrActivity.class;
	}

	//打开本地文件，显示波形
	void openOtdrFile() {
		Intent intent = new Intent(ModParameterActivity.this, traceActivity());
		// The same path DownloadTask writes to, so this opens the last file downloaded for this
		// device id.
		String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/otdrDownload/" + ByteUtils.deviceId + ".txt";
		DataResolve otdr = new DataResolve(filePath);
		// readFile returns a status string, and a value not listed here leaves the page unchanged
		// with no message.
		switch (otdr.readFile()) {
			case "File Not Found":
				Toast.makeText(ModParameterActivity.this, "未找到ID号为" + ByteUtils.deviceId + "的数据！", Toast.LENGTH_LONG).show();
				break;
			case "Read Error":
			case "File Length Error":
				Toast.makeText(ModParameterActivity.this, "读取数据出错！", Toast.LENGTH_LONG).show();
				break;
			case "Success":
				// A readable file is shown only if isValid passes; the parsed object is passed to
				// the trace activity as an intent extra.
				if (otdr.isValid()) {
					intent.putExtra("OTDR", otdr);
					startActivity(intent);
				} else {
					Toast.makeText(ModParameterActivity.this, "数据有误，请重新下载！", Toast.LENGTH_LONG).show();
				}
				break;
		}
	}
}
