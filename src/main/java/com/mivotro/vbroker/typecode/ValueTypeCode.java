/*
 * Describes a value type as a TypeCode. The constructor copies each ValueMember's name, type and
 * access into three parallel arrays, so index i means the same member in each. The resolve
 * override first runs the container's own resolution, then passes the concrete base through link.
 */
package com.mivotro.vbroker.typecode;

import java.util.IdentityHashMap;

import org.omg.CORBA.ValueMember;
import org.omg.CORBA.TypeCodePackage.Bounds;

/** value type: modifier, concrete base (null when none) and members with their visibility. */
public class ValueTypeCode extends NamedContainerTypeCode {
	private final short _modifier;
	/**
	 * Not final because resolve replaces it with whatever link returns; a null base is never
	 * linked.
	 */
	private org.omg.CORBA.TypeCode _base;
	private final short[] _access;

	public ValueTypeCode(int kind, String id, String name, short modifier, org.omg.CORBA.TypeCode base,
			ValueMember[] members) {
		super(kind, id, name, members.length);
		_modifier = modifier;
		_base = base;
		_access = new short[members.length];
		for (int i = 0; i < members.length; i++) {
			_names[i] = members[i].name;
			_types[i] = members[i].type;
			_access[i] = members[i].access;
		}
		resolve();
	}

	void resolve(NamedContainerTypeCode owner, int depth, IdentityHashMap<Object, Object> seen) {
		super.resolve(owner, depth, seen);
		if (_base != null)
			_base = link(_base, owner, depth, seen);
	}

	public short member_visibility(int index) throws Bounds {
		checkIndex(index, _access.length);
		return _access[index];
	}

	public short type_modifier() {
		return _modifier;
	}

	public org.omg.CORBA.TypeCode concrete_base_type() {
		return _base;
	}
}
