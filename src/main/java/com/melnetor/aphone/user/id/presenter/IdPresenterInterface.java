/*
 * Starts a lookup of the user's identity-verification status.
 */
package com.melnetor.aphone.user.id.presenter;

public interface IdPresenterInterface {
    /**
     * 查询审核状态、姓名、身份证号
     */
    void queryIdInfo();
}
