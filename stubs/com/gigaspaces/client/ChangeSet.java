/*
 * Stand-in for the GigaSpaces data grid client (com.gigaspaces.client.ChangeSet): increments or decrements a numeric
 * property at a dotted path (such as fare.fareAmount) of each entry a change matches.
 */
package com.gigaspaces.client;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ChangeSet {

	private final List<Object[]> operations = new ArrayList<>();

	public ChangeSet increment(String path, Number delta) {
		operations.add(new Object[] { path, delta.doubleValue() });
		return this;
	}

	public ChangeSet decrement(String path, Number delta) {
		operations.add(new Object[] { path, -delta.doubleValue() });
		return this;
	}

	public void applyTo(Object entry) {
		try {
			for (Object[] operation : operations) {
				String[] names = ((String) operation[0]).split("\\.");
				Object target = entry;
				for (int i = 0; i < names.length - 1; i++) {
					target = target.getClass().getMethod(getter(names[i])).invoke(target);
				}
				String name = names[names.length - 1];
				Method get = target.getClass().getMethod(getter(name));
				double value = ((Number) get.invoke(target)).doubleValue() + (double) operation[1];
				Class<?> type = get.getReturnType();
				// Only long and int properties keep their type in this stub, and any other type,
				// boxed Integer or Long included, is handed a Double, which the setter call
				// rejects unless its parameter takes a Double. GigaSpaces increments keep the
				// property's own numeric type.
				Object newValue = type == long.class ? (Object) (long) value : type == int.class ? (Object) (int) value : (Object) value;
				target.getClass().getMethod("set" + getter(name).substring(3), type).invoke(target, newValue);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("cannot change " + entry, e);
		}
	}

	static String getter(String property) {
		return "get" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
	}
}
