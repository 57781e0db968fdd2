/*
 * Fragment that collects a name, an ID number and photos of the front and back of an ID card, and
 * hands them to a presenter for upload and commit. Tapping either card view opens a two-row popup
 * anchored to that view. The chosen row starts a gallery pick or a camera capture under one of
 * four request codes, and onActivityResult maps the code back to side and source before calling
 * upload on the presenter. The presenter reports progress, failure, success and item readiness
 * through the UploadViewInterface methods. setCommitButtonClickable keeps four flags and enables
 * the commit button only while all of them are true.
 */
package com.melnetor.aphone.user.id.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.melnetor.aphone.BuildConfig;
import com.melnetor.aphone.R;
import com.melnetor.aphone.user.id.presenter.UploadIdPresenter;
import com.melnetor.aphone.user.id.presenter.UploadIdPresenterInterface;
import com.melnetor.aphone.user.id.view.widge.UploadImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UploadIdFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, UploadViewInterface {

    public static final String TAG = "UploadIdFragment";

    /**
     * Each request code carries both the source (gallery or camera) and the side (front or back),
     * so onActivityResult can choose the card and the presenter call from the code alone.
     */
    private static final int REQUEST_PICK_FROM_GALLERY_FRONT = 1;
    private static final int REQUEST_TAKE_A_PHOTO_FRONT = 2;

    private static final int REQUEST_PICK_FROM_GALLERY_BACK = 3;
    private static final int REQUEST_TAKE_A_PHOTO_BACK = 4;

    /**
     * Row indexes of the popup; they must match the order of the two strings given to the
     * ArrayAdapter in onCreateView.
     */
    private static final int POSITION_PICK_FROM_GALLERY = 0;
    private static final int POSITION_TAKE_A_PHOTO =1;

    /**
     * Directory that generateUri builds camera file names under; the path is evaluated once, when
     * the class loads.
     */
    private static final String IMAGE_PATH = Environment.getExternalStorageDirectory().getPath() +
            "/DCIM/Camera/";

    /**
     * Readiness flags read together in setCommitButtonClickable. The text watchers set name and
     * code, while the two ID flags are only set by callers outside this class, because no code
     * here passes ITEM_FRONT_ID or ITEM_BACK_ID.
     */
    private boolean mItemNameIsOk = false;
    private boolean mItemCodeIsOk = false;
    private boolean mItemIdFrontIsOk = false;
    private boolean mItemIdBackIsOk = false;

    private TextView mUploadIdPs;

    private UploadImageView mIdFrontView;
    private UploadImageView mIdBackView;
    /**
     * Output file of the latest camera capture for each side. It is set before the camera launches
     * and read back in onActivityResult, which uploads from this URI rather than from the result
     * intent.
     */
    private Uri mFrontUri;
    private Uri mBackUri;

    private EditText mNameEditText;
    private EditText mCodeEditText;

    private Button mCommitBtn;
    private ListPopupWindow mPopWindow;
    private ArrayAdapter<String> mPopWindowAdapter;

    private UploadIdPresenterInterface mUploadPresenter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (BuildConfig.DEBUG) Log.d(TAG, "onCreateView");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.upload_id, container, false);

        mUploadIdPs = (TextView) view.findViewById(R.id.upload_id_ps);
        // LinkMovementMethod makes the anchor in the HTML notice respond to taps; without it the
        // link would render but do nothing.
        mUploadIdPs.setMovementMethod(LinkMovementMethod.getInstance());
        mUploadIdPs.setText(Html.fromHtml(
                "示例车载导航提供了网络接入服务，根据" +
                "<font color='#5babe6'><a href='http://www.miit.gov.cn/n11293472/n11294912/n11296542/15513722.html'>" +
                "工信部第25号令：《电话用户真实身份信息登记规定》" +
                "</a></font>文件要求，用户网络办理新号码须上传身份证照片。" +
                "示例对客户资料严格保密，身份证照片将交给运营商妥善保管。"));

        mIdFrontView = (UploadImageView) view.findViewById(R.id.upload_id_front);
        mIdBackView = (UploadImageView) view.findViewById(R.id.upload_id_back);
        mCommitBtn = (Button) view.findViewById(R.id.upload_id_commit_btn);
        mNameEditText = (EditText) view.findViewById(R.id.upload_id_name);
        mCodeEditText = (EditText) view.findViewById(R.id.upload_id_code);
        mNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                if (BuildConfig.DEBUG) Log.d(TAG, "name text changed!");
                // An empty field clears the name flag and any other text sets it, so text made
                // only of spaces counts as filled.
                setCommitButtonClickable(ITEM_NAME, (!TextUtils.isEmpty(s.toString())));
            }
        });
        mCodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                if (BuildConfig.DEBUG) Log.d(TAG, "code text changed!");
                setCommitButtonClickable(ITEM_CODE, (!TextUtils.isEmpty(s.toString())));
            }
        });

        // Both card views and the commit button share onClick, which tells them apart by identity.
        mIdFrontView.setOnClickListener(this);
        mIdBackView.setOnClickListener(this);
        mCommitBtn.setOnClickListener(this);
        // setOnClickListener made the button clickable; it stays off until all four items are ok.
        mCommitBtn.setClickable(false);

        // The order of these two rows fixes POSITION_PICK_FROM_GALLERY at 0 and
        // POSITION_TAKE_A_PHOTO at 1.
        mPopWindowAdapter = new ArrayAdapter<>(
                getActivity(),
                R.layout.pick_id_image_pop_item,
                new String[]{
                        getResources().getString(R.string.pick_from_gallery),
                        getResources().getString(R.string.take_a_photo)
                });
        mPopWindow = new ListPopupWindow(getActivity());
        mPopWindow.setAdapter(mPopWindowAdapter);
        // A modal popup takes focus, so touching outside it dismisses it instead of reaching the
        // views behind it.
        mPopWindow.setModal(true);
        mPopWindow.setContentWidth(getResources().getDimensionPixelOffset(R.dimen.pick_photo_pop_text_width));
        mPopWindow.setOnItemClickListener(this);

        // The presenter is created last, so any callback from loadCache finds the views, listeners
        // and popup already set up.
        mUploadPresenter = new UploadIdPresenter(this, getActivity());
        mUploadPresenter.loadCache();

        return view;
    }

    @Override
    public void onClick(View v) {
        // Commit sends the raw text of both fields; the button can only be tapped once all four
        // flags are true.
        if (v == mCommitBtn) {
            ((IdActivity) getActivity()).showLoading();
            mUploadPresenter.commit(mNameEditText.getText().toString(),
                    mCodeEditText.getText().toString());
        } else {
            if (BuildConfig.DEBUG) Log.d(TAG, "show pop window");
            // The anchor also records which card was tapped: onItemClick compares it with
            // mIdFrontView to pick the side.
            mPopWindow.setAnchorView(v);
            mPopWindow.show();
        }
    }

    @NonNull
    private Uri generateUri() {
        Date currentDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String fileName = "IMG_" + sdf.format(currentDate) + ".jpg";
        File file = new File(IMAGE_PATH + fileName);
        int i = 1;
        while (file.exists()) {
            fileName = "IMG_" + sdf.format(currentDate) + "(" + i + ").jpg";
            file = new File(IMAGE_PATH + fileName);
            i+=1;
        }
        return Uri.fromFile(file);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mPopWindow.dismiss();

        Intent intent = new Intent();
        int request = -1;
        switch (position) {
            case POSITION_PICK_FROM_GALLERY:
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                // Any anchor other than the front view is treated as the back side.
                if (mPopWindow.getAnchorView() == mIdFrontView) {
                    request = REQUEST_PICK_FROM_GALLERY_FRONT;
                    if (BuildConfig.DEBUG) Log.d(TAG, "从图库中选择身份证正面照");
                } else {
                    request = REQUEST_PICK_FROM_GALLERY_BACK;
                    if (BuildConfig.DEBUG) Log.d(TAG, "从图库中选择身份证反面照");
                }
                break;
            case POSITION_TAKE_A_PHOTO:
                intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                if (mPopWindow.getAnchorView() == mIdFrontView) {
                    if (BuildConfig.DEBUG) Log.d(TAG, "拍身份证正面照");
                    request = REQUEST_TAKE_A_PHOTO_FRONT;
                    // Each capture gets a fresh URI, so a retake does not overwrite an earlier
                    // photo. The URI is kept in the field because onActivityResult needs it.
                    mFrontUri = generateUri();
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mFrontUri);
                } else {
                    if (BuildConfig.DEBUG) Log.d(TAG, "拍身份证反面照");
                    request = REQUEST_TAKE_A_PHOTO_BACK;
                    mBackUri = generateUri();
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mBackUri);
                }
                break;
        }

        // ActivityNotFoundException means no installed app handles the intent, and a toast is
        // shown in place of a crash.
        try {
            startActivityForResult(intent, request);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), "未找到相应应用", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that are not RESULT_OK are ignored, which leaves the card view as it was.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_PICK_FROM_GALLERY_FRONT:
                    // The arguments to upload are (isFront, fromGallery, uri); gallery results
                    // pass the content URI from the returned intent.
                    mUploadPresenter.upload(true, true, data.getData());
                    break;
                case REQUEST_PICK_FROM_GALLERY_BACK:
                    mUploadPresenter.upload(false, true, data.getData());
                    break;
                case REQUEST_TAKE_A_PHOTO_FRONT:
                    // A camera result uses the URI stored before launch. The photo is added to the
                    // media store first, then uploaded.
                    if (mFrontUri != null) {
                        addImageToMediaStore(mFrontUri);
                        mUploadPresenter.upload(true, false, mFrontUri);
                    } else {
                        Log.e(TAG, "front uri = null");
                    }
                    break;
                case REQUEST_TAKE_A_PHOTO_BACK:
                    if (mBackUri != null) {
                        addImageToMediaStore(mBackUri);
                        mUploadPresenter.upload(false, false, mBackUri);
                    } else {
                        Log.e(TAG, "back uri = null");
                    }
                    break;
            }
        }
    }

    /**
     * Asks the media scanner to index the saved photo so that gallery apps list it. uri.getPath()
     * yields a file path because the URI was built with Uri.fromFile.
     */
    private void addImageToMediaStore(@NonNull Uri uri) {
        MediaScannerConnection.scanFile(getActivity(), new String[]{uri.getPath()},
                new String[]{"image/*"}, null);
    }

    @Override
    public void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Puts the picked image on the card, covers it with the progress mask and disables taps until
     * the upload ends, so the same side cannot be restarted in the middle of an upload.
     */
    @Override
    public void showStartUploadView(boolean isFront, Uri uri) {
        UploadImageView uploadImageView;
        if (isFront) {
            uploadImageView = mIdFrontView;
        } else {
            uploadImageView = mIdBackView;
        }
        uploadImageView.setIdImage(uri);
        uploadImageView.showMask();
        uploadImageView.hideUploadDoneSignal();
        uploadImageView.setIdScaleType(ImageView.ScaleType.CENTER_CROP);
        uploadImageView.setClickable(false);
    }

    /**
     * Progress hook that passes scale straight to the mask's vertical scale; showUploadFailView
     * resets it to 1.0.
     */
    @Override
    public void setMaskScale(float scale, boolean isFront) {
        UploadImageView uploadImageView;
        if (isFront) {
            uploadImageView = mIdFrontView;
        } else {
            uploadImageView = mIdBackView;
        }
        uploadImageView.setMaskScaleY(scale);
    }

    /**
     * Returns the card to its placeholder state: the mask is hidden and reset, the placeholder
     * drawable is shown with FIT_XY, and taps work again for a retry. The side's readiness flag is
     * not changed here.
     */
    @Override
    public void showUploadFailView(boolean isFront) {
        showToast("上传失败，请稍后重试");
        UploadImageView uploadImageView;
        if (isFront) {
            uploadImageView = mIdFrontView;
        } else {
            uploadImageView = mIdBackView;
        }
        uploadImageView.hideMask();
        uploadImageView.setMaskScaleY(1.0F);
        uploadImageView.hideUploadDoneSignal();
        uploadImageView.setIdImage(R.drawable.upload_image_view);
        uploadImageView.setIdScaleType(ImageView.ScaleType.FIT_XY);
        uploadImageView.setClickable(true);
    }

    /**
     * Keeps the uploaded image, removes the mask, shows the done mark and re-enables taps so the
     * user can replace the photo.
     */
    @Override
    public void showUploadSuccessView(boolean isFront) {
        UploadImageView uploadImageView;
        if (isFront) {
            uploadImageView = mIdFrontView;
        } else {
            uploadImageView = mIdBackView;
        }
        uploadImageView.hideMask();
        uploadImageView.showUploadDoneSignal();
        uploadImageView.setClickable(true);
    }

    /**
     * Stores one flag, then recomputes the AND of all four. For example, with name and code filled
     * and the front uploaded but the back not yet uploaded, the button stays gray; once the back
     * reports true, it turns red and clickable. An unknown itemCode changes no flag but still
     * re-evaluates the button.
     */
    @Override
    public void setCommitButtonClickable(int itemCode, boolean isOk) {
        switch (itemCode) {
            case ITEM_NAME:
                mItemNameIsOk = isOk;
                break;
            case ITEM_CODE:
                mItemCodeIsOk = isOk;
                break;
            case ITEM_FRONT_ID:
                mItemIdFrontIsOk = isOk;
                break;
            case ITEM_BACK_ID:
                mItemIdBackIsOk = isOk;
                break;
        }
        if ((mItemNameIsOk) && mItemCodeIsOk && mItemIdFrontIsOk && mItemIdBackIsOk) {
            // isClickable serves as the stored button state, so the background is swapped only
            // when the state actually changes.
            if (!mCommitBtn.isClickable()) {
                mCommitBtn.setBackgroundResource(R.drawable.oval_rect_red);
                mCommitBtn.setClickable(true);
            }
        } else if (mCommitBtn.isClickable()) {
            mCommitBtn.setBackgroundResource(R.drawable.oval_rect_gray);
            mCommitBtn.setClickable(false);
        }
    }

    /**
     * Hands the page switch to the hosting activity, which must be an IdActivity or the cast
     * fails.
     */
    @Override
    public void showCheckingPage() {
        if (BuildConfig.DEBUG) Log.d(TAG, "showCheckingPage");
        ((IdActivity)getActivity()).showCheckingPage();
    }

    /**
     * Shows a bitmap supplied by the presenter without changing the mask, the done mark or
     * clickability.
     */
    @Override
    public void setIdImage(boolean isFront, Bitmap bitmap) {
        UploadImageView uploadImageView;
        if (isFront) {
            uploadImageView = mIdFrontView;
        } else {
            uploadImageView = mIdBackView;
        }
        uploadImageView.setIdImage(bitmap);
        uploadImageView.setIdScaleType(ImageView.ScaleType.CENTER_CROP);
    }
}
