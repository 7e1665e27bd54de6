package com.mivotro.vbroker.compiler.util;

/**
 * Receives the errors found while a compiler maps Java types to IDL; arg is one message argument
 * or an Object[] of them.
 */
public interface ErrorReporter {

	void error(String key, Object arg);

	void fatal(String key, Object arg);

	void warn(String key, Object arg);
}
