package com.garmeria.llm;

import java.util.Map;

import lombok.Data;

/** JSON-RPC 2.0 request of the MCP endpoint; a null id marks a notification. */
@Data
public class McpRequest {
    private String jsonrpc;
    private Object id;
    private String method;
    private Map<String, Object> params;
}
