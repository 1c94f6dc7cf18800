// Stand-in for the host framework's UUID helper, written from the plug-in's calls.
package org.corebounce.util;

import java.util.UUID;

public final class UUIDGen {
	/** The UUID of no object. */
	public static final UUID INVALID_UUID = new UUID(0L, 0L);

	private UUIDGen() {}

	public static UUID newUUID() {
		return UUID.randomUUID();
	}

	/** A UUID stored as 8 chars of 16 bits each, most significant first; missing chars count as 0. */
	public static UUID createUUIDfromChars(String chars) {
		long msb = 0, lsb = 0;
		for (int i = 0; i < 8; i++) {
			long c = i < chars.length() ? chars.charAt(i) & 0xFFFF : 0;
			if (i < 4)
				msb = (msb << 16) | c;
			else
				lsb = (lsb << 16) | c;
		}
		return new UUID(msb, lsb);
	}
}
