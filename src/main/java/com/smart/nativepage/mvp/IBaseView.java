/*
 * Contract a screen implements so a presenter can reach its context and resources, show loading,
 * report errors or toasts, and toggle its button.
 */
package com.smart.nativepage.mvp;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;

/**
 * MVP中V层接口
 */
public interface IBaseView {

    Context getContext();

    Resources getRes();

    Dialog initLoadingDialog();

    void showLoading(String msg);

    void dismissLoading();

    void showErrorMsg(String msg);

    void showToast(String msg, boolean longToast);

    void setOperationButtonEnable(boolean enable);
}
