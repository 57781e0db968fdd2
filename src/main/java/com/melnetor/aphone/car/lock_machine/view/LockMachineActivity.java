/*
 * Shows the car unit's lock state and toggles it. onCreate sends a query without a lock parameter,
 * and each button press sends the opposite of the last known state. Every successful reply carries
 * "locked", which sets mLocked, the state text and the button label, and enables the button.
 */
package com.melnetor.aphone.car.lock_machine.view;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.melnetor.aphone.BaseActivity;
import com.melnetor.aphone.R;
import com.melnetor.aphone.user.UserModel;
import com.melnetor.aphone.utils.CommonUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONObject;

/**
 * 远程操作: 显示车机是否已锁, 并可锁定或解锁.
 */
public class LockMachineActivity extends BaseActivity {
	
	@ViewInject(R.id.title_bar)
	private TextView mTitle;
	@ViewInject(R.id.lock_state)
	private TextView mState;
	/**
	 * 锁定或解锁, 查到状态前不可用.
	 */
	@ViewInject(R.id.lock_button)
	private Button mButton;
	/**
	 * Last state reported by the server. toggle() reads it to choose the command, so its value
	 * only means something after a reply has arrived.
	 */
	private boolean mLocked = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lock_machine_activity);
		ViewUtils.inject(this);
		mTitle.setText("远程操作");
		send(null);
	}
	
	@OnClick(R.id.lock_button)
	private void toggle(View view) {
		// When locked, this sends "0" to unlock; when unlocked, it sends "1" to lock.
		send(mLocked ? "0" : "1");
	}
	
	/**
	 * 查询锁车状态; lock为"1"或"0"时先改为锁定或解锁.
	 */
	private void send(String lock) {
		String params = "token=" + UserModel.getToken(this) + "&cid=" + UserModel.getCid(this)
				+ (lock == null ? "" : "&lock=" + lock) + CommonUtil.getCommonParams(this);
		request("https://cloud.service.example/cloud/lock_machine.api?" + params, "操作失败",
				new OnResult() {
					@Override
					public void onResult(JSONObject result) {
						// Any value other than 1, including a missing field (optInt gives 0),
						// counts as unlocked.
						mLocked = result.optInt("locked") == 1;
						mState.setText(mLocked ? "车机已锁定" : "车机未锁定");
						mButton.setText(mLocked ? "解锁车机" : "锁定车机");
						mButton.setEnabled(true);
					}
				});
	}
}
