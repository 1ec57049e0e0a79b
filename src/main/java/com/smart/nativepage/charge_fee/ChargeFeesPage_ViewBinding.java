/*
 * Wires the tab strip and list views of a ChargeFeesPage from its inflated layout and clears them
 * again on unbind.
 */
package com.smart.nativepage.charge_fee;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.gigamole.navigationtabstrip.NavigationTabStrip;
import com.smart.webplatform.R;

public class ChargeFeesPage_ViewBinding implements Unbinder {
  private ChargeFeesPage target;

  @UiThread
  public ChargeFeesPage_ViewBinding(ChargeFeesPage target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view has another type, so a layout
    // without these views fails at bind time.
    target.navigationTabStrip = Utils.findRequiredViewAsType(source, R.id.nts, "field 'navigationTabStrip'", NavigationTabStrip.class);
    target.rv_list = Utils.findRequiredViewAsType(source, R.id.rv_list, "field 'rv_list'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ChargeFeesPage target = this.target;
    // Unbinding twice throws, since the first call drops the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.navigationTabStrip = null;
    target.rv_list = null;
  }
}
