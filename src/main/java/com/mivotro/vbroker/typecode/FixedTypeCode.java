/*
 * A fixed-point type code that holds the digit count and scale returned by fixed_digits and
 * fixed_scale.
 */
package com.mivotro.vbroker.typecode;

public class FixedTypeCode extends TypeCode {
	private final short _digits;
	private final short _scale;

	public FixedTypeCode(int kind, short digits, short scale) {
		super(kind);
		_digits = digits;
		_scale = scale;
	}

	public short fixed_digits() {
		return _digits;
	}

	public short fixed_scale() {
		return _scale;
	}
}
