package com.mivotro.vbroker.CORBA;

import com.mivotro.vbroker.CORBA.portable.InputStream;
import com.mivotro.vbroker.CORBA.portable.OutputStream;

import java.util.Properties;

/**
 * The ORB type of this product: the OMG ORB plus the stream factories and the bind and BOA entry
 * points that its implementations provide.
 */
public abstract class ORB extends org.omg.CORBA_2_3.ORB {

  public abstract InputStream create_input_stream(byte[] data);

  public abstract OutputStream create_output_stream(byte[] buffer);

  public abstract InputStream create_cdr_input_stream(byte[] data);

  public abstract OutputStream create_cdr_output_stream(byte[] buffer);

  public abstract org.omg.CORBA.portable.OutputStream create_cdr_output_stream();

  public abstract org.omg.CORBA.Object bind(String type_id, String sap, String options, BindOptions bindOptions);

  public abstract org.omg.CORBA.Object bind(String type_id, byte[] oid, String sap, BindOptions bindOptions);

  public abstract BOA BOA_init();

  public abstract BOA BOA_init(String boaId, Properties props);
}
