/*
 * Parsing strictness levels, ordered from most lenient to most strict.
 */
package we.rt.plugload.libs.gson;

public enum Strictness {
    LENIENT,
    LEGACY_STRICT,
    STRICT
}
