/*
 * Turns the fields a UDTType class declares into calls on its public accessors: field price is
 * read by getPrice() and written by setPrice(T), T being exactly the field's type. Both public
 * methods walk getDeclaredFields(), so value i and setter i belong to the same field.
 */
package com.drararix.aq.operations;

import com.drararix.aq.UDTType;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Reads and writes the attributes of a {@link UDTType} through its getters and
 * setters, in the order its class declares their fields: the SQL type's order.
 */
public final class UDTTypeReflection {

    private UDTTypeReflection() {
    }

    public static Object[] getParamValues(UDTType udtType) {
        Field[] fields = udtType.getClass().getDeclaredFields();
        Object[] values = new Object[fields.length];
        try {
            for (int i = 0; i < fields.length; i++) {
                // Every declared field needs a public no-argument getter, whatever its modifiers;
                // a missing or throwing getter aborts the whole array.
                values[i] = accessor(udtType, "get", fields[i]).invoke(udtType);
            }
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException(ex);
        }
        return values;
    }

    public static ArrayList<Method> getSetterMethods(UDTType udtType) {
        ArrayList<Method> setters = new ArrayList<>();
        try {
            for (Field field : udtType.getClass().getDeclaredFields()) {
                // getMethod matches parameter types exactly, so a field of type int needs
                // setX(int), not setX(Integer).
                setters.add(accessor(udtType, "set", field, field.getType()));
            }
        } catch (NoSuchMethodException ex) {
            throw new IllegalArgumentException(ex);
        }
        return setters;
    }

    private static Method accessor(UDTType udtType, String prefix, Field field, Class<?>... parameterTypes) throws NoSuchMethodException {
        String name = field.getName();
        return udtType.getClass().getMethod(prefix + Character.toUpperCase(name.charAt(0)) + name.substring(1), parameterTypes);
    }
}
