/*
 * Custom conversion from a JSON element tree into type T.
 */
package we.rt.plugload.libs.gson;

import java.lang.reflect.Type;

public interface JsonDeserializer<T> {
    T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException;
}
