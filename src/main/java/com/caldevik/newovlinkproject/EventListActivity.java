/*
 * Lists a trace's events as text rows, one row per Object[] in the "event" extra, in a plain
 * single-text list.
 */
package com.caldevik.newovlinkproject;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.caldevik.gfdproject.R;

import java.util.ArrayList;

//事件列表页面，"event" 为 DataResolve.getEvents()
public class EventListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_list);
        ArrayList<Object[]> events = (ArrayList<Object[]>) getIntent().getSerializableExtra("event");
        ArrayList<String> rows = new ArrayList<>();
        // Passing the array itself as the varargs argument spreads its seven elements over the
        // seven %s in order; OtdrTest checks that a row contains every one of them.
        for (Object[] event : events) {
            // 序号、类型、距离、回波损耗、插入损耗、平均衰减、累计衰减
            rows.add(String.format("事件%s  类型：%s  距离：%sm\n回波损耗：%sdB  插入损耗：%sdB\n"
                    + "平均衰减：%sdB/km  累计衰减：%sdB", event));
        }
        ListView eventList = findViewById(R.id.event_list);
        eventList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }
}
