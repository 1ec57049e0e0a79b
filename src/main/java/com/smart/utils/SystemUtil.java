/*
 * Reads the CPU serial by running "cat /proc/cpuinfo" and caches it in a static field, so later
 * calls return it without starting a process.
 */
package com.smart.utils;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

public class SystemUtil {


    /**
     * Holds the serial once it is found; while this is null or empty, each call reads cpuinfo
     * again.
     */
    static String cpuAddress;


    public static String getCPUSerial() {
        if (!TextUtils.isEmpty(cpuAddress)) {
            return cpuAddress;
        }
        String str = "", strCPU = "";
        try {
            Process process = Runtime.getRuntime().exec("cat /proc/cpuinfo");
            InputStreamReader ir = new InputStreamReader(process.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
            // Scans at most 99 lines and stops at end of output. The first line containing
            // "Serial" wins, and its text after the first ':' is trimmed; with no match the
            // field's earlier value, null if unset, is returned.
            for (int i = 1; i < 100; i++) {
                str = input.readLine();
                if (str != null) {
                    if (str.indexOf("Serial") > -1) {
                        strCPU = str.substring(str.indexOf(":") + 1,
                                str.length());
                        cpuAddress = strCPU.trim();
                        break;
                    }
                } else {
                    break;
                }
            }
            input.close();
            process.destroy();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return cpuAddress;
    }
}
