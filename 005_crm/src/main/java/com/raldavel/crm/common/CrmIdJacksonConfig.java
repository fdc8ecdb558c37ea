/*
 * Registers a Jackson module that keeps large Long identifiers exact for JavaScript clients. When
 * a bean serializer is built, the modifier finds properties named like ids whose type is Long,
 * long or a collection of Long. It gives them a serializer that writes the value as a JSON number
 * when it fits the JavaScript safe-integer range, and as a decimal string otherwise. The static
 * helper applies the same rule for callers that build response maps by hand.
 */
package com.raldavel.crm.common;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;

import java.io.IOException;
import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CrmIdJacksonConfig {

    /**
     * This is 2^53 - 1, the largest integer a JavaScript double holds exactly, so 9007199254740992
     * is written as a string.
     */
    private static final long JS_MAX_SAFE_INTEGER = 9_007_199_254_740_991L;

    /**
     * Returns null for null, the Long itself inside the safe range, and its string form outside
     * it; for example, -9007199254740992 becomes "-9007199254740992".
     */
    public static Object toJsonCompatibleValue(Long id) {
        if (id == null) {
            return null;
        }
        return isJavaScriptSafeInteger(id) ? id : id.toString();
    }

    @Bean
    public SimpleModule crmIdSerializationModule() {
        SimpleModule module = new SimpleModule("crm-id-serialization");
        module.setSerializerModifier(new CrmIdBeanSerializerModifier());
        return module;
    }

    private static final class CrmIdBeanSerializerModifier extends BeanSerializerModifier {

        @Override
        public List<BeanPropertyWriter> changeProperties(SerializationConfig config,
                                                         BeanDescription beanDesc,
                                                         List<BeanPropertyWriter> beanProperties) {
            for (BeanPropertyWriter property : beanProperties) {
                // Properties that already have a serializer, such as one set by annotation, keep
                // it; the suffix test is case-sensitive, so a name like "userid" is not treated as
                // an id.
                if (!isIdProperty(property.getName()) || property.getSerializer() != null) {
                    continue;
                }
                JavaType type = property.getType();
                if (isLong(type)) {
                    property.assignSerializer(new CompatibleLongIdSerializer());
                    continue;
                }
                // Collection-like types with Long elements, such as List<Long> for a "roleIds"
                // property, get the element-wise serializer.
                if (type.isCollectionLikeType() && isLong(type.getContentType())) {
                    property.assignSerializer(new LongIdCollectionSerializer());
                }
            }
            return beanProperties;
        }

        private boolean isIdProperty(String name) {
            return "id".equalsIgnoreCase(name) || name.endsWith("Id") || name.endsWith("Ids");
        }

        private boolean isLong(JavaType type) {
            return type != null && (type.hasRawClass(Long.class) || type.hasRawClass(long.class));
        }
    }

    private static final class CompatibleLongIdSerializer extends JsonSerializer<Object> {

        @Override
        public void serialize(Object value, JsonGenerator generator, SerializerProvider serializers) throws IOException {
            // Casting to Number handles boxed and primitive longs alike.
            long id = ((Number) value).longValue();
            if (isJavaScriptSafeInteger(id)) {
                generator.writeNumber(id);
                return;
            }
            generator.writeString(Long.toString(id));
        }
    }

    private static final class LongIdCollectionSerializer extends JsonSerializer<Object> {

        @Override
        public void serialize(Object value, JsonGenerator generator, SerializerProvider serializers) throws IOException {
            generator.writeStartArray();
            // A value that is not Iterable produces an empty array, and null elements stay null
            // inside it.
            if (value instanceof Iterable<?> items) {
                for (Object item : items) {
                    if (item == null) {
                        generator.writeNull();
                        continue;
                    }
                    long id = ((Number) item).longValue();
                    if (isJavaScriptSafeInteger(id)) {
                        generator.writeNumber(id);
                    } else {
                        generator.writeString(Long.toString(id));
                    }
                }
            }
            generator.writeEndArray();
        }
    }

    private static boolean isJavaScriptSafeInteger(long value) {
        return value >= -JS_MAX_SAFE_INTEGER && value <= JS_MAX_SAFE_INTEGER;
    }
}
