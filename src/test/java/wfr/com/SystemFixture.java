package wfr.com;

import java.lang.reflect.Constructor;

import wfr.database.DBConnection;

/** A system of the given kind left unloaded (its constructor would read the definition file) and a PostgreSQL connection. */
public class SystemFixture {
	public static <T extends WFRSystem> T unloaded(Class<T> kind) throws Exception {
		Class<?> rf = Class.forName("sun.reflect.ReflectionFactory");
		Object factory = rf.getMethod("getReflectionFactory").invoke(null);
		Constructor<?> constructor = (Constructor<?>) rf.getMethod("newConstructorForSerialization", Class.class, Constructor.class)
				.invoke(factory, kind, WFRSystem.class.getDeclaredConstructor());
		return kind.cast(constructor.newInstance());
	}

	public static DBConnection connect() throws Exception {
		DBConnection.DBConnectionProperties properties = new DBConnection.DBConnectionProperties();
		properties.className = "org.postgresql.Driver";
		properties.url = "jdbc:postgresql://localhost:5432/wfr";
		properties.drivername = "wfr.database.DBPostgreSQLMetadata";
		properties.user = "wfr";
		properties.password = "wfr";
		properties.fetchsize = -1;
		return new DBConnection(properties);
	}
}
