/*
 * Models a selectable organization entry that prints itself as JSON.
 */
package com.smart.biz

import com.google.gson.Gson

data class OrganizationItemBean(val orgName:String, val orgId:Int,
                                val orgUrl:String) {

    var selected = false

    override fun toString(): String {
        val g = Gson()
        return g.toJson(this)
    }

    /**
     * Uses identity equality rather than field equality, unlike a default data class.
     */
    override fun equals(other: Any?): Boolean {
        return super.equals(other)
    }

    override fun hashCode(): Int {
        return super.hashCode()
    }
}
