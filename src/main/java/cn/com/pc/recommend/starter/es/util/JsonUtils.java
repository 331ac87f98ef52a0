package cn.com.pc.recommend.starter.es.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * JSON 转换的公共方法
 */
public class JsonUtils {

    /**
     * A hit's _source holds more fields than the result classes, so unknown properties are ignored.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JsonUtils(){}

    /**
     * Reads the JSON into the given class. A parse failure is rethrown unchecked.
     */
    public static <T> T jsonToObj(String json, Class<T> clazz){
        try {
            return OBJECT_MAPPER.readValue(json, clazz);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
