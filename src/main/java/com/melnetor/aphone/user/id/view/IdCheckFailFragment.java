/*
 * Fragment that shows why identity verification failed, with a button to upload again.
 * onCreateView inflates the layout and keeps the reason text view. The button casts the host
 * activity to IdActivity and calls reUpload, so it must be hosted there.
 */
package com.melnetor.aphone.user.id.view;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melnetor.aphone.BuildConfig;
import com.melnetor.aphone.R;

/**
 * 身份审核失败页面
 */

public class IdCheckFailFragment extends Fragment {
    public static final String TAG = "IdCheckFailFragment";


    private Button mReUploadBtn;
    private TextView mFailReason;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (BuildConfig.DEBUG) Log.d(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.id_check_fail, container, false);

        mReUploadBtn = (Button) view.findViewById(R.id.id_upload_again_btn);
        mFailReason = (TextView) view.findViewById(R.id.check_fail_reason);

        // 重新上传
        mReUploadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((IdActivity) getActivity()).reUpload();
            }
        });

        return view;
    }

    /**
     * Before onCreateView has run, the text view is null and the reason is dropped, not kept for
     * later; a null reason prints as "null" after the prefix.
     */
    public void setReason(String reason) {
        if (mFailReason != null) {
            mFailReason.setText("原因：" + reason);
        }
    }

}
