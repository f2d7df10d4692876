/*
 * Stand-in for the maker's util library (com.drabenix.util), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util;

import java.util.AbstractList;
import java.util.Arrays;

/**
 * An array list whose removal of the first element takes constant time (used as a FIFO queue).
 * Not synchronised.
 */
public class HeadRemoveArrayList<E> extends AbstractList<E> {

    private Object[] m_items = new Object[16];
    private int m_head;
    private int m_tail;

    public int size() {
        return m_tail - m_head;
    }

    @SuppressWarnings("unchecked")
    public E get(int index) {
        checkIndex(index);
        return (E) m_items[m_head + index];
    }

    public void add(int index, E element) {
        if (index < 0 || index > size()) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size());
        }
        if (m_tail == m_items.length) {
            int size = size();
            // compact first; grow only when more than half is in use
            Object[] items = (size * 2 > m_items.length) ? new Object[m_items.length * 2] : m_items;
            System.arraycopy(m_items, m_head, items, 0, size);
            if (items == m_items) {
                Arrays.fill(m_items, size, m_tail, null);
            }
            m_items = items;
            m_head = 0;
            m_tail = size;
        }
        int position = m_head + index;
        System.arraycopy(m_items, position, m_items, position + 1, m_tail - position);
        m_items[position] = element;
        m_tail++;
        modCount++;
    }

    @SuppressWarnings("unchecked")
    public E remove(int index) {
        checkIndex(index);
        int position = m_head + index;
        E element = (E) m_items[position];
        if (index == 0) {
            m_items[m_head++] = null;
        } else {
            System.arraycopy(m_items, position + 1, m_items, position, m_tail - position - 1);
            m_items[--m_tail] = null;
        }
        if (m_head == m_tail) {
            m_head = 0;
            m_tail = 0;
        }
        modCount++;
        return element;
    }

    public void clear() {
        Arrays.fill(m_items, m_head, m_tail, null);
        m_head = 0;
        m_tail = 0;
        modCount++;
    }

    private void checkIndex(int index) {
        if (index < 0 || index >= size()) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size());
        }
    }
}
