/*
 * Lifecycle hooks every presenter must supply: onStart and onStop.
 */
package com.smart.nativepage.mvp;

/**
 * presenter基类
 *
 */
public interface IBasePresenter {

    void onStart();

    void onStop();
}
