package com.nornetec.booga.productstate;

import android.os.Build;

import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.productdb.CompatibilityRequirements;

import java.util.Set;

/**
 * Checks the device's OpenGL ES capabilities against DLC compatibility requirements.
 */
public class CompatibilityChecker {

    /**
     * Each null field makes its own check pass, so the no-argument constructor accepts every GL
     * requirement.
     */
    private final Version glesVersion;
    private final String glesExtensions;
    private final String glesDriver;

    /**
     * Create a compatibilityChecker which can check compatibility requirements.
     * @param glesVersion version of the opengl-es driver
     * @param glesDriver string that describes the driver itself
     * @param glesExtensions string that describes the extensions available for the driver.
     */
    public CompatibilityChecker(Version glesVersion, String glesDriver, String glesExtensions) {
    	this.glesVersion = glesVersion;
        this.glesDriver = glesDriver;
        this.glesExtensions = glesExtensions;
    }

    /**
     * Compatibility checker without any actual data is silently compatible.
     */
	public CompatibilityChecker() {
        this.glesVersion = null;
        this.glesDriver = null;
        this.glesExtensions = null;
	}

    /**
     * Compare compatibility from data that was given at instantiation against given compatibility requirements.
     * This method compares the compatibility questions in declared order. If an issue is found, no more queries are done.
     *
     * @param compatibilityRequirements Requirements against we want to check ourselves.
     * @return the first compatibility issue found, or null when all of the requirements pass
     */
    public CompatibilityIssue checkCompatibility(CompatibilityRequirements compatibilityRequirements) {
	    // The order is SDK, GL version, extensions, then driver. Only the first failure is
	    // returned, so later checks are not run.
	    if (!checkSdkVersion(compatibilityRequirements.getMinSdkVersion())) {
		    return CompatibilityIssue.COMPATIBILITY_ISSUE_SDK_VERSION;
	    }

        if (!checkOpenGLVersion(compatibilityRequirements.getMinGlesVersion())){
            return CompatibilityIssue.COMPATIBILITY_ISSUE_OPENGL_VERSION;
        }
        
        if (!checkOpenGlExtensions(compatibilityRequirements.getGlesExtensions())) {
        	return CompatibilityIssue.COMPATIBILITY_ISSUE_OPENGL_EXTENSIONS;
        }
        
        if (!checkForValidOpenGlDriver(compatibilityRequirements.getIncompatibleGlesDrivers()) ){
            return CompatibilityIssue.COMPATIBILITY_ISSUE_OPENGL_DRIVER;
        }

        return null;
    }

	public boolean checkSdkVersion(Integer minSdkVersion) {
		// A null minimum passes; otherwise the running SDK level must be at least the minimum.
		return minSdkVersion == null || Build.VERSION.SDK_INT >= minSdkVersion;
	}

	private boolean checkOpenGLVersion(Version minGlesVersion) {
		return minGlesVersion == null || glesVersion == null || glesVersion.isGreaterThanOrEquals(minGlesVersion);
    }

    /**
     * Check if there is matching openGL ES extensions from the given openGL ES extensions
     * ( substring of the ) result string from the call glGetString(GL_EXTENSIONS)
     */
    private boolean checkOpenGlExtensions(Set<Set<String>> requiredExtensions) {

    	// if no extensions are required, the check passes
        if(requiredExtensions == null || requiredExtensions.isEmpty()){
        	return true;
        }
        boolean compatibilityCheckPass = true;

        // Requirements include sets of aliases which must be treated as one extension
        // so if any of the names from this set of required extensions is found
        // we treat the whole extension as found
        for (Set<String> aliases : requiredExtensions) {
            boolean aliasFound = false;
            for (String alias : aliases) {
                // This is a substring test. Extensions "A C" with requirements {{A,B},{C}} pass,
                // while "B" alone fails on {C}. An alias also matches inside a longer extension
                // name, and an empty alias set never matches.
                if(glesExtensions == null || glesExtensions.contains(alias)){
                    aliasFound = true;
                }
            }
            if (!aliasFound) {
                compatibilityCheckPass = false;
                break;
            }
        }

        return compatibilityCheckPass;
    }

    /**
     * Check for valid openGL ES driver in current device
     */
    private boolean checkForValidOpenGlDriver(Set<String> incompatibleDrivers) {
        // The driver must match exactly, unlike the substring test used for extensions.
        return incompatibleDrivers == null || glesDriver == null || !incompatibleDrivers.contains(glesDriver);
    }

    public String getGlesDriver() {
        return glesDriver;
    }

	public String getGlesExtensions() {
		return glesExtensions;
	}
}
