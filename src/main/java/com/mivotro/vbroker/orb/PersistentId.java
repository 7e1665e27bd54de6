/*
 * Represents a persistent object id made of a repository id, an object name and an optional POA
 * name. One constructor reads these from a FastInputStream and takes the POA name only if the
 * stream offset has not yet reached total; write emits a long 0 and then the strings, leaving out
 * a null POA name, so a null name stays null on the round trip. Equality compares all three
 * fields, and hashing uses the first two.
 */
package com.mivotro.vbroker.orb;

import org.omg.CORBA.INTERNAL;

public class PersistentId extends ObjectId {
    private String _repId;
    private String _objectName;
    private String _poaName;

    /**
     * 1) construct from external represenation
     */
    public PersistentId(org.omg.CORBA.ORB orb, FastInputStream input, int total) {
	super(orb);
	_repId = input.read_string();
	_objectName = input.read_string();
	// Without a bytes-remaining check, a record lacking the POA name would consume the next
	// field's data.
	if (input.offset() < total)
	    _poaName = input.read_string();
    }

    /**
     * 2) construct from final data values
     */
    public PersistentId(org.omg.CORBA.ORB orb, String repId, String objectName, String poaName) {
	super(orb);
	_repId = repId;
	_objectName = objectName;
	_poaName = poaName;
    }

    /* marshalling */
    public void write(FastOutputStream output) {
	// The leading 0 equals the value type() returns.
	output.write_long(0L);
	output.write_string(_repId);
	output.write_string(_objectName);
	if (_poaName != null)
	  output.write_string(_poaName);
    }

    public boolean isPersistent() {
	return true;
    }

    public String repId() {
	return _repId;
    }

    public String objectName() {
	return _objectName;
    }

    public byte[] id() {
	try {
	    // ISO-8859-1 maps each char below 256 to one byte, so a name "ab" gives two bytes; a
	    // conversion failure becomes INTERNAL.
	    return _objectName.getBytes("8859_1");
	} catch (Exception e) {
	    throw new INTERNAL("Error converting string to bytearray");
	}
    }

    public String poa_name() {
	return _poaName;
    }

    public int hashCode() {
	// Leaving out the POA name keeps this consistent with equals, since equal ids always share
	// repId and objectName.
	return _repId.hashCode() ^ _objectName.hashCode();
    }

    public boolean equals(Object obj) {
      if (obj instanceof PersistentId) {
        PersistentId pid = (PersistentId) obj;
        if (_repId.equals(pid._repId) && _objectName.equals(pid._objectName)) {
          // A null POA name equals only another null, never an empty or set name.
          if (_poaName == null && pid._poaName == null)
            return true;
          else if (_poaName != null && pid._poaName != null && _poaName.equals(pid._poaName))
            return true;
        }
      }
      return false;
    }

    /**
     * String representation of object
     */
    public String toString() {
	return new StringBuffer("")
	    .append(_repId)
	    .append(",objectName=")
	    .append(_objectName)
	    .append("")
	    .append(_poaName)
	    .append(",key_string=")
	    .append(key_string())
	    .append("]")
	    .toString();
    }

    public int type() {
      return 0;
    }
}
