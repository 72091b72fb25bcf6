/*
 * Resolves a user's short name for a chipId through LDAP, with the server list and the attribute
 * names read from the Windows registry through WinTools. storeAttributeFromServers first reads the
 * two attribute names and then collects the numbered server entries. It asks each server in turn
 * until one answers and writes the answer under an LdapCache subkey. lookupCachedValue later reads
 * that cached entry without any network access. Every method uses the one registry handle given to
 * the constructor and closes each key it opened in a finally block.
 */
package seltato;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.Vector;

import welroren.secauthenticator.SecAuthenticatorException;
import welroren.windows.WinTools;

public class LdapRegistryLookup {
   private WinTools registry;

   /**
    * Rejects a null registry with code -1, since every other method calls through it.
    */
   public LdapRegistryLookup(WinTools registry) throws SecAuthenticatorException {
      this.registry = registry;

      if (null == this.registry) {
         throw new SecAuthenticatorException(-1, "DLL for registry lookups not loaded. Therefore no LDAP query is possible.");
      }
  }

   /**
    * chipId is the chip ID value searched for. Throws -5 when the configuration or server list
    * cannot be read, -6 when no server returns the short name, and -8 when the cache write fails.
    */
   public void storeAttributeFromServers(String chipId, ConnectionConfig connCfg) 
                                                             throws SecAuthenticatorException {
      // Filled with one LdapServer per numbered registry entry, in numbering order, which is also
      // the order in which the servers are queried.
      LinkedList servers = new LinkedList();

      LdapAttributeNames attrNames;

      try {         
         // A failure here is reported as -5; lookupCachedValue reports the same failure as -7.
         attrNames = readAttributeNames();
      } catch (Exception e) {
         Logger.logException(e);
         throw new SecAuthenticatorException(-5, "Cannot read LDAP values from registry HKEY_LOCAL_MACHINE\\SOFTWARE\\WelroRen\\SecAuthenticator\\WinLogon: "+e.toString());
      }      

      // Holds the server key opened in the current pass; it is reassigned on each pass and closed
      // in the finally block once its values are read.
      long serversKey = 0;
      // Walks ldapServer.1, ldapServer.2 and so on with no upper bound and stops at the first key
      // that cannot be opened. For example, with keys .1, .2 and .4 present, two servers are read
      // and .4 is never reached.
      for (int i=1; ; i++) {
         String serversKeyPath = "SOFTWARE\\WelroRen\\SecAuthenticator\\WinLogon\\ldapServer." + i;

         //read info for the i-th server from the registry
         try {
            serversKey = registry.regOpenKeyEx(-2147483646L, serversKeyPath, 1L);
         } catch (Exception e) {
            // A missing ldapServer.1 means no server is configured at all, which is an error with
            // -5. A later gap just ends the list, so the list is never empty afterwards.
            if (i < 2) {
               throw new SecAuthenticatorException(-5, "No LDAP servers configured. Registry key HKEY_LOCAL_MACHINE\\"+serversKeyPath+" not found: "+e.toString());
            } else {
               //done - no more servers found to be configured
               Logger.log("LDAP server list finished with "+(i-1)+" entries, because registry key HKEY_LOCAL_MACHINE\\"+serversKeyPath+" does not exist.");
               break;
            }
         }
         try {
            // All three values must be readable: one missing value aborts the whole method with -5
            // rather than skipping that server.
            String url = registry.regQueryValueEx(serversKey, "URL");
            String pwd = registry.regQueryValueEx(serversKey, "bindPassword");
            String bindDn = registry.regQueryValueEx(serversKey, "bindUserDN");
            servers.add(new LdapServer(url, pwd, bindDn));
            Logger.log("LDAP server "+i+"="+url);
         } catch (Exception e) {
            Logger.logException(e);
            throw new SecAuthenticatorException(-5, "Cannot read LDAP server values from registry HKEY_LOCAL_MACHINE\\"+serversKeyPath+": "+e.toString());
         } finally {
            // Closing runs after both success and failure; a close error is only logged, so it
            // cannot replace the result.
            try {
               registry.regCloseKey(serversKey);
            } catch (Exception e) {
               Logger.log("Cannot close LDAP server reg-HKEY "+i+": "+e.toString());
            }
         }
      }

      //search for shortName on the servers
      LdapServer[] servArray = (LdapServer[])servers.toArray(new LdapServer[servers.size()]);

      String attrVal = null;
      // Servers are tried in list order until one yields a value. A server that throws
      // SeltaToException is logged and the next one is tried. No further servers are contacted
      // once attrVal is set.
      for (int i=0; attrVal == null && i < servArray.length; i++) {
         try {
            attrVal = searchLdapServer(servArray[i], attrNames.getChipIdAttrib(), chipId, attrNames.getShortNameAttrib(), connCfg);
         } catch (SeltaToException e) {
            Logger.error("Could not get "+attrNames.getShortNameAttrib()+" from "+i+". LDAP server: "+e.getMessage());
            Logger.logException(e);
         }
      }
      // attrVal is still null here only when every server failed, which is reported as -6.
      if (attrVal == null) {
         throw new SecAuthenticatorException(-6, "Could not get "+attrNames.getShortNameAttrib()+" from any LDAP server.");
      } else {
         cacheInRegistry(attrNames.getShortNameAttrib(), attrVal, attrNames.getChipIdAttrib(), chipId);
      }      
   }

