/*
 * Converts objects to JSON and back through one shared, thread-safe Gson instance.
 */
package ddb.webconf.resource.conf;

import com.google.gson.Gson;

public class JSONUtil {
	private static final Gson gson = new Gson();

	public static String toJsonStr(Object obj) {
		return gson.toJson(obj);
	}

	public static <T> T getObj(String json, Class<T> clazz) {
		return gson.fromJson(json, clazz);
	}
}
