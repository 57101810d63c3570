/*
 * A plain holder of one MMS access point's four fields, all kept as strings.
 */
package com.google.android.apn;

import android.text.TextUtils;

/**
 * One MMS access point: its name, the MMSC address and the proxy with its port.
 */
public final class ApnEntry {
    public String name;
    public String mmsc;
    public String port;
    public String proxy;

    /**
     * Without an MMSC no MMS can be sent.
     */
    public boolean isValid() {
        // TextUtils.isEmpty counts both null and "" as empty, so either one makes the entry
        // invalid.
        return !TextUtils.isEmpty(mmsc);
    }
}
