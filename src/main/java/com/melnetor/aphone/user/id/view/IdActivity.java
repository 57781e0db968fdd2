/*
 * Screen that shows the user's identity-verification status. onCreate finds the loading view and
 * the four status layouts, creates an IdPresenter with the activity as both context and view, then
 * shows the loading view and starts the query. When the presenter reports back through queryDone,
 * the loading view is hidden and one layout is made visible for the result code. The fail and
 * passed fragments are filled from QueriedInfo first. From the fail layout, reUpload swaps in the
 * upload layout.
 */
package com.melnetor.aphone.user.id.view;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.melnetor.aphone.BuildConfig;
import com.melnetor.aphone.R;
import com.melnetor.aphone.user.id.presenter.IdPresenter;
import com.melnetor.aphone.user.id.presenter.IdPresenterInterface;

/**
 * 身份审核
 */
public class IdActivity extends Activity implements IdViewInterface {
    public static final String TAG = "IdActivity";


    private IdPresenterInterface mIdPresenter;
    private View mLoadingView;
    private View mUploadIdLayout;
    private View mCheckFailLayout;
    private View mCheckingLayout;
    private View mCheckingPassedLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_id);

        TextView titleText = (TextView) findViewById(R.id.title_bar);
        titleText.setText("身份管理");
        View backBtn = findViewById(R.id.back_image);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls Activity's own back handling directly and skips this class's onBackPressed
                // override, so the title-bar button closes the screen even while loading is shown.
                IdActivity.super.onBackPressed();
            }
        });

        mLoadingView = findViewById(R.id.loading_view);
        mUploadIdLayout = findViewById(R.id.upload_id_layout);
        mCheckFailLayout = findViewById(R.id.id_check_fail_layout);
        mCheckingLayout = findViewById(R.id.id_checking_layout);
        mCheckingPassedLayout = findViewById(R.id.id_check_passed_layout);

        // The presenter must exist before queryIdInfo below uses it.
        mIdPresenter = new IdPresenter(this, this);
        queryIdInfo();
    }

    @Override
    public void showLoading() {
        mLoadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        mLoadingView.setVisibility(View.GONE);
    }

    @Override
    public void queryDone(int queryResult, IdPresenter.QueriedInfo queriedInfo) {
        hideLoading();

        // Each result makes at most one layout visible, and nothing is hidden here; QUERY_FAIL
        // shows only a toast.
        switch (queryResult) {
            case IdPresenter.QUERY_FAIL: {
                showToast("查询身份信息失败，请稍后重试");
                break;
            }
            case IdPresenter.NOT_SUBMIT: {
                if (BuildConfig.DEBUG) Log.d(TAG, "query done, result = not submit");
                showToast("未查询到身份信息，请上传");
                mUploadIdLayout.setVisibility(View.VISIBLE);
                break;
            }

            case IdPresenter.CHECKING: {
                mCheckingLayout.setVisibility(View.VISIBLE);
                break;
            }
            case IdPresenter.CHECK_FAIL: {
                // Found by tag and cast, so the tag must belong to an IdCheckFailFragment in this
                // activity; for this result queriedInfo carries the reason.
                IdCheckFailFragment idCheckFailFragment = (IdCheckFailFragment)
                        getFragmentManager().findFragmentByTag("IdCheckFailFragment");
                idCheckFailFragment.setReason(queriedInfo.reason);
                mCheckFailLayout.setVisibility(View.VISIBLE);
                break;
            }

            case IdPresenter.CHECK_PASSED: {
                // Same tag lookup; for CHECK_PASSED queriedInfo holds name and idCode.
                IdCheckPassedFragment idCheckPassedFragment = (IdCheckPassedFragment)
                        getFragmentManager().findFragmentByTag("IdCheckPassedFragment");
                idCheckPassedFragment.setName(queriedInfo.name);
                idCheckPassedFragment.setCode(queriedInfo.idCode);
                mCheckingPassedLayout.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * 展示身份正在审核的页面
     */
    public void showCheckingPage() {
        if (BuildConfig.DEBUG) Log.d(TAG, "show checking page");
        hideLoading();
        mUploadIdLayout.setVisibility(View.GONE);
        mCheckingLayout.setVisibility(View.VISIBLE);
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private boolean loadingIsVisible() {
        return mLoadingView.getVisibility() == View.VISIBLE;
    }

    private void queryIdInfo() {
        showLoading();
        mIdPresenter.queryIdInfo();
    }

    public void reUpload() {
        mCheckFailLayout.setVisibility(View.GONE);
        mUploadIdLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // The first press only hides the loading view. The query keeps running, and queryDone
        // still shows its result layout; a later press leaves the screen.
        if (loadingIsVisible()) {
            hideLoading();
        } else {
            super.onBackPressed();
        }
    }
}
