package com.mivotro.vbroker.IOP;

/**
 * IOP profile tags.
 */
public interface Constants {
  int TAG_INTERNET_IOP = 0;
}
