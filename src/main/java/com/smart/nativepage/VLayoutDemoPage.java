/*
 * Shows a demo RecyclerView laid out by vlayout. A DelegateAdapter joins a linear section of 10
 * rows followed by a 4-column grid of 120 cells, and each cell is labelled with its position in
 * the combined list. The view is found in onCreateView and the adapter is built in onStart, so
 * onCreateView must have run first. Each return to the started state builds a fresh layout manager
 * and adapter.
 */
package com.smart.nativepage;

import android.os.Bundle;
import android.support.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.LayoutHelper;
import com.alibaba.android.vlayout.VirtualLayoutManager;
import com.alibaba.android.vlayout.layout.GridLayoutHelper;
import com.alibaba.android.vlayout.layout.LinearLayoutHelper;
import com.smart.webplatform.R;

import java.util.ArrayList;
import java.util.List;

public class VLayoutDemoPage extends Fragment {

    RecyclerView functionViews;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_main_function, container, false);
        functionViews = view.findViewById(R.id.rv_main);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        initAdapter();
    }

    private void initAdapter() {
        final VirtualLayoutManager layoutManager = new VirtualLayoutManager(getActivity());
        final DelegateAdapter adapter = new DelegateAdapter(layoutManager);

        final List<DelegateAdapter.Adapter> equalAdapters = new ArrayList<>();

        // Sub-adapters are laid out in list order. LinearLayoutHelper(20) sets the gap between
        // rows and GridLayoutHelper(4) sets the column count, so the 120 grid cells fill 30 rows.
        SubAdapter linearLayoutAdapter = new SubAdapter(new LinearLayoutHelper(20), 10);
        equalAdapters.add(linearLayoutAdapter);
        SubAdapter gridLayoutAdapter = new SubAdapter(new GridLayoutHelper(4), 120);
        equalAdapters.add(gridLayoutAdapter);
        adapter.addAdapters(equalAdapters);
        functionViews.setLayoutManager(layoutManager);
        functionViews.setAdapter(adapter);
    }

    /**
     * createdTimes rises on every construction. existing rises there too and falls when the
     * garbage collector finalizes a holder, giving an approximate count of live holders.
     */
    private static class SubViewHolder extends RecyclerView.ViewHolder {

        public SubViewHolder(View itemView) {
            super(itemView);
            createdTimes++;
            existing++;
        }

        /**
         * The inflated item layout must contain a TextView with the id
         * android.support.v4.R.id.title, or this throws NullPointerException.
         */
        public void setText(String text) {
            ((TextView) itemView.findViewById(android.support.v4.R.id.title)).setText(text);
        }

        public static int createdTimes = 0;

        public static volatile int existing = 0;

        @Override
        protected void finalize() throws Throwable {
            existing--;
            super.finalize();
        }
    }

    private static class SubAdapter extends DelegateAdapter.Adapter<SubViewHolder> {
        private LayoutHelper mLayoutHelper;
        private int mItemCount;

        private SubAdapter(LayoutHelper layoutHelper, int itemCount) {
            mLayoutHelper = layoutHelper;
            mItemCount = itemCount;
        }


        @Override
        public LayoutHelper onCreateLayoutHelper() {
            return mLayoutHelper;
        }

        @Override
        public SubViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater mLayoutInflater = LayoutInflater.from(parent.getContext());
            return new SubViewHolder(mLayoutInflater.inflate(R.layout.item, parent, false));
        }

        /**
         * Left empty; all binding is done in onBindViewHolderWithOffset below.
         */
        @Override
        public void onBindViewHolder(SubViewHolder holder, int position) {
        }

        @Override
        protected void onBindViewHolderWithOffset(SubViewHolder holder, int position, int offsetTotal) {
            super.onBindViewHolderWithOffset(holder, position, offsetTotal);
            // offsetTotal is the item's position across all sub-adapters. For example, the first
            // grid cell shows 10, because the linear section holds positions 0 to 9.
            holder.setText(String.valueOf(offsetTotal));
            // Replacing the layout params on every bind makes each item fill the width and size
            // its height to its content.
            holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        @Override
        public int getItemCount() {
            return mItemCount;
        }
    }
}
