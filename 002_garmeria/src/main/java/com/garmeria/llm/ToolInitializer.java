/*
 * Runs once at startup, after construction: it asks every McpToolProvider bean to build its tool
 * and registers each result in McpToolRegistry.
 */
package com.garmeria.llm;

import com.garmeria.llm.tools.McpToolProvider;

import jakarta.annotation.PostConstruct;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ToolInitializer {
    private final McpToolRegistry registry;
    private final List<McpToolProvider> toolProviders;

    @Autowired
    public ToolInitializer(McpToolRegistry registry,
                           ObjectProvider<List<McpToolProvider>> toolProvidersProvider) {
        this.registry = registry;
        // getIfAvailable with an empty-list fallback lets startup succeed when there are no
        // providers, and init then registers nothing.
        this.toolProviders = toolProvidersProvider.getIfAvailable(Collections::emptyList);
    }

    @PostConstruct
    public void init() {
        for (McpToolProvider toolProvider : toolProviders) {
            registry.register(toolProvider.buildTool());
        }
    }
}
