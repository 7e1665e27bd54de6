/*
 * Marshals RMI values to and from CORBA streams field by field, and reads or skips values whose
 * local class description differs from the sender's. writeValue and readValue take a pooled
 * FieldWriter or FieldReader, bind it to a TypeDescriptor and the stream, and hand it to the
 * recursive writeThisValue, readThisValue or skipThisValueUseFVD. These handle the base type's
 * data before the class's own fields. When a local structural hash does not match the repository
 * id, readers are given the sender's FullValueDescription, fetched through the CodeBase narrowed
 * from the RunTime. If the alternative mapping is on, Throwables bypass this path and travel as
 * Java-serialized bytes prefixed by a long length. Every pooled reader or writer goes back to its
 * static pool, which all instances share.
 */
package com.mivotro.vbroker.rmi.CORBA;

import static com.mivotro.vbroker.rmi.CORBA.UtilImpl._alternativeMarshall;
import static com.mivotro.vbroker.rmi.CORBA.UtilImpl._logger;

import com.mivotro.vbroker.orb.CDRInputStream;
import com.mivotro.vbroker.orb.CDROutputStream;
import com.mivotro.vbroker.orb.ImmutableStreamConfigImpl;
import com.mivotro.vbroker.util.IntMap;
import com.mivotro.vbroker.util.RepIdFunctions;
import com.mivotro.vbroker.util.TypeDescriptor;
import com.mivotro.vbroker.util.UnGuardedByteArrayOutputStream;
import com.mivotro.vbroker.util.VBLogLevel;

import java.io.ObjectStreamClass;

import javax.rmi.CORBA.Util;
import javax.rmi.CORBA.ValueHandlerCodeBaseDelegate;

// ValueHandler that marshals RMI values field by field, using the sender's
// CodeBase metadata when the local class description does not match.

final public class ValueHandlerImpl implements ValueHandler, ValueHandlerCodeBaseDelegate {

    /**
     * Shared by every handler instance; a reader taken in readValue or skipValueUseFVD is cleaned
     * and returned in their finally blocks.
     */
    private static FieldReaderPool readerPool = new FieldReaderPool(15);
    private static FieldWriterPool writerPool = new FieldWriterPool(15);
    /**
     * Set through visiORB. When true, readers use the stream's nested indirection table. When
     * false, readers are also removed from the global indirection table after each read or skip.
     */
    private boolean _visiORB;
    /**
     * Created on the first call to getRunTimeCodeBaseDelegate and reused after that.
     */
    private org.omg.SendingContext.CodeBaseOperations codeBaseDlgt = null;

    ValueHandlerImpl() {
    }

    /**
     * Produces plain Java serialization bytes for the Throwable path of writeValue; readValue
     * turns them back into an object with toObject.
     */
    private static byte[] toBytes(Object o) throws Exception {
        UnGuardedByteArrayOutputStream bas = new UnGuardedByteArrayOutputStream();
        java.io.ObjectOutputStream oos = new java.io.ObjectOutputStream(bas);
        oos.writeObject(o);
        byte[] b = bas.toByteArray();
        oos.close();
        return b;
    }

