/*
 * Lets a user pick a front or back ID-card image, checks it, uploads it on a background task, and
 * later submits name, code and both returned image URLs for verification. upload() builds an
 * ImageFileInfo, which opens the image and the side's external-cache file at once, and stores it
 * in mFrontFileInfo or mBackFileInfo. UploadImageTask then reads that field on its worker thread,
 * streams the bytes to the server and the cache file together, and on success stores the returned
 * URL in mFrontIdUrl or mBackIdUrl, which commit() sends. Per-side preference flags mark a cache
 * file as complete; loadCache() uses them to redecode the cached image and restore the URL without
 * uploading again. Every task holds the presenter through a WeakReference and skips all view work
 * once it has been collected.
 */
package com.melnetor.aphone.user.id.presenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.melnetor.aphone.BuildConfig;
import com.melnetor.aphone.R;
import com.melnetor.aphone.user.UserModel;
import com.melnetor.aphone.user.id.view.UploadViewInterface;
import com.melnetor.aphone.utils.CommonUtil;
import com.melnetor.aphone.utils.Http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves both card sides; every path picks its fields, preference keys and cache file
 * by the isFront flag.
 */
public class UploadIdPresenter implements UploadIdPresenterInterface {

    public static final String TAG = "UploadIdPresenter";

    /**
     * Private preference file holding each side's cached flag and server URL; upload(),
     * UploadImageTask.onPostExecute and LoadCacheTask.onPostExecute all write to it.
     */
    private static final String PRE_NAME = "id_upload_pre";
    /**
     * A side's flag is true only after an upload whose cache file was written to the end and whose
     * server reply carried a URL.
     */
    private static final String PRE_FRONT_CACHED = "pre_front_cached";
    private static final String PRE_BACK_CACHED = "pre_back_cached";
    /**
     * LoadCacheTask reads these keys to refill mFrontIdUrl or mBackIdUrl after a restore.
     */
    private static final String PRE_FRONT_URL = "pre_front_url";
    private static final String PRE_BACK_URL = "pre_back_url";

    /**
     * File names under the external cache dir; getCacheOutputStream writes them and loadCache
     * reads the same paths.
     */
    private static final String FRONT_CACHE = "front_cache";
    private static final String BACK_CACHE = "back_cache";

    /**
     * The login token is appended straight after "token=", so the full URL is built per call.
     */
    private static final String UPLOAD_URL =
            "https://userimages.vendor.example/userimages/upload.api?token=";
    private static final String COMMIT_URL =
            "https://passport.vendor.example/user/submit_authentication.api?token=";

    /**
     * Used for preferences, the content resolver, the external cache dir and dimension resources.
     */
    private Context mContext;

    private UploadViewInterface mUploadView;

    /**
     * Written by upload() before its task starts; sendData reads the field at run time rather than
     * getting the object passed in.
     */
    private ImageFileInfo mFrontFileInfo;
    private ImageFileInfo mBackFileInfo;

    /**
     * Null until an upload succeeds or a cache restore runs; commit() sends whatever is stored
     * here.
     */
    private String mFrontIdUrl;
    private String mBackIdUrl;

    public UploadIdPresenter(UploadViewInterface uploadView, Context context) {
        mUploadView = uploadView;
        mContext = context;
    }

