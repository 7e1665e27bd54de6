package com.mivotro.vbroker.orb;

/**
 * Stream settings fixed when the class loads. RTSC (the sender's run-time CodeBase) is on
 * unless the system property vbroker.orb.enableRTSC is false: values whose class hash differs
 * from the local one are then read with the sender's metadata, or refused without it.
 */
public final class ImmutableStreamConfigImpl {

	private static final boolean _rtsc = Boolean.valueOf(
			System.getProperty("vbroker.orb.enableRTSC", "true")).booleanValue();

	public static boolean isRTSCEnabled() {
		return _rtsc;
	}
}
