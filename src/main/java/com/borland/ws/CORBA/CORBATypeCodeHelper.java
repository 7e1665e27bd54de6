/*
 * Translates type codes in both directions between org.omg.CORBA.TypeCode and the SOAP-side
 * CORBATypeCode bean. Simple kinds are mapped directly: toCORBA asks a primitive type-code
 * factory, and toSOAP builds a bean with a fixed schema namespace and prefixed type name.
 * Constructed kinds are delegated by reflection to a generated class named by a mapped prefix plus
 * "Helper", calling its static toCORBATypeCode or toSOAPTypeCode. Failures surface as MARSHAL when
 * going to CORBA and as null when going to SOAP.
 */
package com.borland.ws.CORBA;

/**
 * Helper for converting type codes between their CORBA and SOAP forms.
 **/
public class CORBATypeCodeHelper {

    /**
     * Converts a SOAP-side type code into a CORBA TypeCode.
     * Primitive kinds map to the primitive type codes, complex kinds
     * are resolved through the generated helper class of the type.
     * @param soapTC The SOAP-side type code.
     * @return The matching CORBA TypeCode.
     **/
    public static org.omg.CORBA.TypeCode toCORBA(CORBATypeCode soapTC) {
        // CORBATCKind codes equal the TCKind values, so the switch can use TCKind constants
        // directly. A bean with no kind throws NullPointerException here. Principal and fixed, the
        // only CORBATCKind codes not listed, fall through to the MARSHAL below.
        int kind      = soapTC.getKind().getIntValue();
        switch (kind){
          case org.omg.CORBA.TCKind._tk_null:
          case org.omg.CORBA.TCKind._tk_void:
          case org.omg.CORBA.TCKind._tk_short:
          case org.omg.CORBA.TCKind._tk_long:
          case org.omg.CORBA.TCKind._tk_ushort:
          case org.omg.CORBA.TCKind._tk_ulong:
          case org.omg.CORBA.TCKind._tk_float:
          case org.omg.CORBA.TCKind._tk_double:
          case org.omg.CORBA.TCKind._tk_boolean:
          case org.omg.CORBA.TCKind._tk_char:
          case org.omg.CORBA.TCKind._tk_octet:
          case org.omg.CORBA.TCKind._tk_any:
          case org.omg.CORBA.TCKind._tk_TypeCode:
          case org.omg.CORBA.TCKind._tk_string:
          case org.omg.CORBA.TCKind._tk_longlong:
          case org.omg.CORBA.TCKind._tk_ulonglong:
          case org.omg.CORBA.TCKind._tk_longdouble:
          case org.omg.CORBA.TCKind._tk_wchar:
          case org.omg.CORBA.TCKind._tk_wstring:
              // Simple kinds need no name lookup; the kind code alone selects the type code.
              return com.mivotro.vbroker.typecode.TypeCode.get_primitive_tc(kind);

          case org.omg.CORBA.TCKind._tk_objref:
          case org.omg.CORBA.TCKind._tk_struct:
          case org.omg.CORBA.TCKind._tk_union:
          case org.omg.CORBA.TCKind._tk_enum:
          case org.omg.CORBA.TCKind._tk_sequence:
          case org.omg.CORBA.TCKind._tk_array:
          case org.omg.CORBA.TCKind._tk_alias:
          case org.omg.CORBA.TCKind._tk_except:
          case org.omg.CORBA.TCKind._tk_value:
          case org.omg.CORBA.TCKind._tk_value_box:
          case org.omg.CORBA.TCKind._tk_native:
          case org.omg.CORBA.TCKind._tk_abstract_interface:
            // These kinds are resolved by type name through a generated helper instead of by code.
            return SOAPComplexType_toCORBA(soapTC);
        }
        throw new org.omg.CORBA.MARSHAL("Illegal type: " + kind + " when converting from SOAP-Java typecode to CORBA typecode");
    }

