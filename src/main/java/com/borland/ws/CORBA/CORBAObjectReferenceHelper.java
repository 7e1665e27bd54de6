/*
 * Converts CORBA object references to and from URIs made of WSUtil._wsRoot and the stringified
 * IOR, and offers the toCORBAAny and toSOAPAny shapes that CORBAAnyHelper calls reflectively.
 */
package com.borland.ws.CORBA;

public final class CORBAObjectReferenceHelper {

    private static org.omg.CORBA.ORB orb()
    {
	return WSUtil._orb;
    }

    public static org.apache.axis.types.URI toSOAP(org.omg.CORBA.Object objRef)
    {
	String ior = orb().object_to_string(objRef);
	// An unparseable result is swallowed and the method returns null.
	String wsURI = WSUtil._wsRoot + "/" + ior;
	org.apache.axis.types.URI uri = null;
	try {
	    uri = new org.apache.axis.types.URI(wsURI);
	}
	catch (org.apache.axis.types.URI.MalformedURIException e) {
	}
	return uri;
    }

    public static org.omg.CORBA.Object toCORBA(org.apache.axis.types.URI obj)
    {
	String uri = obj.toString();
	// Everything before the first "IOR" is dropped, recovering the string toSOAP appended.
	String ior = uri.substring(uri.indexOf("IOR"), uri.length());
	return orb().string_to_object(ior);
    }

    public static void toCORBAAny(org.omg.CORBA.Any anyValue, org.apache.axis.types.URI obj)
    {
        // The interface type code has a null id and name and comes from a separately initialized
        // ORB.
        anyValue.insert_Object(CORBAObjectReferenceHelper.toCORBA(obj), _orb().create_interface_tc(null, null));
    }

    public static com.borland.ws.CORBA.CORBAAny toSOAPAny(org.omg.CORBA.Any anyValue)
    {
	com.borland.ws.CORBA.CORBAAny soapAny = new com.borland.ws.CORBA.CORBAAny();
	org.apache.axis.types.URI uri = CORBAObjectReferenceHelper.toSOAP( anyValue.extract_Object());
	com.borland.ws.CORBA.CORBATypeCode tc = new com.borland.ws.CORBA.CORBATypeCode(null,
										      "CORBA.ObjectReference",
										       com.borland.ws.CORBA.CORBATCKind._tk_objref);
	soapAny.setValue(uri);
	soapAny.setType(tc);
	return soapAny;
    }

    private static org.omg.CORBA.ORB _orb()
    {
	return org.omg.CORBA.ORB.init();
    }
}
