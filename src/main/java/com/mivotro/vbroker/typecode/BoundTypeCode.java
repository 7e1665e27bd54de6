package com.mivotro.vbroker.typecode;

/** string and wstring: a bound, 0 for unbounded. */
public class BoundTypeCode extends TypeCode {
	protected final int _bound;

	public BoundTypeCode(int kind, int bound) {
		super(kind);
		_bound = bound;
	}

	public int length() {
		return _bound;
	}
}
