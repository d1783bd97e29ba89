/*
 * Reports one product version key, for DM_ANDROID at version 2.6.5056, both to the Chops service
 * and to Arielle, and supplies no custom service config.
 */
package com.nornetec.dmandroid.application.provider;

import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ProductVersionKey;
import com.nornetec.chops.service.ChopsServiceConfig;
import com.nornetec.flamenco.providers.ProductVersionProvider;

public class DmProductVersionProvider implements ProductVersionProvider {

    private ProductVersionKey productVersionKey;

    @Override
    public ProductVersionKey getChopsProductVersionKey() {
        return getArielleProductVersionKey();
    }

    @Override
    public ProductVersionKey getArielleProductVersionKey() {
        // The key is built on the first call and then reused, so both getters return the same
        // instance from one provider object.
        if (productVersionKey == null) {
            productVersionKey = new ProductVersionKey(Product.DM_ANDROID,
                    new Version(2, 6, 5056));
        }
        return productVersionKey;
    }

    @Override
    public ChopsServiceConfig getChopsServiceConfigCustom() {
        return null;
    }
}
