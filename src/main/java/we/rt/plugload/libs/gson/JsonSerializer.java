/*
 * Custom conversion from a T value into a JSON element tree.
 */
package we.rt.plugload.libs.gson;

import java.lang.reflect.Type;

public interface JsonSerializer<T> {
    JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context);
}
