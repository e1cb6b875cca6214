/*
 * Holds the connection settings for a firewall or proxy, and locks most of them while connected.
 * The guarded setters throw error 211 once setConnected(true) has been called, and they turn null
 * into an empty string. Changing the user or the password rebuilds the authorization value from
 * "user:password". setType fills in a default port only when no port has been set.
 */
package BelvoVik;

public class FirewallSettings
  extends ComponentSettings
{
  /**
   * While true, every setter except setSslCert, setSslPassword and setConnected throws error 211;
   * only setConnected changes this flag.
   */
  private boolean connected = false;
  private String authorization = "";
  private String host = "";
  private String password = "";
  private int port = 0;
  private int type = 0;
  private String user = "";
  private boolean autoDetect = false;
  private String sslCert = "";
  private String sslPassword = "";
  
  public FirewallSettings() {}
  
  public String getAuthorization() { return authorization; }
  
  public String getHost()
  {
    return host;
  }
  
  public String getPassword() { return password; }
  
  public int getPort()
  {
    return port;
  }
  
  public int getType() { return type; }
  
  public String getUser()
  {
    return user;
  }
  
  public boolean isConnected() { return connected; }
  
  public boolean isAutoDetect()
  {
    return autoDetect;
  }
  
  public String getSslCert() { return sslCert; }
  
  public String getSslPassword()
  {
    return sslPassword;
  }
  
  public void setAuthorization(String authorization) throws ComponentException {
    if (connected) {
      throw new ComponentException(211, "Cannot change Firewall Authorization while connected.");
    }
    // The value is stored as given and updateAuthorization is not called, so a later setUser or
    // setPassword replaces it with a value derived from "user:password".
    this.authorization = (authorization != null ? authorization : "");
  }
  

  public void setHost(String host)
  {
    if (connected) {
      throw new ComponentException(211, "Cannot change Firewall Host while connected.");
    }
    this.host = (host != null ? host : "");
  }
  

  public void setPassword(String password)
  {
    if (connected) {
      throw new ComponentException(211, "Cannot change Firewall Password while connected.");
    }
    this.password = (password != null ? password : "");
    // Both setUser and setPassword rebuild the authorization, so the final value reflects both
    // fields whichever is set first.
    updateAuthorization();
  }
  

  public void setPort(int port)
  {
    if (connected) {
      throw new ComponentException(211, "Cannot change Firewall Port while connected.");
    }
    this.port = port;
  }
  
  public void setType(int type)
  {
    if (connected) {
      throw new ComponentException(211, "Cannot change Firewall Type while connected.");
    }
    this.type = type;
    // A port of 0 means unset. Type 1 then gets port 80 and any other type gets 1080, while an
    // explicit port is kept, e.g. setPort(3128) followed by setType(1) leaves 3128.
    if (port == 0) {
      port = (type == 1 ? 80 : 1080);
    }
  }
  

  public void setUser(String user)
  {
    if (connected) {
      throw new ComponentException(211, "Cannot change Firewall User while connected.");
    }
    this.user = (user != null ? user : "");
    updateAuthorization();
  }
  
  public void setAutoDetect(boolean autoDetect) {
    // The platform check runs before the connected check, so enabling auto-detect on an
    // unsupported platform throws 702 even while connected. Passing false is never rejected here.
    if ((autoDetect) && (!PlatformUtil.isSupported(Capability.FIREWALL_AUTO_DETECT))) {
      throw new ComponentException(702, "Automatic firewall detection functionality is not available in android.");
    }
    
    if (connected) {
      throw new ComponentException(211, "Cannot change Firewall AutoDetect while connected.");
    }
    this.autoDetect = autoDetect;
  }
  

  /**
   * The value is stored as given, including null, and is accepted even while connected.
   */
  public void setSslCert(String sslCert)
  {
    this.sslCert = sslCert;
  }
  

  public void setSslPassword(String sslPassword)
  {
    this.sslPassword = sslPassword;
  }
  

  // Rebuilds the authorization value by encoding "user:password"
  private void updateAuthorization()
  {
    // Authorization is cleared only when both fields are empty; a user with an empty password
    // still encodes "user:".
    if ((user.length() == 0) && (password.length() == 0)) {
      authorization = "";
    } else {
      Encoder encoder = new Encoder(null, new Object());
      
      encoder.format = 1;
      encoder.setInput(PlatformUtil.toBytes(new StringBuilder().append(user).append(":").append(password).toString()));
      // A ComponentException from process is swallowed, and the output is read and stored whatever
      // state the encoder is left in.
      try
      {
        encoder.process(2);
      }
      catch (ComponentException ignored) {}
      
      authorization = PlatformUtil.fromBytes(encoder.getOutput());
    }
  }
  




  /**
   * Only this call changes the flag that guards the other setters, and it does no checks.
   */
  public void setConnected(boolean connected)
  {
    this.connected = connected;
  }
}
