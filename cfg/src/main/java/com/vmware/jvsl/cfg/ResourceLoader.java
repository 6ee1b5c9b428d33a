/*
 * Builds the localized message resources of an extension from the message files under one locale
 * directory. The constructor checks that the directory exists, then loadResources treats each
 * immediate subdirectory as a locale and picks out only the six file names in files. Each chosen
 * file goes through readData, which parses every data line with parseLine and rewrites it with
 * convertToExtensionLocaleFormat. Keys gain the extension key and {name} placeholders become
 * [data.name]. A file with no data lines yields no record, and a read or parse failure anywhere
 * aborts the whole load as a ConfigException carrying the file's absolute path.
 */
package com.vmware.jvsl.cfg;

import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.KeyValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Loads extension resources and translates them to Extension.ResourceInfo objects
public class ResourceLoader {
   // Name of vmsg file with alarm messages
   public static final String ALARM_VMSG = "alarm.vmsg";

   // Name of vmsg file with auth messages
   public static final String AUTH_VMSG = "auth.vmsg";

   // Name of vmsg file with event messages
   public static final String EVENT_VMSG = "event.vmsg";

   // Name of vmsg file with extension messages
   public static final String EXTENSION_VMSG = "extension.vmsg";

   // Name of vmsg file with fault messages
   public static final String FAULT_VMSG = "fault.vmsg";

   // Name of vmsg file with task messages
   public static final String TASK_VMSG = "task.vmsg";

   // Constant in vmsg files used in auth.vmsg
   public static final String HMS_EXTENSION_KEY = "@@HMS_EXTENSION_KEY@@";

   // Messages files which need to be processed.
   public static final List<String> files =
         Arrays.asList(ALARM_VMSG, AUTH_VMSG, EVENT_VMSG,
                       EXTENSION_VMSG, FAULT_VMSG, TASK_VMSG);

   // The directory which keep the vmsg files
   private final String localeDir;

   // The extension key in format com.vmware.hbr.vr
   public final String extensionKey;

   // Create an instance of ResourceLoader
   // @param localeDir locale directory
   // @param extensionKey extension key in format com.vmware.this.vr
   public ResourceLoader(String localeDir, String extensionKey) throws ConfigException {
      this.localeDir = localeDir;
      File file = new File(this.localeDir);
      // Only that it is a directory is checked, and only once, at construction; the directory is
      // listed again on every loadResources call.
      if (!file.isDirectory()) {
         throw new ConfigException(
               8,
               "The specified extention locale directory is not found " + this.localeDir);
      }
      this.extensionKey = extensionKey;
   }

   // Go through the specified locale dir and gather data from vmsg files
   // @return list ResourceInfo objects
   public Extension.ResourceInfo[] loadResources() throws ConfigException {
      System.out.println("Loading resources from " + localeDir);
      ArrayList<Extension.ResourceInfo> resourceInfoList = new ArrayList<Extension.ResourceInfo>();
      File resourceDir = new File(localeDir);
      // Get all files in the l10n dir; files are locale names like "en"
      File[] localeDirs = resourceDir.listFiles();
      if (localeDirs == null) {
         throw new ConfigException(8, "Unable to list the extension locale directory " + localeDir);
      }

      // The subdirectory name becomes the locale, for example en, and loose files at this level
      // are ignored; listFiles gives no order guarantee, so the records come out in file-system
      // order.
      for (File currentDir : localeDirs) {
         // Make sure we have a lanugage name
         if (currentDir.isDirectory()) {
            // Go through vmsg files in l10n/locale_name dir
            File[] resourceFiles = currentDir.listFiles();
            for (File resourceFile : resourceFiles) {
               // The name must match exactly and case-sensitively, so Alarm.vmsg or alarm.vmsg.bak
               // is skipped.
               if (resourceFile.isFile() && files.contains(resourceFile.getName())) {
                  System.out.println("Processing resource file "
                                     + resourceFile.getAbsolutePath());
                  Extension.ResourceInfo resInfo = new Extension.ResourceInfo();
                  resInfo.setLocale(currentDir.getName());
                  // The module is the name before the first dot, so alarm.vmsg gives alarm.
                  resInfo.setModule(removeFileNameExtension(resourceFile.getName()));
                  // The first malformed line in any file throws here, so no partial result is
                  // returned.
                  KeyValue[] keyValueArray = readData(resourceFile);
                  // A file that holds only comments or blank lines gives an empty array and is
                  // dropped, so every returned record carries data.
                  if (keyValueArray.length != 0) {
                     resInfo.setData(keyValueArray);
                     resourceInfoList.add(resInfo);
                  }
               }
            }
         }
      }
      // When nothing matches, the result is an empty array, never null.
      return resourceInfoList.toArray(new Extension.ResourceInfo[0]);
   }

