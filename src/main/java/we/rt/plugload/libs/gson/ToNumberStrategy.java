/*
 * Chooses which Number type a JSON numeric value reads as.
 */
package we.rt.plugload.libs.gson;

import java.io.IOException;

import we.rt.plugload.libs.gson.stream.JsonReader;

public interface ToNumberStrategy {
    Number readNumber(JsonReader in) throws IOException;
}
