/*
 * Stand-in for the portal's model and service implementations: gives an interface (User, Group,
 * UserLocalService...) a proxy whose getters and setters read and write a map of property values
 * and whose other methods go to the public method of the same name and parameters of a behaviour
 * object. A method neither covers throws UnsupportedOperationException.
 */
package ru.briledex.stub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Getters return stored values converted to their return type, so "2022-05-05" becomes a Date and
 * an unset primitive becomes 0 or false. Beans made with an idName compare equal, hash and order
 * by the converted value of that property, while services made with a null idName compare by
 * identity. clone copies the value map, but it shares the behaviour object.
 */
public class Bean implements InvocationHandler {

	public static <T> T of(Class<T> type, String idName, Map<String, Object> values, Object behaviour) {
		return type.cast(
			Proxy.newProxyInstance(
				Bean.class.getClassLoader(), new Class<?>[] {type, Local.class},
				new Bean(type, idName, values, behaviour)));
	}

	public static <T> T service(Class<T> type, Object behaviour) {
		return of(type, null, new HashMap<>(), behaviour);
	}

	public static Bean of(Object proxy) {
		if ((proxy != null) && Proxy.isProxyClass(proxy.getClass()) &&
			(Proxy.getInvocationHandler(proxy) instanceof Bean)) {

			return (Bean)Proxy.getInvocationHandler(proxy);
		}

		return null;
	}

	public static Object convert(Object value, Class<?> type) {
		if ((value == null) || !(value instanceof String) || (type == String.class) ||
			(type == Object.class)) {

			if ((value == null) && type.isPrimitive()) {
				return (type == boolean.class) ? Boolean.FALSE : convert("0", type);
			}

			return value;
		}

		String s = (String)value;

		if ((type == long.class) || (type == Long.class)) {
			return Long.valueOf(s);
		}
		else if ((type == int.class) || (type == Integer.class)) {
			return Integer.valueOf(s);
		}
		else if ((type == boolean.class) || (type == Boolean.class)) {
			return Boolean.valueOf(s);
		}
		else if ((type == double.class) || (type == Double.class)) {
			return Double.valueOf(s);
		}
		else if (type == Date.class) {
			try {
				return new SimpleDateFormat((s.length() > 10) ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd").parse(s);
			}
			catch (ParseException pe) {
				throw new IllegalArgumentException(s, pe);
			}
		}
		else if (type == Locale.class) {
			String[] parts = s.split("_");

			return new Locale(parts[0], (parts.length > 1) ? parts[1] : "");
		}

		return value;
	}

	public Object get(String name) {
		return values.get(name);
	}

	public Map<String, Object> values() {
		return values;
	}

	public long id() {
		return (Long)convert(values.get(idName), long.class);
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		int count = (args == null) ? 0 : args.length;

		if (behaviour != null) {
			try {
				Method target = behaviour.getClass().getMethod(name, method.getParameterTypes());

				if (target.getDeclaringClass() != Object.class) {
					target.setAccessible(true);

					return target.invoke(behaviour, args);
				}
			}
			catch (NoSuchMethodException nsme) {
			}
			catch (InvocationTargetException ite) {
				throw ite.getCause();
			}
		}

		if (name.equals("equals") && (count == 1)) {
			Bean other = of(args[0]);

			if (idName == null) {
				return proxy == args[0];
			}

			return (other != null) && type.isInstance(args[0]) && (other.id() == id());
		}
		else if (name.equals("hashCode") && (count == 0)) {
			return (idName == null) ? System.identityHashCode(proxy) : Long.hashCode(id());
		}
		else if (name.equals("toString") && (count == 0)) {
			return type.getSimpleName() + values;
		}
		else if (name.equals("getPrimaryKey") && (count == 0)) {
			return id();
		}
		else if (name.equals("clone") && (count == 0)) {
			return of(type, idName, new HashMap<>(values), behaviour);
		}
		else if (name.equals("compareTo") && (count == 1)) {
			return Long.compare(id(), of(args[0]).id());
		}
		else if (name.startsWith("get") && (count == 0)) {
			return convert(values.get(property(name, 3)), method.getReturnType());
		}
		else if (name.startsWith("is") && (count == 0)) {
			return convert(values.get(property(name, 2)), method.getReturnType());
		}
		else if (name.startsWith("set") && (count == 1)) {
			values.put(property(name, 3), args[0]);

			return null;
		}

		throw new UnsupportedOperationException(type.getName() + "." + name);
	}

	/**
	 * A package-private interface puts the proxy class in this package rather than in a dynamic
	 * module, so reflective portal code (bean properties) may open its methods.
	 */
	interface Local {
	}

	private static String property(String name, int prefix) {
		return Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1);
	}

	private Bean(Class<?> type, String idName, Map<String, Object> values, Object behaviour) {
		this.type = type;
		this.idName = idName;
		this.values = values;
		this.behaviour = behaviour;
	}

	private final Object behaviour;
	private final String idName;
	private final Class<?> type;
	private final Map<String, Object> values;

}
