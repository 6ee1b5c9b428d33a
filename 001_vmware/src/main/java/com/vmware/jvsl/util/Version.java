/*
 * Holds a two-part major.minor version that is parsed from and printed as "X.Y". Two versions are
 * equal when both parts match, and they are ordered by major first, then by minor.
 */
package com.vmware.jvsl.util;

public class Version {

   protected int major;

   protected int minor;

   protected Version() {
   }

   public Version(int major, int minor) {
      this.major = major;
      this.minor = minor;
   }

   public Version(String version) {
      Version v = parseVersion(version);
      this.major = v.major;
      this.minor = v.minor;
   }

   public int getMajor() {
      return major;
   }

   public int getMinor() {
      return minor;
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

      if (o instanceof Version) {
         Version otherVersion = (Version) o;
         if (major == otherVersion.major && minor == otherVersion.minor) {
            return true;
         }
         return false;
      }

      return false;
   }

   @Override
   public int hashCode() {
      // Equal versions always hash alike because equals checks the same two fields; 1.2 hashes to
      // 1 + 3*2 = 7.
      return this.major + (3 * this.minor);
   }

   protected int compareTo(Version o) {
      if (major == o.major) {
         if (minor == o.minor) {
            return 0;
         }
         return minor < o.minor ? -1 : 1;
      } else {
         return major < o.major ? -1 : 1;
      }
   }

   public static Version parseVersion(String version) {
      int[] v = parseVersionAsIntArray(version);
      return new Version(v[0], v[1]);
   }

   protected static int[] parseVersionAsIntArray(String version) {
      // split takes a regex, so the dot is escaped. "1.2.3" gives three parts, and "1." gives one
      // part once trailing empty strings are dropped, so both throw. A non-numeric part makes
      // parseInt throw NumberFormatException.
      String[] split = version.split("\\.");
      if (split.length != 2) {
         throw new IllegalArgumentException("Invalid version format '" + version + "'");
      }

      int v[] = new int[2];
      v[0] = Integer.parseInt(split[0]);
      v[1] = Integer.parseInt(split[1]);
      return v;
   }

}