    /**
     * The stream is cast to CDROutputStream before the mapping check, so the alternative path
     * needs this ORB's own stream class. With the mapping on, a Throwable is written as a long
     * byte count followed by that many octets. Any other object falls through to the
     * field-by-field path.
     */
    public void writeValue(final org.omg.CORBA.portable.OutputStream _stream, final java.io.Serializable object) {
        if (_alternativeMarshall && ((CDROutputStream) _stream).isAlternativeMappingOn()) {
            try {
                if (Throwable.class.isInstance(object)) {
                    byte[] b = toBytes(object);
                    _stream.write_long(b.length);
                    _stream.write_octet_array(b, 0, b.length);
                    return;
                }
            } catch (Exception e) {
                if (_logger != null && _logger.isLoggingAllowed(VBLogLevel.DEBUG))
                    e.printStackTrace();
                // Serialization failures surface to the ORB as MARSHAL and keep only the message.
                throw new org.omg.CORBA.MARSHAL(e.getMessage());
            }
        }

        FieldWriter writer = null;

        try {
            // The descriptor supplies the flags that choose the path: array or string,
            // Externalizable, or plain Serializable.
            TypeDescriptor desc = TypeDescriptor.get(object.getClass(), true);
            if (_logger != null && _logger.isLoggingAllowed(VBLogLevel.DEBUG)) {
                if (desc != null)
                    desc.debugPrint();
                else
                    _logger.debug("Description for " + object.getClass().getName() + " is null");
            }

            // The writer must be handed back to the pool, so every exit after this point,
            // including exceptions, goes through the finally block.
            writer = writerPool.getFieldWriter();

            writer.init(desc, object, (org.omg.CORBA_2_3.portable.OutputStream) _stream);

            // strings and arrays are not written field by field here
            if (desc._array == true || desc._string == true)
                return;

            // An Externalizable class writes itself in full through writeExternal, so none of its
            // base types are written field by field.
            if (desc._external) {
                writer.callWriteExternal();
            } else {
                writeThisValue(writer);
            }
        } catch (java.io.IOException e) {
            if (_logger != null && _logger.isLoggingAllowed(VBLogLevel.DEBUG))
                _logger.debug("", e);
            // Checked I/O failures are rethrown as MARSHAL because writeValue cannot declare
            // IOException.
            throw new org.omg.CORBA.MARSHAL(e.getMessage());
        } catch (org.omg.CORBA.MARSHAL marshal) {
            // A MARSHAL raised deeper down is rethrown unchanged, so it is not wrapped a second
            // time by the generic handler below.
            if (_logger != null && _logger.isLoggingAllowed(VBLogLevel.DEBUG))
                _logger.debug("", marshal);
            throw marshal;
        } catch (Exception e) {
            if (_logger != null && _logger.isLoggingAllowed(VBLogLevel.DEBUG))
                _logger.debug("", e);
            e.printStackTrace();
            throw new org.omg.CORBA.MARSHAL(e.getMessage());
        } finally {
            if (writer != null)
                writerPool.returnFieldWriter(writer);
        }
    }

    /**
     * Recurses up the base chain before writing this level, so the most basic type's data goes on
     * the wire first. For C extends B extends A, the order is A, then B, then C. Each level uses
     * its own pooled writer over the same instance and stream.
     */
    private final void writeThisValue(FieldWriter writer
    ) throws java.io.IOException {

        try {
            // If the class is not Serializable then obviously marshaling is wrong
            if (writer._desc._serial == false)
                throw new org.omg.CORBA.MARSHAL("Not Serializable");

            // The base writer is returned only after the recursive call completes normally.
            if (writer._desc._basevalue != null) {
                FieldWriter baseWriter = writerPool.getFieldWriter();

                baseWriter.init(writer._desc._basevalue,
                        writer._instance,
                        writer._stream);
                writeThisValue(baseWriter);
                writerPool.returnFieldWriter(baseWriter);
            }
            // A custom class runs its own writeObject; any other class has its fields written by
            // the writer.
            if (writer._desc._custom) {
                writer.callWriteObject();
            } else {
                writer.writeFields();
            }
        } catch (java.io.NotActiveException e) {
            if (_logger != null && _logger.isLoggingAllowed(VBLogLevel.DEBUG))
                _logger.debug("", e);
            throw new org.omg.CORBA.MARSHAL(e.getMessage());
        }
    }

    /**
     * Reads back the bytes made by toBytes. Class names are resolved against the sender's codebase
     * and the stream's class loader, and the stream's filter limits which classes may be created.
     */
    private static Object toObject(byte[] b, String codeBase, ClassLoader delegate) throws Exception {
        if (_logger != null && _logger.isLoggingAllowed(VBLogLevel.DEBUG))
            _logger.debug("ValueHandlerImpl.toObject: codebase = " + codeBase);
        Object result = null;
        java.io.ByteArrayInputStream bis = new java.io.ByteArrayInputStream(b);
        LocalObjectInputStream ois =
                new LocalObjectInputStream(bis, codeBase, delegate);
        result = ois.readObject();
        ois.close();
        return result;
    }

