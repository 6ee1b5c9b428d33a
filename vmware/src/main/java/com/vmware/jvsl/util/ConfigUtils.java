/*
 * Reads a flat XML file into Properties, taking each direct child element of the root as a name
 * and its text content as the value. The three-argument form applies an optional allow-list and
 * then a deny-list of element names. The one-argument form loads every element and turns checked
 * parse errors into unchecked ones.
 */
package com.vmware.jvsl.util;

import java.io.IOException;
import java.util.Properties;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * XML Configuration loading utility.
 *
 */
public class ConfigUtils {

   /**
    * Load properties from xml file.
    *
    * @param xmlFilePath
    *           - Path to xml file to load.
    */
   public static Properties loadPropsFromXml(String xmlFilePath, String[] propertyNames,
         String[] excludedPropertyNames) throws ParserConfigurationException, SAXException,
         IOException {

      // set some XML parser security-related features
      DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
      // External entities and external DTD loading are turned off, and secure processing on,
      // before the builder is created; setFeature throws ParserConfigurationException if the
      // parser does not support one of these features.
      docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      docBuilderFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);

      DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
      // parse(String) treats its argument as a URI.
      Document document = docBuilder.parse(xmlFilePath);

      Node rootNode = document.getDocumentElement();
      // Only direct children of the root are visited; deeper elements contribute only through
      // their parent's text content.
      NodeList configSettingsNodes = rootNode.getChildNodes();
      Properties props = new Properties();

      for (int i = 0; i < configSettingsNodes.getLength(); i++) {

         Node node = configSettingsNodes.item(i);
         // Text, comment and other non-element nodes between settings are skipped.
         if (node.getNodeType() == Node.ELEMENT_NODE) {
            String settingName = node.getNodeName();
            boolean includeProperty = false;

            // A null allow-list admits every element, while an empty array admits none.
            if (propertyNames != null) {
               for (String propertyName : propertyNames) {
                  if (propertyName.equals(settingName)) {
                     includeProperty = true;
                     break;
                  }
               }
            } else {
               includeProperty = true;
            }

            // Exclusion wins over inclusion: with propertyNames {a, b} and excluded {b}, the
            // children <a>1</a><b>2</b><c>3</c> give only a=1.
            if (includeProperty && excludedPropertyNames != null) {
               for (String excludedPropertyName : excludedPropertyNames) {
                  if (excludedPropertyName.equals(settingName)) {
                     includeProperty = false;
                     break;
                  }
               }
            }

            if (includeProperty) {
               // getTextContent joins all descendant text, surrounding whitespace included; a
               // repeated element name overwrites the earlier value.
               String settingValue = node.getTextContent();
               props.setProperty(settingName, settingValue);
            }

         }
      }

      return props;
   }

   public static Properties loadPropsFromXml(String xmlFilePath)
   {
      try
      {
         return loadPropsFromXml(xmlFilePath, null, null);
      }
      catch (Exception e)
      {
         // Runtime exceptions pass through unchanged; checked ones are wrapped with the original
         // exception as the cause.
         if (e instanceof RuntimeException)
         {
            throw (RuntimeException) e;
         }
         else
         {
            throw new RuntimeException(e);
         }
      }
   }
}
