/*
 * Holds the three values that locate a file through the datastore HTTP API: the file path, the
 * datacenter inventory path and the datastore name. PathHelper.formatDatastorePathForHttpApi
 * creates it. The values are set once in the constructor and afterwards can only be read.
 */
package com.vmware.jvsl.util;

/**
 * Class for storing information specifying a file on a datastore.
 */
public class DatastoreFile {
    private String filePath;
    private String datacenterPath;
    private String datastoreName;

    /**
     * Stores the arguments as given, with no null or format checks.
     */
    public DatastoreFile(String filePath, String datacenterPath, String datastoreName) {
        this.filePath = filePath;
        this.datacenterPath = datacenterPath;
        this.datastoreName = datastoreName;
    }

    /**
     * Returns the file path on the datastore.
     */
    public String getFilePath() { return filePath; }

    /**
     * Returns datacenter path.
     * <br/>Example: myFolder1/myFolder2/Datacenter
     */
    public String getDatacenterPath() { return datacenterPath; }

    /**
     * Returns datastore name.
     * <br/>Example: datastore1 (for a given full path of form [datastore1] myFolder/myFile.vmdk
     */
    public String getDatastoreName() { return datastoreName; }

    @Override
    public String toString() {
        // Builds one line per field, for example "com.vmware.jvsl.util.DatastoreFile:\nfilePath =
        // /vm/a.vmdk,\ndatacenterPath = F1/DC,\ndatastoreName = ds1". A null field prints as
        // "null".
        StringBuilder objString = new StringBuilder();
        objString.append(DatastoreFile.class.getCanonicalName());
        objString.append(":\n");

        objString.append("filePath = ");
        objString.append(filePath);
        objString.append(",\n");

        objString.append("datacenterPath = ");
        objString.append(datacenterPath);
        objString.append(",\n");

        objString.append("datastoreName = ");
        objString.append(datastoreName);

        return objString.toString();
    }
}
