/*
 * Receives JSON-RPC style MCP calls on POST /mcp, passes each to McpService.handleRequest and
 * writes the reply straight to the servlet response. A request without an id is a notification:
 * the service still runs, but any exception is discarded and only status 202 is returned, with no
 * body. Otherwise the result, or an error mapped from the exception, goes into an McpResponse.
 * That response is serialized by a private ObjectMapper copy that omits null fields, so whichever
 * of result or error was never set is left out of the JSON.
 */
package com.garmeria.llm;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garmeria.utils.McpErrorUtils;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/mcp")
public class McpController {
    private final McpService mcpService;
    private final ObjectMapper objectMapper;

    @Autowired
    public McpController(McpService mcpService, ObjectMapper objectMapper) {
        this.mcpService = mcpService;
        // copy() keeps the shared Spring mapper unchanged, and NON_NULL here drops the unset
        // result or error field and a null id.
        this.objectMapper = objectMapper.copy().setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    @PostMapping(consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public void handleMcpRequest(@RequestBody McpRequest request, HttpServletResponse response) {
        response.setCharacterEncoding("UTF-8");

        // JSON-RPC notification (no id): handle it and answer without a body
        if (request != null && request.getId() == null) {
            try {
                mcpService.handleRequest(request);
            } catch (Exception ignored) {
            }
            response.setStatus(HttpServletResponse.SC_ACCEPTED);
            return;
        }

        McpResponse mcpResponse = new McpResponse();
        // A null body still gets a reply, with a null id and version 2.0.
        mcpResponse.setId(request != null ? request.getId() : null);
        mcpResponse.setJsonrpc(request != null && request.getJsonrpc() != null ? request.getJsonrpc() : "2.0");

        try {
            Object result = mcpService.handleRequest(request);
            mcpResponse.setResult(result);
        } catch (Exception e) {
            mcpResponse.setError(toMcpError(e));
        }

        try {
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType(MediaType.APPLICATION_JSON_VALUE);
            objectMapper.writeValue(response.getOutputStream(), mcpResponse);
            response.flushBuffer();
        } catch (IOException e) {
            // The write happens after the status is set and the method returns void, so an IO
            // failure can only surface as an unchecked exception.
            throw new RuntimeException("Failed to write MCP response", e);
        }
    }

    /**
     * Picks a JSON-RPC code from the exception type and from substrings of the lower-cased
     * message, tested in order. For example, an IllegalStateException whose message is "Invalid
     * tool args" becomes -32602, because the invalid check runs before the not-found check.
     * Anything unmatched becomes -32603.
     */
    private Map<String, Object> toMcpError(Exception e) {
        String message = e.getMessage() != null ? e.getMessage() : "Internal server error";
        String lowerMessage = message.toLowerCase();

        if (e instanceof IllegalArgumentException
                || lowerMessage.contains("tool name is required")
                || lowerMessage.contains("invalid")
                || lowerMessage.contains("missing")) {
            return McpErrorUtils.buildError(-32602, message, "invalid_params");
        }

        if (lowerMessage.contains("tool not found") || lowerMessage.contains("method not supported")) {
            return McpErrorUtils.buildError(-32601, message, "method_not_found");
        }

        return McpErrorUtils.buildError(-32603, message, "internal_error");
    }
}
