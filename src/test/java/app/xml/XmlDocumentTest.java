/*
 * Builds a small tree with XmlDocument and XmlElement and checks the serialized text: an XML
 * declaration, one tab of indentation per level, and self-closing tags for elements with no
 * children or value. It also reads attributes back, typed and raw, and checks that a document
 * takes only one root element.
 */
package app.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class XmlDocumentTest {
	@Test
	public void writesNestedElementsWithAttributes() {
		final XmlDocument document = new XmlDocument();
		final XmlElement root = document.addElement("Preferences").setAttribute("version", 2);
		// In attribute values '&' and '"' are escaped to &amp; and &quot;, while the element text
		// "Bye <3" below is written with its '<' left as is.
		final XmlElement table = root.addElement("Table").setAttribute("name", "Tom & \"Jerry\"");
		table.addElement("Entry").setAttribute("key", "signature").setValue("Bye <3");
		root.addElement("Table").setAttribute("name", "empty");

		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<Preferences version=\"2\">\n"
				+ "\t<Table name=\"Tom &amp; &quot;Jerry&quot;\">\n"
				+ "\t\t<Entry key=\"signature\">Bye <3</Entry>\n"
				+ "\t</Table>\n"
				+ "\t<Table name=\"empty\"/>\n"
				+ "</Preferences>\n", document.toString());

		assertEquals(2, root.getAttribute("version", int.class, 0).intValue());
		// An attribute that was never set reads as null.
		assertNull(root.getAttribute("kindName"));
		// The string attribute comes back unescaped, just as it was set.
		assertEquals("Tom & \"Jerry\"", table.getStringAttribute("name"));
	}

	/**
	 * A second addElement call on the document throws XmlException.
	 */
	@Test(expected = XmlException.class)
	public void secondRootIsRefused() {
		final XmlDocument document = new XmlDocument();
		document.addElement("a");
		document.addElement("b");
	}
}
