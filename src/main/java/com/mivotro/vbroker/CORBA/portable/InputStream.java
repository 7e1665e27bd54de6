package com.mivotro.vbroker.CORBA.portable;

/** The ORB's input streams; values are loaded through getClassLoader(). */
public abstract class InputStream extends org.omg.CORBA_2_3.portable.InputStream {

	public ClassLoader getClassLoader() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return loader != null ? loader : InputStream.class.getClassLoader();
	}
}
