/*
 * Parses a workload event XML string into a ResultEventData holding a start time and three
 * parallel lists of timestamp, fps and draw-call samples. The first pass takes the start time from
 * an "event" element, and the second pass turns each "sample" element into one entry in every
 * list. Null, empty or unparsable input still returns an object, with start time -1 and whatever
 * samples were collected before the failure.
 */
package com.nornetec.booga.util;

import com.nornetec.booga.application.model.ResultEventData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlUtil
{

    private final static Logger logger = LoggerFactory.getLogger(XmlUtil.class);

    public static ResultEventData parseWorkloadXml(String xml)
    {
        ResultEventData eventData = new ResultEventData();
        List<String> timestamps = new ArrayList<>();
        List<String> fpsSamples = new ArrayList<>();
        List<String> drawcalls = new ArrayList<>();

        // -1 means no start event was found; it also guards the first pass so that only the first
        // matching event sets it.
        int starttime = -1;

        if (xml != null && !xml.isEmpty())
        {
            try
            {
                Document doc = com.nornetec.arielle.util.XmlUtil.stringToDocument(xml);

                NodeList nl = doc.getElementsByTagName("event");
                if (nl != null && nl.getLength() > 0)
                {

                    for (int i = 0; i < nl.getLength(); i++)
                    {
                        Node node = nl.item(i);
                        // The event type is read from the element's whole text content, not from
                        // an attribute.
                        String type = node.getTextContent();
                        if (type.equals("WorkloadTestStarted"))
                        {
                            if (starttime < 0)
                            {
                                NamedNodeMap nodeMap = node.getAttributes();
                                if (nodeMap != null && nodeMap.getLength() > 0)
                                {
                                    Node item = nodeMap.getNamedItem("t");
                                    if (item != null)
                                    {
                                        // A non-numeric "t" throws here, which skips the sample
                                        // pass entirely through the outer catch.
                                        starttime = Integer.parseInt(item.getNodeValue());
                                    }
                                }
                            }
                        }
                    }
                }

                nl = doc.getElementsByTagName("sample");
                if (nl != null && nl.getLength() > 0)
                {
                    for (int i = 0; i < nl.getLength(); i++)
                    {
                        Node node = nl.item(i);
                        String t = null;
                        String fps = null;
                        String drawcall = null;
                        // Each child overwrites the earlier value of its kind, so if a sample
                        // repeats a child, the last one is used.
                        for (int j = 0; j < node.getChildNodes().getLength(); j++)
                        {
                            Node n = node.getChildNodes().item(j);
                            if (n.getNodeName().equals("timestamp"))
                            {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                                // Reset so that a timestamp that fails to parse drops the sample
                                // even if an earlier timestamp child parsed.
                                t = null;
                                try
                                {
                                    // The six fraction digits are microseconds: only their
                                    // first three, the milliseconds, are read.
                                    String text = n.getTextContent();
                                    // The text is cut three characters after the dot, so
                                    // "...:05.123456" is parsed as "...:05.123". The result is
                                    // epoch milliseconds as a string, read in the device's default
                                    // time zone.
                                    Date date = sdf.parse(text.substring(0, text.indexOf('.') + 4));
                                    t = "" + date.getTime();
                                }
                                catch (Exception ignored)
                                {
                                }
                            }
                            else if (n.getNodeName().equals("fps"))
                            {
                                fps = n.getTextContent();
                            }
                            else if (n.getNodeName().equals("drawcalls"))
                            {
                                drawcall = n.getTextContent();
                            }


                        }

                        // Adding to all three lists together, or to none, keeps them the same
                        // length and aligned by index.
                        if (t != null && fps != null && drawcall != null)
                        {
                            timestamps.add(t);
                            fpsSamples.add(fps);
                            drawcalls.add(drawcall);
                        }
                    }

                }
            }
            catch (Exception e)
            {
                logger.error("Error during parsing of workload xml", e);
            }
        }

        // Reached on every path, including after a logged exception, so the caller never receives
        // null lists.
        eventData.setStartTime(starttime);
        eventData.setTimes(timestamps);
        eventData.setFpsSamples(fpsSamples);
        eventData.setDrawCallsSamples(drawcalls);
        return eventData;

    }
}
