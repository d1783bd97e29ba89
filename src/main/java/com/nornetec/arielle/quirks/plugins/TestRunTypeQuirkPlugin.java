/*
 * Rewrites a PCMark 8 benchmark XML document so that tests switched on through user settings in
 * application_info are flagged as explicitly run, then deletes those setting entries. handleQuirk
 * walks the application_info info elements and maps each setting type to a test family through
 * SETTING_TO_TEST. For every setting whose value is "1", it deserializes the benchmark test info
 * from the document, updates the run type of matching tests, and serializes the list back as a
 * fresh benchmark_tests node. Settings listed in either map are collected and removed from
 * application_info only after the walk finishes.
 */
package com.nornetec.arielle.quirks.plugins;

import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.InfoItem;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.InfoItemType;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.TestRunType;
import com.nornetec.arielle.quirks.annotations.QuirkConfig;
import com.nornetec.arielle.quirks.annotations.QuirkIgnore;
import com.nornetec.arielle.serialization.SerializerBehavior;
import com.nornetec.arielle.serialization.xml.impl.ApplicationInfoDeserializer;
import com.nornetec.arielle.serialization.xml.impl.TestInfoDeserializer;
import com.nornetec.arielle.serialization.xml.impl.TestInfoSerializer;
import com.nornetec.arielle.util.XmlUtil;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Marks tests enabled by a user setting in application_info as explicitly run, and removes
 * the test user settings from application_info.
 */
@QuirkConfig(Product.PCMARK_8)
@QuirkIgnore
public class TestRunTypeQuirkPlugin extends AbstractTestInfoQuirkPlugin {
	
	private static final String VALUE_ON = "1";
	private static final Logger log = LoggerFactory.getLogger(TestRunTypeQuirkPlugin.class);
	
	/**
	 * Maps a full-test user setting to the test family it enables; both storage settings lead to
	 * the same storage family, which is allowed because only keys must be unique when the
	 * ImmutableMap is built.
	 */
	public static final ImmutableMap<InfoItemType,BenchmarkTestFamily> SETTING_TO_TEST;
	/**
	 * Partial-test settings are only looked up to decide removal; their value is never read and
	 * they never change a test's run type.
	 */
	public static final ImmutableMap<InfoItemType,BenchmarkTestFamily> PARTIAL_SETTING_TO_TEST;	
	
