package com.mivotro.vbroker.typecode;

import java.util.IdentityHashMap;

/** sequence and array: a bound (array length) and an element type. */
public class BoundContentTypeCode extends BoundTypeCode {
	protected org.omg.CORBA.TypeCode _content;

	public BoundContentTypeCode(int kind, int bound, org.omg.CORBA.TypeCode content) {
		super(kind, bound);
		_content = content;
	}

	public org.omg.CORBA.TypeCode content_type() {
		return _content;
	}

	void resolve(NamedContainerTypeCode owner, int depth, IdentityHashMap<Object, Object> seen) {
		_content = link(_content, owner, depth, seen);
	}
}
