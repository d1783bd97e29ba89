/*
 * Holds the settings for the Chops service: environment, product, version, install and sideload
 * directories, listeners, timeout and optional benchmark test data. Setters mostly return this for
 * chaining. Getters marked @JsonIgnore stay out of Jackson serialization. getChopsUiState builds
 * the starting UI state, with one NOT_AVAILABLE benchmark entry per DLC. Each entry's tests come
 * from the override map if one is set, otherwise from classpath definitions for the configured
 * product and version.
 */
package com.nornetec.chops.uimodel;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.types.DlcDefinition;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.services.ClasspathBenchmarkTestDefRepository;
import com.nornetec.chops.types.ChopsEnvironment;
import com.nornetec.chops.uimodel.dto.BenchmarkDto;
import com.nornetec.chops.uimodel.dto.BenchmarkTestDto;
import com.nornetec.chops.uimodel.dto.ProductStateDto;
import com.nornetec.chops.values.ChopsProductManifestKey;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.File;

/** Chops Service configuration for {@link ChopsServiceImpl}. */
@SuppressWarnings("unused") // reflection based service configuration
public class ChopsServiceConfig {

    /**
     * Stays null until setLegacyListener is called.
     */
    private ChopsUiModelListener legacyListener;

    /**
     * Defaults are LIVE, UNKNOWN product, a default Version, and empty-path directories that
     * resolve against the working directory.
     */
    private ChopsEnvironment env = ChopsEnvironment.LIVE;
    private Product product = Product.UNKNOWN;
    private Version version = new Version();
    private File installDir = new File("");
    private File sideloadDir = new File("");

    /**
     * Listeners build up here; each getFsmListeners call builds a new immutable snapshot, so a
     * listener added later is missing from lists returned earlier.
     */
    private final ImmutableList.Builder<ChopsFsmListener> fsmListeners = new ImmutableList.Builder<>();

    /**
     * Null means the benchmark tests are loaded from the classpath each time they are needed.
     */
    private ImmutableMap<String, ImmutableList<BenchmarkTestDto>> overrideBenchmarkTestData = null;
    /**
     * Default timeout is 30 seconds.
     */
    private int timeoutSeconds = 30;

    public ChopsServiceConfig() {
    }

    @JsonIgnore
    public ChopsUiModelListener getLegacyListener() {
        return legacyListener;
    }

    @JsonIgnore
    public ImmutableList<ChopsFsmListener> getFsmListeners() {
        return fsmListeners.build();
    }

    public ChopsEnvironment getEnv() {
        return env;
    }

    public Product getProduct() {
        return product;
    }

    public Version getVersion() {
        return version;
    }

    public File getInstallDir() {
        return installDir;
    }

    public File getSideloadDir() {
        return sideloadDir;
    }

    public ChopsServiceConfig setEnv(ChopsEnvironment env) {
        this.env = env;
        return this;
    }

    public ChopsServiceConfig setProduct(Product product) {
        this.product = product;
        return this;
    }

    public ChopsServiceConfig setVersion(Version version) {
        this.version = version;
        return this;
    }

    @JsonIgnore // install dir must be set with file object
    @Deprecated
    public void setInstallDir(String installDir) {
        this.installDir = new File(installDir);
    }

    /**
     * The File overloads return this for chaining, unlike the deprecated String forms.
     */
    public ChopsServiceConfig setInstallDir(File installDir) {
        this.installDir = installDir;
        return this;
    }

    @JsonIgnore // sideload dir must be set with file object
    @Deprecated
    public void setSideloadDir(String sideloadDir) {
        this.sideloadDir = new File(sideloadDir);
    }

    public ChopsServiceConfig setSideloadDir(File sideloadDir) {
        this.sideloadDir = sideloadDir;
        return this;
    }

