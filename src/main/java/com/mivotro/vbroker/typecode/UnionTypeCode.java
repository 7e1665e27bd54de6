/*
 * A union type code built from UnionMember entries, with names, types and labels copied in order.
 * The default index is -1 when no label is an octet. resolve then binds recursive placeholders in
 * the member types and in the discriminator.
 */
package com.mivotro.vbroker.typecode;

import java.util.IdentityHashMap;

import org.omg.CORBA.Any;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.TypeCodePackage.Bounds;

/** union: the default member is the one whose label is the octet 0. */
public class UnionTypeCode extends NamedContainerTypeCode {
	private org.omg.CORBA.TypeCode _discriminator;
	private final Any[] _labels;
	private int _default = -1;

	public UnionTypeCode(int kind, String id, String name, org.omg.CORBA.TypeCode discriminator, UnionMember[] members) {
		super(kind, id, name, members.length);
		_discriminator = discriminator;
		_labels = new Any[members.length];
		for (int i = 0; i < members.length; i++) {
			_names[i] = members[i].name;
			_types[i] = members[i].type;
			_labels[i] = members[i].label;
			// A later octet-labelled member overrides an earlier one. Example: labels long 1,
			// octet, long 2 give default index 1.
			if (_labels[i].type().kind().value() == TCKind._tk_octet)
				_default = i;
		}
		// Called only after _discriminator is set, because the resolve override links it too.
		resolve();
	}

	void resolve(NamedContainerTypeCode owner, int depth, IdentityHashMap<Object, Object> seen) {
		super.resolve(owner, depth, seen);
		_discriminator = link(_discriminator, owner, depth, seen);
	}

	public Any member_label(int index) throws Bounds {
		checkIndex(index, _labels.length);
		return _labels[index];
	}

	public org.omg.CORBA.TypeCode discriminator_type() {
		return _discriminator;
	}

	public int default_index() {
		return _default;
	}
}
