package com.nornetec.dmandroid.application.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.nornetec.dmandroid.application.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class FileUtils
{
	private static final String TAG = "fileutils";

	/**
	 * Returns the app's data directory. A missing package becomes an unchecked RuntimeException,
	 * not a null.
	 */
	public static String getApplicationDirectory(final Context context)
	{
		PackageManager m = context.getPackageManager();
		String path = null;

		try
		{
			PackageInfo p = m.getPackageInfo(context.getPackageName(), 0);
			path = p.applicationInfo.dataDir;
		} catch (PackageManager.NameNotFoundException e)
		{
			Log.w(TAG, "Error Package name not found ", e);
			throw new RuntimeException("cannot download device list", e);
		}
		return path;
	}

	public static boolean imagefileExists(final Context context, final String imageFile)
	{
		File baseDir = new File(getApplicationDirectory(context));
		// The leading "/" still resolves beneath baseDir, because File joins the child to the
		// parent.
		File file = new File(baseDir, "/" + imageFile);
		return file.exists();

	}

	/**
	 * Never throws. Any failure is logged and returns whatever was read so far, possibly "".
	 */
	public static String readFile(final Context context, final String fileName)
	{
		StringBuffer fileContent = new StringBuffer("");
		int bytesRead;

		try
		{
			Log.d(TAG, "getting ready to read file: " + getApplicationDirectory(context) + " : " + fileName);
			File baseDir = new File(getApplicationDirectory(context));
			File file = new File(baseDir, fileName);
			FileInputStream fis = new FileInputStream(file);

			byte[] buffer = new byte[1024];

			while ((bytesRead = fis.read(buffer)) != -1)
			{
				fileContent.append(new String(buffer, 0, bytesRead, Charset.defaultCharset()));
			}
		} catch (Exception ex)
		{
			Log.d(TAG, "error reading file: " + fileName, ex);
		}

		return fileContent.toString();
	}

	/**
	 * Copies the bundled list only when devicelist2.json is absent. An existing file is never
	 * overwritten.
	 */
	public static void createInitialDeviceListIfNeeded(final Context context)
	{
		Log.d(TAG, "createInitialDeviceListIfNeeded invoked");
		File baseDir = new File(getApplicationDirectory(context));
		final File deviceList = new File(baseDir, "devicelist2.json");
		if (!deviceList.exists())
		{
			Log.d(TAG, "creating initial device list because it did not exist");
			final InputStream in = context.getResources().openRawResource(R.raw.initialdevicelist);
			FileOutputStream out = null;

			try
			{
				out = new FileOutputStream(deviceList);
				byte[] buff = new byte[1024];
				int read = 0;
				// Copies in 1 KB blocks until read returns 0 or -1.
				while ((read = in.read(buff)) > 0)
				{
					out.write(buff, 0, read);
				}
			}
			catch (Exception ex)
			{
				Log.e(TAG, "error writing device list to application dir", ex);
			}
			finally
			{
				try
				{
					in.close();
					out.close();
				}
				catch (Exception ex)
				{
					Log.e(TAG, "error closing file streams", ex);
				}

			}
		}

	}

	/**
	 * Hashes the bytes in the platform default charset. The unsigned 32-bit value is returned in a
	 * long, so it is never negative.
	 */
	public static long calculateCrc32(String contentToBeHashed)
	{
		Checksum checksum = new CRC32();

		// update the current checksum with the specified array of bytes
		checksum.update(contentToBeHashed.getBytes(), 0, contentToBeHashed.getBytes().length);

		// get the current checksum value
		return checksum.getValue();
	}

}
