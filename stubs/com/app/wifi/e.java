package com.app.wifi;

import android.app.PendingIntent;

/**
 * Stand-in for the sending settings of the bundled MMS library (no registry serves the version
 * this code was built with): a mmsc, b proxy, c port, g group, h delivery reports, i split,
 * j split counter, k strip unicode, n long text as MMS, o after that many parts, q account,
 * r the PendingIntent told when the MMS has gone.
 */
public final class e {
    public String a = "";
    public String b = "";
    public String c = "0";
    public boolean g;
    public boolean h;
    public boolean i;
    public boolean j;
    public boolean k;
    public boolean n = true;
    public int o = 3;
    public String q;
    public PendingIntent r;
}
