/*
 * Looks up classes by name without initializing them, and reports missing classes or methods
 * either as booleans or as IllegalStateException. It also creates instances and reads field values
 * reflectively.
 */
package oracle.dbtools.common.util;

import java.lang.reflect.Field;

/**
 * Classes and methods looked up by name, from the class loader of this class.
 */
public abstract class Reflections {

	/**
	 * Whether the class can be loaded.
	 */
	public static boolean available(String className) {
		try {
			// Loading does not initialize the class, so the check runs no static initializers.
			clazz(className);
			return true;
		} catch (IllegalStateException e) {
			return false;
		}
	}

	/**
	 * Whether the class has a public method of that name and those parameter types.
	 */
	public static boolean available(String className, String methodName, String... parameterTypeNames) {
		try {
			Class<?>[] parameterTypes = new Class<?>[parameterTypeNames.length];
			for (int i = 0; i < parameterTypes.length; i++) {
				// Parameter types are resolved with clazz too, so each must be a name that
				// Class.forName accepts, such as java.lang.String.
				parameterTypes[i] = clazz(parameterTypeNames[i]);
			}
			// getMethod finds only public methods, including inherited ones.
			clazz(className).getMethod(methodName, parameterTypes);
			return true;
		} catch (IllegalStateException e) {
			return false;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	/**
	 * @throws IllegalStateException when the class cannot be loaded.
	 */
	public static Class<?> clazz(String className) {
		try {
			// false leaves the class uninitialized; the loader is this class's, not the thread's
			// context loader.
			return Class.forName(className, false, Reflections.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		} catch (LinkageError e) {
			throw new IllegalStateException(e);
		}
	}

	public static <T> T newInstance(Class<T> type) {
		try {
			// Class.newInstance needs a no-argument constructor that is accessible from here; its
			// checked failures become IllegalStateException.
			return type.newInstance();
		} catch (InstantiationException e) {
			throw new IllegalStateException(e);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The value of the field of that name, declared by the object's class or a superclass.
	 * 
	 * @throws IllegalStateException when there is no such field.
	 */
	public static Object fieldValue(Object object, String fieldName) {
		// The search starts at the object's own class, so a field declared there hides a field of
		// the same name in a superclass.
		for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
			try {
				return fieldValue(object, type.getDeclaredField(fieldName));
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		// Reached only after Object has been searched without a match.
		throw new IllegalStateException(fieldName);
	}

	public static Object fieldValue(Object object, Field field) {
		try {
			// setAccessible lets private fields be read; if access is still refused, the exception
			// is wrapped in IllegalStateException.
			field.setAccessible(true);
			return field.get(object);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private Reflections() {
	}
}
