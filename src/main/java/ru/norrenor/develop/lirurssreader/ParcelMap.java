package ru.norrenor.develop.lirurssreader;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds a copy of a string map.
 */
public class ParcelMap {

	private final Map<String, String> map = new HashMap<String, String>();

	public void put(Map<String, String> values) {
		map.putAll(values);
	}
}
