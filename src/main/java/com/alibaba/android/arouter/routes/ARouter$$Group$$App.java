/*
 * Registers five fragment routes of the "app" group into a path-to-metadata map passed in by the
 * caller. Each entry pairs a mixed-case path key with a RouteMeta holding the fragment class, a
 * lower-cased copy of that path and the group name.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.smart.card.transfer.CardTransferPageUESTCImpl;
import com.smart.nativepage.login.LoginFragment;
import com.smart.nativepage.mainfunc.MainFunctionPage;
import com.smart.nativepage.modify.limit.ModifyLimitFragment;
import com.smart.nativepage.modify.pwd.ModifyPwdFragment;

import java.util.Map;

public class ARouter$$Group$$App implements IRouteGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    // The key keeps its original capitals while the RouteMeta stores the lower-cased path. A later
    // put with the same key into the same map replaces the earlier entry.
    atlas.put("/App/01-InformationCommunication/index_release.html", RouteMeta.build(RouteType.FRAGMENT, MainFunctionPage.class, "/app/01-informationcommunication/index_release.html", "app", null, -1, -2147483648));
    atlas.put("/App/49-changeLimit/changeLimit.html", RouteMeta.build(RouteType.FRAGMENT, ModifyLimitFragment.class, "/app/49-changelimit/changelimit.html", "app", null, -1, -2147483648));
    atlas.put("/App/50-changePwd/password.html", RouteMeta.build(RouteType.FRAGMENT, ModifyPwdFragment.class, "/app/50-changepwd/password.html", "app", null, -1, -2147483648));
    atlas.put("/App/Login/login.html", RouteMeta.build(RouteType.FRAGMENT, LoginFragment.class, "/app/login/login.html", "app", null, -1, -2147483648));
    atlas.put("/App/oldToNew", RouteMeta.build(RouteType.FRAGMENT, CardTransferPageUESTCImpl.class, "/app/oldtonew", "app", null, -1, -2147483648));
  }
}
