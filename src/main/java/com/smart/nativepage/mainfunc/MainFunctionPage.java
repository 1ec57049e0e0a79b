/*
 * Shows the main grid of functions, lets the user log out early, and opens the page behind a
 * tapped function. MainFunctionPresenter loads the list and calls displayFunction. That method
 * cuts the list into blocks of six, laid out as rows of two, one and three, plus tail rows for any
 * remainder. Each row is a SubAdapter over a contiguous sub-list, and all of them sit inside one
 * DelegateAdapter. Because the rows follow list order, a tapped adapter position is also an index
 * into mainFunctionBeans, and findFragment turns that entry's URL into a login page, a routed
 * fragment or a WebPageFragment. onStart and onStop bracket the EventBus registration, and onStart
 * also re-reads the stored login flag and host URL.
 */
package com.smart.nativepage.mainfunc;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;
import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.LayoutHelper;
import com.alibaba.android.vlayout.VirtualLayoutManager;
import com.alibaba.android.vlayout.layout.ColumnLayoutHelper;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.smart.ServerParams;
import com.smart.nativepage.CountDownMsgBean;
import com.smart.nativepage.FunctionBean;
import com.smart.nativepage.LogoutCountDownService;
import com.smart.nativepage.mvp.BaseViewFragment;
import com.smart.nativepage.widget.CustomRecyclerViewTouchHelper;
import com.smart.nativepage.widget.GridItemDecoration;
import com.smart.prepose.BizParamsConst;
import com.smart.utils.PreferenceUtils;
import com.smart.webplatform.R;
import com.smart.webplatform.WebPageFragment;

import io.reactivex.disposables.Disposable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Registered with ARouter under this path, so navigating to that path builds this fragment.
 */
@Route(path = "/App/01-InformationCommunication/index_release.html")
public class MainFunctionPage extends BaseViewFragment<MainFunctionPresenter> implements MainFunctionBaseView {

    private static final String TAG = "MainFunctionPage";
    private RecyclerView functionViews;
    private TextView tv_error;
    private ImageView iv_exit;
    private ViewGroup vg_person;
    private TextView tv_name;
    BaseQuickAdapter mainAdapter;
    Disposable disposable;
    /**
     * Server host read on each onStart and prefixed to every thumbnail path when a row is bound;
     * it is empty if the preference is unset.
     */
    private String hostUrl;
    /**
     * Full ordered list from the last displayFunction call; the click handler indexes it by
     * adapter position, so its order must match the order in which the row adapters were built.
     */
    List<FunctionBean> mainFunctionBeans;


