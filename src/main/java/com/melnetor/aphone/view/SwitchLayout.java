/*
 * A toggle inflated from switch_layout. A click anywhere on the container flips isOn and slides
 * the switchview thumb horizontally by the off label's width: right when turning on, left when
 * turning off. As each slide starts, the thumb is given the layout params captured from the off or
 * on label, and fillAfter keeps the final offset. No method outside the click handler reads isOn.
 */
package com.melnetor.aphone.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnetor.aphone.R;

public class SwitchLayout extends RelativeLayout {

    private TextView onView;
    private TextView offView;
    private View mContainer;
    private TextView switchView;

    /**
     * Starts false, so the first click takes the on branch.
     */
    private boolean isOn = false;

    public SwitchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        addView(init(context));
    }


    private View init(Context context) {
        View result = LayoutInflater.from(context).inflate(R.layout.switch_layout, null);
        mContainer = result.findViewById(R.id.layout);

        offView = (TextView) result.findViewById(R.id.off);
        onView = (TextView) result.findViewById(R.id.on);
        switchView = (TextView) result.findViewById(R.id.switchview);

        // Captured once, before any click, so every later reassignment hands the thumb these same
        // params objects; the casts require the labels' parent to be a RelativeLayout.
        final RelativeLayout.LayoutParams offParams = (LayoutParams) offView.getLayoutParams();
        final RelativeLayout.LayoutParams onParams = (LayoutParams) onView.getLayoutParams();

        mContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The state flips as soon as the click arrives, so a click during a running 2000
                // ms slide starts the opposite slide.
                if (!isOn) {
                    isOn = true;
                    // TranslateAnimation offsets are relative to the thumb's own layout position.
                    // For example, with offView width 60, the offset goes from 0 to 60.
                    Animation animation = new TranslateAnimation(0, offView.getWidth(), 0, 0);
                    switchView.setAnimation(animation);
                    animation.setDuration(2000);
                    // fillAfter keeps the thumb drawn at the end offset after the animation
                    // instead of snapping back.
                    animation.setFillAfter(true);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // The thumb shares the off label's params object from the moment the
                            // slide begins.
                            switchView.setLayoutParams(offParams);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    switchView.startAnimation(animation);

                } else {
                    isOn = false;
                    // Mirror of the on branch: a negative offset slides the thumb back left by the
                    // off label's width.
                    Animation animation = new TranslateAnimation(0, -offView.getWidth(), 0, 0);
                    switchView.setAnimation(animation);
                    animation.setDuration(2000);
                    animation.setFillAfter(true);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // For the return slide, the thumb shares the on label's params object
                            // from the start.
                            switchView.setLayoutParams(onParams);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    switchView.startAnimation(animation);
                }
            }
        });
        return result;
    }
}
