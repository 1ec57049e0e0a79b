/*
 * Adds the update-tip display to the base view contract the presenter calls.
 */
package com.smart.nativepage.modify.limit;

import com.smart.nativepage.mvp.IBaseView;

public interface ModifyLimitView extends IBaseView {

	void displayUpdateTip(String tip);
}
