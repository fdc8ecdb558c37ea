/*
 * Static helper that builds a JSON-RPC style error map holding code, message and a nested data map
 * whose only entry is type.
 */
package com.garmeria.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/** Builds JSON-RPC error objects for the MCP endpoint. */
public final class McpErrorUtils {

    private McpErrorUtils() {
    }

    public static Map<String, Object> buildError(int code, String message, String type) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("type", type);
        // LinkedHashMap keeps insertion order, so serialized output lists code, message and data
        // in that order.
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        error.put("message", message);
        error.put("data", data);
        return error;
    }
}
