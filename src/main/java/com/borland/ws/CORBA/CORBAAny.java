/*
 * Holds a CORBA Any as a SOAP bean: a type code paired with an arbitrary Java value, plus the Axis
 * metadata that maps both fields to XML elements. Axis calls the static getTypeDesc, getSerializer
 * and getDeserializer, and the bean serializers reach the fields through the getters and setters
 * using the one shared TypeDesc. CORBAAnyHelper builds these objects from org.omg.CORBA.Any and
 * reads them back, choosing how to cast the value from the type code's kind.
 */
package com.borland.ws.CORBA;

/**
 * <b>WSDL Type</b>: CORBA.Any
 *
 */
public class CORBAAny  implements java.io.Serializable {
    /**
     * CORBAAnyHelper switches on this field's kind, so the Java class of value must match what
     * that kind expects.
     */
    private com.borland.ws.CORBA.CORBATypeCode type;
    private java.lang.Object value;
    /**
     * Constructor
     */
    public CORBAAny() {
    }
    /**
     * Constructor
     */
    public CORBAAny(
        com.borland.ws.CORBA.CORBATypeCode type,
        java.lang.Object value) {
        this.type = type;
        this.value = value;
    }
    /**
     * Returns value of type field
     * @return value of type field
     */
    public com.borland.ws.CORBA.CORBATypeCode getType() {
        return type;
    }
    /**
     * Sets value of type field.
     */
    public void setType(com.borland.ws.CORBA.CORBATypeCode type) {
        this.type = type;
    }
    /**
     * Returns value of value field
     * @return value of value field
     */
    public java.lang.Object getValue() {
        return value;
    }
    /**
     * Sets value of value field.
     */
    public void setValue(java.lang.Object value) {
        this.value = value;
    }
    /**
     * Holds the object being compared while an equals call is in progress, so a nested call on the
     * same instance, as in a cyclic graph, answers by identity instead of recursing again.
     */
    private java.lang.Object __equalsCalc=null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof com.borland.ws.CORBA.CORBAAny)) return false;
        com.borland.ws.CORBA.CORBAAny other = (com.borland.ws.CORBA.CORBAAny) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Each field matches when both sides are null or when this side's equals accepts the
        // other; the value uses its own equals, so a Short 1 and a Long 1 are unequal.
        _equals = true &&
            ((this.type==null && other.getType()==null) || 
             (this.type!=null &&
              this.type.equals(other.getType()))) &&
            ((this.value==null && other.getValue()==null) || 
             (this.value!=null &&
              this.value.equals(other.getValue())));
        __equalsCalc = null;
        return _equals;
    }
    /**
     * Set while hashCode runs, so a re-entrant call through a cycle returns 0 instead of recursing
     * without end.
     */
    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // Starts at 1 and adds each non-null field's hash; null fields add nothing, so a bean with
        // both fields null hashes to 1.
        int _hashCode = 1;
        if (getType() != null) {
            _hashCode += getType().hashCode();
        }
        if (getValue() != null) {
            _hashCode += getValue().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(CORBAAny.class, true);

    static {
        // This block fills the typeDesc declared above it; static initializers run in text order,
        // so the declaration must stay first.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://www.omg.org/IDL-WSDL/1.0/", "CORBA.Any"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("type");
        elemField.setXmlName(new javax.xml.namespace.QName("", "type"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.omg.org/IDL-WSDL/1.0/", "CORBA.TypeCode"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("value");
        elemField.setXmlName(new javax.xml.namespace.QName("", "value"));
        // The value is declared xsd:anyType, leaving its XML type open to whatever object is
        // stored.
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
    }
    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }
    /**
     * Get Custom Serializer
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // mechType is not used; each call builds a new serializer over the same shared TypeDesc.
        return 
          new  org.apache.axis.encoding.ser.BeanSerializer(
            _javaType, _xmlType, typeDesc);
    }
    /**
     * Get Custom Deserializer
     */
    public static org.apache.axis.encoding.Deserializer getDeserializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }
}