   private KeyValue[] readData(File resourceFile) throws ConfigException {
      ArrayList<KeyValue> pairList = new ArrayList<KeyValue>();
      // FileReader decodes with the platform default charset.
      try (BufferedReader reader = new BufferedReader(new FileReader(resourceFile));) {
         String line = null;
         while ((line = reader.readLine()) != null) {
            // Only a truly empty line counts as blank, so a line of spaces reaches parseLine and
            // fails for lack of '='; the signature test is a plain prefix test, so any key
            // starting with signature is skipped too.
            if (line.isEmpty()
                || line.startsWith("#")
                || line.startsWith("signature")) {
               // skip this line
               continue;
            }
            // Pairs keep file order, and each one is rewritten in place for this file's rules.
            KeyValue pair = parseLine(line);
            KeyValue extensionLocalePair = convertToExtensionLocaleFormat(pair,
                                                                          resourceFile.getName());
            pairList.add(extensionLocalePair);
         }
      } catch (IOException e) {
         // The message names the file but not the line; parse errors carry offset -1.
         throw new ConfigException(
               8,
               "Error while reading resource file:" + resourceFile.getAbsolutePath(), e);
      } catch (ParseException e) {
         throw new ConfigException(
               3,
               "Error while parsing resource file:" + resourceFile.getAbsolutePath(), e);
      }

      return pairList.toArray(new KeyValue[0]);
   }

   // parse line in key value format:
   // key = "value"
   private KeyValue parseLine(String line) throws ParseException {
      // The split is at the first '=', so a = "x=y" gives key a and value x=y.
      int separatorIndex = line.indexOf('=');
      if (-1 == separatorIndex) {
         throw new ParseException("Missing key/value separator.", -1);
      }
      String key = line.substring(0, separatorIndex).trim();
      if (key.isEmpty()) {
         throw new ParseException("Empty key", -1);
      }

      String value = line.substring(separatorIndex+1).trim();
      // check to have something that looks like quoted string
      // Java properties resource do not enforce quotes for values.
      if (!(value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))) {
         throw new ParseException("The value have to be enclosed in quotation marks", -1);
      }
      // remove quoted marks
      value = value.substring(1, value.length()-1);

      KeyValue pair = new KeyValue();
      pair.setKey(key);
      pair.setValue(value);

      return pair;
   }

   // Construct key/value pairs suitable to store in extension resources from
   // resource file line.
   // @param pair parsed key=value, see parseLine(...)
   // @param filename name of vmsg file where the line is coming from
   // @return converted KeyValue for extension, example:
   //    com.vmware.hbr.vr.alarm.replicationError =
   //        "VM [data.vm.name] failed to replicate to [data.vm.targetServerName]"
   private KeyValue convertToExtensionLocaleFormat(KeyValue pair, String filename) throws ParseException {
      String newKey = pair.getKey();
      final String KEY_SEPARATOR = ".";
      // An alarm key already starting with hbr. is kept; otherwise alarm.replicationError with key
      // com.vmware.hbr.vr becomes com.vmware.hbr.vr.alarm.replicationError.
      if (filename.equals(ALARM_VMSG)) {
         if (!newKey.startsWith("hbr.")) {
            newKey = extensionKey + KEY_SEPARATOR + newKey;
            pair.setKey(newKey);
         }
      } else if (filename.equals(AUTH_VMSG)) {
         // Auth keys get no prefix; the marker is swapped for the extension key wherever it
         // appears, through replaceAll, so the extension key acts as a regex replacement string.
         newKey = newKey.replaceAll(HMS_EXTENSION_KEY, extensionKey);
         pair.setKey(newKey);
      } else if (filename.equals(EVENT_VMSG) ||
                 filename.equals(EXTENSION_VMSG) ||
                 filename.equals(FAULT_VMSG) ||
                 filename.equals(TASK_VMSG)) {
         // These four files are always prefixed; any other name keeps its key, but loadResources
         // never passes one.
         newKey = extensionKey + KEY_SEPARATOR + newKey;
         pair.setKey(newKey);
      }

      // This runs for every file and every brace with no pairing check, so VM {vm.name} becomes VM
      // [data.vm.name].
      String newValue = pair.getValue().replace("{", "[data.");
      newValue = newValue.replace("}", "]");
      pair.setValue(newValue);
      // The same pair object is changed and returned.
      return pair;
   }

   // Remove the file extension from fileName.
   private String removeFileNameExtension(String fileName) {
      // Taking the first dot means a.b.vmsg gives a.
      int dotIndex = fileName.indexOf('.');
      if (dotIndex == -1) {
         return fileName;
      }
      return fileName.substring(0, dotIndex);
   }
}
