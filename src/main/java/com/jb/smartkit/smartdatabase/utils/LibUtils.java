package com.jb.smartkit.smartdatabase.utils;

import java.lang.reflect.Constructor;

/**
 * Helpers shared by the database classes.
 */
public final class LibUtils {

	private LibUtils() {
	}

	/**
	 * Creates new instance through no-argument constructor of class, also when it is not public.
	 * @param clazz class to be instantiated
	 * @return new instance of clazz
	 * @throws RuntimeException when class has no such constructor or it fails
	 */
	public static <T> T createInstanceOf(Class<T> clazz) {
		try {
			Constructor<T> constructor = clazz.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (Exception e) {
			throw new RuntimeException("Can not create instance of " + clazz.getName(), e);
		}
	}
}
