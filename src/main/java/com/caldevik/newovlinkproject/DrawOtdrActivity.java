/*
 * Shows a trace passed in through the intent as a line chart with a marker line that the user can
 * step left or right one sample at a time. The marker position is converted to metres (index times
 * range scale) and stored in ByteUtils.poleDistance when the chart is built, when the wave view is
 * opened and when leaving, so other screens read a distance rather than an index. The menu also
 * opens the event list with the trace's events.
 */
package com.caldevik.newovlinkproject;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.caldevik.gfdproject.R;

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

public class DrawOtdrActivity extends AppCompatActivity{

    private String logTag = "OTDR波形绘制页面";

    private LineChartView chartView;
    private PoleLine poleLine;
    float[] samples;
    DataResolve otdrData;

    /**
     * The viewport's left is 0, right is the point count and bottom is 0, while the top is kept
     * from the maximum derived from the data. Setting it as both the current and the maximum
     * viewport limits horizontal zoom (up to 100x) and panning to the trace.
     */
    void setupChart(){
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

    LineChartData buildChartData(){
        LineChartData data = new LineChartData();
        data.setLines(buildLines());
        data.setValueLabelBackgroundEnabled(true);
        // The marker is added after the trace, so the trace is lines[0] and the marker is
        // lines[1].
        data.getLines().add(buildPoleLine());
        data.setAxisXBottom(buildXAxis());
        data.setAxisYLeft(buildYAxis());

        return data;
    }

    List<Line> buildLines(){
        List<PointValue> values = new ArrayList<PointValue>();
        float rangeScale = otdrData.getRangeScale();
        for(int i=0; i<samples.length; ++i){
			PointValue pointValue = new PointValue(i,samples[i]);
            // Each label is a distance in whole metres: sample 400 at a range scale of 2.5 gives
            // "1000m". The labels are not drawn because setHasLabels is false.
            pointValue.setLabel(String.valueOf(Math.round(i * rangeScale)+"m"));
            values.add(pointValue);
        }

        Line line = new Line(values);
        line.setColor(ContextCompat.getColor(this,R.color.colorPrimaryDark));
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
     * Starts the marker at the tail index and keeps the PoleLine in a field, so the menu handlers
     * can move it and onBackPressed can read its index.
     */
    PoleLine buildPoleLine(){
        poleLine = new PoleLine();
        poleLine.setHasLines(true);
        poleLine.setColor(ContextCompat.getColor(this, R.color.colorAccent));
        poleLine.setStrokeWidth(2);
        int tailValue = otdrData.getTailValue();
        poleLine.moveTo(tailValue);
        // Stores a distance in metres, not an index: a tail index of 400 at a range scale of 2.5
        // gives 1000.
        ByteUtils.poleDistance = Math.round(tailValue * otdrData.getRangeScale());
        return poleLine;
    }

    Axis buildXAxis(){
        List<AxisValue> values = new ArrayList<>();
        float rangeScale = otdrData.getRangeScale();// 量程精度
        for(int i=0; i<samples.length; ++i){
            // Each label is in kilometres with one decimal: i=400 with a scale of 2.5 gives
            // round(10.0)=10, and 10/10.0 = 1.0.
            AxisValue axisValue = new AxisValue(i).setLabel(String.valueOf(Math.round(i*rangeScale/100)/10.0f));
            values.add(axisValue);
        }

        Axis axis = new Axis();
        axis.setTextColor(ContextCompat.getColor(this,R.color.md_grey_700_color_code));
        axis.setName("距离（km）");
        axis.setTextSize(11);
        axis.setHasTiltedLabels(false);
        axis.setMaxLabelChars(7);
        axis.setValues(values);
        axis.setHasLines(true);

        return axis;
    }

    Axis buildYAxis(){
        Axis axis = new Axis();
        axis.setName("损耗（dB）");
        axis.setTextSize(11);
        axis.setTextColor(ContextCompat.getColor(this,R.color.md_grey_700_color_code));

        return axis;
    }

    @Override
    public void onBackPressed() {
        // Recomputed from the current marker index, so the stored distance includes any moves made
        // with the menu.
        ByteUtils.poleDistance = Math.round(poleLine.index * otdrData.getRangeScale());
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw_otdr);
        chartView = findViewById(R.id.line_chart);
        otdrData = (DataResolve) getIntent().getSerializableExtra("OTDR");
        // DrawWaveActivity gives no trace when the stored file can't be read
        if (otdrData == null) {
            finish();
            return;
        }
        // The header is parsed before samples are read and before the chart builders ask for the
        // point count, range scale and tail value.
        otdrData.parseHeader();
        samples = otdrData.readSamples();
        setupChart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_otdr,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case R.id.showEventList:
                Intent viewEventListIntent = new Intent(DrawOtdrActivity.this, EventListActivity.class);
                // Passes the events from the same DataResolve to EventListActivity under the key
                // "event".
                viewEventListIntent.putExtra("event",otdrData.getEvents());
                startActivity(viewEventListIntent);
                break;
            case R.id.pole_left:
                // Each step moves the marker by one sample, and invalidate redraws the chart at
                // the new position.
                poleLine.moveBy(-1);
                chartView.invalidate();
                break;
            case R.id.pole_right:
                poleLine.moveBy(+1);
                chartView.invalidate();
                break;
            case R.id.showEvent:
                // Stored before DrawWaveActivity starts, so it sees the marker's current distance.
                ByteUtils.poleDistance = Math.round(poleLine.index * otdrData.getRangeScale());
                Intent showAveWave = new Intent(DrawOtdrActivity.this, DrawWaveActivity.class);
                startActivity(showAveWave);
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
