/*
 * Converts between org.omg.CORBA.Any and the SOAP bean CORBAAny in both directions. toCORBA
 * switches on the bean's type-code kind, casts the value to the Java wrapper that kind expects and
 * inserts it into a new Any from a shared ORB; toSOAP switches on the Any's kind, records a type
 * code naming a Java class and copies the value out. Nested anys recurse through the same methods,
 * and constructed kinds go to reflective helper classes with static toCORBAAny(Any, Type) or
 * toSOAPAny(Any), located through SOAPCORBANameMapper. Failures surface as org.omg.CORBA.MARSHAL,
 * except where a helper lookup returns quietly.
 */
package com.borland.ws.CORBA;

public class CORBAAnyHelper implements java.io.Serializable {

    /**
     * Created once when the class loads; the no-argument init gives the process-wide ORB, used
     * here only to create Any objects and primitive type codes.
     */
    private static org.omg.CORBA.ORB _orb = org.omg.CORBA.ORB.init();

    public static org.omg.CORBA.Any toCORBA(com.borland.ws.CORBA.CORBAAny soapAny)
	    throws org.omg.CORBA.MARSHAL
    {
	// The Any starts empty; each insert_ call below sets both its value and its type code.
	org.omg.CORBA.Any corbaAny = _orb.create_any();
	// The switch uses the integer kind so the TCKind._tk_ constants can serve as case labels.
	int typeKind = soapAny.getType().getKind().getIntValue();

	switch (typeKind) {
	    case org.omg.CORBA.TCKind._tk_null:
	    case org.omg.CORBA.TCKind._tk_void:
		// These kinds carry no value, so only the type code is set.
		corbaAny.type(_orb.get_primitive_tc(org.omg.CORBA.TCKind.from_int(typeKind)));
		break;
	    case org.omg.CORBA.TCKind._tk_short:
		// Each cast assumes the Java class toSOAP produces for the kind; a different class throws
		// ClassCastException, which is not turned into MARSHAL.
		corbaAny.insert_short(((java.lang.Short) soapAny.getValue()).shortValue());
		break;
	    case org.omg.CORBA.TCKind._tk_long:
		// toSOAP gives a long as a Long.
		corbaAny.insert_long(((java.lang.Number) soapAny.getValue()).intValue());
		break;
	    case org.omg.CORBA.TCKind._tk_ushort:
		// An unsigned short travels as an Integer (as a Short from toSOAP) and is narrowed to its low
		// 16 bits. For example, 65535 becomes the short -1, which has the same bit pattern.
		corbaAny.insert_ushort(((java.lang.Number) soapAny.getValue()).shortValue());
		break;
	    case org.omg.CORBA.TCKind._tk_ulong:
		// A ulong arrives as a Long and keeps only its low 32 bits: 4294967295 becomes the int -1,
		// the same bit pattern the ulong carries.
		corbaAny.insert_ulong(((java.lang.Long) soapAny.getValue()).intValue());
		break;
	    case org.omg.CORBA.TCKind._tk_float:
		corbaAny.insert_float(((java.lang.Float) soapAny.getValue()).floatValue());
		break;
	    case org.omg.CORBA.TCKind._tk_double:
	    // A long double is carried as a Java double and inserted with insert_double, so the
	    // resulting type code is tk_double.
	    case org.omg.CORBA.TCKind._tk_longdouble:
		corbaAny.insert_double(((java.lang.Double) soapAny.getValue()).doubleValue());
		break;
	    case org.omg.CORBA.TCKind._tk_boolean:
		corbaAny.insert_boolean(((java.lang.Boolean) soapAny.getValue()).booleanValue());
		break;
	    case org.omg.CORBA.TCKind._tk_char:
		corbaAny.insert_char(((java.lang.Character) soapAny.getValue()).charValue());
		break;
	    case org.omg.CORBA.TCKind._tk_wchar:
		corbaAny.insert_wchar(((java.lang.Character) soapAny.getValue()).charValue());
		break;
	    case org.omg.CORBA.TCKind._tk_octet:
		// The octet arrives as a Short and keeps its low 8 bits; toSOAP turns octet 0xFF into
		// Short -1, and byteValue turns that back into the same byte.
		corbaAny.insert_octet(((java.lang.Short) soapAny.getValue()).byteValue());
		break;
	    case org.omg.CORBA.TCKind._tk_any:
		// The value of an any-kind bean is itself a CORBAAny, converted recursively and then
		// nested inside this Any.
		org.omg.CORBA.Any valAny = toCORBA((com.borland.ws.CORBA.CORBAAny) soapAny.getValue());
		corbaAny.insert_any(valAny);
		break;
	    case org.omg.CORBA.TCKind._tk_TypeCode:
		break;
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
		// A class mismatch or a non-static helper method leaves corbaAny with nothing inserted.
		convertSOAPAnyComplexType(corbaAny, soapAny);
		break;
	    case org.omg.CORBA.TCKind._tk_longlong:
		corbaAny.insert_longlong(((java.lang.Long)
				soapAny.getValue()).longValue());
		break;
	    case org.omg.CORBA.TCKind._tk_ulonglong:
		// Signed and unsigned 64-bit kinds share the same Long, and the ulonglong bits pass
		// through unchanged.
		corbaAny.insert_ulonglong(((java.lang.Long) soapAny.getValue()).longValue());
		break;
	    case org.omg.CORBA.TCKind._tk_string:
		corbaAny.insert_string((java.lang.String) soapAny.getValue());
		break;
	    case org.omg.CORBA.TCKind._tk_wstring:
		corbaAny.insert_wstring((java.lang.String) soapAny.getValue());
		break;
	    default:
		throw new org.omg.CORBA.MARSHAL("Invalid typecode kind " + typeKind);
	}
	return corbaAny;
    }

