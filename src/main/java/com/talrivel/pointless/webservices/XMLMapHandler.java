package com.talrivel.pointless.webservices;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for flat responses: each element's trimmed text is stored under its local name, e.g.
 * &lt;session_id&gt;abc&lt;/session_id&gt; gives "session_id" -&gt; "abc".
 */
public class XMLMapHandler extends DefaultHandler {

	private Map<String, String> map = new HashMap<String, String>();
	private StringBuilder builder = new StringBuilder();

	public Map<String, String> getMap() {
		return map;
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes)
			throws SAXException {
		// This drops text seen between elements so it does not join the child's text.
		builder.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX may split one text node over several calls, so text is appended.
		builder.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		// A repeated name keeps the last value. A parent gets only the text after its last child,
		// since every end clears the builder.
		map.put(localName, builder.toString().trim());
		builder.setLength(0);
	}
}
