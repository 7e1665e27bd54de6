/*
 * A synchronized LIFO stack of FieldWriters: getFieldWriter pops one or creates a new one, and
 * returnFieldWriter resets a writer and keeps it only while room remains.
 */
package com.mivotro.vbroker.rmi.CORBA;

// Keeps up to size idle FieldWriters for reuse.
final class FieldWriterPool {

	private final FieldWriter[] _idle;

	private int _count;

	FieldWriterPool(int size) {
		_idle = new FieldWriter[size];
	}

	synchronized FieldWriter getFieldWriter() {
		return _count > 0 ? _idle[--_count] : new FieldWriter();
	}

	synchronized void returnFieldWriter(FieldWriter writer) {
		writer.reset();
		if (_count < _idle.length)
			_idle[_count++] = writer;
	}
}
