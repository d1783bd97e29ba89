package com.nornetec.dmandroid.workload.model;

import com.nornetec.dmandroid.workload.xml.ResultXmlBuilder;
import com.nornetec.dmandroid.workload.xml.ResultXmlParser;
import com.nornetec.arielle.util.XmlUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Vector;

import org.w3c.dom.Document;

/**
 * Represents results from a single workload run.
 */
public class WorkloadResultImpl implements WorkloadResult {

	/**
	 * Never filled in this class, so the placeholder result is built from an empty log.
	 */
	private final Vector<Float> fpsLog = new Vector<Float>();
	private final float averageFps;
	private final Document resultXml;

	public WorkloadResultImpl(WorkloadSettings settings, Workload workload) {
		// Placeholder used before a run finishes: 0 FPS, an empty FPS log and status OK.
		averageFps = 0;
		ResultXmlBuilder builder = new ResultXmlBuilder(WorkloadStatus.OK, settings, averageFps, fpsLog);
		resultXml = builder.getDocument();
	}
	
	/**
	 * Creates workload result from a result XML, reading the average fps from it.
	 * 
	 * @param xml result XML string
	 */
	public WorkloadResultImpl(String xml) {
	    ResultXmlParser parser = new ResultXmlParser(xml);

		parser.parse();
		resultXml = parser.getDocument();

		// The average is read from the parsed XML, not computed from fpsLog, which stays empty.
		averageFps = parser.getAverageFps();
	}

	/**
	 * Get average fps as String.
	 * 
	 * @return average fps as String
	 */
	@Override
	public String getAverageFpsString() {
		return formatFps(averageFps);
	}

	/**
	 * Get average fps as float.
	 * 
	 * @return average fps as float
	 */
	@Override
	public float getAverageFps() {
		return averageFps;
	}

	/**
	 * Gets the result XML as String.
	 * 
	 * @return result XML as String
	 */
	@Override
	public String getResultXmlString() {
		return XmlUtil.documentToString(resultXml);
	}

	/**
	 * Gets the result XML as Document.
	 * 
	 * @return result XML as Document
	 */
	@Override
	public Document getResultXml() {
		return resultXml;
	}

	@Override
	public String getErrorMessage() {
	    // No error message
        return null;
    }

	
	/**
	 * Formats float to string.
	 * 
	 * @param fps score to format
	 * @return formatted score
	 */
	private String formatFps(float fps) {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		// Forces '.' whatever the default locale's decimal separator is.
		symbols.setDecimalSeparator('.');
		// To make sure always to have one decimal, even if 0
		DecimalFormat formatter = new DecimalFormat("#.0", symbols);
		// With pattern #.0, 0 formats as .0 and 12.345 as 12.3, using DecimalFormat's default
		// HALF_EVEN rounding.
		return formatter.format(fps);
	}

}
