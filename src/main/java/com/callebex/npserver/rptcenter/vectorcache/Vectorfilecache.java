/*
 * Vector that spills elements to disk to cap memory. pressMemory writes every element past the
 * first maxinmemory to tempdir as "<index>.obj" and leaves null in its slot. get reads a null slot
 * back from its file and tracks it in loaded. When loaded grows past maxinmemory, the oldest is
 * written out again. elementAt, firstElement, lastElement, the iterator and sort all go through
 * get.
 */
package com.callebex.npserver.rptcenter.vectorcache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Vector whose elements past the first maxinmemory can be moved to files of tempdir by
 * pressMemory(). Such an element is read back when it is got; at most maxinmemory of them stay
 * read at a time, the oldest is written back (with its changes) and dropped.
 */
public class Vectorfilecache<E extends Serializable> extends Vector<E> {
	File tempdir;
	int maxinmemory;
	boolean pressed = false;
	/**
	 * Indices read back since the last press, oldest first.
	 */
	LinkedList<Integer> loaded = new LinkedList<Integer>();

	public Vectorfilecache(File tempdir, int maxinmemory) {
		this.tempdir = tempdir;
		this.maxinmemory = maxinmemory;
	}

	/**
	 * 把超过内存限额的元素写入临时文件
	 */
	public synchronized void pressMemory() {
		for (int i = maxinmemory; i < size(); i++) {
			if (super.get(i) != null) {
				writeElement(i);
			}
		}
		// Every element past the limit is now on disk, so nothing counts as loaded.
		loaded.clear();
		pressed = true;
	}

	@Override
	public synchronized E get(int index) {
		E e = super.get(index);
		// Below maxinmemory, and before any press, a null slot is just a stored null.
		if (e != null || !pressed || index < maxinmemory)
			return e;
		try {
			ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(
					new FileInputStream(new File(tempdir, index + ".obj"))));
			try {
				e = (E) in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception ex) {
			throw new RuntimeException("读缓存文件错误:" + ex.getMessage(), ex);
		}
		super.set(index, e);
		loaded.add(index);
		// With maxinmemory 2, reading 5, 6 and then 7 leaves loaded at [5, 6, 7]. Index 5 is
		// written back, along with its changes, and its slot is nulled.
		if (loaded.size() > maxinmemory) {
			writeElement(loaded.removeFirst());
		}
		return e;
	}

	void writeElement(int index) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
					new FileOutputStream(new File(tempdir, index + ".obj"))));
			try {
				out.writeObject(super.get(index));
			} finally {
				out.close();
			}
		} catch (Exception ex) {
			throw new RuntimeException("写缓存文件错误:" + ex.getMessage(), ex);
		}
		// The slot is nulled only after the file is written. A write failure leaves the element in
		// memory.
		super.set(index, null);
	}

	@Override
	public E elementAt(int index) {
		return get(index);
	}

	@Override
	public synchronized E firstElement() {
		// Called only for its NoSuchElementException when the vector is empty.
		super.firstElement();
		return get(0);
	}

	@Override
	public synchronized E lastElement() {
		super.lastElement();
		return get(size() - 1);
	}

	@Override
	public synchronized Iterator<E> iterator() {
		// Elements are read back on demand as the iteration passes them. No remove is defined, so
		// Iterator's default remove throws UnsupportedOperationException.
		return new Iterator<E>() {
			int next = 0;

			public boolean hasNext() {
				return next < size();
			}

			public E next() {
				return get(next++);
			}
		};
	}

	/**
	 * Sorts with every element read back, then moves them out again.
	 */
	@Override
	public synchronized void sort(Comparator<? super E> c) {
		boolean waspressed = pressed;
		if (pressed) {
			for (int i = maxinmemory; i < size(); i++) {
				// Clearing loaded on every step stops get from evicting, so all elements stay in
				// memory for the sort.
				loaded.clear();
				get(i);
			}
			loaded.clear();
			// Marked as not pressed, so the sort sees real elements rather than spilled slots.
			pressed = false;
		}
		super.sort(c);
		// Re-spills by the new positions, so the files follow the sorted order.
		if (waspressed)
			pressMemory();
	}
}
