package com.mivotro.vbroker.CORBA.portable;

/** The ORB's output streams. */
public abstract class OutputStream extends org.omg.CORBA_2_3.portable.OutputStream {
}
