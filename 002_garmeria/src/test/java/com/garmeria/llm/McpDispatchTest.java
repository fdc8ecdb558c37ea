package com.garmeria.llm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garmeria.llm.tools.EchoMcpToolProvider;
import com.garmeria.spi.GarmeRiaUserProvider;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.http.MediaType;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

@SpringJUnitConfig(classes = {McpController.class, McpService.class, McpToolRegistry.class, ToolInitializer.class,
        EchoMcpToolProvider.class, McpDispatchTest.Beans.class})
class McpDispatchTest {

    static class Beans {
        @Bean
        ObjectMapper objectMapper() {
            return new ObjectMapper();
        }

        @Bean
        GarmeRiaUserProvider userProvider() {
            return new GarmeRiaUserProvider() {
                public Long getCurrentUserId() {
                    return 7L;
                }

                public String getCurrentUsername() {
                    return "bot-user";
                }

                public boolean isPlatformAdmin() {
                    return false;
                }
            };
        }
    }

    @Autowired
    private McpController controller;

    private ResultActions call(String body) throws Exception {
        MockMvc mvc = MockMvcBuilders.standaloneSetup(controller).build();
        return mvc.perform(post("/mcp").contentType(MediaType.APPLICATION_JSON).content(body));
    }

    @Test
    void listsAndCallsEchoAndAnswersErrors() throws Exception {
        call("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/list\"}")
                .andExpect(jsonPath("$.result.tools[0].name").value("echo"));
        call("{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"tools/call\",\"params\":{\"name\":\"echo\",\"arguments\":{\"text\":\"你好\"}}}")
                .andExpect(jsonPath("$.result.isError").value(false))
                .andExpect(jsonPath("$.result.content[0].text", containsString("\"echo\":\"你好\"")))
                .andExpect(jsonPath("$.result.content[0].text", containsString("UserName:bot-user")));
        call("{\"jsonrpc\":\"2.0\",\"id\":3,\"method\":\"tools/call\",\"params\":{\"name\":\"nope\"}}")
                .andExpect(jsonPath("$.error.code").value(-32601));
        call("{\"jsonrpc\":\"2.0\",\"id\":4,\"method\":\"tools/call\",\"params\":{}}")
                .andExpect(jsonPath("$.error.code").value(-32602));
    }
}
