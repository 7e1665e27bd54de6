package com.mivotro.vbroker.ds;

/**
 * Told by a DSUser when an implementation matching its trigger name registers with the agent, or
 * leaves it.
 */
public interface DSTriggerHandler {
  void trigger(DSProvider provider);

  void lostProvider(DSProvider provider);
}
