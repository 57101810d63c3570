/*
 * Tracks five bundled font packs and a set of external fonts, and builds Typefaces for them
 * through a small cache. getInstance builds the single manager at once, which probes each pack
 * folder for .ttf files. It then queues a background task that reloads saved external fonts from
 * preferences, broadcasts that the font list changed, and checks pack purchases. For each
 * unpurchased pack that is installed, checkLicenses posts a warning notification, drops that
 * pack's file-based fonts, deletes its folder off-thread and saves the reduced list. FontCache
 * resolves keys with a dot through createTypeface and other keys as system families.
 */
package com.valnelin.sms.fonts;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;

import app.lazy.Seq;
import app.lazy.Seqs;

import app.function.Predicate;

import com.valnelin.SqlPreferenceManager.KindPreferences;
import com.valnelin.iap.CachedBillingHelper;
import com.valnelin.lvl.LicenseDialogActivity;
import com.valnelin.notification.NotificationBuilders;
import com.valnelin.sms.MessageNotifier;
import com.valnelin.sms.R;
import com.valnelin.sms.SmartSMSApplication;
import com.valnelin.sms.activity.prefs.FontPackPurchaseActivity;
import com.valnelin.sms.activity.prefs.MessagePreferencesActivity;
import com.valnelin.sms.util.MessageUtils;
import com.valnelin.utils.FileUtils;
import com.valnelin.utils.PlatformCompat;
import com.valnelin.utils.TaskRunner;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public final class FontPackManager {
    
    private static FontPackManager instance;
    
    /**
     * The instance is stored right after the task is queued, so early callers get a manager whose
     * externalFonts map stays empty until the background task has added the saved fonts.
     */
    public static FontPackManager getInstance(final Context context) {
        if (instance == null) {
            final FontPackManager manager = new FontPackManager(context);
            Runnable task = new Runnable() {
                
                @Override
                public void run() {
                    AppPreferences p = AppPreferences.getInstance();
                    FontPackManager m = manager;
                    // Each saved kind is keyed by its font name and holds fontFile plus an
                    // optional packageName; a missing packageName yields null, which marks a font
                    // read straight from a file path.
                    p.loadKinds("ExternalFonts", "fontName");
                    Map<String, KindPreferences> kinds = p.getKindMap("ExternalFonts");
                    Collection<FontPackManager.ExternalFont> fonts = new LinkedList<ExternalFont>();
                    for (Map.Entry<String, KindPreferences> entry : kinds.entrySet()) {
                        String fontName = entry.getKey();
                        KindPreferences font = entry.getValue();
                        String fontFile = font.readString("fontFile");
                        String fontPackage = font.getString("packageName", null);
                        fonts.add(new FontPackManager.ExternalFont(fontPackage, fontFile, fontName));
                    }
                    // Fonts are keyed by fileName, so two saved entries pointing at the same file
                    // leave only the later one.
                    m.addExternalFonts(fonts);
                    MessageUtils.sendLocalBroadcast(context,
                            new Intent("com.valnelin.sms.ACTION_FONT_SCANNER_FONTS_LIST_CHANGED"));
                    // Runs after the fonts are added, so checkLicenses sees them and can remove
                    // those that belong to unlicensed packs.
                    manager.checkLicenses(context);
                }
            };
            TaskRunner.getInstance().execute(task);
            instance = manager;
        }
        return instance;
    }

    /**
     * A null packageName means fileName is a filesystem path; otherwise fileName names an asset
     * inside that installed package. Ordering compares fontName only, which is what
     * getExternalFonts sorts by.
     */
    public final static class ExternalFont implements Comparable<ExternalFont> {
        
        public final String packageName;
        public final String fileName;
        public final String fontName;

        public ExternalFont(String packageName, String fileName, String fontName) {
            super();
            this.packageName = packageName;
            this.fileName = fileName;
            this.fontName = fontName;
        }

        public ExternalFont(String fileName, String fontName) {
            this(null, fileName, fontName);
        }

        @Override
        public int compareTo(ExternalFont another) {
            return fontName.compareTo(another.fontName);
        }
        
    }
    
    /**
     * Holds at most five typefaces, since LruCache counts each entry as one by default. create
     * runs on a cache miss, and a null result is not stored, so a font that failed to load is
     * tried again on the next get.
     */
    public final class FontCache extends LruCache<String, Typeface> {

        public FontCache() {
            super(5);
        }

        @Override
        protected Typeface create(String key) {
            Typeface ret;
            // A key such as a path ending in ".ttf" goes to the externalFonts lookup, while a key
            // like "sans-serif" has no dot and is treated as a system family.
            if (key.contains(".")) { // external font file
                ret = null;
                try {
                    // Any failure, including NameNotFoundException when the font's package is
                    // gone, leaves the result null.
                    ret = createTypeface(SmartSMSApplication.getInstance(), key);
                } catch (Exception e) {
                    // leave null
                }
            } else { // system font family
                ret = Typeface.create(key, Typeface.NORMAL);
            }
            return ret;
        }
    }

    /**
     * info holds the text passed as size. installed is set by the folder scan in the manager's
     * constructor, and enabled is cleared by checkLicenses.
     */
    public static final class FontPackInfo {
        
        public final String name;
        public final String folderName;
        public final String info;
        public boolean installed;
        public boolean enabled = true;

        public FontPackInfo(String name, String folderName, String size) {
            super();
            this.name = name;
            this.folderName = folderName;
            this.info = size;
        }
        
        /**
         * Deletes the pack's folder on the TaskRunner thread and clears installed only if the
         * deletion succeeded; the change broadcast is sent either way.
         */
        public final void refreshInstalled(final Context context) {
            File dir = StorageDirs.getFontPacksDir(context);
            final File folder = new File(dir, folderName);
            TaskRunner taskRunner = TaskRunner.getInstance();
            taskRunner.execute(new Runnable() {

                @Override
                public void run() {
                    boolean success = FileUtils.deleteRecursively(folder);
                    if (success) {
                        installed = false;
                    }
                    MessageUtils.sendLocalBroadcast(context,
                            new Intent("com.valnelin.sms.ACTION_INSTALLED_FONT_PACK_CHANGED"));
                }

            });
        }
        
    }
    
    /**
     * Keyed by ExternalFont.fileName, which is also the key createTypeface and FontCache look up.
     */
    protected final Map<String, ExternalFont> externalFonts = new LinkedHashMap<String, ExternalFont>();
    
    /**
     * Keyed by folder name, in fontpack_one to fontpack_five order, which is the order
     * getFontPacks returns.
     */
    protected final Map<String, FontPackInfo> fontPacks = new LinkedHashMap<String, FontPackInfo>();
    
    public final FontCache fontCache;

    private FontPackManager(Context context) {
        super();
        String[] folderNames = {
                "fontpack_" + "one",
                "fontpack_" + "two",
                "fontpack_" + "three",
                "fontpack_" + "four",
                "fontpack_" + "five",
        };
        int[] names = {
                R.string.font_pack_name_1,
                R.string.font_pack_name_2,
                R.string.font_pack_name_3,
                R.string.font_pack_name_4,
                R.string.font_pack_name_5,
        };
        int[] sizes = {
                R.string.font_pack_info_1,
                R.string.font_pack_info_2,
                R.string.font_pack_info_3,
                R.string.font_pack_info_4,
                R.string.font_pack_info_5,
        };
        FontPackInfo fontPack;
        // The three arrays are parallel, so index i pairs a folder with its name and info strings;
        // the bound 5 must match their length.
        for (int i = 0; i < 5; i++) {
            fontPack = new FontPackInfo(context.getString(names[i]), folderNames[i], context.getString(sizes[i]));
            String path = fontPack.folderName;
            File dir = StorageDirs.getFontPacksDir(context);
            File pack = new File(dir, path);
            boolean exists;
            // A pack counts as installed only if its folder holds at least one .ttf file;
            // listFiles returns null when the path is not a readable directory, which counts as
            // not installed.
            if (pack.exists()) {
                File[] files = pack.listFiles(TtfFileFilter.getInstance());
                exists = (files != null) && (files.length > 0);
            } else {
                exists = false;
            }
            fontPack.installed = exists;
            fontPacks.put(fontPack.folderName, fontPack);
        }
        fontCache = new FontCache();
    }

    /**
     * Each pack's folder name doubles as its purchase id. When reached from getInstance, this runs
     * on the TaskRunner thread.
     */
    public final void checkLicenses(Context context) {
        CachedBillingHelper iapManager = SmartSMSApplication.getInstance().iapManager;
        for (FontPackInfo pack : fontPacks.values()) {
            final String folderName = pack.folderName;
            final boolean isPurchased = iapManager.isPurchasedWhenReady(pack.folderName);
            if (!isPurchased) {
                // enabled is cleared for every unpurchased pack, but the notification and cleanup
                // happen only for packs found installed.
                pack.enabled = false;
                if (pack.installed) {
                  NotificationBuilders.TitledNotificationBuilder notificationBuilder =
                          new NotificationBuilders.TitledNotificationBuilder(context);
                  notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
                  notificationBuilder.setCategory("err");
                  String text = context.getString(R.string.unlicensed_font);
                  notificationBuilder.setTicker(text);
                  int icon = PlatformCompat.getInstance().hasNavigationBar() ?
                          R.drawable.ic_alerts_and_states_warning_light :
                          R.drawable.ic_alerts_and_states_warning_dark;
                  notificationBuilder.setSmallIcon(icon);
                  Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
                          R.drawable.ic_launcher);
                  notificationBuilder.setLargeIcon(largeIcon);
                  notificationBuilder.setWhen(System.currentTimeMillis());
                  notificationBuilder.setAutoCancel(true);
                  Intent upgrade = new Intent(context, FontPackPurchaseActivity.class);
                  PendingIntent onCancel;
                  // From Honeycomb on, a two-activity stack is built so that leaving the purchase
                  // screen returns to message preferences; older releases get the purchase screen
                  // alone.
                  if (PlatformCompat.atLeastHoneycomb) {
                      Intent parent = new Intent(context, MessagePreferencesActivity.class);
                      Intent[] intents = { parent, upgrade };
                      int flag = Intent.FLAG_ACTIVITY_NO_ANIMATION;
                      for (int i = 0; i < intents.length; i++) {
                          Intent intent = intents[i];
                          intent.setFlags(flag);
                      }
                      int requestCode = 0;
                      int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                      onCancel = PendingIntent.getActivities(context, requestCode, intents, flags);
                  } else {
                      onCancel = PendingIntent.getActivity(context, 0, upgrade,
                              PendingIntent.FLAG_UPDATE_CURRENT);
                  }
                  Intent dialog = new Intent(context, LicenseDialogActivity.class);
                  // The purchase intent is handed to the license dialog under its on-cancel extra;
                  // tapping the notification opens that dialog.
                  dialog.putExtra("com.valnelin.app.DialogActivity.EXTRA_PENDING_INTENT_ON_CANCEL", onCancel);
                  dialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  PendingIntent upgradeApp = PendingIntent.getActivity(context, 0, dialog,
                          Intent.FLAG_ACTIVITY_NEW_TASK);
                  notificationBuilder.setContentTitle(context.getString(R.string.app_name));
                  notificationBuilder.setContentText(text);
                  notificationBuilder.setContentIntent(upgradeApp);
                  // Every unlicensed installed pack posts under the same id 16.
                  MessageNotifier.postNotification(context,
                          16,
                          notificationBuilder.build());
                  // drop the fonts that came from this unlicensed pack
                  for (ExternalFont font : Seqs.of(externalFonts.values())
                          .filter(new Predicate<ExternalFont>() {
                              
                              @Override
                              public boolean test(ExternalFont item) {
                                  // Matches only file-path fonts whose path contains this pack's
                                  // folder name, e.g. a path under fontpack_two for that pack;
                                  // fonts from other packages are kept.
                                  return (item.packageName == null) && item.fileName.contains(folderName);
                              }
                          })
                          .toTypedArray(ExternalFont.class)) {
                      // The matches were copied into an array first, so this loop walks the array
                      // rather than the map it removes from.
                      externalFonts.remove(font.fileName);
                  }
                  // Deletes the pack folder in the background and broadcasts the installed change.
                  pack.refreshInstalled(context);
                  // Saves the reduced font list so the stored preferences match the map after the
                  // removals.
                  AppPreferences.getInstance().replaceExternalFonts(this);
                  MessageUtils.sendLocalBroadcast(context,
                          new Intent("com.valnelin.sms.ACTION_FONT_SCANNER_FONTS_LIST_CHANGED"));
                }
            }
        }
    }
    
    /**
     * Takes a folder name such as fontpack_one and returns null for any other key.
     */
    public final FontPackInfo getFontPack(String key) {
        return fontPacks.get(key);
    }

    public final FontPackInfo[] getFontPacks() {
        // Copies the values into a new array in folder insertion order.
        return fontPacks.values().toArray(new FontPackInfo[fontPacks.size()]);
    }

    public final void clearExternalFonts() {
        externalFonts.clear();
    }

    /**
     * Puts each font under its fileName, so a duplicate file replaces the earlier entry rather
     * than adding a second one.
     */
    public final void addExternalFonts(Collection<ExternalFont> externalFonts) {
        for (ExternalFont externalFont : externalFonts) {
            FontPackManager.this.externalFonts.put(externalFont.fileName, externalFont);
        }
    }

    public final int getExternalFontCount() {
        return externalFonts.size();
    }
    
    public final Seq<ExternalFont> getExternalFonts() {
        // Gives a Seq over the current fonts ordered by fontName through ExternalFont.compareTo.
        return Seqs.of(externalFonts.values()).sortedNatural();
    }

    /**
     * The lookup key is the font's fileName, as stored by addExternalFonts, and unknown keys
     * return null. Path fonts load from disk, while package fonts load from that app's assets,
     * which throws NameNotFoundException if the package is not installed.
     */
    public final Typeface createTypeface(Context context, String fontName)
            throws PackageManager.NameNotFoundException {
        ExternalFont font = externalFonts.get(fontName);
        if (font != null) {
            boolean isCustom = font.packageName == null;
            Typeface tf;
            if (isCustom) {
                tf = Typeface.createFromFile(font.fileName);
            } else {
                PackageManager pm = context.getPackageManager();
                Resources foreignResources = pm.getResourcesForApplication(font.packageName);
                AssetManager assets = foreignResources.getAssets();
                tf = Typeface.createFromAsset(assets, font.fileName);
            }
            // The loaded face is passed through Typeface.create with NORMAL style before being
            // returned.
            tf = Typeface.create(tf, Typeface.NORMAL);
            return tf;
        } else {
            return null;
        }
    }

}
