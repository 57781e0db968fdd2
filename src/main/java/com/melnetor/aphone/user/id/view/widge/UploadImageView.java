/*
 * Frame layout with three stacked children: the ID image filling the view, a translucent black
 * mask over it, and a checkbox drawable at the bottom right marking a finished upload. The mask
 * and the mark start hidden. Callers set the image, show the mask, shrink it with setMaskScaleY as
 * the upload progresses, then hide it and show the done mark.
 */
package com.melnetor.aphone.user.id.view.widge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * 身份证照片: 图片, 上传时的遮罩(纵向缩放表示进度)和上传完成标记.
 */
public class UploadImageView extends FrameLayout {
	
	private ImageView mIdImage;
	
	private View mMask;
	
	private ImageView mDoneSignal;
	
	public UploadImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mIdImage = new ImageView(context);
		addView(mIdImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mMask = new View(context);
		// Alpha 0x99 (about 60%) over black. Children added later draw on top, so the mask darkens
		// the image beneath it.
		mMask.setBackgroundColor(0x99000000);
		mMask.setVisibility(GONE);
		addView(mMask, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mDoneSignal = new ImageView(context);
		mDoneSignal.setImageResource(android.R.drawable.checkbox_on_background);
		mDoneSignal.setVisibility(GONE);
		addView(mDoneSignal, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.RIGHT | Gravity.BOTTOM));
	}
	
	/**
	 * 从文件或内容地址读入图片, 读不到时不显示图片.
	 */
	public void setIdImage(Uri uri) {
		try {
			// The content resolver opens both file and content URIs.
			InputStream in = getContext().getContentResolver().openInputStream(uri);
			mIdImage.setImageBitmap(BitmapFactory.decodeStream(in));
			in.close();
		} catch (IOException e) {
			// An unreadable URI clears the image instead of keeping the previous one.
			mIdImage.setImageDrawable(null);
		}
	}
	
	public void setIdImage(int resId) {
		mIdImage.setImageResource(resId);
	}
	
	public void setIdImage(Bitmap bitmap) {
		mIdImage.setImageBitmap(bitmap);
	}
	
	public void setIdScaleType(ImageView.ScaleType scaleType) {
		mIdImage.setScaleType(scaleType);
	}
	
	public void showMask() {
		mMask.setVisibility(VISIBLE);
	}
	
	public void hideMask() {
		mMask.setVisibility(GONE);
	}
	
	/**
	 * 遮罩从顶部起按比例保留, 1为全部遮住.
	 */
	public void setMaskScaleY(float scale) {
		// A pivot at the top keeps the top edge fixed, so 0.5 covers the upper half and 0 shows no
		// mask.
		mMask.setPivotY(0);
		mMask.setScaleY(scale);
	}
	
	public void showUploadDoneSignal() {
		mDoneSignal.setVisibility(VISIBLE);
	}
	
	public void hideUploadDoneSignal() {
		mDoneSignal.setVisibility(GONE);
	}
}
