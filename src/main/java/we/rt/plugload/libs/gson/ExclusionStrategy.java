/*
 * Callback deciding which fields and classes JSON conversion skips.
 */
package we.rt.plugload.libs.gson;

public interface ExclusionStrategy {
    boolean shouldSkipField(FieldAttributes f);

    boolean shouldSkipClass(Class<?> clazz);
}
