package com.mivotro.vbroker.typecode;

import java.util.IdentityHashMap;

/** alias and value box: a named type code around another one. */
public class NamedContentTypeCode extends NamedTypeCode {
	private org.omg.CORBA.TypeCode _content;

	public NamedContentTypeCode(int kind, String id, String name, org.omg.CORBA.TypeCode content) {
		super(kind, id, name);
		_content = content;
	}

	public org.omg.CORBA.TypeCode content_type() {
		return _content;
	}

	void resolve(NamedContainerTypeCode owner, int depth, IdentityHashMap<Object, Object> seen) {
		_content = link(_content, owner, depth, seen);
	}
}
