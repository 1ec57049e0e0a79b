/*
 * Unchecked exception carrying the remaining retry count for a failed CPU card verification.
 */
package com.smart.card.nonet;

public class CpuVerifyCardException extends IllegalArgumentException{

    public final int remainRetryCount;

    public CpuVerifyCardException(int remainRetryCount) {
        this.remainRetryCount = remainRetryCount;
    }
}
