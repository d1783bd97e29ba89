/*
 * Runs ChopsClientImpl end to end against a stub content server backed by a temporary directory.
 * Fixtures are published with ChopsTestContent, a discovery produces a DiscoveryResult, and
 * updates or uninstalls are started from that result and followed through callbacks. Discovery
 * must therefore finish before any update or uninstall starts. The callback classes at the end
 * turn asynchronous state changes into lists and latches the test thread can wait on, and most
 * tests end by checking that no LockingUtil lock is left held.
 */
package com.nornetec.chops.client.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nornetec.chops.ChopsTestContent;
import com.nornetec.chops.client.DiscoveryCallback;
import com.nornetec.chops.client.DiscoveryCallbackAdapter;
import com.nornetec.chops.client.UninstallCallback;
import com.nornetec.chops.client.UninstallCallbackAdapter;
import com.nornetec.chops.client.UpdateCallback;
import com.nornetec.chops.client.UpdateCallbackAdapter;
import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.DisembodiedChunk;
import com.nornetec.chops.stub.ContentServer;
import com.nornetec.chops.types.ChopsEnvironment;
import com.nornetec.chops.values.ChopsDlcKey;
import com.nornetec.chops.values.ChopsDlcToProductBindingKey;
import com.nornetec.chops.values.ChopsProductManifestKey;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Files;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChopsClientImplTest {
	private static final String PRODUCT = "DM_ANDROID";
	private static final ChopsDlcKey ALPHA = new ChopsDlcKey("alpha", 1);
	private static final ChopsDlcKey BETA = new ChopsDlcKey("beta", 1);

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Server content, the client's installed files and its side-load directory each get their own
	 * temporary folder, fresh for every test.
	 */
	private File serverRoot;
	private File filestore;
	private File sideload;
	private ContentServer server;

	@Before
	public void setUp() throws Exception {
		serverRoot = tmp.newFolder("server");
		filestore = tmp.newFolder("files");
		sideload = tmp.newFolder("sideload");
		server = new ContentServer(serverRoot, 0).start();
		// The LIVE environment's base URL points at the stub server for this test; tearDown clears
		// it so it cannot leak into later tests.
		System.setProperty("chops.LIVE.baseUrl", server.getBaseUrl());
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("chops.LIVE.baseUrl");
	}

	/**
	 * Takes alternating path and content arguments, so an odd count throws on the missing content.
	 * Insertion order is kept, which fixes the order of files in manifests and packages.
	 */
	private static Map<String, byte[]> files(String... pathsAndContents) {
		ImmutableMap.Builder<String, byte[]> files = ImmutableMap.builder();
		for (int i = 0; i < pathsAndContents.length; i += 2) {
			files.put(pathsAndContents[i], pathsAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
		}
		return files.build();
	}

	private ChopsClientImpl client(ChopsEnvironment environment) {
		// Every client is for product DM_ANDROID version 1.0, the product version each test
		// publishes with publishVersions.
		return new ChopsClientImpl(environment, new ChopsProductManifestKey(PRODUCT, "1.0"), filestore,
				sideload, 5, TimeUnit.SECONDS);
	}

	private String installed(String dlc, String path) throws Exception {
		// Installed DLC files live under <filestore>/dlc/<name>/<path>.
		return Files.asCharSource(new File(filestore, "dlc/" + dlc + "/" + path), StandardCharsets.UTF_8).read();
	}

	@Test
	public void discoveryOffersDlcsThatInstallAndUninstall() throws Exception {
		// At chunk size 8 the 19-byte file becomes chunks of 8, 8 and 3, and the empty file has no
		// chunks, so both edge cases get installed.
		Map<String, byte[]> alphaFiles = files("data/a.bin", "0123456789abcdefXYZ", "empty.txt", "");
		ChopsTestContent.publish(serverRoot, PRODUCT, "alpha", 1, alphaFiles, 8);
		ChopsTestContent.publish(serverRoot, PRODUCT, "beta", 1, files("b.txt", "beta"), 8);
		ChopsTestContent.publishVersions(serverRoot, PRODUCT, "1.0", ALPHA, BETA);
		ChopsClientImpl client = client(ChopsEnvironment.LIVE);

		DiscoveryResult result = discover(client).result;
		for (String dlc : new String[] { "alpha", "beta" }) {
			UpdateInfo info = result.getCurrentProductUpdateInfo(new ChopsDlcToProductBindingKey(dlc));
			assertEquals(UpdateType.NEW, info.getUpdateType());
			// The side-load directory is empty, so neither DLC can come from a package.
			assertFalse(info.isSideloadable());
		}

		Updates updates = new Updates();
		// startUpdate returns the keys it actually started; only alpha is asked for here.
		assertEquals(ImmutableList.of(ALPHA), client.startUpdate(result, ImmutableList.of(ALPHA), updates).asList());
		updates.await();
		assertEquals(UpdateCallback.UpdateState.COMPLETED, updates.last());
		assertTrue(updates.states.contains(UpdateCallback.UpdateState.DOWNLOADING_AND_UPDATING));
		assertEquals(100, (int) updates.percentages.get(updates.percentages.size() - 1));
		assertEquals("0123456789abcdefXYZ", installed("alpha", "data/a.bin"));
		assertEquals("", installed("alpha", "empty.txt"));
		// Finished work leaves no locks behind.
		assertTrue(LockingUtil.getCurrentLocks().isEmpty());

		result = discover(client).result;
		// Rediscovery now sees alpha installed at the offered version.
		assertEquals(UpdateType.NO_UPDATE,
				result.getCurrentProductUpdateInfo(new ChopsDlcToProductBindingKey("alpha")).getUpdateType());
		Uninstalls uninstalls = new Uninstalls();
		assertEquals(ImmutableList.of(ALPHA), client.startUninstall(result, ImmutableList.of(ALPHA), uninstalls).asList());
		uninstalls.done.await(20, TimeUnit.SECONDS);
		assertEquals(UninstallCallback.UninstallState.COMPLETED, uninstalls.states.get(uninstalls.states.size() - 1));
		// Uninstall removes the whole DLC directory, after which discovery offers alpha as new
		// again.
		assertFalse(new File(filestore, "dlc/alpha").exists());
		assertEquals(UpdateType.NEW, discover(client).result
				.getCurrentProductUpdateInfo(new ChopsDlcToProductBindingKey("alpha")).getUpdateType());
	}

	@Test
	public void updateOfSixIndependentDlcsRunsEveryChain() throws Exception {
		List<ChopsDlcKey> keys = new ArrayList<>();
		for (int i = 0; i < 6; i++) {
			ChopsTestContent.publish(serverRoot, PRODUCT, "dlc" + i, 1, files("f", "content " + i), 8);
			keys.add(new ChopsDlcKey("dlc" + i, 1));
		}
		ChopsTestContent.publishVersions(serverRoot, PRODUCT, "1.0", keys.toArray(new ChopsDlcKey[0]));
		ChopsClientImpl client = client(ChopsEnvironment.LIVE);
		DiscoveryResult result = discover(client).result;

		// Every chain waits until all are submitted, so they all run at once.
		final CountDownLatch submitted = new CountDownLatch(1);
		// Six COMPLETED callbacks, one per DLC, must arrive within 20 seconds.
		final CountDownLatch completed = new CountDownLatch(6);
		UpdateCallback callback = new UpdateCallbackAdapter() {
			@Override
			public void onStateChange(ChopsDlcManifest<DisembodiedChunk> dlc, UpdateState state) {
				if (state == UpdateState.ANALYZING_INSTALLATION) {
					// A chain that reaches analysis parks here, uninterruptibly, until the test
					// has received startUpdate's return value.
					Uninterruptibles.awaitUninterruptibly(submitted);
				} else if (state == UpdateState.COMPLETED) {
					completed.countDown();
				}
			}
		};
		// All six keys must be accepted at once; the DLCs have different names, so their locks do
		// not collide.
		assertEquals(keys, client.startUpdate(result, keys, callback).asList());
		submitted.countDown();
		assertTrue(completed.await(20, TimeUnit.SECONDS));
		assertEquals("content 5", installed("dlc5", "f"));
		assertTrue(LockingUtil.getCurrentLocks().isEmpty());
	}

	@Test
	public void updateRearrangesInstalledChunksInPlaceWithoutDownloading() throws Exception {
		// At chunk size 4, v1's "f" is the chunks AAAA, BBBB and CCCC, and "old" is a file that v2
		// drops.
		ChopsTestContent.publish(serverRoot, PRODUCT, "alpha", 1, files("f", "AAAABBBBCCCC", "old", "gone"), 4);
		ChopsTestContent.publishVersions(serverRoot, PRODUCT, "1.0", ALPHA);
		ChopsClientImpl client = client(ChopsEnvironment.LIVE);
		update(client, discover(client).result, ALPHA).await();

		// Each chunk of v2 overwrites the source of another: a cycle.
		ChopsTestContent.publish(serverRoot, PRODUCT, "alpha", 2, files("f", "CCCCAAAABBBB"), 4);
		ChopsTestContent.publishVersions(serverRoot, PRODUCT, "1.0", new ChopsDlcKey("alpha", 2));
		// With every chunk deleted from the server, any download would fail, so success shows the
		// update used only chunks already on disk.
		for (File chunk : new File(serverRoot, "chunks").listFiles()) {
			assertTrue(chunk.delete());
		}
		DiscoveryResult result = discover(client).result;
		UpdateInfo info = result.getCurrentProductUpdateInfo(new ChopsDlcToProductBindingKey("alpha"));
		assertEquals(UpdateType.UPDATE, info.getUpdateType());
		Updates updates = update(client, result, info.getTargetDlcKey());
		updates.await();
		assertEquals(UpdateCallback.UpdateState.COMPLETED, updates.last());
		// No download phase is entered at all.
		assertFalse(updates.states.contains(UpdateCallback.UpdateState.DOWNLOADING_AND_UPDATING));
		assertEquals("CCCCAAAABBBB", installed("alpha", "f"));
		// A file missing from v2 is deleted from the installation.
		assertFalse(new File(filestore, "dlc/alpha/old").exists());
	}

	@Test
	public void chunkWithWrongHashFailsTheUpdate() throws Exception {
		// 64 bytes exceeds the 9-byte file, so it is a single chunk.
		ChopsDlcManifest<DisembodiedChunk> alpha = ChopsTestContent.publish(serverRoot, PRODUCT, "alpha", 1,
				files("a", "good data"), 64);
		ChopsTestContent.publishVersions(serverRoot, PRODUCT, "1.0", ALPHA);
		// The stored chunk keeps its hash as its name but gets other bytes of the same length.
		Files.write("bad data!".getBytes(StandardCharsets.UTF_8), new File(serverRoot,
				"chunks/" + alpha.getFiles().get(0).getChunks().get(0).getHash()));
		ChopsClientImpl client = client(ChopsEnvironment.LIVE);

		Updates updates = update(client, discover(client).result, ALPHA);
		updates.await();
		assertEquals(UpdateCallback.UpdateState.UPDATE_NOT_POSSIBLE, updates.last());
		// The failure passed to onUpdateFailed names the hash mismatch.
		assertTrue(updates.failure.getMessage(), updates.failure.getMessage().contains("chunk hash mismatch"));
		assertTrue(LockingUtil.getCurrentLocks().isEmpty());
		// After the failed install alpha is still offered as new.
		assertEquals(UpdateType.NEW, discover(client).result
				.getCurrentProductUpdateInfo(new ChopsDlcToProductBindingKey("alpha")).getUpdateType());
	}

	@Test
	public void sideloadedPackageInstallsWithNetworkUseOff() throws Exception {
		ChopsTestContent.writePackage(sideload, "alpha", 1, files("x/y.txt", "side-loaded content"), 5);
		File beta = ChopsTestContent.writePackage(sideload, "beta", 1, files("b", "broken"), 5);
		byte[] corrupt = Files.toByteArray(beta);
		// Flipping a bit in the last byte hits beta's content, which comes after the manifest, so
		// only the content is damaged.
		corrupt[corrupt.length - 1] ^= 1;
		Files.write(corrupt, beta);
		// With NO_NET, discovery reports one RESOURCE_NOT_FOUND error and an offline result, yet
		// still offers the intact package.
		ChopsClientImpl client = client(ChopsEnvironment.NO_NET);

		Discovery discovery = discover(client);
		assertEquals(ImmutableList.of(DiscoveryCallback.DiscoveryError.RESOURCE_NOT_FOUND), discovery.errors);
		assertTrue(discovery.result.isOffline());
		UpdateInfo info = discovery.result.getCurrentProductUpdateInfo(new ChopsDlcToProductBindingKey("alpha"));
		assertEquals(UpdateType.NEW, info.getUpdateType());
		assertTrue(info.isSideloadable());
		// The damaged package yields UNKNOWN rather than an offer.
		assertEquals(UpdateType.UNKNOWN, discovery.result
				.getCurrentProductUpdateInfo(new ChopsDlcToProductBindingKey("beta")).getUpdateType());

		Updates updates = update(client, discovery.result, ALPHA);
		updates.await();
		assertEquals(UpdateCallback.UpdateState.COMPLETED, updates.last());
		// The content is installed from the side-load package.
		assertEquals("side-loaded content", installed("alpha", "x/y.txt"));
	}

	@Test
	public void locksKeepDiscoveryAndWorkOnTheSameDlcApart() throws Exception {
		ChopsTestContent.publish(serverRoot, PRODUCT, "alpha", 1, files("a", "a"), 4);
		ChopsTestContent.publishVersions(serverRoot, PRODUCT, "1.0", ALPHA);
		ChopsClientImpl client = client(ChopsEnvironment.LIVE);
		DiscoveryResult result = discover(client).result;

		// A DLC's lock is its name: another version of it is locked too.
		ChopsLock otherVersion = new ChopsLock(new ChopsDlcKey("alpha", 7));
		// Returns true when it took the given locks, which happens only while DISCOVERY is not
		// held; compare the false result further down.
		assertTrue(LockingUtil.globalChopsLockCheckNotLockedAndLock(LockingUtil.DISCOVERY,
				ImmutableList.of(otherVersion)));
		try {
			Updates updates = new Updates();
			// While a lock of the same name is held, the update is refused with an empty list and
			// no callback at all.
			assertTrue(client.startUpdate(result, ImmutableList.of(ALPHA), updates).isEmpty());
			assertTrue(updates.states.isEmpty());
			try {
				// Discovery refuses to start while any DLC lock is held, by throwing rather than
				// by reporting an error.
				client.startDiscovery(new DiscoveryCallbackAdapter());
				fail("discovery started while an update held a lock");
			} catch (IllegalStateException expected) {
			}
			// A different DLC name is not blocked; its lock is taken and dropped at once.
			assertTrue(LockingUtil.globalChopsLockCheckNotLockedAndLock(LockingUtil.DISCOVERY,
					LockingUtil.getLocksForDlcKeys(ImmutableList.of(BETA))));
			LockingUtil.globalChopsUnlock(new ChopsLock(BETA));
		} finally {
			// Released in finally so that a failed assertion cannot leave the global lock held for
			// later tests.
			LockingUtil.globalChopsUnlock(otherVersion);
		}

		// Takes DISCOVERY, which is possible only now that no other locks remain.
		LockingUtil.globalChopsLockIfNoOtherLocksOrThrow(LockingUtil.DISCOVERY);
		try {
			// While DISCOVERY is held, locking a DLC fails and returns false.
			assertFalse(LockingUtil.globalChopsLockCheckNotLockedAndLock(LockingUtil.DISCOVERY,
					LockingUtil.getLocksForDlcKeys(ImmutableList.of(BETA))));
		} finally {
			LockingUtil.globalChopsUnlock(LockingUtil.DISCOVERY);
		}
		assertTrue(LockingUtil.getCurrentLocks().isEmpty());
	}

	/**
	 * Waits up to 20 seconds for COMPLETED; the result is whatever onUpdateAnalysisCompleted
	 * delivered before that.
	 */
	private static Discovery discover(ChopsClientImpl client) throws InterruptedException {
		Discovery discovery = new Discovery();
		client.startDiscovery(discovery);
		assertTrue(discovery.done.await(20, TimeUnit.SECONDS));
		return discovery;
	}

	private static Updates update(ChopsClientImpl client, DiscoveryResult result, ChopsDlcKey key) {
		Updates updates = new Updates();
		// Asserts the single key was accepted, so a refused start fails here rather than as a
		// timeout in await.
		assertEquals(ImmutableList.of(key), client.startUpdate(result, ImmutableList.of(key), updates).asList());
		return updates;
	}

	/**
	 * Callbacks arrive while the test thread waits, so the collected data sits in copy-on-write
	 * lists and a volatile field, read only after the latch opens.
	 */
	private static class Discovery extends DiscoveryCallbackAdapter {
		final List<DiscoveryCallback.DiscoveryError> errors = new CopyOnWriteArrayList<>();
		final CountDownLatch done = new CountDownLatch(1);
		volatile DiscoveryResult result;

		@Override
		public void onError(DiscoveryError error) {
			errors.add(error);
		}

		@Override
		public void onUpdateAnalysisCompleted(DiscoveryResult result) {
			this.result = result;
		}

		@Override
		public void onStateChange(DiscoveryState state) {
			if (state == DiscoveryState.COMPLETED) {
				done.countDown();
			}
		}
	}

	private static class Updates extends UpdateCallbackAdapter {
		final List<UpdateCallback.UpdateState> states = new CopyOnWriteArrayList<>();
		final List<Integer> percentages = new CopyOnWriteArrayList<>();
		final CountDownLatch done = new CountDownLatch(1);
		volatile Throwable failure;

		@Override
		public void onStateChange(ChopsDlcManifest<DisembodiedChunk> dlc, UpdateState state) {
			states.add(state);
			// Any of the three end states opens the latch, so await returns on failure or
			// cancellation as well as on success.
			if (state == UpdateState.COMPLETED || state == UpdateState.UPDATE_NOT_POSSIBLE
					|| state == UpdateState.CANCELLED) {
				done.countDown();
			}
		}

		@Override
		public void onUpdateProgress(ChopsDlcManifest<DisembodiedChunk> dlc, int percentCompleted,
				double secondsRemaining, double bytesPerSecond) {
			percentages.add(percentCompleted);
		}

		@Override
		public void onUpdateFailed(ChopsDlcManifest<DisembodiedChunk> dlc, Throwable t) {
			// Keeps the latest failure; tests read it after UPDATE_NOT_POSSIBLE.
			failure = t;
		}

		void await() throws InterruptedException {
			// Fails the test instead of hanging if no end state arrives within 20 seconds.
			assertTrue(done.await(20, TimeUnit.SECONDS));
		}

		UpdateCallback.UpdateState last() {
			// Throws if no state has been reported yet.
			return states.get(states.size() - 1);
		}
	}

	private static class Uninstalls extends UninstallCallbackAdapter {
		final List<UninstallCallback.UninstallState> states = new CopyOnWriteArrayList<>();
		final CountDownLatch done = new CountDownLatch(1);

		@Override
		public void onStateChange(ChopsDlcManifest<DisembodiedChunk> dlc, UninstallState state) {
			states.add(state);
			// Failure and premature exit open the latch too, so the wait also ends for an
			// uninstall that does not complete.
			if (state == UninstallState.COMPLETED || state == UninstallState.FAILED
					|| state == UninstallState.PREMATURE_EXIT) {
				done.countDown();
			}
		}
	}
}
