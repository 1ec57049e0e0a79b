/*
 * Generic card read/write reply holding a result code and an optional reply object, both marked
 * @Expose for Gson.
 */
package com.smart.databean;

import com.google.gson.annotations.Expose;

/**
 * 读写卡JSON应答：结果码与应答对象
 */
public class JsonRespBean<T> {
    @Expose
    private String resultCode;
    @Expose
    private T respObj;

    public JsonRespBean(String resultCode) {
        this.resultCode = resultCode;
    }

    public void setRespObj(T respObj) {
        this.respObj = respObj;
    }
}
