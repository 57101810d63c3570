/*
 * Exercises the Seq views from Seqs: filter, map, reject, reversed, sorting, grouping, skip,
 * limit, append and except, each collected with toArrayList or toList. The views read their source
 * list only when they are collected, so later changes to the list show up. Mapping functions run
 * once per element at that time.
 */
package app.lazy;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SeqTest {
	private final List<String> files = new ArrayList<>(Arrays.asList(
			"20240105-0930.xml", "notes.txt", "20231231-2359.xml", "20240105-1200.xml", "a.xml"));

	@Test
	public void filterMapSortAndGroup() {
		// Three of the five names start with "20", and they stay in source order: 0930, 2359,
		// 1200.
		final Seq<String> backups = Seqs.of(files).filter(name -> name.startsWith("20"));
		// reversed gives descending string order (1200, 0930, 2359), not the source order turned
		// around, which would put 2359 in the middle.
		assertEquals(Arrays.asList("20240105-1200.xml", "20240105-0930.xml", "20231231-2359.xml"),
				backups.reversed().toArrayList());
		assertEquals(Arrays.asList("20231231", "20240105", "20240105"),
				backups.map(name -> name.substring(0, 8)).sortedNatural().toArrayList());
		// Keys come in the order each key is first met: "20240105" from the first file, then
		// "20231231". Each group keeps source order, so 0930 comes before 1200.
		final GroupingMap<String, String> byDay = backups.groupBy(name -> name.substring(0, 8));
		assertEquals(Arrays.asList("20240105", "20231231"), byDay.keys().toArrayList());
		assertEquals(Arrays.asList("20240105-0930.xml", "20240105-1200.xml"), byDay.get("20240105").toArrayList());
		// Sums the lengths of all five names: 17 + 9 + 17 + 17 + 5 = 65.
		assertEquals(65L, Seqs.of(files).toNumbers(String::length).total());
	}

	@Test
	public void skipLimitAndConcat() {
		// skip(1) drops "20240105-0930.xml", and limit(2) keeps the next two.
		final Seq<String> middle = Seqs.of(files).skip(1).limit(2);
		assertEquals(Arrays.asList("notes.txt", "20231231-2359.xml"), middle.toArrayList());
		assertEquals(Arrays.asList("notes.txt", "20231231-2359.xml", "x", "y"), middle.append("x", "y").toArrayList());
		// Skipping four of five elements leaves only the last one.
		assertEquals(Arrays.asList("a.xml"), Seqs.of(files).skip(4).toList());
		assertEquals(Arrays.asList(1, 3), Seqs.of(1, 2, 3).except(2).toArrayList());
	}

	@Test
	public void viewsStayLazy() {
		// A one-element array lets the lambda, which may only capture effectively final locals,
		// still count its calls.
		final int[] calls = {0};
		final Seq<Integer> lengths = Seqs.of(files).reject(name -> name.endsWith(".txt")).map(name -> {
			calls[0]++;
			return name.length();
		});
		// Added after the view is built but before it is collected, yet it appears in the result
		// below, so the view reads the list only at collection time.
		files.add("b.xml");
		assertEquals(0, calls[0]);
		// Four names are not .txt: three of length 17 and "a.xml" of 5. With "b.xml" (5) that
		// makes five, so the mapper runs five times and never for the rejected name.
		assertEquals(Arrays.asList(17, 17, 17, 5, 5), lengths.toArrayList());
		assertEquals(5, calls[0]);
	}
}
