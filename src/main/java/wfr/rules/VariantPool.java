/*
 * Supplies Variant objects for plain Java values and maps a null of any type to
 * Variant.VARIANT_NULL. Double, Float (widened to Double), Long and Date values are cached in
 * static Hashtables shared across the JVM, so equal values get one Variant. Boolean maps to the
 * shared TRUE and FALSE constants, and every other type gets a fresh Variant on each call. Cache
 * entries leave only through the remove methods.
 */
package wfr.rules;

import java.sql.ResultSet;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

public class VariantPool {
	public static final boolean ENABLED = true;
	public static final int MAX_POOL_SIZE = 10000;
	public static final int INITIAL_POOL_SIZE = 1000;
	public static final int MAX_SIZE_STRING = 100;

	/**
	 * INITIAL_POOL_SIZE is only the starting capacity of each Hashtable. It does not limit how
	 * many entries a pool holds.
	 */
	private static final Map<Double, Variant> doublePool = new Hashtable<>(INITIAL_POOL_SIZE);
	private static final Map<Long, Variant> longPool = new Hashtable<>(INITIAL_POOL_SIZE);
	private static final Map<Date, Variant> datePool = new Hashtable<>(INITIAL_POOL_SIZE);

	public static final void remove(final Date value) {
		if (datePool != null) {
			datePool.remove(value);
		}
	}

	public static final void remove(final Long value) {
		if (longPool != null) {
			longPool.remove(value);
		}
	}

	public static final void remove(final Double value) {
		if (doublePool != null) {
			doublePool.remove(value);
		}
	}

	public static final void remove(final String value) {
	}

	public static final Variant get(Variant value) {
		if (value == null) {
			return Variant.VARIANT_NULL;
		} else {
			return value;
		}
	}

	public static final Variant get(Float value) {
		if (value == null) {
			return Variant.VARIANT_NULL;
		}

		return get(value.doubleValue());
	}

	public static final Variant get(Double value) {
		if (value == null) {
			return Variant.VARIANT_NULL;
		}

		// Keys compare with Double.equals, so 0.0 and -0.0 get separate Variants while every NaN
		// shares one.
		Variant v = doublePool.get(value);

		if (v == null) {
			v = new Variant(value);

			// The size test runs before the put, so a pool can reach MAX_POOL_SIZE + 1 entries: at
			// size 10000 the test still passes and the put makes 10001. After that, a miss returns
			// a new Variant that is not cached. The lookup and the put are separate synchronized
			// calls, so two threads that miss on the same value can each build a Variant, and the
			// later put is the one kept.
			if (doublePool.size() <= MAX_POOL_SIZE) {
				doublePool.put(value, v);
			}
		}

		return v;
	}

	public static final Variant get(Date value) {
		if (value == null) {
			return Variant.VARIANT_NULL;
		}

		Variant v = datePool.get(value);

		if (v == null) {
			v = new Variant(value);

			if (datePool.size() <= MAX_POOL_SIZE) {
				// The caller's Date object itself becomes the key, so it must not be changed
				// afterwards. Otherwise its entry stops matching equal dates.
				datePool.put(value, v);
			}
		}

		return v;
	}

	public static final Variant get(Long value) {
		if (value == null) {
			return Variant.VARIANT_NULL;
		}

		Variant v = longPool.get(value);

		if (v == null) {
			v = new Variant(value);

			if (longPool.size() <= MAX_POOL_SIZE) {
				longPool.put(value, v);
			}
		}

		return v;
	}

	public static final Variant get(StringBuilder value) {
		if (value == null) {
			return Variant.VARIANT_NULL;
		}

		return new Variant(value);
	}

	public static final Variant get(String value) {
		if (value == null) {
			return Variant.VARIANT_NULL;
		}

		return new Variant(value);
	}

	public static final Variant get(Boolean value) {
		if (value == null) {
			return Variant.VARIANT_NULL;
		} else if (value.booleanValue()) {
			return Variant.VARIANT_TRUE;
		} else {
			return Variant.VARIANT_FALSE;
		}
	}

	/**
	 * Overloads are chosen by static type, so a Double passed as an Object lands here and gets an
	 * uncached Variant instead of the pooled one.
	 */
	public static final Variant get(Object value) {
		if (value == null) {
			return Variant.VARIANT_NULL;
		}

		if (value instanceof Variant) {
			return (Variant) value;
		} else {
			return new Variant(value);
		}
	}

	public static final Variant get(ResultSet value) {
		if (value == null) {
			return Variant.VARIANT_NULL;
		}

		return new Variant(value);
	}

	public static final Variant get(StringBuffer value) {
		if (value == null) {
			return Variant.VARIANT_NULL;
		}

		return new Variant(new StringBuilder(value));
	}
}
