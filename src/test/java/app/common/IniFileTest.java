/*
 * Round-trips an INI text through IniFile: it loads the text from a UTF-8 byte stream, reads a
 * typed value, adds a new one, and checks that toString writes it all back. The expected text
 * shows that the blank line is dropped, while both comment styles ('#' and ';') and the entry
 * order are kept.
 */
package app.common;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class IniFileTest {
	private static IniFile read(String text) throws IOException {
		final IniFile ini = new IniFile();
		ini.load(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
		return ini;
	}

	@Test
	public void readChangeAndWriteBack() throws IOException {
		final IniFile ini = read("lang=en\n\n# released builds\n[ver]\n; newest\ncode=42\nname=3.1\n");
		assertEquals(42, ini.getOrCreateSection("ver").getOrCreateEntry("code").getInt());

		// The new entry lands at the end of section "ver", not at the top level, and the reload
		// below finds it there.
		ini.setValue("lastUpdate", 1700000000000L);
		final String text = ini.toString();
		assertEquals("lang=en\n# released builds\n[ver]\n; newest\ncode=42\nname=3.1\nlastUpdate=1700000000000\n", text);

		final IniFile again = read(text);
		assertEquals(1700000000000L, again.getOrCreateSection("ver").getOrCreateEntry("lastUpdate").getLong(0));
		// Writing the reloaded file gives the same text again, so load and toString agree on this
		// format.
		assertEquals(text, again.toString());
	}
}
