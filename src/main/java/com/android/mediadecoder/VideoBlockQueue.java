/*
 * A bounded buffer of byte-array blocks: producers call Offer, consumers call Poll, and both use
 * short timed waits so neither side stalls. Offer discards a batch of the oldest blocks when the
 * backlog grows, and Clear empties the buffer; both hold the write lock, while Poll holds the read
 * lock.
 */
package com.android.mediadecoder;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class VideoBlockQueue {

    private BlockingQueue<byte[]> queue = null;
    private ReadWriteLock lock = null;

    private static int capacity = 15;

    public VideoBlockQueue() {
        lock = new ReentrantReadWriteLock();
        // Holds up to 30 blocks, but Offer starts trimming once 22 are queued.
        queue = new ArrayBlockingQueue<byte[]>(capacity * 2);
    }

    public void Clear() {
        if ( queue != null ) {
            lock.writeLock().lock();
            queue.clear();
            lock.writeLock().unlock();
        }
    }

    public void Offer(byte[] block) {
        if ( queue != null ) {
            lock.writeLock().lock();
            if ( queue != null ) {
                // When the backlog grows too large, drop the oldest blocks
                if (queue.size() > capacity + 6) {
                    // With 22 queued, ten removals from the head leave 12 before the new block
                    // goes in.
                    for (int i = 0; i < 10; i++)
                        queue.remove();
                }
                try {
                    // If no space frees up within 66 microseconds, the result is ignored and the
                    // block is silently dropped.
                    queue.offer(block, 66, TimeUnit.MICROSECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            lock.writeLock().unlock();
        }
    }

    public byte[] Poll() {
        byte[] buffer = null;
        if ( queue != null ) {
            lock.readLock().lock();
            try {
                // Yields null if nothing arrives within 66 microseconds, so callers must handle
                // null. The read lock excludes Offer and Clear but not other Poll calls.
                buffer = queue.poll(66, TimeUnit.MICROSECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            lock.readLock().unlock();
        }
        return buffer;
    }

    public int Size() {
        // Reads the size without taking the lock, so the count may already be stale.
        return ( queue == null ) ? 0 : queue.size();
    }
}
