/*
 * Carries a CORBA system exception as a SOAP fault: an AxisFault that also acts as a bean with an
 * unsigned minor code and a completion status. Axis reads the static TypeDesc to map both fields
 * to XML elements and uses bean serializers built from it, while writeDetails hands the exception
 * itself to the serialization context as the fault's detail. equals and hashCode look only at
 * these two fields and guard against re-entrant calls.
 */
package com.borland.ws.CORBA;

/**
 * <b>WSDL Type:</b> CORBA.SystemException
 *  
 */
public class CORBASystemException extends org.apache.axis.AxisFault  implements java.io.Serializable {
    /**
     * Typed as UnsignedInt so it maps to xsd:unsignedInt, as the metadata below declares.
     */
    private org.apache.axis.types.UnsignedInt minor;
    private com.borland.ws.CORBA.CORBACompletion_status completion_status;
    /**
     * Constructor
     */
    public CORBASystemException() {
    }
    /**
     * Constructor
     */
    public CORBASystemException(
        org.apache.axis.types.UnsignedInt minor,
        com.borland.ws.CORBA.CORBACompletion_status completion_status) {
        this.minor = minor;
        this.completion_status = completion_status;
    }
    /**
     * Returns value of minor field
     * @return value of minor field
     */
    public org.apache.axis.types.UnsignedInt getMinor() {
        return minor;
    }
    /**
     * Sets value of minor field.
     */
    public void setMinor(org.apache.axis.types.UnsignedInt minor) {
        this.minor = minor;
    }
    /**
     * Returns value of completion_status field
     * @return value of completion_status field
     */
    public com.borland.ws.CORBA.CORBACompletion_status getCompletion_status() {
        return completion_status;
    }
    /**
     * Sets value of completion_status field.
     */
    public void setCompletion_status(com.borland.ws.CORBA.CORBACompletion_status completion_status) {
        this.completion_status = completion_status;
    }
    /**
     * Records the object under comparison, so a nested equals on the same instance returns an
     * identity check rather than recursing.
     */
    private java.lang.Object __equalsCalc=null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof com.borland.ws.CORBA.CORBASystemException)) return false;
        com.borland.ws.CORBA.CORBASystemException other = (com.borland.ws.CORBA.CORBASystemException) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Only minor and completion_status are compared; the fault message, code and other
        // AxisFault state do not affect equality.
        _equals = true &&
            ((this.minor==null && other.getMinor()==null) || 
             (this.minor!=null &&
              this.minor.equals(other.getMinor()))) &&
            ((this.completion_status==null && other.getCompletion_status()==null) || 
             (this.completion_status!=null &&
              this.completion_status.equals(other.getCompletion_status())));
        __equalsCalc = null;
        return _equals;
    }
    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        // The flag makes a re-entrant hashCode return 0, so a cycle through the fields cannot
        // recurse forever.
        __hashCodeCalc = true;
        // Starts at 1 and adds each non-null field's hash, so two null fields give 1.
        int _hashCode = 1;
        if (getMinor() != null) {
            _hashCode += getMinor().hashCode();
        }
        if (getCompletion_status() != null) {
            _hashCode += getCompletion_status().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(CORBASystemException.class, true);

    static {
        // This block fills the typeDesc declared just above; static initializers run in text
        // order, so the declaration must stay first.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://www.omg.org/IDL-WSDL/1.0/", "CORBA.SystemException"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("minor");
        elemField.setXmlName(new javax.xml.namespace.QName("", "minor"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "unsignedInt"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("completion_status");
        elemField.setXmlName(new javax.xml.namespace.QName("", "completion_status"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.omg.org/IDL-WSDL/1.0/", "CORBA.completion_status"));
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
        // mechType is ignored, and a fresh serializer is built on each call over the shared
        // TypeDesc.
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
    @Override
    public void writeDetails(javax.xml.namespace.QName qname, org.apache.axis.encoding.SerializationContext context)
            throws java.io.IOException
    {
        // Hands this object to the serialization context under qname with no extra attributes, so
        // the serializer registered for this type writes the fault detail.
        context.serialize(qname, null, this);
    }
}
