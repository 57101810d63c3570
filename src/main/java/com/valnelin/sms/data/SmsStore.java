/*
 * Reads and writes the device's SMS and MMS content providers through one ContentResolver taken
 * from the given Context. Column names, URIs and message type codes come from the Telephony
 * constants on KitKat and later, or from matching literal strings before it. The two cursor
 * mappers turn query rows into SmsItem and MmsMessage objects, so their column indices must follow
 * smsProjection and mmsProjection. SMS rows are found for deletion and update by content and a
 * one-day date window, not by row id. Each write method catches provider failures instead of
 * throwing them.
 */
package com.valnelin.sms.data;

import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.util.Log;

import com.valnelin.list.CursorList;
import com.valnelin.sms.util.MessageUtils;
import com.valnelin.utils.DatabaseHelper;
import com.valnelin.utils.PlatformCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.KITKAT)
public final class SmsStore {

    /**
     * Builds an SmsItem from one row. Indices 0 to 6 follow smsProjection (id, address, body,
     * date, type, read, locked), so a query with another projection would misread the columns.
     * seen is not queried and is set to true.
     */
    public static final class SmsCursorMapper extends CursorList<SmsItem> {

        @Override
        protected final SmsItem readItem(Cursor cursor) {
            SmsItem smsItem = new SmsItem();
            smsItem.rowId = cursor.getLong(0);
            smsItem.address = cursor.getString(1);
            smsItem.setBody(cursor.getString(2));
            smsItem.date = cursor.getLong(3);
            smsItem.type = cursor.getInt(4);
            // read and locked are true only for the value 1; any other value gives false.
            smsItem.read = cursor.getInt(5) == 1;
            smsItem.seen = true;
            smsItem.locked = cursor.getInt(6) == 1;
            return smsItem;
        }

        public SmsCursorMapper(Cursor cursor) {
            super(cursor);
        }
    }

    /**
     * Not static, because buildMms queries the enclosing store's resolver for each row's
     * addresses. Indices follow mmsProjection, with msg_box read into type.
     */
    public final class MmsCursorMapper extends CursorList<MmsMessage> {

        @Override
        protected final MmsMessage readItem(Cursor cursor) {
            return buildMms(cursor);
        }

        public MmsCursorMapper(Cursor cursor) {
            super(cursor);
        }

        private MmsMessage buildMms(Cursor cursor) {
            MmsMessage message = new MmsMessage();
            message.rowId = cursor.getLong(0);
            // Multiplied by 1000 so MMS dates, stored in seconds, share the millisecond unit of
            // SMS dates.
            message.date = cursor.getLong(1) * 1000;
            message.read = cursor.getInt(2) == 1;
            message.size = cursor.getLong(3);
            message.seen = true;
            message.type = cursor.getInt(4);
            message.locked = cursor.getInt(5) == 1;

            // try to resolve address: the first numeric one, else the first non-null one
            String addrUri = MessageFormat.format("content://mms/{0}/addr", Long.toString(message.rowId));

            String address = null;

            Cursor addrCursor = resolver.query(Uri.parse(addrUri), new String[]{addressColumn}, null, null, null);
            if (addrCursor != null) {
                try {
                    String fallbackAddress = null;
                    while (addrCursor.moveToNext()) {
                        String value = addrCursor.getString(0);
                        if (value != null) {
                            try {
                                // A value counts as numeric when Long.parseLong accepts it after
                                // the DASH_PLUS_PATTERN matches are removed. An empty result or a
                                // digit string too long for a long fails here.
                                String normalized = MessageUtils.DASH_PLUS_PATTERN.matcher(value).replaceAll("");
                                Long.parseLong(normalized);
                                address = value;
                                break;
                            } catch (NumberFormatException ne) {
                                // Only the first non-numeric value is kept. With rows abc, xyz,
                                // 5550100 the numeric third wins; with just abc, xyz the result is
                                // abc.
                                if (fallbackAddress == null) {
                                    fallbackAddress = value;
                                }
                            }
                        }
                    }
                    if (address == null) {
                        address = fallbackAddress;
                    }
                } finally {
                    addrCursor.close();
                }
            }
            // Stays null when the query gives no cursor, no rows or only null values.
            message.address = address;
            return message;
        }

    }

