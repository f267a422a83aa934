/*
 * Lets custom deserializers delegate nested elements back to default handling.
 */
package we.rt.plugload.libs.gson;

import java.lang.reflect.Type;

public interface JsonDeserializationContext {
    <T> T deserialize(JsonElement json, Type typeOfT) throws JsonParseException;
}
