/*
 * Lists the fee items a person can pay, or the items they can recharge, and switches between the
 * two with a tab strip. onCreateView binds the views and registers the tab listener. onStart then
 * builds the server factory from the stored host, reads the person id and selects the first tab,
 * which loads the pay list. Each tab change starts one request whose result replaces the whole
 * list adapter. The single loadDisposable field tracks the request in flight, so a new load or
 * onStop cancels the old one.
 */
package com.smart.nativepage.charge_fee;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomNavigationView;
import androidx.fragment.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.gigamole.navigationtabstrip.NavigationTabStrip;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.smart.ServerParams;
import com.smart.nativepage.B39ObservableFactory;
import com.smart.nativepage.widget.CustomRecyclerViewDivider;
import com.smart.prepose.BizParamsConst;
import com.smart.utils.PreferenceUtils;
import com.smart.webplatform.R;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.List;

/**
 * 缴费页面
 * */
public class ChargeFeesPage extends Fragment implements BottomNavigationView.OnNavigationItemSelectedListener {
    /**
     * Rebuilt in every onStart; both loaders depend on it, so no load may run before onStart.
     */
    B39ObservableFactory observableFactory;
    Disposable loadDisposable;
    private static final String TAG = "ChargeFeesPage";
    /**
     * Person id read in onStart and sent with every list request; it is an empty string when none
     * is stored.
     */
    String ryid;

    @BindView(R.id.nts)
    NavigationTabStrip navigationTabStrip;

