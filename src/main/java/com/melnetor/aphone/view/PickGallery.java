/*
 * Gallery subclass that sends the one-argument setSelection to the two-argument form with
 * animation turned off.
 */
package com.melnetor.aphone.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * PickerLayout使用的滚轮.
 */
public class PickGallery extends Gallery {
	
	public PickGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * 立即选中, 不等下次布局, 使PickerLayout设置监听前的初始选中不触发回调.
	 */
	@Override
	public void setSelection(int position) {
		setSelection(position, false);
	}
}
