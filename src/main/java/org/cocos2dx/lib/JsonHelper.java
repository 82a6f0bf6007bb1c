/*
 * Converts between objects, maps and JSON using reflection over a class's own get and set methods;
 * a method getFooBar maps to the key fooBar. toJSON goes from bean to map to JSONObject. The
 * string form of toJavaBean parses JSON into a string map and then calls each setter with the
 * value under its derived key. Reflection failures are caught per method, so one bad accessor only
 * leaves that one key out or that one field unchanged.
 */
package org.cocos2dx.lib;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {
	
	/**
	 * 将javaBean转换成Map
	 * 
	 * @param javaBean
	 *            javaBean
	 * @return Map对象
	 */
	public static Map toMap(Object javaBean) {
		Map result = new HashMap();
		// getDeclaredMethods skips inherited getters; a getter that can't be invoked throws inside
		// the try and is skipped.
		Method[] methods = javaBean.getClass().getDeclaredMethods();
		for (Method method : methods) {
			try {
				if (method.getName().startsWith("get")) {
					String field = method.getName();
					// The name starts with "get", so indexOf returns 0 and this strips the prefix;
					// getUserName becomes UserName, then userName. A method named just "get" fails
					// at charAt(0) and is skipped.
					field = field.substring(field.indexOf("get") + 3);
					field = field.toLowerCase().charAt(0) + field.substring(1);
					Object value = method.invoke(javaBean, (Object[]) null);
					
					// Every value is stored as its toString text, with null stored as "".
					result.put(field, null == value ? "" : value.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 将json格式的字符串转换成Map对象
	 */
	public static Map<String, String> toMap(String jsonStr) throws JSONException {
		JSONObject obj = new JSONObject(jsonStr);
		Map<String, String> map = new HashMap<String, String>();
		Iterator<String> it = obj.keys();
		while (it.hasNext()) {
			String key = it.next();
			String value = obj.getString(key);
			map.put(key, value);
		}
		return map;
	}

	/**
	 * 将javaBean转换成JSONObject(bean2json)
	 */
	public static JSONObject toJSON(Object bean) {
		return new JSONObject(toMap(bean));
	}

	/**
	 * 将Map转换成javaBean
	 * 
	 * @param javabean
	 *            javaBean
	 * @param data
	 *            Map数据
	 */
	public static Object toJavaBean(Object javabean, Map data) {
		Method[] methods = javabean.getClass().getDeclaredMethods();
		for (Method method : methods) {
			try {
				if (method.getName().startsWith("set")) {
					String field = method.getName();
					field = field.substring(field.indexOf("set") + 3);
					field = field.toLowerCase().charAt(0) + field.substring(1);
					// A missing key passes null, and a value of the wrong type makes invoke throw;
					// both leave the field unchanged without any report.
					method.invoke(javabean, new Object[] { data.get(field) });
				}
			} catch (Exception e) {
			}
		}
		return javabean;
	}

	/**
	 * 将json格式的字符串转换成javaBean
	 */
	public static void toJavaBean(Object obj, String jsonString)
			throws ParseException, JSONException {
		JSONObject json = new JSONObject(jsonString);
		// Every value reaching the setters is a String, so setters that take other types silently
		// fail.
		Map map = toMap(json.toString());
		toJavaBean(obj, map);
	}
}
