package com.mivotro.vbroker.typecode;

import java.util.IdentityHashMap;

import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;

/**
 * struct and exception (named, typed members) and enum (names only); base of union and value.
 * When it is built, the recursive placeholders with its id below its members, and the recursive
 * sequences whose offset reaches it, are pointed at it, and the members refer to it directly.
 */
public class NamedContainerTypeCode extends NamedTypeCode {
	protected final String[] _names;
	protected final org.omg.CORBA.TypeCode[] _types;

	public NamedContainerTypeCode(int kind, String id, String name, StructMember[] members) {
		this(kind, id, name, members.length);
		for (int i = 0; i < members.length; i++) {
			_names[i] = members[i].name;
			_types[i] = members[i].type;
		}
		resolve();
	}

	public NamedContainerTypeCode(int kind, String id, String name, String[] members) {
		super(kind, id, name);
		_names = members.clone();
		_types = null;
	}

	protected NamedContainerTypeCode(int kind, String id, String name, int count) {
		super(kind, id, name);
		_names = new String[count];
		_types = new org.omg.CORBA.TypeCode[count];
	}

	protected final void resolve() {
		IdentityHashMap<Object, Object> seen = new IdentityHashMap<Object, Object>();
		seen.put(this, this);
		resolve(this, 1, seen);
	}

	void resolve(NamedContainerTypeCode owner, int depth, IdentityHashMap<Object, Object> seen) {
		if (_types != null)
			for (int i = 0; i < _types.length; i++)
				_types[i] = link(_types[i], owner, depth, seen);
	}

	public int member_count() {
		return _names.length;
	}

	public String member_name(int index) throws Bounds {
		checkIndex(index, _names.length);
		return _names[index];
	}

	public org.omg.CORBA.TypeCode member_type(int index) throws BadKind, Bounds {
		if (_kind.value() == TCKind._tk_enum)
			throw new BadKind();
		checkIndex(index, _types.length);
		return _types[index];
	}
}
