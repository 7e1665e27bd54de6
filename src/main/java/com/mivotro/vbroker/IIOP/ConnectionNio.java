package com.mivotro.vbroker.IIOP;

import com.mivotro.vbroker.ProtocolEngine.ProtocolAdapter;
import com.mivotro.vbroker.orb.ORB;
import com.mivotro.vbroker.orb.SocketSCMnio;
import com.mivotro.vbroker.util.VBLogLevel;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OMGVMCID;
import org.omg.CORBA.TIMEOUT;
import org.omg.CORBA.TRANSIENT;

/**
 * IIOP connection that does its reads and writes through the socket's SocketChannel, using private
 * selectors to wait when the channel moves no bytes.
 */
public class ConnectionNio extends Connection

{

  /**
   * Constructor
   * 
   * @param orb
   *          ORB
   * @param sock
   *          Socket
   */
  public ConnectionNio(ORB orb, Socket sock)
  {
    super(orb, sock);

    // The socket must come from a SocketChannel, because Socket.getChannel returns null otherwise
    // and every read, write and close here goes through _sc.
    _sc = _socket.getChannel();
  } 

  /**
   * Determines whether another message is available to be read from the
   * connection.
   * 
   * @return boolean true if so, else false
   * @param timeout
   *          int the timeout value
   */
  public boolean nextMessageAvailable(int timeout)
  {
    // The channel is registered for OP_READ only on the call that opens hotSelector, so it is
    // registered once per selector.
    boolean createdHotSelector = false; 

    if (hotSelector == null) {
      try {
        hotSelector = Selector.open();
      } 
      catch (Exception e) {
        if (_observer != null && _observer._logger != null &&_observer._logger.isLoggingAllowed(VBLogLevel.WARN)){
          // The flag is static, so this warning is logged at most once per process, not once per
          // connection.
          if (selectorWarninglogged == false){
            _observer._logger.warning("ConnectionNio.nMA()", "Error opening selector. It is recommended that the limit on number of open files per process be raised.");
            selectorWarninglogged = true;
          }
          if (_observer != null && _observer._logger != null &&_observer._logger.isLoggingAllowed(VBLogLevel.DEBUG))
          _observer._logger.debug(null, e);
        }
        // A selector that cannot be opened is reported as "no message" rather than as a connection
        // failure.
        return false;
      }
      createdHotSelector = true;
    } 

    try {
      if (createdHotSelector) {
        if (!_sc.isOpen()) {
          throw new COMM_FAILURE("SocketChannel is closed");
        }
	
        _sc.register(hotSelector, SelectionKey.OP_READ);
      }

      int numUpdate;

      // A timeout of 0 means poll, since select(0) would block with no limit.
      if (timeout == 0) numUpdate = hotSelector.selectNow();
      else numUpdate = hotSelector.select(timeout);

      if (numUpdate == 0) return false;

      // Clearing the selected keys lets the next select count this key again; a key left in the
      // set may not be counted, so a later call could return false with data waiting.
      hotSelector.selectedKeys().clear();
      return true;
    } 
    catch (ClosedChannelException e) {
      // A closed channel fails without calling close(); other I/O errors close the connection
      // first.
      throw new COMM_FAILURE(e.toString());
    } 
    catch (IOException e) {
      if (_observer != null && _observer._logger != null &&_observer._logger.isLoggingAllowed(VBLogLevel.DEBUG))
      _observer._logger.debug(null, e);

      close();
      throw new COMM_FAILURE(e.toString());
    }
  } 

