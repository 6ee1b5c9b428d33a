/*
 * Keeps username/password Credentials in memory under string keys. Both store methods reject null
 * arguments, so no key ever maps to null and a null lookup result always means the key is absent.
 * Each method makes a single call on a synchronized HashMap, so every call is atomic. A sequence
 * such as credentialsExist followed by retrieveCredentials can still see another thread's change
 * in between.
 */
package com.vmware.jvsl.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>A class which stores credentials for user use cases.
 * API calls to store credentials with a key which already exists
 * will result in the previous credentials under that key being removed
 * from the store and replaced by the new credentials.
 * API calls to remove/retrieve credentials with a key that does not
 * exist in the store will be treated as a NULL operation and will appear
 * to have succeeded however no modification will be made to the store,
 * nor will anything be removed/retrieved.</p>
 * <p>Because the implementation stores the credentials in a synchronized
 * map, then it is thread safe.</p>
 */
public class CredentialStore {
   /**
    * <p>Stores the credentials in the store with the specified key.</p>
    *
    * @param key The key the credentials are to be stored with
    * @param credentials The credentials to be stored with the given key
    *
    * @throws IllegalArgumentException If either the specified key or
    *                                  credentials are null
    */
   public void storeCredentials(String key, Credentials credentials) {
      // The null check runs before the put, so a rejected call leaves the store unchanged; an
      // existing entry under the key is replaced.
      if ((key == null) || (credentials == null)) {
         throw new IllegalArgumentException();
      }
      credentialsMap.put(key, credentials);
   }

   /**
    * <p>Stores the credentials in the store with the specified key.</p>
    *
    * @param key The key the credentials are to be stored with
    * @param username The username to be stored
    * @param password The password to be stored
    *
    * @throws IllegalArgumentException If either the specified key, 
    *                                  username, or password is null
    */
   public void storeCredentials(String key, String username, String password) {
      if ((key == null) || (username == null) || (password == null)){
         throw new IllegalArgumentException();
      }
      // Wraps the strings in a new Credentials object; a later store under the same key replaces
      // it.
      credentialsMap.put(key, new Credentials(username, password));
   }

   /**
    * <p>Retrieves the credentials associated with the specified
    * key from the credential store.</p>
    *
    * @param key The key of the credentials to retrieve
    *
    * @return The retrieved credentials
    *
    * @throws IllegalArgumentException If the specified key is null
    */
   public Credentials retrieveCredentials(String key) {
      if (key == null) {
         throw new IllegalArgumentException();
      }
      // Returns null for an unknown key.
      return credentialsMap.get(key);
   }

   /**
    * <p>Retrieves the username of the credentials associated with the
    * specified key from the credential store.</p>
    *
    * @param key The key of the credentials to retrieved the username
    *            from
    *
    * @return The retrieved username
    *
    * @throws IllegalArgumentException If the specified key is null
    */
   public String retrieveUsername(String key) {
      if (key == null) {
         throw new IllegalArgumentException();
      }
      String result = null;
      // The entry is fetched once, so the username comes from a single Credentials object even if
      // another thread replaces the entry meanwhile.
      Credentials credentials = credentialsMap.get(key);
      if (credentials != null) {
         result = credentials.getUsername();
      }
      return result;
   }

   /**
    * <p>Retrieves the password of the credentials associated with the
    * specified key from the credential store.</p>
    *
    * @param key The key of the credentials to retrieved the password
    *            from
    *
    * @return The retrieved password
    *
    * @throws IllegalArgumentException If the specified key is null
    */
   public String retrievePassword(String key) {
      if (key == null) {
         throw new IllegalArgumentException();
      }
      String result = null;
      Credentials credentials = credentialsMap.get(key);
      if (credentials != null) {
         result = credentials.getPassword();
      }
      return result;
   }

   /**
    * <p>Determines if the specified key currently exists in the credential
    * store.</p>
    *
    * @param key The key being searched for in the credential store.
    *
    * @return True, if the key is in the credential store
    *         False, if not
    *
    * @throws IllegalArgumentException If the specified key is null
    */
   public boolean credentialsExist(String key) {
      if (key == null) {
         throw new IllegalArgumentException();
      }
      // containsKey is enough because null values are never stored.
      return credentialsMap.containsKey(key);
   }

   /**
    * <p>Removes the credentials associated with the specified key from
    * the credential store.</p>
    * <p>This method is a NULL operation if there are no credentials in
    * the store with the given key.</p>
    *
    * @param key The key of the credentials to remove.
    *
    * @throws IllegalArgumentException If the specified key is null
    */
   public void removeCredentials(String key) {
      if (key == null) {
         throw new IllegalArgumentException();
      }
      // Removing a missing key does nothing and raises no error.
      credentialsMap.remove(key);
   }

   /**
    * Although declared after the methods, this field is initialized when the instance is created,
    * like any other field; synchronizedMap locks each single call on the map.
    */
   private final Map<String, Credentials> credentialsMap =
      Collections.synchronizedMap(new HashMap<String, Credentials>());
}
