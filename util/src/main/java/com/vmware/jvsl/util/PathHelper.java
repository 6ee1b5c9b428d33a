/*
 * Builds and parses datastore paths of the form "[name]path" and splits plain paths at their last
 * slash. It also checks path and file name lengths against fixed limits. The formatDatastorePath
 * overloads chain from a moid string to a MoRef, then to a Datastore stub, then to its name, and
 * all of them end in the string overload. formatDatastorePathForHttpApi walks from the datastore's
 * datacenter up to the inventory root to build a DatastoreFile.
 */
package com.vmware.jvsl.util;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.vmomi.client.Client;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.util.StringUtils;

/**
 * Helper class for working with paths
 */
public class PathHelper {
    /**
     * Format datastore path (path is a vmfs path - starting from '/')
     * @param datastoreName - datastore name like: storage1/mystorage
     * @param path - vmfs path like: /dir1/dir2/file1.vmdk
     * @param fileName - vmdk file name, may be null or empty
     * @return formatted path like: "[datastore_name] /data.vmdk"
     */
    public static String formatDatastorePath(String datastoreName, String path, String fileName) {
        if ((datastoreName == null) || (path == null)) {
            throw new IllegalArgumentException();
        }

        // No space is inserted after ']'. For example, ("ds1", "/vm", "a.vmdk") first gives
        // "[ds1]/vm".
        String result = "[" + datastoreName + "]" + path;

        // A null or empty fileName returns just the bracketed name plus path.
        if ((fileName != null) && (fileName.length() != 0)) {
            // Adds a slash only when none ends the result. The example above becomes
            // "[ds1]/vm/a.vmdk", and path "/vm/" also gives "[ds1]/vm/a.vmdk".
            if (!result.endsWith("/")) {
                result = result + "/";
            }

            result = result + fileName;
        }

        return result;
    }

    /**
     * Format Datastore path (path is a vmfs path - starting from '/')
     * @param datastore - managed object of Datastore type
     * @param path - vmfs path like: /dir1/dir2/file1.vmdk
     * @param fileName - vmdk file name, may be null or empty
     * @return formatted path like: "[datastore_name] /data.vmdk"
     */
    public static String formatDatastorePath(Datastore datastore, String path, String fileName) {
        // Checks for null again so that a null datastore fails with IllegalArgumentException
        // before getName is called.
        if ((datastore == null) || (path == null)) {
            throw new IllegalArgumentException();
        }

        // The name is read from the datastore through the stub.
        String datastoreName = datastore.getName();
        return formatDatastorePath(datastoreName, path, fileName);
    }

    /**
     * Format Datastore path (path is a vmfs path - starting from '/')
     * @param vcClient - pre-connected VMODL2 client
     * @param datastoreRef - reference to a datastore's moref
     * @param path - vmfs path like: /dir1/dir2/file1.vmdk
     * @param fileName - vmdk file name, may be null or empty
     * @return formatted path like: "[datastore_name] /data.vmdk"
     */
    public static String formatDatastorePath(Client vcClient, ManagedObjectReference datastoreRef,
                                             String path, String fileName) {
        Datastore datastore = vcClient.createStub(Datastore.class, datastoreRef);
        return formatDatastorePath(datastore, path, fileName);
    }

    /**
     * Format Datastore path (path is a vmfs path - starting from '/')
     * @param vcClient - pre-connected VMODL2 client
     * @param datastoreMoid - reference to a datastore's moref
     * @param path - vmfs path like: /dir1/dir2/file1.vmdk
     * @param fileName - vmdk file name, may be null or empty
     * @return formatted path like: "[datastore_name] /data.vmdk"
     */
    public static String formatDatastorePath(Client vcClient, String datastoreMoid,
                                             String path, String fileName) throws Exception {
        // Builds a Datastore-typed reference from the bare moid and then defers to the MoRef
        // overload.
        ManagedObjectReference datastoreRef = new MoRef(Datastore.class, datastoreMoid);
        return formatDatastorePath(vcClient, datastoreRef, path, fileName);
    }

