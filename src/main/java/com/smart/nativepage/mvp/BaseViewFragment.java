/*
 * Base fragment for native pages that owns a presenter and ties it to the fragment lifecycle.
 * onAttach creates the presenter through initPresenter, and onStart and onStop forward to it. A
 * page can start a countdown that reports the remaining seconds on each tick and pops the whole
 * back stack when it ends; onStop cancels it. The class also gives IBaseView default loading,
 * toast and resource handling, with one loading dialog created on first use and dismissed in
 * onDestroyView.
 */
package com.smart.nativepage.mvp;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.CountDownTimer;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.smart.nativepage.LogoutCountDownService;
import com.smart.prepose.BizParamsConst;
import com.smart.utils.PreferenceUtils;

/**
 * 原生页面的基类：创建并驱动presenter，返回首页倒计时，以及IBaseView的默认实现
 */
public abstract class BaseViewFragment<P extends IBasePresenter> extends Fragment implements IBaseView {

    /**
     * Null until onAttach, so subclasses must not use it earlier, for example in a constructor.
     */
    protected P presenter;
    private CountDownTimer backToMainPageTimer;
    private Dialog loadingDialog;

    protected abstract P initPresenter();

    /** 返回首页的剩余秒数 */
    protected abstract void displayReturnMainPageRemainSecond(long second);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        presenter = initPresenter();
    }

    @Override
    public void onStart() {
        super.onStart();
        presenter.onStart();
    }

    @Override
    public void onStop() {
        // The presenter is stopped and the countdown cancelled before the base class stops, so no
        // tick or return to the main page fires while the fragment is stopped.
        presenter.onStop();
        cancelToMainPageTimer();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        dismissLoading();
        super.onDestroyView();
    }

    /** 倒计时结束后返回首页，再次调用会重新开始计时 */
    public void startBackToMainPageCountDown(long seconds) {
        // Cancelling first keeps two timers from running side by side and returning twice.
        cancelToMainPageTimer();
        // Ticks once a second; the integer division truncates, so a tick with 29999 ms left shows
        // 29.
        backToMainPageTimer = new CountDownTimer(seconds * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                displayReturnMainPageRemainSecond(millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {
                goToMainPage();
            }
        }.start();
    }

    public void cancelToMainPageTimer() {
        if (backToMainPageTimer != null) {
            backToMainPageTimer.cancel();
            backToMainPageTimer = null;
        }
    }

    /** 回到首页：退出首页之上打开的页面 */
    public void goToMainPage() {
        // Skipped when the fragment is not attached, because getParentFragmentManager would throw.
        if (isAdded()) {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry.
            getParentFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public void hideSoftKeyBoard() {
        // Without a view there is no window token, so nothing is done.
        if (getView() != null) {
            InputMethodManager imm = (InputMethodManager) getView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

    /** 退出登录并回到首页 */
    public void cancelLoginStatus() {
        LogoutCountDownService.logoutAhead();
        PreferenceUtils.putBoolean(getActivity(), BizParamsConst.SP_IS_LOGIN.name(), false);
        goToMainPage();
    }

    @Override
    public Resources getRes() {
        return getResources();
    }

    @Override
    public Dialog initLoadingDialog() {
        // Created once and reused; it can't be cancelled, so only dismissLoading closes it.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(getActivity());
            loadingDialog.setCancelable(false);
        }
        return loadingDialog;
    }

    @Override
    public void showLoading(String msg) {
        ((ProgressDialog) initLoadingDialog()).setMessage(msg);
        // The call above has just set loadingDialog, so show can't reach a null field.
        loadingDialog.show();
    }

    @Override
    public void dismissLoading() {
        // Does nothing when no dialog was created or it is already hidden.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void showToast(String msg, boolean longToast) {
        Toast.makeText(getActivity(), msg, longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