    /**
     * Loads the class named by the type's typename and requires the value to be an instance of it.
     * It then calls the static toCORBAAny(Any, thatClass) on the class named typename + "Helper".
     * It returns silently on a class mismatch or a non-static method; any exception becomes
     * MARSHAL.
     */
    public static void convertSOAPAnyComplexType(org.omg.CORBA.Any corbaAny, com.borland.ws.CORBA.CORBAAny soapAny)
    {
	String typeString = soapAny.getType().getTypename();
	try {
	    org.apache.axis.types.URI location = soapAny.getType().getDefinition();
	    // The interface repository id is the definition URI with the typename appended, while the
	    // class name used below is the bare typename.
	    String intfRepID = location.toString() + typeString;
	    String className = typeString;
	    SOAPCORBANameMapper.getHelperFrmWSDLType(intfRepID);

	    java.lang.ClassLoader loader = CORBAAnyHelper.class.getClassLoader();
	    // Passing false loads the class without running its static initializers; the typename must
	    // be a name this loader can resolve.
	    Class valueClass = Class.forName(className, false, loader);
	    java.lang.Object value = soapAny.getValue();
	    // A null value also fails isInstance, so it too returns with nothing inserted.
	    if (!valueClass.isInstance(value)) {
		return;
	    }
	    Class helper = Class.forName(className + "Helper", false, loader);
	    Class[] parm = new Class[2];

	    parm[0] = org.omg.CORBA.Any.class;
	    parm[1] = valueClass;
	    // A helper without this exact signature throws NoSuchMethodException, which the catch
	    // below reports as MARSHAL.
	    java.lang.reflect.Method setFunction = helper.getMethod("toCORBAAny", parm);
	    if (!java.lang.reflect.Modifier.isStatic(setFunction.getModifiers())) {
		return;
	    }

	    java.lang.Object[] param = new java.lang.Object[2];
	    param[0] = corbaAny;
	    param[1] = value;
	    // For a static method the first argument to invoke is ignored; the helper fills corbaAny
	    // in place.
	    setFunction.invoke(helper, param);
	}
	catch (java.lang.Exception e) {
	    // Any exception, including one thrown inside the helper and wrapped by invoke, becomes a
	    // MARSHAL carrying its text.
	    throw new org.omg.CORBA.MARSHAL("Cannot convert " + typeString + ": " + e);
	}
    }

    /**
     * Maps the Any's repository id to a class name through SOAPCORBANameMapper, loads that name
     * plus Helper and calls its static toSOAPAny(Any); when any step throws it returns null, which
     * toSOAP treats as a failed conversion.
     */
    public static com.borland.ws.CORBA.CORBAAny convertCORBAAnyComplexType(org.omg.CORBA.Any corbaAny)
    {
	com.borland.ws.CORBA.CORBAAny soapAny = null;

	try {
	    // Single-argument forName uses this class's loader and initializes the helper class.
	    Class _helperClass = Class.forName(com.borland.ws.CORBA.SOAPCORBANameMapper.getHelperFrmTypeId(corbaAny.type().id()) + "Helper");
	    Class[] _paramClasses = new Class[1];
	    _paramClasses[0] = org.omg.CORBA.Any.class;

	    java.lang.reflect.Method setFunction = _helperClass.getMethod("toSOAPAny", _paramClasses);
	    java.lang.Object[] _params = new java.lang.Object[1];
	    _params[0] = corbaAny;
	    // A helper returning something other than CORBAAny throws ClassCastException here, which
	    // also ends as null.
	    soapAny = (com.borland.ws.CORBA.CORBAAny) setFunction.invoke(_helperClass, _params);
	}
	catch (java.lang.Exception e) {
	}
	return soapAny;
    }

