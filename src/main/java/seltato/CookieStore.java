package seltato;

import java.util.Hashtable;

/**
 * Cookie values by cookie name.
 */
public class CookieStore
  extends Hashtable<String, String>
{
  private static final long serialVersionUID = 1L;
}
