/*
 * Supplies a test CORS source that allows one origin and only GET. Preflight OPTIONS requests then
 * check that the application applies that source: the allowed origin is echoed back in
 * Access-Control-Allow-Origin, and another origin is refused with 403.
 */
package com.raldavel.crm.platform;

import com.raldavel.crm.ApiTestSupport;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.CorsConfigurationSource;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.options;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

@Import(CorsTest.RestrictedCors.class)
class CorsTest extends ApiTestSupport {

    static class RestrictedCors {
        @Bean
        CorsConfigurationSource corsConfigurationSource() {
            CorsConfiguration config = new CorsConfiguration();
            config.setAllowedOrigins(List.of("https://crm.example"));
            config.setAllowedMethods(List.of("GET"));
            UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
            source.registerCorsConfiguration("/**", config);
            return source;
        }
    }

    @Test
    void theApplicationsOwnCorsSourceDecidesWhichOriginsMayCall() throws Exception {
        mvc.perform(options("/api/opportunities").header("Origin", "https://crm.example").header("Access-Control-Request-Method", "GET"))
                .andExpect(status().isOk()).andExpect(header().string("Access-Control-Allow-Origin", "https://crm.example"));
        // The requested method is the same GET as above, so the 403 comes from the origin alone.
        mvc.perform(options("/api/opportunities").header("Origin", "https://other.example").header("Access-Control-Request-Method", "GET"))
                .andExpect(status().isForbidden());
    }
}
