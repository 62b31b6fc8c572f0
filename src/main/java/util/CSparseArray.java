/*
 * Copies every key and value into a new CSparseArray in key order; the values themselves are
 * shared with the original, not copied.
 */
package util;

import android.util.SparseArray;

/**
 * SparseArray that can copy itself, so callers can iterate a copy while the original changes.
 */
public class CSparseArray<E> extends SparseArray<E> {

	public CSparseArray<E> cloneArray() {
		CSparseArray<E> copy = new CSparseArray<E>();
		for (int i = 0; i < size(); i++) {
			copy.put(keyAt(i), valueAt(i));
		}
		return copy;
	}
}
