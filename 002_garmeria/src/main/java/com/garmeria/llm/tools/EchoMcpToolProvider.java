/*
 * Registers an "echo" tool with the MCP tool base class. Its schema declares one required string,
 * "text". The handle method checks that argument, then returns it with the current user's id and
 * name and its length. The base class's response helper groups these into metadata, query and data
 * sections.
 */
package com.garmeria.llm.tools;

import com.garmeria.llm.tools.support.AbstractMcpToolProvider;
import com.garmeria.spi.GarmeRiaUserProvider;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class EchoMcpToolProvider extends AbstractMcpToolProvider {

    private final GarmeRiaUserProvider userProvider;

    @Override
    protected String getToolName() {
        return "echo";
    }

    @Override
    protected String getToolDescription() {
        return "Echo input text for MCP integration testing.";
    }

    @Override
    protected Map<String, Object> buildInputSchema() {
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("text", stringProperty("Text to echo back."));
        return objectSchema(properties, "text");
    }

    @Override
    protected Object handle(Map<String, Object> arguments) {
        String text = getString(arguments, "text");
        // When isBlank holds for the text, the call fails with IllegalArgumentException, so the
        // user provider is never queried.
        if (isBlank(text)) {
            throw new IllegalArgumentException("text is required");
        }
        Map<String, Object> metadata = mapOf("tool", "echo");
        Map<String, Object> query = mapOf("text", text);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("echo", text);
        data.put("user", String.format("userId: %s,UserName:%s", userProvider.getCurrentUserId(), userProvider.getCurrentUsername()));
        // Counts UTF-16 chars, so "héllo" gives 5, while a character outside the Basic
        // Multilingual Plane counts as 2.
        data.put("length", text.length());
        return response(metadata, query, data);
    }

    public EchoMcpToolProvider(GarmeRiaUserProvider userProvider) {
        this.userProvider = userProvider;
    }
}
