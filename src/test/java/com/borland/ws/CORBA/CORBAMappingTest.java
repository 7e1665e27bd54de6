/*
 * Tests the conversions between CORBA Anys, TypeCodes and object references and their SOAP bean
 * forms, then runs them across the ws engine with Apache Axis. Point, PointHelper and ColorHelper
 * sit in this package the way generated helpers would. The struct and enum tests expect the
 * mapping to reach these helpers from a type's repository id or typename, and expect MARSHAL or
 * null when a name leads to no class. Most tests build their Anys from the shared singleton orb.
 * referencesAndFaultsOverTheWsEngine instead starts a full ORB through WSEngineTest.start, deploys
 * Service through Axis' AdminService, and calls it both with an Axis Call and with a raw HTTP
 * POST.
 */
package com.borland.ws.CORBA;

import static org.junit.Assert.*;

import com.borland.vbroker.ws.WSEngineTest;

import javax.xml.namespace.QName;

import org.apache.axis.client.AdminClient;
import org.apache.axis.client.Call;
import org.apache.axis.encoding.ser.*;
import org.apache.axis.types.URI;
import org.junit.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;

class Point {
    int x;
    Point(int x) { this.x = x; }
}

/** As idl-to-WSDL output would be for struct Point { long x; }. */
class PointHelper {
    static TypeCode type() {
        ORB orb = ORB.init();
        return orb.create_struct_tc("IDL:com/borland/ws/CORBA/Point:1.0", "Point",
            new StructMember[] {new StructMember("x", orb.get_primitive_tc(TCKind.tk_long), null)});
    }
    /**
     * Reads the struct's single long from the any's stream into a Point, and pairs it with this
     * helper's SOAP type code.
     */
    public static CORBAAny toSOAPAny(Any a) { return new CORBAAny(toSOAPTypeCode(), new Point(a.create_input_stream().read_long())); }
    public static void toCORBAAny(Any a, Point p) {
        org.omg.CORBA.portable.OutputStream out = a.create_output_stream();
        out.write_long(p.x);
        // read_value gives the any both the struct type code and the long just written, which is
        // how a struct is inserted without a generated insert method.
        a.read_value(out.create_input_stream(), type());
    }
    public static CORBATypeCode toSOAPTypeCode() { return tc("http://ns/", "com.borland.ws.CORBA.Point", CORBATCKind._tk_struct); }
    public static TypeCode toCORBATypeCode() { return type(); }

    static CORBATypeCode tc(String ns, String name, CORBATCKind kind) {
        // A null namespace gives a type code with no definition URI; the primitive tests build
        // their types this way.
        try { return new CORBATypeCode(ns == null ? null : new URI(ns), name, kind); }
        catch (URI.MalformedURIException e) { throw new RuntimeException(e); }
    }
}

/** As idl-to-WSDL output would be for enum Color {red}. */
class ColorHelper {
    public static CORBATypeCode toSOAPTypeCode() { return PointHelper.tc("http://ns/", "com.borland.ws.CORBA.Color", CORBATCKind._tk_enum); }
}

public class CORBAMappingTest {
    public static class Service {
        /**
         * Returns its argument unchanged, so the client can compare what it sent with what came
         * back.
         */
        public CORBAAny echo(CORBAAny a) { return a; }
        public void fail() throws CORBASystemException {
            // The fault test looks for this minor code 7 and this completion status in the SOAP
            // fault.
            throw new CORBASystemException(new org.apache.axis.types.UnsignedInt(7), CORBACompletion_status.COMPLETED_MAYBE);
        }
    }

    /**
     * NS is the namespace of the SOAP bean types in the deployment and the Call mappings; ENC is
     * the SOAP 1.1 encoding style they use.
     */
    static final String NS = "http://www.omg.org/IDL-WSDL/1.0/", ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    /**
     * ORB.init() with no arguments returns the singleton ORB, used here only to make Anys and
     * TypeCodes.
     */
    static ORB orb = ORB.init();

    /**
     * The SOAP type carries only a kind with no namespace, so each conversion is chosen by kind
     * alone.
     */
    static Any toCORBA(CORBATCKind kind, Object value) {
        return CORBAAnyHelper.toCORBA(new CORBAAny(PointHelper.tc(null, "t", kind), value));
    }

    /**
     * assertSame works because the kinds are shared enum constants.
     */
    static CORBAAny toSOAP(Any a, CORBATCKind kind, String typename) {
        CORBAAny s = CORBAAnyHelper.toSOAP(a);
        assertSame(kind, s.getType().getKind());
        assertEquals(typename, s.getType().getTypename());
        return s;
    }

