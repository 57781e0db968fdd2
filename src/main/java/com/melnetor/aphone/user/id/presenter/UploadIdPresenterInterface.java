package com.melnetor.aphone.user.id.presenter;

import android.net.Uri;

/**
 * 提交身份信息，Presenter 的作用
 */
public interface UploadIdPresenterInterface {
    void loadCache();

    /**
     *
     * @param choiceResult true, 成功，显示图像；
     *                     false, 用户取消，不显示图像
     * @param isFront true, 点击的正面的添加；
     *                false, 点击的是反面的添加
     * @param uri
     */
    void upload(boolean choiceResult, boolean isFront, Uri uri);

    /**
     * Name and ID number are passed here. Images go separately through upload, one side per call.
     */
    void commit(String name, String idCode);
}
