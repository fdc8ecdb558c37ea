package com.garmeria.common.exception;

import org.junit.jupiter.api.Test;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

class GlobalExceptionHandlerTest {

    @RestController
    static class FailingController {
        @GetMapping("/fail/{kind}")
        public String fail(@PathVariable("kind") String kind) {
            switch (kind) {
                case "business": throw new BusinessException(ErrorCodeEnum.UNAUTHORIZED);
                case "argument": throw new IllegalArgumentException("用户名不能为空");
                case "denied": throw new AccessDeniedException("no");
                default: throw new IllegalStateException("boom");
            }
        }
    }

    private final MockMvc mvc = MockMvcBuilders.standaloneSetup(new FailingController())
            .setControllerAdvice(new GlobalExceptionHandler()).build();

    @Test
    void mapsEachExceptionToItsCode() throws Exception {
        mvc.perform(get("/fail/business")).andExpect(jsonPath("$.code").value("401"))
                .andExpect(jsonPath("$.message").value("未授权"));
        mvc.perform(get("/fail/argument")).andExpect(jsonPath("$.code").value("400"))
                .andExpect(jsonPath("$.message").value("用户名不能为空"));
        mvc.perform(get("/fail/denied")).andExpect(jsonPath("$.code").value("403"));
        mvc.perform(get("/fail/other")).andExpect(jsonPath("$.code").value("500"))
                .andExpect(jsonPath("$.message").value("boom"));
    }
}