    /**
     * Consumes a value from the stream using only the sender's metadata, so that no local instance
     * is built. Array repository ids are handled element by element. Any other id is skipped
     * through skipThisValueUseFVD with the sender's full description.
     */
    public void skipValueUseFVD(
            org.omg.CORBA.portable.InputStream ptpIS,
            int valueTag,
            Class expectedType,
            String repId,
            org.omg.SendingContext.RunTime sender) {

        if (_logger != null && _logger.isLoggingAllowed(VBLogLevel.DEBUG))
            _logger.debug("ValueHandlerImpl.skipValueUseFVD: repId = " + repId);

        IntMap nestedIndirectionTable = null;
        // The cast assumes that in this mode the input is this ORB's CDRInputStream.
        if (_visiORB) {
            nestedIndirectionTable = ((CDRInputStream) ptpIS).getNestedIndirectionTable();
        }
        FieldReader reader = null;
        try {
            org.omg.SendingContext.CodeBase cb = org.omg.SendingContext.CodeBaseHelper.narrow(sender);
            org.omg.CORBA_2_3.portable.InputStream vbis = (org.omg.CORBA_2_3.portable.InputStream) ptpIS;
            // For an id such as "RMI:[Lcom.x.Foo;:H", the prefix is removed to give
            // "RMI:com.x.Foo;:H". Dropping the first ';' then leaves "RMI:com.x.Foo:H", the
            // element type's id, which is passed to cb.meta.
            if (repId.startsWith("RMI:[L")) {
                String repoId = "RMI:" + repId.substring(6);
                org.omg.CORBA.ValueDefPackage.FullValueDescription arrayvd = cb.meta(repoId.substring(0, repoId.indexOf(';')) +
                        repoId.substring(repoId.indexOf(';') + 1));
                int length = vbis.read_ulong();

                for (int i = 0; i < length; i++) {
                    reader = readerPool.getFieldReader();
                    reader.init(
                            null, valueTag,
                            vbis, cb,
                            true, //fromMetaData
                            arrayvd,
                            nestedIndirectionTable);

                    vbis.read_value();
                    // Each element gets a fresh tag equal to the stream's current offset. After
                    // the loop, valueTag holds the last element's offset, and this is the tag the
                    // finally block would clean.
                    valueTag = ((CDRInputStream) vbis).offset();
                    readerPool.returnFieldReader(reader);
                    reader = null; // returned: the finally block must not return it again
                }

                return;
            } else if (repId.startsWith("RMI:[[")) {
                // Nested arrays are skipped by reading each element as a plain value, with no
                // metadata lookup.
                int length = vbis.read_ulong();
                for (int i = 0; i < length; i++) vbis.read_value();
                return;
            }


            // Even for a skip, the full description is needed so that the reader knows which
            // fields and types to consume.
            org.omg.CORBA.ValueDefPackage.FullValueDescription vd = cb.meta(repId);
            reader = readerPool.getFieldReader();
            reader.init(
                    null, valueTag,
                    vbis, cb,
                    true, //fromMetaData
                    vd,
                    nestedIndirectionTable);

            skipThisValueUseFVD(reader, cb, vd);
        } catch (org.omg.CORBA.MARSHAL marshal) {
            if (_logger != null && _logger.isLoggingAllowed(VBLogLevel.DEBUG))
                _logger.debug("", marshal);
            throw marshal;
        } catch (Exception e) {
            if (_logger != null && _logger.isLoggingAllowed(VBLogLevel.DEBUG))
                _logger.debug("", e);
            throw new org.omg.CORBA.MARSHAL(e.getMessage());
        } finally {
            // reader is null when the array paths have already returned their readers, so it is
            // never put back twice.
            if (reader != null) {
                reader.cleanIndirectionTable(valueTag);
                if (!_visiORB) reader.cleanFromGlobalIndirectionTable();
                readerPool.returnFieldReader(reader);
            }

        }
    }

