/*
 * Lets custom serializers delegate nested objects back to default handling.
 */
package we.rt.plugload.libs.gson;

import java.lang.reflect.Type;

public interface JsonSerializationContext {
    JsonElement serialize(Object src);

    JsonElement serialize(Object src, Type typeOfSrc);
}
