package com.nornetec.booga.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.common.io.Files;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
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
	public static String getApplicationDirectoryString(final Context context)
	{
		PackageManager packageManager = context.getPackageManager();
		String path = null;

		try
		{
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			path = packageInfo.applicationInfo.dataDir;
		} catch (PackageManager.NameNotFoundException e)
		{
			Log.w(TAG, "Error Package name not found ", e);
			throw new RuntimeException("cannot download device list", e);
		}
		return path;
	}

	public static File getApplicationDirectory(final Context context)
	{
		return new File(getApplicationDirectoryString(context));
	}

	public static boolean imagefileExists(final Context context, final String imageFile)
	{
		File baseDir = getApplicationDirectory(context);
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
		ByteArrayOutputStream fileContent = new ByteArrayOutputStream();
		int bytesRead;

		try
		{
			Log.d(TAG, "getting ready to read file: " + getApplicationDirectoryString(context) + " : " + fileName);
			File baseDir = getApplicationDirectory(context);
			File file = new File(baseDir, fileName);
			try (FileInputStream fis = new FileInputStream(file))
			{
				byte[] buffer = new byte[1024];

				while ((bytesRead = fis.read(buffer)) != -1)
				{
					fileContent.write(buffer, 0, bytesRead);
				}
			}
		} catch (Exception ex)
		{
			Log.d(TAG, "error reading file: " + fileName, ex);
		}

		// decoded as a whole, so no character is split at a chunk's end
		return new String(fileContent.toByteArray(), Charset.defaultCharset());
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

	/**
	 * CRC32 of the content of a file in the application directory, read as readFile reads it.
	 */
	public static long calculateCrc32(final Context context, final String fileName)
	{
		return calculateCrc32(readFile(context, fileName));
	}

	/**
	 * Moves a file or a directory tree to the destination, merging into a destination directory
	 * that already exists. A file is renamed, or copied and deleted when it lies on another file
	 * system. Stops at the first part that cannot be moved and returns false; what was moved before
	 * stays moved.
	 */
	public static boolean move(final File source, final File destination, final IoProgressCallback callback)
	{
		if (source.isDirectory())
		{
			boolean moved = destination.isDirectory() || destination.mkdirs();
			File[] children = source.listFiles();
			for (int i = 0; moved && children != null && i < children.length; i++)
			{
				moved = move(children[i], new File(destination, children[i].getName()), callback);
			}
			return moved && source.delete();
		}
		try
		{
			Files.move(source, destination);
			return true;
		} catch (IOException e)
		{
			Log.e(TAG, "error moving " + source + " to " + destination, e);
			return false;
		}
	}

	/**
	 * The progress listener type that move accepts. It declares no methods, as no caller listens
	 * for progress.
	 */
	public interface IoProgressCallback
	{
	}

}
