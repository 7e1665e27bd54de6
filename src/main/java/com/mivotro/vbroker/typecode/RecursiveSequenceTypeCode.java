package com.mivotro.vbroker.typecode;

import java.util.IdentityHashMap;

import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.TCKind;

/**
 * The deprecated sequence of an enclosing struct or union: offset 1 names the struct or union
 * that immediately encloses the sequence, 2 the one around that, and so on. The element type
 * is set when that enclosing type is built.
 */
public class RecursiveSequenceTypeCode extends BoundContentTypeCode {
	private final int _offset;

	// in the order of ORB.create_recursive_sequence_tc(bound, offset)
	public RecursiveSequenceTypeCode(int bound, int offset) {
		super(TCKind._tk_sequence, bound, null);
		_offset = offset;
	}

	public org.omg.CORBA.TypeCode content_type() {
		if (_content == null)
			throw new BAD_TYPECODE("Recursive sequence not inside its enclosing type");
		return _content;
	}

	void resolve(NamedContainerTypeCode owner, int depth, IdentityHashMap<Object, Object> seen) {
		if (_content == null && _offset == depth)
			_content = owner;
	}
}