  /**
   * Reads the given number of bytes at the given offset from the connection.
   * 
   * @param count
   *          int the number of bytes
   * @param offset
   *          int the number of bytes to skip in the buffer
   * @param buffer
   *          byte[] buffer to contain the bytes
   * @param timeout
   *          long the time to block while reading, in units of 100 nanoseconds
   * @exception COMM_FAILURE
   *              if an exception occurs on the connection
   * @exception TIMEOUT
   *              if the read times out
   */
  public void read(boolean timeout_set, boolean dont_whack, byte[] buffer,
      int offset, int count, long timeout)
  {
    try {
      if (timeout > 0) {
        // Timeout arrives in 100 ns units and becomes milliseconds, e.g. 50,000,000 becomes 5000
        // ms.
        timeout /= 10000;
      } 

      long t0;
      long t1;
      if (_observer != null && _observer._logger != null &&_observer._logger.isLoggingAllowed(VBLogLevel.DEBUG))
      _observer._logger.debug("Reading " + count + " bytes at offset "
          + offset + " from " + _socket + " with timeout " + timeout
          + " msecs ... ");

      // With no timeout requested, 0 is passed to setSoTimeout, which means no limit.
      if (!timeout_set) {
        timeout = 0;
      } 

      int total = count;
      int numBytes;

      // The buffer wraps the caller's array, so bytes land directly at offset and its position
      // advances on each read.
      ByteBuffer b = ByteBuffer.wrap(buffer, offset, count);

      while (count > 0) {
        // setSoTimeout is called only when the value changes from the last read.
        if (_lastReadTimeoutVal != timeout) {
          _socket.setSoTimeout((int) timeout);
          _lastReadTimeoutVal = timeout;
        }// if

        numBytes = _sc.read(b);

        // A read of 0 bytes waits on hotSelector for readability up to _spinnerTime ms, or up to
        // what is left of the timeout, then the loop reads again.
        if (numBytes == 0) {
          if (hotSelector == null) {
            hotSelector = Selector.open();
            _sc.register(hotSelector, SelectionKey.OP_READ);
          }// if

          t0 = System.currentTimeMillis();
          if (hotSelector.select(timeout > 0 && timeout < _spinnerTime ? timeout : _spinnerTime) > 0) hotSelector.selectedKeys()
              .clear();
          t1 = System.currentTimeMillis();

          // The wait counts against the timeout, which stays positive until it is spent.
          if (timeout > 0) {
            if (t1 - t0 >= timeout) throw new SocketTimeoutException();
            timeout -= t1 - t0;
            continue;
          }
        } 

        // -1 is end of stream, which is reported as a COMM_FAILURE.
        if (numBytes == -1) {
          throw new IOException("Peer disconnected socket");
        } 

        offset += numBytes;
        count -= numBytes;
        // Once some bytes have arrived, timeout drops to 0, so a later interruption is handled as
        // a COMM_FAILURE, not a TIMEOUT.
        timeout = 0; // Now that we succeed reading once,

        // disable timeout.
      } 

      if (_observer != null && _observer._logger != null &&_observer._logger.isLoggingAllowed(VBLogLevel.DEBUG))
      _observer._logger.debug("complete");
      _readBytes += total;
    } 
    catch (IOException e) {
      // TIMEOUT is raised only while timeout is still positive, that is, before any bytes were
      // read.
      if (timeout > 0 && e instanceof java.io.InterruptedIOException) {
        if (_observer != null && _observer._logger != null &&_observer._logger.isLoggingAllowed(VBLogLevel.DEBUG))
        _observer._logger.debug("timed out");
        throw new TIMEOUT("Read timed out", OMGVMCID.value,
            CompletionStatus.COMPLETED_MAYBE);
      } 

      if (_observer != null && _observer._logger != null &&_observer._logger.isLoggingAllowed(VBLogLevel.DEBUG))
      _observer._logger.debug("failed");
      close();
      throw new COMM_FAILURE(e.toString());
    }// catch
  } 

