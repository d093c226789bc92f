/*
 * Collects the Version and Url text inside an Apk element that carries a particular attribute
 * value, for UpdateManager to read after parsing. startElement raises id_flag on such an Apk and
 * resets a buffer when Version or Url starts; characters appends text while the flag is set;
 * endElement on Apk lowers it.
 */
package com.youku.util;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UpdateXMLContentHandler extends DefaultHandler{
	// Name of the current XML element
	String tagName;
		
	boolean id_flag = false;
	String version;
	String url;
	
	@Override
	public void startDocument() throws SAXException {
		id_flag = false;
	}
	@Override
	public void endDocument() throws SAXException {
		id_flag = false;
	}
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attr) throws SAXException {
		tagName = localName;
		if (id_flag && localName.equals("Version")) {
			version = "";
		} else if (id_flag && localName.equals("Url")) {
			url = "";
		}
		if (localName.equals("Apk")) {
			for (int i = 0; i < attr.getLength(); i++) {
				// Any attribute with this exact value selects the element, whatever the attribute
				// is called.
				if(attr.getValue(i).equals("99")) {
					id_flag = true;
				}
			}
		}
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		// Clearing the tag name stops characters from appending whitespace that follows a closing
		// tag.
		tagName = "";

		if (localName.equals("Apk")) {
			id_flag = false;			
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length)throws SAXException {
		if (tagName.equals("Version") && id_flag) {
			// characters may arrive in several chunks per element, so text is appended rather than
			// assigned.
			version += new String(ch, start, length);
			
		} else if (tagName.equals("Url") && id_flag) {
			url += new String(ch, start, length);
			
		} 
		
	}
	
	/**
	 * Null if no selected Apk element contained a Version.
	 */
	public String getVersion() {
		return version;
	}
	
	public String getUrl() {
		return url;
	}
	
}
