/*
 * Reports version information for the running app: whether the device is a TV, the installed app's
 * version name, the version of one bundled dependency read from a properties resource, and an
 * OpenGL ES version parsed from a driver string. The instance methods need the Context given to
 * the constructor; getOpenGLVersion is static and needs none. getWorkVersion relies on
 * loadDependencies, which returns an empty Properties rather than failing when the resource is
 * missing or unreadable.
 */
package com.nornetec.booga.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.types.Product;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionUtil
{
    private final static Logger logger = LoggerFactory.getLogger(VersionUtil.class);

    public static final String UNABLE_TO_DETERMINE_UI_VERSION = "unknown";
    private final Context ctx;

    public VersionUtil(Context context)
    {
        this.ctx = context;
    }

    /**
     * @return true if this is android tv
     */
    public boolean isAndroidTv()
    {
        PackageManager pm = ctx.getPackageManager();
        // Checks the package manager's system feature list for this feature name and returns the
        // result unchanged.
        boolean isAndroidTv = pm.hasSystemFeature("com.google.android.tv");
        logger.debug("Recognized as android tv: " + isAndroidTv);
        return isAndroidTv;
    }

    /**
     * Return local version number of application
     *
     * @return version string or {@link #UNABLE_TO_DETERMINE_UI_VERSION} in case of failure
     */

    public String getVersionName()
    {
        try
        {
            String pkgName = ctx.getPackageName();
            // Flags 0 request only the basic package info, which is enough to read versionName.
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(pkgName, 0);
            return pInfo.versionName == null ? UNABLE_TO_DETERMINE_UI_VERSION : pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            logger.error("Unable to get package name for retrieving android application version", e);
        }

        return UNABLE_TO_DETERMINE_UI_VERSION;
    }

    /**
     * Return PCMarkAndroidWork version number of application
     *
     * @return version string returns "" if there is no PCMarkAndroidWork dependency
     */
    public String getWorkVersion()
    {
        Product currentProduct = Product.PCM_ANDROID;
        Properties properties = loadDependencies(currentProduct);
        String version = "";
        // Looks for keys shaped exactly "x/PCMarkAndroidWork/version", for example three parts
        // split on "/", with the middle part matching that name.
        for (String entry : properties.stringPropertyNames())
        {
            if (entry.endsWith("/version"))
            {
                String[] parts = entry.split("/");
                if (parts.length == 3)
                {
                    if (parts[1].equals("PCMarkAndroidWork"))
                    {
                        // If several keys match, the one iterated last wins, and the set's
                        // iteration order is not defined.
                        Version benchmarkVersion = new Version(properties.getProperty(entry));
                        version = benchmarkVersion.getVersionString(2);
                    }
                }
            }
        }

        return version;
    }

    /**
     * Takes the first "major.minor" that directly follows "OpenGL ES " at the start, so "OpenGL ES
     * 3.2 V@..." yields 3.2, and any other text yields 0.0.0.
     */
    public static Version getOpenGLVersion(String openGlDriver)
    {
        Pattern pattern = Pattern.compile("^OpenGL ES (\\d+\\.\\d+).*$");
        Matcher matcher = pattern.matcher(openGlDriver);

        Version version;

        if (matcher.matches())
        {
            version = new Version(matcher.group(1));
        }
        else
        {
            version = new Version("0.0.0");
        }
        return version;
    }


    /**
     * Load product dependencies
     *
     * @param product product which dependencies resource is loaded
     * @return Dependencies in {@link Properties}
     */
    private Properties loadDependencies(Product product)
    {
        Properties properties;
        // Resolves the resource name from the product short name plus "-dependencies.properties"
        // on the class loader of this class.
        InputStream inputStream = VersionUtil.class.getClassLoader()
                .getResourceAsStream(product.getShortName() + "-dependencies.properties");
        if (inputStream == null)
        {
            logger.error("could not find dependency properties, " +
                    "unable to report dependencies and versions in the result file");
            properties = new Properties();
        }
        else
        {
            properties = new Properties();
            // The try-with-resources closes the stream even when load fails. Keys read before an
            // IOException stay in the returned properties.
            try (inputStream)
            {
                properties.load(inputStream);
            }
            catch (IOException e)
            {
                logger.error("failed to load dependency properties, " +
                        "unable to report dependencies and versions in the result file", e);
            }
        }
        return properties;
    }
}