    /**
     * Checks run in order: existence, size, extension, then token; only when all pass is the
     * side's cached flag cleared and an UploadImageTask started.
     */
    @Override
    public void upload(boolean isFront, boolean fromGallery, Uri uri) {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, isFront ? "上传身份证照正面" : "上传身份证照反面");
            Log.d(TAG, "uri = " + uri.toString());
        }
        // The constructor opens the image stream and truncates the cache file right away, and the
        // object is stored before the checks so sendData can find it.
        ImageFileInfo imageFileInfo = new ImageFileInfo(mContext, uri,fromGallery, isFront);
        if(isFront) {
            mFrontFileInfo = imageFileInfo;
        } else {
            mBackFileInfo = imageFileInfo;
        }
        if (!imageFileInfo.isExist) {
            mUploadView.showToast("选取的图片不存在");
        } else {
            long size = imageFileInfo.size;
            // A negative size is treated like a missing file.
            if (size < 0) {
                mUploadView.showToast("选取的图片不存在");
            } else if (size > 2 * 1024 * 1024) {
                mUploadView.showToast("请上传小于2M的图片");
            } else {
                // getExtendedName lowercases, so "Photo.JPG" passes as "jpg"; a null name gives
                // "null", which matches none of these.
                if (imageFileInfo.extendedName.equals("jpg")
                        || imageFileInfo.extendedName.equals("jpeg")
                        || imageFileInfo.extendedName.equals("png")
                        || imageFileInfo.extendedName.equals("bmp")
                        || imageFileInfo.extendedName.equals("gif")) {
                    mUploadView.showStartUploadView(isFront, uri);
                    // The side stays unclickable until onPostExecute receives a URL or
                    // LoadCacheTask restores the cache.
                    mUploadView.setCommitButtonClickable(isFront ? UploadViewInterface.ITEM_FRONT_ID
                            : UploadViewInterface.ITEM_BACK_ID, false);
                    // Clearing the flag first means a failed or interrupted upload leaves
                    // loadCache nothing stale to restore; only UploadImageTask.onPostExecute sets
                    // it back to true.
                    SharedPreferences preferences =
                            mContext.getSharedPreferences(PRE_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean(isFront? PRE_FRONT_CACHED : PRE_BACK_CACHED, false);
                    editor.apply();
                    String token = UserModel.getToken(mContext);
                    if (token == null) {
                        // The start-upload view is already showing, so it is switched to the
                        // failure view as well as showing the login toast.
                        mUploadView.showUploadFailView(isFront);
                        Toast.makeText(mContext, "请先登录", Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        // The task gets only the side; it fetches the ImageFileInfo from the
                        // presenter when it runs.
                        UploadImageTask uploadImageTask = new UploadImageTask(this, isFront);
                        uploadImageTask
                                .execute(UPLOAD_URL + token);
                        if (BuildConfig.DEBUG) {
                            // Logs the base URL only, without the token.
                            Log.d(TAG, "upload url = " + UPLOAD_URL);
                        }
                    }
                } else {
                    mUploadView.showToast("不支持的文件格式");
                }
            }
        }
    }

    /**
     * Builds a request URL with name and code URL-encoded as UTF-8; the two picture URLs and the
     * device id are appended as they are.
     */
    @Override
    public void commit(String name, String code) {
        String token = UserModel.getToken(mContext);
        if(token == null) {
            Toast.makeText(mContext, "请先登录", Toast.LENGTH_SHORT)
                    .show();
        } else {
            String did = CommonUtil.getDeviceId(mContext);
            try {
                String url = COMMIT_URL + token
                        + "&name=" + URLEncoder.encode(name, "utf-8")
                        + "&code=" + URLEncoder.encode(code, "utf-8")
                        + "&front_pic=" + mFrontIdUrl
                        + "&back_pic=" + mBackIdUrl
                        + "&did=" + did
                        + "&type=aphone";
                if (BuildConfig.DEBUG) {
                    Log.d(TAG, "commit url = " + COMMIT_URL);
                }
                CommitIdTask commitIdTask = new CommitIdTask(this);
                commitIdTask.execute(url);
            } catch (UnsupportedEncodingException e) {
                if(BuildConfig.DEBUG) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * When getExternalCacheDir() returns null, for example with external storage unavailable,
     * nothing is restored; otherwise each side whose flag is set gets its own LoadCacheTask.
     */
    @Override
    public void loadCache() {
        if (mContext.getExternalCacheDir() != null) {
            boolean frontCached =
                    mContext.getSharedPreferences(PRE_NAME, Context.MODE_PRIVATE)
                    .getBoolean(PRE_FRONT_CACHED, false);
            if(BuildConfig.DEBUG) {
                Log.d(TAG,"frontCached = " + frontCached);
            }
            if(frontCached) {
                LoadCacheTask loadCacheTask = new LoadCacheTask(this, true);
                loadCacheTask.execute(mContext.getExternalCacheDir().getPath() + "/" + FRONT_CACHE);
            }
            boolean backCached =
                    mContext.getSharedPreferences(PRE_NAME, Context.MODE_PRIVATE)
                    .getBoolean(PRE_BACK_CACHED, false);
            if(BuildConfig.DEBUG) {
                Log.d(TAG,"backCached = " + backCached);
            }
            if(backCached) {
                LoadCacheTask loadCacheTask = new LoadCacheTask(this, false);
                loadCacheTask.execute(mContext.getExternalCacheDir().getPath() + "/" + BACK_CACHE);
            }
        }
    }

    /**
     * Holds one chosen image's size, display name, extension and open streams. A gallery URI is
     * read through the content resolver, any other URI as a plain file path. When the image does
     * not exist, size stays 0 and all references stay null.
     */
    private static class ImageFileInfo {
        long size;
        String name;
        InputStream imageInputStream;
        String extendedName;
        Uri uri;
        boolean fromGallery;
        boolean isFront;
        boolean isExist;
        OutputStream cacheOutputStream;

        ImageFileInfo(Context context, Uri uri, boolean fromGallery, boolean isFront) {
            this.uri = uri;
            this.fromGallery = fromGallery;
            this.isFront = isFront;
            // isExist gates all the rest; getExtendedName needs the name that getSizeAndName fills
            // in.
            isExist = isExist(context);
            if(isExist) {
                getSizeAndName(context);
                imageInputStream = getInputStream(context);
                extendedName = getExtendedName(name);
                // FileOutputStream without append empties any earlier cache file for this side as
                // soon as it opens.
                cacheOutputStream = getCacheOutputStream(context);
            }
        }

        /**
         * For gallery URIs, existence means a stream could be opened and closed; any exception,
         * including a null stream, counts as missing.
         */
        private boolean isExist(Context context) {
            boolean exist = false;
            if(fromGallery) {
                try {
                    context.getContentResolver().openInputStream(uri).close();
                    exist = true;
                } catch (Exception e) {
                    if (BuildConfig.DEBUG) {
                        e.printStackTrace();
                    }
                }
            } else {
                File imageFile = new File(uri.getPath());
                exist = imageFile.exists();
            }
            return exist;
        }

        /**
         * Gallery images take SIZE and DISPLAY_NAME from the first cursor row; with no row, size
         * stays 0 and name stays null. File URIs use File.length() and File.getName().
         */
        private void getSizeAndName(Context context) {
            if (fromGallery) {
                Cursor cursor = null;
                try {
                    cursor = context.getContentResolver().query(
                            uri,
                            new String[]{MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DISPLAY_NAME},
                            null,
                            null,
                            null);
                    if (cursor != null && cursor.moveToFirst()) {
                        size = cursor.getLong(
                                cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                        name = cursor.getString(
                                cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                    }
                } catch (Exception e) {
                    if (BuildConfig.DEBUG) {
                        e.printStackTrace();
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else {
                File imageFile = new File(uri.getPath());
                size = imageFile.length();
                name = imageFile.getName();
            }
        }

        @Nullable
        private InputStream getInputStream(Context context) {
            InputStream inputStream = null;
            try {
                if (fromGallery) {
                    inputStream = context.getContentResolver().openInputStream(uri);
                } else {
                    File file = new File(uri.getPath());
                    inputStream = new FileInputStream(file);
                }
            } catch (Exception e) {
                if (BuildConfig.DEBUG) {
                    e.printStackTrace();
                }
            }
            return inputStream;
        }

        @Nullable
        private OutputStream getCacheOutputStream(Context context) {
            String basePath;
            if(isFront) {
                basePath = FRONT_CACHE;
            } else {
                basePath = BACK_CACHE;
            }
            OutputStream outputStream = null;
            if (context.getExternalCacheDir() != null) {
                String outPath =
                        context.getExternalCacheDir().getPath() + "/" + basePath;
                try {
                    outputStream = new FileOutputStream(new File(outPath));
                } catch (FileNotFoundException e) {
                    if (BuildConfig.DEBUG) {
                        e.printStackTrace();
                    }
                }
            }
            return outputStream;
        }

        @NonNull
        private String getExtendedName(@Nullable String name) {
            String extendedName;
            if (name == null) {
                extendedName = "null";
            } else {
                int index = name.lastIndexOf(".");
                extendedName = name.substring(index + 1).toLowerCase();
            }
            return extendedName;
        }
    }

    /**
     * Takes the full upload URL as params[0], publishes the fraction sent so far as progress, and
     * returns the image URL from the reply, or null.
     */
    private static class UploadImageTask extends AsyncTask<String, Float, String> {

        /**
         * Multipart boundary; it is declared in the Content-Type header and written around the
         * single part in sendData.
         */
        private static final String BOUNDARY = "------vendor-image";

        /**
         * Set on the worker thread by sendData once the cache stream has received the whole file;
         * read in onPostExecute to decide whether to persist the flag and URL.
         */
        private boolean cached = false;

        private WeakReference<UploadIdPresenter> presenterWeakRef;
        private boolean isFront;

        UploadImageTask(UploadIdPresenter uploadIdPresenter, boolean isFront) {
            presenterWeakRef = new WeakReference<>(uploadIdPresenter);
            this.isFront = isFront;
        }

        /**
         * The URL is taken only when "result" is true; a missing key or malformed body throws
         * JSONException and gives null.
         */
        @Override
        protected String doInBackground(String... params) {
            String idUrl = null;
            String jsonString = uploadToServer(params[0]);
            if (BuildConfig.DEBUG) {
                Log.d(TAG, "upload result json = " + jsonString);
            }
            if (jsonString != null) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    if(jsonObject.getBoolean("result")) {
                        idUrl = jsonObject.getString("url");
                    }
                } catch (JSONException e) {
                    if (BuildConfig.DEBUG) {
                        e.printStackTrace();
                    }
                }
            }
            return idUrl;
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            super.onProgressUpdate(values);
            if (BuildConfig.DEBUG) {
                Log.d(TAG, "upload progress = " + values[0]);
            }
            UploadIdPresenter uploadIdPresenter = presenterWeakRef.get();
            if(uploadIdPresenter != null) {
                uploadIdPresenter
                        .mUploadView.setMaskScale(1f - values[0], isFront);
            }
        }

        /**
         * Runs on the main thread. A null URL shows the failure view; otherwise the URL is stored,
         * the side is shown as done and its commit item is made clickable.
         */
        @Override
        protected void onPostExecute(String idUrl) {
            super.onPostExecute(idUrl);
            if (BuildConfig.DEBUG) {
                Log.d(TAG, "upload image done");
            }
            UploadIdPresenter uploadIdPresenter = presenterWeakRef.get();
            if(uploadIdPresenter != null) {
                if (idUrl == null) {
                    uploadIdPresenter
                            .mUploadView.showUploadFailView(isFront);
                } else {
                    // Without a complete cache file, the flag stays false as upload() left it, so
                    // a later loadCache will not restore this side.
                    if(cached) {
                        SharedPreferences preferences =
                                uploadIdPresenter
                                .mContext.getSharedPreferences(PRE_NAME, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean(isFront? PRE_FRONT_CACHED : PRE_BACK_CACHED, true);
                        editor.putString(isFront? PRE_FRONT_URL : PRE_BACK_URL, idUrl);
                        editor.apply();
                    }
                    uploadIdPresenter
                            .mUploadView.showUploadSuccessView(isFront);
                    if(isFront) {
                        uploadIdPresenter.mFrontIdUrl = idUrl;
                        uploadIdPresenter.mUploadView.setCommitButtonClickable(UploadViewInterface.ITEM_FRONT_ID, true);
                    } else {
                        uploadIdPresenter.mBackIdUrl = idUrl;
                        uploadIdPresenter.mUploadView.setCommitButtonClickable(UploadViewInterface.ITEM_BACK_ID, true);
                    }
                }
            }
        }

        @Nullable
        private String uploadToServer(@NonNull String url) {
            HttpURLConnection urlConnection = null;
            InputStream inputStream = null;
            try {
                URL uploadUrl = new URL(url);
                urlConnection = (HttpURLConnection) uploadUrl.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setConnectTimeout(15 * 1000);
                urlConnection.setReadTimeout(10 * 1000);
                urlConnection.setDoOutput(true);
                urlConnection.setChunkedStreamingMode(0);

                urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                // sendData writes the whole multipart body and closes this stream; getResponseCode
                // then completes the request and waits for the reply.
                boolean sendDataOk =
                        sendData(urlConnection.getOutputStream());
                if (!sendDataOk) {
                    return null;
                }
                int responseCode = urlConnection.getResponseCode();
                if (responseCode != 200) {
                    if (BuildConfig.DEBUG) {
                        Log.e(TAG, "response code = " + urlConnection.getResponseCode());
                    }
                    return null;
                }
                if (BuildConfig.DEBUG) {
                    Log.d(TAG, "content encoding = " + urlConnection.getContentEncoding());
                    Log.d(TAG, "content length = " + urlConnection.getContentLength());
                }
                inputStream = urlConnection.getInputStream();
                // Reads the body in 1 KB pieces into a growing buffer, since the content length
                // may not be known.
                byte[] inBuf = new byte[1024];
                ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
                int length = 0;
                while ((length = inputStream.read(inBuf, 0, inBuf.length)) != -1) {
                    if (BuildConfig.DEBUG) {
                        Log.d(TAG, "length = " + length);
                    }
                    bos.write(inBuf, 0, length);
                }
                return bos.toString("utf-8");
            } catch (Exception e) {
                if (BuildConfig.DEBUG) {
                    e.printStackTrace();
                }
            } finally {
                try {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception e) {
                    if (BuildConfig.DEBUG) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        /**
         * Writes one form-data part named "image", with the file name and an image/<extension>
         * type, then the closing boundary. Each chunk goes to both the HTTP stream and the cache
         * file. Returns false if the presenter is gone or any step throws.
         */
        private boolean sendData(OutputStream httpOutputStream) {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            OutputStream cacheOutputStream = null;

            UploadIdPresenter uploadIdPresenter = presenterWeakRef.get();
            if(uploadIdPresenter == null) {
                return false;
            }
            try {
                ImageFileInfo imageFileInfo;
                if(isFront) {
                    imageFileInfo = uploadIdPresenter.mFrontFileInfo;
                } else {
                    imageFileInfo = uploadIdPresenter.mBackFileInfo;
                }
                inputStream = imageFileInfo.imageInputStream;
                cacheOutputStream = imageFileInfo.cacheOutputStream;
                if (BuildConfig.DEBUG) {
                    Log.d(TAG, "imageInputStream = " + inputStream);
                }
                outputStream = httpOutputStream;
                outputStream.write(("--" + BOUNDARY + "\r\n").getBytes("utf-8"));
                outputStream.write(("Content-Disposition: form-data; name=\"image\"; filename=\"" + imageFileInfo.name + "\"\r\n").getBytes("utf-8"));
                outputStream.write(("Content-Type: image/" + imageFileInfo.extendedName + "\r\n").getBytes("utf-8"));
                outputStream.write("\r\n".getBytes("utf-8"));
                // Copies in 10 KB chunks and flushes both streams after each one, so progress
                // follows bytes actually handed to the connection.
                byte[] buffer = new byte[10240];
                long uploadSize = 0;
                long size = imageFileInfo.size;
                int i = 0;
                while ((i = inputStream.read(buffer, 0, buffer.length)) != -1) {
                    outputStream.write(buffer, 0, i);
                    outputStream.flush();
                    if (cacheOutputStream != null) {
                        cacheOutputStream.write(buffer, 0, i);
                        cacheOutputStream.flush();
                    }
                    uploadSize += i;
                    // The fraction is bytes sent over the size known beforehand: for a
                    // 1,000,000-byte image, the first 10,240-byte chunk reports 0.01024.
                    float progress = uploadSize / (float)size;
                    publishProgress(progress);
                }
                // Reaching this line means the read loop hit end of stream, so the cache file
                // holds the full image.
                if (cacheOutputStream != null) {
                    cached = true;
                }
                outputStream.write("\r\n".getBytes("utf-8"));
                outputStream.write(("--" + BOUNDARY + "--\r\n").getBytes("utf-8"));
                outputStream.write("\r\n".getBytes("utf-8"));
                return true;
            } catch (Exception e) {
                if (BuildConfig.DEBUG) {
                    e.printStackTrace();
                }
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if(outputStream != null) {
                        outputStream.close();
                    }
                    if(cacheOutputStream != null) {
                        cacheOutputStream.close();
                    }
                } catch (Exception e) {
                    if (BuildConfig.DEBUG) {
                        e.printStackTrace();
                    }
                }
            }
            return false;
        }
    }

    /**
     * Sends the commit URL in the background and reports true only when the reply parses and its
     * "result" field is true.
     */
    private static class CommitIdTask extends AsyncTask<String, Void, Boolean> {

        private WeakReference<UploadIdPresenter> presenterWeakRef;

        CommitIdTask(UploadIdPresenter uploadIdPresenter) {
            presenterWeakRef = new WeakReference<>(uploadIdPresenter);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String jsonString =
                    Http.sendMsgToServer(params[0], null);
            // A null reply counts as a failed commit.
            if (jsonString == null) {
                return false;
            } else {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(jsonString);
                    if (jsonObject.getBoolean("result")) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (JSONException e) {
                    if (BuildConfig.DEBUG) {
                        e.printStackTrace();
                    }
                    return false;
                }
            }
        }

        /**
         * Success moves the view to the checking page; failure only shows a retry toast, so the
         * user can commit again.
         */
        @Override
        protected void onPostExecute(Boolean checkResult) {
            super.onPostExecute(checkResult);
            UploadIdPresenter uploadIdPresenter = presenterWeakRef.get();
            if(uploadIdPresenter != null) {
                if (checkResult) {
                    uploadIdPresenter.mUploadView.showCheckingPage();
                } else {
                    uploadIdPresenter.mUploadView.showToast("提交失败，请稍后重试");
                }
            }
        }
    }

    /**
     * Decodes a side's cache file in two passes, bounds first and then downsampled to the target
     * view size. It then restores the view, the commit item and the stored URL. View dimensions
     * are read in the constructor, on the calling thread.
     */
    private static class LoadCacheTask extends AsyncTask<String, Void, Bitmap> {

        private WeakReference<UploadIdPresenter> presenterWeakRef;
        private boolean isFront;
        private int idViewWidth;
        private int idViewHeight;

        LoadCacheTask(UploadIdPresenter uploadIdPresenter, boolean isFront) {
            presenterWeakRef = new WeakReference<>(uploadIdPresenter);
            idViewWidth = uploadIdPresenter.mContext.getResources()
                    .getDimensionPixelOffset(R.dimen.upload_id_width);
            idViewHeight = uploadIdPresenter.mContext.getResources()
                    .getDimensionPixelOffset(R.dimen.upload_id_height);
            this.isFront = isFront;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            File f = new File(params[0]);
            // A missing file returns null, which onPostExecute treats as an invalid cache.
            if (!f.exists()) {
                return null;
            }
            // With inJustDecodeBounds set, this call only fills outWidth and outHeight and returns
            // no bitmap.
            BitmapFactory.decodeFile(params[0], options);
            int width = options.outWidth;
            int height = options.outHeight;
            options.inJustDecodeBounds = false;
            options.inSampleSize = getInSampleSize(width, height);
            options.inPreferQualityOverSpeed = false;
            // RGB_565 uses 2 bytes per pixel and no alpha, half the memory of ARGB_8888.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            return BitmapFactory.decodeFile(params[0], options);
        }

        /**
         * Doubles the sample size while both halved dimensions, divided by it, still reach the
         * view size. Example: a 4000x3000 image and an 800x500 view give halves 2000 and 1500. At
         * 1: 1500 >= 500 and 2000 >= 800, so 2. At 2: 750 and 1000 still fit, so 4. At 4: 375 <
         * 500, so it stops at 4, for about 1000x750 pixels.
         */
        private int getInSampleSize(int width, int height) {
            int inSampleSize = 1;
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            if(BuildConfig.DEBUG) {
                Log.d(TAG, "halfWidth = " + halfWidth);
                Log.d(TAG, "halfHeight " + halfHeight);
                Log.d(TAG, "idViewWidth = " + idViewWidth);
                Log.d(TAG, "idViewHeight = " + idViewHeight);
            }
            while (((halfHeight / inSampleSize) >= idViewHeight)
                    && ((halfWidth / inSampleSize) >= idViewWidth)) {
                inSampleSize *= 2;
            }
            return inSampleSize;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            UploadIdPresenter uploadIdPresenter = presenterWeakRef.get();
            if(uploadIdPresenter != null) {
                // A missing or undecodable file clears the side's flag, so later loadCache calls
                // skip it.
                if(bitmap == null) {
                    SharedPreferences preferences =
                            uploadIdPresenter
                            .mContext.getSharedPreferences(PRE_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean(isFront? PRE_FRONT_CACHED : PRE_BACK_CACHED, false);
                    editor.apply();
                } else {
                    uploadIdPresenter.mUploadView.setIdImage(isFront,bitmap);
                    uploadIdPresenter.mUploadView.showUploadSuccessView(isFront);
                    uploadIdPresenter.mUploadView.setCommitButtonClickable(isFront
                            ? UploadViewInterface.ITEM_FRONT_ID : UploadViewInterface.ITEM_BACK_ID, true);
                    SharedPreferences preferences = uploadIdPresenter
                            .mContext.getSharedPreferences(PRE_NAME, Context.MODE_PRIVATE);
                    // Restores the URL saved at upload time so commit() can send it without a new
                    // upload; if the key is missing, the string "null" is stored.
                    if(isFront) {
                        uploadIdPresenter.mFrontIdUrl = preferences.getString(PRE_FRONT_URL,"null");
                    } else {
                        uploadIdPresenter.mBackIdUrl = preferences.getString(PRE_BACK_URL, "null");
                    }
                }
            }
        }
    }
}
