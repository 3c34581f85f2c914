package com.quarofen.core.utils.reflection;

import com.quarofen.core.sqlite.schema.object.SQLiteObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Reflection helpers that look up setters, fields and generic type arguments by name.
 */
public class ReflectionUtils {

	/**
	 * Invokes the method provided only if the owner instance is not null. It also catches and throws away any exception,
	 * so that calling a method which is not declared by the owner (NoSuchMethodException) or which fails does not
	 * propagate to the caller.
	 * 
	 * @param methodOwner
	 * @param methodName
	 * @param typedArguments
	 */
	public static void invokeMethodExceptionSafe(Object methodOwner, String methodName, TypedObject... typedArguments) {
		
		// if the owner is not null try to execute the method specified
		if (methodOwner != null) {
			
			// Safe for exceptions since actually bad methods can be called.			
			try {				
				// fill the arrays (defaults to empty arrays if null was provided)
				Class<?>[] argumentClasses = typedArguments == null ? new Class<?>[0] : new Class<?>[typedArguments.length];
				Object[] methodArguments = typedArguments == null ? new Object[0] : new Object[typedArguments.length];
				 
				if (typedArguments != null) {
					for (int i = 0, n = argumentClasses.length; i < n; i++) {
						argumentClasses[i] = typedArguments[i].getType();
						methodArguments[i] = typedArguments[i].getObject();
					}
				}

				// getDeclaredMethod searches only the runtime class, not inherited methods.
				// Parameter types must match exactly, so int.class and Integer.class differ.
				// TypedObject carries the declared type for this reason.
				Method method = methodOwner.getClass().getDeclaredMethod(methodName, argumentClasses);
				// Allows private methods to be invoked.
				method.setAccessible(true);
				
				// execute the calls
				method.invoke(methodOwner, methodArguments);	
			} catch (Throwable e) {
				// safe exception 
			}		
		}
	}
	
	/**
	 * Resolves the setter for a field based on the objectClass provided, a field name and some arguments. Several
	 * naming variants of the field are tried, in a Java Bean kind of way, before falling back to the superclass.
	 * 
	 * @param objectClass
	 * @param fieldName
	 * @param argument
	 */
	public static Method resolveSetterForField(Class<?> objectClass, String fieldName, Class<?>...argument) {
		Method method = null;
		String methodName;
		
		try {				
			
			try {
				// First attempt: a leading underscore is stripped, so "_name" becomes "setName".
				methodName = StringUtils.startsWith(fieldName, "_") ? StringUtils.substring(fieldName, 1) : fieldName;
				methodName = "set" + StringUtils.capitalize(methodName);
				method = objectClass.getDeclaredMethod(methodName, argument);
				
				// If nothing was retrieved from the specified class get the superclass.
				if (method == null) {
					method = objectClass.getSuperclass().getDeclaredMethod(methodName, argument);
				}
			}
			// Not found: try again trimming the field name when it ends with an underscore
			catch (NoSuchMethodException e) {
				 
				try {
					methodName = StringUtils.endsWith(fieldName, "_") ? StringUtils.substring(fieldName, 0, fieldName.length() - 1) : fieldName;					
					methodName = "set" + StringUtils.capitalize(methodName);
					method = objectClass.getDeclaredMethod(methodName, argument);
				}
				// Not found: try again with the unmodified field name
				catch (NoSuchMethodException ee) {
					
					try {
						// Third attempt uses the field name as it stands, so "_name" becomes
						// "set_name".
						methodName = "set" + StringUtils.capitalize(fieldName);
						method = objectClass.getDeclaredMethod(methodName, argument);
					}	
					// Not found: look for the setter in the superclass
					catch (NoSuchMethodException eee) {
						methodName = StringUtils.startsWith(fieldName, "_") ? StringUtils.substring(fieldName, 1) : fieldName;
						methodName = "set" + StringUtils.capitalize(methodName);
						// Only the direct superclass is searched. A miss here propagates to the
						// outer catch.
						method = objectClass.getSuperclass().getDeclaredMethod(methodName, argument);						
					}
				}						
			}
		}
		catch (NoSuchMethodException e) {
			// Null when none of the naming variants exists.
			return null;				
		}	
		
		return method;
	}
	
