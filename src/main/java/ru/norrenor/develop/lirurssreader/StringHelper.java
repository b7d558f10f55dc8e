package ru.norrenor.develop.lirurssreader;

import ch.boye.httpclientandroidlib.HttpEntity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class StringHelper {

	/**
	 * Decodes a URL-encoded value such as the jurl cookie: "http%3A%2F%2Fwww.liveinternet.ru%2F"
	 * gives "http://www.liveinternet.ru/".
	 */
	public static String ToNormalString(String encoded) {
		try {
			return URLDecoder.decode(encoded, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return encoded;
		}
	}

	public static String getContentCharSet(HttpEntity entity) {
		return MyFactory.getContentCharSet(entity);
	}
}
