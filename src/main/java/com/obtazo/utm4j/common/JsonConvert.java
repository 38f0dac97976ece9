/*
 * Converts between JSON text and Java values in two ways: org.json for flat map conversions, and
 * one shared Gson instance for typed objects and lists. map2Json sends list and other object
 * values through toJson and then re-parses them with org.json, so nested values come out as real
 * JSON objects and arrays rather than quoted strings. Empty input yields null from the parse
 * helpers, and toJsonArray also returns null for an empty list.
 */
package com.obtazo.utm4j.common;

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
	private static Gson gson = new Gson();
    @SuppressWarnings("rawtypes")
    public static String map2Json(Map<String, Object> data)
    {
        // Keys whose value is null get no entry, so {"a":1,"b":null} becomes {"a":1}. A
        // JSONException on one key is printed, that key is skipped, and the loop goes on with the
        // rest.
        JSONObject json = new JSONObject();
        for (String key : data.keySet())
        {
            try
            {
                Object value = data.get(key);

                if (value instanceof List<?>) {
                    json.put(key, new JSONArray(JsonConvert.toJson((List)value)));
                } else if (value instanceof String ||
                		value instanceof Integer ||
                		value instanceof Boolean ||
                		value instanceof Long ||
                		value instanceof Double ||
                		value instanceof Float) {
                    json.put(key, value);
                } else if (value != null) {
                    json.put(key, new JSONObject(JsonConvert.toJson(value)));
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return json.toString();
    }

    @SuppressWarnings("rawtypes")
    public static Map<String, Object> json2Map(String json)
    {
        try
        {
            if (TextUtils.isEmpty(json))
            {
                return null;
            }

            Map<String, Object> map = new HashMap<>();
            // Values are copied as org.json returns them, so nested objects stay JSONObject or
            // JSONArray instead of becoming maps or lists.
            JSONObject jsonObj = new JSONObject(json);
            Iterator iterKeys = jsonObj.keys();
            while (iterKeys.hasNext()) {//遍历JSONObject
                String key = (String)iterKeys.next();
                map.put(key, jsonObj.get(key));
            }

            return map;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public static <T> String toJson(Object src) {
        return gson.toJson(src);
    }

    /**
     * Gson writes the object, and org.json parses the text again; a value whose JSON is not an
     * object throws JSONException.
     */
    public static <T> JSONObject toJsonObject(T obj) throws JSONException {
        String value = toJson(obj);
        return new JSONObject(value);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        return gson.fromJson(json, clazz);
    }

    public static <T> T fromJsonObject(JsonObject json, Class<T> clazz) {
    	if (json == null) {
			return null;
		}
        return gson.fromJson(json, clazz);
    }

    public static <T> List<T> fromJsonArray(String json, Class<T> clazz) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        // 解析字串
        final GsonList<T> listType = new GsonList<>(clazz);
        return gson.fromJson(json, listType);
    }

    public static <T> String toJsonArray(List<T> list) {
        // Returns null rather than "[]" for an empty list.
        if (list == null || list.isEmpty()) {
            return null;
        }

        // 转化为 json 字符串数组
        return gson.toJson(list);
    }

    static class GsonList<T> implements ParameterizedType {
        private Class<?> wrapped;

        public GsonList(Class<T> wrapped) {
            this.wrapped = wrapped;
        }

        public Type[] getActualTypeArguments() {
            return new Type[]{wrapped};
        }

        public Type getRawType() {
            return List.class;
        }

        public Type getOwnerType() {
            return null;
        }
    }
}
