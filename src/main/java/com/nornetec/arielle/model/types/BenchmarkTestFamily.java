/*
 * Lists benchmark families, each with a camel-case resource name, a display name, an owning
 * product and the presets it runs in. TestDb.load takes these constants, and loaded tests are
 * looked up by a family plus one of its presets. getByProduct and the two family sets group
 * constants for loading. Display names repeat across families (four are "Work"), so only the
 * constant or its camel-case name tells families apart.
 */
package com.nornetec.arielle.model.types;

import static com.nornetec.arielle.model.types.Preset.ACCELERATED;
import static com.nornetec.arielle.model.types.Preset.CONVENTIONAL;
import static com.nornetec.arielle.model.types.Preset.CUSTOM;
import static com.nornetec.arielle.model.types.Preset.DEFAULT;
import static com.nornetec.arielle.model.types.Preset.ENTRY;
import static com.nornetec.arielle.model.types.Preset.ENTRY_UNLIMITED;
import static com.nornetec.arielle.model.types.Preset.ES_30;
import static com.nornetec.arielle.model.types.Preset.ES_30_HDR;
import static com.nornetec.arielle.model.types.Preset.ES_30_HDR_UNLIMITED;
import static com.nornetec.arielle.model.types.Preset.ES_30_UNLIMITED;
import static com.nornetec.arielle.model.types.Preset.ES_31;
import static com.nornetec.arielle.model.types.Preset.ES_31_HDR;
import static com.nornetec.arielle.model.types.Preset.ES_31_HDR_UNLIMITED;
import static com.nornetec.arielle.model.types.Preset.ES_31_UNLIMITED;
import static com.nornetec.arielle.model.types.Preset.EXTREME;
import static com.nornetec.arielle.model.types.Preset.PCMARK;
import static com.nornetec.arielle.model.types.Preset.PERFORMANCE;
import static com.nornetec.arielle.model.types.Preset.ULTRA;
import static com.nornetec.arielle.model.types.Preset.UNLIMITED;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

/**
 * A benchmark test without its preset. The camel-case name is the base name of the family's test
 * database resource and the prefix of its test, workload and result names.
 */
public enum BenchmarkTestFamily {
  /**
   * UNKNOWN lists only DEFAULT and is excluded from getByProduct, so it never appears in a
   * per-product family set.
   */
  UNKNOWN("Unknown", "Unknown", Product.UNKNOWN, DEFAULT),

  /**
   * The presets keep the order written here. AllTestAndPresetTypes expects a loaded ICE_STORM test
   * for each of these four.
   */
  ICE_STORM("IceStorm", "Ice Storm", Product.DM_ANDROID, PERFORMANCE, EXTREME, UNLIMITED, CUSTOM),
  ICE_STORM_ULTRA("IceStormUltra", "Ice Storm Ultra", Product.DM_ANDROID, PERFORMANCE),
  SLING_SHOT("SlingShot", "Sling Shot", Product.DM_ANDROID, ES_30, ES_30_UNLIMITED, ES_31, ES_31_UNLIMITED,
      ES_30_HDR, ES_30_HDR_UNLIMITED, ES_31_HDR, ES_31_HDR_UNLIMITED, CUSTOM),
  FARANDOLE("Farandole", "API Overhead", Product.DM_ANDROID, CUSTOM),
  IN_DEV_WORKLOADS("InDevWorkloads", "In-development workloads", Product.DM_ANDROID, DEFAULT),
  PROMO("Promo", "Promo", Product.DM_ANDROID, PCMARK),
  /**
   * Shares its display name with ICE_STORM; only the constant and the camel-case name differ.
   */
  PROMO_ICE_STORM("PromoIceStorm", "Ice Storm", Product.DM_ANDROID, DEFAULT),
  PROMO_PCMA_WORK("PromoPcmaWork", "Work", Product.DM_ANDROID, DEFAULT),

  /**
   * The only member of PCMA_TESTS, so loading that set loads this family alone.
   */
  PCMA_WORK("PcmaWork", "Work", Product.PCM_ANDROID, DEFAULT),

