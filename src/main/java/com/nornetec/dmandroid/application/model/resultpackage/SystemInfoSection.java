/*
 * Builds the "SystemInfo" section of a result XML document from device build constants, display
 * metrics, Java runtime memory figures, account names and CPU details read from system files. The
 * constructor passes the document and root to the base class and then runs collectData right away,
 * so an instance is complete as soon as it exists. Each collector makes its own top-level node
 * through addNode and puts named values under it.
 */
package com.nornetec.dmandroid.application.model.resultpackage;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SystemInfoSection extends SectionBase {
	private static final String TAG = SystemInfoSection.class.getName();

	public SystemInfoSection(Document doc, Element docRoot, WindowManager wm, Context context) {
        super(doc, docRoot, "SystemInfo");
	    collectData(wm, context);
    }

	/**
	 * Each collector sits in its own try block, so an exception in one is logged under TAG and the
	 * remaining collectors still run. The calls go in a fixed sequence: build data, display
	 * metrics, runtime data, accounts, CPU info.
	 */
	private void collectData(WindowManager wm, Context context) {
		try {
			addBuildData();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		
		try {
			addDisplayMetrics(wm);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		
		try {
			addRuntimeData();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		
		try {
			addAccountData(context);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		
		try {
			addCPUinfo();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
	
	/**
	 * Returns the document held by the base class. Because the constructor has already run every
	 * collector, callers receive it with this section's data in it.
	 */
	public Document getDoc() {
		return doc;
	}
   
	/**
	 * Nests the Version child first, then writes each Build constant under the AndroidBuild node
	 * with a fixed element name.
	 */
	private void addBuildData() throws DOMException, IllegalArgumentException, IllegalAccessException {
		Element node = addNode("AndroidBuild");
		addAndroidBuildVersion(node);
		
		addNode(node, "Board", Build.BOARD);
		addNode(node, "Bootloader", Build.BOOTLOADER);
		addNode(node, "Brand", Build.BRAND);
		addNode(node, "CpuAbi", Build.CPU_ABI);
		addNode(node, "CpuAbi2", Build.CPU_ABI2);
		addNode(node, "Device", Build.DEVICE);
		addNode(node, "Display", Build.DISPLAY);
		addNode(node, "Fingerprint", Build.FINGERPRINT);
		addNode(node, "Hardware", Build.HARDWARE);
		addNode(node, "Host", Build.HOST);
		addNode(node, "Id", Build.ID);
		addNode(node, "Manufacturer", Build.MANUFACTURER);
		addNode(node, "Model", Build.MODEL);
		addNode(node, "Product", Build.PRODUCT);
		addNode(node, "Radio", Build.RADIO);
		addNode(node, "Serial", Build.SERIAL);
		addNode(node, "Tags", Build.TAGS);
		addNode(node, "Time", Build.TIME);
		addNode(node, "Type", Build.TYPE);
		addNode(node, "User", Build.USER);
	}

	private void addAndroidBuildVersion(Element parentNode) {
		Element node = addNode(parentNode, "Version");
		addNode(node, "Release", Build.VERSION.RELEASE);
		addNode(node, "SdkInt", Build.VERSION.SDK_INT);
		addNode(node, "Codename", Build.VERSION.CODENAME);
	}
	
	private void addDisplayMetrics(WindowManager wm) {
		Element node = addNode("AndroidDisplayMetrics");
		
		// The DisplayMetrics object starts empty and is filled in place by getMetrics for the
		// window manager's default display.
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		
		addNode(node, "Density", dm.density);
		addNode(node, "DensityDpi", dm.densityDpi);
		addNode(node, "HeightPixels", dm.heightPixels);
		addNode(node, "ScaledDensity", dm.scaledDensity);
		addNode(node, "WidthPixels", dm.widthPixels);
		addNode(node, "XDpi", dm.xdpi);
		addNode(node, "YDpi", dm.ydpi);
	}

	private void addRuntimeData() {
		// The runtime figures are bytes for this process's VM at the moment of collection. Free
		// and total memory change as the heap grows, while max is the upper limit the heap may
		// reach.
		Element node = addNode("AndroidRuntime");
		Runtime runtime = Runtime.getRuntime();
		addNode(node, "AvailableProcessors", runtime.availableProcessors());
		addNode(node, "FreeMemory", runtime.freeMemory());
		addNode(node, "MaxMemory", runtime.maxMemory());
		addNode(node, "TotalMemory", runtime.totalMemory());
	}
	
	private void addAccountData(Context context) {
		Element node = addNode("AndroidAccounts", null);
		
		// Each account visible to this app adds one Account child holding the account name. An
		// empty array leaves AndroidAccounts with no children.
		Account[] accounts = AccountManager.get(context).getAccounts();
		for (Account account : accounts) {
			String possibleEmail = account.name;
			addNode(node, "Account", possibleEmail);
		}
		
	}

	/**
	 * Runs cat on /proc/cpuinfo and on three cpu0 frequency files, one process per file, and
	 * stores the output as numbered nodes under CPUInfo. collectData ignores the returned string.
	 */
	private String addCPUinfo() {
		Element node = addNode("CPUInfo", null);
		String result = "";
		try {
			String[][] args = {
					{ "/system/bin/cat", "/proc/cpuinfo" },
					{ "/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq" },
					{ "/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq" },
					{ "/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq" }
			};
			
			// The counter is shared by all four commands and is not reset, so node names continue
			// across files. For example, if /proc/cpuinfo yields three chunks (cpuinfo0 to
			// cpuinfo2), the scaling_cur_freq output becomes cpuinfo3.
			int counter = 0;
			for (String[] arg : args) {
				ProcessBuilder cmd = new ProcessBuilder(arg);
	
				Process process = cmd.start();
				InputStream in = process.getInputStream();
				// Output is read 1024 bytes at a time, so a chunk boundary can split a line. The
				// regex keeps only printable ASCII 0x20 to 0x7E, which also strips newlines and
				// tabs.
				byte[] buffer = new byte[1024];
				int read;
				try {
					// each chunk of command output becomes its own node, stripped of non-printable characters
					while ((read = in.read(buffer)) != -1) {
						addNode(node, "cpuinfo" + counter, new String(buffer, 0, read).replaceAll("[^\\x20-\\x7e]", "")); 
						counter++;
					}
				} finally {
					in.close();
					process.destroy();
				}
			}
  
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return result;
	}
}