   /**
    * Opens the configuration key and reads the names of the short-name and chip-ID attributes. Any
    * failure is wrapped in a SeltaToException, which each caller converts to its own code.
    */
   private final LdapAttributeNames readAttributeNames() throws SeltaToException {
      long configKey = 0;
      try {
         //open
         configKey = registry.regOpenKeyEx(-2147483646L, "SOFTWARE\\WelroRen\\SecAuthenticator\\WinLogon", 1L);

         //read
         String shortNameAttrib = registry.regQueryValueEx(configKey, "userShortNameLdapAttribName");
         String chipIdAttrib    = registry.regQueryValueEx(configKey, "userChipIdLdapAttribName");
         
         return new LdapAttributeNames(shortNameAttrib, chipIdAttrib);
      } catch (Exception e) {
         Logger.logException(e);
         throw new SeltaToException("Cannot read LDAP values from registry HKEY_LOCAL_MACHINE\\SOFTWARE\\WelroRen\\SecAuthenticator\\WinLogon: "+e.toString());
      } finally {
         //close
         if (0 != configKey) {
            // configKey stays 0 when the open itself failed, so only a key that was really opened
            // gets closed.
            try {
               registry.regCloseKey(configKey);
            } catch (Exception e) {
               Logger.log("Cannot close LDAP configuration reg-HKEY: "+e.toString());
            }
         }
      }
   }

