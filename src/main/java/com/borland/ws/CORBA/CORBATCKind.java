/*
 * Defines a closed set of CORBA type-code kinds as singleton objects, each pairing a string name
 * with an integer kind code, for use as an enumeration in Axis SOAP mappings. Every constant
 * registers itself in two static lookup maps as it is built, so fromValue, fromString and fromInt
 * turn a name or a code back into that same instance. Because each kind exists once, equality is
 * identity, and readResolve restores that identity after Java deserialization. The static
 * serializer, deserializer and TypeDesc accessors give Axis an enum-style encoding under the
 * CORBATCKind XML type.
 */
package com.borland.ws.CORBA;

public class CORBATCKind implements java.io.Serializable {
    /**
     * Numeric kind code; the constants use 0 through 32, and fromInt looks instances up by this
     * value.
     */
    private int _intValue_;
    /**
     * String name of the kind; it is the key in _table_, the result of toString and the basis of
     * hashCode.
     */
    private java.lang.String _value_;
    /**
     * Name-to-instance registry filled by the constructor. Both maps must be declared, and so
     * initialized, above the constants: static initializers run in source order, and a constructor
     * running before a map exists would throw NullPointerException during class initialization. A
     * name used twice would replace the earlier instance in the map.
     */
    private static java.util.HashMap _table_ = new java.util.HashMap();
    /**
     * Code-to-instance registry keyed by boxed Integer, filled by the constructor alongside
     * _table_; a repeated code keeps only the last instance built with it.
     */
    private static java.util.HashMap _intEnumMap_ = new java.util.HashMap();

    /**
     * String names of the kinds; each is passed to the matching constructor call below and becomes
     * a key that fromValue accepts.
     */
    public static final java.lang.String __tk_null = "_tk_null";

    public static final java.lang.String __tk_void = "_tk_void";

    public static final java.lang.String __tk_short = "_tk_short";

    public static final java.lang.String __tk_long = "_tk_long";

    public static final java.lang.String __tk_ushort = "_tk_ushort";

    public static final java.lang.String __tk_ulong = "_tk_ulong";

    public static final java.lang.String __tk_float = "_tk_float";

    public static final java.lang.String __tk_double = "_tk_double";

    public static final java.lang.String __tk_boolean = "_tk_boolean";

    public static final java.lang.String __tk_char = "_tk_char";

    public static final java.lang.String __tk_octet = "_tk_octet";

    public static final java.lang.String __tk_any = "_tk_any";

    public static final java.lang.String __tk_Typecode =
        "_tk_Typecode";

    public static final java.lang.String __tk_Principal =
        "_tk_Principal";

    public static final java.lang.String __tk_objref = "_tk_objref";

    public static final java.lang.String __tk_struct = "_tk_struct";

    public static final java.lang.String __tk_union = "_tk_union";

    public static final java.lang.String __tk_enum = "_tk_enum";

    public static final java.lang.String __tk_string = "_tk_string";

    public static final java.lang.String __tk_sequence = "_tk_sequence";

    public static final java.lang.String __tk_array = "_tk_array";

    public static final java.lang.String __tk_alias = "_tk_alias";

    public static final java.lang.String __tk_except = "_tk_except";

    public static final java.lang.String __tk_longlong =
        "_tk_longlong";

    public static final java.lang.String __tk_ulonglong =
        "_tk_ulonglong";

    public static final java.lang.String __tk_longdouble =
        "_tk_longdouble";

    public static final java.lang.String __tk_wchar = "_tk_wchar";

    public static final java.lang.String __tk_wstring =
        "_tk_wstring";

    public static final java.lang.String __tk_fixed = "_tk_fixed";

    public static final java.lang.String __tk_value = "_tk_value";

    public static final java.lang.String __tk_value_box =
        "_tk_value_box";

    public static final java.lang.String __tk_native =
        "_tk_native";

    public static final java.lang.String __tk_abstract_interface =
        "_tk_abstract_interface";

