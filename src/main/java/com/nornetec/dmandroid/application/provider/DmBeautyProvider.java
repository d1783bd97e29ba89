/*
 * Gives the shared framework this product's data sources: it loads the test database for the
 * product's benchmark families, reads DLC definitions from a generated loader, and names the
 * sideload directory and the result folder. The methods share no state; loadTestDb brackets its
 * work in a tracer event and returns true once loading has returned.
 */
package com.nornetec.dmandroid.application.provider;

import android.content.Context;

import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.testdb.generated.GeneratedTestDbLoader_3DMarkAndroid;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.productdb.DlcDefinition;
import com.nornetec.arielle.productdb.generated.GeneratedDlcDefinitionLoader_3DMarkAndroid;
import com.nornetec.dmandroid.application.consts.DmAndroidConstants;
import com.nornetec.flamenco.providers.BeautyProvider;
import com.nornetec.flamenco.providers.SimpleFormatterProvider;
import com.nornetec.flamenco.util.Tracer;
import com.google.common.collect.ImmutableList;

import java.io.File;

public class DmBeautyProvider implements BeautyProvider {

    @Override
    public Boolean loadTestDb() {

        Tracer.get().startEvent("loadTestDb");
        ImmutableList.Builder<BenchmarkTestFamily> builder = new ImmutableList.Builder<>();
        // UNKNOWN goes in ahead of the product's own families, so it is loaded even if
        // getByProduct does not return it.
        builder.add(BenchmarkTestFamily.UNKNOWN);
        builder.addAll(BenchmarkTestFamily.getByProduct(DmAndroidConstants.PRODUCT));

        TestDb.load(builder.build(), GeneratedTestDbLoader_3DMarkAndroid.class);
        // The formatter provider is injected only after the database has been loaded.
        TestDb.injectFormatterProvider(new SimpleFormatterProvider());
        Tracer.get().endEvent("loadTestDb");
        return true;
    }

    @Override
    public ImmutableList<DlcDefinition> loadDlcData() {
        return new GeneratedDlcDefinitionLoader_3DMarkAndroid().getDlcsDefinitionForVersion();
    }

    @Override
    public File getSideloadsDirectory(Context context) {
        // Android returns the app-specific external files root here, or null when shared storage
        // is unavailable.
        return context.getExternalFilesDir(null);
    }

    @Override
    public String getResultFolderName() {
        return "3DMarkAndroid";
    }
}
