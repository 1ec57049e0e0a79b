/*
 * Shows organizations fetched over HTTP in a searchable three-column grid where the user can mark
 * one, and offers a retry when loading fails. onStart sets up the search box and calls loadList.
 * loadList shows a progress dialog and fetches on an IO coroutine. Back on the main thread it
 * stores the result in mOrgs and draws it, or shows the error text. Typing filters mOrgs by name.
 * onStop cancels the job and closes the dialog.
 */
package com.smart.webplatform

import android.app.ProgressDialog
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.smart.biz.HttpOperator
import com.smart.biz.OrganizationItemBean
import java.util.ArrayList
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChooseOrgFragment : Fragment(),androidx.appcompat.widget.SearchView.OnQueryTextListener {
    @BindView(R.id.rv_org)
    lateinit var rv_org: androidx.recyclerview.widget.RecyclerView

    @BindView(R.id.btn_confirm)
    lateinit var btn_confirm: Button

    @BindView(R.id.title_bar)
    lateinit var titleBar: Toolbar

    @BindView(R.id.sv_org)
    lateinit var sv_org: androidx.appcompat.widget.SearchView

    @BindView(R.id.tv_error)
    lateinit var tv_error: TextView

    /**
     * A new dialog is made on each loadList. onStop dismisses it and depends on onStart having
     * already called loadList.
     */
    lateinit var progressDialog: ProgressDialog
    private var loadJob: Job? = null
    /**
     * Holds the full, unfiltered list that every search reads. It is replaced only on the main
     * thread after a load succeeds.
     */
    lateinit var mOrgs:List<OrganizationItemBean>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val mView = inflater.inflate(R.layout.frag_select_org,container,false)
        ButterKnife.bind(this,mView)
        // An empty list here means a search typed before any load finishes filters nothing,
        // instead of reading an unset lateinit.
        mOrgs = ArrayList()
        return mView
    }

    private fun initView(){
        sv_org.setIconifiedByDefault(false)
        sv_org.setOnQueryTextListener(this)
        // view is non-null only after onCreateView returns, which holds because this runs from
        // onStart.
        view!!.findViewById<TextView>(R.id.tv_title)?.apply {
            setText(R.string.app_name)
        }
    }

    override fun onQueryTextSubmit(query: String?):Boolean{
        return true
    }

    /**
     * Empty text with a loaded list shows every organization. With no list loaded, the loop below
     * never runs, so newText!! is not evaluated even when newText is null.
     */
    override fun onQueryTextChange(newText: String?):Boolean {
        if (TextUtils.isEmpty(newText)){
            if (!mOrgs.isEmpty()){
                displayOrgs(mOrgs)
                return true
            }
        }
        val matchOrgs = ArrayList<OrganizationItemBean>()
        for (org in mOrgs){
            val orgName = org.orgName
            // The match ignores case, so typing "org" keeps both "OrgA" and "OrgB".
            if (orgName.contains(newText!!,true)){
                matchOrgs.add(org)
            }
        }
        displayOrgs(matchOrgs)
        return true
    }

    override fun onStart() {
        super.onStart()
        initView()
        loadList()
    }

    /** A load still running stops with the page; onStart loads again. */
    override fun onStop() {
        loadJob?.cancel()
        progressDialog.dismiss()
        super.onStop()
    }

    fun loadList(){
        progressDialog = ProgressDialog(activity)
        progressDialog.setMessage("加载中")
        progressDialog.show()
        // Network work runs on IO, and every view change is wrapped in withContext(Main).
        loadJob = GlobalScope.launch(Dispatchers.IO) {
            try {
                val orgs = loadActualOrgs()
                // An empty reply is turned into a failure, so the user sees the retry text instead
                // of an empty grid.
                if (orgs.isEmpty()){
                    throw java.io.IOException("org list is empty")
                }
                withContext(Dispatchers.Main){
                    mOrgs = orgs
                    progressDialog.dismiss()
                    displayOrgs(orgs)
                }
            }catch (e:Exception){
                e.printStackTrace()
                withContext(Dispatchers.Main){
                    progressDialog.dismiss()
                    displayLoadFailed()
                }
            }
        }
    }

    internal fun displayLoadFailed() {
        rv_org.visibility = View.GONE
        tv_error.visibility = View.VISIBLE
        tv_error.text = "暂未能查到信息，请点击以重试"
    }

    /**
     * Tapping the error text brings the list back into view and starts a fresh load.
     */
    @OnClick(R.id.tv_error)
    fun reloadOrgs(){
        rv_org.visibility = View.VISIBLE
        tv_error.visibility = View.GONE
        loadList()
    }

    fun displayOrgs(orgs:List<OrganizationItemBean>){
        // A new adapter and layout manager are built on each call. The selection survives
        // filtering because it lives in each bean's selected flag.
        val adapter = OrgItemAdapter(R.layout.item_org, orgs)
        rv_org.visibility = View.VISIBLE
        tv_error.visibility = View.GONE
        rv_org.adapter = adapter
        rv_org.layoutManager = androidx.recyclerview.widget.GridLayoutManager(activity,3)
        // Clears the flag on every item shown and sets only the tapped one. Beans hidden by the
        // current filter keep their old flag. The first tap enables the confirm button.
        adapter.setOnItemClickListener { adapter, view, position ->
            val items: List<OrganizationItemBean> = adapter.data as List<OrganizationItemBean>
            val selectedOrg = items[position]
            for (bean in items){
                bean.selected = false
            }
            selectedOrg.selected = true
            adapter.notifyDataSetChanged()
            btn_confirm.isEnabled = true
        }
    }

    /**
     * Builds two fixed entries without using the network.
     */
    fun loadMockOrgs():List<OrganizationItemBean>{
        val orgs = ArrayList<OrganizationItemBean>()
        orgs.add(OrganizationItemBean("OrgA",1,"https://org-a.example:9005"))
        orgs.add(OrganizationItemBean("OrgB",1,"https://org-b.example"))
        return orgs
    }

    @Throws(java.io.IOException::class)
    suspend fun loadActualOrgs():List<OrganizationItemBean>{
        val httpOperator = HttpOperator()
        val url = "https://orgs-service.example/getOrgs"
        val params = HashMap<String,Any>()
        params["type"] = 1
        // The request is synchronous, so this must run off the main thread, as loadList does.
        val resp = httpOperator.sendGetReqSync(url,params)
        if (!resp.isSuccessful){
            throw java.io.IOException(resp.message())
        }
        val jsonObject: JsonObject? = resp.body() as JsonObject?
        val orgStr = jsonObject?.get("orgs")
        val gson = Gson()
        // The anonymous TypeToken subclass keeps the generic List type at runtime, so Gson builds
        // OrganizationItemBean objects.
        val type = object : TypeToken<List<OrganizationItemBean>>() {}.type
        return gson.fromJson(orgStr, type)
    }

    @OnClick(R.id.btn_confirm)
    fun orgSelectionConfirm(){
    }

}
