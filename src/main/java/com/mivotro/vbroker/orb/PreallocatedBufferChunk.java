package com.mivotro.vbroker.orb;

/* Buffer chunk backed by a caller-supplied, preallocated byte array.
 */
public final class PreallocatedBufferChunk extends CDRBufferChunk {
    PreallocatedBufferChunk(byte[] preallocated) {
        data = preallocated;
        CHUNK_SIZE = dataEndOffset = data.length;
    }

    final void destroy() {
        data = null;
    }

    public final void reset(byte[] preallocated) {
        data = preallocated;
        super.reset();
    }
}
