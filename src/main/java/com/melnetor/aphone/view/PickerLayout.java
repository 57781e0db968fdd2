/*
 * A looping number picker built on a PickGallery from picker_layout. Its adapter claims
 * Integer.MAX_VALUE items and labels each position with position modulo the maxValue attribute, so
 * scrolling either way cycles through 0 to maxValue-1. The gallery starts at position
 * maxValue*100, leaving room to scroll backward, and setSeletion offsets from that same base. Each
 * selection change is reduced by the same modulo and handed to the OnPickListener.
 */
package com.melnetor.aphone.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnetor.aphone.R;

/**
 * <p>
 * 使用 自定义的时间选择器
 */
public class PickerLayout extends RelativeLayout {
    private PickGallery mPickGallery;
    //max value gallery can scroll
    private int mMaxValue = 24;
    private OnPickListener mOnPickListener;

    public interface OnPickListener {
        void onPick(int value);
    }

    public PickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.pickerLayout);
        // The initializer of 24 is always replaced by the maxValue attribute, which defaults to 0.
        // The value must be positive, because positions are reduced with % mMaxValue.
        mMaxValue = typedArray.getInt(R.styleable.pickerLayout_maxValue, 0);
        typedArray.recycle();
        addView(init(context));
    }

    /**
     * Maps a value onto the item at the shared base; with maxValue 24 and value 5 the selection is
     * 2405, whose label and picked value are 2405 % 24 = 5.
     */
    public void setSeletion(int value) {
        mPickGallery.setSelection(mMaxValue * 100 + value);
    }

    public void setOnPickListener(OnPickListener listener) {
        mOnPickListener = listener;
    }

    private View init(Context context) {
        View root = LayoutInflater.from(context).inflate(R.layout.picker_layout, null);
        mPickGallery = (PickGallery) root.findViewById(R.id.picker_view);
        PickerAdapter adapter = new PickerAdapter(context, mMaxValue);
        mPickGallery.setAdapter(adapter);
        //设置到中间 以保证可以循环滚动
        mPickGallery.setSelection(mMaxValue * 100);
        mPickGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reduces the unbounded gallery position to 0..maxValue-1, the same number getView
                // writes into the label.
                mOnPickListener.onPick(position % mMaxValue);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        return root;
    }

    /**
     * mTotal is the cycle length, taken from mMaxValue when the adapter is built in init.
     */
    private class PickerAdapter extends BaseAdapter {
        private Context mContext;
        private int mTotal;

        public PickerAdapter(Context context, int total) {
            mContext = context;
            mTotal = total;
        }

        @Override
        public int getCount() {
            // The huge count makes the list effectively endless; items carry no data, so getItem
            // and getItemId return placeholders.
            return Integer.MAX_VALUE;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows keep their ViewHolder in the tag, so findViewById runs only once per
            // inflated row.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.picker_item, null);
                holder = new ViewHolder();
                holder.itemshow = (TextView) convertView.findViewById(R.id.item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.itemshow.setTypeface(Typeface.DEFAULT_BOLD);
            // With 24 values, positions 23, 24 and 25 show 23, 0 and 1.
            holder.itemshow.setText(position % mTotal + "");
            return convertView;
        }
    }

    private class ViewHolder {
        public TextView itemshow;
    }
}
