/*
 * Tests the favourite address list opened from MainActivity. It shows home, company and other
 * places plus an add row, sends a tapped place to car 2001, and deletes entries. It also edits or
 * adds entries through SelectAddrActivity. The backend's record for user 1001 is changed directly
 * to shape what the list loads, and the list is measured and laid out by hand so its rows bind.
 */
package com.melnetor.aphone.fav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import backend.Backend;
import com.melnetor.aphone.R;
import com.melnetor.aphone.TestUtil;
import com.melnetor.aphone.nav.SearchActivityTest;
import com.melnetor.aphone.user.UserModel;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavouriteActivityTest {

	private FavouriteActivity fav;

	private void open() throws Exception {
		fav = Robolectric.buildActivity(FavouriteActivity.class,
				SearchActivityTest.fromMain(R.id.favourite_float_button)).setup().get();
		// Three places plus the add row make four rows.
		rows(4);
	}

	/** Measures and lays out the list so that its rows bind. */
	private RecyclerView layout() {
		RecyclerView list = fav.findViewById(R.id.addr_list);
		// Without an explicit measure and layout no rows are created, so every read goes through
		// here. 480 by 1600 pixels is tall enough for the five rows these tests reach.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		return list;
	}

	/** The list once it has count rows. */
	private RecyclerView rows(int count) {
		TestUtil.until(() -> layout().getChildCount() == count);
		return layout();
	}

	private String row(int i) {
		View row = layout().getChildAt(i);
		TextView addr = row.findViewById(R.id.addr_text_view);
		// An entry with no address hides its address view, so the row reads 公司 alone once the
		// company's address is gone.
		return ((TextView) row.findViewById(R.id.name_text_view)).getText()
				+ (addr.getVisibility() == View.VISIBLE ? " " + addr.getText() : "");
	}

	private void toast(String text) {
		TestUtil.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private JSONObject user() throws Exception {
		return Backend.state().getJSONObject("users").getJSONObject("1001");
	}

	@Test
	public void listsSendsAndDeletes() throws Exception {
		open();
		assertEquals("家 北京市东城区东直门南大街1号", row(0));
		assertEquals("公司 北京市海淀区中关村大街27号", row(1));
		assertEquals("首都机场 北京市顺义区首都机场路", row(2));
		assertEquals("＋ 添加地址", ((TextView) rows(4).getChildAt(3)).getText().toString());

		rows(4).getChildAt(0).performClick();
		toast("发送位置信息成功");
		assertEquals("北京市东城区东直门南大街1号", Backend.state().getJSONObject("cars").getJSONObject("2001")
				.getJSONObject("destination").getString("addr"));

		// The company is removed from the backend and then the third entry is deleted. The reload
		// shows three rows, with 公司 lacking an address.
		user().remove("company");
		rows(4).getChildAt(2).findViewById(R.id.edit_icon).performClick();
		toast("操作成功");
		rows(3);
		assertEquals(0, user().getJSONArray("other").length());
		assertEquals("公司", row(1));
		rows(3).getChildAt(1).performClick();
		assertEquals("请先设置公司的地址", ShadowToast.getTextOfLatestToast());
		// Backend.cleartextTokens() is expected to stay empty after these requests.
		assertEquals(List.of(), Backend.cleartextTokens());
		// logged out, the list isn't asked for and nothing keeps loading
		UserModel.remove(fav);
		Robolectric.buildActivity(FavouriteActivity.class).setup();
		// The latest dialog must not be left showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Chooses the place in the SelectAddrActivity started for result, then hands the result back. */
	private void select(String query) {
		Intent intent = shadowOf(fav).getNextStartedActivityForResult().intent;
		// The default_city extra carries the city MainActivity located.
		assertEquals("北京", intent.getStringExtra("default_city"));
		Activity select = Robolectric.buildActivity(SelectAddrActivity.class, intent).setup().get();
		SearchActivityTest.search(select, "");
		assertEquals("请输入地址", ShadowToast.getTextOfLatestToast());
		SearchActivityTest.search(select, query);
		select.findViewById(R.id.result_view).performClick();
		TestUtil.until(select::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		// RESULT_OK is handed back with no data intent.
		shadowOf(fav).receiveResult(intent, Activity.RESULT_OK, null);
	}

	@Test
	public void editAndAddGoThroughSelectAddr() throws Exception {
		Intent intent = SearchActivityTest.fromMain(R.id.favourite_float_button);
		// an entry that lacks a field is left out
		user().getJSONArray("other").put(new JSONObject("{id:9,addr:'无名'}"));
		fav = Robolectric.buildActivity(FavouriteActivity.class, intent).setup().get();
		rows(4).getChildAt(1).findViewById(R.id.edit_icon).performClick();
		select("北京站");
		TestUtil.until(() -> row(1).equals("公司 北京市东城区毛家湾胡同甲13号"));
		// Editing keeps the company's id 2 while its address is replaced.
		assertEquals(2, user().getJSONObject("company").getInt("id"));
		assertEquals("家 北京市东城区东直门南大街1号", row(0));

		rows(4).getChildAt(3).performClick();
		select("天安门");
		// The added place takes row 3, and the add row moves to the end.
		rows(5);
		assertEquals("天安门 北京市东城区东长安街", row(3));
	}
}
