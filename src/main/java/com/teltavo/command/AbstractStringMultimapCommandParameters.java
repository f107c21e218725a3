/*
 * Converts parameter beans to and from string multimaps by introspection. toStringMultimap writes
 * each property of this object that has a getter and a setter. fromStringMultimap parses each
 * non-empty value into the property of the given params object whose name matches the key,
 * ignoring case. Checked reflection failures are rethrown as IllegalStateException.
 */
package com.teltavo.command;

import com.teltavo.utils.NotMappable;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import org.joda.time.LocalDate;

/**
 * Maps the bean properties of the parameters to and from a string multimap. Keys are property
 * names; enum-typed properties are written here but read back by the subclass.
 */
public abstract class AbstractStringMultimapCommandParameters implements IStringMultimapCommandParameters {

	@Override
	public IStringMultimapCommandParameters fromStringMultimap(Multimap<String, String> map, IStringMultimapCommandParameters params) {
		// Every entry is tried against every property, so for a key with several values the setter
		// runs once per value and the last one iterated wins.
		for (Map.Entry<String, String> entry : map.entries()) {
			// Null and empty values leave the property as it was.
			if (entry.getValue() == null || entry.getValue().isEmpty()) {
				continue;
			}
			for (PropertyDescriptor pd : getProperties(params)) {
				Method setter = pd.getWriteMethod();
				if (setter != null && pd.getName().equalsIgnoreCase(entry.getKey())) {
					Object value = parse(entry.getValue(), pd.getPropertyType());
					// A null from parse means the type is not handled here, so the setter is not
					// called.
					if (value != null) {
						invoke(setter, params, value);
					}
				}
			}
		}
		// Returns the object it filled, which is params, not this.
		return params;
	}

	@Override
	public Multimap<String, String> toStringMultimap() {
		Multimap<String, String> map = LinkedHashMultimap.create();
		for (PropertyDescriptor pd : getProperties(this)) {
			Method getter = pd.getReadMethod();
			if (getter == null || pd.getWriteMethod() == null || getter.isAnnotationPresent(NotMappable.class)) {
				continue;
			}
			Object value = invoke(getter, this);
			if (value != null) {
				// Values are written with toString, so a LocalDate comes out as 2020-12-31, which
				// parse reads back through LocalDate.parse; null values are omitted.
				map.put(pd.getName(), value.toString());
			}
		}
		return map;
	}

	/**
	 * Plain types only; null for an enum or any other type, which is left to the subclass.
	 */
	private static Object parse(String text, Class<?> type) {
		if (type == String.class) {
			return text;
		} else if (type == LocalDate.class) {
			return LocalDate.parse(text);
		} else if (type == Boolean.class || type == boolean.class) {
			return Boolean.valueOf(text);
		} else if (type == Integer.class || type == int.class) {
			return Integer.valueOf(text);
		} else if (type == Long.class || type == long.class) {
			return Long.valueOf(text);
		} else if (type == Double.class || type == double.class) {
			return Double.valueOf(text);
		}
		return null;
	}

	private static PropertyDescriptor[] getProperties(Object bean) {
		try {
			// Stopping at Object.class keeps getClass from showing up as a property named "class".
			BeanInfo info = Introspector.getBeanInfo(bean.getClass(), Object.class);
			return info.getPropertyDescriptors();
		} catch (IntrospectionException e) {
			throw new IllegalStateException("Cannot read the properties of " + bean.getClass(), e);
		}
	}

	private static Object invoke(Method method, Object bean, Object... args) {
		try {
			return method.invoke(bean, args);
		} catch (IllegalAccessException | InvocationTargetException e) {
			throw new IllegalStateException("Cannot call " + method.getName() + " on " + bean.getClass(), e);
		}
	}
}