    @BindView(R.id.rv_list)
    RecyclerView rv_list;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frag_charge_page, container, false);
        ButterKnife.bind(this, root);
        initView();
        return root;
    }




    /**
     * Runs from onCreateView after binding, so both bound views exist here.
     */
    void initView() {
        // No index listener is registered yet at this point, so selecting tab 0 here cannot start
        // a load before the factory exists.
        navigationTabStrip.setTabIndex(0, true);
        navigationTabStrip.setStripColor(Color.RED);
        navigationTabStrip.setStripWeight(6);
        navigationTabStrip.setStripFactor(2);
        navigationTabStrip.setStripType(NavigationTabStrip.StripType.LINE);
        navigationTabStrip.setStripGravity(NavigationTabStrip.StripGravity.BOTTOM);
        navigationTabStrip.setCornersRadius(3);
        navigationTabStrip.setAnimationDuration(300);
        navigationTabStrip.setInactiveColor(Color.BLACK);
        navigationTabStrip.setActiveColor(Color.RED);
        navigationTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        //底部tables change
        //0待缴费 1充值
        navigationTabStrip.setOnTabStripSelectedIndexListener(new NavigationTabStrip.OnTabStripSelectedIndexListener() {
            @Override
            public void onStartTabSelected(String title, int index) {

            }

            @Override
            public void onEndTabSelected(String title, int index) {
                // Index 0 loads payable items and any other index loads recharge items.
                if (index == 0) {
                    loadPayList();
                } else
                    loadRechargeList();
            }
        });
    }

    /**
     * 加载充值项
     * */
    private void loadRechargeList() {
        // Errors are swallowed, and a missing or non-array "data" clears the list. An earlier
        // load still pending is dropped.
        if (loadDisposable != null) loadDisposable.dispose();
        // Recharge items are requested with the person id alone, without the type argument that
        // the pay list passes.
        loadDisposable = observableFactory.getRechargeItems(ryid).subscribe(new Consumer<JsonObject>() {
            @Override
            public void accept(JsonObject jsonObject) throws Exception {
               Gson gson = new Gson();
               JsonElement data = jsonObject.get("data");
               JsonArray array = data != null && data.isJsonArray() ? data.getAsJsonArray() : null;
               // As for the pay list, no data clears the list by removing the adapter.
               if(array == null){
                   displayNoChargeItems();
                   return;
               }
                // A TypeToken keeps the generic element type, so Gson builds ChargeItemBean
                // objects instead of untyped maps.
                List<ChargeItemBean> beans = gson.fromJson(array, new TypeToken<List<ChargeItemBean>>(){}.getType());
                displayChargeItems(beans);
            }
        }, new Consumer<Throwable>() {
            // A failed request leaves whatever list was shown before.
            @Override
            public void accept(Throwable throwable) throws Exception {
            }
        });
    }

    /**
     * 加载可缴费项
     * */
    private void loadPayList() {
        //type 缴费:1
        if (loadDisposable != null) loadDisposable.dispose();
        // Type 1 selects payable items; the reply's data array becomes the list, and a missing or
        // non-array data clears it.
        loadDisposable = observableFactory.getChargeItems(ryid, 1).subscribe(new Consumer<JsonObject>() {
            @Override
            public void accept(JsonObject jsonObject) throws Exception {
                Gson gson = new Gson();
                JsonElement data = jsonObject.get("data");
                JsonArray array = data != null && data.isJsonArray() ? data.getAsJsonArray() : null;
                if(array == null){
                    displayNoChargeItems();
                    return ;
                }

                List<ChargeItemBean> beans = gson.fromJson(array, new TypeToken<List<ChargeItemBean>>(){}.getType());
                displayChargeItems(beans);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
            }
        });
    }
    /**
     * 显示无费用项
     * */
    private void displayNoChargeItems() {
        // Removing the adapter empties the list without touching the divider or the layout
        // manager.
        rv_list.setAdapter(null);
    }


    /**
     * 显示费用项列表
     *
     * @param list 费用项
     */
    private void displayChargeItems(List<ChargeItemBean> list) {
        // Each load builds a fresh adapter over the parsed list, replacing the previous one.
        rv_list.setAdapter(new ChargeItemsAdapter(R.layout.item_charge_item, list));
        if (rv_list.getItemDecorationCount() == 0)   // one divider, however many loads
            rv_list.addItemDecoration(new CustomRecyclerViewDivider(getActivity(),
                LinearLayoutManager.HORIZONTAL, 2, ContextCompat.getColor(getActivity(), R.color.gray)));
        // The layout manager is also replaced on every call, giving a vertical list.
        rv_list.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    @Override
    public void onStop() {
        // Stops a pending load so that its callback does not touch views after the page stops.
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }
        super.onStop();
    }



    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart: " );
        // The factory and person id are rebuilt on every start, so a changed host or person
        // applies when the page returns.
        observableFactory = new B39ObservableFactory();
        String serverUrl = PreferenceUtils.getString(getActivity(), ServerParams.SERVER_HOST_URL.name(), "http://192.168.70.99");
        observableFactory.setBaseUrl(serverUrl);
        observableFactory.init();
        ryid = PreferenceUtils.getString(getActivity(), BizParamsConst.PERSON_ID.name(), "");
        // With the factory and the tab listener in place, the pay tab is selected and its list loads.
        navigationTabStrip.setTabIndex(0, true);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Returning false tells a BottomNavigationView not to show the item as selected; this page
        // drives its lists through the tab strip instead.
        return false;
    }

    /**
     * 费用项加载 adapter
     */
    class ChargeItemsAdapter extends BaseQuickAdapter<ChargeItemBean, BaseViewHolder> {

        /**
         * Rows use the given layout, one per ChargeItemBean in the list handed to
         * BaseQuickAdapter.
         */
        public ChargeItemsAdapter(@LayoutRes int layoutResId, @Nullable List<ChargeItemBean> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, final ChargeItemBean item) {
            // The row title joins the type name and the item name with a dash; for example, type
            // Water and item March show as Water-March.
            helper.setText(R.id.tv_item_name, item.getItemTypeName() + "-" + item.getItemName());
            // The pay button only logs the item name, and nothing else happens on click.
            helper.setOnClickListener(R.id.btn_pay, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, "onClick: item="+item.getItemName());
                }
            });
        }
    }

}
