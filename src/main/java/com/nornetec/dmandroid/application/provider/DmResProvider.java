/*
 * Turns test, result, workload and DLC identifiers into display strings, flags, score caps and
 * images from Android resources. Names come either from generated mapping ids or from resource
 * keys built by appending a suffix to a constant name, and the private and protected helpers at
 * the end resolve them through the ResProvider id lookups. A missing string comes back as its key
 * in brackets, and a missing boolean or integer as the caller's default, each with a warning. Test
 * groups are classified by matching their names against string arrays read from resources when the
 * object is constructed.
 */
package com.nornetec.dmandroid.application.provider;

import android.content.Context;

import com.nornetec.arielle.model.testdb.generated.GeneratedStringResMapping_3DMarkAndroid;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.dmandroid.application.R;
import com.nornetec.flamenco.providers.ResProvider;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class DmResProvider extends ResProvider {

    /**
     * These are suffixes appended to a constant name to form a resource key; for a constant FOO,
     * NAME gives FOO_name and SCORE_CAP gives FOO_score_cap.
     */
    private static final String NAME = "_name";
    private static final String API = "_api";
    private static final String RUN_STATUS = "_run_default";
    private static final String MORE = "_more";
    private static final String SCORE_CAP = "_score_cap";
    private static final String GRAPHICS_SCORE_CAP = "_graphics_score_cap";

    /**
     * Instance initializers run after super(context) returns, so each array is read once per
     * provider through the superclass state. Guava's builder rejects null elements, and each list
     * is immutable afterwards.
     */
    private final ImmutableList<String> ICE_STORM_TESTS=  new ImmutableList.Builder<String>().add(getStringArray(R.array.ice_storm_tests)).build();
    private final ImmutableList<String> ICE_STORM_EXTREME_TESTS=  new ImmutableList.Builder<String>().add(getStringArray(R.array.ice_storm_extreme_tests)).build();
    private final ImmutableList<String> SLING_SHOT_TESTS=  new ImmutableList.Builder<String>().add(getStringArray(R.array.sling_shot_tests)).build();
    private final ImmutableList<String> SLING_SHOT_EXTREME_TESTS=  new ImmutableList.Builder<String>().add(getStringArray(R.array.sling_shot_extreme_tests)).build();
    private final ImmutableList<String> API_OVERHEAD_TESTS=  new ImmutableList.Builder<String>().add(getStringArray(R.array.api_overhead_tests)).build();

    private final ImmutableList<String> WILD_LIFE_TEST=  new ImmutableList.Builder<String>().add(getStringArray(R.array.wild_life_tests)).build();
    private final ImmutableList<String> WILD_LIFE_SUSTAINED_TEST=  new ImmutableList.Builder<String>().add(getStringArray(R.array.wild_life_sustained_tests)).build();
    private final ImmutableList<String> WILD_LIFE_EXTREME_TEST=  new ImmutableList.Builder<String>().add(getStringArray(R.array.wild_life_extreme_tests)).build();
    private final ImmutableList<String> WILD_LIFE_EXTREME_SUSTAINED_TEST=  new ImmutableList.Builder<String>().add(getStringArray(R.array.wild_life_extreme_sustained_tests)).build();

    private final ImmutableList<String> SOLAR_BAY_TEST=  new ImmutableList.Builder<String>().add(getStringArray(R.array.solar_bay_tests)).build();
    private final ImmutableList<String> SOLAR_BAY_SUSTAINED_TEST=  new ImmutableList.Builder<String>().add(getStringArray(R.array.solar_bay_sustained_tests)).build();
    private final ImmutableList<String> SOLAR_BAY_EXTREME_TEST=  new ImmutableList.Builder<String>().add(getStringArray(R.array.solar_bay_extreme_tests)).build();
    private final ImmutableList<String> SOLAR_BAY_EXTREME_SUSTAINED_TEST=  new ImmutableList.Builder<String>().add(getStringArray(R.array.solar_bay_extreme_sustained_tests)).build();

    /**
     * The light list comes from the steel_nomad_tests array and the stress list from
     * steel_nomad_sustained_tests.
     */
    private final ImmutableList<String> STEEL_NOMAD_LIGHT_TEST=  new ImmutableList.Builder<String>().add(getStringArray(R.array.steel_nomad_tests)).build();
    private final ImmutableList<String> STEEL_NOMAD_LIGHT_STRESS_TEST=  new ImmutableList.Builder<String>().add(getStringArray(R.array.steel_nomad_sustained_tests)).build();

    private final ImmutableList<String> OMM_TESTS=  new ImmutableList.Builder<String>().add(getStringArray(R.array.omm_tests)).build();

    public DmResProvider(Context context) {
        super(context);
    }

    @Override
    public String getResultName(ResultType resultType) {
        // getStringFromId treats a mapping id of 0 as not found and falls back to the bracketed
        // constant name.
        int id = GeneratedStringResMapping_3DMarkAndroid.getMappingId(resultType);
        return getStringFromId(resultType.getJavaConstantName(), id);
    }

    @Override
    public String getTestName(TestAndPresetType testAndPresetType) {
        int id = GeneratedStringResMapping_3DMarkAndroid.getMappingId(testAndPresetType);
        return getStringFromId(testAndPresetType.getJavaConstantName(), id);
    }

    @Override
    public String getTestWithAPIName(TestAndPresetType testAndPresetType) {
        // The key is the constant name plus _api, so a test whose constant is FOO reads the string
        // resource FOO_api.
        return getAPIName(testAndPresetType.getJavaConstantName());
    }

    private String getAPIName(String name) {
        return getStringFromKey(name + API);
    }

    @Override
    public String getNameForWorkload(WorkloadType workloadType) {
        // This uses the enum's name() rather than a Java constant name, so the key is that name
        // followed by _name.
        return getStringFromNameConstant(workloadType.name());
    }

    @Override
    public String getUIDlcName(String dlcName) {
        return getStringFromNameConstant(dlcName);
    }

    @Override
    public String getAdditionalInfoForResultType(ResultType resultType) {
        // Looks up the constant name plus _more; a missing entry yields the bracketed key, not an
        // empty string.
        return getStringFromKey(resultType.getJavaConstantName() + MORE);
    }

    @Override
    public String getTecSpecUrlForJavaConst(TestAndPresetType testAndPresetType) {
        // Every test gets the same URL resource, because the argument is not read.
        return getString(R.string.DM_ANDROID_tech_spec_url);
    }

    @Override
    public boolean getDefaultSelectionStatusForTest(String id) {
        // A missing flag defaults to true, so a test without a FOO_run_default boolean resource is
        // selected.
        return getBooleanFromKey(id + RUN_STATUS, true);
    }

    @Override
    public String getResultGroupName(String resultGroupName) {
        // Group names use their own generated lookup by base result type name; the raw group name
        // serves only for the warning and the fallback text.
        int id = GeneratedStringResMapping_3DMarkAndroid.getMappingIdForBaseResultTypeName(resultGroupName);
        return getStringFromId(resultGroupName, id);
    }

    @Override
    public int getScoreCapForTest(String javaConstantName) {
        // A test without a FOO_score_cap integer resource gets 0; the graphics variant below does
        // the same with the _graphics_score_cap suffix.
        return getIntegerFromKey(javaConstantName + SCORE_CAP, 0);
    }

    @Override
    public int getGraphicsScoreCapForTest(String graphicsTestType) {
        return getIntegerFromKey(graphicsTestType + GRAPHICS_SCORE_CAP, 0);
    }

    @Override
    public String getTitleForTestGroup(List<String> testGroup) {
        // Walks the group's names in order and tries the lists in this fixed order for each one.
        // The first name that belongs to any list decides the title: for [A, B] where only B is a
        // Wild Life test, A is skipped and the Wild Life title is returned.
        for (String testName : testGroup) {
            if(ICE_STORM_TESTS.contains(testName)){
                return getString(R.string.ICE_STORM_PERFORMANCE_name);
            }
            if(ICE_STORM_EXTREME_TESTS.contains(testName)){
                return getString(R.string.ICE_STORM_EXTREME_name);
            }
            if(SLING_SHOT_TESTS.contains(testName)){
                return getString(R.string.SLING_SHOT_ES_30_name);
            }
            if(WILD_LIFE_TEST.contains(testName)){
                return getString(R.string.WILD_LIFE_PERFORMANCE_name);
            }
            if(WILD_LIFE_SUSTAINED_TEST.contains(testName)){
                return getString(R.string.WILD_LIFE_SUSTAINED_PERFORMANCE_name);
            }
            if(WILD_LIFE_EXTREME_TEST.contains(testName)){
                return getString(R.string.WILD_LIFE_EXTREME_name);
            }
            if(WILD_LIFE_EXTREME_SUSTAINED_TEST.contains(testName)){
                return getString(R.string.WILD_LIFE_SUSTAINED_EXTREME_name);
            }
            if(SLING_SHOT_EXTREME_TESTS.contains(testName)){
                return getString(R.string.SLING_SHOT_EXTREME_name);
            }
            if(API_OVERHEAD_TESTS.contains(testName)){
                return getString(R.string.FARANDOLE_CUSTOM_name);
            }
            if(SOLAR_BAY_TEST.contains(testName)){
                return getString(R.string.SOLAR_BAY_PERFORMANCE_name);
            }
            if(SOLAR_BAY_SUSTAINED_TEST.contains(testName)){
                return getString(R.string.SOLAR_BAY_SUSTAINED_PERFORMANCE_name);
            }
            if(SOLAR_BAY_EXTREME_TEST.contains(testName)){
                return getString(R.string.SOLAR_BAY_EXTREME_name);
            }
            if(SOLAR_BAY_EXTREME_SUSTAINED_TEST.contains(testName)){
                return getString(R.string.SOLAR_BAY_EXTREME_SUSTAINED_name);
            }
            if(STEEL_NOMAD_LIGHT_TEST.contains(testName)){
                return getString(R.string.STEEL_NOMAD_LIGHT_name);
            }
            if(STEEL_NOMAD_LIGHT_STRESS_TEST.contains(testName)){
                return getString(R.string.STEEL_NOMAD_LIGHT_STRESS_TEST_name);
            }
            if(OMM_TESTS.contains(testName)){
                return getString(R.string.OMM_TEST_name);
            }
        }
        // An empty group, or one whose names match no list, gets this literal text instead of a
        // resource string.
        return "TITLE_NOT_FOUND";
    }

    @Override
    public int getImageForTestGroup(List<String> testGroup) {
        // Uses the same first-match walk as the title lookup, but tries the lists in a different
        // order, with API overhead second. This changes the result only when one name sits in more
        // than one array.
        for (String testName : testGroup) {
            if(ICE_STORM_TESTS.contains(testName)){
                return R.drawable.bg_ice_storm_vert;
            }
            if(API_OVERHEAD_TESTS.contains(testName)){
                return R.drawable.bg_api_overhead_vert;
            }
            if(ICE_STORM_EXTREME_TESTS.contains(testName)){
                return R.drawable.bg_ice_storm_extreme_vert;
            }
            if(SLING_SHOT_TESTS.contains(testName)){
                return R.drawable.bg_sling_shot_vert;
            }
            if(SLING_SHOT_EXTREME_TESTS.contains(testName)){
                return R.drawable.bg_sling_shot_extreme_vert;
            }
            if(WILD_LIFE_TEST.contains(testName)){
                return R.drawable.wildlife_art;
            }
            // Sustained variants share the artwork of their non-sustained counterparts; the same
            // pairing holds for the Solar Bay and Steel Nomad lists below.
            if(WILD_LIFE_SUSTAINED_TEST.contains(testName)){
                return R.drawable.wildlife_art;
            }
            if(WILD_LIFE_EXTREME_TEST.contains(testName)){
                return R.drawable.wildlifeextreme_art;
            }
            if(WILD_LIFE_EXTREME_SUSTAINED_TEST.contains(testName)){
                return R.drawable.wildlifeextreme_art;
            }
            if(SOLAR_BAY_TEST.contains(testName)){
                return R.drawable.pogo_art;
            }
            if(SOLAR_BAY_SUSTAINED_TEST.contains(testName)){
                return R.drawable.pogo_art;
            }
            if(SOLAR_BAY_EXTREME_TEST.contains(testName)){
                return R.drawable.pogo_extreme_art;
            }
            if(SOLAR_BAY_EXTREME_SUSTAINED_TEST.contains(testName)){
                return R.drawable.pogo_extreme_art;
            }
            if(STEEL_NOMAD_LIGHT_TEST.contains(testName)){
                return R.drawable.steel_nomad_light_1920x1080;
            }
            if(STEEL_NOMAD_LIGHT_STRESS_TEST.contains(testName)){
                return R.drawable.steel_nomad_light_1920x1080;
            }
            if(OMM_TESTS.contains(testName)){
                return R.drawable.punta_art;
            }
        }
        // The fallback is the drawable an Ice Storm match returns, so an unmatched or empty group
        // cannot be told apart from an Ice Storm group by its image.
        return R.drawable.bg_ice_storm_vert;
    }

    @Override
    public Boolean isTestSlingShotExtremeTest(List<String> test) {
        // Only the first test of the group decides
        for (String testName : test){
            // Returns on the first iteration, so a group [A, B] in which only B is a Sling Shot
            // Extreme test yields false.
            return SLING_SHOT_EXTREME_TESTS.contains(testName);
        }
        // This line is reached only for an empty list.
        return false;
    }

    private String getStringFromNameConstant(String name) {
        // For a workload or DLC name FOO, this reads the string resource FOO_name.
        return getStringFromKey(name + NAME);
    }

    private String getStringFromKey(String name) {
        // Only a positive id counts as found; any other value falls through to the warning and the
        // fallback.
        int id = getStringResId(name);
        if (id > 0) {
            return getString(id);
        }
        else {
            logger.warn("String constant not found for {}", name);
            // A missing string does not throw: the caller gets the key in brackets, such as
            // [FOO_api], and a warning is logged.
            return "[" + name + "]";
        }
    }

    protected String getStringFromId(String name, int id) {
        // Unlike the key-based lookups, this accepts any nonzero id, not only positive ones.
        if (id != 0) {
            return getString(id);
        }
        else {
            logger.warn("String constant not found for {}", name);
            return "[" + name + "]";
        }
    }

    protected boolean getBooleanFromKey(String key, boolean defaultValue) {
        // A missing boolean logs a warning and returns defaultValue; getIntegerFromKey below
        // follows the same pattern for integers.
        int id = getBooleanResId(key);
        if (id > 0) {
            return getBoolean(id);
        }
        else {
            logger.warn("Boolean constant not found for {}. Returning default value: {}.", key, defaultValue);
            return defaultValue;
        }
    }

    protected int getIntegerFromKey(String key, int defaultValue) {
        int id = getIntegerResId(key);
        if (id > 0) {
            return getInteger(id);
        }
        else {
            logger.warn("Integer constant not found for {}. Returning default value: {}.", key, defaultValue);
            return defaultValue;
        }
    }
}
