package com.melnetor.aphone.user.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.melnetor.aphone.MainActivity;
import com.melnetor.aphone.R;
import com.melnetor.aphone.TestUtil;
import com.melnetor.aphone.user.UserModel;
import com.melnetor.aphone.user.id.view.IdActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class IdActivityTest {

	/** The intent the user page's ID check entry starts, for the logged-in seed user 1001. */
	static Intent entry() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		TestUtil.loggedIn(context);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tab_user).performClick();
		main.findViewById(R.id.id_check_view).performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	/** Opens IdActivity and waits for the status query. */
	static IdActivity open(Intent intent) {
		IdActivity id = Robolectric.buildActivity(IdActivity.class, intent).setup().get();
		TestUtil.until(() -> !shown(id, R.id.loading_view));
		return id;
	}

	static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void auth(String json) throws Exception {
		Backend.state().getJSONObject("users").getJSONObject("1001").put("authentication", new JSONObject(json));
	}

	@Test
	public void failedCheckShowsReasonAndReUploadOpensForm() throws Exception {
		Intent intent = entry();
		assertEquals(IdActivity.class.getName(), intent.getComponent().getClassName());
		auth("{status:3,reason:'身份证照片不清晰'}");
		IdActivity id = open(intent);
		assertEquals("原因：身份证照片不清晰", text(id, R.id.check_fail_reason));
		id.findViewById(R.id.id_upload_again_btn).performClick();
		assertFalse(shown(id, R.id.id_check_fail_layout));
		assertTrue(shown(id, R.id.upload_id_layout));
	}

	@Test
	public void statusPicksPage() throws Exception {
		Intent intent = entry();
		assertTrue(shown(open(intent), R.id.upload_id_layout));
		assertEquals("未查询到身份信息，请上传", ShadowToast.getTextOfLatestToast());
		auth("{status:2}");
		assertTrue(shown(open(intent), R.id.id_checking_layout));
		auth("{status:1,name:'王小明',code:'110101199001011234'}");
		IdActivity id = open(intent);
		assertTrue(shown(id, R.id.id_check_passed_layout));
		assertEquals("姓名：王小明", text(id, R.id.id_info_name));
		assertEquals("身份证号：110101199001011234", text(id, R.id.id_info_code));
	}

	@Test
	public void queryFailureNoTokenAndBackWhileLoading() throws Exception {
		Intent intent = entry();
		Backend.state().getJSONObject("tokens").remove("seed-token-1");
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		IdActivity id = Robolectric.buildActivity(IdActivity.class, intent).setup().get();
		assertTrue(shown(id, R.id.loading_view));
		id.onBackPressed();
		assertFalse(shown(id, R.id.loading_view) || id.isFinishing());
		held.get(0).run();
		TestUtil.until(() -> "查询身份信息失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		id.onBackPressed();
		assertTrue(id.isFinishing());
		UserModel.remove(RuntimeEnvironment.getApplication());
		open(intent);
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
	}
}
