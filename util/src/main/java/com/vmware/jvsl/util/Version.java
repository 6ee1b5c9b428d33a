/*
 * Holds a two-part major.minor version, with parsing from and formatting to that dotted text,
 * value equality on both parts, and an ordering that compares major first and uses minor only to
 * break a tie. The string constructor and parseVersion both go through parseVersionAsIntArray. The
 * protected no-argument constructor leaves subclasses at 0.0 until they assign the fields.
 */
package com.vmware.jvsl.util;

/**
 * Simple class for representing a versioned entity.
 */
public class Version {

    protected int major;
    protected int minor;

    protected Version() {
    }

    public Version(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public Version(String versionName) {
        Version v = parseVersion(versionName);
        major = v.major;
        minor = v.minor;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    /**
     * Parse a string representation of a version.
     *
     * @param versionName
     *            The string representation of the version.
     * @return The parsed Version.
     * @throws IllegalArgumentException if the version is not in "major.minor" form.
     */
    public static Version parseVersion(String versionName) {
        int[] v = parseVersionAsIntArray(versionName);
        return new Version(v[0], v[1]);
    }

    protected static int[] parseVersionAsIntArray(String versionName) {
        // split drops trailing empty strings, so "1." yields one part and is rejected like "1" or
        // "1.2.3"; "a.1" or ".1" pass the count check, but Integer.parseInt throws
        // NumberFormatException, itself an IllegalArgumentException.
        String split[] = versionName.split("\\.");

        if (split.length != 2) {
            throw new IllegalArgumentException("Invalid version format '" + versionName + "'");
        }

        int[] v = new int[2];
        v[0] = Integer.parseInt(split[0]);
        v[1] = Integer.parseInt(split[1]);

        return v;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(major);
        sb.append(".");
        sb.append(minor);
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (o == null) {
            return false;
        }

        // Using instanceof lets a subclass instance equal a plain Version with the same numbers.
        if (o instanceof Version) {
            Version otherVersion = (Version) o;
            if (this.major == otherVersion.major
                    && this.minor == otherVersion.minor) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Equal versions give equal hashes; for 1.2 this is 1 + 3 * 2 = 7, which 7.0 also gives,
        // and such collisions are allowed.
        return this.major + 3 * this.minor;
    }

    /**
     * Compare this version to another version.
     *
     * @param o The version to compare to.
     *
     * @return -1 if the other version is newer than this one;<br>
     *          0 if versions equal;<br>
     *          1 if the other version is older than this one.
     */
    public int compareTo(Version o) {
        int result;
        // Major decides unless tied: 2.0 against 1.9 returns 1, and 1.3 against 1.10 compares 3
        // with 10 and returns -1.
        if (this.major == o.major) { // same major
            if (this.minor == o.minor) {
                return 0;
            } else {
                result = this.minor < o.minor ? -1 : 1;
            }
        } else {
            result = this.major < o.major ? -1 : 1;
        }

        return result;
    }
}
