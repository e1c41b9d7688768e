package AlmeRix;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/** JSON for the engine's replies and requests, through Gson: numbers read back as Double. */
public class Json {

    private static final Gson GSON = new Gson();

    /** A JSON object being built; put chains. */
    public static class Obj {
        final Map<String, Object> map = new LinkedHashMap<String, Object>();

        public Obj put(String key, Object value) {
            map.put(key, value);
            return this;
        }

        @Override
        public String toString() {
            return GSON.toJson(map);
        }
    }

    public static Obj obj() {
        return new Obj();
    }

    /** The object in text, or null when the text is not a JSON object. */
    static Map<String, Object> parse(String text) {
        try {
            return GSON.fromJson(text, new TypeToken<Map<String, Object>>() {}.getType());
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String str(Map<String, Object> map, String key, String def) {
        Object v = (map == null) ? null : map.get(key);
        return (v == null) ? def : v.toString();
    }

    public static long num(Map<String, Object> map, String key, long def) {
        Object v = (map == null) ? null : map.get(key);
        return (v instanceof Number) ? ((Number) v).longValue() : def;
    }

    public static boolean bool(Map<String, Object> map, String key, boolean def) {
        Object v = (map == null) ? null : map.get(key);
        return (v instanceof Boolean) ? (Boolean) v : def;
    }
}
