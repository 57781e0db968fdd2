/*
 * Sets start and end times. Two PickerLayouts, hour and minute, edit whichever row mCurrent points
 * at, and each pick rewrites that row's label. Tapping a row switches mCurrent and moves the
 * pickers to that row's stored values. Initial times and the first active row come from intent
 * extras that default to 0, and Back returns all four values as the result.
 */
package com.melnetor.aphone.car;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melnetor.aphone.BaseActivity;
import com.melnetor.aphone.R;
import com.melnetor.aphone.utils.CommonUtil;
import com.melnetor.aphone.view.PickerLayout;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class TimerActivity extends BaseActivity {
	
	@ViewInject(R.id.title_bar)
	private TextView mTitle;
	
	@ViewInject(R.id.start)
	private View mStartView;
	
	@ViewInject(R.id.end)
	private View mEndView;
	
	@ViewInject(R.id.start_time)
	private TextView mStart;
	
	@ViewInject(R.id.end_time)
    private TextView mEnd;
	
	private PickerLayout mHourLayout;
	
	private PickerLayout mMinLayout;
	
	private TextView mCurrent;
	
	/**
	 * hour and minute hold the start time, endhour and endminute the end time; every label and the
	 * returned result are built from these four.
	 */
	private int hour;
	
	private int minute;
	
	private int endhour;
	
	private int endminute;
	
	/**
	 * 0 opens with the start row active; any other value opens on the end row.
	 */
	private int select = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timer_activity);
		ViewUtils.inject(this);
		mTitle.setText("防盗时间设定");
		init();
	}
	
	private void init() {
		hour = getIntent().getIntExtra("start_hour", 0);
		minute = getIntent().getIntExtra("start_minute", 0);
		endhour = getIntent().getIntExtra("end_hour", 0);
		endminute = getIntent().getIntExtra("end_minute", 0);
		select = getIntent().getIntExtra("select", 0);
		mStart.setText("开启时间" + CommonUtil.getTimeStr(hour) + ":" +
				CommonUtil.getTimeStr(minute));
		mEnd.setText("关闭时间" + CommonUtil.getTimeStr(endhour) + ":" +
			    CommonUtil.getTimeStr(endminute));
		// These defaults select the start row; the select branch below then overrides them, so the
		// end row wins when select is non-zero.
		mCurrent = mStart;
	
		mStartView.setBackgroundColor(getResources().getColor(R.color.gray));
		mHourLayout = (PickerLayout) findViewById(R.id.hour);
		mMinLayout = (PickerLayout) findViewById(R.id.minute);
		mHourLayout.setSeletion(hour);
		mMinLayout.setSeletion(minute);
		
		if(select == 0) {
		    mStartView.setBackgroundColor(getResources().getColor(R.color.gray));
		    mEndView.setBackgroundColor(Color.WHITE);
		    mCurrent = mStart;
		    mHourLayout.setSeletion(hour);
			mMinLayout.setSeletion(minute);
		}else {
			mEndView.setBackgroundColor(getResources().getColor(R.color.gray));
		    mStartView.setBackgroundColor(Color.WHITE);
		    mCurrent = mEnd;
		    mHourLayout.setSeletion(endhour);
			mMinLayout.setSeletion(endminute);
		}
	
		mStartView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mStartView.setBackgroundColor(getResources().getColor(R.color.gray));
				mCurrent = mStart;
				mEndView.setBackgroundColor(Color.WHITE);
				mHourLayout.setSeletion(hour);
				mMinLayout.setSeletion(minute);
			}
		});
		
		mEndView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mEndView.setBackgroundColor(getResources().getColor(R.color.gray));
				mStartView.setBackgroundColor(Color.WHITE);
				mCurrent = mEnd;
				mHourLayout.setSeletion(endhour);
				mMinLayout.setSeletion(endminute);
			}
		});
		
		mHourLayout.setOnPickListener(new PickerLayout.OnPickListener() {
			
			@Override
			public void onPick(int index) {
				if(mCurrent != null) {
					// mCurrent is compared by identity with mStart to decide which pair of fields
					// the picked index updates; the index is stored directly as the hour.
					if(mCurrent == mStart) {
						hour = index;
						// The label combines the new hour with the unchanged minute of the same
						// row.
						mCurrent.setText("开启时间" + CommonUtil.getTimeStr(hour) +
								":"+CommonUtil.getTimeStr(minute));
					}else{
						endhour = index;
						mCurrent.setText("关闭时间" + CommonUtil.getTimeStr(endhour) +
								":" + CommonUtil.getTimeStr(endminute));
					}	
				}
			}
		});
		
		mMinLayout.setOnPickListener(new PickerLayout.OnPickListener() {
			
			@Override
			public void onPick(int index) {
				if(mCurrent != null) {
					if(mCurrent == mStart) {
						// Routes the same way as the hour picker, with the index stored as the
						// minute.
						minute = index;
						mCurrent.setText("开启时间" + CommonUtil.getTimeStr(hour) + ":"
								+ CommonUtil.getTimeStr(minute));
					}else {
						endminute = index;
						mCurrent.setText("关闭时间" + CommonUtil.getTimeStr(endhour) +
								":" + CommonUtil.getTimeStr(endminute));
					}
				}
			}
		});
		
	
		
	}

	@Override
	public void onBackPressed() {
		Intent results = new Intent();
		// These result keys differ from the incoming extras ("start_hou" versus "start_hour"), so
		// the caller must read these names.
		results.putExtra("start_hou", hour);
		results.putExtra("end_hou", endhour);
		results.putExtra("start_min", minute);
		results.putExtra("end_min", endminute);
		// Set before super.onBackPressed(), which finishes the activity. PICK_TIME is returned
		// even if nothing changed.
		setResult(WarningSettingActivity.PICK_TIME, results);
		super.onBackPressed();
	}
	
}