    /**
     * Format components for a Datastore path, for use on the HTTP API to datastores.
     * @param vcClient - pre-connected VMODL2 client
     * @param datastoreRef - reference to a datastore's moref
     * @param datacenterRef - reference to the datacenter's moref, which contains the required datastore
     * @param path - vmfs path like: /dir1/dir2
     * @param fileName - non-null vmdk file name
     * @return the path components for use on the HTTP API to the datastore.
     */
    public static DatastoreFile formatDatastorePathForHttpApi(Client vcClient, ManagedObjectReference datastoreRef,
                ManagedObjectReference datacenterRef, String path, String fileName) {
        // Always joins with a single slash: "/vm" and "a.vmdk" give "/vm/a.vmdk". No separator is
        // added before the path.
        String filePath = path+"/"+fileName;
        Datastore datastore = vcClient.createStub(Datastore.class, datastoreRef);
        //Get the path to the required datacenter.
        ManagedObjectReference moRef = ManagedEntityHelper.getDatacenter(vcClient, datastoreRef);
        // Names are gathered from the datacenter upward. The list therefore starts with the
        // datacenter.
        List<String> datacenterPathComponents = new ArrayList<String>();
        // For the chain DC, F2, F1, root, the list becomes [DC, F2, F1], because the root has no
        // parent and is skipped. After reversing, it reads "F1/F2/DC". When no datacenter is
        // found, the loop does not run and the path is empty.
        while (moRef != null) {
            ManagedEntity me = vcClient.createStub(ManagedEntity.class, moRef);
            String name = me.getName();
            //getDatacenter() returns a datacenter entity. Following the parent chain up leads to folders with
            //no parents, which represent the root folder inventory structure.
            moRef = me.getParent();
            //Don't add the root folder name to the path.
            if (moRef != null) {
                datacenterPathComponents.add(name);
            }
        }
        //The above loop appends to the array in reverse order. Fix that.
        Collections.reverse(datacenterPathComponents);
        //Create a string representing the datacenter path components, using the '/' character as delimiter.
        String datacenterPath = StringUtils.collectionToDelimitedString(datacenterPathComponents, "/");
        // The datastore name comes from its own stub and not from the datacenter walk.
        String datastoreName = datastore.getName();
        return new DatastoreFile(filePath, datacenterPath, datastoreName);
    }

    /**
     * @param filePath - full path
     * @return file name
     */
    public static String getFileName(String filePath) {
        // Null or empty input is rejected with IllegalArgumentException.
        if (filePath == null || filePath.length() == 0) {
            throw new IllegalArgumentException();
        }

        // Examples: "/a/b.vmdk" gives "b.vmdk", "/a/" gives "" because the slash is last, and
        // "b.vmdk" without a slash is returned unchanged.
        int lastSlashPos = filePath.lastIndexOf('/');
        String result = filePath;

        if (-1 != lastSlashPos) {
            if (lastSlashPos + 1 < result.length()) {
                result = result.substring(lastSlashPos + 1, result.length());
            } else {
                result = "";
            }
        }

        return result;
    }

    /**
     * @param filePath - full path
     * @return path
     */
    public static String getPath(String filePath) {
        if (filePath == null || filePath.length() == 0) {
            throw new IllegalArgumentException();
        }

        // Examples: "/a/b.vmdk" gives "/a", "/b" gives "/" because the slash is at position 0, and
        // "b" gives "".
        int lastSlashPos = filePath.lastIndexOf('/');

        if (lastSlashPos == -1) {
            return "";
        }

        if (lastSlashPos == 0) {
            return "/";
        }

        return filePath.substring(0, lastSlashPos);
    }

    /**
     * Class for storing information about the components of a datastore path.
     */
    public static class PathComponents {
        /**
         * A mutable holder filled in by splitDatastorePath. Fields stay null until set.
         */
        private String datastoreName;
        private String path;
        private String fileName;

        public void setDatastoreName(String datastoreName) {
            this.datastoreName = datastoreName;
        }

