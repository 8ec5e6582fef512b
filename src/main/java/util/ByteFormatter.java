/*
 * Formats byte counts in binary units with one decimal place.
 */
package util;

import java.util.Locale;

public final class ByteFormatter {
	/** 1023 gives "1023 B", 1536 gives "1.5 KB". */
	public static String format(final long bytes) {
		if (bytes < 1024) return bytes + " B";
		// The highest set bit divided by ten picks the unit: 5 << 20 has bit 22 set, so unit 2
		// gives "M".
		final int unit = (63 - Long.numberOfLeadingZeros(bytes)) / 10;
		return String.format(Locale.ENGLISH, "%.1f %sB", bytes / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
	}
}