  /**
   * Writes the given number of bytes at the given offset from the connection.
   * 
   * @param count
   *          int the number of bytes
   * @param offset
   *          int the number of bytes to skip in the buffer
   * @param buffer
   *          byte[] buffer containing the bytes
   * @param timeout
   *          long the time to block while writing, in units of 100 nanoseconds
   * @exception TIMEOUT
   *              if the write times out
   * @exception TRANSIENT
   *              if an exception occurs on the connection
   */
  public void write(boolean timeout_set, boolean dont_whack, byte[] buffer,
      int offset, int count, long timeout)
  {
    // A connection that close() has already shut rejects writes at once.
    if (_socketClosed){
       throw new TRANSIENT(); 
    }

    long maxAllowedTime = 0; // Applies only in Timeout Case
    ByteBuffer b = ByteBuffer.wrap(buffer, offset, count);
    try {
      long prepTime = 0;
      long netTime = 0; // Applies only in Timeout Case

      if (timeout > 0) {
        timeout /= 10000;
        // maxAllowedTime is one budget shared by waiting for other writers and waiting for the
        // channel to accept bytes.
        maxAllowedTime = timeout;
        prepTime = System.currentTimeMillis();
      } 

      int numBytes;
      int totalBytes = 0;

      synchronized (_writeMon) {

        // Only one thread writes at a time; others wait on _writeMon, and an interrupt just
        // re-checks the flag.
        while (_isWriting){

          try {
            if (_observer != null && _observer._logger != null &&_observer._logger.isLoggingAllowed(VBLogLevel.DEBUG))
            _observer._logger.debug("Nio.write. Waiting with timeout " + timeout); 

            if (timeout > 0){
              _writeMon.wait(timeout);
    	    }
            else{
			  _writeMon.wait();
		    } 

            if (_observer != null && _observer._logger != null &&_observer._logger.isLoggingAllowed(VBLogLevel.DEBUG))
            _observer._logger.debug("Nio.write. Wakes up"); 
          }
          catch (InterruptedException e){
		    if (_observer != null && _observer._logger != null &&_observer._logger.isLoggingAllowed(VBLogLevel.DEBUG))
            _observer._logger.debug("Nio.write. Wakes up by interrupt");
          }

          if (maxAllowedTime > 0){

            netTime = (System.currentTimeMillis() - prepTime);

            if (netTime >= maxAllowedTime){

	          if (_observer != null && _observer._logger != null &&_observer._logger.isLoggingAllowed(VBLogLevel.DEBUG))
                 _observer._logger.debug("Nio.write. Timeout expires while waiting with elasped0=" + netTime); 
		
              throw new SocketTimeoutException(); // Timeout!!
            }

           // The next wait uses what is left of the budget, e.g. 3000 ms allowed with 1200 ms
           // elapsed leaves 1800 ms.
           timeout = (maxAllowedTime - netTime);

	        if (_observer != null && _observer._logger != null &&_observer._logger.isLoggingAllowed(VBLogLevel.DEBUG))
            _observer._logger.debug("Nio.write. Remaining timeout=" + timeout);
          }	  
        }// while

        // The flag is set under the monitor, and only a thread that set it reaches the finally
        // block that clears it and wakes one waiter.
        _isWriting = true;
      } // synchronized

      if (_observer != null && _observer._logger != null &&_observer._logger.isLoggingAllowed(VBLogLevel.DEBUG))
      _observer._logger.debug("Nio.write. Writing " + count + " bytes at offset "
          + offset + " to " + _socket + " timeout " + timeout + " msecs... ");

      _actualSendTime = 0;

      try{

        while (b.hasRemaining()) {

          numBytes = _sc.write(b);

          if (_observer != null && _observer._logger != null &&_observer._logger.isLoggingAllowed(VBLogLevel.DEBUG))
       	    _observer._logger.debug("Nio.write. Finish writing " + numBytes + " bytes!");

          if (numBytes > 0){
        	  totalBytes += numBytes;
        	  continue;
          } 

          // A write of 0 bytes means the send buffer is full; the code waits for OP_WRITE on a
          // selector that is created once and then reused.
          if (_writeSelector == null){

        	  if (_observer != null && _observer._logger != null &&_observer._logger.isLoggingAllowed(VBLogLevel.DEBUG))
        		  _observer._logger.debug("Nio.write. Creating Selector"); 

        	  _writeSelector = Selector.open();

          }

          if (_selKey == null){

        	  _selKey = _sc.register(_writeSelector, SelectionKey.OP_WRITE);

          }

          if (_observer != null && _observer._logger != null &&_observer._logger.isLoggingAllowed(VBLogLevel.DEBUG))
        	  _observer._logger.debug("Nio.write. Before select with timeout=" + timeout);

          // With no budget, timeout is 0 here and select waits until the channel is writable.
          int numUpdate = _writeSelector.select(timeout);

          if (_observer != null && _observer._logger != null &&_observer._logger.isLoggingAllowed(VBLogLevel.DEBUG))
        	  _observer._logger.debug("Nio.write. After select with numKeysUpdated=" + numUpdate);

          if (_writeSelector != null) _writeSelector.selectedKeys().clear();

          if (maxAllowedTime > 0){

            netTime = (System.currentTimeMillis() - prepTime);

        	if (netTime >= maxAllowedTime){

        		if (_observer != null && _observer._logger != null &&_observer._logger.isLoggingAllowed(VBLogLevel.DEBUG))
        			_observer._logger.debug("Nio.write. Timeout expires while selecting with elasped=" + netTime); 

        		throw new SocketTimeoutException(); // Timeout!!
        	} // if

        	timeout = (maxAllowedTime - netTime);

          }

        } // while (hasRemaining)


        if (_observer != null && _observer._logger != null &&_observer._logger.isLoggingAllowed(VBLogLevel.DEBUG))
        	_observer._logger.debug("Nio.write. Completed writing " + totalBytes + " bytes.");

        _writeBytes += totalBytes;

      }// try

      finally{

        synchronized (_writeMon){

          _isWriting = false;

          if (_observer != null && _observer._logger != null &&_observer._logger.isLoggingAllowed(VBLogLevel.DEBUG))
           	_observer._logger.debug("Nio.write. Wakes up another thread"); 

          _writeMon.notify();

        }// synchronized
      }// try-finally

    }
    catch (IOException e) {

       if (_observer != null && _observer._logger != null &&_observer._logger.isLoggingAllowed(VBLogLevel.DEBUG))
         _observer._logger.debug("Nio.write. Write failed, caught exception " + e.toString(), e); 

       // A timeout throws TIMEOUT and leaves the connection open; any other I/O error closes it
       // and throws TRANSIENT.
       if (e instanceof SocketTimeoutException && maxAllowedTime > 0){

    	   if (_observer != null && _observer._logger != null &&_observer._logger.isLoggingAllowed(VBLogLevel.DEBUG))
       		_observer._logger.debug("Nio.write. Throwing TIMEOUT"); 

    	   throw new TIMEOUT(e.toString());

       }

       close();

       if (_observer != null && _observer._logger != null &&_observer._logger.isLoggingAllowed(VBLogLevel.DEBUG))
         _observer._logger.debug("Nio.write. Throwing TRANSIENT");
 
      throw new TRANSIENT(e.toString());

    } 
    catch (Throwable ex){
      if (_observer != null && _observer._logger != null &&_observer._logger.isLoggingAllowed(VBLogLevel.DEBUG))
        _observer._logger.debug("Nio.write. Write Failed, caught exception " + ex.toString() + ", throwing TRANSIENT", ex); 

      throw new TRANSIENT(ex.toString());
    }
    
  } 

