/*
 * Callbacks a presenter uses to drive the ID upload screen: upload progress and result for each
 * side, item readiness for the commit button, messages and the switch to the checking page.
 */
package com.melnetor.aphone.user.id.view;

import android.graphics.Bitmap;
import android.net.Uri;

public interface UploadViewInterface {

    int ITEM_NAME = 1;
    int ITEM_CODE = 2;
    int ITEM_FRONT_ID = 3;
    int ITEM_BACK_ID = 4;

    void showToast(String msg);

    void showStartUploadView(boolean isFront, Uri uri);

    void showUploadFailView(boolean isFront);

    void showUploadSuccessView(boolean isFront);

    void setMaskScale(float scale, boolean isFront);

    void setCommitButtonClickable(int itemCode, boolean isOk);

    void showCheckingPage();

    void setIdImage(boolean isFront, Bitmap bitmap);
}
