package valvadex.util;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * Hash table with chained buckets and a doubly linked list in insertion order (oldest first),
 * shared by the maps and sets of this package. Mutators are synchronized. Enumerations walk the
 * list and take each next link before handing out an element, so removing entries while
 * enumerating is allowed (an entry removed after it was taken as the next one is still handed
 * out). A max above 0 caps the size by dropping the oldest entries.
 */
abstract class LinkedTable<K, V, E extends LinkedTable.Node<K, V>> {
	static class Node<K, V> {
		final K key;
		V value;
		Node<K, V> hnext, prev, next;

		Node(K key, V value) {
			this.key = key;
			this.value = value;
		}
	}

	private static final int KEYS = 0, VALUES = 1, ENTRIES = 2;

	private Node<K, V>[] buckets;
	private final float loadFactor;
	private int threshold, count, max;
	private Node<K, V> head, tail;

	LinkedTable(int initCapacity, float loadFactor) {
		this.loadFactor = loadFactor;
		resize(Math.max(initCapacity, 1));
	}

	@SuppressWarnings("unchecked")
	private void resize(int capacity) {
		buckets = (Node<K, V>[]) new Node<?, ?>[capacity];
		threshold = (int) (capacity * loadFactor);
		for (Node<K, V> e = head; e != null; e = e.next) {
			int i = index(e.key);
			e.hnext = buckets[i];
			buckets[i] = e;
		}
	}

	private int index(Object key) {
		return (Objects.hashCode(key) & 0x7fffffff) % buckets.length;
	}

	final Node<K, V> find(Object key) {
		for (Node<K, V> e = buckets[index(key)]; e != null; e = e.hnext) {
			if (Objects.equals(key, e.key))
				return e;
		}
		return null;
	}

	/** Makes the entry object; classes with their own entry type override it. */
	@SuppressWarnings("unchecked")
	E entry(K key, V value) {
		return (E) new Node<K, V>(key, value);
	}

	/** Value that intern stores for a missing key; null stores nothing. */
	protected V create(K key) {
		return null;
	}

	public synchronized int size() {
		return count;
	}

	public synchronized boolean isFull() {
		return max > 0 && count >= max;
	}

	public synchronized LinkedTable<K, V, E> setMax(int max) {
		this.max = max;
		trim();
		return this;
	}

	private void trim() {
		while (max > 0 && count > max)
			unlink(head);
	}

	public synchronized boolean containsKey(K key) {
		return find(key) != null;
	}

	public synchronized V get(K key) {
		Node<K, V> e = find(key);
		return e == null ? null : e.value;
	}

	public synchronized V intern(K key) {
		Node<K, V> e = find(key);
		if (e != null)
			return e.value;
		V value = create(key);
		if (value != null)
			put(key, value, false);
		return value;
	}

	/** Returns the previous value; a key already present keeps its place. */
	public synchronized V put(K key, V value) {
		return put(key, value, false);
	}

	/** Like put, but the key moves to the newest end. */
	public synchronized V putLast(K key, V value) {
		return put(key, value, true);
	}

	private V put(K key, V value, boolean last) {
		Node<K, V> e = find(key);
		V old = null;
		if (e != null) {
			old = e.value;
			if (!last || e == tail) {
				e.value = value;
				return old;
			}
			// a new node rather than a relinked one, so running enumerations are not cut short
			unlink(e);
		}
		if (count >= threshold)
			resize(buckets.length * 2 + 1);
		e = entry(key, value);
		int i = index(key);
		e.hnext = buckets[i];
		buckets[i] = e;
		e.prev = tail;
		if (tail == null)
			head = e;
		else
			tail.next = e;
		tail = e;
		count++;
		trim();
		return old;
	}

	public synchronized V remove(K key) {
		Node<K, V> e = find(key);
		if (e == null)
			return null;
		unlink(e);
		return e.value;
	}

	public synchronized void removeFirst() {
		if (head != null)
			unlink(head);
	}

	/** Keeps e.next, so an enumeration standing on e goes on with the live entries. */
	private void unlink(Node<K, V> e) {
		int i = index(e.key);
		if (buckets[i] == e) {
			buckets[i] = e.hnext;
		} else {
			Node<K, V> p = buckets[i];
			while (p.hnext != e)
				p = p.hnext;
			p.hnext = e.hnext;
		}
		if (e.prev == null)
			head = e.next;
		else
			e.prev.next = e.next;
		if (e.next == null)
			tail = e.prev;
		else
			e.next.prev = e.prev;
		count--;
	}

	public synchronized void clear() {
		Arrays.fill(buckets, null);
		head = tail = null;
		count = 0;
	}

	public synchronized Enumeration<K> keys() {
		return new Enumer<K>(KEYS);
	}

	public synchronized Enumeration<V> values() {
		return new Enumer<V>(VALUES);
	}

	public synchronized Enumeration<E> entries() {
		return new Enumer<E>(ENTRIES);
	}

	private class Enumer<T> implements Enumeration<T> {
		private final int type;
		private Node<K, V> next = head;

		Enumer(int type) {
			this.type = type;
		}

		public boolean hasMoreElements() {
			return next != null;
		}

		@SuppressWarnings("unchecked")
		public T nextElement() {
			synchronized (LinkedTable.this) {
				Node<K, V> e = next;
				if (e == null)
					throw new NoSuchElementException();
				next = e.next;
				return (T) (type == KEYS ? e.key : type == VALUES ? e.value : e);
			}
		}
	}

	@Override
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (Node<K, V> e = head; e != null; e = e.next) {
			if (e != head)
				sb.append(", ");
			sb.append(e.key);
			// sets store no values and print their keys only
			if (e.value != null)
				sb.append('=').append(e.value);
		}
		return sb.append('}').toString();
	}
}
