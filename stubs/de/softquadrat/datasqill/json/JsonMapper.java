package de.softquadrat.datasqill.json;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the host framework's JSON mapper, on Jackson. Objects are read and written by
 * their fields.
 */
public class JsonMapper {

    private static final ObjectMapper MAPPER = new ObjectMapper()
        .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
        .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
        .enable(SerializationFeature.INDENT_OUTPUT);

    public static String toPrettyJson(Object object) throws IOException {
        return MAPPER.writeValueAsString(object);
    }

    public static <T> T fromJson(File file, Class<T> type) throws IOException {
        return MAPPER.readValue(file, type);
    }
}
