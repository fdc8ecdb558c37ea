/*
 * Declares a single factory method that supplies an McpTool instance.
 */
package com.garmeria.llm.tools;

import com.garmeria.llm.McpTool;

public interface McpToolProvider {
    McpTool buildTool();
}
