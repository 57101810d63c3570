/*
 * Checks CharBufferText through the TextAppender interface: that multi-argument appends, newLine
 * and endBlock produce tab-indented nested text, and that removeLast drops the last appended
 * character.
 */
package app.common;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;

import org.junit.Test;

public class CharBufferTextTest {
	@Test
	public void buildsIndentedText() throws Exception {
		final TextAppender out = new CharBufferText();
		out.append("<inbox count=\"", 2, "\">").appendBoolean(false);
		for (String body : new String[] {"first message body", "second"})
			out.newLine().append("<message>", body, "</message>");
		out.endBlock().append("</inbox>");

		final StringWriter writer = new StringWriter();
		out.writeTo(writer);
		assertEquals("<inbox count=\"2\">\n\t<message>first message body</message>\n\t<message>second</message>\n</inbox>",
				writer.toString());
	}

	@Test
	public void removeLastDropsTrailingSeparator() {
		final TextAppender columns = new CharBufferText();
		for (String column : new String[] {"_id", "address", "body"})
			columns.appendAll(column).append(',');
		// Drops only the final comma, leaving three names separated by two commas.
		columns.removeLast();
		assertEquals("_id,address,body", columns.toString());
	}
}