    /**
     * Integer codes 0 to 32 in the standard CORBA TCKind order, so each code equals the matching
     * org.omg.CORBA.TCKind value, which lets the type-code helper switch on getIntValue using
     * TCKind constants.
     */
    public static final int _corba_tk_null = 0;

    public static final int _corba_tk_void = 1;

    public static final int _corba_tk_short = 2;

    public static final int _corba_tk_long = 3;

    public static final int _corba_tk_ushort = 4;

    public static final int _corba_tk_ulong = 5;

    public static final int _corba_tk_float = 6;

    public static final int _corba_tk_double = 7;

    public static final int _corba_tk_boolean = 8;

    public static final int _corba_tk_char = 9;

    public static final int _corba_tk_octet = 10;

    public static final int _corba_tk_any = 11;

    public static final int _corba_tk_TypeCode = 12;

    public static final int _corba_tk_Principal = 13;

    public static final int _corba_tk_objref = 14;

    public static final int _corba_tk_struct = 15;

    public static final int _corba_tk_union = 16;

    public static final int _corba_tk_enum = 17;

    public static final int _corba_tk_string = 18;

    public static final int _corba_tk_sequence = 19;

    public static final int _corba_tk_array = 20;

    public static final int _corba_tk_alias = 21;

    public static final int _corba_tk_except = 22;

    public static final int _corba_tk_longlong = 23;

    public static final int _corba_tk_ulonglong = 24;

    public static final int _corba_tk_longdouble = 25;

    public static final int _corba_tk_wchar = 26;

    public static final int _corba_tk_wstring = 27;

    public static final int _corba_tk_fixed = 28;

    public static final int _corba_tk_value = 29;

    public static final int _corba_tk_value_box = 30;

    public static final int _corba_tk_native = 31;

    public static final int _corba_tk_abstract_interface = 32;

    /**
     * One instance per kind; building each registers it in both maps, so every lookup returns one
     * of these objects. Example: fromInt(12) and fromValue("_tk_Typecode") both return
     * _tk_Typecode.
     */
    public static final com.borland.ws.CORBA.CORBATCKind _tk_null =
        new com.borland.ws.CORBA.CORBATCKind(__tk_null, _corba_tk_null);

    public static final com.borland.ws.CORBA.CORBATCKind _tk_void =
        new com.borland.ws.CORBA.CORBATCKind(__tk_void, _corba_tk_void);

    public static final com.borland.ws.CORBA.CORBATCKind _tk_short =
        new com.borland.ws.CORBA.CORBATCKind(__tk_short, _corba_tk_short);

    public static final com.borland.ws.CORBA.CORBATCKind _tk_long =
        new com.borland.ws.CORBA.CORBATCKind(__tk_long, _corba_tk_long);

    public static final com.borland.ws.CORBA.CORBATCKind _tk_ushort =
        new com.borland.ws.CORBA.CORBATCKind(__tk_ushort, _corba_tk_ushort);

    public static final com.borland.ws.CORBA.CORBATCKind _tk_ulong =
        new com.borland.ws.CORBA.CORBATCKind(__tk_ulong, _corba_tk_ulong);

    public static final com.borland.ws.CORBA.CORBATCKind _tk_float =
        new com.borland.ws.CORBA.CORBATCKind(__tk_float, _corba_tk_float);

    public static final com.borland.ws.CORBA.CORBATCKind _tk_double =
        new com.borland.ws.CORBA.CORBATCKind(__tk_double, _corba_tk_double);

    public static final com.borland.ws.CORBA.CORBATCKind _tk_boolean =
        new com.borland.ws.CORBA.CORBATCKind(__tk_boolean, _corba_tk_boolean);

    public static final com.borland.ws.CORBA.CORBATCKind _tk_char =
        new com.borland.ws.CORBA.CORBATCKind(__tk_char, _corba_tk_char);

    public static final com.borland.ws.CORBA.CORBATCKind _tk_octet =
        new com.borland.ws.CORBA.CORBATCKind(__tk_octet, _corba_tk_octet);

    public static final com.borland.ws.CORBA.CORBATCKind _tk_any =
        new com.borland.ws.CORBA.CORBATCKind(__tk_any, _corba_tk_any);

