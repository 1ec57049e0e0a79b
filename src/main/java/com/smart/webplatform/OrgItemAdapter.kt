/*
 * Binds each OrganizationItemBean to a row, showing its orgName in a CheckedTextView checked by
 * the bean's selected flag.
 */
package com.smart.webplatform

import android.widget.CheckedTextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.smart.biz.OrganizationItemBean

class OrgItemAdapter(layoutResId: Int, data: List<OrganizationItemBean>) :
    BaseQuickAdapter<OrganizationItemBean, BaseViewHolder>(layoutResId, data){
    override fun convert(helper: BaseViewHolder, item: OrganizationItemBean?) {
        // The row layout must contain ctv_org_name, or the !! throws.
        val checkedTextView: CheckedTextView = helper.itemView.findViewById(R.id.ctv_org_name)!!
        checkedTextView.text = item!!.orgName
        checkedTextView.isChecked = item.selected
    }
}