    /**
     * Turns stream data into an instance of expectedType, or of the class named by repId when
     * expectedType is null. Throwables may arrive as serialized bytes under the alternative
     * mapping. Otherwise the local structural hash is checked against repId, and on a mismatch the
     * sender's metadata drives the read.
     */
    public java.io.Serializable readValue(
            org.omg.CORBA.portable.InputStream ptpIS,
            int valueTag,
            Class expectedType,
            String repId,
            org.omg.SendingContext.RunTime sender) {

        if (_logger != null && _logger.isLoggingAllowed(VBLogLevel.DEBUG)) {
            if (expectedType != null)
                _logger.debug("ValueHandlerImpl.readValue: clz = " + expectedType.getName());
            else
                _logger.debug("ValueHandlerImpl.readValue: clz = null, repId = " + repId);
        }

        IntMap nestedIndirectionTable = null;
        if (_visiORB) {
            nestedIndirectionTable = ((CDRInputStream) ptpIS).getNestedIndirectionTable();
        }

        // alternative mapping for java.lang.Throwable if enabled
        if (_alternativeMarshall && ((CDRInputStream) ptpIS).isAlternativeMappingOn()) {
            try {
                // Only Throwable subtypes take this path. A null expectedType, or any other class,
                // goes on to the field-by-field reader.
                if (expectedType != null && Throwable.class.isAssignableFrom(expectedType)) {
                    String codeBase = null;
                    org.omg.SendingContext.CodeBase cb = org.omg.SendingContext.CodeBaseHelper.narrow(sender);
                    // With no CodeBase, codeBase stays null and class loading relies on the
                    // stream's class loader alone.
                    if (cb != null)
                        codeBase = cb.implementation(repId);
                    int length = ptpIS.read_long();
                    byte[] b = new byte[length];
                    ptpIS.read_octet_array(b, 0, length);
                    return (java.io.Serializable) toObject(b, codeBase, ((com.mivotro.vbroker.CORBA.portable.InputStream) ptpIS).getClassLoader());
                }
            } catch (Exception e) {
                if (_logger != null && _logger.isLoggingAllowed(VBLogLevel.DEBUG))
                    e.printStackTrace();
                throw new org.omg.CORBA.MARSHAL(e.getMessage());
            }

        }

        FieldReader reader = null;
        try {
            TypeDescriptor desc = null;
            // Stays true whenever run-time codebase checking is off, the class is not
            // Serializable, or expectedType is null. In each of these cases the local descriptor
            // is trusted and no sender metadata is fetched.
            boolean verified = true;
            if (expectedType != null) {
                desc = TypeDescriptor.get(expectedType, true);
                if (desc._serial && ImmutableStreamConfigImpl.isRTSCEnabled()) {
                    verified = RepIdFunctions.verifyStructHash(repId, desc._hashHexStr);
                }
            }


            // A mismatched hash can only be read with the sender's description, so without a
            // RunTime the read fails with a minor code and COMPLETED_NO.
            if (!verified && sender == null)
                throw new org.omg.CORBA.MARSHAL("ValueHandler.readValue: null CodeBase" + "for " + repId, MinorCodes.MISSING_RUN_TIME_CODE_BASE, org.omg.CORBA.CompletionStatus.COMPLETED_NO);

            org.omg.CORBA.ValueDefPackage.FullValueDescription vd = null;
            org.omg.SendingContext.CodeBase cb = null;
            // cb is set only when run-time checking is enabled, and vd only when the hash also
            // failed. A verified read therefore passes null for both.
            if (sender != null && ImmutableStreamConfigImpl.isRTSCEnabled()) {
                cb = org.omg.SendingContext.CodeBaseHelper.narrow(sender);
                if (!verified) {
                    vd = cb.meta(repId);
                }
            }

            if (expectedType == null) {
                // no expected type: load the class named by the repository id
                try {
                    // Loads the class named in repId through the stream's class loader with no
                    // codebase. Any failure becomes MARSHAL naming the repository id.
                    desc = TypeDescriptor.get(Util.loadClass(RepIdFunctions.fromRepId(repId), null,
                            ((com.mivotro.vbroker.CORBA.portable.InputStream) ptpIS).getClassLoader()), true);
                } catch (Exception e) {
                    if (_logger != null && _logger.isLoggingAllowed(VBLogLevel.DEBUG))
                        _logger.debug("", e);
                    throw new org.omg.CORBA.MARSHAL("Could not locate class for repository Id [" + repId + "]");
                }
            }

            if (_logger != null && _logger.isLoggingAllowed(VBLogLevel.DEBUG)) {
                desc.debugPrint();
            }

            org.omg.CORBA_2_3.portable.InputStream vbis = (org.omg.CORBA_2_3.portable.InputStream) ptpIS;
            reader = readerPool.getFieldReader();
            // fromMetaData is the inverse of verified, so field layout comes from vd only when the
            // local hash did not match.
            reader.init(
                    desc, valueTag,
                    vbis, cb,
                    !verified, //fromMetaData
                    vd,
                    nestedIndirectionTable);

            if (desc._external) {
                reader.callReadExternal();
            } else {
                // Arrays and strings get no field reading here, so reader._instance is returned as
                // it was after init.
                if (desc._array == false && desc._string == false) {
                    readThisValue(reader, cb, vd);
                }
            }

            if (_logger != null && _logger.isLoggingAllowed(VBLogLevel.DEBUG)) {
                if (reader._instance == null) {
                    _logger.debug("readValue returning " + reader._instance);
                } else {
                    _logger.debug("readValue returning instance of " + reader._instance.getClass());
                }
            }

            // A class with a readResolve method has its result replaced by what that method
            // returns.
            if (desc._readResolve == null) {
                return reader._instance;
            } else
                return readResolve(reader._instance);

        } catch (org.omg.CORBA.MARSHAL marshal) {
            if (_logger != null && _logger.isLoggingAllowed(VBLogLevel.DEBUG))
                _logger.debug("", marshal);
            throw marshal;
        } catch (Exception e) {
            if (_logger != null && _logger.isLoggingAllowed(VBLogLevel.DEBUG))
                _logger.debug("", e);
            throw new org.omg.CORBA.MARSHAL(e.getMessage());
        } finally {
            if (reader != null) {
                // Cleaning uses the same valueTag the reader was started with, so the entries
                // recorded for this value are removed before the reader goes back to the pool.
                reader.cleanIndirectionTable(valueTag);
                if (!_visiORB) reader.cleanFromGlobalIndirectionTable();
                readerPool.returnFieldReader(reader);
            }

        }

    }


