/*
 * Holds the view a presenter drives plus a Disposable slot; subclasses still supply onStart and
 * onStop.
 */
package com.smart.nativepage.mvp;

import io.reactivex.disposables.Disposable;

/**
 * presenter基类
 */
public abstract class BasePresenterImpl<V extends IBaseView> implements IBasePresenter {

    protected V baseView;

    protected Disposable disposable;

    public BasePresenterImpl(V baseView) {
        this.baseView = baseView;
    }
}
