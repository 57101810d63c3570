/*
 * Tallies integers per contact and keeps their sum in total. The constructor stores a start and
 * end bound. The nested map carries a comparator that sorts contacts by their tallied counts.
 */
package com.valnelin.sms.fonts;

import com.valnelin.sms.data.Contact;

import java.util.Comparator;
import java.util.HashMap;

public final class ContactCounter {
	public final ContactCountMap counts = new ContactCountMap();
	public int total = 0;
	private long windowEnd, windowStart;

	public final class ContactCountMap extends HashMap<Contact, Integer> {
		public final Comparator<Contact> comparator = new ContactCountComparator();

		ContactCountMap() {}

		// Orders contacts by descending count
		private final class ContactCountComparator implements Comparator<Contact> {

			@Override
			public final int compare(Contact contact1, Contact contact2) {
				// Both contacts must be present in counts; a missing one gives null and fails on
				// intValue.
				int counter1 = counts.get(contact1).intValue(), counter2 = counts.get(contact2).intValue();
				// Subtraction gives descending order: counts 5 and 3 return 3 - 5 = -2, so the
				// contact with 5 comes first.
				return counter2 - counter1;
			}

		}

	}

	public ContactCounter(long start, long end) {
		windowStart = start;
		windowEnd = end;
	}

	/**
	 * Negative deltas decrement; a contact seen for the first time starts from 0.
	 */
	public final void addCount(Contact contact, int delta) {
		Integer count = counts.get(contact);

		if (count == null) count = Integer.valueOf(0);
		counts.put(contact, count + delta);
		total += delta;
	}
}
