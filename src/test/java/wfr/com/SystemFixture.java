package wfr.com;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import wfr.database.DBConnection;
import wfr.database.DataRunner;

/** A system of the given kind left unloaded (its constructor would read the definition file) and a PostgreSQL connection. */
public class SystemFixture {
	public static <T extends WFRSystem> T unloaded(Class<T> kind) throws Exception {
		// ReflectionFactory builds an instance of kind that runs only WFRSystem's no-argument
		// constructor and skips the subclass constructors. It is reached by name, so the JDK must
		// still expose it.
		Class<?> rf = Class.forName("sun.reflect.ReflectionFactory");
		Object factory = rf.getMethod("getReflectionFactory").invoke(null);
		Constructor<?> constructor = (Constructor<?>) rf.getMethod("newConstructorForSerialization", Class.class, Constructor.class)
				.invoke(factory, kind, WFRSystem.class.getDeclaredConstructor());
		return kind.cast(constructor.newInstance());
	}

	public static DBConnection connect() throws Exception {
		// Needs a reachable PostgreSQL database.
		return DataRunner.connect(false, -1);
	}

	/** Sets a field the program fills while loading, on an object made without that loading. */
	public static void set(Class<?> type, Object target, String name, Object value) throws Exception {
		// getDeclaredField does not search superclasses, so type must be the declaring class.
		// setAccessible opens private fields.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}
}
