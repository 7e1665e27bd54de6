package com.mivotro.vbroker.rmi.CORBA;

// Minor codes of the system exceptions raised by RMI-IIOP marshalling.
public interface MinorCodes {

	int BASE = 0x4d560000;

	// A value's class differs from the local one and the sender gave no CodeBase to read it with.
	int MISSING_RUN_TIME_CODE_BASE = BASE | 1;
}
