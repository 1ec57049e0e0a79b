/*
 * A password-change screen: the user types the old password and the new one twice, and either a
 * click on the modify button or an NFC tag found by the shared SmartCardController runs the same
 * checks before handing off to ModifyPwdPresenter. The fragment registers itself as the
 * controller's tag listener in onStart and removes it in onStop, so card taps only act while the
 * screen is visible. The presenter reports back through setOperationButtonEnable and showErrorMsg,
 * which drive the button and the tip text.
 */
package com.smart.nativepage.modify.pwd;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.smart.card.nonet.SmartCardController;
import com.smart.nativepage.mvp.BaseViewFragment;
import com.smart.webplatform.R;

@Route(path = "/App/50-changePwd/password.html")
public class ModifyPwdFragment extends BaseViewFragment<ModifyPwdPresenter> implements SmartCardController.OnNFCTagFoundListener {

    @BindView(R.id.et_old_pwd)
    EditText et_old_pwd;
    @BindView(R.id.et_new_pwd)
    EditText et_new_pwd;
    @BindView(R.id.et_new_pwd_again)
    EditText et_new_pwd_again;
    @BindView(R.id.btn_modify)
    Button btn_modify;
    @BindView(R.id.tv_tip)
    TextView tv_tip;
    @BindView(R.id.iv_back) ImageView iv_back;
    @BindView(R.id.tv_title_top) TextView tv_title;


    /**
     * Assigned in onStart and used in onStop, so onStop depends on onStart having run first.
     */
    SmartCardController cardRWer;

    @Override
    protected ModifyPwdPresenter initPresenter() {
        // Reuses an existing presenter, so repeated calls keep one instance and its state.
        if(presenter == null) {
            presenter = new ModifyPwdPresenter(this);
        }
        return presenter;
    }

    @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_modify_pwd, container, false);
        ButterKnife.bind(this , view);
        return view;
    }

    @OnClick(R.id.iv_exit_login)
    void exitLogin(){
        cancelLoginStatus();
    }

    @Override public void onStart() {
        super.onStart();
        // Starts a 120-second return-to-main countdown in the base class; the empty
        // displayReturnMainPageRemainSecond below means the remaining seconds are never shown.
        startBackToMainPageCountDown(120);
        tv_title.setText(R.string.modify_pwd);
        cardRWer = SmartCardController.getInstance();
        cardRWer.setOnNFCTagFoundListener(this);
    }

    @Override
    protected void displayReturnMainPageRemainSecond(long remainSecond)
    {

    }

    @OnClick(R.id.iv_back) void toMainPage(){
        goToMainPage();
    }

    @Override public void onStop() {
        hideSoftKeyBoard();
        // Unregisters before stopping so a card tap can no longer call modifyPwd on a hidden
        // screen.
        cardRWer.setOnNFCTagFoundListener(null);
        super.onStop();
    }

    @Override public void setOperationButtonEnable(boolean enable) {
        btn_modify.setEnabled(enable);
    }

    @OnClick(R.id.btn_modify) public void modifyPwd(){
        String oldPwd = et_old_pwd.getText().toString();
        String newPwd = et_new_pwd.getText().toString();
        String newPwdAgain = et_new_pwd_again.getText().toString();
        // Only emptiness and the repeat match are checked here; the six-digit format and "new
        // differs from old" rules are enforced in the presenter.
        if(TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd) || TextUtils.isEmpty(newPwdAgain)){
            showErrorMsg(getString(R.string.params_is_empty));
            return;
        }
        // Compares character by character, so "123456" against "123457" is rejected before any
        // card access.
        if(!newPwd.contentEquals(newPwdAgain)){
            showErrorMsg(getString(R.string.new_pwd_not_same));
            return;
        }
        // The presenter takes the new password first and the old one second.
        presenter.modifyPwd(newPwd , oldPwd);
    }

    @Override public void showErrorMsg(String msg) {
        tv_tip.setText(msg);
    }

    /**
     * A card tap behaves like pressing the button, which suits the flow because the presenter
     * needs the card on the reader anyway.
     */
    @Override public void onTagDiscover() {
        modifyPwd();
    }
}
