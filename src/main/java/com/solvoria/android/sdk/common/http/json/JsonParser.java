/*
 * Converts between JSON text and objects by reflection. toJson walks an object's fields
 * recursively into org.json values, and parse maps a JSON value onto the asked class. Both use
 * fields(), so the same instance fields are written and read. A class that is read needs a
 * no-argument constructor, which may be private.
 */
package com.solvoria.android.sdk.common.http.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps JSON (org.json) to and from plain objects: each instance field is the key of its name;
 * String, numbers, Boolean, List and nested objects are read and written.
 */
public class JsonParser {

    /**
     * nextValue reads only the first JSON value in the text; any trailing text is ignored.
     */
    public <T> T parse(String json, Class<T> type) throws JSONException {
        return type.cast(read(new JSONTokener(json).nextValue(), type));
    }

    public String toJson(Object value) throws JSONException {
        return String.valueOf(write(value));
    }

    private Object write(Object value) throws JSONException {
        if (value == null) {
            // Null becomes JSONObject.NULL, so fields holding null still appear as keys.
            return JSONObject.NULL;
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(write(item));
            }
            return array;
        }
        // Any other value is written as an object of its instance fields.
        JSONObject object = new JSONObject();
        for (Field field : fields(value.getClass())) {
            try {
                object.put(field.getName(), write(field.get(value)));
            } catch (IllegalAccessException e) {
                throw new JSONException(e.toString());
            }
        }
        return object;
    }

    private Object read(Object json, Type type) throws JSONException {
        // A generic type such as List<String> is reduced to its raw class for the checks below.
        Class<?> raw = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        if (json == null || json == JSONObject.NULL) {
            return null;
        }
        if (raw == String.class) {
            // Any JSON value becomes text; for example, the number 5 becomes "5".
            return String.valueOf(json);
        }
        if (raw == Boolean.class || raw == boolean.class) {
            // Non-booleans go through Boolean.valueOf: "TRUE" gives true and any other text gives
            // false.
            return json instanceof Boolean ? json : Boolean.valueOf(String.valueOf(json));
        }
        if (raw == Integer.class || raw == int.class) {
            // Numbers are truncated, so 3.9 becomes 3; a non-numeric string throws
            // NumberFormatException.
            return json instanceof Number ? ((Number) json).intValue() : Integer.valueOf(String.valueOf(json));
        }
        if (raw == Long.class || raw == long.class) {
            return json instanceof Number ? ((Number) json).longValue() : Long.valueOf(String.valueOf(json));
        }
        if (raw == Double.class || raw == double.class) {
            return json instanceof Number ? ((Number) json).doubleValue() : Double.valueOf(String.valueOf(json));
        }
        if (List.class.isAssignableFrom(raw)) {
            // The element type comes from the declared generic, so each item is read as that type.
            Type item = ((ParameterizedType) type).getActualTypeArguments()[0];
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(read(array.get(i), item));
            }
            return list;
        }
        if (!(json instanceof JSONObject)) {
            throw new JSONException("not an object for " + raw.getName());
        }
        JSONObject object = (JSONObject) json;
        try {
            // Fields absent from the JSON keep whatever values the no-argument constructor sets.
            Constructor<?> constructor = raw.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object result = constructor.newInstance();
            for (Field field : fields(raw)) {
                if (object.has(field.getName())) {
                    Object v = read(object.get(field.getName()), field.getGenericType());
                    // JSON null is not written into a primitive field, because Field.set would
                    // throw; the field keeps its default instead.
                    if (v != null || !field.getType().isPrimitive()) {
                        field.set(result, v);
                    }
                }
            }
            return result;
        } catch (ReflectiveOperationException e) {
            throw new JSONException(e.toString());
        }
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> list = new ArrayList<Field>();
        // Superclass fields are included, after the class's own fields.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                // Static, transient and synthetic fields, such as serialVersionUID, are neither
                // written nor read.
                if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    list.add(field);
                }
            }
        }
        return list;
    }
}
