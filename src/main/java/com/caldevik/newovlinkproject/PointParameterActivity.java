/*
 * Runs a single-point measurement for the current device. It sends the device id and pole index
 * over a TCP socket on a plain thread, waits for a fixed ready reply, then downloads the result
 * file over HTTP to external storage, and it can open that file in DrawPointOtdrActivity. The
 * sender thread reports to the handler with what 1 for a reply and what 2 for an error, and a
 * reply that matches the ready text starts FileDownloadTask. Server address, device id, pole index
 * and template state come from ByteUtils statics. The progressDialog, socket and connection fields
 * are reused across steps, so cancelRequests can close whichever one is open.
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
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

//单点测试页面
public class PointParameterActivity extends android.support.v7.app.AppCompatActivity implements
		View.OnClickListener {

	final String logTag = "参数设置页面";
	ProgressDialog progressDialog;// 数据查询等待
	HttpURLConnection connection;// 数据下载连接
	/**
	 * Payload of the type 6 packet; sendParamsInBackground copies only into its first four bytes.
	 */
	byte[] paramBytes = new byte[12];
	/**
	 * Set by the sender thread and closed on the UI thread by cancelRequests; closing it makes a
	 * blocked read throw, which ends up as a what 2 message.
	 */
	Socket socket = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_point_parameter);

		// 保持屏幕常亮
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		initButtons();
	}

	/**
	 * Both buttons route to onClick, which dispatches by view id.
	 */
	void initButtons() {

		findViewById(R.id.sendParamBtn).setOnClickListener(this);
		findViewById(R.id.drawOtdrBtn).setOnClickListener(this);

	}

	// 显示定位进度框
	void showLocatingDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("正在定位");
		progressDialog.setMessage("故障定位需要较长时间，请耐心等待...");
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);// 不允许自动取消，只能按后退键取消
		progressDialog.setOnKeyListener(keyListener);// 监听键盘事件
		progressDialog.show();

		// The send starts only after the dialog is shown, so even a fast reply finds
		// progressDialog set when the handler dismisses it.
		sendParamsInBackground();
	}

	// 发送定位指令在后台
	void sendParamsInBackground() {
		Thread sendThread = new Thread(new Runnable() {

			@Override
			public void run() {
				OutputStream out = null;
				InputStream in = null;
				Message msg = new Message();
				// The port depends on the last digit of deviceId: for deviceId 13, 13 % 10 * 2 is
				// 6, giving port 62037, since * and % bind before +.
				try {

					// 初始化连接
					socket = new Socket(ByteUtils.serverAddress,
							62031 + ByteUtils.deviceId % 10 * 2);
					// Each read blocks for at most 90 s; a timeout raises SocketTimeoutException,
					// an IOException, so it is reported as what 2.
					socket.setSoTimeout(90000);
					out = new BufferedOutputStream(socket
							.getOutputStream());
					in = new BufferedInputStream(
							 socket.getInputStream());

					// 发送数据-----------------------------------
					out.write(ByteUtils.toBytesBigEndian(ByteUtils.deviceId));
					// The device id is written and flushed on its own before the parameter packet
					// follows.
					out.flush();
					// Only the first 4 of the 12 bytes are set, to poleIndex in little-endian order.
					// Bytes 4 to 11 stay zero.
					System.arraycopy(ByteUtils.toBytesLittleEndian(ByteUtils.poleIndex), 0, paramBytes,
							0, 4);
					out.write(ByteUtils.buildPacket((byte) 6, paramBytes));
					out.flush();

					Log.d(logTag, "发送完成，等待接收返回消息");

					// 接受服务器返回数据------------------------------
					byte[] response = new byte["[otdr]server data ready"
							.length()];
					// response is sized to the ready text, 23 bytes, so readFully takes one
					// fixed-length reply that the handler compares as a whole.
					int receiveCode = -1;

					// 读取返回信息
					Thread.sleep(3000);// 等待服务器接受数据
					Log.d(logTag, "未读字节："+in.available());
					// When nothing is buffered, readFully blocks for the whole reply; when bytes
					// are already waiting, each pass reads and drops one byte, so 5 buffered bytes
					// mean five passes before readFully runs. Either read returning -1 is reported
					// as what 2 with the text no client.
					while (true) {
						if (in.available() == 0) {
							receiveCode = ByteUtils.readFully(in, response);
							if (receiveCode == -1) {
								msg.what = 2;
								msg.obj = "no client";
								handler.sendMessage(msg);
								return;
							}
							Log.d(logTag, "收到返回消息："+new String(response));
							// The raw bytes go to the handler, which decodes them with the
							// platform default charset.
							msg.obj = response;
							msg.what = 1;
							handler.sendMessage(msg);
							break;
						} else {
							receiveCode = in.read();// 测试连接
							if (receiveCode == -1) {
								msg.what = 2;
								msg.obj = "no client";
								handler.sendMessage(msg);
								return;
							}
						}
					}

					in.close();
					out.close();
					socket.close();

				} catch (IOException e) {
					// Any IOException, including a timeout or a socket closed by cancelRequests,
					// reaches the handler with the exception itself, whose toString becomes the
					// toast text.
					msg.what = 2;
					msg.obj = e;
					handler.sendMessage(msg);
					e.printStackTrace();
					try {
						if (socket != null) {
							socket.close();
						}
						if (in != null) {
							in.close();
						}
						if (out != null) {
							out.close();
						}
					} catch (IOException e1) {
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		});
		sendThread.start();
	}

	// handler
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Created with no Looper argument in a field initializer, so it is bound to the main
			// thread and may touch dialogs and toasts.
			switch (msg.what) {

			case 1:// 收到返回
				// This must run before startDownload, which replaces progressDialog and shows the
				// new one; a later cancelRequests would dismiss the download dialog instead.
				cancelRequests();
				String response = new String((byte[]) msg.obj);
				// Only an exact match of all 23 bytes starts the download; any other reply only
				// shows an error toast.
				if (response.equals("[otdr]server data ready")) {
					Toast.makeText(PointParameterActivity.this, "数据接收完成",
							Toast.LENGTH_LONG).show();
					startDownload();
				} else {
					Toast.makeText(PointParameterActivity.this, "返回信息有误",
							Toast.LENGTH_LONG).show();
				}
				break;

			case 2:// 连接异常
				cancelRequests();
				// msg.obj is either the no client text or an IOException; both are shown through
				// toString.
				String errorString = msg.obj.toString();
				Toast.makeText(PointParameterActivity.this,
						"error: " + errorString, Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	// 文件下载
	void startDownload() {
		// The dialog is set up here but shown by FileDownloadTask.onPreExecute, which execute runs
		// on this thread before it returns.
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("测试完成，正在接受数据");
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);
		progressDialog.setOnKeyListener(keyListener);
		final FileDownloadTask task = new FileDownloadTask(
				this);
		// For deviceId 13 the remote file is 13p.txt under /otdr/ on port 8080, the same name the
		// task saves and openOtdrResult reads.
		task.execute("http://" + ByteUtils.serverAddress + ":8080/otdr/" + ByteUtils.deviceId
				+ "p.txt");
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				task.cancel(true);
			}
		});
	}

	// 取消请求
	public void cancelRequests() {
		// Does nothing once the activity is finishing. Otherwise it dismisses the current dialog
		// and closes whichever of connection and socket is set, ignoring close errors; the fields
		// keep their objects, so a later call closes them again.
		if (!this.isFinishing()) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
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

	// 监听进度条的键盘事件
	private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Only the key-down of back triggers cancelling, so the matching key-up does not run
			// it twice.
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_DOWN) {

				cancelRequests();
			}
			// Returning false leaves the event unconsumed for the dialog's default handling.
			return false;
		}

	};

	// 打开结果页面
	void openOtdrResult() {
		// Reads the file at the path FileDownloadTask writes and opens the chart only when
		// readFile returns Success and isValid is true.
		Intent intent = new Intent(PointParameterActivity.this,
				DrawPointOtdrActivity.class);

		String fileUri = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/otdrDownload/" + ByteUtils.deviceId + "p"
				+ ".txt";// 文件名格式：设备id+标识符+".txt";

		PointDataResolve pointDataResolve = new PointDataResolve(fileUri);

		// 判断本地文件
		String fileResult = pointDataResolve.readFile();
		// Any other readFile result does nothing.
		switch (fileResult) {
		case "Success":
			// 判断文件内容
			boolean dataResult = pointDataResolve.isValid();
			if (dataResult) {
				// This putExtra overload compiles only because PointDataResolve is Serializable or
				// Parcelable.
				intent.putExtra("OTDR", pointDataResolve);
				startActivity(intent);
			} else {
				Toast.makeText(PointParameterActivity.this, "数据有误，请重新下载！",
						Toast.LENGTH_LONG).show();
			}
			break;
		case "File Length Error":
		case "Read Error":
			Toast.makeText(PointParameterActivity.this, "读取数据出错！",
					Toast.LENGTH_LONG).show();
			break;
		case "File Not Found":
			Toast.makeText(PointParameterActivity.this,
					"未找到ID号为" + ByteUtils.deviceId + "的数据！", Toast.LENGTH_LONG).show();
			break;

		}
	}

	// 文件下载类
	private class FileDownloadTask extends AsyncTask<String, Integer, String> {

		/**
		 * Used only to look up PowerManager in onPreExecute.
		 */
		private Context context;
		/**
		 * Partial wake lock taken in onPreExecute and released in onPostExecute, keeping the CPU
		 * running while the file is fetched.
		 */
		private PowerManager.WakeLock wakeLock;

		public FileDownloadTask(Context context) {
			this.context = context;
		}

		/**
		 * Returns null when the file was fully written or the task was cancelled, and otherwise an
		 * error text that onPostExecute shows.
		 */
		protected String doInBackground(String... sUrl) {
			InputStream input = null;
			OutputStream output = null;
			try {
				URL url = new URL(sUrl[0]);
				// Stored in the activity field so cancelRequests on the UI thread can disconnect
				// it mid-download.
				connection = (HttpURLConnection) url
						.openConnection();
				connection.setConnectTimeout(ByteUtils.timeoutMs);// 10秒
				connection.setReadTimeout(ByteUtils.timeoutMs);// 10秒
				connection.connect();

				// expect HTTP 200 OK, so we don't mistakenly save error report
				// instead of the file
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Log.d(logTag,
							"Server returned HTTP "
									+ connection.getResponseCode() + " "
									+ connection.getResponseMessage());
					return "Server returned HTTP "
							+ connection.getResponseCode() + " "
							+ connection.getResponseMessage();
				}
				Log.d(logTag, "连接成功");
				// 文件长度
				int fileLength = connection.getContentLength();

				Log.d(logTag, "文件长度：" + fileLength);
				// download the file
				input = connection.getInputStream();
				String path = Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ File.separator
						+ "otdrDownload/"
						+ ByteUtils.deviceId + "p.txt";// 文件名
				File file = new File(path);
				// An existing file of the same name is deleted, and createNewFile below makes an
				// empty one before writing starts.
				if (file.exists()) {
					file.delete();
					Log.d(logTag, "删除旧文件");
				}
				// The directory is created when missing, because createNewFile fails without its
				// parent.
				File dir = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ File.separator
						+ "otdrDownload"
						+ File.separator);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				file.createNewFile();
				output = new FileOutputStream(file);
				byte data[] = new byte[4096];
				long total = 0;
				int count;
				// Cancellation is checked only after a read returns, so a blocked read delays it
				// until data or the read timeout arrives.
				while ((count = input.read(data)) != -1) {
					// stop when the task is cancelled
					if (isCancelled()) {
						input.close();
						return null;
					}
					// getContentLength gives -1 when the length is unknown, so progress is
					// published only for a positive length; 2048 of 8192 bytes gives 2048 * 100 /
					// 8192 = 25. total is long, so total * 100 does not overflow int.
					total += count;
					// publishing the progress....
					if (fileLength > 0) // only if total length is known
						publishProgress((int) (total * 100 / fileLength));
					output.write(data, 0, count);
					output.flush();
				}
			} catch (IOException e) {
				e.printStackTrace();
				return e.toString();
			} finally {
				// Runs on every return, including error returns and cancellation, closing the
				// file, the stream and the connection.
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
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground, so the lock and the dialog are in place
			// before any byte is read.
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					getClass().getName());
			wakeLock.acquire();
			progressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			// Switches to a 0 to 100 bar on the first report, using the percent from
			// doInBackground.
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			progressDialog.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			wakeLock.release();
			progressDialog.dismiss();
			// null means the file was fully written; any other value is the HTTP status line or
			// the exception text.
			if (result != null) {
				Toast.makeText(PointParameterActivity.this,
						"Download Error: " + result, Toast.LENGTH_LONG).show();
			} else {
				new android.support.v7.app.AlertDialog.Builder(
						PointParameterActivity.this).setMessage("文件下载完成，是否查看")
						.setNegativeButton("取消", null)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// templateState 2 marks the template as used. Another send then needs a
								// fresh template, because sendParamBtn requires templateState == 1.
								ByteUtils.templateState = 2;
								openOtdrResult();
							}
						}).show();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// 采集波形按钮
		case R.id.sendParamBtn:

			// The template counts as valid only within 100000 ms (100 s) of templateTime, and only
			// while templateState is 1.
			if (System.currentTimeMillis()-ByteUtils.templateTime > 100000
					|| ByteUtils.templateState != 1) {
				Toast.makeText(PointParameterActivity.this, "模板过期，请重新获取模板",
						Toast.LENGTH_LONG).show();
			} else {
				showLocatingDialog();
			}
			break;

		// 查看Otdr按钮
		case R.id.drawOtdrBtn:
			// Opens whatever file an earlier download left on disk, with no template check.
			openOtdrResult();
			break;
		}

	}

}
