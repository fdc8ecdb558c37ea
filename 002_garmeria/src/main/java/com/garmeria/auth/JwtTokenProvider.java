/*
 * Signs and verifies HS256 JWTs with a single key built at construction from
 * garmeria.security.jwt-secret. createToken stamps issue and expiry times onto caller-supplied
 * claims, and parseToken checks the signature before returning the payload.
 */
package com.garmeria.auth;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * JWT 签发与解析（HS256，密钥取自 garmeria.security.jwt-secret）。
 */
@Component
public class JwtTokenProvider {

    /**
     * The minimum is counted in UTF-8 bytes, not characters: eleven three-byte Chinese characters
     * give 33 bytes and pass, while 31 ASCII characters fail.
     */
    private static final int MIN_SECRET_BYTES = 32;

    private final SecretKey key;

    /**
     * An unset property resolves to an empty string, so construction fails with
     * IllegalStateException rather than running with a short key.
     */
    public JwtTokenProvider(@Value("${garmeria.security.jwt-secret:}") String secret) {
        byte[] bytes = secret == null ? new byte[0] : secret.getBytes(StandardCharsets.UTF_8);
        if (bytes.length < MIN_SECRET_BYTES) {
            throw new IllegalStateException(
                    "garmeria.security.jwt-secret 未配置或长度不足 " + MIN_SECRET_BYTES + " 字节（HS256 要求至少 256 位）");
        }
        this.key = new SecretKeySpec(bytes, "HmacSHA256");
    }

    public String createToken(Map<String, Object> claims, long ttlMillis) {
        // Expiry is absolute: with a ttlMillis of 3600000, the token expires one hour after
        // issuedAt.
        long now = System.currentTimeMillis();
        return Jwts.builder()
                .claims(claims)
                .issuedAt(new Date(now))
                .expiration(new Date(now + ttlMillis))
                .signWith(key, Jwts.SIG.HS256)
                .compact();
    }

    /**
     * 校验签名并解析载荷；过期抛 ExpiredJwtException，其它非法令牌抛 JwtException。
     */
    public Claims parseToken(String token) {
        return Jwts.parser()
                .verifyWith(key)
                .build()
                .parseSignedClaims(token)
                .getPayload();
    }
}