    public static org.omg.CORBA.TypeCode SOAPComplexType_toCORBA(CORBATypeCode soapTC) {
        String typename = soapTC.getTypename();
        try {
            // A null definition throws NullPointerException here, which the catch turns into
            // MARSHAL.
            String namespace = soapTC.getDefinition().toString();
            // Ensures exactly one slash between namespace and type name: definition "a/b" with
            // typename "T" gives the key "a/b/T", and "a/b/" gives the same key.
            if (!namespace.endsWith("/"))
                namespace += "/";
            String IRName = SOAPCORBANameMapper.getHelperFrmWSDLType(namespace+soapTC.getTypename());
            // The mapped name is a class-name prefix; the helper must be loadable by Class.forName
            // from this class's loader and expose a public no-argument static toCORBATypeCode.
            Class helperClass = Class.forName(IRName + "Helper");
            java.lang.reflect.Method m = helperClass.getMethod("toCORBATypeCode", null);
            // The receiver is ignored because the method is static. A non-static method would fail
            // here and raise MARSHAL.
            return (org.omg.CORBA.TypeCode)m.invoke(helperClass, null);
        }
        catch (Exception ex) {
            // Every failure, whether name mapping, class loading, reflection, an exception inside
            // the helper or the cast, becomes MARSHAL carrying the type name and the cause's text.
            throw new org.omg.CORBA.MARSHAL("Cannot convert " + typename + ": " + ex);
        }
    }

