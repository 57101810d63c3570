/*
 * Backs up SMS messages to XML files in the backups directory and restores them, and saves or
 * reloads the app preferences as settings.xml in the configs directory. The activity lets the user
 * pick backup or restore mode, a backup file and some check boxes. The action button either starts
 * an ExportTask, which writes the message table into one new XML file, or passes the chosen file
 * to ParseBackupTask. ParseBackupTask groups the parsed messages by address into BackupData and
 * shows a checklist of conversations. ImportTask writes conversation backups into the message
 * store inside one database transaction. The backup file list is filled only after the storage
 * permission result arrives, and ExportTask reads that list and the check boxes when it is
 * constructed.
 */
package com.valnelin.sms.activity.core;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.LongSparseArray;
import android.support.v4.util.LruCache;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.lazy.MutableList;
import app.lazy.SortedSeq;
import app.lazy.Seq;
import app.lazy.Seqs;
import app.common.FileUtils;
import app.common.TextAppender;
import app.common.CharBufferText;
import app.xml.XmlDocument;
import app.xml.XmlNode;

import com.valnelin.SqlPreferenceManager;
import com.valnelin.app.StyledDialogBuilder;
import com.valnelin.app.ListDialogContent;
import com.valnelin.io.XmlFiles;
import com.valnelin.sms.R;
import com.valnelin.sms.activity.ActivityLauncher;
import com.valnelin.sms.data.Contact;
import com.valnelin.sms.data.Conversation;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.MessageSchema;
import com.valnelin.sms.data.MessageStore;
import com.valnelin.sms.data.ContactLookup;
import com.valnelin.sms.data.SmsItem;
import com.valnelin.sms.fonts.StorageDirs;
import com.valnelin.sms.service.AndroidUpdaterService;
import com.valnelin.sms.util.ContactPhotoLoader;
import com.valnelin.sms.util.MessageUtils;
import com.valnelin.thread.AsyncExecutorTask;
import com.valnelin.list.BaseListAdapter;
import com.valnelin.list.SparseViewHolder;
import com.valnelin.list.SortedFilteredAdapter;
import com.valnelin.list.StyledListAdapter;
import com.valnelin.utils.DatabaseHelper;
import com.valnelin.utils.PlatformCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class BackupRestoreActivity extends ThemedBaseActivity implements MessageSchema {

    /**
     * Starts true only when atLeastMarshmallow is false. Otherwise the action button and the
     * options menu stay unavailable until onRequestPermissionsResult reports a grant.
     */
    boolean hasStorage = !PlatformCompat.atLeastMarshmallow;

    final File backupDir = StorageDirs.getBackupsDir();

    final File settingsDir = StorageDirs.getConfigsDir();

    /**
     * Parsed contents of one backup file. Conversations are keyed by address in the order each
     * address first appears in the file, because LinkedHashMap keeps insertion order.
     */
    static final class BackupData {

        static final class ConversationBackup {

            final Collection<SmsItem> messages = new LinkedList<>();

            /**
             * parseXml overwrites this for every message of the address, so the folder of the last
             * parsed message wins. ExportTask writes the conversation's folder on every message,
             * so all of a conversation's messages normally agree.
             */
            int folder;
        }

        final Map<String, ConversationBackup> conversations = new LinkedHashMap<>();
    }

    /**
     * Backup file names, newest first. The field is null until the storage permission is granted,
     * and the delete-button visibility check relies on that. ExportTask keeps a reference to this
     * same list, inserts new names at the front and trims the end.
     */
    MutableList<String> backupFiles;

    Button actionButton;

    Spinner fileSpinner;

    /**
     * Backup-only options. ExportTask copies their state in its constructor, and the mode listener
     * disables both in restore mode.
     */
    CheckBox keepLastBox, privateBox;

    RadioGroup modeGroup;

    /**
     * Read once in onCreate and copied into each ImportTask, which uses it to decide whether to
     * run a full sync after restoring.
     */
    boolean updaterRunning;

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.backup_tite_backup_sms);
        updaterRunning = AndroidUpdaterService.isUpdaterEnabled(this);

        setContentView(R.layout.activity_backup);
        // Stays RESULT_CANCELED unless ImportTask.onUpdate runs while the activity is still
        // attached and sets RESULT_OK.
        setResult(Activity.RESULT_CANCELED);

        fileSpinner = (Spinner) findViewById(R.id.spinner);
        actionButton = (Button) findViewById(R.id.button);
        actionButton.setEnabled(hasStorage);

        final CheckBox appendBox = (CheckBox) findViewById(R.id.append);
        final Checkable backupRadio = (Checkable) findViewById(R.id.radioButtonBackup);
        final ImageButton deleteButton = (ImageButton) findViewById(R.id.delete);
        keepLastBox = (CheckBox) findViewById(R.id.keepLast);
        privateBox = (CheckBox) findViewById(R.id.privatebox);
        // Unchecking never prompts. If the unlock screen does not return RESULT_OK,
        // onActivityResult unchecks the box again.
        privateBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // Including private messages requires unlocking the private box
                if (isChecked && settings.secondaryLockEnabled && settings.getPreferences("Preferences")
                        .contains("encryptedPrivatePassword")) {
                    ActivityLauncher.requestPrivateUnlock(BackupRestoreActivity.this);
                }
            }
        });
        // The restore-only controls start disabled or hidden. The radio group listener enables
        // them once the restore button is checked.
        fileSpinner.setEnabled(false);
        appendBox.setEnabled(false);
        deleteButton.setVisibility(View.INVISIBLE);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {

                // Cancels whatever task taskHelper still tracks before a new backup or restore is
                // started through it.
                if (taskHelper.task != null) {
                    taskHelper.task.cancel();
                }
                if (backupRadio.isChecked()) {
                    final File backupDir = BackupRestoreActivity.this.backupDir;
                    final Calendar now = Calendar.getInstance();
                    final Locale locale = Locale.getDefault();
                    // The name is the local time down to the minute, with the fields running from
                    // year to minute, plus .xml. Lexical order of the names therefore follows time
                    // order, and ten such names fit the keep-last check in ExportTask.onUpdate.
                    final String backupName = new SimpleDateFormat("yyyyMMdd-HHmm", locale).format(now.getTime()) + ".xml";
                    final File backupFile = new File(backupDir, backupName);
                    final ExportTask task = new ExportTask(BackupRestoreActivity.this, backupFile);
                    taskHelper.execute(task);
                }
                else {
                    // When no backups exist, the spinner's only entry is the placeholder text from
                    // createBaseList. The exists() check below then skips a name that has no
                    // matching file.
                    final String selectedFile = (String) fileSpinner.getSelectedItem();
                    final boolean clear = !appendBox.isChecked();
                    final File fileToRead = new File(backupDir, selectedFile);
                    if (fileToRead.exists()) {
                        // Replacing the current messages asks for confirmation through
                        // RestoreFileCallback first. Appending parses the file directly with
                        // clearFirst false.
                        if (clear) {
                            StyledDialogBuilder.questionDialog(BackupRestoreActivity.this)
                                    .setMessageRes(R.string.backup_ask_restore)
                                    .setPositiveListener(new RestoreFileCallback(BackupRestoreActivity.this, fileToRead))
                                    .show2();
                        }
                        else {
                            readBackup(fileToRead, false);
                        }
                    }
                }
            }
        });

        modeGroup = (RadioGroup) findViewById(R.id.radioGroup);
        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
                final boolean isRestore = group.getCheckedRadioButtonId() == R.id.radioButtonRestore;
                fileSpinner.setEnabled(isRestore);
                appendBox.setEnabled(isRestore);
                // The delete button appears only in restore mode and only when at least one backup
                // is listed (none is before the storage permission is granted).
                deleteButton.setVisibility(isRestore && backupFiles != null && backupFiles.hasIndex(0) ? View.VISIBLE : View.INVISIBLE);
                // These two options affect only export, so they are turned off in restore mode.
                keepLastBox.setEnabled(!isRestore);
                privateBox.setEnabled(!isRestore);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                StyledDialogBuilder.questionDialog(BackupRestoreActivity.this)
                        .setMessageRes(R.string.backup_ask_delete)
                        .setPositiveListener(new DeleteBackupClickListener(BackupRestoreActivity.this, deleteButton))
                        .show2();
            }
        });

        // The 10 shown in the label matches the hasIndex(10) check in ExportTask.onUpdate, which
        // keeps the list at ten files.
        keepLastBox.setText(getString(R.string.backup_keep_last, 10));

        // Request code 2 is matched in onRequestPermissionsResult, which is where the backup file
        // list is built.
        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 2);
    }

    @Override public final void onRequestPermissionsResult(final int requestCode,
                                                           final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 2:
                // An empty grantResults array, as for an interrupted request, counts as denied.
                hasStorage = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                actionButton.setEnabled(hasStorage);
                // Rebuilds the options menu, because onCreateOptionsMenu inflates it only while
                // hasStorage is true.
                supportInvalidateOptionsMenu();
                if (hasStorage) {
                    final FilenameFilter filter = BackupFilenameFilter.getInstance();
                    final File backupDir = this.backupDir;
                    String[] fileArray;
                    // A backups path that is a plain file or cannot be read yields no names.
                    // list() can also return null on an I/O error, and that case is replaced by
                    // NO_STRINGS too, so the code below always gets an array.
                    if (!backupDir.isFile() && backupDir.canRead()) {
                        fileArray = filter == null ? backupDir.list() : backupDir.list(filter);
                        if (fileArray == null) {
                            fileArray = FileUtils.NO_STRINGS;
                        }
                    }
                    else {
                        fileArray = null;
                    }
                    // The names are reversed and wrapped in a MutableList, because ExportTask
                    // later inserts into and removes from this same list object.
                    final SortedSeq<String> files = Seqs.of(
                            fileArray == null ? FileUtils.NO_STRINGS : fileArray).reversed();
                    backupFiles = new MutableList<>(files);
                    // Must run after backupFiles is assigned, because createBaseList reads it
                    // without a null check.
                    refreshFileList();
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override protected final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 7:
                // Private box unlock result
                if (resultCode != Activity.RESULT_OK) {
                    // The unlock was not confirmed, so the box is cleared and a later export
                    // leaves out private messages.
                    privateBox.setChecked(false);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Builds a fresh spinner adapter over the current backupFiles on each call.
     * ExportTask.onFinish calls this after it adds a new name, so the spinner shows the change.
     */
    void refreshFileList() {
        final BaseListAdapter<StyledListAdapter.ViewHolder> adapter = new SortedFilteredAdapter() {

            @Override protected final void bindItem(final BaseListAdapter.ItemHolder holder, final Object event, final int layoutPos) {
                final StyledListAdapter.ViewHolder itemHolder = (StyledListAdapter.ViewHolder) holder;
                // Rows show the file name as it is, with no formatting.
                itemHolder.text.setText((CharSequence) getItem(layoutPos));
            }

            @Override public final Seq<String> createBaseList() {
                // An empty list is replaced by one placeholder entry, so the spinner always has a
                // selectable item. getSelectedItem then returns that text, not a file name.
                if (!backupFiles.hasIndex(0)) {
                    // No backup files yet
                    final String suggestedFile = BackupRestoreActivity.this.getString(R.string.backup_nofile);
                    return Seqs.of(new String[]{ suggestedFile });
                }
                return backupFiles;
            }

            // This overload inflates the platform dropdown row layout, used for the open list. The
            // overload that takes a view type inflates the collapsed spinner row.
            @Override protected final BaseListAdapter.ItemHolder createViewHolder(final ViewGroup parent) {
                final int layout = android.R.layout.simple_spinner_dropdown_item;
                final View view = BackupRestoreActivity.this.getLayoutInflater().inflate(layout, parent, false);
                return new StyledListAdapter.ViewHolder(view);
            }

            @Override protected final BaseListAdapter.ItemHolder createViewHolder(final ViewGroup parent, final int viewType) {
                final int layout = android.R.layout.simple_spinner_item;
                final View view = BackupRestoreActivity.this.getLayoutInflater().inflate(layout, parent, false);
                return new StyledListAdapter.ViewHolder(view);
            }
        };

        fileSpinner.setAdapter(adapter.createAdapter());
    }

    /**
     * Restoring writes messages, so it is allowed only while this app is the default SMS app. The
     * check runs on every resume, so the state follows changes made while the activity was paused.
     */
    @Override protected final void onResume() {
        super.onResume();
        final RadioButton radioRestore = (RadioButton) findViewById(R.id.radioButtonRestore);
        final boolean isDefaultApp = MessageUtils.isDefaultSmsApp(this);
        radioRestore.setEnabled(isDefaultApp);
        if (!isDefaultApp) {
            Toast.makeText(this, R.string.backup_cannot_restore, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Matches by suffix only and is case-sensitive. For example, "a.xml" matches but "a.XML" does
     * not.
     */
    static boolean isBackupFile(final String filename) {
        return filename.endsWith(".xml");
    }

    /**
     * clearFirst is stored in the task as its restore field.
     */
    void readBackup(final File file, final boolean clearFirst) {
        final ParseBackupTask task = new ParseBackupTask(file, clearFirst);
        taskHelper.execute(task);
    }

    @Override public final boolean onCreateOptionsMenu(final Menu menu) {
        if (hasStorage) {
            getMenuInflater().inflate(R.menu.menu_backup, menu);
        }
        return true;
    }

    @Override public final boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem restoreItem = menu.findItem(R.id.menu_restore);
        if (restoreItem != null) {
            // The restore item is enabled only when a settings backup file exists. A successful
            // export calls supportInvalidateOptionsMenu, so this check runs again.
            final File settingsFile = new File(settingsDir, "settings.xml");
            restoreItem.setEnabled(settingsFile.exists());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override public final boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_backup:
                // exportSettings returns null on success or the caught IOException. onPostExecute
                // turns the result into a warning dialog with the exception message, or a toast
                // plus a menu refresh.
                new AsyncTask<File, Object, Object>() {

                    @Override protected Object doInBackground(File... params) {
                        return exportSettings(params);
                    }

                    private Object exportSettings(final File... files) {
                        try {
                            final SqlPreferenceManager settings = BackupRestoreActivity.this.settings;
                            final File file = files[0];
                            final XmlDocument document = new XmlDocument();
                            // The root records the save time and format version 2.
                            // ImportSettingsTask applies tables only when the version is at least
                            // 2.
                            final XmlNode root = document.addElement("Preferences")
                                    .setAttribute("savedOn", System.currentTimeMillis())
                                    .setAttribute("version", 2);
                            // Only the preference groups returned by getDirtyPrefs are written,
                            // each into its own Table element.
                            for (final SqlPreferenceManager.BasePreferences prefs : settings.getDirtyPrefs()) {
                                prefs.writeXml(root.addElement("Table"));
                            }
                            XmlFiles.write(document, file);
                            return null;
                        }
                        catch (final IOException e) {
                            return e;
                        }
                    }

                    @Override protected final void onPostExecute(final Object result) {
                        if (result instanceof Exception) {
                            final Exception error = (Exception) result;
                            StyledDialogBuilder.warningDialog(BackupRestoreActivity.this)
                                    .setMessage(error.getMessage())
                                    .show2();
                        }
                        else {
                            Toast.makeText(BackupRestoreActivity.this, R.string.backup_settings_done, Toast.LENGTH_SHORT).show();
                            supportInvalidateOptionsMenu();
                        }
                    }
                }.execute(new File(settingsDir, "settings.xml"));
                break;
            case R.id.menu_restore:
                // Restoring settings is confirmed first. The positive listener then takes over the
                // import.
                StyledDialogBuilder.questionDialog(this)
                        .setMessageRes(R.string.backup_ask_restore_settings)
                        .setPositiveListener(new SettingsBackupListener(this))
                        .show2();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

//////////////////////////////////////////////////////////////////////////////////////////

    static final class ParseBackupTask extends AsyncExecutorTask {

        private final File file;

        /**
         * Holds the clearFirst choice passed to readBackup.
         */
        final boolean restore;

        ParseBackupTask(final File file, final boolean restore) {
            super(7);
            this.file = file;
            this.restore = restore;
        }

        /**
         * Any failure while opening or parsing the file is shown through showError and turned into
         * null. onUpdate treats null as nothing to show.
         */
        @Override public final Object doInBackground2() {
            BackupData backupData;
            try {
                final BufferedReader reader;
                final InputStream fis = new FileInputStream(file);
                // Read as UTF-8, the same encoding ExportTask writes.
                final Reader isr = new InputStreamReader(fis, "UTF-8");
                reader = new BufferedReader(isr);

                final XmlPullParser parser = Xml.newPullParser();
                parser.setInput(reader);
                backupData = parseXml(parser);
                reader.close();
            }
            catch (final Exception e) {
                showError(e);
                backupData = null;
            }
            return backupData;
        }

        /**
         * Reads the flat layout that ExportTask writes: one inbox element carrying the total
         * count, then message elements whose attributes hold the fields and whose text holds the
         * body.
         */
        private BackupData parseXml(final XmlPullParser parser) throws IOException, XmlPullParserException {
            final BackupData backupData = new BackupData();
            setMessage(R.string.backup_reading);

            ContactLookup.getInstance();
            int eventType = parser.getEventType();
            SmsItem smsItem = null;
            int messageCount = 0;
            int messageLimit = 0;
            int folder = 0;

            // Cancellation stops the loop early, and the conversations collected so far are still
            // returned.
            while (eventType != XmlPullParser.END_DOCUMENT && !host.service.cancelled) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        final String name = parser.getName();
                        if ("inbox".equals(name)) {
                            // Takes the first attribute by position, which in files from
                            // ExportTask is count. The value is used only as the progress maximum.
                            final String attrValue = parser.getAttributeValue(0);
                            messageLimit = Integer.parseInt(attrValue);
                            publishProgress(0, messageLimit);
                        }
                        else if ("message".equals(name)) {
                            // Every restored message is marked seen. folder is reset here so a
                            // message without a folder attribute gets 0 rather than the previous
                            // message's value.
                            smsItem = new SmsItem();
                            folder = 0;
                            smsItem.seen = true;
                            // Unknown attributes are ignored, and a missing attribute leaves the
                            // SmsItem default. A non-numeric date, type, flags or folder throws,
                            // and doInBackground2 catches it.
                            for (int attrNum = 0; attrNum < parser.getAttributeCount(); attrNum++) {
                                final String attrName = parser.getAttributeName(attrNum);
                                final String attrValue = parser.getAttributeValue(attrNum);
                                if ("address".equals(attrName)) {
                                    smsItem.address = attrValue;
                                }
                                else if ("date".equals(attrName)) {
                                    smsItem.date = Long.parseLong(attrValue);
                                }
                                else if ("locked".equals(attrName)) {
                                    smsItem.locked = "1".equals(attrValue);
                                }
                                else if ("read".equals(attrName)) {
                                    smsItem.read = "1".equals(attrValue);
                                }
                                else if ("type".equals(attrName)) {
                                    smsItem.type = Integer.parseInt(attrValue);
                                }
                                else if ("flags".equals(attrName)) {
                                    smsItem.flags = Integer.parseInt(attrValue);
                                }
                                else if ("delivered".equals(attrName)) {
                                    smsItem.delivered = "1".equals(attrValue);
                                }
                                else if ("folder".equals(attrName)) {
                                    folder = Integer.parseInt(attrValue);
                                }
                            }
                        }
                        break;
                    // With next(), the newlines around the CDATA body arrive merged with it as one
                    // TEXT event. The item is then completed and set to null, so the newline text
                    // between messages is skipped.
                    case XmlPullParser.TEXT:
                        if (smsItem != null) {
                            final String content = parser.getText();
                            // Newlines become spaces before trimming. For example, a body "a\nb"
                            // is restored as "a b", and the surrounding newlines written by
                            // ExportTask are trimmed away.
                            final String message = content.replace('\n', ' ').trim();
                            smsItem.setBody(message);

                            // Groups messages by their address string. A message without an
                            // address attribute is grouped under the null key, which LinkedHashMap
                            // allows.
                            BackupData.ConversationBackup messages = backupData.conversations.get(smsItem.address);
                            if (messages == null) {
                                backupData.conversations.put(smsItem.address, messages = new BackupData.ConversationBackup());
                            }
                            messages.folder = folder;
                            messages.messages.add(smsItem);
                            smsItem = null;
                            messageCount++;

                            // Progress is published every tenth message, at 10, 20 and so on, to
                            // limit UI updates.
                            if (messageCount % 10 == 0) {
                                publishProgress(messageCount, messageLimit);
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                eventType = parser.next();
            }

            return backupData;
        }

        @Override public final void onUpdate(final Object result) {
            // The activity may have been destroyed while parsing, or the file could not be read
            // (its error is shown). In that case no dialog is shown.
            if (!hasActivity() || result == null)
                return;

            final BackupData messages = (BackupData) result;
            final Activity activity = host.getActivity();
            final ContactLookup phoneBook = ContactLookup.getInstance();
            // The addresses are sorted by comparing the looked-up contacts with compareTitle.
            // Adapter positions index into this sorted array, and the positive callback receives
            // the same array.
            final String[] addresses = messages.conversations.keySet().toArray(
                    new String[messages.conversations.size()]);
            Arrays.sort(addresses, new Comparator<String>() {
                @Override public final int compare(final String o1, final String o2) {
                    final Contact thread1 = phoneBook.lookupByNumber(o1);
                    final Contact thread2 = phoneBook.lookupByNumber(o2);
                    return thread1.compareTitle(thread2);
                }
            });

            final BaseListAdapter<SparseViewHolder> adapter = new BaseListAdapter() {

                private final Bitmap defaultPhoto = ContactLookup.getDefaultPhoto(activity);

                @Override protected final BaseListAdapter.ItemHolder createViewHolder(final ViewGroup parent, final int viewType) {
                    final View view = activity.getLayoutInflater().inflate(
                            R.layout.view_contact_single, parent, false);
                    view.findViewById(android.R.id.checkbox).setVisibility(View.VISIBLE);
                    return new SparseViewHolder(view);
                }

                @Override protected final void onBindViewHolder(final BaseListAdapter.ItemHolder layoutHolder, final int layoutPos) {
                    final SparseViewHolder viewHolder = (SparseViewHolder) layoutHolder;
                    final Contact conversation = conversationAt(layoutPos);

                    final ImageView badge = (ImageView) viewHolder.findCachedView(android.R.id.icon);
                    final TextView title = (TextView) viewHolder.findCachedView(android.R.id.text1);
                    final TextView subtitle = (TextView) viewHolder.findCachedView(android.R.id.text2);
                    // The address line is shown only for saved contacts.
                    subtitle.setVisibility(conversation.isSaved() ? View.VISIBLE : View.GONE);
                    final Checkable selection = (Checkable) viewHolder.findCachedView(android.R.id.checkbox);

                    final ContactPhotoLoader photoLoader = ContactPhotoLoader.getInstance();
                    // In selection mode, photos that are not cached are replaced by the preloaded
                    // default bitmap instead of being loaded. Otherwise the loader displays the
                    // photo.
                    if (!selectionMode || photoLoader.isCached(conversation)) {
                        photoLoader.display(badge, conversation);
                    }
                    else {
                        badge.setImageBitmap(defaultPhoto);
                    }
                    // A trailing "*" marks a hidden conversation.
                    title.setText(conversation.title + (conversation.hidden ? "*" : ""));
                    // The address comes from the sorted array at the same position as the contact,
                    // so it matches the title.
                    subtitle.setText(addresses[layoutPos]);
                    selection.setChecked(isSelected(layoutPos));
                }

                @Override public final Object getItem(final int position) {
                    return conversationAt(position);
                }

                @Override public final int getItemCount() {
                    return addresses.length;
                }

                private Contact conversationAt(final int pos) {
                    return phoneBook.lookupByNumber(addresses[pos]);
                }

                // A tap toggles that row's selection and notifies the adapter so the row's check
                // box is rebound.
                @Override protected final void onItemClick2(final View view, final int layoutPos) {
                    final Selection sel = getSelection();
                    sel.toggle(layoutPos);
                    notifySelectionChanged(layoutPos);
                }
            };

            // Select every conversation by default
            final BaseListAdapter.Selection selection = adapter.getSelection();
            for (int pos = 0; pos < adapter.getItemCount(); pos++) {
                // Only positions not yet selected are set. Each change is reported so bound rows
                // refresh their check boxes.
                if (!selection.selectedPositions.get(pos, false)) {
                    selection.selectedPositions.put(pos, true);
                    adapter.notifySelectionChanged(pos);
                }
            }

            // Cancel just dismisses the dialog. The positive callback receives this task, the
            // adapter with its selection, the parsed data and the sorted addresses that define the
            // adapter positions.
            StyledDialogBuilder.listDialog(activity, ListDialogContent.ActionAdapter.wrap(adapter), null)
                    .setNegativeListener(DismissDialogCallback.getInstance())
                    .setPositiveListener(new PermissionResultCallback(this, adapter, messages, addresses))
                    .show2();
            super.onUpdate(result);
        }
    }

    static final class ImportTask extends AsyncExecutorTask {

        private final Collection<BackupData.ConversationBackup> messages;

        private final boolean clearFirst;

        /**
         * Copied from the activity at construction, so the background thread does not read the
         * activity field.
         */
        private final boolean updaterRunning;

        ImportTask(final BackupRestoreActivity activity,
                   final Collection<BackupData.ConversationBackup> messages,
                   final boolean clearFirst) {
            super(39);
            this.updaterRunning = activity.updaterRunning;
            this.messages = messages;
            this.clearFirst = clearFirst;
        }

        /**
         * Nothing is written unless the host activity is a BackupRestoreActivity. Otherwise the
         * method returns null at once.
         */
        @Override public final Object doInBackground2() {
            final FragmentActivity context = host.getActivity();
            if (context instanceof BackupRestoreActivity) {
                final BackupRestoreActivity activity = (BackupRestoreActivity) context;
                try {
                    // The total message count across all groups is computed first, so it can serve
                    // as the progress maximum.
                    int messageNum = 0;
                    for (final BackupData.ConversationBackup messageList : messages) {
                        messageNum += messageList.messages.size();
                    }
                    publishProgress(0, messageNum);

                    // With clearFirst, the store is reset through resetHelper before any writing.
                    // acquire and release bracket each use of the repository, and release sits in
                    // finally so a failure does not leave the repository held.
                    if (clearFirst) {
                        setMessage(R.string.backup_delete);
                        final MessageRepository repository = MessageRepository.ensureLockState();
                        try {
                            repository.acquire().resetHelper();
                        }
                        finally {
                            repository.release();
                        }
                    }

                    // A cancel that arrives during the reset skips writing altogether.
                    if (!host.service.cancelled) {
                        setMessage(R.string.backup_writing);
                        final MessageRepository repository = MessageRepository.ensureLockState();
                        final MessageStore messageStore = repository.acquire();
                        final SQLiteDatabase mailbox = messageStore.getDatabase();
                        // Maps each conversation id created during the import to the folder saved
                        // in the backup. The folders are applied after rebuildConversations.
                        final LongSparseArray<Integer> folders = new LongSparseArray<>();

                        try {
                            int messageCount = 1;
                            // The inserts, the rebuild and the folder updates share one
                            // transaction. An exception before setTransactionSuccessful rolls them
                            // all back. Cancelling only breaks out of the loops, so messages
                            // written before the cancel are still committed.
                            mailbox.beginTransaction();
                            final ContactLookup phoneBook = ContactLookup.getInstance();
                            for (final BackupData.ConversationBackup messageList : messages) {
                                if (host.service.cancelled) {
                                    break;
                                }

                                long threadID = -1;
                                Contact conversation = null;
                                for (final SmsItem m : messageList.messages) {
                                    // The thread is resolved once per group, from its first
                                    // message. Every message in the group shares the same address,
                                    // so all of them get that thread id.
                                    if (threadID < 0) {
                                        threadID = messageStore.findOrCreateConversation(m.address, 1);
                                        folders.put(threadID, messageList.folder);
                                        conversation = phoneBook.lookupByNumber(m.address);
                                    }

                                    if (host.service.cancelled) {
                                        break;
                                    }
                                    m.conversationId = threadID;
                                    messageStore.saveSms(m, 0);
                                    messageCount++;
                                    if (messageCount % 10 == 0) {
                                        publishProgress(messageCount, messageNum);
                                    }
                                }
                                // An empty group leaves conversation null and threadID at -1, so
                                // the phone lookup update is skipped.
                                if (conversation != null) {
                                    messageStore.replacePhoneLookup(threadID, conversation.getAddresses());
                                }
                            }
                            publishProgress(0, messageNum);
                            messageStore.rebuildConversations();
                            // Goes through the LongSparseArray by index, pairing keyAt with
                            // valueAt.
                            for (int folderID = 0; folderID < folders.size(); folderID++) {
                                long conversationID = folders.keyAt(folderID);
                                int folder = folders.valueAt(folderID);
                                messageStore.setConversationFolder(conversationID, folder);
                            }

                            mailbox.setTransactionSuccessful();
                        }
                        finally {
                            mailbox.endTransaction();
                            repository.release();
                        }

                        // Runs only after the transaction has ended and the repository has been
                        // released.
                        MessageUtils.broadcastEvent(host.service, 32, 0L);
                        if (updaterRunning) {
                            AndroidUpdaterService.syncAll(host.service);
                        }
                    }
                }
                catch (final Exception error) {
                    // Errors are shown on the UI thread, because this method runs in the
                    // background.
                    activity.runOnUiThread(ShowErrorRunnable.create(activity, error));
                }
            }
            return null;
        }

        /**
         * Marks the restore as done for the caller and closes the activity, but only while it is
         * still attached.
         */
        @Override public final void onUpdate(final Object value) {
            if (hasActivity()) {
                host.getActivity().setResult(Activity.RESULT_OK);
                host.getActivity().finish();
            }
            super.onUpdate(value);
        }

        @Override public final void onResult(Object result) {
            MessageUtils.broadcastEvent(host.getActivity(), 32, 0L);
            super.onResult(result);
        }
    }

    static final class ExportTask extends AsyncExecutorTask {

        /**
         * The same list object as the activity's backupFiles, so changes made in onUpdate appear
         * in the activity's spinner once refreshFileList rebuilds it.
         */
        private final MutableList<String> backupFiles;

        private final File file;

        private final boolean keepLast;

        private final boolean includePrivate;

        /**
         * All user choices are copied here on the UI thread, so the background work never reads
         * the views.
         */
        ExportTask(final BackupRestoreActivity activity, final File backupFile) {
            super(39);
            keepLast = activity.keepLastBox.isChecked();
            includePrivate = activity.privateBox.isChecked();
            backupFiles = activity.backupFiles;
            file = backupFile;
        }

        /** Escapes characters that are not allowed inside an XML attribute value. */
        private static String escapeAttribute(final String value) {
            if (value == null) {
                return null;
            }
            // "&" is replaced first so the entities added afterwards are not escaped twice. For
            // example, "<" becomes "&lt;" rather than "&amp;lt;".
            return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }

        @Override
        public final Object doInBackground2() {
            final MessageStore messageStore;
            final MessageRepository messages = MessageRepository.ensureLockState();
            messageStore = messages.acquire();
            final Cursor messageList;
            // With private messages, every Message row whose folder is not -1 is read in _id
            // order. Otherwise getMessagesCursor decides which rows are included.
            if (includePrivate) {
                final SQLiteDatabase database = messageStore.getDatabase();
                messageList = database.query("Message",
                        MessageSchema.MESSAGE_COLUMNS, "folder!= ?", DatabaseHelper.toStringArray(-1), null, null, "_id");
            }
            else {
                messageList = messageStore.getMessagesCursor();
            }
            // This count becomes the inbox count attribute that ParseBackupTask reads as its
            // progress maximum.
            int messageCount = messageList.getCount();
            publishProgress(0, messageCount);
            Writer backupAddressees = null;
            try {
                backupAddressees = new BufferedWriter(new OutputStreamWriter(
                        new FileOutputStream(file), "UTF-8"));
                // The whole document is built in memory and written in one step by writeTo after
                // the loop. A cancel ends the loop early, so the count attribute can be larger
                // than the number of messages written.
                final TextAppender out = new CharBufferText();
                out.append("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>");
                out.append("<inbox count=\"" + messageCount + "\">").appendBoolean(false);

                int counter = 0;
                final int convIndex = messageList.getColumnIndex("conversationId");
                final int addrIndex = messageList.getColumnIndex("address");
                final int dateIndex = messageList.getColumnIndex("date");
                final int lockIndex = messageList.getColumnIndex("locked");
                final int readIndex = messageList.getColumnIndex("read");
                final int typeIndex = messageList.getColumnIndex("type");
                final int flagIndex = messageList.getColumnIndex("flags");
                final int bodyIndex = messageList.getColumnIndex("body");
                final int sentIndex = messageList.getColumnIndex("delivered");
                // Holds up to 20 conversations by id. On a miss, LruCache calls create, so
                // repeated thread ids within that window are fetched from the store only once.
                final LruCache<Long, Conversation> backupCache =
                        new LruCache<Long, Conversation>(20) {
                    @Override protected final Conversation create(Long key) {
                        return messageStore.getConversation(key);
                    }
                };

                while (messageList.moveToNext() && !host.service.cancelled) {
                    publishProgress(counter++, messageCount);
                    final long threadID = messageList.getLong(convIndex);
                    final Conversation conversation = backupCache.get(threadID);
                    out.newLine();
                    out.append("<message");
                    // Only the address is passed through escapeAttribute. The other attribute
                    // values are written as the cursor returns them.
                    out.append(" address=\"", escapeAttribute(messageList.getString(addrIndex)), "\"");
                    out.append(" date=\"", messageList.getString(dateIndex), "\"");
                    out.append(" locked=\"", messageList.getString(lockIndex), "\"");
                    out.append(" read=\"", messageList.getString(readIndex), "\"");
                    out.append(" type=\"", messageList.getString(typeIndex), "\"");
                    out.append(" flags=\"", messageList.getString(flagIndex), "\"");
                    out.append(" delivered=\"", messageList.getString(sentIndex), "\"");
                    // The folder comes from the conversation, not from the message row. That is
                    // why parseXml keeps a single folder per address.
                    out.append(" folder=\"", conversation.folder, "\"");
                    out.append(">").newLine();
                    // The body goes into a CDATA section, so ParseBackupTask reads it back as text
                    // without entity decoding.
                    out.append("<![CDATA[", messageList.getString(bodyIndex), "]]>");
                    out.newLine().append("</message>");
                }
                out.endBlock().append("</inbox>");
                out.writeTo(backupAddressees);
            }
            catch (final Exception e) {
                showError(e);
            }
            finally {
                // Runs on both success and failure. It releases the repository, closes the writer
                // if it was opened, and closes the cursor.
                messages.release();
                try {
                    if (backupAddressees != null) {
                        backupAddressees.close();
                    }
                }
                catch (IOException ignored) {
                }
                messageList.close();
            }

            // Only the name is returned, because onUpdate inserts it into the shared list of names
            // under the backups directory.
            return file.getName();
        }

        @Override public final void onResult(Object file) {
            super.onResult(file);
            if (this.file.exists()) {
                this.file.delete();
            }
        }

        /**
         * Worked example: with keepLast set and ten names listed, adding the new name makes
         * eleven, so hasIndex(10) is true. The last entry, the oldest in newest-first order, is
         * then removed from the list and its file deleted. With nine names listed, nothing is
         * removed.
         */
        @Override public final void onUpdate(final Object filename) {
            if (hasActivity()) {
                backupFiles.add(0, (String) filename);

                // Delete oldest backup file
                if (backupFiles.hasIndex(10) && keepLast) {
                    final String oldestFile = backupFiles.remove(backupFiles.size() - 1);
                    final File file = new File(StorageDirs.getBackupsDir(), oldestFile);
                    file.delete();
                }

                super.onUpdate(filename);
            }
        }

        /**
         * Refreshes the spinner from the updated list and closes the activity, but only when it is
         * still a BackupRestoreActivity.
         */
        @Override public final void onFinish() {
            super.onFinish();
            final FragmentActivity context = host.getActivity();
            if (context instanceof BackupRestoreActivity) {
                final BackupRestoreActivity activity = (BackupRestoreActivity) context;
                activity.refreshFileList();
                activity.finish();
            }
        }
    }
}