    @Test
    public void anyPrimitivesMapBothWays() {
        Any a = orb.create_any();
        a.insert_short((short) -3);
        assertEquals((short) -3, toSOAP(a, CORBATCKind._tk_short, "java.lang.Short").getValue());
        a.insert_long(7);
        CORBAAny l = toSOAP(a, CORBATCKind._tk_long, "java.lang.Long");
        // A CORBA long becomes a Java Long on the SOAP side, and converts back to the int 7.
        assertEquals(7L, l.getValue());
        assertEquals(7, CORBAAnyHelper.toCORBA(l).extract_long());
        a.insert_octet((byte) -1);
        // An octet becomes a Short but keeps its sign: the byte -1 becomes -1, not 255.
        assertEquals((short) -1, toSOAP(a, CORBATCKind._tk_octet, "java.lang.Short").getValue());
        a.insert_wchar('\u20ac');
        assertEquals('\u20ac', toSOAP(a, CORBATCKind._tk_wchar, "java.lang.Character").getValue());
        a.insert_wstring("w");
        assertEquals("w", toSOAP(a, CORBATCKind._tk_wstring, "java.lang.String").getValue());
        Any inner = orb.create_any();
        inner.insert_boolean(true);
        a.insert_any(inner);
        // A nested any becomes a CORBAAny whose own value is the inner boolean.
        assertEquals(true, ((CORBAAny) toSOAP(a, CORBATCKind._tk_any, "com.borland.CORBA.IDL_WSDL.CORBAAny").getValue()).getValue());
        // A fresh any has kind null, which maps to the typename "NULL" and a null value.
        assertNull(toSOAP(orb.create_any(), CORBATCKind._tk_null, "NULL").getValue());

        assertEquals(-3, toCORBA(CORBATCKind._tk_short, (short) -3).extract_short());
        assertEquals(7, toCORBA(CORBATCKind._tk_long, 7).extract_long());
        // Unsigned values travel in signed Java types with the same bits: 65535 comes back as the
        // short -1, and 4294967295 as the int -1.
        assertEquals(-1, toCORBA(CORBATCKind._tk_ushort, 65535).extract_ushort());
        assertEquals(-1, toCORBA(CORBATCKind._tk_ulong, 4294967295L).extract_ulong());
        assertEquals(-1, toCORBA(CORBATCKind._tk_octet, (short) 255).extract_octet());
        assertEquals(1.5f, toCORBA(CORBATCKind._tk_float, 1.5f).extract_float(), 0);
        // A longdouble value is expected to come back as an any that extract_double accepts.
        assertEquals(2.5, toCORBA(CORBATCKind._tk_longdouble, 2.5).extract_double(), 0);
        assertEquals('\u20ac', toCORBA(CORBATCKind._tk_wchar, '\u20ac').extract_wchar());
        assertEquals("\u20ac", toCORBA(CORBATCKind._tk_wstring, "\u20ac").extract_wstring());
        assertEquals(9L, toCORBA(CORBATCKind._tk_ulonglong, 9L).extract_ulonglong());
        // A void kind with a null value gives an any whose type is void.
        assertEquals(TCKind._tk_void, toCORBA(CORBATCKind._tk_void, null).type().kind().value());
        Any back = toCORBA(CORBATCKind._tk_any, new CORBAAny(PointHelper.tc(null, "t", CORBATCKind._tk_boolean), true));
        assertTrue(back.extract_any().extract_boolean());
    }

    @Test
    public void unsignedLongLongAndEnumAnysMapToSOAP() {
        Any a = orb.create_any();
        a.insert_ushort((short) 65535);
        assertEquals((short) -1, toSOAP(a, CORBATCKind._tk_ushort, "java.lang.Short").getValue());
        a.insert_ulong(-1);
        CORBAAny s = toSOAP(a, CORBATCKind._tk_ulong, "java.lang.Long");
        // An unsigned long holding all ones comes out as -1L, not 4294967295L, so the bits are
        // kept without unsigned widening.
        assertEquals(-1L, s.getValue());
        assertEquals(-1, CORBAAnyHelper.toCORBA(s).extract_ulong());
        a.insert_longlong(1L << 40);
        s = toSOAP(a, CORBATCKind._tk_longlong, "java.lang.Long");
        // 1L << 40 is 1099511627776 and survives both directions unchanged.
        assertEquals(1099511627776L, s.getValue());
        assertEquals(1L << 40, CORBAAnyHelper.toCORBA(s).extract_longlong());
        a.insert_ulonglong(6);
        assertEquals(6L, toSOAP(a, CORBATCKind._tk_ulonglong, "java.lang.Long").getValue());
        // as an idlj ColorHelper.insert(a, Color.green) does for enum Color {red, green, blue}
        TypeCode color = orb.create_enum_tc("IDL:Color:1.0", "Color", new String[] {"red", "green", "blue"});
        org.omg.CORBA.portable.OutputStream out = a.create_output_stream();
        out.write_long(1);
        // The enum value is written as its ordinal, 1 for green, and read back under the enum type
        // code.
        a.read_value(out.create_input_stream(), color);
        // An enum maps to a Long holding its ordinal.
        assertEquals(1L, toSOAP(a, CORBATCKind._tk_enum, "java.lang.Long").getValue());
    }

