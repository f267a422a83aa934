/*
 * Supplies new instances of a type when JSON is deserialized.
 */
package we.rt.plugload.libs.gson;

import java.lang.reflect.Type;

public interface InstanceCreator<T> {
    T createInstance(Type type);
}