    /**
     * Skips one level of a value whose local description did not match. Its base is handled first,
     * either read with a local descriptor when that base's hash matches, or skipped again using
     * the sender's metadata. The level's own fields are then consumed with privateReadFields.
     */
    private final void skipThisValueUseFVD(FieldReader reader,
                                           org.omg.SendingContext.CodeBase sender,
                                           org.omg.CORBA.ValueDefPackage.FullValueDescription vd)
            throws java.io.StreamCorruptedException, java.io.IOException, ClassNotFoundException {
        if (_logger != null && _logger.isLoggingAllowed(VBLogLevel.DEBUG))
            _logger.debug("skipThisValueUseFVD " + vd.id);
        // An empty base_value means the sender describes no base type, so only this level's fields
        // are consumed.
        if (!vd.base_value.equals("")) {
            boolean verified = false;
            org.omg.CORBA.ValueDefPackage.FullValueDescription BASEvd = null;
            TypeDescriptor desc = null;
            Class cls = RepIdFunctions.classFromRepId(vd.base_value);

            if (cls != null)
                desc = TypeDescriptor.get(cls, true);

            // With no local class, verified stays false and the sender's description of the base
            // is fetched.
            if (desc != null) {
                verified = RepIdFunctions.verifyStructHash(vd.base_value, desc._hashHexStr);
            }

            if (!verified)
                BASEvd = sender.meta(vd.base_value);

            FieldReader baseReader = readerPool.getFieldReader();

            baseReader.init(desc,
                    reader._instance,
                    reader._stream,
                    sender,
                    !verified,
                    BASEvd,
                    reader._indirectionTable);
            // A verified base is read with the local descriptor and a null description, so
            // readThisValue follows its local-only branch.
            if (verified)
                readThisValue(baseReader, sender, BASEvd);
            else // no local description: skip by the sender's
                skipThisValueUseFVD(baseReader, sender, BASEvd);
            readerPool.returnFieldReader(baseReader);
        }
        if (_logger != null && _logger.isLoggingAllowed(VBLogLevel.DEBUG))
            _logger.debug("skipThisValueUseFVD: default read");
        reader.privateReadFields();
    }