    /**
     * One displayable MMS part built by getMmsParts. partType is text or image: text parts carry
     * text, and image parts carry a content uri plus the content-location value as name.
     */
    public static final class MessagePart {
        public Uri uri;
        String partType;
        public String name;
        public String text;
    }

    public static final Uri smsUri = PlatformCompat.atLeastKitKat ? Telephony.Sms.CONTENT_URI : Uri.parse("content://sms");
    public static final Uri mmsUri = PlatformCompat.atLeastKitKat ? Telephony.Mms.CONTENT_URI : Uri.parse("content://mms");
    /**
     * Part rows live under the MMS authority at the part path; a single part is addressed by
     * appending its _id.
     */
    public static final Uri mmsPartUri = Uri.withAppendedPath(mmsUri, "part");

    public static final String threadIdColumn = PlatformCompat.atLeastKitKat ? Telephony.Sms.THREAD_ID : "thread_id";
    public static final String addressColumn = PlatformCompat.atLeastKitKat ? Telephony.Sms.ADDRESS : "address";
    public static final String bodyColumn = PlatformCompat.atLeastKitKat ? Telephony.Sms.BODY : "body";
    public static final String dateColumn = PlatformCompat.atLeastKitKat ? Telephony.Sms.DATE : "date";
    public static final String readColumn = PlatformCompat.atLeastKitKat ? Telephony.Sms.READ : "read";
    public static final String typeColumn = PlatformCompat.atLeastKitKat ? Telephony.Sms.TYPE : "type";
    public static final String lockedColumn = PlatformCompat.atLeastKitKat ? Telephony.Sms.LOCKED : "locked";
    public static final String seenColumn = PlatformCompat.atLeastKitKat ? Telephony.Sms.SEEN : "seen";

    private static final String sizeColumn = PlatformCompat.atLeastKitKat ? Telephony.Mms.MESSAGE_SIZE : "m_size";
    private static final String midColumn = PlatformCompat.atLeastKitKat ? Telephony.Mms.Part.MSG_ID : "mid";
    private static final String contentTypeColumn = PlatformCompat.atLeastKitKat ? Telephony.Mms.Part.CONTENT_TYPE : "ct";
    private static final String dataColumn = PlatformCompat.atLeastKitKat ? Telephony.Mms.Part._DATA : "_data";
    private static final String textColumn = PlatformCompat.atLeastKitKat ? Telephony.Mms.Part.TEXT : "text";
    public static final String msgBoxColumn = PlatformCompat.atLeastKitKat ? Telephony.Mms.MESSAGE_BOX : "msg_box";
    private static final String contentLocationColumn = PlatformCompat.atLeastKitKat ? Telephony.Mms.Part.CONTENT_LOCATION : "cl";
    private static final String contentDispositionColumn = PlatformCompat.atLeastKitKat ? Telephony.Mms.Part.CONTENT_DISPOSITION : "cd";

    // message type constants
    public static final int TYPE_INBOX = PlatformCompat.atLeastKitKat ? Telephony.Sms.MESSAGE_TYPE_INBOX : 1;
    public static final int TYPE_SENT = PlatformCompat.atLeastKitKat ? Telephony.Sms.MESSAGE_TYPE_SENT : 2;
    static final int TYPE_DRAFT = PlatformCompat.atLeastKitKat ? Telephony.Sms.MESSAGE_TYPE_DRAFT : 3;
    static final int TYPE_OUTBOX = PlatformCompat.atLeastKitKat ? Telephony.Sms.MESSAGE_TYPE_OUTBOX : 4;
    static final int TYPE_FAILED = PlatformCompat.atLeastKitKat ? Telephony.Sms.MESSAGE_TYPE_FAILED : 5;

    /**
     * SmsCursorMapper reads by these positions, so adding or reordering entries must be matched
     * there.
     */
    public static final String[] smsProjection = {
            "_id",
            addressColumn,
            bodyColumn,
            dateColumn,
            typeColumn,
            readColumn,
            lockedColumn
    };

    /**
     * MmsCursorMapper reads by these positions; msg_box sits at index 4 and is read as the message
     * type.
     */
    public static final String[] mmsProjection = {
            "_id",
            dateColumn,
            readColumn,
            sizeColumn,
            msgBoxColumn,
            lockedColumn
    };

    public final ContentResolver resolver;

