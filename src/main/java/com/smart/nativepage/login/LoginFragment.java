/*
 * Shows the login screen for a card number and password, registered at an ARouter path, and passes
 * each submission to LoginPresenter, which answers through the LoginView callbacks. On start it
 * watches the soft keyboard to shift the input area and starts the back-to-main-page countdown at
 * 60 seconds; each error restarts it at 30 seconds, and a submission cancels it. After a
 * successful login, showTargetPage opens either a registered native fragment or a WebPageFragment
 * built from the stored front-end base URL, with the login cookies set.
 */
package com.smart.nativepage.login;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.smart.ServerParams;
import com.smart.nativepage.mvp.BaseViewFragment;
import com.smart.nativepage.widget.SoftKeyBroadManager;
import com.smart.utils.PreferenceUtils;
import com.smart.webplatform.R;
import com.smart.webplatform.WebPageFragment;

@Route(path = "/App/Login/login.html")
public class LoginFragment extends BaseViewFragment<LoginPresenter> implements LoginView, SoftKeyBroadManager.SoftKeyboardStateListener {

	private static final String TAG = "LoginFragment";

	@BindView(R.id.et_person_nums)
	EditText et_personNum;
	@BindView(R.id.et_pwd)
	EditText et_pwd;
	@BindView(R.id.btn_login)
	Button btn_login;
	/**
	 * Optional: a layout without tv_tip is allowed, and showErrorMsg then falls back to a Toast.
	 */
	@Nullable
	@BindView(R.id.tv_tip)
	TextView tv_tip;

	SoftKeyBroadManager softKeyBroadManager;

	ProgressDialog progressDialog;


	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.login_layout, container, false);
		ButterKnife.bind(this, rootView);
		return rootView;
	}

	@Override
	protected LoginPresenter initPresenter() {
		// Creates the presenter only once; later calls return the same instance.
		if (null == presenter) {
			presenter = new LoginPresenter(this);
		}
		return presenter;
	}

	@Override
	public void onStart() {
		super.onStart();
		// A new manager is built on every start against the current root view, so the keyboard
		// listener follows the view that is on screen.
		softKeyBroadManager = new SoftKeyBroadManager(getView());
		softKeyBroadManager.addSoftKeyboardStateListener(this);
		startBackToMainPageCountDown(60L);
	}

	@OnClick(R.id.btn_login)
	void login() {
		sendLoginReq();
	}

	@OnClick(R.id.btn_back)
	void returnMainPage() {
		goToMainPage();
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onDestroy() {
		softKeyBroadManager.removeSoftKeyboardStateListener(null);
		dismissLoadingDialog();
		super.onDestroy();
	}

	public void dismissLoadingDialog() {
		if (progressDialog != null) {
			if (progressDialog.isShowing())
				progressDialog.dismiss();
		}
	}


	/**
	 * 上传B39认证
	 */
	void sendLoginReq() {
		String password = et_pwd.getText().toString();
		String cardNo = et_personNum.getText().toString();
		// Both fields must be non-empty. Otherwise the error path shows a message and restarts the
		// countdown without contacting the server.
		if (TextUtils.isEmpty(password) || TextUtils.isEmpty(cardNo)) {
			showErrorMsg(getString(R.string.params_is_empty));
			return;
		}
		hideSoftKeyBoard();
		// The button is disabled while the request is pending. The presenter's error consumer or
		// the no-target branch of showTargetPage enables it again.
		setOperationButtonEnable(false);

		// The countdown is stopped so it cannot leave the page while the request is in flight.
		cancelToMainPageTimer();

		presenter.login(cardNo, password);
	}

	@Override
	public void setOperationButtonEnable(boolean enable) {
		btn_login.setEnabled(enable);
	}

	/**
	 * 展示提示文字到TextView 或者 弹框显示
	 */
	@Override
	public void showErrorMsg(String msg) {
		Log.d(TAG, "showErrorMsg: error msg=" + msg);
		// Every error restarts the countdown at 30 seconds, shorter than the 60 seconds set on
		// start.
		startBackToMainPageCountDown(30L);
		if (null != tv_tip) {
			tv_tip.setText(msg);
		} else {
			Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 读取到卡片数据展示人员编号
	 */
	@Override
	public void displayPersonNum(String personNum) {
		et_personNum.setText(personNum);
	}


	/**
	 * Left empty, so this screen shows no remaining seconds.
	 */
	@Override
	protected void displayReturnMainPageRemainSecond(long second) {
	}

	@Override
	public void showTargetPage() {
		Fragment targetFragment = null;
		// getArguments must be non-null here. A missing or empty targetUrl falls back to the
		// default index route.
		String targetUrl = getArguments().getString("targetUrl");
		if (TextUtils.isEmpty(targetUrl)) {
			targetUrl = "/App/01-InformationCommunication/index_release.html";
		}
		// ARouter returns the fragment registered for the path, or null when none matches, which
		// leads to the web fallback below.
		targetFragment = (Fragment) ARouter.getInstance().build(targetUrl).navigation();
		if (null == targetFragment) {
			// The base URL is prefixed to the route as it stands, so base B and the default route
			// give B/App/01-InformationCommunication/index_release.html. With no base URL stored,
			// the target stays null.
			String baseUrl = PreferenceUtils.getString(getActivity(), ServerParams.FRONT_END_BASE_URL.name(), "");
			if (!TextUtils.isEmpty(baseUrl)) {
				targetUrl = baseUrl + targetUrl;
				Log.d(TAG, "showTargetPage: full url=>" + targetUrl);
				String nameZsf = PreferenceUtils.getString(getActivity(), "nameZsf", "");
				// Cookies on the base URL carry the stored login JSON under nameZsf and a validate
				// flag for the web page. From API 21 on, flush persists them at once.
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.setCookie(baseUrl, "nameZsf=" + nameZsf);
				cookieManager.setCookie(baseUrl, "validate=true");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					cookieManager.flush();
				}
				Bundle bundle = new Bundle();
				bundle.putString("nameZsf", nameZsf);
				bundle.putString("key_url", targetUrl);
				targetFragment = new WebPageFragment();
				targetFragment.setArguments(bundle);
			}
		}
		// There is neither a native nor a web target, so the loading state is undone and login is
		// enabled again for a retry.
		if (null == targetFragment) {
			dismissLoading();
			setOperationButtonEnable(true);
			return;
		}
		// Replacing main_container with a back-stack entry lets Back return to this login screen.
		getActivity().getSupportFragmentManager().beginTransaction()
				.replace(R.id.main_container, targetFragment)
				.addToBackStack(null)
				.commit();
	}

	@Override
	public void onSoftKeyboardOpened(int keyboardHeightInPx) {
		// Keyboard heights of 100 px or less are ignored; otherwise the input area scrolls up by
		// an eighth of the height, so 800 px gives 100 px.
		if (keyboardHeightInPx > 100) {
			if (getView() != null) {
				View inputArea = getView().findViewById(R.id.ll_input);
				int offset = keyboardHeightInPx / 8;
				inputArea.scrollTo(0, offset);
			}
		}
	}

	@Override
	public void onSoftKeyboardClosed() {
		if (getView() != null) {
			View inputArea = getView().findViewById(R.id.ll_input);
			// Scroll returns to the top, whatever offset was applied before.
			inputArea.scrollTo(0, 0);
		}
	}


}
