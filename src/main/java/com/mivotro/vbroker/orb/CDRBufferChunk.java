package com.mivotro.vbroker.orb;

/* A buffer of the CDR streams: CHUNK_SIZE bytes of room in data, of which those before
 * dataEndOffset hold data.
 */
public class CDRBufferChunk {
    byte[] data;
    int CHUNK_SIZE;
    int dataEndOffset;

    CDRBufferChunk() {
    }

    CDRBufferChunk(int size) {
        data = new byte[size];
        reset();
    }

    /* Back to the whole of data: room and data end at its length. */
    public void reset() {
        CHUNK_SIZE = dataEndOffset = data == null ? 0 : data.length;
    }
}
