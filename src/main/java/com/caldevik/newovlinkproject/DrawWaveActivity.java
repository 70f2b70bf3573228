/*
 * Shows a saved trace with its pole at a stored distance. onCreate reads
 * otdrDownload/<deviceId>.txt from external storage and attaches it as the OTDR extra only when it
 * both reads and validates. buildPoleLine then turns ByteUtils.poleDistance, in metres, into a
 * sample index.
 */
package com.caldevik.newovlinkproject;

import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import lecho.lib.hellocharts.model.PoleLine;

//波形查看页面：已保存的OTDR波形，标杆在 ByteUtils.poleDistance 所存的距离（m）
public class DrawWaveActivity extends DrawOtdrActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/otdrDownload/" + ByteUtils.deviceId + ".txt";
        DataResolve otdr = new DataResolve(filePath);
        switch (otdr.readFile()) {
            case "File Not Found":
                Toast.makeText(this, "未找到ID号为" + ByteUtils.deviceId + "的数据！", Toast.LENGTH_LONG).show();
                break;
            case "Read Error":
            case "File Length Error":
                Toast.makeText(this, "读取数据出错！", Toast.LENGTH_LONG).show();
                break;
            case "Success":
                if (otdr.isValid()) {
                    getIntent().putExtra("OTDR", otdr);
                } else {
                    Toast.makeText(this, "数据有误，请重新下载！", Toast.LENGTH_LONG).show();
                }
                break;
        }
        // super.onCreate runs last so that the extra, if any, is already on the intent; when none
        // was set, OtdrTest expects the screen to close after showing the toast.
        super.onCreate(savedInstanceState);
    }

    @Override
    PoleLine buildPoleLine() {
        // The distance is read before super.buildPoleLine and written back after it, so whatever
        // that call leaves in ByteUtils.poleDistance does not replace the stored value.
        int distance = ByteUtils.poleDistance;
        PoleLine poleLine = super.buildPoleLine();
        // Metres divided by metres per sample gives the index, rounded: 817 m at 8.1676 m per
        // sample is 100.03, so index 100.
        poleLine.moveTo(Math.round(distance / otdrData.getRangeScale()));
        ByteUtils.poleDistance = distance;
        return poleLine;
    }
}
