/*
 * Exposes ChopsUiModelImpl as a ChopsService built from a ChopsServiceConfig.
 */
package com.nornetec.chops.uimodel;

public class ChopsServiceImpl extends ChopsUiModelImpl implements ChopsService {

    public ChopsServiceImpl(ChopsServiceConfig config) {
        super(config);
    }
}
