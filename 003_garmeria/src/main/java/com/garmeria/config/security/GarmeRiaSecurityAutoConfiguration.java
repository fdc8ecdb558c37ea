/*
 * Wires the servlet security layer. It supplies the JWT and MCP bot filters, the JSON entry point
 * and access-denied handler, an authentication manager and a CORS source, and an application bean
 * of the same type replaces each one. It then builds a stateless filter chain from these beans.
 * Nothing here applies when garmeria.security.enabled is false. The chain alone is skipped when
 * mode is something other than embedded, or when another SecurityFilterChain bean exists.
 */
package com.garmeria.config.security;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garmeria.auth.JwtAuthenticationFilter;
import com.garmeria.auth.JwtTokenProvider;
import com.garmeria.auth.McpBotAuthenticationFilter;
import com.garmeria.config.properties.GarmeRiaProperties;
import com.garmeria.llm.auth.McpBotAuthService;
import com.garmeria.security.GarmeRiaAccessDeniedHandler;
import com.garmeria.security.GarmeRiaAuthenticationEntryPoint;
import com.garmeria.service.TokenValidationService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.authentication.configuration.AuthenticationConfiguration;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.access.AccessDeniedHandler;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.CorsConfigurationSource;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;
import org.springframework.web.servlet.handler.HandlerMappingIntrospector;

@AutoConfiguration
@EnableMethodSecurity
@ConditionalOnClass(SecurityFilterChain.class)
@ConditionalOnProperty(prefix = "garmeria.security", name = "enabled", havingValue = "true", matchIfMissing = true)
public class GarmeRiaSecurityAutoConfiguration {

    /**
     * Paths the embedded chain opens without authentication; configured extra URLs are appended to
     * these and never replace them. Permitted paths still pass through both custom filters,
     * because permitAll only lifts the authenticated requirement at authorization.
     */
    private static final List<String> DEFAULT_PERMIT_ALL = List.of(
            "/sys/auth/**",
            "/sys/internal/**",
            "/sys/api/open/**",
            "/sys/api/static/**",
            "/sys/api/params/value",
            "/sys/api/open/platform/config",
            "/mcp",
            "/mcp/**"
    );

    /**
     * Declared as a bean so securityFilterChain can take it as a parameter; an application-defined
     * JwtAuthenticationFilter bean is used instead of this one.
     */
    @Bean
    @ConditionalOnMissingBean
    public JwtAuthenticationFilter jwtAuthenticationFilter(
            JwtTokenProvider jwtTokenProvider,
            TokenValidationService tokenValidationService,
            GarmeRiaProperties properties,
            ObjectMapper objectMapper) {
        return new JwtAuthenticationFilter(jwtTokenProvider, tokenValidationService, properties, objectMapper);
    }

    @Bean
    @ConditionalOnMissingBean
    public McpBotAuthenticationFilter mcpBotAuthenticationFilter(McpBotAuthService mcpBotAuthService) {
        return new McpBotAuthenticationFilter(mcpBotAuthService);
    }

    /**
     * The return type is the interface, so any AuthenticationEntryPoint bean in the context stops
     * this one being created, not only one of this class; the chain calls it for unauthenticated
     * requests to protected paths.
     */
    @Bean
    @ConditionalOnMissingBean
    public AuthenticationEntryPoint garmeRiaAuthenticationEntryPoint(ObjectMapper objectMapper) {
        return new GarmeRiaAuthenticationEntryPoint(objectMapper);
    }

    /**
     * As with the entry point, any AccessDeniedHandler bean suppresses this one; the chain calls
     * it when an authenticated caller lacks the needed authority.
     */
    @Bean
    @ConditionalOnMissingBean
    public AccessDeniedHandler garmeRiaAccessDeniedHandler(ObjectMapper objectMapper) {
        return new GarmeRiaAccessDeniedHandler(objectMapper);
    }

    @Bean
    @ConditionalOnMissingBean(SecurityFilterChain.class)
    @ConditionalOnProperty(prefix = "garmeria.security", name = "mode", havingValue = "embedded", matchIfMissing = true)
    public SecurityFilterChain securityFilterChain(
            HttpSecurity http,
            McpBotAuthenticationFilter mcpBotAuthenticationFilter,
            JwtAuthenticationFilter jwtAuthenticationFilter,
            AuthenticationEntryPoint authenticationEntryPoint,
            AccessDeniedHandler accessDeniedHandler,
            GarmeRiaProperties properties) throws Exception {
        // Copied into a mutable list because List.of is immutable and addAll on it would throw;
        // e.g. permit-all-urls of [/health] gives nine patterns, and a null setting leaves the
        // eight defaults.
        List<String> permitAllPatterns = new ArrayList<>(DEFAULT_PERMIT_ALL);
        if (properties.getSecurity().getPermitAllUrls() != null) {
            permitAllPatterns.addAll(properties.getSecurity().getPermitAllUrls());
        }
        // CSRF is off and sessions are STATELESS, so each request must carry its own credentials
        // for the filters. cors(withDefaults) picks up the CorsConfigurationSource bean below.
        // Both custom filters go into the slot before UsernamePasswordAuthenticationFilter, with
        // the MCP bot filter registered first.
        http.csrf(csrf -> csrf.disable())
                .cors(Customizer.withDefaults())
                .sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .exceptionHandling(ex -> ex
                        .authenticationEntryPoint(authenticationEntryPoint)
                        .accessDeniedHandler(accessDeniedHandler))
                .authorizeHttpRequests(auth -> auth
                        .requestMatchers(permitAllPatterns.toArray(String[]::new)).permitAll()
                        .anyRequest().authenticated())
                .addFilterBefore(mcpBotAuthenticationFilter, UsernamePasswordAuthenticationFilter.class)
                .addFilterBefore(jwtAuthenticationFilter, UsernamePasswordAuthenticationFilter.class);
        return http.build();
    }

    /**
     * Exposes the manager Spring Security builds from AuthenticationConfiguration so other beans
     * can inject it; skipped when one is already defined.
     */
    @Bean
    @ConditionalOnMissingBean
    public AuthenticationManager authenticationManager(AuthenticationConfiguration configuration) throws Exception {
        return configuration.getAuthenticationManager();
    }

    /**
     * HandlerMappingIntrospector is ignored because Spring MVC registers it and it implements
     * CorsConfigurationSource, which would otherwise always suppress this bean.
     */
    @Bean
    @ConditionalOnMissingBean(value = CorsConfigurationSource.class, ignored = HandlerMappingIntrospector.class)
    public CorsConfigurationSource corsConfigurationSource() {
        CorsConfiguration config = new CorsConfiguration();
        // Origin patterns are used rather than allowed origins because Spring rejects a literal *
        // origin together with allowCredentials(true); the pattern * is accepted and echoes the
        // caller's origin.
        config.setAllowedOriginPatterns(List.of("*"));
        config.setAllowedMethods(List.of("GET", "POST", "PUT", "DELETE", "OPTIONS"));
        config.setAllowedHeaders(List.of("*"));
        config.setAllowCredentials(true);
        UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
        source.registerCorsConfiguration("/**", config);
        return source;
    }
}