   /**
    * Connects to one server, binds with the stored DN and password, and searches below the URL's
    * base DN. The search uses one equality filter on the chip-ID attribute and asks only for the
    * short-name attribute. The answer must be exactly one entry carrying exactly one value, whose
    * bytes are decoded as UTF-8; every other outcome throws SeltaToException.
    */
   private final String searchLdapServer(LdapServer server, String filterAttrName, String filterAttrVal, String shortNameAttribName, ConnectionConfig connCfg) throws SeltaToException {

      //set up the LDAP search
      LdapUrl ldapUrl; 
      LdapConnection client;

      try {
         ldapUrl = new LdapUrl(server.getUrl());
         client = new LdapConnection(ldapUrl, connCfg);
      } catch (Exception e) {
         throw new SeltaToException("Could not create an LDAP client: "+e.getMessage());
      }

      // bind runs before the try whose finally calls unbind, so unbind is only reached once the
      // search stage has begun.
      client.bind(server.getBindUserDn(), server.getBindPassword());

      EqualityFilter filter = new EqualityFilter(filterAttrName, filterAttrVal);
      Logger.log("Lookup at LDAP server \""+ldapUrl+"\" of attribute \""+shortNameAttribName+"\" with given attribute \""+filterAttrName+"\"="+"\""+filterAttrVal+"\".");

      EntryListResponse[] elRespArray;
      try {
         try {
            elRespArray = client.search(ldapUrl.getBaseDn(), shortNameAttribName, 2, new EqualityFilter[] { filter });
         } catch (Exception e) {
            throw new SeltaToException("LDAP search for "+shortNameAttribName+" at LDAP server "+ldapUrl+" for "+filterAttrName+" "+filterAttrVal+" failed: "+e.getMessage());
         }

         //analyse the search result
         if (elRespArray == null) {
            throw new SeltaToException("No "+shortNameAttribName+" found at LDAP server "+ldapUrl+" for "+filterAttrName+" "+filterAttrVal);
         }
         // Zero matching entries and several matching entries are both rejected. For example, two
         // entries sharing a chip ID give "Found 2 ..." instead of an arbitrary pick.
         if (elRespArray.length != 1) {
            throw new SeltaToException("Found "+elRespArray.length+" "+shortNameAttribName+" entries at LDAP server "+ldapUrl+" for "+filterAttrName+" "+filterAttrVal);
         }

         Vector allEls = elRespArray[0].getValues(shortNameAttribName);
         if (allEls == null) {
            throw new SeltaToException("No "+shortNameAttribName+" attribute found in search results at LDAP server "+ldapUrl+" for "+filterAttrName+" "+filterAttrVal);
         }
         // The same one-value rule holds inside the entry, so a multi-valued short-name attribute
         // is rejected.
         if (allEls.size() != 1) {
            throw new SeltaToException("Found "+allEls.size()+" "+shortNameAttribName+" attributes in search results at LDAP server "+ldapUrl+" for "+filterAttrName+" "+filterAttrVal);
         }

         try {
            return new String((byte[])allEls.get(0), "UTF-8");
         } catch (UnsupportedEncodingException e) {
            throw new SeltaToException("Could not interprete the "+shortNameAttribName+" search results from LDAP server "+ldapUrl+" for "+filterAttrName+" "+filterAttrVal+", because the JVM does not understand UTF-8.");
         }
      } finally {
         //disconnect
         if (null != client) {
            client.unbind();
         }
      }
   }

   /**
    * Writes shortName as a value named after the short-name attribute. The value goes under the
    * LdapCache key below the configuration key, in a subkey named by the chip-ID attribute name
    * and chipId joined without a separator. For example, attribute "chipId" and chip "1234" give
    * the subkey "chipId1234". Keys are created as needed, and any failure becomes -8.
    */
   private final void cacheInRegistry(String shortNameAttrName, String shortName, String chipIdAttrName, String chipId) throws SecAuthenticatorException {
      Logger.info("Storing "+shortNameAttrName+"=\""+shortName+"\" from LDAP server for "+chipIdAttrName+"=\""+chipId+"\" in the registry.");

      long configKey = 0;
      long ldapCacheKey = 0;
      long chipIdKey = 0;
      try {
         //open configKey
         configKey = registry.regOpenKeyEx(-2147483646L, "SOFTWARE\\WelroRen\\SecAuthenticator\\WinLogon", 4L);

         //open ldapCacheKey
         ldapCacheKey = registry.regCreateKeyEx(configKey, "LdapCache", null, 4L);

         //open chipIdKey
         chipIdKey = registry.regCreateKeyEx(ldapCacheKey, chipIdAttrName+chipId, null, 2L);

         //write user's short name into the local registry
         registry.regSetValueEx(chipIdKey, shortNameAttrName, shortName);
      } catch (Exception e) {
         Logger.logException(e);
         throw new SecAuthenticatorException(-8, "Cannot write the user's short name and chipID into the local registry HKEY_LOCAL_MACHINE\\SOFTWARE\\WelroRen\\SecAuthenticator\\WinLogon: "+e.toString());
      } finally {
         //close chipIdKey
         if (0 != chipIdKey) {
            // Keys are closed child before parent, in reverse order of opening. Each is closed
            // only if its handle is non-zero, meaning it was actually opened or created.
            try {
               registry.regCloseKey(chipIdKey);
            } catch (Exception e) {
               Logger.log("Cannot close LDAP cache chipID reg-HKEY: "+e.toString());
            }
         }

         //close ldapCacheKey
         if (0 != ldapCacheKey) {
            try {
               registry.regCloseKey(ldapCacheKey);
            } catch (Exception e) {
               Logger.log("Cannot close LDAP cache reg-HKEY: "+e.toString());
            }
         }

         //close auth key
         if (0 != configKey) {
            try {
               registry.regCloseKey(configKey);
            } catch (Exception e) {
               Logger.log("Cannot close LDAP configuration reg-HKEY: "+e.toString());
            }
         }
      }
  }

