/*
 * Lists 1 to MAX_DAYS days as single-choice rows and pre-checks the row matching the "last_select"
 * extra. A tap returns the row's label and its day count to the caller with result code
 * WarningSettingActivity.PICK_DATE, then closes the screen.
 */
package com.melnetor.aphone.car;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melnetor.aphone.BaseActivity;
import com.melnetor.aphone.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 防盗时长选择, 上次选择的天数("last_select")被标出, 点选后把结果交回WarningSettingActivity.
 */
public class DurationSelActivity extends BaseActivity {
	
	/**
	 * 可选的最多天数, 第n行为n天.
	 */
	private static final int MAX_DAYS = 7;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.duration_sel_activity);
		((TextView) findViewById(R.id.title_bar)).setText("防盗时长");
		ListView list = (ListView) findViewById(R.id.duration_list);
		List<String> days = new ArrayList<String>();
		for (int i = 1; i <= MAX_DAYS; i++) {
			days.add(i + "天");
		}
		list.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_single_choice, days));
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The default 0 lies outside 1..MAX_DAYS, so no row is checked when the extra is absent.
		// Day n sits at row n-1: last_select 3 checks row 2.
		int last = getIntent().getIntExtra("last_select", 0);
		if (last >= 1 && last <= MAX_DAYS) {
			list.setItemChecked(last - 1, true);
		}
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				data.putExtra(WarningSettingActivity.DATE_DURATION,
						(String) parent.getItemAtPosition(position));
				// Rows are zero-based, so a tap on position 0 returns 1 day and position 6 returns
				// 7.
				data.putExtra("duration_time", position + 1);
				setResult(WarningSettingActivity.PICK_DATE, data);
				finish();
			}
		});
	}
}
