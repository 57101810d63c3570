/*
 * Exercises MessageStore against a fresh store in each test. @Before resets the process and
 * acquires the store from MessageRepository, and @After releases it, so every acquire is matched
 * by one release. Incoming messages go through receive and outgoing ones through
 * MessageRepository.saveSms. Assertions then read thread counts, snippets and flags back through
 * getConversation and listConversations.
 */
package com.valnelin.sms.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.format.DateUtils;

import app.common.Tasks;

import com.valnelin.list.CursorList;
import com.valnelin.sms.TestHost;
import com.valnelin.sms.fonts.ContactCounter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {

	/**
	 * Package-visible so that ImportFromSystemTest uses the same two numbers.
	 */
	static final String ANN = "+15550001111", BOB = "+15550002222";

	private MessageStore store;

	@Before
	public void openStore() {
		TestHost.endProcess();
		store = MessageRepository.ensureLockState().acquire();
	}

	@After
	public void closeStore() {
		MessageRepository.ensureLockState().release();
	}

	/** Saves an incoming SMS as ReceivedMessageSMSService does. */
	private SmsItem receive(String address, String body, long date) {
		SmsItem sms = new SmsItem();
		sms.address = address;
		sms.setBody(body);
		sms.date = date;
		sms.type = 1;
		// Tests later read rowId and conversationId from the returned item, so saveSms is expected
		// to fill them in on the object passed to it.
		store.saveSms(sms, 896);
		return sms;
	}

	private Conversation thread(String address) {
		// deleteKeepsLockedMessagesUnlessAsked expects this to give null once the whole thread has
		// been deleted.
		return store.getConversation(store.findOrCreateConversation(address, 0));
	}

	@Test
	public void savingIncomingAndOutgoingSmsBuildsTheThreadList() {
		receive(ANN, "Hi there", 1000);
		receive(BOB, "Lunch?", 2000);
		receive(ANN, "Are you coming?", 3000);
		// The outgoing reply becomes ANN's snippet and brings her message count to 3: two received
		// messages and one sent.
		MessageRepository.saveSms(ANN, "On my way");

		CursorList<Conversation> threads = store.listConversations(0);
		assertEquals(2, threads.size());
		// ANN sorts first because her thread holds the most recent message.
		Conversation ann = threads.get(0);
		assertEquals(ANN, ann.address);
		assertEquals(3, ann.messageCount);
		// Only the two received messages are unread; the outgoing reply does not count.
		assertEquals(2, ann.unreadCount);
		assertEquals("On my way", ann.snippet);
		assertFalse(ann.lastFailed);
		Conversation bob = threads.get(1);
		assertEquals(1, bob.unreadCount);
		assertEquals("Lunch?", bob.snippet);
		assertTrue(bob.lastFailed);
		threads.close();
	}

	@Test
	public void readMarksLowerTheUnreadCount() {
		SmsItem first = receive(ANN, "one", 1000);
		receive(ANN, "two", 2000);

		// The unread count goes from 2 to 1 to 0. A second markConversationRead returns false
		// because nothing is left to change.
		assertTrue(store.markMessageRead(first));
		assertEquals(1, thread(ANN).unreadCount);
		assertTrue(store.markConversationRead(first.conversationId));
		assertEquals(0, thread(ANN).unreadCount);
		assertFalse(store.markConversationRead(first.conversationId));
	}

	@Test
	public void draftShowsAsSnippetAndKeepsAnEmptyThread() {
		receive(ANN, "Hello", 1000);
		long annId = store.findOrCreateConversation(ANN, 0);
		store.saveDraft(annId, "Half written", ANN);
		Conversation ann = store.getConversation(annId);
		assertEquals("Half written", ann.snippet);
		// Bit 1 of state is expected to be set while the thread has a draft.
		assertEquals(1, ann.state & 1);
		assertEquals("Half written", store.getDraftBody(annId));

		// BOB has no messages, so this thread exists only because of its draft. Deleting the draft
		// removes the thread, while ANN's thread falls back to her last message as its snippet.
		long bobId = store.findOrCreateConversation(BOB, 1);
		store.saveDraft(bobId, "Only a draft", BOB);
		assertEquals(2, store.listConversations(0).size());
		assertTrue(store.deleteDraft(bobId));
		assertNull(store.getConversation(bobId));
		assertTrue(store.deleteDraft(annId));
		assertEquals("Hello", store.getConversation(annId).snippet);
	}

	@Test
	public void trashMovesRestoresAndPurgesOldMessages() {
		long now = System.currentTimeMillis();
		// old is ten days back and recent one second back, so purgeTrashOlderThan(7) removes only
		// old from the trash.
		SmsItem old = receive(ANN, "old", now - 10 * DateUtils.DAY_IN_MILLIS);
		SmsItem recent = receive(ANN, "recent", now - 1000);
		receive(ANN, "kept", now);

		// Trashed messages drop out of messageCount, which goes from 3 to 1, and restoring one
		// brings it back to 2.
		assertTrue(store.removeMessages(old, recent));
		assertEquals(2, store.listTrash().size());
		assertEquals(1, thread(ANN).messageCount);
		store.restoreMessages(recent);
		assertEquals(2, thread(ANN).messageCount);

		store.removeMessages(recent);
		assertTrue(store.purgeTrashOlderThan(7));
		assertNull(store.getMessage(old.rowId));
		assertEquals("recent", store.listTrash().get(0).body);
	}

	@Test
	public void deleteKeepsLockedMessagesUnlessAsked() {
		receive(ANN, "plain", 1000);
		SmsItem locked = receive(ANN, "locked", 2000);
		// The item is saved a second time after locked is set, so the stored row carries the lock.
		locked.locked = true;
		store.saveSms(locked, 128);

		// With flags 0 only the unlocked message is deleted (count 2 to 1) and the call returns
		// true. With 0x10 the locked one is deleted too and the thread disappears, yet the call is
		// expected to return false.
		assertTrue(store.deleteMessages(thread(ANN), 0));
		assertEquals(1, thread(ANN).messageCount);
		assertFalse(store.deleteMessages(thread(ANN), 0x10));
		assertNull(thread(ANN));
		assertNull(store.getMessage(locked.rowId));
	}

	@Test
	public void scheduledMessagesAreListedAndTheNextOneFound() {
		Message.MessageKey later = new Message.MessageKey();
		later.address = ANN;
		later.body = "later";
		later.date = 5000;
		store.saveScheduled(later);
		Message.MessageKey sooner = new Message.MessageKey();
		sooner.address = BOB;
		sooner.body = "sooner";
		sooner.date = 3000;
		store.saveScheduled(sooner);

		assertEquals(2, store.listScheduled().size());
		// The earliest date wins, 3000 before 5000, even though sooner was saved second.
		assertEquals("sooner", store.getNextScheduled().body);
		store.deleteScheduled(sooner.rowId);
		// assertEquals compares MessageKey objects here, so the check depends on MessageKey's
		// equals.
		assertEquals(later, store.getNextScheduled());
	}

	@Test
	public void searchFindsMessagesByTextOutsideHiddenThreads() {
		receive(ANN, "See you at the station", 1000);
		SmsItem bob = receive(BOB, "Station closed today", 2000);

		// "station" matches "Station", so the match ignores case. With true the address is
		// searched as well: "0001111" is part of ANN's number and is found only then.
		assertEquals(2, store.searchMessages("station", false).size());
		assertEquals(1, store.searchMessages("0001111", true).size());
		assertEquals(0, store.searchMessages("0001111", false).size());
		// Once BOB's thread is in folder 1, searching with false skips its messages.
		store.setConversationFolder(bob.conversationId, 1);
		assertEquals(ANN, store.searchMessages("station", false).get(0).address);
		assertEquals(1, store.searchMessages("station", false).size());
	}

	@Test
	public void statisticsCountPartsPerContactInTheWindow() {
		receive(ANN, "one", 1000);
		receive(BOB, "two", 2000);
		// At 9000 this message lies outside the 0 to 5000 window used below.
		receive(BOB, "too late", 9000);
		MessageRepository.saveSms(ANN, "reply");
		SmsItem sent = MessageRepository.saveSms(BOB, "reply");
		// The sent item is saved again as type 2 at 3000, inside the window. ANN's reply keeps the
		// date saveSms gave it and is not counted, which is why sumSentCount is 1.
		sent.type = 2;
		sent.date = 3000;
		store.saveSms(sent, 128);

		// Index 0 holds the one sent message in the window (to BOB). Index 1 holds the two
		// received ones, one each from ANN and BOB.
		ContactCounter[] counts = store.countMessagesByConversation(0, 5000, new Tasks.Base() {});
		assertEquals(1, counts[0].total);
		assertEquals(Integer.valueOf(1), counts[0].counts.get(new Contact(BOB)));
		assertEquals(2, counts[1].total);
		assertEquals(Integer.valueOf(1), counts[1].counts.get(new Contact(ANN)));
		assertEquals(1, store.sumSentCount(0, 5000));
	}
}