    public SmsStore(Context context) {
        this.resolver = context.getContentResolver();
    }

    /**
     * Deletes every SMS whose body, address and type equal the item's and whose date lies strictly
     * within one day (86400000 ms) either side of item.date. For date 1000000000000 the window is
     * 999913600000 to 1000086400000, both ends excluded. Returns true when at least one row went.
     * A provider RuntimeException leaves rows at 0 and returns false.
     */
    public final boolean deleteMatching(SmsItem item) {
        String selection = new StringBuilder(bodyColumn)
                .append("=? AND ").append(addressColumn).append("=? AND ")
                .append(typeColumn).append("=? AND ").append("(").append(dateColumn).append(">? AND ").append(dateColumn).append("<?")
                .append(")").toString();

        int rows = 0;
        try {
            rows = resolver.delete(smsUri, selection, DatabaseHelper.toStringArray(item.body, item.address, item.type, item.date - 86400000L, item.date + 86400000L));
        } catch (RuntimeException ignore) {}
        return rows > 0;
    }

    /**
     * For each address in turn, deletes its SMS rows older than date that are not locked. The args
     * array is reused, with slot 0 overwritten per address. The catch sits outside the loop, so a
     * failure on one address skips all later ones. An empty address list deletes nothing.
     */
    public final void deleteUnlockedBefore(long date, String... addresses) {
        String selection = new StringBuilder()
                .append(addressColumn).append("=? AND ").append(dateColumn).append("<? AND ").append(lockedColumn).append("=0")
                .toString();

        String[] args = {
                null,
                Long.toString(date)
        };

        try {
            for (String addr : addresses) {
                args[0] = addr;
                resolver.delete(smsUri, selection, args);
            }
        } catch (RuntimeException ignore) {}
    }

    /**
     * Uses the same matching rule as deleteMatching and writes the item's date, read, seen and
     * locked values onto the matched rows, so the stored date becomes item.date. Returns true only
     * when exactly one row changed. Zero rows or a provider RuntimeException gives false. When
     * several rows match, they are all updated but the result is still false.
     */
    public final boolean updateMatching(SmsItem item) {
        String selection = new StringBuilder(bodyColumn)
                .append("=? AND ").append(addressColumn).append("=? AND ")
                .append(typeColumn).append("=? AND ").append("(").append(dateColumn).append(">? AND ").append(dateColumn).append("<?")
                .append(")").toString();

        ContentValues values = new ContentValues();
        values.put(dateColumn, item.date);
        values.put(readColumn, item.read ? 1 : 0);
        values.put(seenColumn, item.seen ? 1 : 0);
        values.put(lockedColumn, item.locked ? 1 : 0);

        try {
            return resolver.update(smsUri, values, selection, DatabaseHelper.toStringArray(item.body, item.address, item.type, item.date - 86400000L, item.date + 86400000L)) == 1;
        } catch (RuntimeException ignore) {}

        return false;
    }

    /**
     * Queues one insert per item and applies them as one batch on the SMS authority. Any exception
     * from the batch is logged and not rethrown, so callers get no sign of failure.
     */
    public final void insertAll(SmsItem... items) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>(items.length);
        for (SmsItem item : items) {
            ContentValues values = new ContentValues();
            values.put(addressColumn, item.address);
            values.put(bodyColumn, item.body);
            values.put(dateColumn, item.date);
            values.put(typeColumn, item.type);
            values.put(readColumn, item.read ? 1 : 0);
            values.put(seenColumn, item.seen ? 1 : 0);
            values.put(lockedColumn, item.locked ? 1 : 0);

            operations.add(
                    ContentProviderOperation.newInsert(smsUri).withValues(values).build());
        }

