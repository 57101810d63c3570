/*
 * Checks the first-run import from the system SMS/MMS provider. The test seeds the provider with
 * three SMS rows and one MMS that has a text part and a four-byte image part, runs
 * importFromSystem on a store from MessageRepository.acquire, and reads back conversations,
 * messages and MMS parts. The store must go back through release in the finally block, even when
 * an assertion throws.
 */
package com.valnelin.sms.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.common.Tasks;

import com.android.providers.telephony.SmsMmsProvider;
import com.valnelin.list.CursorList;
import com.valnelin.sms.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImportFromSystemTest {

	@Test
	public void firstRunImportCopiesSmsAndMmsFromTheSystem() throws Exception {
		// Resets process-wide state so the repository opens a fresh, empty store.
		TestHost.endProcess();
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildContentProvider(SmsMmsProvider.class).create("sms;mms");
		TestHost.insert("content://sms", "address", MessageStoreTest.ANN, "body", "Hello", "date", 1000, "type", 1, "read", 0);
		TestHost.insert("content://sms", "address", MessageStoreTest.ANN, "body", "Hi Ann", "date", 2000, "type", 2, "read", 1);
		// This third SMS puts BOB's number into the import even before the MMS; ANN's thread is
		// expected to hold only her two messages.
		TestHost.insert("content://sms", "address", MessageStoreTest.BOB, "body", "not sent yet", "date", 2500, "type", 3);
		// The MMS row id comes from the last path segment of the returned uri and links the
		// address and part rows below to this MMS. Its date of 3 is expected back as 3000, so the
		// import scales MMS dates by 1000.
		long mms = Long.parseLong(TestHost.insert("content://mms", "date", 3, "msg_box", 1, "m_size", 2048).getLastPathSegment());
		TestHost.insert("content://mms/" + mms + "/addr", "address", MessageStoreTest.BOB, "type", 137);
		File text = new File(app.getCacheDir(), "text.txt");
		FileOutputStream textOut = new FileOutputStream(text);
		textOut.write("Look at this\nand this".getBytes("UTF-8"));
		textOut.close();
		// The text part stores its content in a file named by _data, not inline.
		TestHost.insert("content://mms/part", "mid", mms, "ct", "text/plain", "_data", text.getPath());
		File picture = new File(app.getCacheDir(), "picture.png");
		FileOutputStream out = new FileOutputStream(picture);
		out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
		out.close();
		// After the import, getMmsParts is expected to return a single Attachment that carries
		// both the text and the path of a four-byte file, so the text part's content is folded
		// into the image attachment.
		TestHost.insert("content://mms/part", "mid", mms, "ct", "image/png", "cl", "picture.png", "_data", picture.getPath());

		MessageRepository repository = MessageRepository.ensureLockState();
		MessageStore store = repository.acquire();
		try {
			store.importFromSystem(new Tasks.Base() {});

			CursorList<Conversation> threads = store.listConversations(0);
			assertEquals(2, threads.size());
			// BOB sorts first because his newest item, the MMS at 3000, is later than ANN's last
			// message at 2000.
			assertEquals(MessageStoreTest.BOB, threads.get(0).address);
			assertTrue(threads.get(0).hasAttachments);
			assertEquals(2, threads.get(1).messageCount);
			// Of ANN's two messages, only the received one with read 0 counts as unread.
			assertEquals(1, threads.get(1).unreadCount);

			Message message = store.listConversationMessages(threads.get(0).rowId, 1, 4).get(0);
			assertEquals(3000, message.date);
			// The message body is the content of the text part's file, with its newline kept.
			assertEquals("Look at this\nand this", message.body);
			List<Attachment> parts = store.getMmsParts(message.rowId);
			assertEquals(1, parts.size());
			assertEquals("Look at this\nand this", parts.get(0).text);
			assertEquals(4, new File(parts.get(0).path).length());
			threads.close();
		} finally {
			repository.release();
		}
	}
}
