/*
 * Binds LoginFragment's fields and clicks to its layout. The constructor looks up the required
 * views by id, leaves tv_tip optional, and attaches debouncing listeners that call login and
 * returnMainPage. unbind clears those fields and listeners and may run only once.
 */
package com.smart.nativepage.login;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.smart.webplatform.R;

public class LoginFragment_ViewBinding implements Unbinder {
  private LoginFragment target;

  /**
   * Kept so unbind can detach the login button's listener.
   */
  private View view2131230787;

  /**
   * Kept so unbind can detach the back button's listener.
   */
  private View view2131230772;

  @UiThread
  public LoginFragment_ViewBinding(final LoginFragment target, View source) {
    this.target = target;

    View view;
    target.et_personNum = Utils.findRequiredViewAsType(source, R.id.et_person_nums, "field 'et_personNum'", EditText.class);
    target.et_pwd = Utils.findRequiredViewAsType(source, R.id.et_pwd, "field 'et_pwd'", EditText.class);
    // The login button serves as both a bound field and a click target, so a single lookup covers
    // both.
    view = Utils.findRequiredView(source, R.id.btn_login, "field 'btn_login' and method 'login'");
    target.btn_login = Utils.castView(view, R.id.btn_login, "field 'btn_login'", Button.class);
    view2131230787 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.login();
      }
    });
    // findOptionalViewAsType leaves tv_tip null when the layout lacks that view, instead of
    // throwing.
    target.tv_tip = Utils.findOptionalViewAsType(source, R.id.tv_tip, "field 'tv_tip'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_back, "method 'returnMainPage'");
    view2131230772 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.returnMainPage();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    LoginFragment target = this.target;
    // A second unbind throws, because the first one sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.et_personNum = null;
    target.et_pwd = null;
    target.btn_login = null;
    target.tv_tip = null;

    view2131230787.setOnClickListener(null);
    view2131230787 = null;
    view2131230772.setOnClickListener(null);
    view2131230772 = null;
  }
}
