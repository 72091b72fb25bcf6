package seltato;

/**
 * One LDAP server from the registry: its URL and the user and password to bind with.
 */
public class LdapServer {
   private String url;
   private String bindPassword;
   private String bindUserDn;

   public LdapServer(String url, String bindPassword, String bindUserDn) {
      this.url = url;
      this.bindPassword = bindPassword;
      this.bindUserDn = bindUserDn;
   }

   public String getUrl() {
      return url;
   }

   public String getBindPassword() {
      return bindPassword;
   }

   public String getBindUserDn() {
      return bindUserDn;
   }
}
