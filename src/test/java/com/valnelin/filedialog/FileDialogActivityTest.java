/*
 * Runs FileDialogActivity on a folder tree under the app cache and walks it as a user would. The
 * list shows a.txt, b.txt and "sub/", and tapping the folder opens it. Tapping a file brings up an
 * AlertDialog, and confirming it sets RESULT_OK with the chosen file's full path under
 * EXTRA_FILE_PATH.
 */
package com.valnelin.filedialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valnelin.R;
import com.valnelin.sms.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDialogActivityTest {

    /** The names the list shows, and each file row's icon. */
    private static List<String> rows(ListView list) {
        // Each row is built fresh with no view to reuse, so the check does not depend on which
        // rows the ListView has laid out.
        final List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            final View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(android.R.id.text1)).getText().toString());
            // Folder names end in "/"; every other row must have an icon.
            if (!names.get(i).endsWith("/")) {
                assertNotNull(((ImageView) row.findViewById(android.R.id.icon)).getDrawable());
            }
        }
        return names;
    }

    @Test
    public void opensAFolderAndReturnsTheConfirmedFile() throws Exception {
        // TestHost.app supplies the application whose cache directory holds the tree.
        final File folder = new File(TestHost.app().getCacheDir(), "picks");
        final File chosen = new File(folder, "sub/c.txt");
        // mkdirs creates both "picks" and "picks/sub", so the loop below can create the files
        // inside them.
        chosen.getParentFile().mkdirs();
        for (File file : new File[] {new File(folder, "a.txt"), new File(folder, "b.txt"), chosen}) {
            file.createNewFile();
        }
        final Activity activity = Robolectric.buildActivity(FileDialogActivity.class, new Intent(TestHost.app(), FileDialogActivity.class)
                .putExtra(FileDialogActivity.EXTRA_FILE_PATH, folder.getPath())).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.list);
        // Three entries: the two files, and the subfolder shown as "sub/".
        assertEquals(List.of("a.txt", "b.txt", "sub/"), rows(list));

        // Position 2 is "sub/"; tapping it replaces the list with that folder's contents.
        list.performItemClick(null, 2, 2);
        // Inside sub only c.txt is listed, with no entry for going up.
        assertEquals(List.of("c.txt"), rows(list));
        // Tapping the file opens a confirmation dialog, whose positive button accepts the choice.
        list.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle so the work queued by the click runs before the result is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result is the full path, not the name shown in the list.
        assertEquals(chosen.getPath(), shadowOf(activity).getResultIntent().getStringExtra(FileDialogActivity.EXTRA_FILE_PATH));
    }
}
