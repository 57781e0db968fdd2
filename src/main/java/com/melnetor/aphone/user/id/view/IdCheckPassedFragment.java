/*
 * Fragment that shows the verified user's name and ID number. onCreateView looks up the two text
 * views, and setName and setCode write into them, so both setters must be called after the view
 * exists.
 */
package com.melnetor.aphone.user.id.view;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnetor.aphone.R;

/**
 * 身份认证通过页面
 */

public class IdCheckPassedFragment extends Fragment {
    public static final String TAG = "IdCheckPassedFragment";


    private TextView mName;
    private TextView mCode;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.id_check_passed, container, false);

        mName = (TextView) view.findViewById(R.id.id_info_name);
        mCode = (TextView) view.findViewById(R.id.id_info_code);

        return view;
    }

    /**
     * Puts the label before the value; a null name prints as "null".
     */
    public void setName(String name) {
        mName.setText("姓名：" + name);
    }

    public void setCode(String code) {
        mCode.setText("身份证号：" + code);
    }

}
