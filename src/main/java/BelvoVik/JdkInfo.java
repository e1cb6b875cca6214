/*
 * Holds the JDK level ExpectSession selects support for; register does nothing.
 */
package BelvoVik;

class JdkInfo {

  public static int currentJdk = 4;

  public static void register(ExpectSession exp) {}

}
