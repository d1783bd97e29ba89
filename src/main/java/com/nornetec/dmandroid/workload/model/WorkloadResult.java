/*
 * Result of one workload run: average FPS as number and text, the result XML as document and
 * string, and an error message.
 */
package com.nornetec.dmandroid.workload.model;

import org.w3c.dom.Document;

public interface WorkloadResult {
    String getAverageFpsString();

    float getAverageFps();

    String getResultXmlString();

    Document getResultXml();

    String getErrorMessage();
}
