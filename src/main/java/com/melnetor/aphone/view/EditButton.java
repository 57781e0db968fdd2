/*
 * A Button that swaps between two background drawables for its normal and pressed look. It reports
 * a release inside its bounds to OnButtonClickListener, passing the stored position, and does not
 * use the platform click handling. setCustomBackground supplies the pair of resources, and
 * setCustomClickable switches the whole touch behaviour off or on.
 */
package com.melnetor.aphone.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

public class EditButton extends Button {
    private static String TAG = "installButton";
    private OnButtonClickListener onButtonClickListener;
    public int position;//该按钮的位置，点击的时候要为监听者设定按钮的位置
    private boolean clickable = true;
    /**
     * Index 0 is the normal background and index 1 the pressed one; setCustomBackground replaces
     * the array and shows index 0 at once.
     */
    private int[] mBackgroundResources = new int[2];

    public EditButton(Context context) {
        super(context);
    }

    public EditButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCustomBackground(int[] backgroundResources) {
        this.mBackgroundResources = backgroundResources;
        this.setBackgroundResource(mBackgroundResources[0]);
    }


    /**
     * 重写触摸事件
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When custom clickable is off, every event restores the normal background and no callback
        // runs, but the event is still consumed.
        if (clickable) {
            // 按下
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                setBackgroundResource(mBackgroundResources[1]);
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                //如果手指还在按钮范围内
                if (event.getX() >= 0 && event.getX() <= getWidth() && event.getY() >= 0 && event.getY() <= getHeight()) {
                    setBackgroundResource(mBackgroundResources[1]);
                }
                else {
                    setBackgroundResource(mBackgroundResources[0]);
                }
            } else {// 其他操作都为普通状态
                // Both UP and CANCEL land here, so the normal look is restored before the click
                // check below.
                setBackgroundResource(mBackgroundResources[0]);
            }

            //点击事件
            if (event.getAction() == MotionEvent.ACTION_UP) {
                //如果手指还在按钮范围内
                if (event.getX() >= 0 && event.getX() <= getWidth() && event.getY() >= 0 && event.getY() <= getHeight()) {
                    onButtonClickListener.onClick(position);
                }

            }

        } else {
            setBackgroundResource(mBackgroundResources[0]);
        }
        // Returning true for every action keeps MOVE and UP coming after DOWN; the standard Button
        // press and click handling in super never runs.
        return true;

    }

    // 定义一个回调接口
    public interface OnButtonClickListener {
        void onClick(int position);
    }

    // 设置回调接口的实例对象，通过此对象完成按钮的点击事件
    public void setOnButtonClickListener(
            OnButtonClickListener onButtonClickListener) {
        this.onButtonClickListener = onButtonClickListener;
    }

    public void setCustomClickable(boolean clickable) {
        this.clickable = clickable;
    }
}
