package com.mivotro.vbroker.CORBA;

/**
 * Basic object adapter type named by the ORB's BOA_init; no adapter of this kind is provided.
 */
public interface BOA {
}
