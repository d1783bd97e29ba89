/*
 * Builds the Jackson mappers the test database loading reads with: one shared mapper for family
 * resources, and one per DbImplBuilder for result type resources. Both register GuavaModule so
 * that Guava collection fields such as ImmutableList can be bound. Result type resources name
 * tests by Java constant name, so the builder must already hold a family's tests before that
 * family's result types are read.
 */
package com.nornetec.arielle.model.testdb.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.google.common.io.ByteSource;
import com.nornetec.arielle.model.testdb.DbImplBuilder;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.util.JsonUtil;

import java.io.IOException;

/**
 * Reads the test database resources.
 */
public final class TestDbJsonUtil {

  private static final ObjectMapper FAMILY_MAPPER = new ObjectMapper().registerModule(new GuavaModule());

  private TestDbJsonUtil() {
  }

  /**
   * A mapper for result type resources that resolves their test names against the tests added to
   * the builder so far.
   */
  public static ObjectMapper getResultTypeMapper(final DbImplBuilder builder) {
    SimpleModule tests = new SimpleModule();
    tests.addDeserializer(TestAndPresetType.class, new StdDeserializer<TestAndPresetType>(TestAndPresetType.class) {
      @Override
      public TestAndPresetType deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        String name = parser.getValueAsString();
        // A name the builder does not hold goes to handleWeirdStringValue, which fails the read
        // unless a registered problem handler supplies a value.
        TestAndPresetType test = builder.getTestByJavaConstantName(name);
        if (test == null) {
          return (TestAndPresetType) context.handleWeirdStringValue(TestAndPresetType.class, name, "no such test loaded");
        }
        return test;
      }
    });
    // A new mapper is made for each call because the deserializer is bound to this one builder.
    return new ObjectMapper().registerModule(new GuavaModule()).registerModule(tests);
  }

  public static TestDbBmTestFamily deserializeTestFamily(ByteSource json) {
    return JsonUtil.deserialize(FAMILY_MAPPER, new TypeReference<TestDbBmTestFamily>() { }, json);
  }
}
