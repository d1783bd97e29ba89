/*
 * Holds the names of the DLC data entries the UI uses, plus a ChopsDlcToProductBindingKey for the
 * dibbs device list.
 */
package com.nornetec.booga.productstate;

import com.nornetec.chops.values.ChopsDlcToProductBindingKey;

public class ChopsUiConstants {
	public static final String DLC_DATA_NAME_ICE_STORM = "is-android-data";
	public static final String DLC_DATA_NAME_SLING_SHOT = "ss-android-data";
    public static final String DLC_DATA_NAME_ICE_STORM_ULTRA = "isu-android-data";
    public static final String DLC_DATA_NAME_WORK = "pcma-work-data";
	public static final String DLC_DATA_NAME_PROMO = "promo-data";
	public static final String DLC_DATA_NAME_DIBBS_DEVICELIST = "dibbs-devicelist";
    public static final String DLC_DATA_NAME_DIBBS_DEVICEIMAGES = "dibbs-deviceimages";

    /**
     * This key is built from DLC_DATA_NAME_DIBBS_DEVICELIST, so the key and the name cannot drift
     * apart.
     */
    public static final ChopsDlcToProductBindingKey DLC_DATA_KEY_DIBBS_DEVICELIST =
			new ChopsDlcToProductBindingKey(DLC_DATA_NAME_DIBBS_DEVICELIST);
}
