/*
 * Drives ChopsClientImpl with ProductStateService attached as its state listener, against a
 * ContentServer serving files from a temporary folder. The tests cover sideloaded install with
 * network use off, a chunk that fails its hash check and the retry, commands refused or ignored
 * depending on client flags and engine locks, and the product-state JSON for compatibility and
 * recommendation. Each call to client replaces productStateService, so dlc and await read the
 * service of the most recently built client. The hooks list is shared between clients.
 */
package com.nornetec.booga.productstate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ProductVersionKey;
import com.nornetec.chops.ChopsClient;
import com.nornetec.chops.ChopsTestContent;
import com.nornetec.chops.client.ChopsClientImpl;
import com.nornetec.chops.client.impl.ChopsLock;
import com.nornetec.chops.client.impl.LockingUtil;
import com.nornetec.chops.clientmodel.ChopsClientConfig;
import com.nornetec.chops.clientmodel.ChopsClientFlags;
import com.nornetec.chops.clientmodel.DlcCommand;
import com.nornetec.chops.clientmodel.InstallState;
import com.nornetec.chops.clientmodel.OverallCommand;
import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.DisembodiedChunk;
import com.nornetec.chops.progress.Progress;
import com.nornetec.chops.stub.ContentServer;
import com.nornetec.chops.values.ChopsDlcKey;
import com.nornetec.chops.values.ChopsDlcToProductBindingKey;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.Files;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The product state as the page bridge wires it to the content client, with the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProductStateServiceTest {
	private static final String IS = "is-android-data";
	private static final String SS = "ss-android-data";
	/**
	 * The files of the IS package: a 3000-byte binary and a small text file.
	 */
	private static final Map<String, byte[]> IS_FILES = ImmutableMap.of(
			"gt1/scene.bin", new byte[3000], "readme.txt", "ice".getBytes(StandardCharsets.UTF_8));

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File serverRoot;
	private File sideload;
	private File externalFiles;
	private ContentServer server;
	/**
	 * Copy-on-write so that hooks added during the client's work and the test thread's reads do
	 * not interfere.
	 */
	private final List<String> hooks = new CopyOnWriteArrayList<>();
	private ProductStateService productStateService;

	@Before
	public void setUp() throws Exception {
		// Loads every test family of the DM_ANDROID product, which product state and the JSON
		// listing draw on.
		TestDb.load(BenchmarkTestFamily.getByProduct(Product.DM_ANDROID));
		serverRoot = tmp.newFolder("server");
		sideload = tmp.newFolder("sideload");
		// The install directory; installed DLCs land under dlc/<name> in it.
		externalFiles = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		server = new ContentServer(serverRoot, 0).start();
		// Points the client's LIVE base URL at this server; tearDown clears it.
		System.setProperty("chops.LIVE.baseUrl", server.getBaseUrl());
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("chops.LIVE.baseUrl");
	}

	/** As JavaScriptBridgeImpl's constructor wires them. */
	private ChopsClient client(boolean allowNet, ChopsClientFlags... flags) {
		ChopsClientConfig config = new ChopsClientConfig();
		config.setProductVersionKey(new ProductVersionKey(Product.DM_ANDROID, new Version("1.0")));
		config.setAllowNetUsage(allowNet);
		config.setInstallDir(externalFiles);
		config.setSideloadDir(sideload);
		productStateService = new ProductStateService(new ProductStateListener() {
			@Override public void onModelChange() { }
			@Override public void forcePowersaveOffHook() { hooks.add("off"); }
			@Override public void forcePowersaveOnHook() { hooks.add("on"); }
			@Override public void onUpdateCallbackCompletedHook() { hooks.add("completed"); }
			@Override public void onUpdatingBenchmarkTestHook(Progress progress) { hooks.add("progress " + progress.getPercentage()); }
			@Override public void onUpdateDeviceListHook() { hooks.add("devicelist"); }
		}, config.getProductVersionKey(), config.getIgnoredTests());
		config.addClientFlags(ImmutableSet.copyOf(flags));
		// The product state service listens to every state change of the client built below.
		config.addStateListener(productStateService.getChopsListener());
		return new ChopsClientImpl(config);
	}

	/**
	 * The flags the page bridge uses: ignore commands in the wrong state, commands on unknown
	 * DLCs, and engine locks on the idle transition.
	 */
	private static final ChopsClientFlags[] BRIDGE_FLAGS = { ChopsClientFlags.IGNORE_COMMANDS_IN_WRONG_STATE,
			ChopsClientFlags.IGNORE_COMMANDS_ON_UNKNOWN_DLCS, ChopsClientFlags.IGNORE_ENGINE_LOCKS_ON_IDLE_TRANSITION };

	/**
	 * Finds the DLC by name in the current product state and fails the test if it is missing.
	 */
	private DlcInstallState dlc(String name) {
		for (DlcInstallState state : productStateService.getProductState().getDlcInstallStates()) {
			if (state.getDlcName().equals(name)) {
				return state;
			}
		}
		throw new AssertionError(name);
	}

	/** Waits until the client rests with the DLC in the state. */
	private void await(String name, InstallState state) throws InterruptedException {
		// Allows 20 seconds. It waits until the client has stopped working and the DLC is in the
		// state, and on timeout fails with the product state.
		long end = System.currentTimeMillis() + 20000;
		while (productStateService.getProductState().isChopsWorking() || dlc(name).getInstallState() != state) {
			if (System.currentTimeMillis() > end) {
				fail("waiting for " + name + " " + state + ": " + productStateService.getProductState());
			}
			Thread.sleep(20);
		}
	}

	private static ChopsDlcToProductBindingKey key(String name) {
		return new ChopsDlcToProductBindingKey(name);
	}

	@Test
	public void sideloadedPackageInstallsWithNetworkUseOff() throws Exception {
		// Writes version 1 of SS, with one 700-byte file, into the sideload folder.
		ChopsTestContent.writePackage(sideload, SS, 1, ImmutableMap.of("ss/data.bin", new byte[700]), 256);
		ChopsClient client = client(false, BRIDGE_FLAGS);

		client.fireCommand(OverallCommand.START_DISCOVERY);
		await(SS, InstallState.INSTALLED);
		assertEquals(700, new File(externalFiles, "dlc/" + SS + "/ss/data.bin").length());
		// IS has no sideloaded package, and with network use off the server is not asked, so it is
		// not available.
		assertEquals(InstallState.NOT_AVAILABLE, dlc(IS).getInstallState());
	}

	@Test
	public void chunkWithWrongHashFailsTheInstallAndRetryRechecks() throws Exception {
		// Publishes IS version 1 and binds it to product version 1.0, so discovery finds it
		// installable.
		ChopsDlcManifest<DisembodiedChunk> manifest = ChopsTestContent.publish(serverRoot, "DM_ANDROID", IS, 1, IS_FILES, 1000);
		ChopsTestContent.publishVersions(serverRoot, "DM_ANDROID", "1.0", new ChopsDlcKey(IS, 1));
		// Chunks are stored under their hash, so overwriting the file makes its content fail the
		// hash.
		File chunk = new File(serverRoot, "chunks/" + manifest.getFiles().get(1).getChunks().get(0).getHash());
		byte[] good = Files.toByteArray(chunk);
		Files.write("ICE".getBytes(StandardCharsets.UTF_8), chunk);
		ChopsClient client = client(true, BRIDGE_FLAGS);
		client.fireCommand(OverallCommand.START_DISCOVERY);
		await(IS, InstallState.INSTALL_AVAILABLE);

		client.fireCommand(key(IS), DlcCommand.INSTALL);
		await(IS, InstallState.ERROR);
		// The failed chunk is reported as the single known problem DOWNLOAD_FAILED.
		assertEquals(ImmutableSet.of("DOWNLOAD_FAILED"), dlc(IS).getKnownProblems());
		JSONObject json = new JSONObject(productStateService.getProductStateAsJson());
		JSONObject is = json.getJSONArray("benchmarks").getJSONObject(0);
		assertEquals("ERROR", is.getString("dlcState"));
		// The DLC is in error while the client as a whole is back at idle.
		assertEquals("IDLE", json.getJSONObject("discovery").getString("chopsOverallState"));

		// The page's retry repeats the last command.
		Files.write(good, chunk);
		// getPreviousCommand returns the INSTALL sent before, so the retry installs once the good
		// chunk is back.
		client.fireCommand(key(IS), productStateService.getPreviousCommand(key(IS)));
		await(IS, InstallState.INSTALLED);
		assertTrue(dlc(IS).getKnownProblems().isEmpty());
		assertTrue(hooks.toString(), hooks.contains("progress 100") && hooks.contains("completed"));
		// The last hook after the install is the power-save on hook.
		assertEquals("on", hooks.get(hooks.size() - 1));
	}

	@Test
	public void commandsTheStateDoesNotAllowAreRefusedUnlessFlaggedToIgnore() {
		// Without flags, commands the state does not allow throw.
		ChopsClient strict = client(true);
		try {
			// Nothing has been discovered yet, so uninstall throws IllegalStateException.
			strict.fireCommand(key(IS), DlcCommand.UNINSTALL);
			fail("uninstall before discovery");
		} catch (IllegalStateException expected) {
		}
		try {
			// An unknown DLC throws IllegalArgumentException.
			strict.fireCommand(key("no-such-data"), DlcCommand.INSTALL);
			fail("install of an unknown dlc");
		} catch (IllegalArgumentException expected) {
		}


		ChopsClient bridge = client(true, BRIDGE_FLAGS);
		// With the bridge flags, both commands are ignored without an exception.
		bridge.fireCommand(key(IS), DlcCommand.UNINSTALL);
		bridge.fireCommand(key("no-such-data"), DlcCommand.INSTALL);
		// Another engine user holds a DLC lock: discovery from idle is ignored, or refused by the engine.
		Collection<ChopsLock> held = LockingUtil.getLocksForDlcKeys(ImmutableList.of(new ChopsDlcKey(SS, 1)));
		// Takes the global discovery lock for SS version 1; true means nothing held it before.
		assertTrue(LockingUtil.globalChopsLockCheckNotLockedAndLock(LockingUtil.DISCOVERY, held));
		try {
			// The bridge client ignores the refused discovery, while the strict client throws.
			bridge.fireCommand(OverallCommand.START_DISCOVERY);
			try {
				strict.fireCommand(OverallCommand.START_DISCOVERY);
				fail("discovery while the engine holds a lock");
			} catch (IllegalStateException expected) {
			}
		} finally {
			// Released in finally so the global lock does not outlive the test.
			LockingUtil.globalChopsUnlock(held.iterator().next());
		}
		assertEquals(InstallState.NOT_DISCOVERED, dlc(IS).getInstallState());
		// No command reached the engine, so the DLC is still undiscovered and no hook fired.
		assertTrue(hooks.isEmpty());
	}

	@Test
	public void productStateJsonShowsCompatibilityAndTheRecommendedTest() throws Exception {
		// The client is built only for the product state service it creates.
		client(true, BRIDGE_FLAGS);
		ProductState productState = productStateService.getProductState();
		// As the main screen does with the GL check's result: a GLES 3.0 device.
		CompatibilityChecker checker = new CompatibilityChecker(new Version("3.0"), "driver", "GL_EXT_a");
		BenchmarkTestState recommended = null;
		for (BenchmarkTestState test : productState.getBenchmarkTestStates()) {
			CompatibilityIssue issue = checker.checkCompatibility(test.getRequirements());
			test.setCompatibilityIssue(issue);
			test.setCompatible(issue == null);
			// Recommends the compatible test with the highest recommendation; on a tie the test
			// seen first is kept because the comparison is strict.
			if (issue == null && (recommended == null || recommended.getRecommendation() < test.getRecommendation())) {
				recommended = test;
			}
		}
		productState.setRecommendedBenchmarkTest(recommended);

		JSONArray benchmarks = new JSONObject(productStateService.getProductStateAsJson()).getJSONArray("benchmarks");
		Map<String, JSONObject> tests = new HashMap<>();
		// Flattens the tests of all benchmarks into one map keyed by test name.
		for (int i = 0; i < benchmarks.length(); i++) {
			JSONArray t = benchmarks.getJSONObject(i).getJSONArray("tests");
			for (int j = 0; j < t.length(); j++) {
				tests.put(t.getJSONObject(j).getString("benchmarkTest"), t.getJSONObject(j));
			}
		}
		assertTrue(tests.get("ICE_STORM_EXTREME").getBoolean("recommended"));
		assertFalse(tests.get("ICE_STORM_PERFORMANCE").getBoolean("recommended"));
		assertTrue(tests.get("SLING_SHOT_ES_30").getBoolean("compatible"));
		// SLING_SHOT_ES_31 is not compatible with this device and carries the issue in its JSON.
		assertFalse(tests.get("SLING_SHOT_ES_31").getBoolean("compatible"));
		assertTrue(tests.get("SLING_SHOT_ES_31").has("compatibilityIssue"));
		// The last benchmark in the listing is marked hidden.
		assertTrue(benchmarks.getJSONObject(benchmarks.length() - 1).getBoolean("hidden"));
	}
}
