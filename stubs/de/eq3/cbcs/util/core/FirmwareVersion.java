package de.eq3.cbcs.util.core;

/**
 * Replacement for the maker's firmware version type, which is not to be had: a "major.minor.patch"
 * version, ordered by major, then minor, then patch.
 */
public class FirmwareVersion implements Comparable<FirmwareVersion> {

	private final int major;
	private final int minor;
	private final int patch;

	public FirmwareVersion(final String version) {
		final String[] parts = version.split("\\.");
		this.major = Integer.parseInt(parts[0]);
		this.minor = Integer.parseInt(parts[1]);
		this.patch = Integer.parseInt(parts[2]);
	}

	public String getVersionAsMajorMinorPatch() {
		return major + "." + minor + "." + patch;
	}

	@Override
	public int compareTo(final FirmwareVersion other) {
		if (major != other.major) {
			return Integer.compare(major, other.major);
		}
		if (minor != other.minor) {
			return Integer.compare(minor, other.minor);
		}
		return Integer.compare(patch, other.patch);
	}
}