        try {
            resolver.applyBatch(smsUri.getAuthority(), operations);
        } catch (Exception e) {
            Log.e("AndroidContentProvider", e.toString(), e);
        }
    }

    /**
     * Sets read and seen to 1 on unread SMS rows whose address is any of the contact's addresses.
     * For two addresses the clause is read=0 AND (address=? OR address=?), so the placeholder
     * count must equal the number of addresses passed as arguments.
     */
    public final void markReadForAddresses(Conversation thread) {
        ContentValues values = new ContentValues();
        values.put(readColumn, 1);
        values.put(seenColumn, 1);

        StringBuilder where = new StringBuilder().append(readColumn).append("=0");
        for (int i = 0; i < thread.contact.getAddressCount(); i++) {
            where.append(i == 0 ? " AND (" : " OR ").append(addressColumn).append("=?");
        }
        // The group is closed only when the loop opened one.
        if (thread.contact.getAddressCount() > 0) where.append(")");

        try {
            resolver.update(smsUri, values, where.toString(), thread.contact.getAddresses().toTypedArray(String.class));
        } catch (RuntimeException ignore) {}
    }

    /**
     * Asks the provider for a row count. A null cursor, no result row, or a count of 0 all give
     * false.
     */
    public final boolean hasMessages() {
        Cursor cursor = resolver.query(smsUri, new String[]{"COUNT (*)"}, null, null, null);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.moveToNext() && cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Builds a text dump for inspection: the uri, row count and column count, then one name=value
     * line per column of the first row. Any exception from the query or the reads is appended to
     * the text instead of thrown.
     */
    public final String describeUri(Uri uri) {
        StringBuilder b = new StringBuilder();
        try {
            Cursor c2 = resolver.query(uri, null, null, null, null);

            b.append(uri.toString()).append(", count=").append(c2.getCount());
            b.append(", columns=").append(c2.getColumnCount());

            if (c2.moveToFirst()) {
                for (int i = 0; i < c2.getColumnCount(); i++) {
                    b.append("\n").
                            append(c2.getColumnName(i)).append("=").append(c2.getString(i));
                }
            }

            c2.close();
        } catch (Exception e) {
            b.append("\n").append(e.toString());
        }
        return b.toString();
    }

    /**
     * Lists the displayable parts of MMS id in provider order: plain-text parts and images of five
     * listed types. Every other content type is skipped. Only rows with this message id and a seq
     * of 0 or more are queried, and a null cursor returns an empty list.
     */
    public final List<MessagePart> getMmsParts(long id) {
        final String[] projection = {
                "_id",
                contentTypeColumn,
                dataColumn,
                textColumn,
                contentLocationColumn,
                contentDispositionColumn
        };

        final Cursor cursor = resolver.query(mmsPartUri, projection,
                midColumn + " = ? AND seq >= 0",
                DatabaseHelper.toStringArray(id), null);

        List<MessagePart> parts = new ArrayList<>();

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String _id = cursor.getString(0);
                    String contentType = cursor.getString(1);
                    if ("text/plain".equals(contentType)) {
                        MessagePart part = new MessagePart();
                        part.partType = "text";
                        // Text held in a file (a non-null _data value) is streamed through
                        // readTextPart; otherwise the text column holds it inline.
                        if (cursor.getString(2) != null) {
                            part.text = readTextPart(_id);
                        } else {
                            part.text = cursor.getString(3);
                        }
                        parts.add(part);
                    } else {
                        boolean isImage = "image/jpeg".equals(contentType)
                                || "image/bmp".equals(contentType)
                                || "image/gif".equals(contentType)
                                || "image/jpg".equals(contentType)
                                || "image/png".equals(contentType);
                        if (isImage) {
                            MessagePart part = new MessagePart();
                            part.partType = "image";
                            // The image is not loaded here; the uri points at this part's row so
                            // its data can be opened through the resolver.
                            part.uri = mmsPartUri.buildUpon().appendPath(_id).build();
                            part.name = cursor.getString(4);
                            parts.add(part);
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return parts;
    }

    /**
     * Reads a part's data stream as UTF-8 and joins its lines with newlines, so a trailing line
     * ending is lost: stored text a\nb\n comes back as a\nb. A null stream gives an empty string,
     * and an IOException returns what was read so far.
     */
    private String readTextPart(String id) {
        StringBuilder b = new StringBuilder();
        InputStream stream = null;
        try {
            Uri partUri = mmsPartUri.buildUpon().appendPath(id).build();
            stream = resolver.openInputStream(partUri);
            if (stream != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                String line;
                String separator = "";
                // readLine strips line endings, so a newline is put back between lines.
                while ((line = reader.readLine()) != null) {
                    b.append(separator).append(line);
                    separator = "\n";
                }
            }
        } catch (IOException e) {
            // return whatever was read so far
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ie) { /* ignore */ }
            }
        }
        return b.toString();
    }
}
