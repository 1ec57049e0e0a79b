/*
 * Screen for reporting a found card, backed by a ReportFoundPresenter that initPresenter creates
 * once and reuses; the countdown, error and button callbacks here take no action.
 */
package com.smart.nativepage.card.found;

import com.smart.nativepage.mvp.BaseViewFragment;

public class ReportFoundFragment extends BaseViewFragment<ReportFoundPresenter> {
    @Override
    protected ReportFoundPresenter initPresenter() {
        if(presenter == null){
            presenter = new ReportFoundPresenter(this);
        }
        return presenter;
    }

    @Override
    protected void displayReturnMainPageRemainSecond(long second) {

    }

    @Override
    public void showErrorMsg(String s) {

    }

    @Override
    public void setOperationButtonEnable(boolean enable) {

    }
}
