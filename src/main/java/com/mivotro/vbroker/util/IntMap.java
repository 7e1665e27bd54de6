package com.mivotro.vbroker.util;

import java.util.HashMap;

/** A map keyed by int, such as stream offsets. */
public class IntMap {
	private final HashMap<Integer, Object> _map = new HashMap<Integer, Object>();

	public Object get(int key) {
		return _map.get(key);
	}

	public void put(int key, Object value) {
		_map.put(key, value);
	}
}
