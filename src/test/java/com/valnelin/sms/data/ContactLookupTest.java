/*
 * Checks ContactLookup's phone-number normalizing, contact matching and caching against a
 * Robolectric contacts provider. The test initializes AppPreferences, registers the provider and
 * creates one contact, then sets the SIM country so local numbers get a country code. A lookup in
 * local form finds the contact, while an unknown number returns a Contact that is not saved rather
 * than null.
 */
package com.valnelin.sms.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.android.providers.contacts.ContactsProvider;
import com.valnelin.sms.TestHost;
import com.valnelin.sms.fonts.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactLookupTest {

	@Test
	public void numberIsNormalizedAndMatchedToItsContact() {
		Application app = RuntimeEnvironment.getApplication();
		AppPreferences.initialize(app);
		Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY);
		long id = TestHost.contact("Carol King", "555-777-8888");

		ContactLookup lookup = ContactLookup.getInstance();
		// With the SIM country set to US, a number without a country code gets +1, while "+49 30
		// 123" keeps its own code and loses its spaces.
		shadowOf((TelephonyManager) lookup.context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("US");
		assertEquals("+15557778888", lookup.normalizePhoneNumber("555 777 8888"));
		assertEquals("+4930123", lookup.normalizePhoneNumber("+49 30 123"));
		Contact carol = lookup.lookupByNumber("555 777 8888");
		assertEquals(id, carol.id);
		assertEquals("Carol King", carol.title);
		// The second lookup in full international form returns the same cached Contact object.
		assertSame(carol, lookup.lookupByNumber("+15557778888"));
		assertFalse(lookup.lookupByNumber("+15559990000").isSaved());
		// The match key takes the digits in reverse and keeps ten: 15557778888 reversed is
		// 88887775551, cut to 8888777555.
		assertEquals("8888777555", ContactLookup.toMatchKey("+1 555-777-8888"));
	}
}