    @Test
    public void structsGoThroughTheirHelper() {
        Any a = orb.create_any();
        PointHelper.toCORBAAny(a, new Point(5));
        CORBAAny s = toSOAP(a, CORBATCKind._tk_struct, "com.borland.ws.CORBA.Point");
        assertEquals(5, ((Point) s.getValue()).x);
        // Converting back must give an any equal in both type and value to the original.
        assertTrue(a.equal(CORBAAnyHelper.toCORBA(s)));

        // A struct whose repository id names no loadable class must fail with MARSHAL instead of
        // producing a value.
        a.type(orb.create_struct_tc("IDL:nowhere/Missing:1.0", "Missing", new StructMember[0]));
        try { CORBAAnyHelper.toSOAP(a); fail(); } catch (MARSHAL e) { }
        // Principal has no SOAP mapping, and a SOAP struct whose typename names no class cannot be
        // converted back; both throw MARSHAL.
        try { toCORBA(CORBATCKind._tk_Principal, null); fail(); } catch (MARSHAL e) { }
        try { CORBAAnyHelper.toCORBA(new CORBAAny(PointHelper.tc("http://ns/", "nowhere.Missing", CORBATCKind._tk_struct), null)); fail(); } catch (MARSHAL e) { }
    }

    @Test
    public void typeCodes() {
        // ushort maps to the XML Schema type xsd:unsignedShort, with the schema namespace as its
        // definition.
        CORBATypeCode t = CORBATypeCodeHelper.toSOAP(orb.get_primitive_tc(TCKind.tk_ushort));
        assertEquals("xsd:unsignedShort", t.getTypename());
        assertEquals("http://www.w3.org/2001/XMLSchema", t.getDefinition().toString());
        assertSame(CORBATCKind._tk_ushort, t.getKind());
        assertEquals(PointHelper.toSOAPTypeCode(), CORBATypeCodeHelper.toSOAP(PointHelper.type()));
        // An enum whose repository id leads to no helper maps to null, while Color, which has
        // ColorHelper here, maps to an enum type code.
        assertNull(CORBATypeCodeHelper.toSOAP(orb.create_enum_tc("IDL:E:1.0", "E", new String[] {"A"})));
        assertSame(CORBATCKind._tk_enum, CORBATypeCodeHelper.toSOAP(orb.create_enum_tc("IDL:com/borland/ws/CORBA/Color:1.0", "Color", new String[] {"red"})).getKind());
        // Local interfaces have no SOAP type code. The cast expects ORB.init() to return the class
        // that offers create_local_interface_tc.
        assertNull(CORBATypeCodeHelper.toSOAP(((com.mivotro.vbroker.orb.ORBSingleton) orb).create_local_interface_tc("IDL:L:1.0", "L")));

        assertTrue(orb.get_primitive_tc(TCKind.tk_wstring).equal(CORBATypeCodeHelper.toCORBA(PointHelper.tc(null, "x", CORBATCKind._tk_wstring))));
        assertTrue(PointHelper.type().equal(CORBATypeCodeHelper.toCORBA(PointHelper.toSOAPTypeCode())));
        // fixed has no CORBA conversion and throws MARSHAL.
        try { CORBATypeCodeHelper.toCORBA(PointHelper.tc(null, "x", CORBATCKind._tk_fixed)); fail(); } catch (MARSHAL e) { }

        // fromValue takes the constant's name and fromInt the TCKind int; an unknown name throws
        // IllegalArgumentException.
        assertSame(CORBATCKind._tk_enum, CORBATCKind.fromValue("_tk_enum"));
        assertSame(CORBATCKind._tk_enum, CORBATCKind.fromInt(TCKind._tk_enum));
        try { CORBATCKind.fromValue("_tk_nothing"); fail(); } catch (IllegalArgumentException e) { }
    }

