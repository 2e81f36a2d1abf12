package com.adobe.rds.dataview.modelwrappers;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflective access to the query builder EMF model factory
 */
public class FactoryProxy {

	/**
	 * Shared zero-length arrays for reflective calls to no-argument methods. getMethod with an
	 * empty type array matches only a parameterless public method.
	 */
	public static Class emptyClassArray[] = new Class[] {};
	public static Object emptyObjectArray[] = new Object[] {};

	private static final String emf_ModelPackageClass = "com.adobe.coldfusion.querybuilder.cfqbModel.cfqbModelPackage";
	private static final String emf_eINSTANCE = "eINSTANCE";
	private static final String emf_methodref_getcfqbModelFactory = "getcfqbModelFactory";
	private static final String emf_methodref_createTable = "createTable";
	private static final String emf_methodref_createTableColumn = "createTableColumn";
	private static final String emf_ColumnTypeClass = "com.adobe.coldfusion.querybuilder.cfqbModel.ColumnType";

	/**
	 * Invoke a method on the given class instance
	 * @param target class or instance on which to call the method
	 * @param methodName name of the method
	 * @param paramTypes types of the parameters of the method
	 * @param args the values of the parameters of the method
	 * @return the result of the call, or null if it could not be made
	 */
	public static Object invokeMethod(Object target, String methodName, Class[] paramTypes, Object[] args) {
		// A Class target is searched directly and also passed as the receiver, which suits static
		// methods. Any other target is searched by its runtime class, including inherited public
		// methods.
		Method method = null;
		Object result = null;
		try {
			// If the target is a class then use it directly, otherwise, get it's class
			if (target instanceof Class)
				method = ((Class) target).getMethod(methodName, paramTypes);
			else
				method = target.getClass().getMethod(methodName, paramTypes);
			// A missing method, a denied access and an exception thrown by the called method all
			// end in null, so callers cannot tell these apart from a method that returns null.
			try {
				if (method != null)
					result = method.invoke(target, args);
			} catch (IllegalAccessException iae) {
			} catch (InvocationTargetException ite) {
			}
		} catch (NoSuchMethodException nsme) {
		}
		return result;
	}

	/**
	 * Get reflected access to the specified named declared (public, private) field in the target class<br>
	 * See Class.getDeclaredField()
	 * 
	 * @param target
	 * @param fieldName
	 * @return
	 */
	protected static Field getField(Object target, String fieldName) {
		// getDeclaredField sees only fields declared on that exact class, not inherited ones,
		// whatever their visibility. Returns null when the name is absent.
		Field field = null;
		try {
			// If the target is a class then use it directly, otherwise, get it's class
			if (target instanceof Class)
				field = ((Class) target).getDeclaredField(fieldName);
			else
				field = target.getClass().getDeclaredField(fieldName);
		} catch (NoSuchFieldException e) {
		}
		return field;
	}

	/**
	 * Get a list of all of the enumerator values in an enumeration type
	 * 
	 * @param target
	 * @param name
	 * @return
	 */
	protected static Object getEnumerator(Object target, String name) {
		Object[] enumConstants = null;

		if (target instanceof Class) {
			enumConstants = ((Class) target).getEnumConstants();
		} else {
			enumConstants = target.getClass().getEnumConstants();
		}
		return enumConstants;

	}

	/**
	 * Return the value of the named field in the given class instance target
	 * @param target
	 * @param name
	 * @return
	 */
	public static Object getProperty(Object target, String name) {
		Object result = null;
		Field field;
		if ((field = getField(target, name)) != null) {
			try {
				// For a static field such as eINSTANCE the target is the Class object itself, and
				// Field.get ignores the receiver.
				result = field.get(target);
			} catch (IllegalAccessException e) {
				// Cannot update the returned value anyway, just returning null
			}
		}
		return result;
	}

	/**
	 * Update the value of a field on the target class instance
	 * @param target
	 * @param name
	 * @param value
	 */
	public static void setProperty(Object target, String name, Object value) {
		Field field;
		if ((field = getField(target, name)) != null)
			try {
				field.set(target, value);
			} catch (IllegalAccessException e) {
			}
	}

	/**
	 * Takes the package singleton from its static field, asks it for the model factory, then calls
	 * the no-argument createTable on it. Returns null when the package class cannot be loaded.
	 */
	public static Object createTable() {
		Object modelPackage;
		Object modelFactory;
		Object result = null;

		try {
			modelPackage = getProperty(Class.forName(emf_ModelPackageClass), emf_eINSTANCE);
			modelFactory = invokeMethod(modelPackage, emf_methodref_getcfqbModelFactory, emptyClassArray, emptyObjectArray);
			result = invokeMethod(modelFactory, emf_methodref_createTable, emptyClassArray, emptyObjectArray);
		} catch (ClassNotFoundException e) {
		}

		return result;
	}

	/**
	 * Same chain as createTable, ending in createTableColumn instead.
	 */
	public static Object createTableColumn() {
		Object modelPackage;
		Object modelFactory;
		Object result = null;

		try {
			modelPackage = getProperty(Class.forName(emf_ModelPackageClass), emf_eINSTANCE);
			modelFactory = invokeMethod(modelPackage, emf_methodref_getcfqbModelFactory, emptyClassArray, emptyObjectArray);
			result = invokeMethod(modelFactory, emf_methodref_createTableColumn, emptyClassArray, emptyObjectArray);
		} catch (ClassNotFoundException e) {
		}
		return result;
	}

	/**
	 * Returns null when the column type class cannot be loaded, so callers must check before use.
	 */
	public static Class getColumnTypeClass() {
		Class columnTypeClass = null;

		try {
			columnTypeClass = Class.forName(emf_ColumnTypeClass);
		} catch (ClassNotFoundException e) {
		}

		return columnTypeClass;
	}

}
