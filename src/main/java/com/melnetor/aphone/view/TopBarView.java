/*
 * A header bar that inflates top_bar_view and sends clicks on its back image to the hosting
 * Activity's onBackPressed, acting like the system back key. Both constructors build the same
 * child.
 */
package com.melnetor.aphone.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.melnetor.aphone.R;

/**
 * <p>
 * 带返回按钮的顶部栏
 */
public class TopBarView extends RelativeLayout {

    public TopBarView(Context context) {
        super(context);
        View view = getLayout(context);
        addView(view);
    }

    public TopBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = getLayout(context);
        addView(view);
    }

    private View getLayout(final Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.top_bar_view, null);
        View back = view.findViewById(R.id.back_image);
        // The captured context is cast to Activity on each click, so the bar has to be built with
        // an Activity context.
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) context).onBackPressed();
            }
        });
        return view;
    }
}