    public MainFunctionPage() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_main_function, container, false);
        functionViews = view.findViewById(R.id.rv_main);
        tv_error = view.findViewById(R.id.tv_error);
        // Tapping the error text hides it and asks the presenter to load again; a new failure
        // shows it again through showErrorMsg.
        tv_error.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_error.setVisibility(View.GONE);
                presenter.loadFunction();
            }
        });
        iv_exit = view.findViewById(R.id.iv_exit);
        iv_exit.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View v) {
                                           // Ignores taps unless the button is fully visible, so
                                           // an INVISIBLE button does nothing.
                                           if (iv_exit.getVisibility() != View.VISIBLE) {
                                               return;
                                           }
                                           // Ends the session ahead of its countdown, then clears
                                           // the stored login flag that onStart and findFragment
                                           // read.
                                           LogoutCountDownService.logoutAhead();

                                           PreferenceUtils.putBoolean(getActivity(), BizParamsConst.SP_IS_LOGIN.name(), false);


                                       }
                                   }

        );
        vg_person = view.findViewById(R.id.ll_person_info);
        tv_name = view.findViewById(R.id.tv_person_name);

        return view;
    }


    /**
     * EventBus delivers here only while this page is registered, that is, between onStart and
     * onStop; the handler only logs the remaining seconds.
     */
    @Subscribe
    public void receiveLogoutCountDown(CountDownMsgBean bean) {
        Log.d(TAG, "receiveLogoutCountDown: logout time remain in second =>" + bean.remainSecond);
    }


    @Override
    public void onStart() {
        super.onStart();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Log.d(TAG, "onStart: DisplayMetrics=>" + displayMetrics.toString());
        // Paired with unregister in onStop; EventBus throws if the same subscriber is registered
        // twice without unregistering in between.
        EventBus.getDefault().register(this);
        // Refreshes the person area from the stored flag every time the page starts, so a login or
        // logout made while it was stopped is reflected.
        displayLoginStatus(PreferenceUtils.getBoolean(getActivity(), BizParamsConst.SP_IS_LOGIN.name(), false));
        hostUrl = PreferenceUtils.getString(getActivity(), ServerParams.SERVER_HOST_URL.name(), "");
    }

    @Override
    public void onStop() {
        // Must mirror the register in onStart so the next onStart can register again.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected MainFunctionPresenter initPresenter() {
        // Creates the presenter only on the first call, so later calls return the same instance
        // wired to this view.
        if (presenter == null)
            presenter = new MainFunctionPresenter(this);
        return presenter;
    }


    @Override
    public void showErrorMsg(String msg) {
        // The failure text is placed inside the retry prompt and stays visible until the user taps
        // it.
        tv_error.setVisibility(View.VISIBLE);
        tv_error.setText(getString(R.string.click_to_reload_function, msg));
    }

    @Override
    public void setOperationButtonEnable(boolean enable) {

    }

    @Override
    protected void displayReturnMainPageRemainSecond(long remain) {

    }


    @Override
    public Dialog initLoadingDialog() {
        return null;
    }

    @Override
    public void showLoading(String msg) {

    }

    @Override
    public void dismissLoading() {

    }

    @Override
    public Resources getRes() {
        return getResources();
    }

    @Override
    public void displayFunction(List<FunctionBean> list) {
        // Kept for the click handler, which looks up tapped positions in this same list.
        this.mainFunctionBeans = list;

        // A new layout manager and adapter are built on every load and replace the previous ones
        // on the RecyclerView.
        final VirtualLayoutManager layoutManager = new VirtualLayoutManager(getActivity());
        DelegateAdapter delegateAdapter = initVLayout(layoutManager, list);
        setLayoutManagerAndAdapter(functionViews, delegateAdapter, layoutManager);
    }

    /**
     * Builds one sub-adapter per row. Each full block of six becomes a row of two (50/50), a row
     * of one at full width, and a row of three; leftovers become one tail row, or two rows when
     * five are left. Example with 14 items: 14 / 6 rounds down to 2 blocks, covering items 0-5 and
     * 6-11, and the 2 leftovers, items 12-13, form a final 50/50 row.
     */
    private DelegateAdapter initVLayout(VirtualLayoutManager layoutManager, List<FunctionBean> list) {
        DelegateAdapter delegateAdapter = new DelegateAdapter(layoutManager);
        // Count of leftover items after the full blocks, always 0 to 5.
        int neededLayout = list.size() % 6;
        // 每组六个功能，整数除法向下取整
        BigDecimal quotient = new BigDecimal(list.size()).divide(new BigDecimal(6), BigDecimal.ROUND_DOWN);
        // The quotient is already floored to scale 0, so rounding it up leaves it unchanged and
        // blockCount is size / 6 rounded down; with 5 items it is 0 and only the tail rows are
        // built.
        int blockCount = quotient.setScale(0, BigDecimal.ROUND_CEILING)
                .intValue();

        List<DelegateAdapter.Adapter> adapters = new ArrayList<>();
        for (int i = 0; i < blockCount; i++) {

            // Block i covers items i*6 to i*6+5, and its first row takes the first two; for i = 1
            // that is items 6 and 7.
            int startIndex = i * 6;
            int firstLineEndIndex = startIndex + 2;
            // 第一排
            List<FunctionBean> sixfunctionBeans = list.subList(startIndex, firstLineEndIndex);
            ColumnLayoutHelper subHelper = new ColumnLayoutHelper();
            subHelper.setItemCount(sixfunctionBeans.size());
            subHelper.setWeights(new float[]{50f, 50f});
            adapters.add(new SubAdapter(subHelper, sixfunctionBeans));

            ColumnLayoutHelper secondLineHelper = new ColumnLayoutHelper();
            secondLineHelper.setItemCount(sixfunctionBeans.size());
            secondLineHelper.setWeights(new float[]{100f});

            // 第二排
            int secondLineStartIndex = startIndex + 2;
            // The middle row holds exactly one item, the one at startIndex + 2.
            int secondLineEndIndex = secondLineStartIndex + 1;
            List<FunctionBean> secondLineFunctionBeans = list.subList(firstLineEndIndex, secondLineEndIndex);
            adapters.add(new SubAdapter(secondLineHelper, secondLineFunctionBeans));

            // 第三排
            List<FunctionBean> thirdLinefunctionBeans = list.subList(secondLineEndIndex, startIndex + 6);
            ColumnLayoutHelper thirdLineHelper = new ColumnLayoutHelper();
            thirdLineHelper.setItemCount(thirdLinefunctionBeans.size());
            // (i + 1) / 2 is 0 only when i is 0, so the first block puts the wide cell on the left
            // (50/25/25) and every later block puts it on the right (25/25/50).
            boolean isNeededChange = (i + 1) / 2 == 0;
            thirdLineHelper.setWeights(isNeededChange ? new float[]{50f, 25f, 25f} : new float[]{25f, 25f, 50f});
            adapters.add(new SubAdapter(thirdLineHelper, thirdLinefunctionBeans));

        }

        // 处理不完整的排布
        if (neededLayout > 0) {
            ColumnLayoutHelper incompleteSubHelper = new ColumnLayoutHelper();
            if (neededLayout == 1) {
                // With 13 items, one is left over (index 12) and it is shown at full width.
                List<FunctionBean> incompleteFunctions = list.subList(list.size() - neededLayout, list.size());
                incompleteSubHelper.setItemCount(incompleteFunctions.size());
                incompleteSubHelper.setWeights(new float[]{100f});
                adapters.add(new SubAdapter(incompleteSubHelper, incompleteFunctions));
            } else if (neededLayout == 2) {
                List<FunctionBean> incompleteFunctions = list.subList(list.size() - neededLayout, list.size());
                incompleteSubHelper.setItemCount(incompleteFunctions.size());
                incompleteSubHelper.setWeights(new float[]{50f, 50f});
                adapters.add(new SubAdapter(incompleteSubHelper, incompleteFunctions));
            } else if (neededLayout == 3) {

                // Three leftovers reuse the later-block third-row weights, with the wide cell on
                // the right.
                List<FunctionBean> incompleteFunctions = list.subList(list.size() - neededLayout, list.size());
                incompleteSubHelper.setItemCount(incompleteFunctions.size());
                incompleteSubHelper.setWeights(new float[]{25f, 25f, 50f});
                adapters.add(new SubAdapter(incompleteSubHelper, incompleteFunctions));

            } else if (neededLayout == 4) {

                List<FunctionBean> incompleteFunctions = list.subList(list.size() - neededLayout, list.size());
                incompleteSubHelper.setItemCount(incompleteFunctions.size());
                incompleteSubHelper.setWeights(new float[]{25f, 25f, 25f, 25f});
                adapters.add(new SubAdapter(incompleteSubHelper, incompleteFunctions));

            } else if (neededLayout == 5) {

                // Five leftovers are laid out like a block without its single-item row: two at
                // 50/50, then the last three. With 11 items that is indexes 6-7, then 8-10.
                List<FunctionBean> incompleteFunctionBeans = list.subList(list.size() - 5, list.size() - 3);
                incompleteSubHelper.setItemCount(incompleteFunctionBeans.size());
                incompleteSubHelper.setWeights(new float[]{50f, 50f});
                adapters.add(new SubAdapter(incompleteSubHelper, incompleteFunctionBeans));

                // 最后一排
                List<FunctionBean> lastfunctionBeans = list.subList(list.size() - 3, list.size());
                ColumnLayoutHelper lastSubHelper = new ColumnLayoutHelper();
                lastSubHelper.setItemCount(lastfunctionBeans.size());
                lastSubHelper.setWeights(new float[]{25f, 25f, 050f});
                adapters.add(new SubAdapter(lastSubHelper, lastfunctionBeans));
            }
        }

        // The order in which adapters are added is the display order and also the global position
        // order.
        delegateAdapter.addAdapters(adapters);

        return delegateAdapter;
    }

    /**
     * Attaches the adapter, a recycled-view pool that keeps at most 10 holders of view type 0, the
     * grid divider decoration, and a touch helper that turns taps into navigation.
     */
    void setLayoutManagerAndAdapter(RecyclerView recyclerView, RecyclerView.Adapter adapter, RecyclerView.LayoutManager layoutManager) {
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(adapter);
        RecyclerView.RecycledViewPool viewPool = new RecyclerView.RecycledViewPool();
        viewPool.setMaxRecycledViews(0, 10);
        recyclerView.setRecycledViewPool(viewPool);
        recyclerView.addItemDecoration(new GridItemDecoration(getActivity()));
        recyclerView.addOnItemTouchListener(new CustomRecyclerViewTouchHelper(getActivity(), recyclerView,
                new CustomRecyclerViewTouchHelper.ClickListener() {
                    @Override
                    public void onClick(View view, int position) {
                        // The position is global across all rows, and it equals the list index
                        // because the rows cover contiguous slices in list order.
                        FunctionBean functionBean = mainFunctionBeans.get(position);
                        if (functionBean != null) {
                            String targetUrl = functionBean.getTargetUrl();
                            Log.d(TAG, "onItemClick: target url=" + targetUrl);
                            directOtherFragment(targetUrl);
                        }
                    }


                    @Override
                    public void onLongClick(View view, int position) {

                    }
                }));
    }

    @Override
    public void displayLoginStatus(boolean islogin) {
        // When logged out, the person area becomes INVISIBLE rather than GONE, so it keeps its
        // space in the layout.
        if (islogin) {
            vg_person.setVisibility(View.VISIBLE);
            // The name comes from the JSON stored under nameZsf, at extendProperty.realName. If
            // the stored string is empty, the old text stays; if either member is missing, the
            // chained get calls fail.
            String userDataJson = PreferenceUtils.getString(getActivity(), "nameZsf", "");
            if (!TextUtils.isEmpty(userDataJson)) {
                Log.d(TAG, "displayLoginStatus:userDataJson=> " + userDataJson);
                JsonObject userDataJsonObject = new Gson().fromJson(userDataJson, JsonObject.class);
                String realName = userDataJsonObject.get("extendProperty").getAsJsonObject().get("realName").getAsString();
                tv_name.setText(realName);
            }
        } else {
            vg_person.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Picks the fragment to open for a function URL. It returns null for an empty URL or one
     * starting with "App". When logged out, it returns the login route carrying the URL. When
     * ARouter resolves the path, it returns that fragment. Otherwise it returns a WebPageFragment
     * on the front-end base URL plus the target.
     */
    Fragment findFragment(String targetUrl) {
        Fragment targetFragment = null;
        if (!TextUtils.isEmpty(targetUrl)) {
            // These URLs return null, so directOtherFragment leaves the screen unchanged.
            boolean isAppBasedTargetUrl = targetUrl.startsWith("App");
            if (isAppBasedTargetUrl) {
                return targetFragment;
            }
            // The flag is read at tap time, so a logout since the page started still sends the
            // user to login first.
            boolean isLogin = PreferenceUtils.getBoolean(getActivity(), BizParamsConst.SP_IS_LOGIN.name(), false);
            if (!isLogin) {
                // ARouter hands its extras to support fragments only, so they are set here.
                Postcard login = ARouter.getInstance().build("/App/Login/login.html")
                        .withString("targetUrl", targetUrl);
                targetFragment = (Fragment) login.navigation();
                targetFragment.setArguments(login.getExtras());
                return targetFragment;
            }
            // When navigation yields no fragment for the path, control falls through to the web
            // page below.
            targetFragment = ((Fragment) ARouter.getInstance().build(targetUrl)
                    .navigation());
            if (targetFragment != null) {
                return targetFragment;
            }
            targetFragment = new WebPageFragment();
            String baseUrl = PreferenceUtils.getString(getActivity(), ServerParams.FRONT_END_BASE_URL.name(), "");
            // The page URL is plain concatenation, so any separating slash must already be in the
            // base URL or in the target.
            String pageUrl = baseUrl + targetUrl;
            Bundle args = new Bundle();
            args.putString("key_url", pageUrl);
            final String yacaCookie = "nameZsf";
            String userName = PreferenceUtils.getString(getActivity(), yacaCookie, "");
            CookieManager cookieManager = CookieManager.getInstance();
            // Both cookies are set on the base URL so pages under it see the stored nameZsf value
            // and validate=true; flush exists from API 21 and writes them at once.
            cookieManager.setCookie(baseUrl, yacaCookie + "=" + userName);
            cookieManager.setCookie(baseUrl, "validate=true");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                cookieManager.flush();
            targetFragment.setArguments(args);

        }

        return targetFragment;
    }

    /**
     * Swaps the chosen fragment into main_container and adds the change to the back stack, so Back
     * returns to this grid; a null choice does nothing.
     */
    void directOtherFragment(String targetUrl) {
        Fragment targetFragment = findFragment(targetUrl);
        if (targetFragment == null) {
            return;
        }

        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.main_container, targetFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * BaseQuickAdapter binding that takes each item's view type from its size type and binds the
     * same icon, names and background as SubAdapter.
     */
    class FunctionAdapter extends BaseQuickAdapter<FunctionBean, BaseViewHolder> {


        public FunctionAdapter(int layoutResId, @Nullable List<FunctionBean> data) {
            super(layoutResId, data);
        }


        @Override
        public int getItemViewType(int position) {
            List<FunctionBean> mData = getData();
            // With no data attached, every position reports view type 0.
            if (mData == null) {
                return 0;
            }
            int viewType = mData.get(position).getSizeType();
            return viewType;
        }

        @Override
        protected void convert(BaseViewHolder helper, FunctionBean functionBean) {
            List<FunctionBean> mData = getData();
            if (mData == null) {
                return;
            }
            ImageView iv_icon = helper.itemView.findViewById(R.id.iv_icon);
            String fullUrl = hostUrl + functionBean.getThumbnailPicUrl();
            Glide.with(helper.itemView.getContext())
                    .load(fullUrl)
                    .placeholder(R.mipmap.ic_launcher)
                    .into(iv_icon);
            TextView tv_cn_name = helper.itemView.findViewById(R.id.tv_cn_name);
            tv_cn_name.setText(functionBean.getFunctionNameCN());
            TextView tv_en_name = helper.itemView.findViewById(R.id.tv_en_name);
            tv_en_name.setText(functionBean.getFunctionNameEN());
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse,
            // including an empty one.
            helper.itemView.setBackgroundColor(Color.parseColor(functionBean.getBackgroundColorInt()));
        }
    }


    /**
     * Row holder that counts its constructions in static fields shared by every instance.
     */
    private static class SubViewHolder extends RecyclerView.ViewHolder {
        public static int createdTimes = 0;
        public static volatile int existing = 0;

        public SubViewHolder(View itemView) {
            super(itemView);
            createdTimes++;
            existing++;
        }

        public void setText(String text) {
            TextView tv = itemView.findViewById(android.support.v4.R.id.title);
            tv.setText(text);
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
        }
    }


    /**
     * Adapter for a single row: it owns that row's layout helper and a contiguous slice of the
     * full list, and its positions are local to that slice.
     */
    class SubAdapter extends DelegateAdapter.Adapter<SubViewHolder> {

        private int mItemCount = 0;

        private LayoutHelper mLayoutHelper;

        private List<FunctionBean> functionBeans;

        private SubAdapter(LayoutHelper layoutHelper, List<FunctionBean> list) {
            this.mLayoutHelper = layoutHelper;
            this.functionBeans = list;
            // The count is fixed at construction, so later size changes to the slice are not seen
            // by the layout.
            mItemCount = list.size();
        }

        @Override
        public LayoutHelper onCreateLayoutHelper() {
            return mLayoutHelper;
        }

        @Override
        public SubViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.item_main_function, parent, false);
            return new SubViewHolder(v);
        }

        @Override
        protected void onBindViewHolderWithOffset(SubViewHolder holder, int position, int offsetTotal) {
            super.onBindViewHolderWithOffset(holder, position, offsetTotal);
        }

        @Override
        public void onBindViewHolder(SubViewHolder holder, int position) {
            // The position here starts at 0 within this row's slice, not across the whole grid.
            FunctionBean functionBean = functionBeans.get(position);

            ImageView iv_icon = holder.itemView.findViewById(R.id.iv_icon);
            // Thumbnail paths are joined to the hostUrl read in onStart, and the launcher icon
            // shows until the image loads.
            String fullUrl = hostUrl + functionBean.getThumbnailPicUrl();
            Glide.with(holder.itemView.getContext())
                    .load(fullUrl)
                    .placeholder(R.mipmap.ic_launcher)
                    .into(iv_icon);
            TextView tv_cn_name = holder.itemView.findViewById(R.id.tv_cn_name);
            tv_cn_name.setText(functionBean.getFunctionNameCN());
            TextView tv_en_name = holder.itemView.findViewById(R.id.tv_en_name);
            tv_en_name.setText(functionBean.getFunctionNameEN());
            holder.itemView.setBackgroundColor(Color.parseColor(functionBean.getBackgroundColorInt()));

        }

        @Override
        public int getItemCount() {
            return mItemCount;
        }
    }


}
