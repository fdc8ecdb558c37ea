/*
 * Answers MCP JSON-RPC calls: handleRequest picks a handler by method name, and the handlers build
 * plain nested maps that the caller serializes as the result. initialize reports the agreed
 * protocol version and server info, tools/list describes every tool the McpToolRegistry holds, and
 * tools/call runs one tool's handler and wraps its JSON-serialized output as text content.
 * Failures are not turned into JSON-RPC error objects here; each one is thrown as an exception for
 * the caller to map.
 */
package com.garmeria.llm;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.exceptions.PersistenceException;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;

/** JSON-RPC dispatch of the MCP methods over the tool registry. */
@Service
public class McpService {
    /**
     * Supported protocol versions; the first entry is the one offered when the client asks for
     * none or for one that is not listed.
     */
    private static final List<String> PROTOCOL_VERSIONS = List.of("2025-06-18", "2025-03-26", "2024-11-05");

    private final McpToolRegistry registry;
    private final ObjectMapper objectMapper;

    public McpService(McpToolRegistry registry, ObjectMapper objectMapper) {
        this.registry = registry;
        this.objectMapper = objectMapper;
    }

    /**
     * Dispatch reads only the method name and never inspects the request id, so a method starting
     * with notifications/ yields null even if the request carries an id.
     */
    public Object handleRequest(McpRequest request) throws JsonProcessingException {
        if (request == null) {
            throw new IllegalArgumentException("Invalid request");
        }
        String method = request.getMethod();
        // A missing params object becomes an empty map, so the handlers below can call get without
        // null checks.
        Map<String, Object> params = request.getParams() != null ? request.getParams() : new LinkedHashMap<>();
        if (method != null && method.startsWith("notifications/")) {
            return null;
        }
        if ("initialize".equals(method)) {
            return initialize(params);
        }
        if ("ping".equals(method)) {
            return new LinkedHashMap<>();
        }
        if ("tools/list".equals(method)) {
            return listTools();
        }
        if ("tools/call".equals(method)) {
            return callTool(params);
        }
        // Any other method, including a null one, ends here; e.g. method "resources/list" throws
        // with the message "Method not supported: resources/list".
        throw new UnsupportedOperationException("Method not supported: " + method);
    }

    private Map<String, Object> initialize(Map<String, Object> params) {
        Object requested = params.get("protocolVersion");
        Map<String, Object> tools = new LinkedHashMap<>();
        tools.put("listChanged", false);
        Map<String, Object> capabilities = new LinkedHashMap<>();
        capabilities.put("tools", tools);
        Map<String, Object> serverInfo = new LinkedHashMap<>();
        serverInfo.put("name", "garmeria-mcp");
        serverInfo.put("version", "1.0.0");
        Map<String, Object> result = new LinkedHashMap<>();
        // The client's version is echoed only when it equals a listed string; a non-string value
        // never matches because contains compares with equals.
        result.put("protocolVersion", requested != null && PROTOCOL_VERSIONS.contains(requested) ? requested : PROTOCOL_VERSIONS.get(0));
        result.put("capabilities", capabilities);
        result.put("serverInfo", serverInfo);
        return result;
    }

    private Map<String, Object> listTools() {
        List<Map<String, Object>> tools = new ArrayList<>();
        // Entries appear in registration order, since the registry's list copies its
        // insertion-ordered map.
        for (McpTool tool : registry.list()) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("name", tool.getName());
            item.put("description", tool.getDescription());
            item.put("inputSchema", tool.getInputSchema());
            tools.add(item);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("tools", tools);
        return result;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> callTool(Map<String, Object> params) throws JsonProcessingException {
        Object name = params.get("name");
        if (name == null || name.toString().isBlank()) {
            throw new IllegalArgumentException("Tool name is required");
        }
        // The name is trimmed for lookup, so " search " finds a tool registered as "search", while
        // the error message below shows the untrimmed value.
        McpTool tool = registry.get(name.toString().trim());
        if (tool == null) {
            throw new IllegalStateException("Tool not found: " + name);
        }
        Object arguments = params.get("arguments");
        // Arguments must be a JSON object or absent; an array or string is rejected, and when they
        // are absent the handler gets an empty map.
        if (arguments != null && !(arguments instanceof Map)) {
            throw new IllegalArgumentException("Invalid arguments");
        }
        Object output;
        try {
            output = tool.getHandler().apply(arguments != null ? (Map<String, Object>) arguments : new LinkedHashMap<>());
        } catch (RuntimeException e) {
            // Handler failures are rethrown after unwrap strips persistence wrappers, so the
            // caller sees the handler's own exception.
            throw unwrap(e);
        }
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("type", "text");
        // The whole handler result, whatever its type, becomes one JSON string returned as a
        // single text content item.
        content.put("text", objectMapper.writeValueAsString(output));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("content", List.of(content));
        // isError is false on this path only; a failing tool never gets here because its exception
        // propagates.
        result.put("isError", false);
        return result;
    }

    /** MyBatis wraps exceptions thrown by interceptors; hand the original one on, without the SQL in its message. */
    private static RuntimeException unwrap(RuntimeException e) {
        Throwable t = e;
        // Descends the cause chain only while the current link is a persistence wrapper; e.g.
        // PersistenceException wrapping DataAccessException wrapping IllegalStateException yields
        // the IllegalStateException.
        while ((t instanceof PersistenceException || t instanceof DataAccessException) && t.getCause() != null) {
            t = t.getCause();
        }
        // If the chain ends in a checked exception, the outer runtime exception is returned
        // unchanged.
        return t instanceof RuntimeException runtime ? runtime : e;
    }
}
