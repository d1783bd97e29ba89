/*
 * Finds workload set types by their display name instead of their enum constant name.
 */
package com.nornetec.arielle.util;

import com.nornetec.arielle.model.types.WorkloadSetType;
import com.nornetec.arielle.model.types.WorkloadSetTypeEnum;

public final class WorkloadSetTypeUtil {

  private WorkloadSetTypeUtil() {
  }

  /**
   * The set type of the name, e.g. IceStormGt1P, or WorkloadSetTypeEnum.UNKNOWN.
   */
  public static WorkloadSetType getByName(String name) {
    // Linear scan comparing getName(), not name(); the first match wins, and an unknown name gives
    // UNKNOWN instead of an exception.
    for (WorkloadSetTypeEnum type : WorkloadSetTypeEnum.values()) {
      if (type.getName().equals(name)) {
        return type;
      }
    }
    return WorkloadSetTypeEnum.UNKNOWN;
  }
}