    /**
     * Builds a CORBAAny whose type code carries a definition URI, a Java class name and the Any's
     * kind, then copies the value out by kind; constructed kinds go through
     * convertCORBAAnyComplexType, while unknown kinds and local interfaces throw MARSHAL.
     */
    public static com.borland.ws.CORBA.CORBAAny toSOAP(org.omg.CORBA.Any corbaAny)
	    throws org.omg.CORBA.MARSHAL
    {
	com.borland.ws.CORBA.CORBAAny soapAny = new com.borland.ws.CORBA.CORBAAny();
	org.omg.CORBA.TypeCode tc = corbaAny.type();

	switch (tc.kind().value()) {
	    case org.omg.CORBA.TCKind._tk_short:
	    case org.omg.CORBA.TCKind._tk_ushort:
		// Both 16-bit kinds are reported as java.lang.Short but keep their own kind in the type
		// code, so toCORBA can tell them apart.
		soapAny.setType(new com.borland.ws.CORBA.CORBATypeCode(getTypeCodeDefinition(tc.kind().value()),
								       "java.lang.Short",
								       com.borland.ws.CORBA.CORBATCKind.fromInt(tc.kind().value())));
		// Read from the stream: extract_short refuses a ushort, whose 16 bits are kept as they are.
		soapAny.setValue(new java.lang.Short(corbaAny.create_input_stream().read_short()));
		break;
	    case org.omg.CORBA.TCKind._tk_longlong:
	    case org.omg.CORBA.TCKind._tk_ulonglong:
	    case org.omg.CORBA.TCKind._tk_ulong:
	    case org.omg.CORBA.TCKind._tk_long:
	    case org.omg.CORBA.TCKind._tk_enum:
		soapAny.setType(new com.borland.ws.CORBA.CORBATypeCode(getTypeCodeDefinition(tc.kind().value()),
								       "java.lang.Long",
								       com.borland.ws.CORBA.CORBATCKind.fromInt(tc.kind().value())));
		// An enum gives its member's ordinal; a ulong keeps its 32 bits read as a signed int.
		org.omg.CORBA.portable.InputStream in = corbaAny.create_input_stream();
		// Only the two 64-bit kinds read eight bytes; long, ulong and enum read four and are
		// widened to Long.
		soapAny.setValue(new java.lang.Long(tc.kind().value() == org.omg.CORBA.TCKind._tk_longlong
		    || tc.kind().value() == org.omg.CORBA.TCKind._tk_ulonglong ? in.read_longlong() : in.read_long()));
		break;
	    case org.omg.CORBA.TCKind._tk_float:
		soapAny.setType(new com.borland.ws.CORBA.CORBATypeCode(getTypeCodeDefinition(tc.kind().value()),
								       "java.lang.Float",
								       com.borland.ws.CORBA.CORBATCKind.fromInt(tc.kind().value())));
		soapAny.setValue(new java.lang.Float(corbaAny.extract_float()));
		break;
	    case org.omg.CORBA.TCKind._tk_double:
		soapAny.setType(new com.borland.ws.CORBA.CORBATypeCode(getTypeCodeDefinition(tc.kind().value()),
								       "java.lang.Double",
								       com.borland.ws.CORBA.CORBATCKind.fromInt(tc.kind().value())));
		soapAny.setValue(new java.lang.Double(corbaAny.extract_double()));
		break;
	    case org.omg.CORBA.TCKind._tk_wchar:
		soapAny.setType(new com.borland.ws.CORBA.CORBATypeCode(getTypeCodeDefinition(tc.kind().value()),
								       "java.lang.Character",
								       com.borland.ws.CORBA.CORBATCKind.fromInt(tc.kind().value())));
		soapAny.setValue(new 	java.lang.Character(corbaAny.extract_wchar()));
		break;
	    case org.omg.CORBA.TCKind._tk_boolean:
		soapAny.setType(new com.borland.ws.CORBA.CORBATypeCode(getTypeCodeDefinition(tc.kind().value()),
								       "java.lang.Boolean",
								       com.borland.ws.CORBA.CORBATCKind.fromInt(tc.kind().value())));
		soapAny.setValue(new java.lang.Boolean(corbaAny.extract_boolean()));
		break;
	    case org.omg.CORBA.TCKind._tk_char:
		soapAny.setType(new com.borland.ws.CORBA.CORBATypeCode(getTypeCodeDefinition(tc.kind().value()),
								       "java.lang.Character",
								       com.borland.ws.CORBA.CORBATCKind.fromInt(tc.kind().value())));
		soapAny.setValue(new 	java.lang.Character(corbaAny.extract_char()));
		break;
	    case org.omg.CORBA.TCKind._tk_octet:
		soapAny.setType(new com.borland.ws.CORBA.CORBATypeCode(getTypeCodeDefinition(tc.kind().value()),
								       "java.lang.Short",
								       com.borland.ws.CORBA.CORBATCKind.fromInt(tc.kind().value())));
		// The signed byte is widened, so octet 0xFF becomes Short -1 rather than 255.
		soapAny.setValue(new java.lang.Short((short)corbaAny.extract_octet()));
		break;
	    case org.omg.CORBA.TCKind._tk_any:
		soapAny.setType(new com.borland.ws.CORBA.CORBATypeCode(getTypeCodeDefinition(tc.kind().value()),
								       "com.borland.CORBA.IDL_WSDL.CORBAAny",
								       com.borland.ws.CORBA.CORBATCKind.fromInt(tc.kind().value())));
		// The nested Any is converted recursively, so the stored value is a CORBAAny rather than a
		// Java wrapper.
		soapAny.setValue(toSOAP(corbaAny.extract_any()));
		break;
	    case org.omg.CORBA.TCKind._tk_TypeCode:
		soapAny.setType(new com.borland.ws.CORBA.CORBATypeCode(getTypeCodeDefinition(tc.kind().value()),
								       "com.borland.CORBA.IDL_WSDL.CORBATypeCode",
								       com.borland.ws.CORBA.CORBATCKind.fromInt(tc.kind().value())));
		break;
	    case org.omg.CORBA.TCKind._tk_struct:
	    case org.omg.CORBA.TCKind._tk_union:
	    case org.omg.CORBA.TCKind._tk_sequence:
	    case org.omg.CORBA.TCKind._tk_array:
	    case org.omg.CORBA.TCKind._tk_alias:
	    case org.omg.CORBA.TCKind._tk_except:
	    case org.omg.CORBA.TCKind._tk_value:
	    case org.omg.CORBA.TCKind._tk_value_box:
	    case org.omg.CORBA.TCKind._tk_abstract_interface:
		// This replaces the bean built above; on a null result the switch falls through into the
		// local-interface case and throws MARSHAL.
		soapAny = convertCORBAAnyComplexType(corbaAny);
		if (soapAny != null) break;
		// no helper could convert the value
	    case 33: // tk_local_interface
		throw new org.omg.CORBA.MARSHAL("Cannot unmarshal local interface", 1330446340,
						org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
	    case org.omg.CORBA.TCKind._tk_string:
		soapAny.setType(new com.borland.ws.CORBA.CORBATypeCode(getTypeCodeDefinition(tc.kind().value()),
								       "java.lang.String",
								       com.borland.ws.CORBA.CORBATCKind.fromInt(tc.kind().value())));
		soapAny.setValue(corbaAny.extract_string());
		break;
	    case org.omg.CORBA.TCKind._tk_wstring:
		soapAny.setType(new com.borland.ws.CORBA.CORBATypeCode(getTypeCodeDefinition(tc.kind().value()),
								       "java.lang.String",
								       com.borland.ws.CORBA.CORBATCKind.fromInt(tc.kind().value())));
		soapAny.setValue(corbaAny.extract_wstring());
		break;
	    case org.omg.CORBA.TCKind._tk_objref:
		soapAny.setType(new com.borland.ws.CORBA.CORBATypeCode(getTypeCodeDefinition(tc.kind().value()),
								       "org.apache.axis.types.URI[]",
								       com.borland.ws.CORBA.CORBATCKind.fromInt(tc.kind().value())));
		break;
	    case org.omg.CORBA.TCKind._tk_null:
	    case org.omg.CORBA.TCKind._tk_void:
		soapAny.setType(new com.borland.ws.CORBA.CORBATypeCode(getTypeCodeDefinition(tc.kind().value()),
								       "NULL",
								       com.borland.ws.CORBA.CORBATCKind.fromInt(tc.kind().value())));
		// Null and void carry no data, so the value stays null and only the type code records the
		// kind.
		soapAny.setValue(null);
		break;
	    default:
		throw new org.omg.CORBA.MARSHAL("Illegal type: " + tc);
	}
	return soapAny;
    }

    /**
     * Ignores kind and returns the same fixed URI on every call; if the URI cannot be parsed, the
     * type code gets a null definition.
     */
    private static org.apache.axis.types.URI getTypeCodeDefinition(int kind)
    {
	try {
	    return new org.apache.axis.types.URI("http://myNameSpace");
	}
	catch (java.lang.Exception e) {
	    return null;
	}
    }
}
