/*
 * A Button that disables itself for a number of seconds after a click, counts down in its text,
 * and then restores its earlier text, size and color. The click time is stored in
 * SharedPreferences under the saveId attribute, so the cooldown outlives the view. When window
 * focus returns, the stored time either resumes the countdown or resets the button. A Handler
 * reposts ChangeTimeTextRunnable about once a second, and losing focus drops every pending post.
 * Callers receive clicks through setOnCustomClickListener because the platform listener slot is
 * used internally.
 */
package com.melnetor.aphone.widge;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

import com.melnetor.aphone.R;

/**
 * <p>
 * A Button which only enabled periodic
 * 一个有周期间隔的使用Button 比如需要点击之后，一段时间内不能再次点击的。
 */
public class PeriodicityEnableButton extends Button {
    private static final String TAG = "PeriodicityEnableButton";
    /**
     * Bound to the Looper of the thread that builds the view; every countdown post and removal
     * goes through it.
     */
    private Handler mHandler = new Handler();
    private int mPeriod;//秒
    /**
     * Absolute wall-clock millisecond at which the button turns on again, set by a click or
     * restored from preferences.
     */
    private long mEnableTime;
    private boolean mShowTime;
    private String mPrefixText;
    //record the text
    private String mPreviousText;
    /**
     * The enabled size and color are read from the live view at disable time, so reset restores
     * whatever the button had then.
     */
    private int mTextColorEnable;
    private int mTextColorDisable;
    private int mTextSizeEnable;
    private int mTextSizeDisable;
    /**
     * Names the preferences file, so buttons sharing a saveId share one stored click time.
     */
    private String saveId;
    private CustomOnClickListener mCustomClickListener;
    private Runnable mChangeTimeRunnable = new ChangeTimeTextRunnable();

    public interface CustomOnClickListener {
        void onClick(View view);
    }

    private class ChangeTimeTextRunnable implements Runnable {

