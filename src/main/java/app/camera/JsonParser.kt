/*
 * Turns a response body into a JSONObject, giving an empty object for null or empty text.
 */
package app.camera

import app.api.HttpClient
import org.json.JSONObject

// --- 结果转换器：String -> JSONObject ---
class JsonParser : HttpClient.Converter<JSONObject> {
    override fun convert(content: String?): JSONObject {
        return if (content != null && content.length > 0) JSONObject(content) else JSONObject()
    }
}
