/*
 * Pairs a KnownProblem with a header translation key and a message translation key. One shared
 * instance is predefined per issue kind. With no equals override, comparison is by reference, so
 * callers can test against the constants that CompatibilityChecker returns. Only the two keys
 * reach JSON.
 */
package com.nornetec.booga.productstate;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * POJO for KnownProblems
 */
public class CompatibilityIssue {
    public final static CompatibilityIssue COMPATIBILITY_ISSUE_OPENGL_VERSION =
	    new CompatibilityIssue(KnownProblem.OPENGL_ES_DRIVER_NOT_COMPATIBLE
                                 , "notAvailableWarning"
                                 , "notAvailableWarningExplanation");

    public final static CompatibilityIssue COMPATIBILITY_ISSUE_OPENGL_EXTENSIONS =
            new CompatibilityIssue(KnownProblem.OPENGL_ES_DRIVER_EXTENSIONS_NOT_COMPATIBLE
                                 , "incompatibleDriverES3Extension"
                                 , "incompatibleDriverES3ExtensionExplanation");

    public final static CompatibilityIssue COMPATIBILITY_ISSUE_OPENGL_DRIVER =
            new CompatibilityIssue(KnownProblem.OPENGL_ES_DRIVER_NOT_WORKING
                                 , "incompatibleDriverES3Driver"
                                 , "incompatibleDriverES3DriverExplanation");

    public final static CompatibilityIssue COMPATIBILITY_ISSUE_SDK_VERSION =
            new CompatibilityIssue(KnownProblem.SDK_VERSION_NOT_SUPPORTED
                                 , "incompatibleSDKVersion"
                                 , "incompatibleSDKVersionExplanation");

    /**
     * checkCompatibility never returns this or PERFORMANCE_ISSUE_VULKAN, so any use of them is set
     * elsewhere.
     */
    public final static CompatibilityIssue COMPATIBILITY_ISSUE_VULKAN =
            new CompatibilityIssue(KnownProblem.VULKAN_SUPPORT_MISSING
            		             , "incompatibleVulkanHeader"
            		             , "incompatibleVulkanExplanation");

    /**
     * Unlike the other constants, this one uses the "compatible…" translation keys.
     */
    public final static CompatibilityIssue PERFORMANCE_ISSUE_VULKAN =
            new CompatibilityIssue(KnownProblem.EARLY_DRIVER_VERSION
                                 , "compatibleVulkanHeader"
                                 , "compatibleVulkanExplanation");


    /**
     * These fields are set only by the constructor and have no setters, so the shared constants
     * keep their values.
     */
    private KnownProblem type;
    private String messageDesc;
    private String headerDesc;

    /**
     * Create CompatibilityIssue object with predefined settings. Never instantiate directly -> use only predefined compatibility issue types.
     * @param type of problem
     * @param headerDesc Translation key for header
     * @param messageDesc Translation key for message
     */
    public CompatibilityIssue(KnownProblem type, String headerDesc, String messageDesc) {
        // The argument order is header key, then message key. Passing them swapped would swap the
        // header and body text.
        this.type = type;
        this.messageDesc = messageDesc;
        this.headerDesc = headerDesc;
    }

    /**
     * The type is kept out of the JSON, so a serialized issue carries only its header and message
     * keys.
     */
    @JsonIgnore
    public KnownProblem getType() {
        return type;
    }

    public String getMessageDesc() {
        return messageDesc;
    }

    public String getHeaderDesc() {
        return headerDesc;
    }

}
