/*
 * Wraps Jackson reading and writing around one static ObjectMapper, built at class load with the
 * Guava module. The String-based methods always use that mapper. The ByteSource overload takes the
 * caller's mapper and a TypeReference for generic targets. Checked Jackson and IO exceptions are
 * rethrown as RuntimeException naming the type involved.
 */
package com.nornetec.arielle.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.InputStream;

/**
 * JSON through one shared Jackson mapper that also knows Guava's collections. Failures are
 * rethrown unchecked.
 */
public final class JsonUtil {

  /**
   * Registering GuavaModule lets Guava's immutable collections be written and read. An
   * ObjectMapper can be shared across threads once configured, which is why one instance serves
   * every caller.
   */
  private static final ObjectMapper COMMON_MAPPER = new ObjectMapper().registerModule(new GuavaModule());

  private JsonUtil() {
  }

  /**
   * The shared mapper; a change to its configuration applies to every user.
   */
  public static ObjectMapper getCommonMapper() {
    return COMMON_MAPPER;
  }

  public static String serialize(Object value) {
    try {
      return COMMON_MAPPER.writeValueAsString(value);
    } catch (JsonProcessingException e) {
      // The message names the runtime class of the value, not a declared type.
      throw new RuntimeException("Serializing " + value.getClass().getName() + " to JSON", e);
    }
  }

  public static String serializeObjectToPrettyJsonString(Object value) {
    try {
      // Like serialize, but with indentation and line breaks from Jackson's default pretty
      // printer; the shared mapper's own configuration is left unchanged.
      return COMMON_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(value);
    } catch (JsonProcessingException e) {
      throw new RuntimeException("Serializing " + value.getClass().getName() + " to JSON", e);
    }
  }

  public static <T> T deserialize(String json, Class<T> type) {
    try {
      // Malformed JSON and a mismatch with the target class both arrive as IOException subclasses
      // and are rethrown unchecked with the class name.
      return COMMON_MAPPER.readValue(json, type);
    } catch (IOException e) {
      throw new RuntimeException("Deserializing JSON as " + type.getName(), e);
    }
  }

  /**
   * Takes its own mapper, so callers can use one configured differently from the shared one. The
   * TypeReference keeps generic type arguments, for example a List of a model type.
   */
  public static <T> T deserialize(ObjectMapper mapper, TypeReference<T> type, ByteSource json) {
    // try-with-resources closes the stream also when reading fails. An IOException from opening
    // the source is caught by the same handler.
    try (InputStream in = json.openBufferedStream()) {
      return mapper.readValue(in, type);
    } catch (IOException e) {
      throw new RuntimeException("Deserializing JSON as " + type.getType(), e);
    }
  }
}
