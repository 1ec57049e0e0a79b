/*
 * Runs the login flow for a LoginView. While started, it listens for NFC card taps and fills in
 * the person number read from the card. login posts the credentials through a B39ObservableFactory
 * built for the stored server host. On a success code it saves the trimmed response, the user info
 * and the person id to preferences, starts a 300-second logout countdown and asks the view to open
 * its target page; any failure reaches the error consumer, which resets the view. onStop detaches
 * the card listener and disposes of the pending request.
 */
package com.smart.nativepage.login;

import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.smart.ServerParams;
import com.smart.card.nonet.M1CardOperation;
import com.smart.card.nonet.SmartCardController;
import com.smart.nativepage.B39ObservableFactory;
import com.smart.nativepage.LogoutCountDownService;
import com.smart.nativepage.mvp.BasePresenterImpl;
import com.smart.nativepage.mvp.IBaseView;
import com.smart.prepose.BizParamsConst;
import com.smart.utils.PreferenceUtils;
import com.smart.webplatform.R;

import io.reactivex.functions.Consumer;

import java.io.IOException;

public class LoginPresenter extends BasePresenterImpl implements SmartCardController.OnNFCTagFoundListener {
	private static final String TAG = "LoginPresenter";
	private SmartCardController cardController;

	public LoginPresenter(IBaseView baseView) {
		super(baseView);

	}

	@Override
	public void onStart() {
		// Each start gives the shared card controller a fresh M1CardOperation and sets this
		// presenter as its tag listener.
		cardController = SmartCardController.getInstance();
		cardController.setM1CardOperation(new M1CardOperation());
		cardController.setOnNFCTagFoundListener(this);
	}

	@Override
	public void onStop() {
		cardController.setOnNFCTagFoundListener(null);
		// Disposing drops the pending login subscription so its callbacks never reach a stopped
		// view.
		if (null != disposable && !disposable.isDisposed()) {
			disposable.dispose();
		}
	}

	@Override
	public void onTagDiscover() {
		Bundle resultBundle = new Bundle();
		try {
			// readShowCardNo fills the bundle. An IOException from the read is only logged, and
			// the field stays as it was.
			cardController.readShowCardNo(resultBundle);
			String personnum = resultBundle.getString("personalNum");
			if (baseView instanceof LoginView) {
				((LoginView) baseView).displayPersonNum(personnum);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * 发送登录请求
	 */
	void login(String cardNo, String password) {
		baseView.showLoading(baseView.getRes().getString(R.string.loading_tip));
		// Falls back to a fixed default host when no server URL is stored.
		String baseUrl = PreferenceUtils.getString(baseView.getContext(), ServerParams.SERVER_HOST_URL.name(), "http://192.168.70.99");
		B39ObservableFactory factory = new B39ObservableFactory();
		factory.setBaseUrl(baseUrl);
		factory.init();
		disposable = factory.sendLoginReqObservable(cardNo, password)
				.subscribe(new Consumer<JsonObject>() {
					@Override
					public void accept(JsonObject loginResp) throws Exception {
						// Only code 1 counts as success. Any other code throws with the server's
						// msg, and RxJava routes that to the error consumer below.
						if (loginResp.get("code").getAsInt() == 1) {
							Gson gson = new Gson();
							// userName, jgbm and userId must all be present; if one is missing,
							// getAsString fails and the error path runs as well.
							String userName = loginResp.get("userName").getAsString();
							String jgbm = loginResp.get("jgbm").getAsString();
							String userId = loginResp.get("userId").getAsString();
							JsonObject userInfo = new JsonObject();
							userInfo.addProperty("userName", userName);
							userInfo.addProperty("jgbm", jgbm);

							userInfo.addProperty("userId", userId);
							String userInfoStr = gson.toJson(userInfo);
							JsonElement extendPropertyJE = loginResp.get("extendProperty");
							JsonObject extendProperty = null != extendPropertyJE && extendPropertyJE.isJsonObject() ? extendPropertyJE.getAsJsonObject() : null;
							String ryId = null;
							// ryId prefers extendProperty.ryId and falls back to
							// extendProperty.userId when ryId is absent or JSON null. Without
							// extendProperty it stays null.
							if (null != extendProperty) {
								JsonElement ryIdJE = extendProperty.get("ryId");
								if (null != ryIdJE && !(ryIdJE instanceof JsonNull)) {
									ryId = extendProperty.get("ryId").getAsString();
								} else {
									ryId = extendProperty.get("userId").getAsString();
								}
							}
							// msg and code are removed, so the nameZsf JSON that showTargetPage
							// later sends as a cookie carries no status fields.
							loginResp.remove("msg");
							loginResp.remove("code");
							if (null != extendProperty) {
								// Stored as lowercase ryid in extendProperty. That object belongs
								// to loginResp, so the value also lands in the saved JSON.
								extendProperty.addProperty("ryid", ryId);
							}
							String reposeStr = gson.toJson(loginResp);
							PreferenceUtils.putString(baseView.getContext(), "nameZsf", reposeStr);
							PreferenceUtils.putBoolean(baseView.getContext(), BizParamsConst.SP_IS_LOGIN.name(), true);
							PreferenceUtils.putString(baseView.getContext(), BizParamsConst.SP_USER_INFO_STR.name(), userInfoStr);
							PreferenceUtils.putString(baseView.getContext(), BizParamsConst.PERSON_ID.name(), ryId);
							if (baseView instanceof LoginView) {
								// The logout countdown and the navigation run only when the view
								// is a LoginView.
								LogoutCountDownService.startLogoutCountDownAction(baseView.getContext(), 300);
								((LoginView) baseView).showTargetPage();
							}
						} else {
							throw new IllegalArgumentException(loginResp.get("msg").getAsString());
						}
					}
				}, new Consumer<Throwable>() {
					@Override
					public void accept(Throwable throwable) throws Exception {
						throwable.printStackTrace();
						baseView.showToast(throwable.getMessage(), false);
						Log.d(TAG, "sendLoginReq failed: error=>" + throwable.toString());
						// The error path enables the button again and hides the loading indicator
						// so the user can retry.
						baseView.setOperationButtonEnable(true);
						baseView.dismissLoading();
					}
				});
	}
}
