package dev.obsaren.capture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared pool of direct RGBA frame buffers with a single global cap (6 buffers), so frame
 * assembly can reuse buffers instead of allocating a new one per frame.
 *
 * <p>Acquire polls at most the pooled count and discards buffers that are too small.
 */
public final class FramePool {

    /**
     * One cap shared by every caller. Buffers released past it are left for GC.
     */
    private static final int MAX_POOLED = 6;

    private static final ConcurrentLinkedQueue<ByteBuffer> POOL = new ConcurrentLinkedQueue<>();
    /**
     * The count is kept beside the queue because ConcurrentLinkedQueue.size() walks every node.
     */
    private static final AtomicInteger POOLED = new AtomicInteger();

    private FramePool() {
    }

    /** A direct little-endian buffer of at least {@code capacity} bytes, from the pool or new. */
    public static ByteBuffer acquire(int capacity) {
        // The loop is bounded by the count at entry, so a pool full of undersized buffers is
        // emptied once rather than spun on.
        for (int i = POOLED.get(); i > 0; i--) {
            ByteBuffer candidate = POOL.poll();
            if (candidate == null) {
                break;
            }
            POOLED.decrementAndGet();
            if (candidate.capacity() >= capacity) {
                // The buffer may be larger than requested. After clear() the limit is the full
                // capacity, so callers set their own limit.
                candidate.clear();
                return candidate;
            }
            // too small (resolution change): discard
        }
        // Little-endian, so an ABGR int 0xAABBGGRR is stored as the bytes R,G,B,A.
        return ByteBuffer.allocateDirect(capacity).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Returns a buffer to the pool, or drops it for GC once the pooled frames are at the cap. */
    public static void release(ByteBuffer buffer) {
        // Heap buffers are never pooled, so acquire only ever hands out direct buffers.
        if (buffer == null || !buffer.isDirect()) {
            return;
        }
        if (POOLED.get() >= MAX_POOLED) {
            return;
        }
        POOLED.incrementAndGet();
        POOL.offer(buffer);
    }
}
