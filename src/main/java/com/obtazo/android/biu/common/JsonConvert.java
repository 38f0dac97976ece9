/*
 * Converts between JSON text, org.json objects, maps and typed objects, using one shared Gson
 * instance for object binding and org.json for maps. map2Json builds a JSONObject key by key;
 * lists and other objects go through Gson and the resulting text is parsed back. json2Map goes the
 * other way but leaves the values as org.json types. Most readers return null on empty input.
 */
package com.obtazo.android.biu.common;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonConvert {
    /**
     * Gson instances are thread-safe, so one static instance serves every call.
     */
    private static Gson gson = new Gson();

    /**
     * Describes List<T> at runtime. A bare List class loses T through erasure, and Gson would then
     * build maps instead of T objects.
     */
    static class GsonList<T> implements ParameterizedType {
        private Class<?> wrapped;

        public GsonList(Class<T> wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public Type[] getActualTypeArguments() {
            return new Type[]{wrapped};
        }

        @Override
        public Type getRawType() {
            return List.class;
        }

        @Override
        public Type getOwnerType() {
            return null;
        }
    }

    /**
     * Strings, boxed numbers and booleans are put in directly, and null values are skipped, so
     * their keys are absent. A value whose Gson output is not a JSON object, for example a char
     * written as a quoted string, throws JSONException; the exception is logged and only that key
     * is dropped.
     */
    public static String map2Json(Map<String, Object> map) {
        JSONObject jsonObject = new JSONObject();
        for (String key : map.keySet()) {
            try {
                Object value = map.get(key);
                if (value instanceof List) {
                    JSONArray jsonArray = new JSONArray(JsonConvert.toJson(value));
                    jsonObject.put(key, jsonArray);
                } else if (value instanceof String || value instanceof Integer
                        || value instanceof Boolean || value instanceof Long
                        || value instanceof Double || value instanceof Float) {
                    jsonObject.put(key, value);
                } else if (value != null) {
                    JSONObject json = new JSONObject(JsonConvert.toJson(value));
                    jsonObject.put(key, json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject.toString();
    }

    /**
     * Nested objects and arrays come back as JSONObject and JSONArray, and JSON null comes back as
     * JSONObject.NULL, not Java null. Empty or malformed input returns null.
     */
    public static Map<String, Object> json2Map(String json) {
        try {
            if (TextUtils.isEmpty(json)) return null;
            Map<String, Object> map = new HashMap<String, Object>();
            JSONObject jsonObject = new JSONObject(json);
            for (Iterator<String> iter = jsonObject.keys(); iter.hasNext(); ) {
                String key = iter.next();
                Object value = jsonObject.get(key);
                map.put(key, value);
            }
            return map;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }


    public static <T> String toJson(Object obj) {

        return gson.toJson(obj);
    }

    public static <T> JSONObject toJsonObject(T obj) throws JSONException {

        return new JSONObject(toJson(obj));
    }

    public static <T> T fromJson(String json, Class<T> cls) {
        if (TextUtils.isEmpty(json)) return null;
        return gson.fromJson(json, cls);
    }

    public static <T> T fromJsonObject(JsonObject jsonObject, Class<T> cls) {
        if (jsonObject == null) return null;
        return gson.fromJson(jsonObject, cls);
    }

    public static <T> List<T> fromJsonArray(String json, Class<T> cls) {
        if (TextUtils.isEmpty(json)) return null;
        // For example, "[{...},{...}]" with Foo.class yields a List<Foo> holding two items.
        List<T> list = gson.fromJson(json, new GsonList<T>(cls));
        return list;
    }

    public static <T> String toJsonArray(List<T> list) {
        // An empty list gives null, not "[]".
        if (list == null || list.isEmpty()) return null;
        return gson.toJson(list);
    }

}
