/*
 * Resolves phone numbers and contact ids into Contact objects through the Android contacts
 * provider, and builds the bitmaps shown for them. Each number passes through normalizePhoneNumber
 * before lookup and caching, so cache keys and stored addresses share one form. lookupByNumber
 * checks the ContactCache first, queries the provider through queryContact on a miss, and stores
 * the result. The singleton holds the application context, a LetterTileProvider for letter avatars
 * and the cache, whose constructor loads the calling-code table that normalizePhoneNumber reads.
 * Photo helpers load the provider photo or fall back to an initials tile, then shape it through
 * applyPictureType according to a preference.
 */
package com.valnelin.sms.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import android.support.v4.util.LruCache;

import app.common.FileUtils;

import com.valnelin.ThemeAttrs;
import com.valnelin.sms.CrashReporter;
import com.valnelin.sms.R;
import com.valnelin.sms.SmartSMSApplication;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.sms.util.MessageUtils;
import com.valnelin.utils.BitmapLoader;
import com.valnelin.utils.ByteArrayDecoder;
import com.valnelin.utils.DatabaseHelper;
import com.valnelin.utils.LetterTileProvider;
import com.valnelin.utils.PlatformCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ContactLookup implements MessageSchema
{
    private static ContactLookup instance;

    /**
     * Built on the first call from the application object and reused afterwards, so the cache and
     * country-code table are shared by all callers.
     */
    public static ContactLookup getInstance()
    {
        if (instance == null)
            instance = new ContactLookup(SmartSMSApplication.getInstance());
        return instance;
    }
    /**
     * @return the first ten digits of the stripped, reversed number, or the address itself
     */
    public static String toMatchKey(String address)
    {
        // Example: "5551234567" reverses to "7654321555", which is already ten characters and is
        // returned whole; a twelve-digit "445551234567" reverses to "765432155544" and is cut to
        // "7654321555". This way numbers that differ only in a leading country code match. An
        // address with no dialable digits gives an empty key, and the raw address is returned
        // instead.
        String key = PhoneNumberUtils.getStrippedReversed(address);
        if (!TextUtils.isEmpty(key))
            return key.substring(0, Math.min(10, key.length()));
        return address;
    }
    public static final Uri PHONE_LOOKUP_URI = ContactsContract.PhoneLookup.CONTENT_FILTER_URI;
    public static final Uri CONTACTS_URI = ContactsContract.Contacts.CONTENT_URI;
    public static final Uri PHONE_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    public static final String[] CONTACT_PROJECTION = {
        "_id",
        "display_name"
    };
    public static final String[] DATA_PROJECTION = {
        "data1"
    };
    /**
     * Application context, kept so the singleton does not hold on to an activity.
     */
    final Context context;
    final LetterTileProvider avatars;
    final ContentResolver resolver;
    /**
     * Created in the constructor after context is set, because loading the country codes reads
     * resources through that context.
     */
    public final ContactCache cache;

    private ContactLookup(Context context)
    {
        this.context = context.getApplicationContext();
        this.avatars = new LetterTileProvider(context);
        this.resolver = context.getContentResolver();
        this.cache = new ContactCache();
    }
    /**
     * @return contact data
     */
    public Contact lookupByNumber(String address)
    {
        // The address is normalized before the cache lookup so that "555 123 4567" and
        // "5551234567" hit the same entry that addToCache wrote.
        address = normalizePhoneNumber(address);
        Contact i = cache.byNumber.get(address);
        if (i == null)
        {
            // Unknown numbers get a bare Contact that is cached as well, so later lookups of
            // that number skip the provider. The null check below always passes.
            i = queryContact(address, "contact_id = ?");
            if (i == null)
                i = new Contact(address);
            if (i != null)
                cache.addToCache(i);
        }
        return i;
    }

    private Contact queryContact(String address, String selection)
    {
        Contact ci = null;
        Cursor cs = null;
        // The address is URI-encoded so that characters such as '+' or '#' survive as part of the
        // path segment.
        Uri lookupFilter = Uri.withAppendedPath(PHONE_LOOKUP_URI, Uri.encode(address));
        try
        {
            cs = resolver.query(lookupFilter, CONTACT_PROJECTION, null, null, null);
            // A missing provider yields a bare Contact instead of null, so callers still get
            // the address.
            if (cs == null)
            {
                CrashReporter.log("Uri " + PHONE_LOOKUP_URI + " has not been found on device when looking for " + address);
                return new Contact(address);
            }
            // Only the first matching contact is used; when the lookup returns no rows, ci stays
            // null and the caller decides the fallback.
            if (cs.moveToNext())
            {
                long id = cs.getLong(0);
                String name = cs.getString(1);
                ci = new Contact(id);
                ci.title = name;
                ci.addAddress(address);
                // Gathers every phone number stored for the matched contact, normalized, so the
                // cache later maps each of them to this Contact. The address that was looked up is
                // added first, unnormalized by this method.
                Cursor ps = resolver.query(PHONE_URI, DATA_PROJECTION,
                    selection, DatabaseHelper.toStringArray(Long.valueOf(ci.id)), null);
                if (ps != null)
                {
                    try
                    {
                        while (ps.moveToNext())
                            ci.addAddress(normalizePhoneNumber(ps.getString(0)));
                    }
                    finally
                    {
                        ps.close();
                    }
                }
            }
            // Null here means the provider answered but knew no contact for the number.
            return ci;
        }
        catch (Exception ex)
        {
            // Any provider failure falls back to a bare Contact, as the null-cursor case
            // does.
            CrashReporter.log("Uri " + PHONE_LOOKUP_URI + " has not been found on device when looking for " + address);
            return new Contact(address);
        }
        finally
        {
            if (cs != null)
                cs.close();
        }
    }

    /**
     * Resolves the contact through its first phone number. Returns null when the contact has no
     * number, and a bare Contact when the provider is missing.
     */
    protected Contact queryContactById(long i)
    {
        Cursor first = null;
        try
        {
            String id = String.valueOf(i);
            Uri comm = PHONE_URI;
            // Reads the phone data rows of this contact id; only the first row's number is used
            // below.
            first = resolver.query(comm, DATA_PROJECTION, "contact_id = ?", DatabaseHelper.toStringArray(Long.valueOf(i)), null);
            if (first == null)
            {
                CrashReporter.log("Uri " + comm + " has not been found on device when looking for " + id);
                return new Contact(i);
            }
            if (first.moveToNext())
            {
                String address = first.getString(0);
                // Goes back through the phone-number lookup, so the returned Contact also carries
                // the contact's name and the full list of its numbers.
                Contact ci = queryContact(address, "contact_id = ?");
                if (ci != null)
                    return ci;
            }
            // Reached when the contact has no phone rows, or when queryContact finds no contact
            // for the first number.
            return null;
        }
        finally
        {
            if (first != null)
                first.close();
        }
    }

    public static Bitmap getContactPhoto(Context context, Contact info)
    {
        Resources res = context.getResources();
        // The dimension resource is in pixels, truncated to an int and used as both width and
        // height.
        int pictureSize = (int) res.getDimension(R.dimen.contact_picture_size);
        return getContactPhotoSized(context, info, pictureSize);
    }
    public static Bitmap getContactPhotoSized(Context context, Contact info, int pictureSize)
    {
        Bitmap b = null;
        // Unsaved contacts have no provider entry, so they go straight to the initials tile.
        if (info.isSaved())
        {
            try
            {
                Uri contactUri = ContentUris.withAppendedId(CONTACTS_URI, info.id);
                ContentResolver provider = context.getContentResolver();
                // The stream is read fully into memory before decoding so that the loader can
                // decode from a byte array at the requested square size.
                InputStream in = PlatformCompat.getInstance().openInputStream(provider, contactUri);
                if (in != null)
                {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    FileUtils.copyStream(in, out);
                    BitmapLoader bl = new BitmapLoader().resize(pictureSize, pictureSize);
                    byte[] loaded = out.toByteArray();
                    bl.decoder = new ByteArrayDecoder(loaded);
                    b = bl.load();
                    b = applyPictureType(b);
                    in.close();
                }
            }
            catch (Exception ex)
            {
                // Any failure while reading or decoding is logged and leads to the initials
                // fallback below instead of an exception for the caller.
                Log.e("PhoneBook", ex.getMessage(), ex);
                b = null;
            }
        }
        // Also covers a saved contact with no photo, where the input stream is null.
        if (b == null)
            b = createInitialsBitmap(info);
        return b;
    }

    public static Bitmap createInitialsBitmap(Contact info)
    {
        String trimmedname = info.title.trim();
        int l = trimmedname.length();
        int i = trimmedname.indexOf(' ');
        String s = null;
        // Takes the first letter and the letter right after the first space: "Ann Lee" gives "AL",
        // while "Cher" gives "C". A title ending in a space cannot occur here because it was
        // trimmed, and an empty title gives an empty string.
        if (i > 0)
            s = trimmedname.substring(0, 1) + trimmedname.substring(i + 1, Math.min(i + 2, l));
        else
            s = trimmedname.substring(0, Math.min(1, l));
        ContactLookup cl = ContactLookup.getInstance();
        // The tile is drawn at the provider's own tile size, not at the size passed to
        // getContactPhotoSized.
        Bitmap b = cl.avatars.createTile(s, info.title, cl.avatars.tileSize, cl.avatars.tileSize);
        return applyPictureType(b);
    }

    public static Bitmap getDefaultPhoto(Context context)
    {
        Resources res = context.getResources();
        // The default person icon comes from the current theme attribute, so it follows the active
        // theme.
        int defPhotoId = ThemeAttrs.getAttrResourceId(context, R.attr.ic_social_person);
        return loadResourceBitmap(res, defPhotoId);
    }

    public static Bitmap loadResourceBitmap(Resources res, int resId)
    {
        BitmapLoader bl = new BitmapLoader().fromResource(res, resId);
        Bitmap b = bl.load();
        return applyPictureType(b);
    }

    /**
     * Two LRU caches of 200 entries each, one keyed by normalized number and one by contact id;
     * both point at the same Contact objects.
     */
    public final class ContactCache
    {
        public final LruCache<String, Contact> byNumber;

        public final LruCache<Long, Contact> byId;
        /**
         * Maps a lowercase element name from the icc XML resource to the text it holds; filled
         * once in the constructor.
         */
        final Map<String, String> countryCodes;

        ContactCache()
        {
            super();
            this.byNumber = new LruCache<String, Contact>(200);
            this.byId = new LruCache<Long, Contact>(200);
            this.countryCodes = new HashMap<String, String>();
            // A failure while parsing leaves the map partly filled or empty; normalizePhoneNumber
            // then leaves numbers without a prefix.
            try
            {
                loadCountryCodes(this.countryCodes);
            }
            catch (Exception ex)
            {
                Log.e("PhoneLookUp", ex.getMessage());
            }
        }

        public final void addToCache(final Contact i)
        {
            // Queues the message store to load extra state for the contact in the background; the
            // contact is placed in the caches at once, without waiting for that task.
            MessageRepository.execute(new MessageRepository.ActionTask(getInstance().context)
            {
                @Override
                public final void runInBackground(Object model)
                {
                    MessageStore store = (MessageStore) model;
                    store.loadContactState(i);
                }
            });
            if (i.isSaved())
                this.byId.put(Long.valueOf(i.id), i);
            // Each address is normalized again before it is used as a key, so keys match those
            // built in lookupByNumber.
            for (String addr : i.getAddresses())
            {
                addr = normalizePhoneNumber(addr);
                this.byNumber.put(addr, i);
            }
        }

        /**
         * Queries the provider on each call; neither cache is read or written here.
         */
        public final Contact findById(long id)
        {
            return queryContactById(id);
        }
    }

    // Ten-digit numbers without '+' get the SIM country's calling code prefixed
    public String normalizePhoneNumber(String address)
    {
        // A null address becomes an empty string, so callers and cache keys never see null.
        if (address == null)
            address = "";
        else
            address = MessageUtils.WHITESPACE_PATTERN.matcher(address).replaceAll("");
        // Example: "555 123 4567" loses its spaces, becomes "5551234567" (ten characters, no '+'),
        // and if the SIM country maps to "1" in the table the result is "+15551234567". With no
        // entry for the country, the number is returned unchanged.
        if (address.length() == 10 && address.charAt(0) != '+')
        {
            try
            {
                // Only checks that the ten characters are digits; a NumberFormatException skips
                // the prefix and keeps the whitespace-free address.
                Long.parseLong(address);
                TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String cc = mgr.getSimCountryIso();
                StringBuilder sb = new StringBuilder();
                // The SIM country code is lowercased to match the lowercased element names stored
                // by loadCountryCodes.
                if (cache.countryCodes.containsKey(cc = cc.toLowerCase(Locale.ENGLISH)))
                    sb.append('+').append(cache.countryCodes.get(cc));
                sb.append(address);
                address = sb.toString();
            }
            catch (NumberFormatException nan)
            {
            }
        }
        return address;
    }

    /**
     * Walks the XML events once: each start tag sets the current key and the text that follows is
     * stored under it, so a later text event under the same tag replaces the earlier one.
     */
    final void loadCountryCodes(Map<String, String> countryCodes) throws IOException, XmlPullParserException
    {
        XmlResourceParser xml = context.getResources().getXml(R.xml.icc);
        int event = xml.getEventType();
        String tag = null;
        while (event != XmlPullParser.END_DOCUMENT)
        {
            switch (event)
            {
                case XmlPullParser.START_TAG:
                    tag = xml.getName().toLowerCase(Locale.ENGLISH);
                    break;

                case XmlPullParser.TEXT:
                    String icc = xml.getText();
                    countryCodes.put(tag, icc);
                    break;
            }

            event = xml.next();
        }
        // The parser is closed only after a complete walk; an exception from next() leaves this
        // line unreached.
        xml.close();
    }

    /**
     * Preference value 1 rounds the corners, 2 crops to a circle, and any other value returns the
     * bitmap unchanged. When a new bitmap is produced, the input is recycled, so callers must use
     * only the returned bitmap.
     */
    private static Bitmap applyPictureType(Bitmap b)
    {
        if (b != null)
        {
            int pictureType = AppPreferences.getInstance().getIntPreference("pictureBitmapType");
            Bitmap t = null;
            switch (pictureType)
            {
                case 1:
                    t = BitmapLoader.roundCorners(b);
                    // The input is recycled only when the transform returned a different object,
                    // so a bitmap returned as is stays usable.
                    if (t != b) {
                        b.recycle();
                    }
                    b = t;
                    break;
                case 2:
                    t = BitmapLoader.cropToCircle(b);
                    if (t != b) {
                        b.recycle();
                    }
                    b = t;
                    break;
            }
        }
        return b;
    }
}
