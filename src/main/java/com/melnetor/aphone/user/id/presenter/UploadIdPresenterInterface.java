package com.melnetor.aphone.user.id.presenter;

import android.net.Uri;

/**
 * 提交身份信息，Presenter 的作用
 */
public interface UploadIdPresenterInterface {
    void loadCache();

    /**
     *
     * @param isFront true, 点击的正面的添加；
     *                false, 点击的是反面的添加
     * @param fromGallery true, 从图库选取；
     *                    false, 拍照所得
     * @param uri
     */
    void upload(boolean isFront, boolean fromGallery, Uri uri);

    /**
     * Name and ID number are passed here. Images go separately through upload, one side per call.
     */
    void commit(String name, String idCode);
}
