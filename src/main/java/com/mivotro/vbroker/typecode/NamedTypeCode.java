package com.mivotro.vbroker.typecode;

/** Kinds with a repository id and a name: objref, abstract and local interface, native. */
public class NamedTypeCode extends TypeCode {
	protected final String _id;
	protected final String _name;

	public NamedTypeCode(int kind, String id, String name) {
		super(kind);
		_id = id == null ? "" : id;
		_name = name == null ? "" : name;
	}

	public String id() {
		return _id;
	}

	public String name() {
		return _name;
	}
}
