/*
 * A synchronized LIFO stack of FieldReaders: getFieldReader pops one or creates a new one, and
 * returnFieldReader resets a reader and keeps it only while room remains.
 */
package com.mivotro.vbroker.rmi.CORBA;

// Keeps up to size idle FieldReaders for reuse.
final class FieldReaderPool {

	private final FieldReader[] _idle;

	private int _count;

	FieldReaderPool(int size) {
		_idle = new FieldReader[size];
	}

	synchronized FieldReader getFieldReader() {
		return _count > 0 ? _idle[--_count] : new FieldReader();
	}

	synchronized void returnFieldReader(FieldReader reader) {
		reader.reset();
		if (_count < _idle.length)
			_idle[_count++] = reader;
	}
}
