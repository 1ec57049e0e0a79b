/*
 * Declares the two calls the main-function presenter makes on its page: show the function list and
 * show the login state.
 */
package com.smart.nativepage.mainfunc;

import com.smart.nativepage.FunctionBean;
import com.smart.nativepage.mvp.IBaseView;

import java.util.List;

public interface MainFunctionBaseView extends IBaseView {

    void displayFunction(List<FunctionBean> functionBeans);

    void displayLoginStatus(boolean islogin);



}