   /**
    * Reads the short name that storeAttributeFromServers cached for the chip ID chipId, without
    * LDAP. Throws -7 when the configuration or the cached entry is missing.
    */
   public String lookupCachedValue(String chipId) throws SecAuthenticatorException {
      // Uses the same attribute names as storeAttributeFromServers, so a cached entry is found
      // only while those configured names are unchanged.
      LdapAttributeNames attrNames;      
      try {
         attrNames = readAttributeNames();
      } catch (Exception e) {
         Logger.logException(e);
         throw new SecAuthenticatorException(-7, "Cannot read LDAP values from registry HKEY_LOCAL_MACHINE\\SOFTWARE\\WelroRen\\SecAuthenticator\\WinLogon: "+e.toString());
      }

      Logger.info("Looking for attribute " + attrNames.getShortNameAttrib() + " originally from LDAP server for "+ attrNames.getChipIdAttrib() + "=\"" + chipId + "\" in the registry.");
      // This path must match the one cacheInRegistry builds: the configuration key, then
      // LdapCache, then the chip-ID attribute name and chipId joined directly.
      String cacheKeyName = "SOFTWARE\\WelroRen\\SecAuthenticator\\WinLogon\\LdapCache\\" + attrNames.getChipIdAttrib() + chipId;

      long cacheKey = 0;
      try {
         // find user's short name by ChipID
         cacheKey = registry.regOpenKeyEx(-2147483646L, cacheKeyName, 1L);
         // A missing cache key or value throws from the registry call and is reported as -7, the
         // same code as a failure to read the configuration.
         return registry.regQueryValueEx(cacheKey, attrNames.getShortNameAttrib());      
      } catch (Exception e) {
         Logger.logException(e);
         throw new SecAuthenticatorException(-7, "Cannot find the user's " + attrNames.getShortNameAttrib() + " for the given "+attrNames.getChipIdAttrib()+"=\""+chipId+"\" in the registry at HKEY_LOCAL_MACHINE\\"+cacheKeyName+": "+e.toString());
      } finally {
         //close
         if (0 != cacheKey) {
            try {
               registry.regCloseKey(cacheKey);
            } catch (Exception e) {
               Logger.log("Cannot close LDAP cache chipID reg-HKEY: "+e.toString());
            }
         }
      }     
   }

   /**
    * Pairs the two attribute names read from the configuration; the fields are set only by the
    * constructor.
    */
   class LdapAttributeNames {
      private String shortNameAttrib; 
      private String chipIdAttrib;

      public LdapAttributeNames(String shortName, String chipId) {
         this.shortNameAttrib = shortName;
         this.chipIdAttrib = chipId;
      }

      public String getShortNameAttrib() {
         return shortNameAttrib;
      }

      public String getChipIdAttrib() {
         return chipIdAttrib;
      }

   }
   
}
