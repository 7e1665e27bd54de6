/*
 * A placeholder that TypeCode.link replaces while a NamedContainerTypeCode with the same id
 * resolves its members. resolveTo binds it once, and afterwards it answers the bound type. Every
 * accessor except id goes through target, so any use before binding raises BAD_TYPECODE.
 */
package com.mivotro.vbroker.typecode;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;

/**
 * Placeholder for a struct, union or value type that is still being built. The enclosing type
 * with the same id takes its place when it is created; until then only id() answers.
 */
public class RecursiveTypeCode extends TypeCode {
	private final String _id;
	private org.omg.CORBA.TypeCode _resolved;

	public RecursiveTypeCode(String id) {
		// kind() never reports this _tk_null, because it asks target.
		super(TCKind._tk_null);
		_id = id;
	}

	org.omg.CORBA.TypeCode resolveTo(NamedContainerTypeCode owner) {
		// Binds only to a container whose id matches, and only once. When the ids differ it
		// returns itself, so link leaves the placeholder in place for an outer container to try.
		if (_resolved == null && _id.equals(owner._id))
			_resolved = owner;
		return _resolved == null ? this : _resolved;
	}

	/** The type this placeholder stands for. */
	public org.omg.CORBA.TypeCode target() {
		if (_resolved == null)
			throw new BAD_TYPECODE("Recursive type code " + _id + " used outside its enclosing type");
		return _resolved;
	}

	public TCKind kind() {
		return target().kind();
	}

	public boolean equal(org.omg.CORBA.TypeCode tc) {
		return target().equal(tc);
	}

	public boolean equivalent(org.omg.CORBA.TypeCode tc) {
		return target().equivalent(tc);
	}

	public String id() {
		return _id;
	}

	public String name() throws BadKind {
		return target().name();
	}

	public int member_count() throws BadKind {
		return target().member_count();
	}

	public String member_name(int index) throws BadKind, Bounds {
		return target().member_name(index);
	}

	public org.omg.CORBA.TypeCode member_type(int index) throws BadKind, Bounds {
		return target().member_type(index);
	}

	public Any member_label(int index) throws BadKind, Bounds {
		return target().member_label(index);
	}

	public org.omg.CORBA.TypeCode discriminator_type() throws BadKind {
		return target().discriminator_type();
	}

	public int default_index() throws BadKind {
		return target().default_index();
	}

	public short member_visibility(int index) throws BadKind, Bounds {
		return target().member_visibility(index);
	}

	public short type_modifier() throws BadKind {
		return target().type_modifier();
	}

	public org.omg.CORBA.TypeCode concrete_base_type() throws BadKind {
		return target().concrete_base_type();
	}
}