    @JsonIgnore
    private ImmutableMap<String, ImmutableList<BenchmarkTestDto>> getBenchmarkTestStatesByDlcMap() {
        final ImmutableMap<String, ImmutableList<BenchmarkTestDto>> benchmarkTestStatesByDlcMap;
        if (overrideBenchmarkTestData == null) {
            // A new repository is built on every call, so each getChopsUiState reads the
            // definitions again.
            ClasspathBenchmarkTestDefRepository repo = new ClasspathBenchmarkTestDefRepository();
            ImmutableList<DlcDefinition> dlcDefinitions = repo
                    .findDlcDefinitions(getProduct(), getVersion());

            ImmutableMap.Builder<String, ImmutableList<BenchmarkTestDto>> dlcs = ImmutableMap.builder();
            for (DlcDefinition dlcDefinition : dlcDefinitions) {
                ImmutableList.Builder<BenchmarkTestDto> benchmarks = ImmutableList.builder();
                for (DlcDefinition.BenchmarkConfiguration configuration : dlcDefinition.getProvidedConfigurations()) {
                    // Each provided configuration becomes one test entry, in the order the
                    // definition gives.
                    benchmarks.add(new BenchmarkTestDto(configuration));
                }
                // Keyed by DLC name; two definitions with the same name make build() throw
                // IllegalArgumentException.
                dlcs.put(dlcDefinition.getDlcName(), benchmarks.build());
            }
            benchmarkTestStatesByDlcMap = dlcs.build();
        } else {
            // The override map is used as given, with no classpath lookup.
            benchmarkTestStatesByDlcMap = overrideBenchmarkTestData;
        }
        return benchmarkTestStatesByDlcMap;
    }

    /** Convert defined Chops list in the product model into view model list. */
    @JsonIgnore
    private ImmutableList<BenchmarkDto> buildChopsDlcUiStates() {
        ImmutableMap<String, ImmutableList<BenchmarkTestDto>> benchmarkTestStatesByDlcMap = getBenchmarkTestStatesByDlcMap();
        ImmutableList.Builder<BenchmarkDto> chopsDlcUiStates = new ImmutableList.Builder<>();

        // ImmutableMap keeps insertion order, so benchmarks appear in definition or override
        // order.
        for (String dlcName : benchmarkTestStatesByDlcMap.keySet()) {
            // Every DLC starts as NOT_AVAILABLE here, whatever is installed.
            BenchmarkDto.DlcState dlcState = BenchmarkDto.DlcState.NOT_AVAILABLE;

            ImmutableList<BenchmarkTestDto> benchmarkTestStatesForDlc = benchmarkTestStatesByDlcMap.get(dlcName);

            boolean benchmarkHidden = false;
            // The hidden flag comes from the first test only; a DLC with no tests stays visible.
            if (benchmarkTestStatesForDlc.size() > 0) {
                benchmarkHidden = benchmarkTestStatesForDlc.get(0).isHidden();
            }

            BenchmarkDto benchmark = new BenchmarkDto(dlcName, dlcState, benchmarkTestStatesForDlc,
                    benchmarkHidden);
            chopsDlcUiStates.add(benchmark);
        }

        return chopsDlcUiStates.build();
    }

    @JsonIgnore
    public ProductStateDto getChopsUiState() {
        ProductStateDto productStateDto = new ProductStateDto();
        productStateDto.setBenchmarks(buildChopsDlcUiStates());
        return productStateDto;
    }

    @JsonIgnore
    public ChopsServiceConfig setOverrideBenchmarkTestData(
            ImmutableMap<String, ImmutableList<BenchmarkTestDto>> overrideBenchmarkTestData) {
        this.overrideBenchmarkTestData = overrideBenchmarkTestData;
        return this;
    }

    public void addFsmListener(ChopsFsmListener fsmListener) {
        fsmListeners.add(fsmListener);
    }

    @JsonIgnore
    public ChopsServiceConfig setLegacyListener(ChopsUiModelListener legacyListener) {
        this.legacyListener = legacyListener;
        return this;
    }

    @JsonIgnore
    public ChopsProductManifestKey getChopsProductManifestKey() {
        // Built from the current product and version, so it reflects later setter calls.
        return new ChopsProductManifestKey(product, version);
    }

    /**
     * @return The timeout, seconds.
     */
    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public void setTimeoutSeconds(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    /** Switches the environment to {@code ChopsEnvironment.NO_NET} when net usage is not allowed. */
    @JsonIgnore
    public void setAllowNetUsage(boolean allowNetUsage) {
        // Can only switch to NO_NET; passing true keeps the current environment, so a later true
        // does not undo an earlier false.
        this.env = allowNetUsage ? this.env : ChopsEnvironment.NO_NET;
    }
}
