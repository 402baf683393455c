// Stand-in for the APM Java agent's API (stubs/): written from this extension's calls, never packaged with it.
package com.wily.introscope.agent.util;

import com.wily.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectionUtils {

	private ReflectionUtils() {
	}

	/** Calls a public method, also one declared on a class that is not public. */
	public static Object invokeMethodOnObject(Object target, String methodName, Class<?>[] parameterTypes, Object[] arguments)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Method method = target.getClass().getMethod(methodName, parameterTypes);
		method.setAccessible(true);
		return method.invoke(target, arguments);
	}

	/** Calls a public method without arguments; a method that is not there is a ReflectionLookupException. */
	public static Object invokeMethodOnObject(Object target, String methodName, boolean makeAccessible, IModuleFeedbackChannel log)
			throws IllegalAccessException, InvocationTargetException, ReflectionLookupException {
		Method method;
		try {
			method = target.getClass().getMethod(methodName);
		} catch (NoSuchMethodException e) {
			log.debug("No method " + methodName + " on " + target.getClass().getName());
			throw new ReflectionLookupException(methodName, e);
		}
		method.setAccessible(makeAccessible);
		return method.invoke(target);
	}

	public static Object getFieldValueOfObject(Class<?> declaringClass, Object target, String fieldName)
			throws NoSuchFieldException, IllegalAccessException {
		Field field = declaringClass.getDeclaredField(fieldName);
		field.setAccessible(true);
		return field.get(target);
	}

	/** Makes a name usable as a metric resource: ':' parts a resource from its metric, so it goes. */
	public static String formatToBeResourceSafe(String name) {
		return name.replace(':', '_');
	}
}
