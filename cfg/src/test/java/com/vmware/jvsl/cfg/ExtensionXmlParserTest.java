/*
 * Parses the sample descriptor with the JDK's DOM parser and checks the key, server URL,
 * privilege, role, solution tab and client counts that ExtensionXmlParser produces. It also checks
 * that a minimal solution without a health info URL is rejected.
 */
package com.vmware.jvsl.cfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

public class ExtensionXmlParserTest {

   @Test
   public void parsesTheSampleDescriptor() throws Exception {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("sample/extension.xml"));

      ExtensionXmlParser.ExtensionData data = ExtensionXmlParser.parse(doc);

      assertEquals("com.example.hms", data.getKey());
      assertEquals("https://localhost:8444/hms", data.getServerInfo()[0].getUrl());
      assertEquals(2, data.getPrivilegeInfo().length);
      assertEquals("HmsRemoteUser", data.getRoleInfo()[1].getName());
      assertEquals(1, data.getSolutionData().getTabInfo().length);
      // The sample declares no client entries, so an empty array is returned rather than null.
      assertEquals(0, data.getClientInfo().length);
   }

   @Test
   public void refusesASolutionWithoutHealthInfoUrl() throws Exception {
      // Has an icon URL but no health info URL, which the parser rejects with a RuntimeException.
      String xml = "<extension><key>k</key><solution><iconUrl>https://h/i.png</iconUrl></solution></extension>";
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

      assertThrows(RuntimeException.class, () -> ExtensionXmlParser.parse(doc));
   }
}
