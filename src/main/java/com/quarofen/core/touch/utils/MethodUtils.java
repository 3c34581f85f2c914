/*
 * Looks up a method by name and calls it later with loosely typed arguments, such as values taken
 * from JSON. getMethodByName picks a method on a class or its direct superclass, using fit to
 * score each candidate. invokeOnMainThread converts each argument to the matching parameter type
 * and then posts the reflective call to the UI thread through ContextUtils.
 */
package com.quarofen.core.touch.utils;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quarofen.core.QuarofenGsonNamingStrategy;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MethodUtils {

    /**
     * Matches case-insensitively and includes private methods. Of several declared methods with
     * the name, one taking a parameter more than the arguments (the web view) wins, then one taking
     * just the arguments; among equals the last in getDeclaredMethods order wins.
     */
    public static Method getMethodByName(Class<?> clazz, String methodName, int argumentCount, boolean lookinsideSuper) {
        Method methodToBeUsed = null;
        Method[] methods = clazz.getDeclaredMethods();
        for (Method tempMethod : methods) {
            if (tempMethod.getName().equalsIgnoreCase(methodName) && fit(tempMethod, argumentCount) >= fit(methodToBeUsed, argumentCount)) {
                methodToBeUsed = tempMethod;
            }
        }
        // The recursive call passes false, so at most one superclass level is searched.
        if (methodToBeUsed == null && !clazz.equals(Object.class) && lookinsideSuper) {
            methodToBeUsed = getMethodByName(clazz.getSuperclass(), methodName, argumentCount, false);
        }
        return methodToBeUsed;
    }

    private static int fit(Method method, int argumentCount) {
        if (method == null) {
            return -1;
        }
        int parameterCount = method.getParameterTypes().length;
        // With two arguments, a three-parameter method scores 2, a two-parameter method scores 1
        // and any other count scores 0. A null method scores -1, so any name match replaces it.
        return parameterCount == argumentCount + 1 ? 2 : parameterCount == argumentCount ? 1 : 0;
    }

    /**
     * Trailing parameters without an argument get no value, so the array is shorter than the
     * parameter list and invoke fails inside run. Arguments beyond the parameters are ignored.
     */
    public static void invokeOnMainThread(Method method, Object owner, List<Object> arguments) {
        if (arguments == null) {
            arguments = new ArrayList<>();
        }
        ArrayList<Object> parameters = new ArrayList<>();
        Class<?>[] classes = method.getParameterTypes();
        for (int i = 0; i < classes.length; i++) {
            Class<?> tempClass = classes[i];
            if (arguments.size() >= i + 1) {
                if (arguments.get(i) != null && arguments.get(i) != JSONObject.NULL) {
                    // A parameter that can hold the argument, such as a Map, an Object or the web
                    // view, receives it as it is.
                    if (tempClass.isInstance(arguments.get(i))) {
                        parameters.add(arguments.get(i));
                    } else if (tempClass.isAssignableFrom(String.class) && arguments.get(i).getClass().equals(HashMap.class)) {
                        String tempString = new GsonBuilder().create().toJson(arguments.get(i));
                        parameters.add(tempString);
                    } else if (tempClass.isAssignableFrom(String.class)) {
                        String tempString = String.valueOf(arguments.get(i));
                        parameters.add(tempString);
                    } else if (tempClass.isAssignableFrom(int.class) && !arguments.get(i).getClass().equals(int.class) && !arguments.get(i).getClass().equals(Integer.class)) {
                        // A number from the page may be a Long or a Double; a String is parsed.
                        int tempInt = arguments.get(i) instanceof Number ? ((Number) arguments.get(i)).intValue() : Integer.valueOf((String) arguments.get(i));
                        parameters.add(tempInt);
                    } else if (tempClass.isAssignableFrom(float.class)) {
                        float tempFloat = Float.parseFloat(String.valueOf(arguments.get(i)));
                        parameters.add(tempFloat);
                    } else if (arguments.get(i).getClass().isAssignableFrom(HashMap.class) && !tempClass.isAssignableFrom(arguments.get(i).getClass())) {
                        try {
                            Gson gsonConverter = QuarofenGsonNamingStrategy.getGson();
                            String jsonObject = gsonConverter.toJson(arguments.get(i));
                            Object tempObject = gsonConverter.fromJson(jsonObject, tempClass);
                            parameters.add(tempObject);
                        } catch (Exception e) {
                            parameters.add(arguments.get(i));
                        }
                    } else {
                        parameters.add(arguments.get(i));
                    }
                } else {
                    // A missing value for a primitive parameter is given the Integer 0.
                    if (tempClass.isPrimitive()) {
                        parameters.add(0);
                    } else {
                        parameters.add(null);
                    }
                }
            }
        }

        // The call runs later on the UI thread, so the caller gets neither the return value nor
        // any exception. Failures are printed and logged with the argument count.
        ContextUtils.getInstance().runOnUiThread(new Runnable()
        {
            @Override public void run()
        {
            Object[] parameterObjects = parameters.toArray();
            try {
                method.invoke(owner, parameterObjects);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("MethodUtils","Failed execution of "+method.getName()+" with objects "+parameterObjects.length);
            }
        }
        });
    }
}
