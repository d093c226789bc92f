/*
 * SAX handler that maps each Apk element's CPU text to its Url text, so getUrl can look up a
 * download address by CPU ABI.
 */
package com.youku.util;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CPUXMLContentHandler extends DefaultHandler {

	String tagName;
	String cpu;
	String url;
	HashMap<String, String> hm;

	public void startDocument() throws SAXException {
		hm = new HashMap<String, String>();
	}

	public void endDocument() throws SAXException {
	}

	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attr) throws SAXException {
		tagName = localName;
		// Each CPU or Url element starts from an empty string, because characters may deliver its
		// text in several pieces that are appended.
		if (localName.equals("CPU")) {
			cpu = "";
		} else if (localName.equals("Url")) {
			url = "";
		}
	}

	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		tagName = "";
		if (localName.equals("Apk")) {
			// put data to hashmap
			hm.put(cpu, url);
		}
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (tagName.equals("CPU")) {
			cpu += new String(ch, start, length);
		} else if (tagName.equals("Url")) {
			url += new String(ch, start, length);
		}
	}

	public String getUrl(String cup_abi) {
		// Null for an ABI that no Apk listed.
		return hm.get(cup_abi);
	}
}
