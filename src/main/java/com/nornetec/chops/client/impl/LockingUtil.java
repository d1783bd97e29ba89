/*
 * Keeps one process-wide set of held locks behind the class monitor. Callers either take a lock
 * only when nothing at all is held, or take a group of locks all at once after checking a guard
 * lock. Every lock taken must be given back through globalChopsUnlock. Per-DLC locks are built
 * fresh from keys each time.
 */
package com.nornetec.chops.client.impl;

import com.nornetec.chops.values.ChopsDlcKey;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The engine's locks, one set for the whole process. Discovery holds DISCOVERY and runs only when
 * nothing else is locked; an update or uninstall holds the lock of each DLC name it works on, and
 * starts only while discovery is not running and none of its DLCs is locked.
 */
public final class LockingUtil {
	public static final ChopsLock DISCOVERY = new ChopsLock("chops discovery");

	/**
	 * Guarded by the class monitor through the synchronized static methods. getLocksForDlcKeys
	 * makes new ChopsLock instances on every call, so contains relies on ChopsLock's equals and
	 * hashCode.
	 */
	private static final Set<ChopsLock> locks = new HashSet<>();

	private LockingUtil() {
	}

	/**
	 * @throws IllegalStateException when any lock is held
	 */
	public static synchronized void globalChopsLockIfNoOtherLocksOrThrow(ChopsLock lock) {
		// Fails even when the only lock held is the same lock being asked for.
		if (!locks.isEmpty()) {
			throw new IllegalStateException("cannot take " + lock + ", held: " + locks);
		}
		locks.add(lock);
	}

	/**
	 * Takes all of {@code take} if neither {@code check} nor any of them is held.
	 *
	 * @return whether the locks were taken
	 */
	public static synchronized boolean globalChopsLockCheckNotLockedAndLock(ChopsLock check,
			Collection<ChopsLock> take) {
		// All-or-nothing: every lock is checked before any is added, so a failed call never leaves
		// a partial set held. An empty take with the guard free returns true.
		if (locks.contains(check)) {
			return false;
		}
		for (ChopsLock lock : take) {
			if (locks.contains(lock)) {
				return false;
			}
		}
		locks.addAll(take);
		return true;
	}

	/**
	 * Removing a lock that is not held does nothing.
	 */
	public static synchronized void globalChopsUnlock(ChopsLock lock) {
		locks.remove(lock);
	}

	/**
	 * A copy, so callers can iterate it without holding the class monitor.
	 */
	public static synchronized ImmutableSet<ChopsLock> getCurrentLocks() {
		return ImmutableSet.copyOf(locks);
	}

	public static Collection<ChopsLock> getLocksForDlcKeys(Collection<ChopsDlcKey> keys) {
		ImmutableList.Builder<ChopsLock> dlcLocks = ImmutableList.builder();
		for (ChopsDlcKey key : keys) {
			dlcLocks.add(new ChopsLock(key));
		}
		return dlcLocks.build();
	}
}
