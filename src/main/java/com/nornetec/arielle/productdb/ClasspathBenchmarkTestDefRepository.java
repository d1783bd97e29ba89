/*
 * Answers DLC definition lookups by mapping a product and version to a classpath resource name
 * through BenchmarkTestKey, then parsing that resource as a JSON array of DlcDefinition into an
 * immutable list. The JSON mapper is configured once per class load to accept comments in these
 * files. Score formulas are built straight from the key's test and preset type, with no resource
 * read.
 */
package com.nornetec.arielle.productdb;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.types.BenchmarkTestKey;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ProductVersionKey;
import com.nornetec.arielle.util.JsonUtil;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClasspathBenchmarkTestDefRepository implements BenchmarkTestDefRepository {

  private static final Logger logger =
      LoggerFactory.getLogger(ClasspathBenchmarkTestDefRepository.class);

  private static final ObjectMapper mapper;
  static {
    mapper = JsonUtil.getCommonMapper();
    // Lets the JSON definition files carry comments, which the parser otherwise rejects.
    mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
  }

  /**
   * Class whose getResourceAsStream resolves resource names: a relative name resolves against this
   * class's package, a name starting with a slash against the classpath root.
   */
  private Class<?> loaderClass;

  public ClasspathBenchmarkTestDefRepository() {
    this(ClasspathBenchmarkTestDefRepository.class);
  }

  public ClasspathBenchmarkTestDefRepository(Class<?> cls) {
    this.loaderClass = cls;
  }

  @Override
  public ImmutableList<DlcDefinition> findDlcDefinitions(
      ProductVersionKey productVersionKey) {
    return findDlcDefinitions(productVersionKey.getProduct(), productVersionKey.getVersion());
  }

  public ImmutableList<DlcDefinition> findDlcDefinitions(Product product, Version version) {
    String resource =
        BenchmarkTestKey.getDlcDefinitionKey(product, version);

    // The resource must hold a JSON array; each element becomes one DlcDefinition.
    DlcDefinition[] definitions =  readResourceAs(resource, DlcDefinition[].class);

    // Guava's copyOf rejects null elements, so a JSON null inside the array fails here.
    return ImmutableList.copyOf(definitions);
  }

  /**
   * The score formulas of the key's test.
   */
  public ScoreFormulas findScoreFormulas(BenchmarkTestKey benchmarkTestKey) {
    return new ScoreFormulas(benchmarkTestKey.getTestAndPresetType());
  }

  private <T> T readResourceAs(String resource, Class<T> cls){
    InputStream stream = loaderClass.getResourceAsStream(resource);
    // A missing resource ends with IllegalArgumentException rather than an empty result.
    if (stream == null) {
      throw new IllegalArgumentException("missing known product db setup for " + resource);
    }

    logger.trace("loading known product db setup from " + resource);
    try {
      return mapper.readValue(stream, cls);
    } catch (IOException e) {
      logger.error("could not parse json stream {} as BenchmarkTest", resource, e);
      // Parse failures are logged with the resource name, then rethrown unchecked.
      throw new RuntimeException(e);
    }
  }
}