  /**
   * Closes the socket on which the connection was opened.
   * 
   * @exception COMM_FAILURE
   *              if an exception occurs closing the socket
   */
  public void close()
  {
    try {
      _sc.close();
      // The flag is set only when closing the channel succeeded.
      _socketClosed = true;
      // The channel's socket is released only once no selector holds a key of it.
      if (hotSelector != null) hotSelector.close();
      hotSelector = null;
      if (_writeSelector != null) _writeSelector.close();
    } 
    catch (IOException e) {
      throw new COMM_FAILURE(e.toString());
    } catch (java.lang.NullPointerException e){

    }// catch

  } 

  /**
   * Sets the protocol adapter for this connection.
   */
  public void setProtocolAdapter(ProtocolAdapter pa)
  {
    // The adapter must be a ServerProtocolAdapter, or this cast throws ClassCastException.
    _pa = (ServerProtocolAdapter) pa;
  } 

  public void setSocketSCM(SocketSCMnio scm){
    _socketSCM = scm;
  }

  public void reregisterForRead(){
    
    try{
      // Closing hotSelector drops its registration of the channel; when hotSelector is null, the
      // failure is ignored.
      hotSelector.close();
    }
    catch (Exception e){
    }
    // After this, the next nextMessageAvailable opens a new selector and registers the channel
    // again.
    hotSelector = null;

    SelectionKey sk = _sc.keyFor(_scmSelector);

    // only hand the key back to the SCM while it is still valid
    if (sk != null && sk.isValid())
    {
      // The busy count drops only when the key is handed back to the SCM.
      decrementBusyCount();
      _socketSCM.addForSelection(sk);
    }
  }

  public void setSCMSelector(Selector sel){
    _scmSelector = sel;
  }

  private synchronized void print(String s) {
    System.out.println("ConnectionNio\t:" + Thread.currentThread() + "\t" + s);
  }

  public synchronized void incrementBusyCount() { _busyCount ++; }
  public synchronized void decrementBusyCount() { _busyCount --; }
  public synchronized int getBusyCount()        { return _busyCount; }

  private Selector      hotSelector = null;
  private Selector      _writeSelector = null;
  private Object        _writeMon = new Object();
  private boolean       _isWriting = false;
  private SelectionKey  _selKey = null;

  /** Used for reading from Selector */
  protected Selector   _scmSelector = null;

  /** SocketSCM. Used for reregistering in SocketChannel */
  protected SocketSCMnio _socketSCM = null;
  private static final boolean       debug = false;

  protected SocketChannel _sc;
  protected ServerProtocolAdapter _pa;

  private final int _spinnerTime = 2000;
  private static boolean selectorWarninglogged =false;
  
  private int _busyCount = 0;

}
