/*
 * Fetches the signed-in user's identity-verification state from the passport service and hands it
 * to a view. queryIdInfo reads the stored token and device id, builds the query URL and starts a
 * QueryIdTask. The task downloads and parses the JSON off the main thread, maps the server status
 * to one of the result constants, then calls the view's queryDone on the main thread with that
 * code and any QueriedInfo. When there is no token the presenter hides the view's loading
 * indicator itself; otherwise hiding it is left to queryDone.
 */
package com.melnetor.aphone.user.id.presenter;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.melnetor.aphone.BuildConfig;
import com.melnetor.aphone.user.UserModel;
import com.melnetor.aphone.user.id.view.IdViewInterface;
import com.melnetor.aphone.utils.CommonUtil;
import com.melnetor.aphone.utils.Http;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * 身份信息查询
 */

public class IdPresenter implements IdPresenterInterface {
    public static final String TAG = "IdPresenter";

    private IdViewInterface mIdView;
    private Context mContext;
    /**
     * Result codes passed to queryDone. Their values differ from the server's status numbers:
     * server status 1 becomes CHECK_PASSED (3), and status 2 becomes CHECKING (4).
     */
    public static final int QUERY_FAIL = 1;
    public static final int NOT_SUBMIT = 2;
    public static final int CHECKING = 4;
    public static final int CHECK_FAIL = 5;
    public static final int CHECK_PASSED = 3;
    private static final String URL_STRING =
            "https://passport.service.example/user/query_authentication.api?token=";


    public IdPresenter(Context context, IdViewInterface idView) {
        mContext = context;
        mIdView = idView;
    }

    /**
     * 查询审核状态、姓名、身份证号
     */
    @Override
    public void queryIdInfo() {
        String token = UserModel.getToken(mContext);
        // Without a token no request is made and queryDone is never called, so the loading view
        // must be hidden here or it would stay on screen.
        if (token == null) {
            Toast.makeText(mContext, "请先登录", Toast.LENGTH_SHORT).show();
            mIdView.hideLoading();
            return;
        }

        String did = CommonUtil.getDeviceId(mContext);
        // The base URL gets the token, then did and a fixed type=aphone; for example, token abc
        // and did 42 end the URL with token=abc&did=42&type=aphone.
        String url = URL_STRING + token + "&did=" + did + "&type=aphone";
        // token 不写入日志
        if (BuildConfig.DEBUG) Log.d(TAG, "query url = " + URL_STRING + "***" + "&did=" + did + "&type=aphone");
        new QueryIdTask(mIdView).execute(url);
    }

    private static class QueryIdTask extends AsyncTask<String, Void, Integer> {
        /**
         * Held weakly so a pending request does not keep the view alive; if the view is gone when
         * the task completes, the result is dropped.
         */
        WeakReference<IdViewInterface> idViewWeakRef;
        /**
         * Set in doInBackground and read in onPostExecute; stays null for NOT_SUBMIT, CHECKING and
         * QUERY_FAIL.
         */
        QueriedInfo queriedInfo;

        QueryIdTask(IdViewInterface idViewInterface) {
            idViewWeakRef = new WeakReference<>(idViewInterface);
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Stays QUERY_FAIL when result is false, the status is outside 0 to 3, or parsing
            // throws. In cases 1 and 3 the getString calls run before result is assigned, so a
            // missing field also leaves QUERY_FAIL.
            int result = QUERY_FAIL;
            String jsonStr = Http.getStringFromServer(params[0]);
            if (jsonStr == null) {
                return QUERY_FAIL;
            }

            try {
                JSONObject jsonObj = new JSONObject(jsonStr);
                if (jsonObj.getBoolean("result")) {
                    JSONObject authJsonObj = jsonObj.getJSONObject("authentication");
                    int checkState = authJsonObj.getInt("status");
                    switch (checkState) {
                        case 0: {
                            result = NOT_SUBMIT;
                            queriedInfo = null;
                            break;
                        }

                        case 1: {
                            String name = authJsonObj.getString("name");
                            String idCode = authJsonObj.getString("code");

                            result = CHECK_PASSED;
                            queriedInfo = new QueriedInfo(null, name, idCode);
                            break;
                        }
                        case 2: {
                            result = CHECKING;
                            queriedInfo = null;
                            break;
                        }
                        case 3: {
                            String reason = authJsonObj.getString("reason");

                            result = CHECK_FAIL;
                            queriedInfo = new QueriedInfo(reason, null, null);
                            break;
                        }
                    }
                }

            } catch (Exception e) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            IdViewInterface idView = idViewWeakRef.get();
            if (idView != null) {
                idView.queryDone(result, queriedInfo);
            }
        }
    }

    /**
     * Only the fields for the outcome are filled: reason for CHECK_FAIL, and name and idCode for
     * CHECK_PASSED; the rest are null.
     */
    public static class QueriedInfo {
        public QueriedInfo(String reason, String name, String idCode) {
            this.reason = reason;
            this.name = name;
            this.idCode = idCode;
        }
        public String reason;
        public String name;
        public String idCode;
    }
}
