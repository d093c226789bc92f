package com.youku.util;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the version description file: the text of its Version and Description elements.
 */
public class DescriptionXMLContentHandler extends DefaultHandler {
	// Name of the current XML element
	String tagName = "";

	String version;
	StringBuilder description = new StringBuilder();

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attr) throws SAXException {
		tagName = localName;
		if (localName.equals("Version")) {
			version = "";
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		tagName = "";
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (tagName.equals("Version")) {
			version += new String(ch, start, length);
		} else if (tagName.equals("Description")) {
			description.append(ch, start, length);
		}
	}

	public String getVersion() {
		return version;
	}

	public String getDescription() {
		return description.toString();
	}
}
