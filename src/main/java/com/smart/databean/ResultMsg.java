/*
 * Holds the result code and message of a JS interface call, written through two setters and no
 * getters.
 */
package com.smart.databean;

/**
 * JS接口的结果码与结果信息
 */
public class ResultMsg {
    private String resultCode;
    private String resultMessage;

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }
}