        @Override
        public void run() {
            // Rounds the remaining time up to whole seconds and schedules the next tick at the
            // next second boundary; with 2300 ms left it shows 3 and reposts after 300 ms.
            int msRemains = (int) (mEnableTime - System.currentTimeMillis());
            int result = msRemains / 1000;
            int nextPost = msRemains % 1000;
            setTimeTextWhenDisabled(result + (nextPost > 0 ? 1 : 0));
            // Once less than a second remains, it shows the final second and schedules reset
            // instead of another tick.
            if (result > 0) {
                mHandler.postDelayed(mChangeTimeRunnable, nextPost);
            } else {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reset();
                    }
                }, nextPost);
            }
        }
    }

    private static final String PREF_CLICK_TIME = "pref_click_time";

    private class PeriodButtonOnClickListener implements OnClickListener {

        @Override
        public void onClick(View view) {
            long currentTime = System.currentTimeMillis();
            // The period is in seconds; 60 puts the end time 60000 ms after the click.
            mEnableTime = currentTime + mPeriod * 1000;
            // The button is disabled before the time is saved and before the custom listener runs,
            // so that listener already sees it disabled.
            buttonClicked();
            //save click time for next
            saveTimeClicked(currentTime);
            if (mCustomClickListener != null) {
                mCustomClickListener.onClick(view);
            }
        }
    }

    public void setPeriod(int period) {
        mPeriod = period;
    }

    public int getPeriod() {
        return mPeriod;
    }

    //set the text which is shown before the remaining time
    public void setPrefixText(String text) {
        mPrefixText = text;
    }

    public String getPrefixText() {
        return mPrefixText;
    }

    public void setShowTime(boolean showTime) {
        mShowTime = showTime;
    }

    public boolean isShowTime() {
        return mShowTime;
    }

    public PeriodicityEnableButton(Context context) {
        super(context);
        init(context, null);
    }

    public PeriodicityEnableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PeriodicityEnableButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PeriodicityEnableButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PeriodicityEnableButton, 0, 0);
        saveId = typedArray.getString(R.styleable.PeriodicityEnableButton_saveId);
        if (TextUtils.isEmpty(saveId)) {
            // Required because it names the preferences file that holds the click time.
            throw new IllegalArgumentException("PeriodicityButton id must set and be unique!");
        }
        mPeriod = typedArray.getInteger(R.styleable.PeriodicityEnableButton_period, 60);
        mShowTime = typedArray.getBoolean(R.styleable.PeriodicityEnableButton_showTime, true);
        mPrefixText = typedArray.getString(R.styleable.PeriodicityEnableButton_prefixText);
        //color disable gray default
        mTextColorDisable = typedArray.getColor(R.styleable.PeriodicityEnableButton_textColorDisable, 0xffb7b7b7);
        // 15 sp converted to pixels, used when textSizeDisable is absent.
        int scaledSize = (int) (15 * getResources().getDisplayMetrics().scaledDensity);
        mTextSizeDisable = typedArray.getDimensionPixelOffset(R.styleable.PeriodicityEnableButton_textSizeDisable, scaledSize);
        //recycle
        typedArray.recycle();

        // Occupies the standard listener slot; another setOnClickListener call would replace the
        // cooldown handling.
        setOnClickListener(new PeriodButtonOnClickListener());
    }

    //检查是否需要 恢复状态
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            mEnableTime = getEnableTime();
            if (mEnableTime == -1) {
                reset();
            } else {
                buttonClicked();
            }
        } else {

            // Passing null removes every callback and message on this Handler, including a pending
            // reset.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Returns -1 once the period has passed, including when no time was saved (the stored default
     * of 0 lies far in the past). Otherwise it returns the click time plus the period: with 60 s
     * clicked 20 s ago, the result is click + 60000.
     */
    private long getEnableTime() {
        long lastClickTime = getTimeClicked();
        long periodTime = mPeriod * 1000;
        long nextPossibleTime = lastClickTime + periodTime;
        long remainMs = nextPossibleTime - System.currentTimeMillis();
        if (remainMs <= 0) {
            return -1;
        } else {
            //current is disable  before remain time;
            return nextPossibleTime;
        }
    }

    public void setOnCustomClickListener(CustomOnClickListener listener) {
        mCustomClickListener = listener;
    }

    private void buttonClicked() {
        //save text
        if (isEnabled()) {
            mPreviousText = getText().toString();
            mTextSizeEnable = (int) getTextSize();
            mTextColorEnable = getCurrentTextColor();
            //disable it
            setEnabled(false);
            setTextColor(mTextColorDisable);
            setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSizeDisable);
        }
        // Shows the rounded-up seconds at once (4200 ms shows 5); the posted runnable then takes
        // over the per-second schedule.
        int msRemains = (int) (mEnableTime - System.currentTimeMillis());

        int result = msRemains / 1000;
        int nextPost = (msRemains % 1000 > 0 ? 1 : 0);
        setTimeTextWhenDisabled(result + nextPost);

        mHandler.post(mChangeTimeRunnable);
    }

    private void setTimeTextWhenDisabled(int time) {
        String disableText = "";
        // The text is the prefix followed by the seconds when showTime is on; with neither, the
        // button shows empty text.
        if (!TextUtils.isEmpty(mPrefixText)) {
            disableText = mPrefixText;
        }
        if (mShowTime) {
            disableText += time;
        }
        setText(disableText);
    }

    private void saveTimeClicked(long time) {
        SharedPreferences pref = getContext().getSharedPreferences(saveId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(PREF_CLICK_TIME, time);
        editor.apply();
    }

    private long getTimeClicked() {
        SharedPreferences pref = getContext().getSharedPreferences(saveId, Context.MODE_PRIVATE);
        return pref.getLong(PREF_CLICK_TIME, 0);
    }

    private void clearTimeClicked() {
        SharedPreferences pref = getContext().getSharedPreferences(saveId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(PREF_CLICK_TIME).apply();
    }

    private void reset() {
        // mPreviousText stays null if this instance never disabled itself, for example when
        // restored after the cooldown expired; text and style are then left as they are.
        if (mPreviousText != null) {
            setText(mPreviousText);
            setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSizeEnable);
            setTextColor(mTextColorEnable);
        }
        setEnabled(true);
        mHandler.removeCallbacksAndMessages(null);
        // Clearing the stored time makes the next focus gain find no cooldown.
        clearTimeClicked();
    }

    public void cancel() {
        // Acts only on a disabled button, so cancelling an idle button leaves its text and
        // preferences untouched.
        if (!isEnabled()) {
            reset();
        }
    }

}
