package com.borland.ws.CORBA;

/**
 * Maps a repository id or a WSDL type name to the Java name of the type; the caller appends
 * "Helper" to find its generated helper class.
 */
public final class SOAPCORBANameMapper {

    /**
     * "IDL:a/b/C:1.0" gives "a.b.C"; an id without the "IDL:" form is returned as it is.
     */
    public static String getHelperFrmTypeId(String typeId) {
        if (typeId == null || !typeId.startsWith("IDL:"))
            return typeId;
        int end = typeId.lastIndexOf(':');
        return typeId.substring(4, end > 3 ? end : typeId.length()).replace('/', '.');
    }

    /**
     * The type name follows the namespace's last '/', its scopes separated by '.' as in the Java
     * name: "http://ns/a.b.C" gives "a.b.C".
     */
    public static String getHelperFrmWSDLType(String namespaceAndTypename) {
        return namespaceAndTypename.substring(namespaceAndTypename.lastIndexOf('/') + 1);
    }
}
