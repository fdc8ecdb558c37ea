package com.garmeria.llm;

import java.util.Map;

import lombok.Data;

/** JSON-RPC 2.0 response of the MCP endpoint: either result or error. */
@Data
public class McpResponse {
    private String jsonrpc;
    private Object id;
    private Object result;
    private Map<String, Object> error;
}