    @Test
    public void referencesAndFaultsOverTheWsEngine() throws Exception {
        int port = WSEngineTest.freePort();
        com.mivotro.vbroker.orb.ORB server = WSEngineTest.start(port, "0");
        try {
            org.omg.CORBA.Object ref = new WSEngineTest.Echo();
            // A second servant connected explicitly, so that it has a reference that can be turned
            // into a string.
            server.connect(ref);
            URI uri = CORBAObjectReferenceHelper.toSOAP(ref);
            // A reference becomes the ws root, a slash and the stringified reference, and
            // converting that URI back gives an equivalent reference.
            assertEquals(WSUtil._wsRoot + "/" + server.object_to_string(ref), uri.toString());
            assertTrue(ref._is_equivalent(CORBAObjectReferenceHelper.toCORBA(uri)));
            Any a = server.create_any();
            a.insert_Object(ref);
            // An any holding an object reference becomes a CORBAAny of kind objref whose value is
            // that URI.
            CORBAAny s = CORBAObjectReferenceHelper.toSOAPAny(a);
            assertEquals(uri, s.getValue());
            assertSame(CORBATCKind._tk_objref, s.getType().getKind());
            CORBAObjectReferenceHelper.toCORBAAny(a, uri);
            assertTrue(ref._is_equivalent(a.extract_Object()));

            // deploy Service through Axis' AdminService, with the beans' type mappings
            StringBuilder wsdd = new StringBuilder("<deployment xmlns=\"http://xml.apache.org/axis/wsdd/\" "
                + "xmlns:java=\"http://xml.apache.org/axis/wsdd/providers/java\" xmlns:c=\"" + NS + "\">"
                + "<service name=\"T\" provider=\"java:RPC\"><parameter name=\"className\" value=\"" + Service.class.getName()
                + "\"/><parameter name=\"allowedMethods\" value=\"*\"/>");
            Call call = (Call) new org.apache.axis.client.Service().createCall();
            // Each bean class paired with its local name under NS. The same pairs feed both the
            // deployment descriptor and the client Call.
            Object[][] types = {{CORBAAny.class, "CORBA.Any"}, {CORBATypeCode.class, "CORBA.TypeCode"}, {CORBATCKind.class, "CORBATCKind"},
                {CORBASystemException.class, "CORBA.SystemException"}, {CORBACompletion_status.class, "CORBA.completion_status"}};
            for (Object[] t : types) {
                Class c = (Class) t[0];
                QName q = new QName(NS, (String) t[1]);
                // The regex must match the whole class name, so only names ending in Kind or
                // status (CORBATCKind, CORBACompletion_status) get the Enum factories; the other
                // three get Bean factories.
                boolean bean = !c.getName().matches(".*(Kind|status)");
                String f = "org.apache.axis.encoding.ser." + (bean ? "Bean" : "Enum");
                wsdd.append("<typeMapping qname=\"c:" + t[1] + "\" type=\"java:" + c.getName() + "\" serializer=\"" + f
                    + "SerializerFactory\" deserializer=\"" + f + "DeserializerFactory\" encodingStyle=\"" + ENC + "\"/>");
                // Registering the same QNames and factories on the client as the descriptor gives
                // the server lets both ends encode these classes alike.
                call.registerTypeMapping(c, q, bean ? new BeanSerializerFactory(c, q) : new EnumSerializerFactory(c, q),
                    bean ? new BeanDeserializerFactory(c, q) : new EnumDeserializerFactory(c, q));
            }
            String base = "http://127.0.0.1:" + port + "/axis/services/";
            AdminClient admin = new AdminClient();
            admin.getCall().setTargetEndpointAddress(new java.net.URL(base + "AdminService"));
            // The closing tags are appended here, and AdminService deploys service T from the
            // finished descriptor.
            admin.process(new java.io.ByteArrayInputStream(wsdd.append("</service></deployment>").toString().getBytes("UTF-8")));

            call.setTargetEndpointAddress(new java.net.URL(base + "T"));
            call.setOperationName("echo");
            CORBAAny sent = new CORBAAny(PointHelper.tc("http://ns/", "java.lang.Short", CORBATCKind._tk_short), (short) 4);
            CORBAAny got = (CORBAAny) call.invoke(new Object[] {sent});
            // Echo must return a type code equal to the one sent, with the short kind and the
            // value 4.
            assertEquals(sent.getType(), got.getType());
            assertSame(CORBATCKind._tk_short, got.getType().getKind());
            assertEquals((short) 4, got.getValue());

            // A raw POST of <fail/> reaches Service.fail. Its exception must come back as a 500
            // SOAP fault whose detail carries minor 7 and COMPLETED_MAYBE.
            java.net.HttpURLConnection c = WSEngineTest.http(port, "/axis/services/T", "<fail/>");
            assertEquals(500, c.getResponseCode());
            String fault = WSEngineTest.body(c);
            assertTrue(fault, fault.contains("<soapenv:Fault>") && fault.contains(">7</minor>") && fault.contains(">COMPLETED_MAYBE<"));
        } finally {
            server.shutdown(false);
            // Axis saved the deployment under the ws root (the working directory); drop it
            new java.io.File("WEB-INF/server-config.wsdd").delete();
        }
    }
}