	static {
		ImmutableMap.Builder<InfoItemType,BenchmarkTestFamily> builder = ImmutableMap.<InfoItemType,BenchmarkTestFamily>builder();
		builder.put(InfoItemType.USERSETTING_TEST_WORK, BenchmarkTestFamily.PCM8_WORK_TEST);
		builder.put(InfoItemType.USERSETTING_TEST_HOME, BenchmarkTestFamily.PCM8_HOME_TEST);
		builder.put(InfoItemType.USERSETTING_TEST_OFFICE, BenchmarkTestFamily.PCM8_OFFICE_TEST);			
		builder.put(InfoItemType.USERSETTING_TEST_ADOBE, BenchmarkTestFamily.PCM8_ADOBE_TEST);
		builder.put(InfoItemType.USERSETTING_TEST_CREATIVE, BenchmarkTestFamily.PCM8_CREATIVE_TEST);		
		builder.put(InfoItemType.USERSETTING_TEST_STORAGE_EXTENDED, BenchmarkTestFamily.PCM8_STORAGE_TEST);			
		builder.put(InfoItemType.USERSETTING_TEST_STORAGE, BenchmarkTestFamily.PCM8_STORAGE_TEST);
		
		SETTING_TO_TEST = builder.build();
		
		ImmutableMap.Builder<InfoItemType,BenchmarkTestFamily> partialBuilder = ImmutableMap.<InfoItemType,BenchmarkTestFamily>builder();		
		partialBuilder.put(InfoItemType.USERSETTING_TEST_PARTIAL_WORK, BenchmarkTestFamily.PCM8_WORK_TEST);
		partialBuilder.put(InfoItemType.USERSETTING_TEST_PARTIAL_HOME, BenchmarkTestFamily.PCM8_HOME_TEST);
		partialBuilder.put(InfoItemType.USERSETTING_TEST_PARTIAL_OFFICE, BenchmarkTestFamily.PCM8_OFFICE_TEST);	
		partialBuilder.put(InfoItemType.USERSETTING_TEST_PARTIAL_ADOBE, BenchmarkTestFamily.PCM8_ADOBE_TEST);
		partialBuilder.put(InfoItemType.USERSETTING_TEST_PARTIAL_CREATIVE, BenchmarkTestFamily.PCM8_CREATIVE_TEST);		
		partialBuilder.put(InfoItemType.USERSETTING_TEST_PARTIAL_STORAGE_EXTENDED, BenchmarkTestFamily.PCM8_STORAGE_TEST);
		partialBuilder.put(InfoItemType.USERSETTING_TEST_PARTIAL_STORAGE, BenchmarkTestFamily.PCM8_STORAGE_TEST);				
		PARTIAL_SETTING_TO_TEST = partialBuilder.build();		
	}
	
	
	@Override
	public void handleQuirk(Document document, Product product) {
		log.debug("XML Quirk: <{}> - <{}>", "application_info", "info");
		Element benchmarkNode = null;
		
		try {
			// If getRootElement throws IllegalArgumentException it is logged and benchmarkNode
			// stays null, so the method falls through to the "did nothing" log without touching
			// the document.
			benchmarkNode = XmlUtil.getRootElement(document, "benchmark");
		} catch (IllegalArgumentException e) {
			log.warn("Benchmark node not found!", e);
		}
		
		if (benchmarkNode != null) {
			Element appInfoNode = XmlUtil.findSingleChildElement(benchmarkNode, "application_info");
			if(appInfoNode != null) {
				List<Element> infoElements = XmlUtil.getElementChildren(appInfoNode, "info");
				
				List<Element> elementsToBeRemoved = new ArrayList<Element>();
				
				for (Element infoElement : infoElements) {
					InfoItem infoItem = ApplicationInfoDeserializer.deserializeGeneralAppInfoItem(infoElement);
					BenchmarkTestFamily type = SETTING_TO_TEST.get(infoItem.getType());					
					if(type != null) {							
						// Only the exact string "1" turns a test on; any other value skips the
						// test update, but the setting is still queued for removal below.
						if(VALUE_ON.equals(infoItem.getValue())) {
							// Find the test setting
							List<BenchmarkTestInfoItem> benchmarkTestInfoItems =
									TestInfoDeserializer.deserializeBenchmarkTestInfo(document, SerializerBehavior.STRICT, product);

							// The test info is read from the document anew for every enabled
							// setting, so a second setting sees the benchmark_tests node written
							// by the first, and its EXPLICIT marks are kept.
							for (BenchmarkTestInfoItem bmTestInfoItem : benchmarkTestInfoItems) {
								if(bmTestInfoItem.getBenchmarkTestVersion().getTestAndPresetType().getBenchmarkTestFamily() == type) {
									// Already found explicit setting. Can't touch this.
									if (!TestRunType.UNKNOWN.equals(bmTestInfoItem.getTestRunType())) { continue; }
									bmTestInfoItem.setTestRunType(TestRunType.EXPLICIT);
								}
							}
							
							// The test_info node comes from the parent class helper; after the
							// swap below it holds a single benchmark_tests child built from the
							// updated list.
							Element testInfoNode = findOrCreateTestInfoNode(document, benchmarkNode);

						    Element benchmarkTestsNode = XmlUtil.findSingleChildElement(testInfoNode, "benchmark_tests");							
							
						    // remove old benchmark_tests node first
							if (benchmarkTestsNode != null) {
								testInfoNode.removeChild(benchmarkTestsNode);
							}							
							
							// add new node 
							testInfoNode.appendChild(TestInfoSerializer.serializeBenchmarkTestInfoItems(document, benchmarkTestInfoItems));
						}
						// Queued for removal whether or not the value was "1", so every full-test
						// setting disappears from application_info.
						elementsToBeRemoved.add(infoElement);						
					}					
					BenchmarkTestFamily partialType = PARTIAL_SETTING_TO_TEST.get(infoItem.getType());							
					if(partialType != null) {
						elementsToBeRemoved.add(infoElement);						
					}						
				}
				
				// Removal waits until the loop ends so the info elements being walked are not
				// detached from appInfoNode mid-iteration.
				for (Element element : elementsToBeRemoved) {
					appInfoNode.removeChild(element);
				}
				log.debug("XML Quirk: <{}> converted to <{}>", "test_versions", "test_info");				
				return;
			}
		}
		log.debug("XML Quirk: <{}> - <{}> - Did nothing", "application_info", "info");
	}
}
