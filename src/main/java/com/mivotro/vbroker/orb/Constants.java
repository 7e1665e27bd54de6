/*
 * Shared constants: EMPTY_BYTE_ARRAY is one zero-length byte array.
 */
package com.mivotro.vbroker.orb;

public interface Constants {
  byte[] EMPTY_BYTE_ARRAY = new byte[0];
}