    /**
     * Fills reader._instance by reading base data before this level's fields, the same order
     * writeThisValue uses. childvd is the sender's description of this level, or null when the
     * local descriptor was verified.
     */
    private final void readThisValue(FieldReader reader,
                                     org.omg.SendingContext.CodeBase cb,
                                     org.omg.CORBA.ValueDefPackage.FullValueDescription childvd)
            throws java.io.StreamCorruptedException, java.io.IOException, ClassNotFoundException {

        // A class that is not Serializable cannot have been written as a value, so the read stops
        // before anything is consumed.
        if (reader._desc._serial == false)
            throw new java.io.NotSerializableException(reader._desc._fullName + " is not serializable");

        if (childvd == null && reader._desc._basevalue != null) {
            // no sender metadata: read the base with the local descriptor
            FieldReader baseReader = readerPool.getFieldReader();

            baseReader.init(reader._desc._basevalue,
                    reader._instance,
                    reader._stream,
                    cb,
                    false,
                    null,
                    reader._indirectionTable);
            readThisValue(baseReader, cb, null);
            readerPool.returnFieldReader(baseReader);
        } else if (childvd != null && !childvd.base_value.equals("")) { // sender describes a base type
            boolean verified = true;
            org.omg.CORBA.ValueDefPackage.FullValueDescription BASEvd = null;

            if (reader._desc._basevalue == null || RepIdFunctions.verifyStructHash(childvd.base_value, reader._desc._basevalue._hashHexStr) == false) {
                verified = false;
                BASEvd = cb.meta(childvd.base_value);
            }

            FieldReader baseReader = readerPool.getFieldReader();
            TypeDescriptor rtdesc = null;

            // The local base descriptor is preferred. When there is none, one is built from the
            // class named in the sender's base id, and it stays null if that class is not found.
            if (reader._desc._basevalue != null) {
                rtdesc = reader._desc._basevalue;
            } else {
                Class cls = RepIdFunctions.classFromRepId(childvd.base_value);
                if (cls != null)
                    rtdesc = TypeDescriptor.get(cls, true);
            }

            baseReader.init(rtdesc,
                    reader._instance,
                    reader._stream,
                    cb,
                    !verified,
                    BASEvd,
                    reader._indirectionTable);
            readThisValue(baseReader, cb, BASEvd);
            readerPool.returnFieldReader(baseReader);
        }

        // The readObject method wins, then the default reader, and privateReadFields is used only
        // when neither applies.
        if (reader._desc._readObject != null)
            reader.callReadObject();
        else if (reader._desc._defaultReader == true)
            reader.defaultReadObject();
        else
            reader.privateReadFields();
    }

    /**
     * Both lookups build or fetch the descriptor for clz and take a single attribute from it.
     */
    public String getRMIRepositoryID(Class clz) {
        return TypeDescriptor.get(clz, true)._repId;
    }

    public boolean isCustomMarshaled(java.lang.Class clz) {
        return (TypeDescriptor.get(clz, true)._custom);
    }

