/*
 * Base type code plus shared machinery. Primitive type codes are cached per kind, and every
 * parameter accessor defaults to BadKind for subclasses to override. link and resolve walk a new
 * container's members to bind recursive placeholders. same implements both equal and equivalent
 * through the public accessors, so it also accepts other TypeCode implementations.
 */
package com.mivotro.vbroker.typecode;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;

/**
 * Base of the ORB's type codes: a kind without parameters. The subclasses add the
 * parameters of their kinds; every accessor a kind lacks raises BadKind.
 */
public class TypeCode extends org.omg.CORBA.TypeCode {

	// CORBA 3 kind 33; the library's TCKind has no constant for it
	private static final class LocalInterfaceKind extends TCKind {
		LocalInterfaceKind() {
			super(33);
		}
	}

	/**
	 * Shared by every type code of kind 33. The constructor uses it for that kind instead of
	 * TCKind.from_int.
	 */
	public static final TCKind tk_local_interface = new LocalInterfaceKind();

	/**
	 * Indexed by kind value and filled lazily, so the 28 slots cover kinds 0 to 27.
	 */
	private static final TypeCode[] _primitives = new TypeCode[28];

	protected final TCKind _kind;

	public TypeCode(int kind) {
		_kind = kind == 33 ? tk_local_interface : TCKind.from_int(kind);
	}

	public static TypeCode get_primitive_tc(int kind) {
		if (kind < 0 || kind >= _primitives.length)
			throw new BAD_PARAM("Not a primitive kind: " + kind);
		// Locking the cache makes concurrent first calls for one kind get the same instance.
		synchronized (_primitives) {
			if (_primitives[kind] == null) {
				switch (kind) {
				case TCKind._tk_objref:
					_primitives[kind] = new NamedTypeCode(kind, "IDL:omg.org/CORBA/Object:1.0", "Object");
					break;
				case TCKind._tk_string:
				case TCKind._tk_wstring:
					// Bound 0 means unbounded.
					_primitives[kind] = new BoundTypeCode(kind, 0);
					break;
				case 15: case 16: case 17: case 19: case 20: case 21: case 22:
					// These kinds are refused and nothing is cached, so each such call throws
					// again.
					throw new BAD_PARAM("Not a primitive kind: " + kind);
				default:
					_primitives[kind] = new TypeCode(kind);
				}
			}
			return _primitives[kind];
		}
	}

	public TCKind kind() {
		return _kind;
	}

	public boolean equal(org.omg.CORBA.TypeCode tc) {
		// A fresh pair list is made per top-level call and shared down the recursion.
		return same(this, tc, false, new ArrayList<org.omg.CORBA.TypeCode[]>());
	}

	public boolean equivalent(org.omg.CORBA.TypeCode tc) {
		return same(this, tc, true, new ArrayList<org.omg.CORBA.TypeCode[]>());
	}

	public org.omg.CORBA.TypeCode get_compact_typecode() {
		return this;
	}

	public String id() throws BadKind {
		throw new BadKind();
	}

	public String name() throws BadKind {
		throw new BadKind();
	}

	public int member_count() throws BadKind {
		throw new BadKind();
	}

	public String member_name(int index) throws BadKind, Bounds {
		throw new BadKind();
	}

	public org.omg.CORBA.TypeCode member_type(int index) throws BadKind, Bounds {
		throw new BadKind();
	}

	public org.omg.CORBA.Any member_label(int index) throws BadKind, Bounds {
		throw new BadKind();
	}

	public org.omg.CORBA.TypeCode discriminator_type() throws BadKind {
		throw new BadKind();
	}

	public int default_index() throws BadKind {
		throw new BadKind();
	}

	public int length() throws BadKind {
		throw new BadKind();
	}

	public org.omg.CORBA.TypeCode content_type() throws BadKind {
		throw new BadKind();
	}

	public short fixed_digits() throws BadKind {
		throw new BadKind();
	}

	public short fixed_scale() throws BadKind {
		throw new BadKind();
	}

	public short member_visibility(int index) throws BadKind, Bounds {
		throw new BadKind();
	}

	public short type_modifier() throws BadKind {
		throw new BadKind();
	}

	public org.omg.CORBA.TypeCode concrete_base_type() throws BadKind {
		throw new BadKind();
	}

	/** Points the recursive placeholders below this type code at owner; see NamedContainerTypeCode. */
	void resolve(NamedContainerTypeCode owner, int depth, IdentityHashMap<Object, Object> seen) {
	}

