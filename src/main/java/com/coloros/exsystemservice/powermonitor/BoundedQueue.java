/*
 * Wraps a LinkedList as a first-in first-out queue capped at 1024 elements. When the queue is
 * full, add and offer drop the oldest element before inserting, so the newest 1024 remain. Other
 * single-element operations pass straight to the list. The bulk operations containsAll, addAll,
 * removeAll and retainAll throw UnsupportedOperationException.
 */
package com.coloros.exsystemservice.powermonitor;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class BoundedQueue<E extends Object> implements Queue<E>{
    /**
     * Never changed after construction; add and offer compare against it.
     */
    private int maxSize = 1024;
    private Queue<E> queue = new LinkedList<>();

    @Override
    public int size() {
        return queue.size();
    }

    @Override
    public boolean isEmpty() {
        return queue.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return queue.contains(o);
    }

    @Override
    public Iterator<E> iterator() {
        return queue.iterator();
    }

    @Override
    public Object[] toArray() {
        return queue.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return queue.toArray(a);
    }

    @Override
    public boolean add(E e) {
        // At 1024 elements the head is polled first, so the size stays at 1024 and the new element
        // is still accepted.
        if(queue.size() >= maxSize) {
            queue.poll();
        }
        return queue.add(e);
    }

    @Override
    public boolean remove(Object o) {
        return queue.remove(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        throw new UnsupportedOperationException("Not supported!");
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        throw new UnsupportedOperationException("Not supported!");
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        throw new UnsupportedOperationException("Not supported!");
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        throw new UnsupportedOperationException("Not supported!");
    }

    @Override
    public void clear() {
        queue.clear();
    }

    @Override
    public boolean offer(E e) {
        if(queue.size() >= maxSize) {
            queue.poll();
        }
        return queue.offer(e);
    }

    @Override
    public E remove() {
        return queue.remove();
    }

    @Override
    public E poll() {
        return queue.poll();
    }

    @Override
    public E element() {
        return queue.element();
    }

    @Override
    public E peek() {
        return queue.peek();
    }
}
