/*
 * Shows and edits a car's anti-theft reminder settings, which are kept on a remote service: a
 * daily time window, a timed reminder that runs for a number of days, and a third switch sent as
 * long_enabled. On creation it loads the stored settings with doSetting(true). Each switch tap,
 * and each return from the time or duration picker, updates local fields and uploads the whole set
 * with doSetting(false). Every successful reply, to a load or an upload, carries a reminder object
 * that overwrites the fields and redraws the switches and texts. The time strings, hour and minute
 * values and durtime are shared by the pickers, the upload and the reply handler.
 */
package com.melnetor.aphone.car;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melnetor.aphone.BaseActivity;
import com.melnetor.aphone.R;
import com.melnetor.aphone.user.LandPageActivity;
import com.melnetor.aphone.user.UserModel;
import com.melnetor.aphone.utils.CommonUtil;
import com.melnetor.aphone.utils.LogUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class WarningSettingActivity extends BaseActivity
{
    /**
     * Request codes for the two pickers; onActivityResult compares the returned result code, not
     * the request code, against these same values.
     */
    public static final int PICK_TIME = 1000;
    public static final int PICK_DATE = 1001;
    /**
     * Extra keys read from the picker's result intent; the request intents use other keys such as
     * start_hour and start_minute.
     */
    public static final String START_HOUR = "start_hou";
    public static final String START_MIN = "start_min";
    public static final String END_HOUR = "end_hou";
    public static final String END_MIN = "end_min";
    public static final String DATE_DURATION = "date_duration";
    @ViewInject(R.id.title_bar)
    private TextView mTitle;
    @ViewInject(R.id.strict_time)
    private ImageView mStrict;
    /**
     * Each switch has an enable flag and a value flag; taps flip the value flag and it is what
     * gets uploaded, while the reply handler sets both flags from the server's state.
     */
    private boolean mStrictEnable = false;
    private boolean mStrictValue = false;
    @ViewInject(R.id.start_time_text)
    private TextView mStartText;
    @ViewInject(R.id.end_time_text)
    private TextView mEndText;
    @ViewInject(R.id.duration_time)
    private ImageView mDuration;
    private boolean mDurationEnable = false;
    private boolean mDurationValue = false;
    @ViewInject(R.id.duration_text)
    private TextView mDurationText;
    @ViewInject(R.id.always_time)
    private ImageView mAlways;
    @ViewInject(R.id.top_bar)
    private View mTopBar;
    /**
     * Daily window as HH:mm:ss strings, sent verbatim as daily_start and daily_end; the hour and
     * minute ints mirror them for the time picker.
     */
    private String start = "00:00:00";
    private String end = "00:00:00";
    private int startHour = 0;
    private int startMinute = 0;
    private int endHour = 0;
    private int endMinute = 0;
    /**
     * Label returned by the duration picker; it is only displayed, and the upload uses durtime
     * instead.
     */
    private String date = null;
    /**
     * Days from now until expiry; each upload adds it to the current date, and each reply
     * recomputes it from expire_time, so it can drop to 0 or below once the expiry has passed.
     */
    private int durtime=1;
    @ViewInject(R.id.duration_metion)
    private TextView mDurationMetion;
    private boolean mAlwaysEnable=false;
    private boolean mAlwaysValue = false;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.warning_setting_activity);
        ViewUtils.inject(this);
        mTitle.setText("防盗设置");
        init();

        mTopBar.setBackgroundResource(R.color.top_bar_bg);
    }

    private void init()
    {
        // Fetch first so the controls reflect the stored state; until the reply arrives, the flags
        // keep their false defaults and the times stay 00:00:00.
        doSetting(true);
        mStrict.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The new value flips the shown value, which the server's reply then confirms.
                if (mStrictValue)
                {
                    mStrictValue = false;
                    mStrict.setImageResource(R.drawable.off);
                }
                else
                {
                    mStrictValue = true;
                    mStrict.setImageResource(R.drawable.on);
                }
                doSetting(false);
            }
        });
        // Each tap sends every field, not only this switch, so the other switches and the times go
        // up with whatever values they hold at that moment.
        mDuration.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                if (mDurationValue)
                {
                    mDurationValue = false;
                    mDuration.setImageResource(R.drawable.off);
                }
                else
                {
                    mDurationValue = true;
                    mDuration.setImageResource(R.drawable.on);
                }
                doSetting(false);
            }
        });
        // This switch maps to the long_enabled parameter.
        mAlways.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                if(mAlwaysValue)
                {
                    mAlwaysValue=false;
                    mAlways.setImageResource(R.drawable.off);
                }
                else
                {
                    mAlwaysValue=true;
                    mAlways.setImageResource(R.drawable.on);
                }
                doSetting(false);
            }
        });
    }
    /**
     * Both time entries open the same picker with all four current values; the only difference
     * from getEndTimer is select, 0 here and 1 there.
     */
    @OnClick(R.id.start_time_text)
    private void getStartTimer(View v){
        Intent i = new Intent(WarningSettingActivity.this,
                TimerActivity.class);
        i.putExtra("start_hour",startHour);
        i.putExtra("start_minute",startMinute);
        i.putExtra("end_hour",endHour);
        i.putExtra("end_minute",endMinute);
        i.putExtra("select",0);
        startActivityForResult(i, PICK_TIME);
    }
    @OnClick(R.id.end_time_text)
    private void getEndTimer(View v){
        Intent i = new Intent(WarningSettingActivity.this,
                TimerActivity.class);
        i.putExtra("start_hour",startHour);
        i.putExtra("start_minute",startMinute);
        i.putExtra("end_hour",endHour);
        i.putExtra("end_minute",endMinute);
        i.putExtra("select",1);
        startActivityForResult(i, PICK_TIME);
    }
    
    /**
     * Passes the current day count as last_select; the chosen label and count come back under
     * date_duration and duration_time.
     */
    @OnClick(R.id.duration_text)
    private void getDuration(View v){
        Intent i = new Intent(WarningSettingActivity.this,
                DurationSelActivity.class);
        i.putExtra("last_select",durtime);
        startActivityForResult(i, PICK_DATE);
    }
    // Loads the settings from the server when get is true, otherwise uploads the current ones
    private void doSetting(boolean get)
    {
        // With no token no request is made; the user is sent to LandPageActivity and the screen
        // keeps its current state.
        String token = UserModel.getToken(this);
        if (token == null)
        {
            startActivity(new Intent(this, LandPageActivity.class));
        }
        else
        {
            String format = "token=%s&daily_enabled=%s&daily_start=%s&daily_end=%s&long_enabled=%s&enabled=%s&expire_time=%s";
            String params = "";
            if (get)
            {
                // A load sends only the token and the common parameters.
                params = "token=" + token + CommonUtil.getCommonParams(this);
            }
            else
            {
                // The expiry is computed fresh on every upload as now plus durtime days, so
                // re-sending unchanged settings later also moves the expiry later; durtime 3 at
                // 10:00 gives 10:00 three days on.
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DATE, durtime);
                Date d = cal.getTime();
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String temp = "";
                try
                {
                    // The timestamp holds a space and colons, so it is URL-encoded; if encoding
                    // throws, temp stays empty and expire_time is sent empty.
                    temp = URLEncoder.encode(formatter.format(d), "utf-8");
                }
                catch (Exception e)
                {
                    LogUtil.e(e.toString());
                }
                // Flags go up as 1 or 0, in the order of the format string: daily flag, start,
                // end, long_enabled, enabled, then the expiry.
                params = String.format(format, token, mStrictValue ? 1 : 0, start, end, mAlwaysValue?1:0,mDurationValue ? 1 : 0, temp)
                        + CommonUtil.getCommonParams(this);
            }
            HttpUtils http = new HttpUtils();
            // All parameters travel in the query string of a POST; loads and uploads share this
            // callback, and onFailure does nothing, so a network error shows no message and leaves
            // the screen as it was.
            http.send(HttpRequest.HttpMethod.POST, "https://cloud.example/cloud/security_reminder.api?" + params, new RequestCallBack<String>()
            {

                @Override
                public void onStart()
                {
                }

                @Override
                public void onLoading(long total, long current, boolean isUploading)
                {
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo)
                {
                    boolean fail = false;
                    try
                    {
                        JSONObject result = new JSONObject(responseInfo.result);
                        // A false or missing result, a missing reminder object (its optString call
                        // then throws) or any parse error sets fail and shows the failure toast.
                        boolean got = result.optBoolean("result");
                        if (got)
                        {
                            JSONObject obj = result.optJSONObject("reminder");
                            final String daily_enabled = obj.optString("daily_enabled");
                            final String daily_start = obj.optString("daily_start");
                            final String daily_end = obj.optString("daily_end");
                            final String long_enabled = obj.optString("long_enabled");
                            final String enabled = obj.optString("enabled");
                            final String expire_time = obj.optString("expire_time");
                            // optString returns an empty string, never null, for a missing key, so
                            // these checks always pass; an empty or colon-less time makes the
                            // parse or the index after split throw, which is reported as a
                            // failure.
                            if (daily_start != null)
                            {
                                start = daily_start;
                                String[] startstr = start.split(":");
                                startHour = Integer.parseInt(startstr[0]);
                                startMinute = Integer.parseInt(startstr[1]);
                            }
                            if (daily_end != null)
                            {
                                end = daily_end;
                                String[] endstr = end.split(":");
                                endHour = Integer.parseInt(endstr[0]);
                                endMinute = Integer.parseInt(endstr[1]);
                            }
                            LogUtil.e("setting \n"+daily_enabled+"  "+long_enabled+"  "+enabled+"  "+daily_start+"  "+daily_end+"  "+expire_time);
                            // View changes are posted through mTitle so they run on the UI thread;
                            // the time and hour fields above are already set before this runs.
                            mTitle.post(new Runnable()
                            {
                                
                                @Override
                                public void run()
                                {
                                    // Both flags come from the reply, so after an upload the
                                    // switch shows the server's value rather than the tapped one.
                                    if ("1".equals(daily_enabled))
                                    {
                                        mStrictEnable = true;
                                        mStrictValue = true;
                                        mStrict.setImageResource(R.drawable.on);
                                    }
                                    else
                                    {
                                        mStrictEnable = false;
                                        mStrictValue = false;
                                        mStrict.setImageResource(R.drawable.off);
                                    }
                                    if (daily_start != null)
                                    {
                                        mStartText.setText(daily_start);
                                    }
                                    if (daily_end != null)
                                    {
                                        mEndText.setText(daily_end);
                                    }
                                    if ("1".equals(enabled))
                                    {
                                        mDurationEnable = true;
                                        mDurationValue = true;
                                        mDuration.setImageResource(R.drawable.on);
                                    }
                                    else
                                    {
                                        mDurationEnable = false;
                                        mDurationValue = false;
                                        mDuration.setImageResource(R.drawable.off);
                                    }
                                    if (expire_time != null)
                                    {
                                        // The raw expire_time is shown after an "until" label even
                                        // if the parse below fails.
                                        mDurationMetion.setText("防盗时间至："+expire_time);
                                        try
                                        {
                                            // expire_time must match yyyy-MM-dd HH:mm:ss; any
                                            // other or empty string throws and is only logged,
                                            // leaving durtime and the day text unchanged.
                                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            Date last = format.parse(expire_time);
                                            // Whole days left until expiry, with one minute of slack
                                            long time = (last.getTime() - System.currentTimeMillis() + 60*1000) / (1000*60*60*24);
                                            // The int cast truncates, and the count drives the
                                            // next upload; an upload with durtime 3 read back 5 s
                                            // later gives (3 days − 5 s + 60 s) / 1 day = 3, where
                                            // without the minute of slack it would be 2.
                                            durtime=(int)time;
                                            mDurationText.setText(time + "天");
                                            
                                        }
                                        catch (Exception e)
                                        {
                                            LogUtil.e("parse "+e);
                                        }
                                    }
                                    // Same pattern as the other switches, read from long_enabled.
                                    if("1".equals(long_enabled)){
                                        mAlwaysEnable = true;
                                        mAlwaysValue = true;
                                        mAlways.setImageResource(R.drawable.on);
                                    }
                                    else{
                                        mAlwaysEnable = false;
                                        mAlwaysValue = false;
                                        mAlways.setImageResource(R.drawable.off);
                                    }
                                }
                            });
                        }
                        else
                        {
                            fail = true;
                        }
                    }
                    catch (Exception e)
                    {
                        fail = true;
                    }
                    // Only the failure path gives feedback; a successful upload just redraws the
                    // controls.
                    if (fail)
                    {
                        Toast.makeText(WarningSettingActivity.this, "操作失败", 2000).show();
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg)
                {

                }
            });
        }
    }

    /**
     * Runs on every return from either picker, even when nothing was picked, and always ends with
     * an upload of the current settings.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The picker must finish with PICK_TIME or PICK_DATE as its result code for its data to be
        // read here.
        if (resultCode == PICK_TIME && data != null)
        {
            startHour = data.getIntExtra(START_HOUR, 0);
            startMinute = data.getIntExtra(START_MIN, 0);
            endHour = data.getIntExtra(END_HOUR, 0);
            endMinute = data.getIntExtra(END_MIN, 0);
            // Seconds are fixed at 00; both ends are overwritten, and a missing extra defaults to
            // 0, so a result lacking one pair resets that end to 00:00.
            start = CommonUtil.getTimeStr(startHour)+":"+CommonUtil.getTimeStr(startMinute)+":"+"00";
            end = CommonUtil.getTimeStr(endHour)+":"+CommonUtil.getTimeStr(endMinute)+":"+"00";
            mStartText.setText(start);
            mEndText.setText(end);
        }
        else if (resultCode == PICK_DATE && data != null)
        {
            date = data.getStringExtra(DATE_DURATION);
            // duration_time defaults to 1 day when absent; the text shows the returned label as is
            // rather than a value derived from durtime.
            durtime=data.getIntExtra("duration_time", 1);
            mDurationText.setText(date);

        }
        // The reply to this upload overwrites the texts with the server's values, including the
        // day count recomputed from the new expiry.
        doSetting(false);
    }
}
