/*
 * Thread-safe map from name to tool: register adds each tool once, get serves tools/call and list
 * serves tools/list.
 */
package com.garmeria.llm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/** Registered MCP tools by name, in registration order. */
@Component
public class McpToolRegistry {
    private final Map<String, McpTool> tools = new LinkedHashMap<>();

    /**
     * A second tool with an existing name throws and leaves the first one registered.
     */
    public synchronized void register(McpTool tool) {
        if (tools.containsKey(tool.getName())) {
            throw new IllegalStateException("Duplicate MCP tool: " + tool.getName());
        }
        tools.put(tool.getName(), tool);
    }

    public synchronized McpTool get(String name) {
        return tools.get(name);
    }

    public synchronized List<McpTool> list() {
        // Returns a copy so callers can iterate without holding the lock.
        return new ArrayList<>(tools.values());
    }
}