  ARKAN("Arkan", "Arkan", Product.DM, ENTRY, PERFORMANCE, ENTRY_UNLIMITED, UNLIMITED, CUSTOM),
  CLOUD_GATE("CloudGate", "Cloud Gate", Product.DM, PERFORMANCE, CUSTOM),
  FIRE_STRIKE("FireStrike", "Fire Strike", Product.DM, PERFORMANCE, EXTREME, ULTRA, CUSTOM),
  SKY_DIVER("SkyDiver", "Sky Diver", Product.DM, PERFORMANCE, UNLIMITED, CUSTOM),

  /**
   * The camel-case names of the PCM8 tests are the test names of their usersetting_test_ info
   * items, e.g. usersetting_test_work.
   */
  PCM8_HOME_TEST("Home", "Home", Product.PCMARK_8, ACCELERATED, CONVENTIONAL),
  PCM8_CREATIVE_TEST("Creative", "Creative", Product.PCMARK_8, ACCELERATED, CONVENTIONAL),
  /**
   * Its camel-case name is plain "Work", unlike PcmaWork and Pcm85Work, which keeps the resource
   * base names distinct.
   */
  PCM8_WORK_TEST("Work", "Work", Product.PCMARK_8, DEFAULT),
  PCM8_OFFICE_TEST("Office", "Office", Product.PCMARK_8, DEFAULT),
  PCM8_ADOBE_TEST("Adobe", "Adobe", Product.PCMARK_8, DEFAULT),
  PCM8_STORAGE_TEST("Storage", "Storage", Product.PCMARK_8, DEFAULT),
  PCM8_BATTERY_TEST("Battery", "Battery", Product.PCMARK_8, DEFAULT),
  PCM85_HOME_TEST("Pcm85Home", "Home", Product.PCMARK_8, ACCELERATED, CONVENTIONAL),
  PCM85_WORK_TEST("Pcm85Work", "Work", Product.PCMARK_8, ACCELERATED, CONVENTIONAL, CUSTOM),
  PCM85_CREATIVE_TEST("Pcm85Creative", "Creative", Product.PCMARK_8, ACCELERATED, CONVENTIONAL);

  /**
   * The families a PCMA run loads.
   */
  public static final ImmutableSet<BenchmarkTestFamily> PCMA_TESTS = ImmutableSet.of(PCMA_WORK);

  /**
   * The dedicated battery families of PCM8 results.
   */
  public static final ImmutableSet<BenchmarkTestFamily> PCM8_BATTERY_TESTS = ImmutableSet.of(PCM8_BATTERY_TEST);

  /**
   * Also the base name of the family's resource, so renaming it means renaming that resource.
   */
  private final String camelCaseName;
  private final String testName;
  private final Product product;
  /**
   * Copied from the varargs array, so later changes to that array cannot reach it.
   */
  private final ImmutableList<Preset> presets;

  BenchmarkTestFamily(String camelCaseName, String testName, Product product, Preset... presets) {
    this.camelCaseName = camelCaseName;
    this.testName = testName;
    this.product = product;
    this.presets = ImmutableList.copyOf(presets);
  }

  public String getCamelCaseName() {
    return camelCaseName;
  }

  /**
   * The name shown to the user, e.g. as a result header.
   */
  public String getTestName() {
    return testName;
  }

  /**
   * Package-private; outside this package, families are grouped by product only through
   * getByProduct.
   */
  Product getProduct() {
    return product;
  }

  public ImmutableList<Preset> getPresets() {
    return presets;
  }

  /**
   * The families of a product, in declaration order; empty for a product with none.
   */
  public static ImmutableSet<BenchmarkTestFamily> getByProduct(Product product) {
    // ImmutableSet.Builder keeps insertion order, so the result follows declaration order. For
    // example, Product.DM gives ARKAN, CLOUD_GATE, FIRE_STRIKE and SKY_DIVER, while
    // Product.UNKNOWN and DM_ANDROID_SLING_SHOT give empty sets.
    ImmutableSet.Builder<BenchmarkTestFamily> families = ImmutableSet.builder();
    for (BenchmarkTestFamily family : values()) {
      if (family.product == product && family != UNKNOWN) {
        families.add(family);
      }
    }
    return families.build();
  }
}
