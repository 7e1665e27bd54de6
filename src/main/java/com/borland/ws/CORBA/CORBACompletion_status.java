/*
 * Three constants, built once at class load, each register under their string value in _table_.
 * fromValue and fromString look values up there, and readResolve sends a deserialized copy through
 * the same lookup. getSerializer, getDeserializer and getTypeDesc give Axis the enum serializers
 * and the XML type that the class maps to.
 */
package com.borland.ws.CORBA;

/**
 * Type-safe enumeration of CORBA completion_status for Axis SOAP binding; each value has exactly
 * one instance, so equals compares identity.
 */
public class CORBACompletion_status implements java.io.Serializable {
    private java.lang.String _value_;
    /**
     * This must stay above the constants: static fields initialize in text order, so if it came
     * after them each constructor would call put on a null map.
     */
    private static java.util.HashMap _table_ = new java.util.HashMap();

    public static final java.lang.String _COMPLETED_YES = "COMPLETED_YES";

    public static final java.lang.String _COMPLETED_NO = "COMPLETED_NO";

    public static final java.lang.String _COMPLETED_MAYBE = "COMPLETED_MAYBE";

    public static final com.borland.ws.CORBA.CORBACompletion_status COMPLETED_YES =
        new com.borland.ws.CORBA.CORBACompletion_status(_COMPLETED_YES);

    public static final com.borland.ws.CORBA.CORBACompletion_status COMPLETED_NO =
        new com.borland.ws.CORBA.CORBACompletion_status(_COMPLETED_NO);

    public static final com.borland.ws.CORBA.CORBACompletion_status COMPLETED_MAYBE =
        new com.borland.ws.CORBA.CORBACompletion_status(_COMPLETED_MAYBE);

    /**
     * Each new instance registers itself, and a later instance with an existing value replaces the
     * earlier one in _table_.
     */
    protected CORBACompletion_status(java.lang.String value) {
        _value_ = value;
        _table_.put(_value_, this);
    }

    public java.lang.String getValue() {
        return _value_;
    }

    /**
     * Keys are case-sensitive: "COMPLETED_NO" gives COMPLETED_NO, but "completed_no" or null finds
     * nothing and throws an IllegalArgumentException without a message.
     */
    public static com.borland.ws.CORBA.CORBACompletion_status fromValue(java.lang.String value)
        throws java.lang.IllegalArgumentException {
        com.borland.ws.CORBA.CORBACompletion_status enumeration =
            (com.borland.ws.CORBA.CORBACompletion_status) _table_.get(value);
        if (enumeration == null)
            throw new java.lang.IllegalArgumentException();
        return enumeration;
    }

    public static com.borland.ws.CORBA.CORBACompletion_status fromString(java.lang.String value)
        throws java.lang.IllegalArgumentException {
        return fromValue(value);
    }

    public boolean equals(java.lang.Object obj) {
        return (obj == this);
    }

    /**
     * Hashes the value string, which agrees with identity equals because each value has one
     * instance.
     */
    public int hashCode() {
        return toString().hashCode();
    }

    public java.lang.String toString() {
        return _value_;
    }

    /**
     * Deserialization builds a new object without running the constructor, so the copy is not in
     * _table_. Replacing it with the registered instance keeps identity equals working. An unknown
     * value throws IllegalArgumentException.
     */
    public java.lang.Object readResolve() throws java.io.ObjectStreamException {
        return fromValue(_value_);
    }

    public static org.apache.axis.encoding.Serializer getSerializer(java.lang.String mechType,
        java.lang.Class _javaType, javax.xml.namespace.QName _xmlType) {
        return new org.apache.axis.encoding.ser.EnumSerializer(_javaType, _xmlType);
    }

    public static org.apache.axis.encoding.Deserializer getDeserializer(java.lang.String mechType,
        java.lang.Class _javaType, javax.xml.namespace.QName _xmlType) {
        return new org.apache.axis.encoding.ser.EnumDeserializer(_javaType, _xmlType);
    }

    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(com.borland.ws.CORBA.CORBACompletion_status.class);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://www.omg.org/IDL-WSDL/1.0/",
                                                          "CORBA.completion_status"));
    }

    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }
}
