package com.melnetor.aphone.user.id;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.melnetor.aphone.R;
import com.melnetor.aphone.TestUtil;
import com.melnetor.aphone.user.id.view.IdActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class UploadIdTest {

	/** A gallery app's provider: serves cache dir files with their size and display name. */
	public static class Gallery extends ContentProvider {
		private File file(Uri uri) {
			return new File(getContext().getCacheDir(), uri.getLastPathSegment());
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.newRow().add(MediaStore.Images.Media.SIZE, file(uri).length())
					.add(MediaStore.Images.Media.DISPLAY_NAME, uri.getLastPathSegment());
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String s, String[] a) {
			return 0;
		}
	}

	@Before
	public void gallery() {
		Robolectric.setupContentProvider(Gallery.class, "gallery");
	}

	private static byte[] jpeg(int color) {
		Bitmap bitmap = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/**
	 * Taps a photo view and picks from the gallery (a name) or the camera (name null); the picked
	 * file gets the data, or is left missing when data is null.
	 */
	private static void pick(Activity id, int view, String name, byte[] data) throws Exception {
		id.findViewById(view).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().performItemClick(name == null ? 1 : 0);
		Intent request = shadowOf(id).getNextStartedActivityForResult().intent;
		Uri uri = name == null ? request.getParcelableExtra(MediaStore.EXTRA_OUTPUT) : Uri.parse("content://gallery/" + name);
		File file = name == null ? new File(uri.getPath()) : new File(id.getCacheDir(), name);
		if (data != null) {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), data);
		}
		shadowOf(id).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
	}

	private static boolean done(Activity id, int view) {
		ViewGroup image = id.findViewById(view);
		return image.getChildAt(2).isShown() && !image.getChildAt(1).isShown()
				&& ((ImageView) image.getChildAt(0)).getDrawable() != null;
	}

	private static JSONObject commit(IdActivity id) throws Exception {
		assertFalse(id.findViewById(R.id.upload_id_commit_btn).isClickable());
		((EditText) id.findViewById(R.id.upload_id_name)).setText("王小明");
		((EditText) id.findViewById(R.id.upload_id_code)).setText("110101199001011234");
		TestUtil.until(() -> id.findViewById(R.id.upload_id_commit_btn).isClickable());
		id.findViewById(R.id.upload_id_commit_btn).performClick();
		TestUtil.until(() -> IdActivityTest.shown(id, R.id.id_checking_layout));
		return Backend.state().getJSONObject("users").getJSONObject("1001").getJSONObject("authentication");
	}

	@Test
	public void uploadCommitAndRestore() throws Exception {
		Intent intent = IdActivityTest.entry();
		IdActivity id = IdActivityTest.open(intent);
		assertFalse(id.findViewById(R.id.upload_id_commit_btn).isClickable());
		byte[] front = jpeg(0xff3366cc), back = jpeg(0xffcc6633);
		pick(id, R.id.upload_id_front, null, front);
		pick(id, R.id.upload_id_back, "back.jpg", back);
		TestUtil.until(() -> done(id, R.id.upload_id_front) && done(id, R.id.upload_id_back));
		// The mask shrank to nothing as the bytes went.
		assertEquals(0f, ((ViewGroup) id.findViewById(R.id.upload_id_front)).getChildAt(1).getScaleY(), 0f);
		// A refused submit keeps the form and says so.
		Backend.state().getJSONObject("tokens").remove("seed-token-1");
		((EditText) id.findViewById(R.id.upload_id_name)).setText("王小明");
		((EditText) id.findViewById(R.id.upload_id_code)).setText("110101199001011234");
		id.findViewById(R.id.upload_id_commit_btn).performClick();
		TestUtil.until(() -> "提交失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(IdActivityTest.shown(id, R.id.id_checking_layout));
		Backend.state().getJSONObject("tokens").put("seed-token-1", "1001");
		((EditText) id.findViewById(R.id.upload_id_name)).setText("");
		JSONObject auth = commit(id);
		assertEquals(2, auth.getInt("status"));
		assertArrayEquals(front, Backend.image(auth.getString("front_pic")));
		assertArrayEquals(back, Backend.image(auth.getString("back_pic")));
		// The next opening restores both photos and their URLs from the cache.
		Backend.state().getJSONObject("users").getJSONObject("1001").put("authentication", new JSONObject("{status:0}"));
		IdActivity again = IdActivityTest.open(intent);
		TestUtil.until(() -> done(again, R.id.upload_id_front) && done(again, R.id.upload_id_back));
		JSONObject restored = commit(again);
		assertEquals(auth.getString("front_pic"), restored.getString("front_pic"));
		assertEquals(auth.getString("back_pic"), restored.getString("back_pic"));
	}

	@Test
	public void missingTooLargeWrongFormatAndFailedUpload() throws Exception {
		IdActivity id = IdActivityTest.open(IdActivityTest.entry());
		pick(id, R.id.upload_id_front, null, null);
		assertEquals("选取的图片不存在", ShadowToast.getTextOfLatestToast());
		pick(id, R.id.upload_id_front, null, new byte[2 * 1024 * 1024 + 1]);
		assertEquals("请上传小于2M的图片", ShadowToast.getTextOfLatestToast());
		pick(id, R.id.upload_id_front, "id.txt", jpeg(0));
		assertEquals("不支持的文件格式", ShadowToast.getTextOfLatestToast());
		Backend.state().getJSONObject("tokens").remove("seed-token-1");
		pick(id, R.id.upload_id_back, "back.jpg", jpeg(0));
		TestUtil.until(() -> "上传失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		ViewGroup back = id.findViewById(R.id.upload_id_back);
		assertTrue(back.isClickable() && !back.getChildAt(1).isShown() && !back.getChildAt(2).isShown());
	}
}
