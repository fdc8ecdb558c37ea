/*
 * Immutable holder that pairs a tool's listing data with the function tools/call applies to its
 * argument map.
 */
package com.garmeria.llm;

import java.util.Map;
import java.util.function.Function;

/** An MCP tool: its description for tools/list and the handler run by tools/call. */
public class McpTool {
    private final String name;
    private final String description;
    private final Map<String, Object> inputSchema;
    private final Function<Map<String, Object>, Object> handler;

    /**
     * Nothing is validated here; the name becomes the registry key and the lookup key for
     * tools/call, so it must be unique there.
     */
    public McpTool(String name, String description, Map<String, Object> inputSchema,
                   Function<Map<String, Object>, Object> handler) {
        this.name = name;
        this.description = description;
        this.inputSchema = inputSchema;
        this.handler = handler;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Map<String, Object> getInputSchema() {
        return inputSchema;
    }

    public Function<Map<String, Object>, Object> getHandler() {
        return handler;
    }
}
