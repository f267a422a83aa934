/*
 * Produces type adapters on demand for the types it supports.
 */
package we.rt.plugload.libs.gson;

import we.rt.plugload.libs.gson.reflect.TypeToken;

public interface TypeAdapterFactory {
    <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