    public static final com.borland.ws.CORBA.CORBATCKind _tk_Typecode =
        new com.borland.ws.CORBA.CORBATCKind(__tk_Typecode, _corba_tk_TypeCode);

    public static final com.borland.ws.CORBA.CORBATCKind _tk_Principal =
        new com.borland.ws.CORBA.CORBATCKind(__tk_Principal, _corba_tk_Principal);

    public static final com.borland.ws.CORBA.CORBATCKind _tk_objref =
        new com.borland.ws.CORBA.CORBATCKind(__tk_objref, _corba_tk_objref);

    public static final com.borland.ws.CORBA.CORBATCKind _tk_struct =
        new com.borland.ws.CORBA.CORBATCKind(__tk_struct, _corba_tk_struct);

    public static final com.borland.ws.CORBA.CORBATCKind _tk_union =
        new com.borland.ws.CORBA.CORBATCKind(__tk_union, _corba_tk_union);

    public static final com.borland.ws.CORBA.CORBATCKind _tk_enum =
        new com.borland.ws.CORBA.CORBATCKind(__tk_enum, _corba_tk_enum);

    public static final com.borland.ws.CORBA.CORBATCKind _tk_string =
        new com.borland.ws.CORBA.CORBATCKind(__tk_string, _corba_tk_string);

    public static final com.borland.ws.CORBA.CORBATCKind _tk_sequence =
        new com.borland.ws.CORBA.CORBATCKind(__tk_sequence, _corba_tk_sequence);

    public static final com.borland.ws.CORBA.CORBATCKind _tk_array =
        new com.borland.ws.CORBA.CORBATCKind(__tk_array, _corba_tk_array);

    public static final com.borland.ws.CORBA.CORBATCKind _tk_alias =
        new com.borland.ws.CORBA.CORBATCKind(__tk_alias, _corba_tk_alias);

    public static final com.borland.ws.CORBA.CORBATCKind _tk_except =
        new com.borland.ws.CORBA.CORBATCKind(__tk_except, _corba_tk_except);

    public static final com.borland.ws.CORBA.CORBATCKind _tk_longlong =
        new com.borland.ws.CORBA.CORBATCKind(__tk_longlong, _corba_tk_longlong);

    public static final com.borland.ws.CORBA.CORBATCKind _tk_ulonglong =
        new com.borland.ws.CORBA.CORBATCKind(__tk_ulonglong, _corba_tk_ulonglong);

    public static final com.borland.ws.CORBA.CORBATCKind _tk_longdouble =
        new com.borland.ws.CORBA.CORBATCKind(__tk_longdouble,
                                             _corba_tk_longdouble);

    public static final com.borland.ws.CORBA.CORBATCKind _tk_wchar =
        new com.borland.ws.CORBA.CORBATCKind(__tk_wchar, _corba_tk_wchar);

    public static final com.borland.ws.CORBA.CORBATCKind _tk_wstring =
        new com.borland.ws.CORBA.CORBATCKind(__tk_wstring, _corba_tk_wstring);

    public static final com.borland.ws.CORBA.CORBATCKind _tk_fixed =
        new com.borland.ws.CORBA.CORBATCKind(__tk_fixed, _corba_tk_fixed);

    public static final com.borland.ws.CORBA.CORBATCKind _tk_value =
        new com.borland.ws.CORBA.CORBATCKind(__tk_value, _corba_tk_value);

    public static final com.borland.ws.CORBA.CORBATCKind _tk_value_box =
        new com.borland.ws.CORBA.CORBATCKind(__tk_value_box, _corba_tk_value_box);

    public static final com.borland.ws.CORBA.CORBATCKind _tk_native =
        new com.borland.ws.CORBA.CORBATCKind(__tk_native, _corba_tk_native);

    public static final com.borland.ws.CORBA.CORBATCKind _tk_abstract_interface =
        new com.borland.ws.CORBA.CORBATCKind(__tk_abstract_interface,
                                             _corba_tk_abstract_interface);