	/**
	 * Return the first generic class if any.
	 * 
	 * @param field
	 */
	public static Class<?> getGenericClass(Field field) {		
		List<Class<?>> genericClasses = getGenericClasses(field);
		// Null only when the field has no type arguments.
		return genericClasses.size() > 0 ? genericClasses.get(0) : null;
	}
	
	/**
	 * Returns the list of generic classes of the field. It is prepared to work with 
	 * indefinite number generics. Though it is mostly used with the first.
	 * 
	 * @param field
	 */
	public static List<Class<?>> getGenericClasses(Field field) {
		
		List<Class<?>> classes = new ArrayList<Class<?>>();
		// The field must be declared with a parameterized type. A raw type fails this cast. A
		// wildcard or type-variable argument fails the Class cast below.
		ParameterizedType parameterizedType = (ParameterizedType) field.getGenericType();
		for (Type type : parameterizedType.getActualTypeArguments()) {
			classes.add((Class<?>)type);
		}		
		
		return classes;
	}
	
	/**
	 * Retrieves a field with the specified name, tries to access it using the "_" as a prefix
	 * and finally it looks at parent classes for save fields.
	 * 
	 * @param savableObject
	 * @param fieldName
	 */
	public static Object getFieldValue(SQLiteObject savableObject, String fieldName) {
		
		Object result = null;
		
		Field field = null;
		try {
			field = savableObject.getClass().getDeclaredField(fieldName);
		}
		catch (NoSuchFieldException e) {
		}
		
		// Runs even when the plain name was found. If both exist, the underscored field wins. If
		// the lookup fails, the earlier result is kept.
		try {
			String prefixedFieldName = "_" + fieldName;
			field = savableObject.getClass().getDeclaredField(prefixedFieldName);
		}
		catch (NoSuchFieldException e) {
		}
		
		// If and only if no field has been found with the previous strategy look for it on the object parent fields
		if (field == null) {
			// getFieldFromParent checks the start class again before walking up the hierarchy.
			field = getFieldFromParent(fieldName, savableObject.getClass());
		}
		
		if (field != null) {	
			// With the field retrieved properly load them or ignore them but don't crash
			try {
				field.setAccessible(true);
				// Access failures are printed and give null. Null is also returned for an absent
				// field or a null value, so these cases cannot be told apart.
				result = field.get(savableObject);
			}
			catch (Exception exception) {
				exception.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * Gets the field from the higher specified class if it wasn't found in a lower level.
	 * 
	 * @param propertyName
	 * @param startClass
	 */
	public static Field getFieldFromParent(String propertyName, Class<?> startClass) {
		
		// Look for a field with the exact specified name
		Field currentClassField = null;
		try {
			currentClassField = startClass.getDeclaredField(propertyName);
		}
		catch (NoSuchFieldException e) {
		}
		
		// Just as a second option try to add an underscore prefix for the field
		if (currentClassField == null) {
			try {
				currentClassField = startClass.getDeclaredField("_" + propertyName);
			}
			catch (NoSuchFieldException e) {
			}
		}
		
		// get the parent class to the current one
		Class<?> parentClass = startClass.getSuperclass();
		
		// if the field was not found and a superclass was retrieved look at the parent for the property
		if (currentClassField == null && parentClass != null && !parentClass.equals(Object.class)) {
			currentClassField = getFieldFromParent(propertyName, parentClass);
		}
		
		return currentClassField;
	} 
	
	/**
	 * Pairs an argument with the declared parameter type, so primitive parameters and null
	 * arguments can still be matched by exact type.
	 */
	public final static class TypedObject {

		private final Object object;
		private final Class<?> type;

		public TypedObject(Object object, Class<?> type) {
			this.object = object;
			this.type = type;
		}

		Object getObject() {
			return this.object;
		}

		Class<?> getType() {
			return this.type;
		}
	}
}
