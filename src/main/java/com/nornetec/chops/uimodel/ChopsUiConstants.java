/*
 * Holds the DLC manifest names as string constants, so other code can refer to each data package
 * by one fixed name.
 */
package com.nornetec.chops.uimodel;

public class ChopsUiConstants {
	// Manifest names
	public static final String DLC_DATA_NAME_HUMPPA = "humppa-android-data";
	public static final String DLC_DATA_NAME_ARKAN = "arkan-android-data";
	public static final String DLC_DATA_NAME_ICESTORM = "is-android-data";
	public static final String DLC_DATA_NAME_WORK = "pcma-work-data";
	public static final String DLC_DATA_NAME_PROMO = "promo-data";
	public static final String DLC_DATA_NAME_DIBBS_DEVICEIMAGES = "dibbs-deviceimages";
	public static final String DLC_DATA_NAME_DIBBS_DEVICELIST = "dibbs-devicelist";
	public static final String DLC_DATA_NAME_DIBBS_DEVICELIST_DATA = "dibbs-devicelist-data";
}
