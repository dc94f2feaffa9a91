/*
 * Keeps an ArrayList whose lookups and removal by object treat two strings as equal when they
 * differ only in case. Other elements compare by equals, and contains and remove both go through
 * indexOf.
 */
package wfr.util;

import java.util.ArrayList;

/**
 * A list whose contains, indexOf, lastIndexOf and remove compare strings ignoring case.
 */
public class ArrayListCI<E> extends ArrayList<E> {

	private static final long serialVersionUID = -4391574526130465378L;

	/**
	 * Case is ignored only when both sides are strings; a string never matches a non-string
	 * element, and null matches only null.
	 */
	private static boolean same(Object o, Object e) {
		if (o instanceof String && e instanceof String) {
			return ((String) o).equalsIgnoreCase((String) e);
		}
		return o == null ? e == null : o.equals(e);
	}

	@Override
	public boolean contains(Object o) {
		return indexOf(o) >= 0;
	}

	@Override
	public int indexOf(Object o) {
		for (int i = 0; i < size(); i++) {
			if (same(o, get(i))) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int lastIndexOf(Object o) {
		for (int i = size() - 1; i >= 0; i--) {
			if (same(o, get(i))) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean remove(Object o) {
		int i = indexOf(o);
		if (i < 0) {
			return false;
		}
		remove(i);
		return true;
	}
}
