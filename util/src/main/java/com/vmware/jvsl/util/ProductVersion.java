/*
 * A three-part major.minor.revision version. It adds the revision to Version's two parts; toString
 * gives "major.minor.revision" and compareTo orders by major, then minor, then revision.
 */
package com.vmware.jvsl.util;

public class ProductVersion extends Version {

    protected int revision;

    public ProductVersion(int major, int minor, int revision) {
        super(major, minor);
        this.revision = revision;
    }

    @Override
    public String toString() {
        return super.toString() + "." + revision;
    }

    public int compareTo(ProductVersion o) {
        int result = super.compareTo(o);
        if (result == 0 && this.revision != o.revision) {
            result = this.revision < o.revision ? -1 : 1;
        }
        return result;
    }
}