        public String getDatastoreName() {
            return this.datastoreName;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getPath() {
            return this.path;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getFileName() {
            return this.fileName;
        }

        @Override
        public boolean equals(Object obj) {
            // Two objects are equal when all three fields match under StringUtil.equalStrings. Any
            // object that is not a PathComponents, including null, is unequal.
            if (!(obj instanceof PathComponents)) {
                return false;
            }

            PathComponents other = (PathComponents)obj;
            if (!StringUtil.equalStrings(this.getDatastoreName(), other.getDatastoreName())) {
                return false;
            }

            if (!StringUtil.equalStrings(this.getPath(), other.getPath())) {
                return false;
            }

            if (!StringUtil.equalStrings(this.getFileName(), other.getFileName())) {
                return false;
            }

            return true;
        }
    }

    /**
     * Split datastore path to its 3 components.
     * @param strPath - The string representation of the datastore path.
     * such as "[storage1 (1)] dir/datafile.vmdk".
     * @return PathComponents object.
     * @throws ParseException  if strPath does not have a format like "[datastorename] path".
     */
    public static PathComponents splitDatastorePath(String strPath) throws ParseException {
        // Uses the first '[' and the first ']'. Text before '[' is ignored, and a ']' inside a
        // datastore name would cut the name short.
        int dsStartPos = strPath.indexOf('[');
        if (-1 == dsStartPos) {
            throw new ParseException("Invalid datastore path format", -1);
        }

        int dsEndPos = strPath.indexOf(']');
        if (-1 == dsEndPos) {
            throw new ParseException("Invalid datastore path format", -1);
        }

        // The order of '[' and ']' should be correct
        if (dsStartPos > dsEndPos) {
            throw new ParseException("Invalid datastore path format", -1);
        }

        // Path after ']'
        String path = strPath.substring(dsEndPos+1).trim();
        // Verify that path is not empty
        if (path.isEmpty()) {
            throw new ParseException("Invalid datastore path format:path is not specified", -1);
        }

        PathComponents pathComponents = new PathComponents();
        // The datastore name is taken as is and is not trimmed, for example "storage1 (1)".
        pathComponents.setDatastoreName(strPath.substring(dsStartPos+1, dsEndPos));
        int lastSlashPos = path.lastIndexOf('/');
        if (-1 != lastSlashPos) {
            // Splits at the last slash: "dir/datafile.vmdk" gives the path "dir" and the file name
            // "datafile.vmdk". A trailing slash, as in "dir/", gives an empty file name.
            pathComponents.setPath(path.substring(0, lastSlashPos).trim());
            pathComponents.setFileName(path.substring(lastSlashPos+1).trim());
        } else {
            // Without a slash, the whole remainder becomes the file name and the path is empty.
            pathComponents.setPath("");
            pathComponents.setFileName(path);
        }

        return pathComponents;
    }

    /**
     * Limits used by the two validators below. A length equal to the limit passes.
     */
    public static final int MAX_ALLOWED_PATH_LEN = 1880;
    public static final int MAX_ALLOWED_FILENAME_LEN = 122;

    /**
     * Validate length of the given path.
     * The given path length should be at most MAX_ALLOWED_PATH_LEN.
     *
     * @param path - path to be checked. If null, assume it is valid and return.
     * @param propertyName - name of the path property
     */
    public static void validatePathLength(String path, String propertyName) {
        // A null path passes. An over-long path throws InvalidArgument, which names the property
        // and is not declared in a throws clause.
        if ((path != null) && (path.length() > MAX_ALLOWED_PATH_LEN)) {
            InvalidArgument fault = new InvalidArgument(propertyName);
            fault.setMessage("Path specified in " + propertyName + " is too long.");
            throw fault;
        }
    }

    /**
     * Validate length of the given file name.
     *
     * @param fileName - file name to be checked. If null, assume it is valid and return.
     * @param propertyName - name of the property which has the file name specified.
     */
    public static void validateFileNameLength(String fileName, String propertyName) {
        // Same rule as the path check, applied against the file-name limit.
        if ((fileName != null) && (fileName.length() > MAX_ALLOWED_FILENAME_LEN)) {
            InvalidArgument fault = new InvalidArgument(propertyName);
            fault.setMessage("Filename specified in " + propertyName + " is too long.");
            throw fault;
        }
    }

    /**
     * Replaces all backslashes in a path with forward slashes.
     */
    public static String backSlashToSlash(String path) {
        // The Java literal is the regex \\+, which matches a run of one or more backslashes. Each
        // run becomes a single slash, so "a\\\\b\\c" gives "a/b/c".
        return path.replaceAll("\\\\+", "/");
    }
}
