/*
 * Adds to the base view the two callbacks that LoginPresenter invokes during login.
 */
package com.smart.nativepage.login;

import com.smart.nativepage.mvp.IBaseView;

public interface LoginView extends IBaseView {
	void displayPersonNum(String personNum);

	/**
	 * 认证通过进入目标页面
	 */
	void showTargetPage();
}
