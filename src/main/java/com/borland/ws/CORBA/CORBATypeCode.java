/*
 * Holds a SOAP-side description of a CORBA type code as a bean with three properties: a definition
 * URI, a type name and a CORBATCKind. Equality and hashing consider only the definition and type
 * name, and both use per-instance flags to stop re-entrant calls. Static Axis metadata describes
 * the definition and typename elements, and the bean serializer and deserializer are built from
 * it.
 */
package com.borland.ws.CORBA;

public class CORBATypeCode implements java.io.Serializable {
    private org.apache.axis.types.URI definition;
    private java.lang.String typename;
    private com.borland.ws.CORBA.CORBATCKind kind;
    /**
     * Object currently being compared in equals, or null when no comparison is running; a nested
     * call against that same object returns true instead of recursing again.
     */
    private java.lang.Object __equalsCalc = null;
    /**
     * Set while hashCode runs so that a re-entrant call returns 0 rather than recursing.
     */
    private boolean __hashCodeCalc = false;

    public CORBATypeCode() {
    }

    public CORBATypeCode(org.apache.axis.types.URI definition, java.lang.String typename,
                         com.borland.ws.CORBA.CORBATCKind kind) {
        this.definition = definition;
        this.typename = typename;
        this.kind = kind;
    }

    public org.apache.axis.types.URI getDefinition() {
        return definition;
    }

    public void setDefinition(org.apache.axis.types.URI definition) {
        this.definition = definition;
    }

    public java.lang.String getTypename() {
        return typename;
    }

    public void setTypename(java.lang.String typename) {
        this.typename = typename;
    }

    public com.borland.ws.CORBA.CORBATCKind getKind() {
        return kind;
    }

    public void setKind(com.borland.ws.CORBA.CORBATCKind kind) {
        this.kind = kind;
    }

    /**
     * Synchronized so the guard field is not shared between threads mid-comparison. Two type codes
     * with equal definition and typename are equal even when their kinds differ; in each field
     * null matches only null.
     */
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof CORBATypeCode)) {
            return false;
        }
        CORBATypeCode other = (CORBATypeCode) obj;
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        // A comparison is already under way: report equality only if it is with the same object,
        // which cuts off cycles.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        _equals = ((this.definition == null && other.getDefinition() == null) ||
                   (this.definition != null &&
                    this.definition.equals(other.getDefinition()))) &&
                  ((this.typename == null && other.getTypename() == null) ||
                   (this.typename != null &&
                    this.typename.equals(other.getTypename())));
        // Cleared before returning so the next call performs a full comparison.
        __equalsCalc = null;
        return _equals;
    }

    /**
     * Adds the hashes of the same two fields equals uses onto a start value of 1, so equal objects
     * hash alike. Example: a null definition with typename "xsd:int" gives 1 plus that string's
     * hash; both fields null give 1.
     */
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = 1;
        if (getDefinition() != null) {
            _hashCode += getDefinition().hashCode();
        }
        if (getTypename() != null) {
            _hashCode += getTypename().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    /**
     * Metadata shared by the bean serializer and deserializer below; only definition and typename
     * receive element descriptions, so kind has none here.
     */
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(com.borland.ws.CORBA.
                                                 CORBATypeCode.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://www.omg.org/IDL-WSDL/1.0/",
                                                          "CORBA.TypeCode"));
        org.apache.axis.description.ElementDesc elemField =
            new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("definition");
        elemField.setXmlName(new javax.xml.namespace.QName("", "definition"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema",
                                                           "anyURI"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("typename");
        elemField.setXmlName(new javax.xml.namespace.QName("", "typename"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema",
                                                           "string"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
    }

    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }

    /**
     * mechType is not used; each call makes a new BeanSerializer driven by the shared typeDesc.
     */
    public static org.apache.axis.encoding.Serializer getSerializer(java.lang.String mechType,
        java.lang.Class _javaType, javax.xml.namespace.QName _xmlType) {
        return
            new org.apache.axis.encoding.ser.
            BeanSerializer(_javaType, _xmlType, typeDesc);
    }

    public static org.apache.axis.encoding.Deserializer getDeserializer(
        java.lang.String mechType, java.lang.Class _javaType,
        javax.xml.namespace.QName _xmlType) {
        return
            new org.apache.axis.encoding.ser.
            BeanDeserializer(_javaType, _xmlType, typeDesc);
    }

}
