// Stand-in for Forge: finds a field or method by the name the game's classes carry (the stand-ins use the same
// runtime names), made accessible.
package net.minecraftforge.fml.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ObfuscationReflectionHelper {

	private ObfuscationReflectionHelper() {
	}

	public static Field findField(Class<?> clazz, String fieldName) {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(fieldName);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new UnableToFindFieldException(new NoSuchFieldException(clazz.getName() + "." + fieldName));
	}

	public static Method findMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			try {
				Method m = c.getDeclaredMethod(methodName, parameterTypes);
				m.setAccessible(true);
				return m;
			} catch (NoSuchMethodException e) {
				// look in the superclass
			}
		}
		throw new UnableToFindMethodException(new NoSuchMethodException(clazz.getName() + "." + methodName));
	}

	public static class UnableToFindFieldException extends RuntimeException {

		public UnableToFindFieldException(Exception e) {
			super(e);
		}
	}

	public static class UnableToFindMethodException extends RuntimeException {

		public UnableToFindMethodException(Throwable failed) {
			super(failed);
		}
	}
}
