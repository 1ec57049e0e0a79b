/*
 * Shows the limit-change screen and hands work to the presenter. On each start it loads the stored
 * user info and person id from preferences into the presenter and asks it to query the card-type
 * parameters. A submit click passes both typed amounts to the presenter, which does the card and
 * server work and reports back through the view methods here. Back and exit-login clicks leave the
 * page through the base fragment.
 */
package com.smart.nativepage.modify.limit;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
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
import com.smart.nativepage.mvp.BaseViewFragment;
import com.smart.prepose.BizParamsConst;
import com.smart.utils.PreferenceUtils;
import com.smart.webplatform.R;

/**
 * 修改限额
 */
@Route(path = "/App/49-changeLimit/changeLimit.html")
public class ModifyLimitFragment extends BaseViewFragment<ModifyLimitPresenter> implements ModifyLimitView {
    private static final String TAG = "ModifyLimitFragment";
    @BindView(R.id.et_each)
    EditText et_each;
    @BindView(R.id.et_daily)
    EditText et_daily;
    @BindView(R.id.btn_modify)
    Button btn_modify;
    @BindView(R.id.tv_tip)
    TextView tv_tip;
    @BindView(R.id.iv_back)
    ImageView iv_back;
    @BindView(R.id.tv_title_top)
    TextView tv_title;
    @BindView(R.id.tv_update_tip)
    TextView tv_update_tip;

    /**
     * Creates the presenter only once; later calls return the same instance.
     */
    @Override
    protected ModifyLimitPresenter initPresenter() {
        if (presenter == null) {
            presenter = new ModifyLimitPresenter(this);
        }
        return presenter;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frag_modify_limit, container, false);
        ButterKnife.bind(this, root);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both values default to an empty string when nothing is stored.
        String userInfo = PreferenceUtils.getString(getActivity(), BizParamsConst.SP_USER_INFO_STR.name(), "");
        String personId = PreferenceUtils.getString(getActivity(), BizParamsConst.PERSON_ID.name(), "");
        // Must run before the query on the next line, which sends the stored user info.
        presenter.setUserInfo(userInfo, personId);
        presenter.queryCardTypeParams();
        tv_title.setText(R.string.modify_limit);
        startBackToMainPageCountDown(120L);
    }

    @OnClick(R.id.iv_back)
    void goBack() {
        Log.d(TAG, "goBack: start");
        goToMainPage();
    }

    @OnClick(R.id.btn_modify)
    void modify() {
        String each = et_each.getText().toString();
        String daily = et_daily.getText().toString();
        // Both fields must be filled; otherwise only the tip line changes and the presenter is not
        // called.
        if (TextUtils.isEmpty(each) || TextUtils.isEmpty(daily)) {
            showErrorMsg(getString(R.string.limit_cannot_empty));
        } else {
            // Daily goes first, then each, matching the presenter's parameter order.
            presenter.modifyLimit(daily, each);
        }
    }

    @OnClick(R.id.iv_exit_login)
    void exitLogin() {
        cancelLoginStatus();
    }

    @Override
    protected void displayReturnMainPageRemainSecond(long second) {
        // nothing to do
    }

    @Override
    public void onStop() {
        // Hides the keyboard before the base class handles onStop.
        hideSoftKeyBoard();
        super.onStop();
    }

    @Override
    public void setOperationButtonEnable(boolean enable) {
        btn_modify.setEnabled(enable);
    }

    @Override
    public void showErrorMsg(String errMsg) {
        // The same tip line also shows the success message sent by the presenter.
        tv_tip.setText(errMsg);
    }

    @Override
    public void displayUpdateTip(String tipStr) {
        // The tip text is parsed as HTML, so markup in the formatted string is rendered.
        tv_update_tip.setText(Html.fromHtml(tipStr));
    }
}