    /**
     * Protected, so instances come only from the constants here or from subclasses; every instance
     * built is added to both maps, and a later one with the same name or code replaces the earlier
     * entry.
     */
    protected CORBATCKind(java.lang.String value, int intValue) {
        _value_ = value;
        _intValue_ = intValue;
        _table_.put(_value_, this);
        _intEnumMap_.put(new Integer(_intValue_), this);
    }

    public java.lang.String getValue() {
        return _value_;
    }

    public int getIntValue() {
        return _intValue_;
    }

    /**
     * Looks the name up in _table_. An unknown name, or null since no null key is ever stored,
     * yields null from the map and becomes an IllegalArgumentException with no message.
     */
    public static com.borland.ws.CORBA.CORBATCKind fromValue(java.lang.String value)
        throws java.lang.IllegalArgumentException {
        com.borland.ws.CORBA.CORBATCKind enumeration =
            (com.borland.ws.CORBA.CORBATCKind)
            _table_.get(value);
        if (enumeration == null)
            throw new java.lang.IllegalArgumentException();
        return enumeration;
    }

    /**
     * Delegates to fromValue, so it accepts and rejects exactly the same strings; the output of
     * toString round-trips through it.
     */
    public static com.borland.ws.CORBA.CORBATCKind fromString(java.lang.String value)
        throws java.lang.IllegalArgumentException {
        return fromValue(value);
    }

    /**
     * Boxes the code and looks it up in _intEnumMap_; codes outside 0 to 32, such as 33, have no
     * entry and cause IllegalArgumentException.
     */
    public static com.borland.ws.CORBA.CORBATCKind fromInt(int intValue)
        throws java.lang.IllegalArgumentException {
        com.borland.ws.CORBA.CORBATCKind enumeration =
            (com.borland.ws.CORBA.CORBATCKind)
            _intEnumMap_.get(new Integer(intValue));
        if (enumeration == null) {
            throw new java.lang.IllegalArgumentException();
        }
        return enumeration;
    }

    /**
     * Identity comparison suffices because each kind is a registered singleton and readResolve
     * swaps deserialized copies for it; a copy obtained any other way would not equal its
     * constant.
     */
    public boolean equals(java.lang.Object obj) {
        return (obj == this);
    }

    /**
     * Derived from the name, which stays consistent with identity equality since one instance has
     * one name.
     */
    public int hashCode() {
        return toString().hashCode();
    }

    public java.lang.String toString() {
        return _value_;
    }

    /**
     * Java deserialization creates a new object without running this constructor, so it is never
     * registered; returning the registered instance for the same name keeps identity equality
     * working. An unknown name makes fromValue throw IllegalArgumentException, which is unchecked,
     * not an ObjectStreamException.
     */
    public java.lang.Object readResolve() throws
        java.io.ObjectStreamException {
        return fromValue(_value_);
    }

    /**
     * mechType is not used; each call builds a new EnumSerializer from the Java class and XML
     * qualified name passed in.
     */
    public static org.apache.axis.encoding.Serializer getSerializer(java.lang.String mechType,
        java.lang.Class _javaType, javax.xml.namespace.QName _xmlType) {
        return
            new org.apache.axis.encoding.ser.
            EnumSerializer(_javaType, _xmlType);
    }

    /**
     * Counterpart of getSerializer, also ignoring mechType and building a new EnumDeserializer per
     * call.
     */
    public static org.apache.axis.encoding.Deserializer getDeserializer(
        java.lang.String mechType, java.lang.Class _javaType,
        javax.xml.namespace.QName _xmlType) {
        return
            new org.apache.axis.encoding.ser.
            EnumDeserializer(_javaType, _xmlType);
    }

    /**
     * Type metadata returned by getTypeDesc; it is declared after the constants, so it is
     * initialized after all of them are registered.
     */
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(com.borland.ws.CORBA.
                                                 CORBATCKind.class);

    static {
        // Gives the type its XML name CORBATCKind in the IDL-WSDL namespace; no field descriptions
        // are added.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://www.omg.org/IDL-WSDL/1.0/",
                                                          "CORBATCKind"));
    }

    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }
}
