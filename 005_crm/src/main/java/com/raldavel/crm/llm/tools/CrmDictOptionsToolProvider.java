/*
 * Serves the crm_dict_options tool. It reads an optional type code, a keyword and paging
 * arguments, then runs one of two mapper queries: one for dictionary types, the other for the
 * options of a single type. It returns the sanitized rows together with the effective arguments.
 * The property names declared in buildInputSchema must match the keys that handle reads, or caller
 * input is silently ignored.
 */
package com.raldavel.crm.llm.tools;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raldavel.crm.llm.mapper.LlmMcpMapper;
import com.raldavel.crm.llm.tools.support.PermissionedMcpToolProvider;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class CrmDictOptionsToolProvider extends PermissionedMcpToolProvider {
    private final LlmMcpMapper llmMcpMapper;

    public CrmDictOptionsToolProvider(ObjectMapper objectMapper, LlmMcpMapper llmMcpMapper) {
        super(objectMapper);
        this.llmMcpMapper = llmMcpMapper;
    }

    @Override
    protected String getToolName() {
        return "crm_dict_options";
    }

    @Override
    protected String getToolDescription() {
        return "查询系统字典类型或字典选项，例如商机阶段、把握度、行业、渠道属性等。";
    }

    @Override
    protected Map<String, Object> buildInputSchema() {
        Map<String, Object> properties = new LinkedHashMap<>();
        // The presence of typeCode decides which query runs in handle, so leaving it out changes
        // what the rows contain.
        properties.put("typeCode", stringProperty("字典类型编码，不传则返回字典类型列表。"));
        properties.put("keyword", stringProperty("关键词，匹配字典类型、标签、值和备注。"));
        properties.put("page", integerProperty("页码，默认 1。"));
        properties.put("pageSize", integerProperty("每页条数，默认 20，最大 50。"));
        properties.put("limit", integerProperty("返回条数，默认 20，最大 50。"));
        return objectSchema(properties);
    }

    @Override
    protected Object handle(Map<String, Object> arguments) {
        String typeCode = getString(arguments, "typeCode");
        String keyword = getString(arguments, "keyword");
        // The limit value, read with its own 20 and 50 figures, is passed as the default argument
        // when reading pageSize. That lets a caller send either name.
        int pageSize = getInt(arguments, "pageSize", getInt(arguments, "limit", 20, 50), 50);
        int page = getPage(arguments);
        // Without a type code the dictionary types themselves are listed
        List<Map<String, Object>> rows = typeCode == null
                ? llmMcpMapper.selectDictTypes(keyword, pageSize, getOffset(page, pageSize))
                : llmMcpMapper.selectDictOptions(typeCode, keyword, pageSize, getOffset(page, pageSize));
        // The effective page and pageSize are echoed back rather than the raw input, so the caller
        // can see the size actually used and ask for the next page.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("typeCode", typeCode);
        result.put("keyword", keyword);
        result.put("page", page);
        result.put("pageSize", pageSize);
        result.put("rows", sanitizeRows(rows));
        return result;
    }
}
