/*
 * Names the workload kinds. GT1, GT2 and PT count as required when they are part of a test, while
 * UNKNOWN and DEMO do not.
 */
package com.nornetec.booga.model;

import com.google.common.collect.ImmutableSet;

public enum WorkloadType {
    UNKNOWN,
	DEMO,
    GT1,
    GT2,
	PT;
    
    public boolean isRequiredIfPartOfTest() { 
        return REQUIRED_TYPES.contains(this);  
    }
    
    private static final ImmutableSet<WorkloadType> REQUIRED_TYPES = ImmutableSet.of(GT1, GT2, PT); 
}