	/**
	 * Placeholders are replaced by what resolveTo returns. Any other of this ORB's type codes is
	 * descended into once, with seen stopping cycles. Containers add one to depth. Example: struct
	 * S holds struct T, which holds a sequence with offset 2. S resolves at depth 1, T at depth 2,
	 * so offset 2 equals depth and the sequence's content becomes S.
	 */
	static org.omg.CORBA.TypeCode link(org.omg.CORBA.TypeCode tc, NamedContainerTypeCode owner, int depth,
			IdentityHashMap<Object, Object> seen) {
		if (tc instanceof RecursiveTypeCode)
			return ((RecursiveTypeCode) tc).resolveTo(owner);
		if (tc instanceof TypeCode && seen.put(tc, tc) == null)
			((TypeCode) tc).resolve(owner, tc instanceof NamedContainerTypeCode ? depth + 1 : depth, seen);
		return tc;
	}

	static void checkIndex(int index, int count) throws Bounds {
		if (index < 0 || index >= count)
			throw new Bounds();
	}

	/**
	 * Follows alias chains. Example: an alias of an alias of long gives long.
	 */
	private static org.omg.CORBA.TypeCode unalias(org.omg.CORBA.TypeCode tc) throws BadKind {
		while (tc.kind().value() == TCKind._tk_alias)
			tc = tc.content_type();
		return tc;
	}

	/*
	 * Compares two type codes through their public accessors. A pair met again while it is
	 * being compared (recursive types) counts as equal.
	 */
	static boolean same(org.omg.CORBA.TypeCode a, org.omg.CORBA.TypeCode b, boolean equivalent,
			List<org.omg.CORBA.TypeCode[]> seen) {
		// Two nulls are the same; one null is not.
		if (a == null || b == null)
			return a == b;
		try {
			if (equivalent) {
				a = unalias(a);
				b = unalias(b);
			}
			if (a == b)
				return true;
			int kind = a.kind().value();
			if (kind != b.kind().value())
				return false;
			// A pair already under comparison is taken as equal so that recursive types terminate.
			// The outer comparison still checks everything else.
			for (org.omg.CORBA.TypeCode[] pair : seen)
				if (pair[0] == a && pair[1] == b)
					return true;
			seen.add(new org.omg.CORBA.TypeCode[] { a, b });
			switch (kind) {
			case TCKind._tk_objref: case TCKind._tk_struct: case TCKind._tk_union: case TCKind._tk_enum:
			case TCKind._tk_alias: case TCKind._tk_except: case TCKind._tk_value: case TCKind._tk_value_box:
			case TCKind._tk_native: case TCKind._tk_abstract_interface: case 33:
				// For equivalence, two non-empty ids decide alone. Otherwise the ids must match,
				// and for equal the names must match too.
				if (equivalent && a.id().length() > 0 && b.id().length() > 0)
					return a.id().equals(b.id());
				if (!a.id().equals(b.id()) || !equivalent && !a.name().equals(b.name()))
					return false;
			}
			switch (kind) {
			case TCKind._tk_string:
			case TCKind._tk_wstring:
				return a.length() == b.length();
			case TCKind._tk_fixed:
				return a.fixed_digits() == b.fixed_digits() && a.fixed_scale() == b.fixed_scale();
			case TCKind._tk_sequence:
			case TCKind._tk_array:
				// Equal lengths fall through to compare the element types.
				if (a.length() != b.length())
					return false;
			case TCKind._tk_alias:
			case TCKind._tk_value_box:
				return same(a.content_type(), b.content_type(), equivalent, seen);
			case TCKind._tk_union:
				if (a.default_index() != b.default_index()
						|| !same(a.discriminator_type(), b.discriminator_type(), equivalent, seen))
					return false;
				break;
			case TCKind._tk_value:
				if (a.type_modifier() != b.type_modifier()
						|| !same(a.concrete_base_type(), b.concrete_base_type(), equivalent, seen))
					return false;
				break;
			case TCKind._tk_struct:
			case TCKind._tk_except:
			case TCKind._tk_enum:
				break;
			// Kinds without further parameters are decided by the kind check alone.
			default:
				return true;
			}
			int n = a.member_count();
			if (n != b.member_count())
				return false;
			for (int i = 0; i < n; i++) {
				// Member names count only for equal.
				if (!equivalent && !a.member_name(i).equals(b.member_name(i)))
					return false;
				if (kind == TCKind._tk_enum)
					continue;
				if (!same(a.member_type(i), b.member_type(i), equivalent, seen))
					return false;
				// The default member's label is not compared.
				if (kind == TCKind._tk_union && i != a.default_index() && !a.member_label(i).equal(b.member_label(i)))
					return false;
				if (kind == TCKind._tk_value && a.member_visibility(i) != b.member_visibility(i))
					return false;
			}
			return true;
		} catch (BadKind e) {
			return false;
		} catch (Bounds e) {
			return false;
		}
	}
}
