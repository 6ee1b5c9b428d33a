/*
 * Tests a credential store keyed by name. Storing twice under one key replaces the entry, and
 * after removal every lookup returns null. A null key, password or credentials object is refused
 * with IllegalArgumentException.
 */
package com.vmware.jvsl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class CredentialStoreTest {
   /**
    * JUnit creates a new instance for each test method, so every test starts with an empty store.
    */
   private final CredentialStore store = new CredentialStore();

   @Test
   public void storesReplacesAndRemoves() {
      store.storeCredentials("vc", "u1", "p1");
      store.storeCredentials("vc", new Credentials("u2", "p2"));

      assertTrue(store.credentialsExist("vc"));
      assertEquals("u2", store.retrieveUsername("vc"));
      assertEquals("p2", store.retrievePassword("vc"));
      store.removeCredentials("vc");
      assertFalse(store.credentialsExist("vc"));
      assertNull(store.retrieveCredentials("vc"));
      assertNull(store.retrieveUsername("vc"));
   }

   @Test
   public void nullArgumentsAreRefused() {
      assertThrows(IllegalArgumentException.class, () -> store.storeCredentials(null, "u", "p"));
      assertThrows(IllegalArgumentException.class, () -> store.storeCredentials("k", "u", null));
      assertThrows(IllegalArgumentException.class, () -> store.storeCredentials("k", null));
      assertThrows(IllegalArgumentException.class, () -> store.retrieveCredentials(null));
      assertThrows(IllegalArgumentException.class, () -> store.credentialsExist(null));
      assertThrows(IllegalArgumentException.class, () -> store.removeCredentials(null));
      // The refused calls store nothing, so key k still does not exist.
      assertFalse(store.credentialsExist("k"));
   }
}
