/*
 * Plants an installed font pack directory and an ExternalFonts entry pointing at its font file
 * without any purchase, then lets FontPackManager check it. The check runs in the background, so
 * the test polls for up to 20 seconds, idling the main looper each time, until the pack reports
 * uninstalled and the font map is empty. It then expects both packs disabled, the directory
 * deleted, no external fonts, notification 16 posted, and the removal persisted for a freshly
 * initialized AppPreferences.
 */
package com.valnelin.sms.fonts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.valnelin.sms.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FontPackManagerTest {

	@Before
	public void newProcess() {
		TestHost.endProcess();
	}

	@Test
	public void packWithoutPurchaseIsDisabledAndRemoved() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final File pack = new File(StorageDirs.getFontPacksDir(app), "fontpack_two");
		assertTrue(pack.mkdirs());
		final File font = new File(pack, "Serif.ttf");
		assertTrue(font.createNewFile());
		final AppPreferences prefs = AppPreferences.initialize(app);
		prefs.getKindPrefs("ExternalFonts", "fontName", "Serif").newEditor()
				.setString("fontFile", font.getPath())
				.commit();

		final FontPackManager manager = FontPackManager.getInstance(app);
		final FontPackManager.FontPackInfo info = manager.getFontPack("fontpack_two");
		assertTrue(info.installed);
		// The loop ends on success or at the deadline; the assertions that follow report which
		// condition still failed.
		final long end = System.currentTimeMillis() + 20000;
		while ((info.installed || !prefs.getKindMap("ExternalFonts").isEmpty())
				&& System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}

		assertFalse(info.enabled);
		assertFalse(manager.getFontPack("fontpack_one").enabled);
		assertFalse(pack.exists());
		assertEquals(0, manager.getExternalFontCount());
		assertNotNull(TestHost.notifications().getNotification(16));
		final AppPreferences reopened = AppPreferences.initialize(app);
		// loadKinds reads the group back from storage, so an empty map shows the removal was
		// persisted.
		reopened.loadKinds("ExternalFonts", "fontName");
		assertTrue(reopened.getKindMap("ExternalFonts").isEmpty());
	}
}
