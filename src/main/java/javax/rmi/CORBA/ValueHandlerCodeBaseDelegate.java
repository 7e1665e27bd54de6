package javax.rmi.CORBA;

/**
 * A value handler that serves the CodeBase operations (class metadata for senders' values)
 * in process.
 */
public interface ValueHandlerCodeBaseDelegate {

	org.omg.SendingContext.CodeBaseOperations getRunTimeCodeBaseDelegate();
}
