/*
 * A mutable record for one Wi-Fi network, holding its credentials, state flags, retry count and
 * related Android objects, all read and written directly through fields. The public constructor
 * passes empty strings for SSID, password, proxy host, proxy port and anonymous identity, and "0"
 * for priority. The resulting entry is enabled and active, not saved, hidden, metered or
 * ephemeral, with three retries and no error message.
 */
package com.app.wifi;

import android.app.PendingIntent;
import android.net.wifi.WifiInfo;

public final class WifiConfigEntry
{
    public String ssid;
    public String bssid;
    public String password;
    /**
     * Priority is kept as text; the default is the string "0".
     */
    public String priority;
    public String capabilities;
    public String keyManagement;
    public boolean enabled;
    public boolean saved;
    public boolean hidden;
    public boolean metered;
    public boolean ephemeral;
    public boolean active;
    public boolean scanning;
    public int retryCount;
    public WifiInfo wifiInfo;
    boolean pendingConnect;
    public boolean autoConnect;
    public PendingIntent scanIntent;
    PendingIntent disconnectIntent;
    String proxyHost;
    String proxyPort;
    String anonymousIdentity;
    public WifiStateReceiver receiver;
    public String errorMessage;

    public WifiConfigEntry()
    {
        this("", "", "0", "", "", "");
    }

    /**
     * Fields not assigned here keep Java defaults: wifiInfo, both intents and receiver are null,
     * and scanning and autoConnect are false.
     */
    private WifiConfigEntry(String ssid, String password, String priority, String proxyHost, String proxyPort, String anonymousIdentity)
    {
        this.ssid = ssid;
        this.password = password;
        this.priority = priority;
        this.bssid = "";
        this.capabilities = "";
        this.keyManagement = "";
        this.enabled = true;
        this.pendingConnect = false;
        this.hidden = false;
        this.saved = false;
        this.metered = false;
        this.ephemeral = false;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.active = true;
        this.retryCount = 3;
        this.anonymousIdentity = anonymousIdentity;
        this.errorMessage = null;
    }
}
