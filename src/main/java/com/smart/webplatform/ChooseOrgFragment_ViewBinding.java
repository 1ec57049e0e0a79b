/*
 * Connects ChooseOrgFragment to its layout. The constructor finds each required view in source and
 * casts it into the fragment's field. It also wires the confirm button and the error text to
 * orgSelectionConfirm and reloadOrgs through debouncing click listeners. The two clickable views
 * are kept in fields of their own so unbind can detach their listeners. unbind also nulls every
 * bound field of the fragment and the target reference, and a second call therefore fails.
 */
package com.smart.webplatform;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Binds the views and click handlers of ChooseOrgFragment; unbind() may be called only once.
 */
public class ChooseOrgFragment_ViewBinding implements Unbinder {
  private ChooseOrgFragment target;

  private View orgSelectionConfirmView;
  private View reloadOrgsView;

  @UiThread
  public ChooseOrgFragment_ViewBinding(final ChooseOrgFragment target, View source) {
    this.target = target;

    View view;
    target.rv_org = Utils.findRequiredViewAsType(source, R.id.rv_org, "field 'rv_org'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.btn_confirm, "field 'btn_confirm' and method 'orgSelectionConfirm'");
    target.btn_confirm = Utils.castView(view, R.id.btn_confirm, "field 'btn_confirm'", Button.class);
    orgSelectionConfirmView = view;
    // DebouncingOnClickListener filters out rapid repeated clicks before calling doClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.orgSelectionConfirm();
      }
    });
    target.titleBar = Utils.findRequiredViewAsType(source, R.id.title_bar, "field 'titleBar'", Toolbar.class);
    target.sv_org = Utils.findRequiredViewAsType(source, R.id.sv_org, "field 'sv_org'", SearchView.class);
    view = Utils.findRequiredView(source, R.id.tv_error, "field 'tv_error' and method 'reloadOrgs'");
    target.tv_error = Utils.castView(view, R.id.tv_error, "field 'tv_error'", TextView.class);
    reloadOrgsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.reloadOrgs();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ChooseOrgFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rv_org = null;
    target.btn_confirm = null;
    target.titleBar = null;
    target.sv_org = null;
    target.tv_error = null;

    // The listeners are removed from the views themselves, so the views no longer reach the
    // fragment after unbinding.
    orgSelectionConfirmView.setOnClickListener(null);
    orgSelectionConfirmView = null;
    reloadOrgsView.setOnClickListener(null);
    reloadOrgsView = null;
  }
}
