package com.nornetec.booga.util;

/**
 * Lets callers ask about Vulkan support without depending on how it is determined.
 */
public interface VulkanDataProvider
{
    boolean isVulkanCompatible();
}