    /**
     * Converts a CORBA TypeCode into its SOAP-side type code.
     * @param corbaTC The CORBA TypeCode.
     * @return The matching SOAP-side type code, or null if it cannot be built.
     **/
    public static CORBATypeCode toSOAP(org.omg.CORBA.TypeCode corbaTC) {
        // A null argument throws NullPointerException here, outside the try, so it is not turned
        // into null.
        int kindInt = corbaTC.kind().value();

        // The try is needed because URI construction can throw a checked exception; its catch also
        // absorbs every MARSHAL thrown below, so those paths return null too.
        try {
          switch (kindInt) {
            case org.omg.CORBA.TCKind._tk_null:
            case org.omg.CORBA.TCKind._tk_void:
                // Null and void both map to the type name "NULL" and keep their own kind.
                return new CORBATypeCode(new org.apache.axis.types.URI("http://www.w3.org/2001/XMLSchema"), "NULL", CORBATCKind.fromInt(kindInt));

            case org.omg.CORBA.TCKind._tk_string:
            case org.omg.CORBA.TCKind._tk_wstring:
                // Narrow and wide strings share xsd:string; only the kind tells them apart.
                return new CORBATypeCode(new org.apache.axis.types.URI("http://www.w3.org/2001/XMLSchema"), "xsd:string", CORBATCKind.fromInt(kindInt));

            case org.omg.CORBA.TCKind._tk_short:
                return new CORBATypeCode(new org.apache.axis.types.URI("http://www.w3.org/2001/XMLSchema"), "xsd:short", CORBATCKind.fromInt(kindInt));

            case org.omg.CORBA.TCKind._tk_long:
                return new CORBATypeCode(new org.apache.axis.types.URI("http://www.w3.org/2001/XMLSchema"), "xsd:int", CORBATCKind.fromInt(kindInt));

            case org.omg.CORBA.TCKind._tk_ushort:
                return new CORBATypeCode(new org.apache.axis.types.URI("http://www.w3.org/2001/XMLSchema"), "xsd:unsignedShort", CORBATCKind.fromInt(kindInt));

            case org.omg.CORBA.TCKind._tk_ulong:
                return new CORBATypeCode(new org.apache.axis.types.URI("http://www.w3.org/2001/XMLSchema"), "xsd:unsignedInt", CORBATCKind.fromInt(kindInt));

            case org.omg.CORBA.TCKind._tk_longlong:
                return new CORBATypeCode(new org.apache.axis.types.URI("http://www.w3.org/2001/XMLSchema"), "xsd:long", CORBATCKind.fromInt(kindInt));

            case org.omg.CORBA.TCKind._tk_ulonglong:
                return new CORBATypeCode(new org.apache.axis.types.URI("http://www.w3.org/2001/XMLSchema"), "xsd:unsignedLong", CORBATCKind.fromInt(kindInt));

            // Kinds with no XML Schema counterpart use the IDL-WSDL namespace and a corba:
            // prefixed name.
            case org.omg.CORBA.TCKind._tk_TypeCode:
                return new CORBATypeCode(new org.apache.axis.types.URI("http://www.omg.org/IDL-WSDL/1.0/"), "corba:CORBA.TypeCode", CORBATCKind.fromInt(kindInt));

            case org.omg.CORBA.TCKind._tk_wchar:
                return new CORBATypeCode(new org.apache.axis.types.URI("http://www.omg.org/IDL-WSDL/1.0/"), "corba:CORBA.wchar", CORBATCKind.fromInt(kindInt));

            case org.omg.CORBA.TCKind._tk_char:
                return new CORBATypeCode(new org.apache.axis.types.URI("http://www.omg.org/IDL-WSDL/1.0/"), "corba:CORBA.char", CORBATCKind.fromInt(kindInt));

            case org.omg.CORBA.TCKind._tk_boolean:
                return new CORBATypeCode(new org.apache.axis.types.URI("http://www.w3.org/2001/XMLSchema"), "xsd:boolean", CORBATCKind.fromInt(kindInt));

            case org.omg.CORBA.TCKind._tk_octet:
                return new CORBATypeCode(new org.apache.axis.types.URI("http://www.w3.org/2001/XMLSchema"), "xsd:unsignedByte", CORBATCKind.fromInt(kindInt));

            case org.omg.CORBA.TCKind._tk_float:
                return new CORBATypeCode(new org.apache.axis.types.URI("http://www.w3.org/2001/XMLSchema"), "xsd:float", CORBATCKind.fromInt(kindInt));

            case org.omg.CORBA.TCKind._tk_double:
                return new CORBATypeCode(new org.apache.axis.types.URI("http://www.w3.org/2001/XMLSchema"), "xsd:double", CORBATCKind.fromInt(kindInt));

            case org.omg.CORBA.TCKind._tk_any:
                return new CORBATypeCode(new org.apache.axis.types.URI("http://www.omg.org/IDL-WSDL/1.0/"), "corba:CORBA.Any", CORBATCKind.fromInt(kindInt));

            case org.omg.CORBA.TCKind._tk_objref:
                return new CORBATypeCode(new org.apache.axis.types.URI("http://www.omg.org/IDL-WSDL/1.0/"), "corba:CORBA.ObjectReference", CORBATCKind.fromInt(kindInt));

            // Complex types
            case org.omg.CORBA.TCKind._tk_sequence:
            case org.omg.CORBA.TCKind._tk_array:
            case org.omg.CORBA.TCKind._tk_struct:
            case org.omg.CORBA.TCKind._tk_union:
            case org.omg.CORBA.TCKind._tk_enum:
            case org.omg.CORBA.TCKind._tk_alias:
            case org.omg.CORBA.TCKind._tk_except:
            case org.omg.CORBA.TCKind._tk_value:
            case org.omg.CORBA.TCKind._tk_value_box:
            case org.omg.CORBA.TCKind._tk_abstract_interface:
                return CORBAComplexType_toSOAP(corbaTC);

            // Code 33 lies outside the 0 to 32 range of CORBATCKind; the MARSHAL raised here is
            // caught below like the rest.
            case 33: // tk_local_interface
                throw new org.omg.CORBA.MARSHAL("Cannot unmarshal local interface", 1330446340, org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);

            // Kinds not listed, such as fixed, Principal, longdouble and native, end up here
            // and also return null.
            default:
                throw new org.omg.CORBA.MARSHAL("Illegal type: " + kindInt +
                                                " when converting from CORBA typecode to SOAP-Java typecode");
          }
        }
        catch(Exception ex) { return null; }
    }

    public static CORBATypeCode CORBAComplexType_toSOAP(org.omg.CORBA.TypeCode corbaTC) {
        try {
          // Maps the type's repository id to a class-name prefix and calls the generated helper's
          // static toSOAPTypeCode. If id() throws BadKind for a kind with no repository id, or any
          // lookup, reflection or cast step fails, null is returned.
          String className = SOAPCORBANameMapper.getHelperFrmTypeId(corbaTC.id());
          Class helperClass = Class.forName(className + "Helper");
          java.lang.reflect.Method m = helperClass.getMethod("toSOAPTypeCode", null);
          return (CORBATypeCode) m.invoke(helperClass, null);
        }
        catch(Exception ex) { return null; }
    }
}
