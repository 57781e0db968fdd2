/*
 * Shows the user's saved addresses in a vertical list, where a row can be sent, the home or
 * company slot edited, another entry deleted, or a new one added. onCreate starts GetAddrTask,
 * which downloads the list off the UI thread into mAddrInfos: home, company, then other entries,
 * then a null slot for the add row. AddrAdapter renders that list by position. Clicks start
 * SendMsgTask (send or delete) or open SelectAddrActivity for a result, and a successful delete or
 * an OK result reloads the list. Each task stores itself in mCurrentTaskWeakReference when it
 * starts, so the back button can cancel it.
 */
package com.melnetor.aphone.fav;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melnetor.aphone.BaseActivity;
import com.melnetor.aphone.BuildConfig;
import com.melnetor.aphone.R;
import com.melnetor.aphone.user.UserModel;
import com.melnetor.aphone.utils.CommonUtil;
import com.melnetor.aphone.utils.Http;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavouriteActivity extends BaseActivity {
    public static final String TAG = "favourite_activity";
    /**
     * View types returned by AddrAdapter.getItemViewType: TYPE_ADD only for the last position,
     * TYPE_ADDR for every other row.
     */
    public static final int TYPE_ADDR = 1;
    public static final int TYPE_ADD = 2;

    /**
     * Extra keys and command values put on the SelectAddrActivity intent; CMD_DELETE and CMD_SEND
     * are also the commands SendMsgTask branches on in onPostExecute.
     */
    public static final String POSITION = "position";
    public static final String CMD = "cmd";
    public static final int CMD_ADD = 1;
    public static final int CMD_MOD = 3;
    public static final int CMD_DELETE = 2;
    public static final int CMD_SEND = 4;

    /**
     * Request code for SelectAddrActivity; onActivityResult reloads the list only for this code
     * with RESULT_OK.
     */
    public static final int RESPONSE_SELECT_ADDR = 1;


    private TextView mTitle;
    private RecyclerView mAddrList;
    private AddrAdapter mAddrAdapter;
    /**
     * Null until the first successful GetAddrTask; after that, index 0 is home and 1 is company
     * (either may be null when unset), and the last element is always a null placeholder for the
     * add row.
     */
    private LinkedList<AddrInfo> mAddrInfos;
    /**
     * Holds whichever task ran onPreExecute most recently; being weak, it does not keep a finished
     * task from being collected.
     */
    private WeakReference<AsyncTask> mCurrentTaskWeakReference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favourite_activity);

        mTitle = (TextView) findViewById(R.id.title_bar);
        mAddrList = (RecyclerView) findViewById(R.id.addr_list);

        mTitle.setText("常用地址");

        mAddrAdapter = new AddrAdapter();

        mAddrList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mAddrList.setAdapter(mAddrAdapter);

        // The list is only requested when a cid exists; GetAddrTask.onPreExecute checks cid and
        // token again and cancels with a toast if either is missing.
        String cid = UserModel.getCid(this);

        if (cid != null) {
            new GetAddrTask(this).execute("https://passport.service.example/user/list_addr.api" + "?token=" + UserModel.getToken(this) +
                    "&type=aphone&did=" + CommonUtil.getDeviceId(this));
        }

    }

    /**
     * One saved address as parsed from the server JSON; id is sent back by getDeleteUrl to
     * identify the entry.
     */
    private static class AddrInfo {
        public double lng;
        public double lat;
        public long ts;
        public long id;
        public String title;
        public String addr;
    }

    private class AddrAdapter extends RecyclerView.Adapter {

        private EditButtonOnClickListener editButtonOnClickListener;
        private AddrItemOnClickListener addrItemOnClickListener;

        public AddrAdapter() {
            editButtonOnClickListener = new EditButtonOnClickListener();
            addrItemOnClickListener = new AddrItemOnClickListener();
        }

        @Override
        public int getItemCount() {
            // Before any data arrives the list shows no rows at all, not even the add row. After a
            // load the count is other entries + 3, e.g. two extra addresses give 5 rows.
            return mAddrInfos == null ? 0 : mAddrInfos.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The last position is the add-row placeholder, e.g. with 5 rows position 4 is
            // TYPE_ADD and 0 to 3 are TYPE_ADDR.
            return position == getItemCount() - 1 ? TYPE_ADD : TYPE_ADDR;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            View view;
            switch (viewType) {
                case TYPE_ADDR:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.favourite_addr_item,
                            parent, false);
                    viewHolder = new AddrViewHolder(view);
                    break;
                case TYPE_ADD:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.favourite_add_addr_item,
                            parent, false);
                    viewHolder = new AddViewHolder(view);
                    break;
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            // Both click listeners read the position from these tags, so they must be set on every
            // bind because recycled views carry old tags.
            holder.itemView.setTag(position);

            // The add row is an AddViewHolder with no edit button, so the cast is made only for
            // the other positions.
            if (position != getItemCount() - 1) {
                ((AddrViewHolder) holder).edit.setTag(position);
            }

            switch (type) {
                case TYPE_ADDR:
                    // Positions 0 and 1 are the fixed home and company slots with their own icons
                    // and labels; an unset slot (null entry) hides the address text.
                    if (position == 0 || position == 1) {
                        //家和公司
                        ((AddrViewHolder) holder).icon.setImageResource(position == 0 ?
                                R.drawable.home_icon : R.drawable.company_icon);

                        ((AddrViewHolder) holder).name.setText(position == 0 ?
                                "家" : "公司");

                        ((AddrViewHolder) holder).edit.setBackgroundResource(R.drawable.edit_icon);

                        if (mAddrInfos.get(position) != null) {
                            ((AddrViewHolder) holder).addr.setText(mAddrInfos.get(position).addr);
                            ((AddrViewHolder) holder).addr.setVisibility(View.VISIBLE);
                        } else {
                            ((AddrViewHolder) holder).addr.setVisibility(View.GONE);
                        }
                    } else if (position < getItemCount() - 1) {
                        ((AddrViewHolder) holder).icon.setImageResource(R.drawable.fav_addr_icon);

                        ((AddrViewHolder) holder).name.setText(mAddrInfos.get(position).title);

                        ((AddrViewHolder) holder).addr.setText(mAddrInfos.get(position).addr);

                        ((AddrViewHolder) holder).edit.setBackgroundResource(R.drawable.dustbin_icon);
                    }
                    break;
                case TYPE_ADD:
                    break;
            }
        }

        /**
         * The listeners are shared adapter-wide instances, telling rows apart only by the position
         * tags set in onBindViewHolder.
         */
        private class AddrViewHolder extends RecyclerView.ViewHolder {

            private ImageView icon;
            private TextView name;
            private TextView addr;
            private Button edit;


            public AddrViewHolder(View itemView) {
                super(itemView);

                icon = (ImageView) itemView.findViewById(R.id.icon);
                name = (TextView) itemView.findViewById(R.id.name_text_view);
                addr = (TextView) itemView.findViewById(R.id.addr_text_view);
                edit = (Button) itemView.findViewById(R.id.edit_icon);


                edit.setOnClickListener(editButtonOnClickListener);
                itemView.setOnClickListener(addrItemOnClickListener);
            }
        }

        /**
         * The add row opens SelectAddrActivity with CMD_ADD and its own adapter position; the list
         * reloads in onActivityResult when the activity returns RESULT_OK.
         */
        private class AddViewHolder extends RecyclerView.ViewHolder {

            public AddViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(FavouriteActivity.this, SelectAddrActivity.class);
                        // Passes on whatever default_city this activity was started with, which
                        // may be null.
                        intent.putExtra("default_city", getIntent().getStringExtra("default_city"));
                        intent.putExtra(FavouriteActivity.CMD, FavouriteActivity.CMD_ADD);
                        intent.putExtra(FavouriteActivity.POSITION, getAdapterPosition());
                        startActivityForResult(intent, FavouriteActivity.RESPONSE_SELECT_ADDR);
                    }
                });
            }
        }

        private class EditButtonOnClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                // Position comes from the tag set in onBindViewHolder, not from the holder.
                int position = (int) v.getTag();

                // On home or company rows the button edits the slot through SelectAddrActivity
                // with CMD_MOD; on other rows it deletes the entry on the server.
                if (position == 0 || position == 1) {
                    //家或者公司的编辑
                    Intent intent = new Intent(FavouriteActivity.this, SelectAddrActivity.class);
                    intent.putExtra("default_city", getIntent().getStringExtra("default_city"));
                    intent.putExtra(FavouriteActivity.CMD, FavouriteActivity.CMD_MOD);
                    intent.putExtra(FavouriteActivity.POSITION, position);
                    startActivityForResult(intent, FavouriteActivity.RESPONSE_SELECT_ADDR);
                    return;
                } else {
                    // A successful delete makes SendMsgTask start GetAddrTask, so the row leaves
                    // the list only after the reload, not here.
                    new SendMsgTask(FavouriteActivity.this, CMD_DELETE,
                            position).execute(getDeleteUrl(mAddrInfos.get(position),FavouriteActivity.this));
                }
            }
        }

        private class AddrItemOnClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();

                if (position == 0 || position == 1) {
                    if (BuildConfig.DEBUG)
                        Log.d(TAG, position == 0 ? "发送家的地址" : "发送公司的地址");
                    // An unset home or company slot is a null entry, so it cannot be sent; other
                    // rows are always non-null because GetAddrTask skips entries that fail to
                    // parse.
                    if (mAddrInfos.get(position) == null) {
                        Toast.makeText(FavouriteActivity.this, position == 0 ? "请先设置家的地址" : "请先设置公司的地址",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // Sends the chosen address to the start_nav endpoint; SendMsgTask shows a toast
                // for success or failure.
                new SendMsgTask(FavouriteActivity.this, CMD_SEND, position).
                        execute(getSendAddrUrl(mAddrInfos.get(position), FavouriteActivity.this));
            }
        }
    }

    /**
     * Static, and holding the activity only weakly, so a running request does not keep a closed
     * activity alive; every callback checks that the activity still exists.
     */
    private static class GetAddrTask extends AsyncTask<String, Void, LinkedList<AddrInfo>> {
        private WeakReference<FavouriteActivity> activity;

        public GetAddrTask(FavouriteActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            FavouriteActivity act = activity.get();
            if (act != null) {
                // Registers this task for onBackPressed before any check, so even a task that
                // cancels itself here is the one recorded.
                act.mCurrentTaskWeakReference = new WeakReference<AsyncTask>(this);
                if (UserModel.getCid(act) == null) {
                    Toast.makeText(act,"请先绑定", Toast.LENGTH_SHORT).show();
                    // A task cancelled before it runs gets onCancelled instead of onPostExecute,
                    // which is why showLoading is reached only after both checks pass.
                    cancel(true);
                    return;
                }
                if (UserModel.getToken(act) == null) {
                    Toast.makeText(act,"请先登录", Toast.LENGTH_SHORT).show();
                    cancel(true);
                    return;
                }

                act.showLoading();
            } else {
                cancel(true);
            }

            super.onPreExecute();
        }

        /**
         * Any missing or mistyped field makes the whole entry null rather than a partly filled
         * AddrInfo.
         */
        private static AddrInfo parseAddr(JSONObject jsonObject) {
            try {
                AddrInfo addrInfo = new AddrInfo();
                addrInfo.lng = jsonObject.getDouble("lng");
                addrInfo.lat = jsonObject.getDouble("lat");
                addrInfo.ts = jsonObject.getLong("ts");
                addrInfo.id = jsonObject.getLong("id");
                addrInfo.title = jsonObject.getString("title");
                addrInfo.addr = jsonObject.getString("addr");

                return addrInfo;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected LinkedList<AddrInfo> doInBackground(String[] params) {
            try {
                if(activity.get() == null){
                    cancel(true);
                    return null;
                }
                String jsonString = Http.getStringFromServer(params[0]);

                // A null body, a false result or any exception all yield null, which onPostExecute
                // shows as a network failure and hides the list.
                if (jsonString == null) {
                    return null;
                }

                JSONObject jsonObject = new JSONObject(jsonString);

                boolean result = jsonObject.getBoolean("result");

                int count = 0;
                JSONArray jArray = null;
                JSONObject jObj;

                if (result) {

                    // count is the number of other entries plus the three fixed rows, e.g. 2
                    // others give 5; the loop below then runs count - 3 = 2 times. Without other,
                    // jArray stays null and the loop runs zero times.
                    if (jsonObject.has("other")) {
                        jArray = jsonObject.getJSONArray("other");
                        count += jArray.length();
                    }

                    count += 3;

                    LinkedList<AddrInfo> addrInfos = new LinkedList<>();

                    AddrInfo infos;

                    if (jsonObject.has("home")) {
                        jObj = jsonObject.getJSONObject("home");
                        infos = parseAddr(jObj);
                    } else {
                        infos = null;
                    }

                    // The home and company slots are always added, as null when absent or
                    // unparsable, so they stay at indexes 0 and 1 for the adapter.
                    addrInfos.add(infos);

                    if (jsonObject.has("company")) {
                        jObj = jsonObject.getJSONObject("company");
                        infos = parseAddr(jObj);
                    } else {
                        infos = null;
                    }

                    addrInfos.add(infos);

                    for (int i = 0; i < (count - 3); i++) {
                        infos = parseAddr(jArray.getJSONObject(i));
                        if (infos != null)
                            addrInfos.add(infos);
                    }

                    // Trailing null so the adapter's last position, the add row, has an element.
                    addrInfos.add(null);

                    return addrInfos;
                } else {
                    if (BuildConfig.DEBUG)
                        Log.d(TAG, "result = false");
                    return null;
                }

            } catch (Exception e) {
                if (BuildConfig.DEBUG)
                    e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(LinkedList<AddrInfo> addrInfos) {
            FavouriteActivity act = activity.get();
            if (act != null) {
                act.hideLoading();

                // On failure the whole list is hidden, including the add row, and earlier data in
                // mAddrInfos is kept but not shown.
                if (addrInfos == null) {
                    Toast.makeText(act, "网络连接失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    act.mAddrList.setVisibility(View.GONE);
                } else {
                    act.mAddrList.setVisibility(View.VISIBLE);
                    // Replaces the whole list and redraws every row; the adapter reads mAddrInfos
                    // directly.
                    act.mAddrInfos = addrInfos;
                    if(act.mAddrAdapter != null)
                        act.mAddrAdapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Runs one server command, CMD_SEND or CMD_DELETE, for the row at position, using the same
     * weak-activity pattern and cid/token checks as GetAddrTask.
     */
    private static class SendMsgTask extends AsyncTask<String, Void, Boolean> {
        private WeakReference<FavouriteActivity> activity;
        private int cmd;
        private int position;

        public SendMsgTask(FavouriteActivity activity, int cmd, int position) {
            this.activity = new WeakReference<>(activity);
            this.cmd = cmd;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            FavouriteActivity act = activity.get();
            if (act != null) {
                act.mCurrentTaskWeakReference = new WeakReference<AsyncTask>(this);
                if (UserModel.getCid(act) == null) {
                    Toast.makeText(act,"请先绑定", Toast.LENGTH_SHORT).show();
                    cancel(true);
                    return;
                }
                if (UserModel.getToken(act) == null) {
                    Toast.makeText(act,"请先登录", Toast.LENGTH_SHORT).show();
                    cancel(true);
                    return;
                }

                act.showLoading();
            } else {
                cancel(true);
            }

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {

            try {
                if (activity.get() == null) {
                    cancel(true);
                    return false;
                }
                String string = Http.sendMsgToServer(params[0],null);

                if (BuildConfig.DEBUG)
                    Log.d(TAG, string);

                if (string == null) {
                    if (BuildConfig.DEBUG)
                        Log.d(TAG, "发送信息至服务器失败");
                    return false;
                }

                JSONObject jsonObject = new JSONObject(string);

                // Success means the server JSON has result true; a null response, bad JSON or a
                // missing field all count as failure.
                return jsonObject.getBoolean("result");
            } catch (Exception e) {
                if (BuildConfig.DEBUG)
                    e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            FavouriteActivity act = activity.get();
            if (act != null) {
                act.hideLoading();
                // Only CMD_DELETE and CMD_SEND produce a toast; a delete also reloads the list so
                // positions match the server again.
                if (aBoolean.booleanValue()) {
                    switch (cmd) {
                        case CMD_DELETE:
                            Toast.makeText(act,"操作成功", Toast.LENGTH_SHORT).show();
                            new GetAddrTask(act).execute("https://passport.service.example/user/list_addr.api" + "?token=" + UserModel.getToken(act) +
                                    "&type=aphone&did=" + CommonUtil.getDeviceId(act));
                            break;
                        case CMD_SEND:
                            Toast.makeText(act,"发送位置信息成功", Toast.LENGTH_SHORT).show();
                            break;
                    }
                } else {
                    switch (cmd) {
                        case CMD_DELETE:
                            Toast.makeText(act,"操作失败", Toast.LENGTH_SHORT).show();
                            break;
                        case CMD_SEND:
                            Toast.makeText(act,"发送位置失败，请稍后重试", Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }
        }
    }


    /**
     * Builds the send URL with lng and lat as Java double text and addr and title URL-encoded as
     * UTF-8, then appends CommonUtil's common parameters. If building fails, the exception is
     * caught and null is returned.
     */
    public static String getSendAddrUrl(AddrInfo addrInfo, Context context) {
        String url = null;
        try {
            url = "https://cloud.service.example/cloud/start_nav.api" + "?token=" + UserModel.getToken(context) +
                    "&lng=" + addrInfo.lng + "&lat=" + addrInfo.lat +
                    "&addr=" + URLEncoder.encode(addrInfo.addr, "utf-8") +
                    "&addrname=" + URLEncoder.encode(addrInfo.title, "utf-8") + CommonUtil.getCommonParams(context);
        } catch (Exception e) {
            if (BuildConfig.DEBUG)
                e.printStackTrace();
        }

        return url;
    }

    public static String getDeleteUrl(AddrInfo addrInfo, Context context) {
        String url = null;
        try {
            // ts is the current time in whole seconds, e.g. 1700000123456 ms becomes 1700000123;
            // the entry's own ts field is not sent. A failure while building leaves url null.
            url = "https://passport.service.example/user/set_addr.api" + "?token=" + UserModel.getToken(context) +
                    "&addr_type=3" + "&action=delete" +
                    "&lng=" + addrInfo.lng + "&lat=" + addrInfo.lat +
                    "&id=" + addrInfo.id + "&title=" + URLEncoder.encode(addrInfo.title, "utf-8") +
                    "&addr=" + URLEncoder.encode(addrInfo.addr, "utf-8") +
                    "&ts=" + System.currentTimeMillis() / 1000 +
                    "&type=aphone&did=" + CommonUtil.getDeviceId(context);

        } catch (Exception e) {
            if (BuildConfig.DEBUG)
                e.printStackTrace();
        }

        return url;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request code, or a cancelled pick, leaves the list as it is.
        if (requestCode == RESPONSE_SELECT_ADDR && resultCode == RESULT_OK) {
            new GetAddrTask(this).execute("https://passport.service.example/user/list_addr.api" + "?token=" + UserModel.getToken(this) +
                    "&type=aphone&did=" + CommonUtil.getDeviceId(this));
        }
    }

    @Override
    public void onBackPressed() {
        if (BuildConfig.DEBUG)
            Log.d(TAG, "back pressed");
        // Only the most recently started task is cancelled; an earlier one still running is left
        // alone.
        if (mCurrentTaskWeakReference != null) {
            AsyncTask task = mCurrentTaskWeakReference.get();
            if (task != null) {
                if (BuildConfig.DEBUG)
                    Log.d(TAG, "task in alive");
                //如果任务存活的话，放弃后台任务的处理
                task.cancel(true);
                // A cancelled task does not reach onPostExecute, so the loading view it showed has
                // to be hidden here.
                hideLoading();
            }
        }
        super.onBackPressed();
    }
}
