/*
 * Callbacks a view implements so IdPresenter can toggle loading and deliver results.
 */
package com.melnetor.aphone.user.id.view;

import com.melnetor.aphone.user.id.presenter.IdPresenter;

public interface IdViewInterface {
    void showLoading();

    void hideLoading();

    void queryDone(int queryResult, IdPresenter.QueriedInfo queriedInfo);
}
