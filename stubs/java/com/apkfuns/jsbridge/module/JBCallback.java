// Stand-in for the JsBridge module library (not served): a function the page passed; apply calls it
// in the page with the given arguments.
package com.apkfuns.jsbridge.module;

public interface JBCallback {
    void apply(Object... args);
}
