/*
 * A local-only ORB that builds CDR streams, Any values and TypeCodes, each bound to this ORB,
 * while every operation that needs object references, invocation, requests, initial services,
 * object adapters or value factories throws NO_IMPLEMENT. TypeCode creation passes its arguments
 * unchanged to the typecode package, choosing a class by shape: bound, content, named, container,
 * union, value or recursive. The set_parameters overloads do nothing, so start-up from arguments
 * or an applet succeeds and only later use of a refused operation fails. No state is kept between
 * calls.
 */
package com.mivotro.vbroker.orb;

import com.mivotro.vbroker.CORBA.BOA;
import com.mivotro.vbroker.CORBA.BindOptions;
import com.mivotro.vbroker.CORBA.portable.InputStream;
import com.mivotro.vbroker.CORBA.portable.OutputStream;

import java.applet.Applet;
import java.util.Properties;

import org.omg.CORBA.Any;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.Request;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.portable.ValueFactory;

/**
 * This ORB doesn't allow invocations, but allows operations on
 * type codes and any's (which are also created locally).
 **/

public class ORBSingleton extends com.mivotro.vbroker.CORBA.ORB
	{

	/**
	 * create_input_stream and create_cdr_input_stream are identical; both wrap the given bytes in
	 * a CDR reader tied to this ORB.
	 */
	public InputStream create_input_stream(byte[] data) {
		return new CDRInputStream(this, data);
	}

	public OutputStream create_output_stream(byte[] buffer) {
		return new CDROutputStream(this, buffer);
	}

	/**
	 * The no-argument overloads let the output stream manage its own buffer instead of writing
	 * into a caller's array.
	 */
	public org.omg.CORBA.portable.OutputStream create_output_stream() {
		return new CDROutputStream(this);
	}

	public InputStream create_cdr_input_stream(byte[] data) {
		return new CDRInputStream(this, data);
	}

	public OutputStream create_cdr_output_stream(byte[] buffer) {
		return new CDROutputStream(this, buffer);

	}

	public org.omg.CORBA.portable.OutputStream create_cdr_output_stream() {
		return new CDROutputStream(this);

	}

	public Any create_any() {
		return new AnyImpl(this);
	}

	/**
	 * Primitive TypeCodes come from a static lookup keyed by the integer kind, so this call builds
	 * nothing new.
	 */
	public TypeCode get_primitive_tc(TCKind tk) {
		return com.mivotro.vbroker.typecode.TypeCode.get_primitive_tc(tk.value());
	}

	// Complex type constructors
	/**
	 * Create a fixed type code
	 */
	public TypeCode create_fixed_tc(short digits, short scale) {
		// Digits and scale are passed through unchecked; the kind constant alone marks it as
		// fixed.
		return new com.mivotro.vbroker.typecode.FixedTypeCode(TCKind._tk_fixed, digits, scale);
	}

	public TypeCode create_string_tc(int bound) {
		// String and wide-string TypeCodes differ only in kind; per CORBA a bound of 0 means
		// unbounded.
		return new com.mivotro.vbroker.typecode.BoundTypeCode(TCKind._tk_string, bound);
	}

	public TypeCode create_wstring_tc(int bound) {
		return new com.mivotro.vbroker.typecode.BoundTypeCode(TCKind._tk_wstring, bound);
	}

	public TypeCode create_sequence_tc(int maxLen, TypeCode ofType) {
		// Sequences and arrays share one class; for sequences a maxLen of 0 means unbounded, while
		// for arrays len is the fixed element count.
		return new com.mivotro.vbroker.typecode.BoundContentTypeCode(TCKind._tk_sequence, maxLen, ofType);
	}

	public TypeCode create_array_tc(int len, TypeCode ofType) {
		return new com.mivotro.vbroker.typecode.BoundContentTypeCode(TCKind._tk_array, len, ofType);
	}

	public TypeCode create_interface_tc(String id, String name) {
		// Interface, abstract, local and native TypeCodes all hold just an id and a name and
		// differ only by kind.
		return new com.mivotro.vbroker.typecode.NamedTypeCode(TCKind._tk_objref, id, name);
	}

	public TypeCode create_abstract_interface_tc(String id, String name) {
		return new com.mivotro.vbroker.typecode.NamedTypeCode(TCKind._tk_abstract_interface, id, name);
	}

	public TypeCode create_local_interface_tc(String id, String name) {
		return new com.mivotro.vbroker.typecode.NamedTypeCode(33, id, name); // 33: tk_local_interface
	}

	public TypeCode create_native_tc(String id, String name) {
		return new com.mivotro.vbroker.typecode.NamedTypeCode(TCKind._tk_native, id, name);
	}

	public TypeCode create_struct_tc(String id, String name, StructMember[] members) {
		// Structs and exceptions use the same container class with the same member array; only the
		// kind tells them apart.
		return new com.mivotro.vbroker.typecode.NamedContainerTypeCode(TCKind._tk_struct, id, name, members);
	}

	public TypeCode create_exception_tc(String id, String name, StructMember[] members) {
		return new com.mivotro.vbroker.typecode.NamedContainerTypeCode(TCKind._tk_except, id, name, members);
	}

	public TypeCode create_enum_tc(String id, String name, String[] members) {
		// Enums reuse the container class but pass member names as a String array rather than
		// StructMember entries.
		return new com.mivotro.vbroker.typecode.NamedContainerTypeCode(TCKind._tk_enum, id, name, members);
	}

	public TypeCode create_alias_tc(String id, String name, TypeCode ofType) {
		// Alias and value box both wrap one content TypeCode, and only the kind separates them.
		return new com.mivotro.vbroker.typecode.NamedContentTypeCode(TCKind._tk_alias, id, name, ofType);
	}

	public TypeCode create_value_box_tc(String id, String name, TypeCode ofType) {
		return new com.mivotro.vbroker.typecode.NamedContentTypeCode(TCKind._tk_value_box, id, name, ofType);
	}

	public TypeCode create_union_tc(String id, String name, TypeCode discrim_type, UnionMember[] members) {
		// The discriminator TypeCode and union members are handed over as given; no checking of
		// labels against the discriminator happens here.
		return new com.mivotro.vbroker.typecode.UnionTypeCode(TCKind._tk_union, id, name, discrim_type, members);
	}

	public TypeCode create_value_tc(String id, String name, short mod, TypeCode base, ValueMember[] members) {
		return new com.mivotro.vbroker.typecode.ValueTypeCode(TCKind._tk_value, id, name, mod, base, members);
	}

	public TypeCode create_recursive_tc(String id) {
		// Per CORBA, the result is a placeholder naming a repository id, to be resolved once it is
		// embedded in an enclosing type with that id.
		return new com.mivotro.vbroker.typecode.RecursiveTypeCode(id);
	}

	public TypeCode create_recursive_sequence_tc(int offset, int bound) {
		return new com.mivotro.vbroker.typecode.RecursiveSequenceTypeCode(offset, bound);
	}

	private final SystemException notSupported(String method) {
		// Returns rather than throws, so callers write throw notSupported(...) and methods with
		// return values still compile; notSupported("org.omg.CORBA.ORB.create_list") gives
		// "Operation org.omg.CORBA.ORB.create_list() not supported on Singleton ORB."
		return new NO_IMPLEMENT("Operation " + method + "() not supported on Singleton ORB.");
	}

	public org.omg.CORBA.Object bind(String type_id, String sap, String options, BindOptions bindOptions) {
		// Both bind overloads refuse, as no connection to a server is ever made here.
		throw notSupported("com.mivotro.vbroker.CORBA.ORB.bind");
	}

	public org.omg.CORBA.Object bind(String type_id, byte[] oid, String sap, BindOptions bindOptions) {
		throw notSupported("com.mivotro.vbroker.CORBA.ORB.bind");
	}

	/**
	 * With no object adapter, nothing can be served from this ORB.
	 */
	public BOA BOA_init() {
		throw notSupported("com.mivotro.vbroker.CORBA.ORB.BOA_init");
	}

	public BOA BOA_init(String boaId, Properties props) {
		throw notSupported("com.mivotro.vbroker.CORBA.ORB.BOA_init");
	}

	/**
	 * Empty on purpose: no options are read, and the args and properties are ignored.
	 */
	protected void set_parameters(String args[], Properties props) {
	}

	protected void set_parameters(Applet app, Properties props) {
	}

	/**
	 * Initial services and stringified references need a full ORB, so this group all fail.
	 */
	public String[] list_initial_services() {
		throw notSupported("org.omg.CORBA.ORB.list_initial_services");
	}

	public org.omg.CORBA.Object resolve_initial_references(String identifier) throws InvalidName {
		throw notSupported("org.omg.CORBA.ORB.resolve_initial_references");
	}

	public void register_initial_reference(String identifier, org.omg.CORBA.Object obj) throws InvalidName {
		throw notSupported("org.omg.CORBA.ORB.register_initial_reference");
	}

	public String object_to_string(org.omg.CORBA.Object obj) {
		throw notSupported("org.omg.CORBA.ORB.object_to_string");
	}

	public org.omg.CORBA.Object string_to_object(String str) {
		throw notSupported("org.omg.CORBA.ORB.string_to_object");
	}

	/**
	 * Dynamic invocation objects are refused here, down to lists and named values.
	 */
	public NVList create_list(int count) {
		throw notSupported("org.omg.CORBA.ORB.create_list");
	}

	public NamedValue create_named_value(String s, Any any, int flags) {
		throw notSupported("org.omg.CORBA.ORB.create_named_value");
	}

	public ExceptionList create_exception_list() {
		throw notSupported("org.omg.CORBA.ORB.create_exception_list");
	}

	public ContextList create_context_list() {
		throw notSupported("org.omg.CORBA.ORB.create_context_list");
	}

	public Context get_default_context() {
		throw notSupported("org.omg.CORBA.ORB.get_default_context");
	}

	public Environment create_environment() {
		throw notSupported("org.omg.CORBA.ORB.create_environment");
	}

	/**
	 * Deferred and oneway request sending and response polling are unavailable since invocations
	 * are not allowed.
	 */
	public void send_multiple_requests_oneway(Request[] reqs) {
		throw notSupported("org.omg.CORBA.ORB.send_multiple_requests_oneway");
	}

	public void send_multiple_requests_deferred(Request[] reqs) {
		throw notSupported("org.omg.CORBA.ORB.send_multiple_requests_deferred");
	}

	public boolean poll_next_response() {
		throw notSupported("org.omg.CORBA.ORB.poll_next_response");
	}

	public Request get_next_response() {
		throw notSupported("org.omg.CORBA.ORB.get_next_response");
	}

	/**
	 * Value factory registration is refused, so valuetype unmarshalling that needs a factory
	 * cannot use this ORB.
	 */
	public ValueFactory register_value_factory(String id, ValueFactory factory) {
		throw notSupported("org.omg.CORBA_2_3.ORB.register_value_factory");
	}

	/**
	 * Remove a ValueFactory; not supported on this ORB.
	 *
	 * @param id the repository Id.
	 */
	public void unregister_value_factory(String id) {
		throw notSupported("org.omg.CORBA_2_3.ORB.unregister_value_factory");
	}

	/**
	 * Lookup a ValueFactory; not supported on this ORB.
	 *
	 * @param id the repository Id.
	 */
	public ValueFactory lookup_value_factory(String id) {
		throw notSupported("org.omg.CORBA_2_3.ORB.lookup_value_factory");
	}

}
