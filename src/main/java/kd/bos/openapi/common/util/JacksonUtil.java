/*
 * Wraps one shared Jackson ObjectMapper with default settings; parse and write errors come out as
 * JsonProcessingException.
 */
package kd.bos.openapi.common.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JacksonUtil {
    /**
     * One static mapper serves every call; Jackson's ObjectMapper can be shared across threads
     * once it is configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String writeValueAsString(Object value) throws JsonProcessingException {
        return MAPPER.writeValueAsString(value);
    }

    public static <T> T readValue(String text, Class<T> type) throws JsonProcessingException {
        return MAPPER.readValue(text, type);
    }
}
