/*
 * Carries a countdown's remaining seconds, fixed once at construction.
 */
package com.smart.nativepage;

public class CountDownMsgBean {
    public final int remainSecond;

    public CountDownMsgBean(int remainSecond) {
        this.remainSecond = remainSecond;
    }
}
