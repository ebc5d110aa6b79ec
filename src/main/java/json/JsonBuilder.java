package json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a JSON object one string field at a time.
 */
public class JsonBuilder {

    private final JSONObject jsonObject = new JSONObject();

    public JsonBuilder put(String key, String value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /**
     * The JSON object's text.
     */
    @Override
    public String toString() {
        return jsonObject.toString();
    }
}
