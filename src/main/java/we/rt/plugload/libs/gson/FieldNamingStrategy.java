/*
 * Maps a reflected field to the name used in JSON.
 */
package we.rt.plugload.libs.gson;

import java.lang.reflect.Field;

public interface FieldNamingStrategy {
    String translateName(Field f);
}