    public org.omg.SendingContext.RunTime getRunTimeCodeBase() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    /**
     * Lazily creates one CodeBaseImpl for this handler and returns the same object on each later
     * call.
     */
    public org.omg.SendingContext.CodeBaseOperations getRunTimeCodeBaseDelegate() {
        if (codeBaseDlgt == null) codeBaseDlgt = new CodeBaseImpl();
        return codeBaseDlgt;
    }

    /**
     * A ClassCastException means the replacement object is not Serializable; it is reported as
     * MARSHAL.
     */
    public java.io.Serializable writeReplace(java.io.Serializable o) {
        try {
            java.io.Serializable serial = (java.io.Serializable) FieldWriter.replaceObject(o);
            if (_logger != null && _logger.isLoggingAllowed(VBLogLevel.DEBUG)) {
                if (serial == null) {
                    _logger.debug("writeReplace returning " + serial);
                } else {
                    _logger.debug("writeReplace returning instance of " + serial.getClass());
                }
            }
            return serial;
        } catch (ClassCastException e) {
            throw new org.omg.CORBA.MARSHAL(e.getMessage() + " is not serializable");
        } catch (java.io.IOException e) {
            throw new org.omg.CORBA.MARSHAL(e.getMessage());
        }
    }

    /**
     * Used by readValue after a read; like writeReplace, it reports a non-Serializable result as
     * MARSHAL.
     */
    public java.io.Serializable readResolve(java.io.Serializable o) {
        try {
            java.io.Serializable serial = (java.io.Serializable) FieldReader.resolveObject(o);
            if (_logger != null && _logger.isLoggingAllowed(VBLogLevel.DEBUG)) {
                if (serial == null) {
                    _logger.debug("readResolve returning " + serial);
                } else {
                    _logger.debug("readResolve returning instance of " + serial.getClass());
                }
            }
            return serial;
        } catch (ClassCastException e) {
            throw new org.omg.CORBA.MARSHAL(e.getMessage() + " is not serializable");
        } catch (java.io.IOException e) {
            throw new org.omg.CORBA.MARSHAL(e.getMessage());
        }
    }

    /**
     * Selects how readers manage indirection tables; see the _visiORB field.
     */
    public void visiORB(boolean visiORB) {
        this._visiORB = visiORB;
    }

    // Resolves classes through Util.loadClass using the sender's codebase
    private static class LocalObjectInputStream extends java.io.ObjectInputStream {
        // besides Throwables, a Throwable's state holds its stack trace and the list of suppressed ones
        // (an ArrayList's Object[], or Collections' empty or, from older JDKs, unmodifiable list)
        private static final java.io.ObjectInputFilter HELD = java.io.ObjectInputFilter.Config.createFilter(
                "java.lang.Object;java.lang.StackTraceElement;java.util.ArrayList;java.util.Collections$EmptyList;java.util.Collections$Unmodifiable*;!*");
        /**
         * The sender's codebase, passed with the class loader to Util.loadClass for every class in
         * the stream.
         */
        String codebase;
        ClassLoader loader;

        public LocalObjectInputStream(java.io.InputStream bis,
                                      String codebase,
                                      ClassLoader loader)
                throws java.io.IOException,
                java.io.StreamCorruptedException {
            super(bis);
            // Any Throwable class passes. Every other class must match the HELD pattern list,
            // whose final "!*" rejects anything not listed, so a Throwable's stack trace and
            // suppressed list can still be read.
            setObjectInputFilter(info -> info.serialClass() != null && Throwable.class.isAssignableFrom(info.serialClass())
                    ? java.io.ObjectInputFilter.Status.ALLOWED : HELD.checkInput(info));
            this.codebase = codebase;
            this.loader = loader;
        }

        protected Class resolveClass(ObjectStreamClass v)
                throws java.io.IOException, ClassNotFoundException {
            // Delegates to Util.loadClass instead of the default lookup, so classes resolve
            // through the given codebase and loader.
            return Util.loadClass(v.getName(), codebase, loader);
        }
    }


}
