/*
 * Accepts a path only if it parses as a URL with the http scheme and a path ending in .flv or
 * .m3u8.
 */
package com.youku.util;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlManager {

	/**
	 * Checks whether the path is an HTTP url of an .flv or .m3u8 stream
	 * 
	 * @param path
	 *            File path
	 * @return True if valid else false
	 */
	public static boolean isValidUrl(String path) {

		boolean isValid = false;

		// Any parse error leaves the result false; getPath excludes the query, so "a.flv?x=1"
		// still passes.
		try {
			URL url = new URL(path);

			/* Only for HTTP streaming */
			if (url.getProtocol().equals("http")) {

				/* Check postfix */
				String urlPathString = url.getPath();

				if (urlPathString.endsWith(".flv")
						|| urlPathString.endsWith(".m3u8")) {

					isValid = true;
				}
			}

		} catch (MalformedURLException e) {

		} catch (Exception e) {

		}

		return isValid;
	}

}
