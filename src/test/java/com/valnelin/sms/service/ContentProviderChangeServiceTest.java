/*
 * Checks that, with observeContentUpdates on, changes in the platform SMS and MMS provider make
 * the service import only messages newer than the newest one already stored. The wait on
 * SmartSMSService finishes that service's work before any provider row is inserted.
 */
package com.valnelin.sms.service;

import static org.junit.Assert.assertEquals;

import com.android.providers.telephony.SmsMmsProvider;
import com.valnelin.sms.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ContentProviderChangeServiceTest {

    @Before
    public void newProcess() {
        TestHost.newProcess();
    }

    @Test
    public void aChangeInTheSystemStoreImportsItsNewerMessages() throws Exception {
        TestHost.setPreference("observeContentUpdates", true);
        Robolectric.buildContentProvider(SmsMmsProvider.class).create("sms;mms");
        TestHost.await(() -> true, SmartSMSService.class);
        final long now = System.currentTimeMillis();
        // The app already holds a message from one minute ago, and the system rows below are dated
        // around that time.
        TestHost.saveSms("+15550000101", "Already here", now - 60000, 1, false);

        TestHost.insert("content://sms", "address", "+15550000101", "body", "Older one", "date", now - 120000, "type", 1);
        TestHost.insert("content://sms", "address", "+15550000101", "body", "Newer one", "date", now, "type", 1);
        TestHost.insert("content://sms", "address", "+15550000101", "body", "... updating ...", "date", now, "type", 1);
        // MMS dates are in seconds, while SMS dates are in milliseconds. The new row's id is taken
        // from the returned URI so that the address and the text part can be attached to it.
        final String mms = TestHost.insert("content://mms", "date", now / 1000, "msg_box", 1, "m_size", 100).getLastPathSegment();
        TestHost.insert("content://mms/" + mms + "/addr", "address", "+15550000102", "type", 137);
        TestHost.insert("content://mms/part", "mid", mms, "ct", "text/plain", "text", "Picture later");

        // Three rows remain: the stored one, Newer one and the MMS. Older one, dated before the
        // stored message, is not imported, and neither is the '... updating ...' row.
        TestHost.await(() -> TestHost.count("SELECT COUNT(*) FROM Message") == 3, ContentProviderChangeService.class);
        assertEquals(1, TestHost.count("SELECT COUNT(*) FROM Message WHERE body='Newer one' AND address='+15550000101'"));
        assertEquals(1, TestHost.count("SELECT COUNT(*) FROM Message WHERE ct_t='mms' AND address='+15550000102'"));
    }
}
