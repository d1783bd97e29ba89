/*
 * Assembles the complete result XML under an AndroidMark root that holds a system info section
 * and, when a run context is given, a benchmark section. The constructor serializes the whole tree
 * to a string once, and getString and every write method use that string. Later changes to the
 * Document returned by getDocument therefore do not reach the saved text. Writes go either to a
 * 3DMark folder on external storage or to the app's private files directory.
 */
package com.nornetec.dmandroid.application.model.resultpackage;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.nornetec.dmandroid.application.util.VersionUtil;
import com.nornetec.dmandroid.workload.model.BenchmarkRunContext;
import com.nornetec.arielle.util.XmlUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ResultDocument {
	private static String TAG = "benchmarkresultdocument";
	private final SystemInfoSection systemInfoSection;
	private final BenchmarkSection resultSection;
	private final Document submitDoc;
	private final String resultDocumentString;

	public ResultDocument(Activity activity, BenchmarkRunContext benchmarkRunContext) {
		try {
			submitDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			systemInfoSection = null;
			resultSection = null;
			// A parser configuration failure becomes an unchecked exception, so no half-built
			// document is ever returned.
			throw new RuntimeException("Creating submit XML document", e);
		}

		Element rootElem = submitDoc.createElement("AndroidMark");
		submitDoc.appendChild(rootElem);

		systemInfoSection = new SystemInfoSection(submitDoc, rootElem,
			activity.getWindowManager(), activity.getApplicationContext());

		// A null run context yields a document without a benchmark section, and getResultSection
		// then returns null.
		if (benchmarkRunContext == null) {
			resultSection = null;
		} else {
			resultSection = new BenchmarkSection(submitDoc, rootElem, benchmarkRunContext, new VersionUtil(activity));
		}

		resultDocumentString = XmlUtil.documentToString(submitDoc);

	}

	/**
	 * Writes result as a text string to SDcard External Storage. Throws a
	 * runtime exception that sould be catched upperlevel in case of error.
	 * 
	 * 
	 */
	public void writeDocumentToExternalStorage(String resultFileName) {
		File baseDir = Environment.getExternalStorageDirectory();
		File dir = new File(baseDir, "3DMark");
		writeToDir(dir, resultFileName);
	}

	private void writeToDir(File dir, String resultFileName) {
		try {
			// mkdir creates only the last directory level and its result is ignored. If the folder
			// still does not exist, FileOutputStream fails and the caller gets a RuntimeException.
			dir.mkdir(); // make sure dir exists
			File file = new File(dir, resultFileName);
			FileOutputStream outputStream = new FileOutputStream(file);
			try {
				Log.d(TAG, file.toString());
				// getBytes encodes with the platform default charset.
				outputStream.write(resultDocumentString.getBytes());
			} finally {
				outputStream.close();
			}
		} catch (FileNotFoundException e) {
			throw new RuntimeException("Writing result to sdcard (external storage)", e);
		} catch (IOException e) {
			throw new RuntimeException("Writing result to sdcard (external storage)", e);
		}
	}

	/**
	 * Writes the result xml to private storage.
	 * 
	 * 
	 */
	public void writeDocumentToPrivateStorage(Context context, String resultFileName) {
		// Writes the text first through writeToDir into getFilesDir, then again through
		// openFileOutput with MODE_PRIVATE under the same name. An error in either step surfaces
		// as a RuntimeException.
		writeToDir(context.getFilesDir(), resultFileName);
		try {
			FileOutputStream fos = context.openFileOutput(resultFileName, Context.MODE_PRIVATE);
			try {
				fos.write(resultDocumentString.getBytes());
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			throw new RuntimeException("Writing result to sdcard (external storage)", e);
		} catch (IOException e) {
			throw new RuntimeException("Writing result to sdcard (external storage)", e);
		}
	}

	public Document getDocument() {
		return submitDoc;
	}

	public String getString() {
		return resultDocumentString;
	}

	public NodeList getSystemInfoNodes() {
		// Returns every child node of the AndroidMark root, which includes the benchmark element
		// when one is present, not only system info.
		return ((getDocument().getChildNodes().item(0))).getChildNodes();
	}

	public SystemInfoSection getSystemInfoSection() {
		return systemInfoSection;
	}

	public BenchmarkSection getResultSection() {
		return resultSection;
	}
}
