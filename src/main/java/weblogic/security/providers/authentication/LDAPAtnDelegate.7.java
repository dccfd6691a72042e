package weblogic.security.providers.authentication;

import com.bea.common.logger.spi.LoggerSpi;
import com.bea.common.security.SecurityLogger;
import com.bea.common.security.utils.CSSPlatformProxy;
import com.bea.common.security.utils.LDAPServerInfo;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Vector;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchConstraints;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.LDAPSocketFactory;
import weblogic.management.security.ProviderMBean;
import weblogic.security.utils.Factory;
import weblogic.security.utils.Pool;

public class LDAPAtnDelegate
{
    protected static LoggerSpi logATN = null;

    protected ProviderMBean providerMBean;
    protected AuthenticationSecurityHelper securityHelper;
    protected String    realmName;
    protected String    domainName;

    protected Vector           serverInfo;
    
    /**
     * The connection factory keeps this as the serverInfo element at currServerInfoIdx.
     */
    private LDAPServerInfo currServerInfo;
    private int currServerInfoIdx;
    private String		userObjectClass;
    protected String		userNameAttribute;
    private String		userDynamicGroupDNAttribute;

    protected String		userBaseDN;
    private String		userSearchScope;
    protected String		userFromNameFilter;
    public String       allUsersFilter;
    
    protected String		groupBaseDN;
    protected String		groupSearchScope;
    protected String		groupFromNameFilter;
    protected String		allGroupsFilter;

    protected String		staticGroupObjectClass;
    private String		staticGroupNameAttribute;
    private String		staticMemberDNAttribute;
    protected String		staticGroupDNsfromMemberDNFilter;

    private String		dynamicGroupObjectClass;
    private String		dynamicGroupNameAttribute;
    private String		dynamicMemberURLAttribute;
    private String		userAccountControlFilter;
    
    protected int		        userScope                   = LDAPConnection.SCOPE_SUB;
    protected int			groupScope                  = LDAPConnection.SCOPE_SUB;

    public LDAPSearchConstraints userConstraints;
    protected LDAPSearchConstraints groupConstraints;
    
    private String[]		getGroupAttrs;
    private String[]		getDynamicGroupAttrs;
    private String[]                getGroupMemberAttrs;
    private LDAPSearchConstraints        getGroupConstraints;

    private String[]		getUserAttrs;
    private String[]		getMemberOfAttrs;
    private String[]		getStaticMemberDNAttrs;
    private LDAPSearchConstraints        getUserConstraints;


    private Pool defaultConnPool;
    private Pool authConnPool;

    private boolean followReferrals            = false;
    private int     resultsTimeLimit    = 0;
    private int     connectTimeout              = 0;
    private int     parallelConnectDelay        = 0;
    private LDAPAtnRebindImpl rebindImpl = null;

    private static Charset utf8Charset;
    private static LDAPSocketFactory atnSSLSocketFactory;
    private static LDAPSocketFactory atnSocketFactory;

    class LDAPConnectionWrapper {
      LDAPConnection conn = null;

      LDAPConnectionWrapper() {}
      LDAPConnectionWrapper(LDAPConnection conn) {
	this.conn = conn;
      }

      /**
       * The connection is obtained on first use and then kept for later calls.
       */
      LDAPConnection getConn() {
	if (conn == null) conn = getConnection();
	return conn;
      }
      void setConnection(LDAPConnection conn) {
	this.conn = conn;
      }
      /**
       * Drops the reference without disconnecting it.
       */
      void nullConn() {
	conn = null;
      }

    }

  private LDAPEntry getEntryForUser(LDAPConnectionWrapper conn, String user, boolean authenticating)
    throws LDAPException
  {
    // The user name is filter-escaped before it goes into the filter, so characters such as "*" or
    // "(" in it match literally.
    String filter = printf(userFromNameFilter, 'u', getEncodedStringRepresentation(user));
    // When authenticating, the account control filter is ANDed with the name filter.
    if (authenticating && userAccountControlFilter != null)
      filter = "(&" + filter + userAccountControlFilter + ")";

    String[] attr = new String[1];
    attr[0] = new String(userNameAttribute);

    if (logATN.isDebugEnabled()) {
      logATN.debug("getEntryForUser search(\"" + userBaseDN + "\", \"" + filter + "\", " +
		  scopeToString(userScope) + ")");
    }

    // Only userNameAttribute is requested and only the first match is returned. Null means no user
    // matched.
    LDAPSearchResults search =
      conn.getConn().search(userBaseDN, userScope, filter, attr, false, userConstraints);

    if (search.hasMoreElements()) {
      LDAPEntry searchEntry = (LDAPEntry) search.next();
      return searchEntry;
    }
    else
      return null;
  }  

  /**
   * Never returns normally. Connect error, server down and timeout close both connection pools
   * before throwing, so later requests build fresh connections. Any other code is rethrown with
   * msg, or with a generic message when msg is null.
   */
  public void handleLdapException(LDAPException exc, String msg)
  {
    // 91, 81 and 85 are the connect error, server down and timeout result codes
    if ((exc.getLDAPResultCode() != 91) &&
        (exc.getLDAPResultCode() != 81) &&
        (exc.getLDAPResultCode() != 85) ) {
      if (msg != null)
        throw new LDAPAtnDelegateException(msg, exc);
      else
        throw new LDAPAtnDelegateException(SecurityLogger.getCaughtUnexpectedExc() + ", "
                + exc.errorCodeToString(), exc);
    }
    else {
      defaultConnPool.close();
      authConnPool.close();
      throw new LDAPAtnDelegateException(SecurityLogger.getCouldNotGetConnection(), exc);
    }
  }

  public void disconnectConnection(LDAPConnection conn)
  {
    if (conn != null) {
      // Errors while disconnecting are ignored so cleanup does not replace the exception being
      // handled.
      try { conn.disconnect(); } catch (Exception e) {}
    }
  }
  /**
   * Reads conn directly rather than through getConn, so it never opens a connection just to close
   * it.
   */
  private void disconnectConnection(LDAPConnectionWrapper connR) {
    if (connR != null) 
      disconnectConnection(connR.conn);
  }

  LDAPEntry getGroupMemberEntry(LDAPConnection conn, String uniqueMemberDN)
    throws LDAPException
    {
      return conn.read(uniqueMemberDN,
		getStaticMemberDNAttrs,
		  		groupConstraints);                            
    }

  LDAPEntry getGroupEntry(LDAPConnection conn, String groupDN)
    throws LDAPException
    {
      return conn.read(groupDN,
		getGroupAttrs,
		  		groupConstraints);                            
    }

  LDAPEntry getGroupWithMemberAttrs(LDAPConnection conn, String groupDN)
    throws LDAPException
    {
      return conn.read(groupDN,
		getGroupMemberAttrs,
		  		groupConstraints);                            
    }

  LDAPEntry getUserMemberOfEntry(LDAPConnection conn, String userDN)
    throws LDAPException
  {
    return conn.read(userDN,
		getMemberOfAttrs,
		userConstraints);                            
  }

  LDAPSearchResults getUsersFromFilter(LDAPConnection conn, String filter)
    throws LDAPException
  {
    if (logATN.isDebugEnabled()) {
      logATN.debug("search(\"" + userBaseDN + "\", \"" + filter
		  + "\", " + scopeToString(userScope) + ")");
    }

    LDAPSearchResults search =
      conn.search(userBaseDN, 
		  userScope, 
		  filter, 
		  getUserAttrs, 
		  false, 
		  getUserConstraints);

    return search;
  }

  // returns all the dynamic groups
  // from the given LDAP connection
  LDAPSearchResults getAllDynamicGroups(LDAPConnection conn)
    throws LDAPException
    {
      // dynamicGroupObjectClass is inserted into the filter without escaping.
      String filter = "(objectclass=" + dynamicGroupObjectClass + ")";

      if (logATN.isDebugEnabled()) {
        logATN.debug("search(\"" + groupBaseDN + "\", \"" + filter
		    + "\", " + scopeToString(groupScope) + ")");
      }

      LDAPSearchResults search =
        conn.search(groupBaseDN, 
		    groupScope, 
		    filter, 
		    getDynamicGroupAttrs, 
		    false, 
		    getGroupConstraints);

      return search;
    }

  // returns all the groups from the LDAP repository
  LDAPSearchResults getAllGroups(LDAPConnection conn, String groupBaseDN, int groupScope)
    throws LDAPException
    {
      // The groupBaseDN and groupScope parameters hide the fields, so the search uses the caller's
      // base and scope, not the configured ones.
      String filter = allGroupsFilter;

      if (logATN.isDebugEnabled()) {
        logATN.debug("search(\"" + groupBaseDN + "\", \"" + filter
		    + "\", " + scopeToString(groupScope) + ")");
      }

      LDAPSearchResults search =
        conn.search(groupBaseDN, 
                groupScope, 
                filter, 
                getGroupAttrs, 
                false, 
                getGroupConstraints);

      return search;
    }
  
  /**
   * The user DN is the search base, so the result is true when that entry, or one below it within
   * userScope, matches filter.
   */
  boolean isUserInFilter(String userDN, String filter)
    throws LDAPException
  {
    if (logATN.isDebugEnabled()) {
      logATN.debug("search(\"" + userDN + "\", \"" + filter
		  + "\", " + scopeToString(userScope) + ")");
    }

    LDAPConnection conn = null;
    LDAPSearchResults search;
    try {
      conn = getConnection();
      search =
	conn.search(userDN, 
		    userScope, 
		    filter, 
		    getUserAttrs, 
		    false, 
		    getUserConstraints);

      return (search == null || !search.hasMoreElements() ? false : true);
    }
    catch (LDAPException e) {
      // The broken connection is disconnected and conn set to null so the finally block does not
      // hand it back to the pool.
      disconnectConnection(conn);
      conn = null;
	  handleLdapException(e, null);
      return false;
    }
    finally {
      returnConnection(conn);
    }
  }

  LDAPSearchResults getUsersInFilter(LDAPConnection conn, String searchDN, String filter, int scope)
    throws LDAPException
  {
    if (logATN != null) 
      logATN.debug("search(\"" + searchDN + "\",\"" + filter + "\", " + scopeToString(scope) + ")");

    LDAPSearchResults search;
    search = conn.search(searchDN,
			 scope,
			 filter,
			 getUserAttrs,
			 false,
			 getUserConstraints);

    return search;
  }

    // Class that creates a factory for creating a LDAPConnection.
    class LDAPFactory implements Factory {

      boolean keepAlive = false;

      LDAPFactory() { }
      LDAPFactory(boolean keepAlive) {
	this.keepAlive = keepAlive;
      }

      public Object newInstance()
	throws InvocationTargetException
      {
        int        connectiontryAttempt    = 0;
	// currServerInfoIdx and currServerInfo persist between calls, so each new connection starts
	// with the server the previous call ended on, not the first configured one.
	int        startIdx   = currServerInfoIdx;
	int        numServers = serverInfo.size();
 
        while (true) {
          LDAPConnection conn = null;
          try {
            if (logATN.isDebugEnabled() ) {
              logATN.debug("new LDAP connection to host " + currServerInfo.getHost() +
		  " port " + currServerInfo.getPort() +
		  " use local connection is " + currServerInfo.getUseLocalConnection());
	    }

	    connectiontryAttempt++;

            // Create the local, SSL or plain LDAP connection.
            if (currServerInfo.getUseLocalConnection()) {
                conn = CSSPlatformProxy.getInstance().getLDAPConnection();
            } else if (currServerInfo.isSSLEnabled()) {
    		// The socket factories are static and shared by every delegate, guarded by the
    		// LDAPFactory class lock. An existing factory is reused with only its provider name
    		// switched, so keepAlive and connectTimeout take effect only when a factory is first
    		// created or after resetAtnSocketFactory.
    		synchronized (LDAPFactory.class) {
    		    if (atnSSLSocketFactory == null) {
    		        atnSSLSocketFactory = new AtnLDAPSSLSocketFactory(keepAlive,
    		                connectTimeout, securityHelper, providerMBean.getName());
    		    } else {
    		        ((CSSLDAPSocketFactory)atnSSLSocketFactory).setProviderName(providerMBean.getName());
    		    }
    		}
    		conn = new LDAPConnection(atnSSLSocketFactory);
            } else {
    		synchronized (LDAPFactory.class) {
    		    if (atnSocketFactory == null) {
    		        atnSocketFactory = new AtnLDAPSocketFactory(keepAlive, connectTimeout,
    		                providerMBean.getName());
    		    } else {
    		        ((CSSLDAPSocketFactory)atnSocketFactory).setProviderName(providerMBean.getName());
    		    }
    		}
    		conn = new LDAPConnection(atnSocketFactory);
	    }
 
            if (logATN.isDebugEnabled())
              logATN.debug("created new LDAP connection " + conn);

            if (logATN.isDebugEnabled())
              conn.setProperty("com.netscape.ldap.trace", "+" + "ldap_trace.logATN");
 
            // If LDAP referrals are enabled, set up the connection to follow them
            // (option 8) using rebindImpl to rebind (option 9).
            if (followReferrals) {
              // Both options are set together, so referred servers are bound through rebindImpl.
              conn.setOption(8, new Boolean(true));
              conn.setOption(9, rebindImpl);
            }

            // If a timeout has been specified, set the same as SDK timeout.
            if (connectTimeout > 0)
              conn.setConnectTimeout( connectTimeout);
 
            // If a results time limit has been specified, set the same for the
            // connection (option 4).
            if (resultsTimeLimit > 0)
              conn.setOption( 4, new Integer(resultsTimeLimit));
 
            // If parallel connect delay has been specified, set the same for the
            // connection.
            if (parallelConnectDelay > 0)
              conn.setConnSetupDelay(parallelConnectDelay);
 
            // Connect to the underlying LDAP host and port.
            if (currServerInfo.getUseLocalConnection())
                conn.connect(null, 0);
            else
              conn.connect(currServerInfo.getHost(), currServerInfo.getPort());
 
            // Bind with the configured principal and credential
            conn.bind(3, currServerInfo.getPrincipal(), currServerInfo.getCredential());
 
            if (logATN.isDebugEnabled())
              logATN.debug("connection succeeded");
	     
            return conn;
          } catch( LDAPException e) {
	    disconnectConnection(conn);
	    conn = null;
	    if (logATN.isDebugEnabled())
	      logATN.debug("connection failed " + e);

            // With several servers, a server is given up once its attempts reach its retry limit,
            // and the index moves on cyclically. Coming back to the server this call started on
            // ends the search. For example, with limit 3 and servers A and B starting at A, A is
            // tried 3 times, then B 3 times, then the exception is thrown.
            if (numServers > 1 &&
		(connectiontryAttempt == currServerInfo.getConnectionRetryLimit())) {

		currServerInfoIdx++;
		if (currServerInfoIdx == numServers) currServerInfoIdx = 0;
		if (currServerInfoIdx == startIdx) {
		  throw new InvocationTargetException(e);
		}
		else {
		  currServerInfo = (LDAPServerInfo)serverInfo.elementAt(currServerInfoIdx);
		  connectiontryAttempt = 0;
		}
	    }
            else if( connectiontryAttempt == currServerInfo.getConnectionRetryLimit()) {
              throw new InvocationTargetException( e );
            }
          // Reaching the limit exactly was handled above, so this break runs only when the start
          // server's retry limit is below 1. newInstance then returns null after one failed
          // attempt instead of throwing.
          if ( startIdx  == currServerInfoIdx ) {
            if( currServerInfo.getConnectionRetryLimit() <= connectiontryAttempt )
               break;
          }
          }
        }
 
        return null;
      }
 
      /**
       * Disconnect errors are ignored. obj must be an LDAPConnection.
       */
      public void destroyInstance( Object obj ) {
        try {
          if (logATN.isDebugEnabled())
	    logATN.debug("destroy LDAP connection " + obj);
            ((LDAPConnection)obj).disconnect();
        } catch( LDAPException e ) {
        }
      }
    }

  /**
   * Replaces each "%" followed by character, in either case, with replacement. "%%" becomes "%",
   * any other "%x" is kept, and a lone trailing "%" is dropped. For example,
   * printf("(&(uid=%u)(cn=%%))", 'u', "bob") gives "(&(uid=bob)(cn=%))". The replacement is
   * inserted as is, so callers escape it first.
   */
  static public String printf(String printMe, char character, String replacement) {
    StringBuffer filter = new StringBuffer();
    int len = printMe.length();
    boolean sawPercent = false;
    for(int i = 0 ; i < len; i++ ) {
      char ch = printMe.charAt(i);
      if (sawPercent) {
	if ((ch == character) ||
	    (Character.toLowerCase(ch) == Character.toLowerCase(character))) {
	  filter.append(replacement);
	}
	else {
	  switch (ch) {
	  case '%' :
	    filter.append(ch);
	    break;
	  default :
	    filter.append('%');
	    filter.append(ch);
	    break;
	  }
	}
	sawPercent = false;
      }
      else {
	switch (ch) {
	case '%' :
	  sawPercent = true;
	  break;
	default :
	  filter.append(ch);
	  break;
	}
      }
    }
    return filter.toString();
  }

  public boolean isInEmbeddedLdap() {
    return false;
  }

  public boolean isOIDLdap() {
    return providerMBean instanceof OracleInternetDirectoryAuthenticatorMBean;
  }

  /**
   * Returns only the first string value. Returns null when the attribute is absent or has no
   * values.
   */
  public String getStringAttr(LDAPEntry entry, String AttrName) {

    LDAPAttribute attr = null;
    Enumeration enumVals = null;
    attr = entry.getAttribute(AttrName);
    if (attr == null) {
        return null;
    } else {
        enumVals = attr.getStringValues();
    }
    if (enumVals != null && enumVals.hasMoreElements()) {
	return (String)enumVals.nextElement();
    } else {
	return null;
    }
  }

  /**
   * Call only once. The pools are nulled here, and handleLdapException also uses them.
   */
  void close() {
    defaultConnPool.close();
    defaultConnPool = null;
    authConnPool.close();
    authConnPool = null;
  }


/**
 * Percent-encodes, as upper-case hex UTF-8 bytes, every character of a user or group
 * name other than letters, digits and $@-_.+!*'(), and then escapes the result for
 * use in an LDAP search filter.
 */
public static String escapeUserOrGroupName(String userOrGroupName) {
  // Null and empty names are returned unchanged.
  if( userOrGroupName == null ||  userOrGroupName.isEmpty() ) {
      return userOrGroupName;
  }
  StringBuffer encodedName = new StringBuffer(userOrGroupName.length()+10);
  for (int currPos = 0 ; currPos < userOrGroupName.length() ; currPos++) {
    char currChar = userOrGroupName.charAt(currPos);
    if (! ((currChar >= 'a' && currChar <= 'z') ||
           (currChar >= 'A' && currChar <= 'Z') ||
           (currChar >= '0' && currChar <= '9') ||
           ("$@-_.+!*\'(),".indexOf(currChar) >= 0) )) {
      String current = String.valueOf(currChar);
      // Each char is encoded on its own, and one char can give several bytes. For example, "é"
      // becomes "%C3%A9" and a space becomes "%20".
      byte[] bytes = current.getBytes(utf8Charset);
      for (int j=0; j < bytes.length; j++) {
        encodedName.append('%');
        char ch = Character.forDigit((bytes[j] >> 4) & 0xF, 16);
        // converting to uppercase
        if (Character.isLetter(ch)) {
          // Character.forDigit returns 'a' to 'f' for 10 to 15, and subtracting 32 turns them into
          // 'A' to 'F'.
          ch -= (char)32;
        }
        encodedName.append(ch);
        ch = Character.forDigit(bytes[j] & 0xF, 16);
        if (Character.isLetter(ch)) {
          ch -= (char)32;
        }
        encodedName.append(ch);
      }
    }
    else {
      encodedName.append(currChar);
    }
  }
  // The allowed set keeps "*", "(" and ")", which are only filter-escaped here. For example, "a*b"
  // becomes "a\2ab".
  String encodedgroupname = getEncodedStringRepresentation(encodedName.toString());
  return (encodedgroupname);
}


public static String getEncodedStringRepresentation(Object obj) {


    if(obj==null)
    	return null;
    

    // Byte arrays become "\" plus two upper-case hex digits per byte. For example, {0x0A,
    // (byte)0xFF} gives "\0A\FF".
    if( obj instanceof byte[])
    {
    	byte[] bytes = (byte[])obj;
    	StringBuffer b1 = new StringBuffer( bytes.length * 3 );
    	for( int i=0;i<bytes.length;i++ )
    	{
    		b1.append('\\');
    		hexDigit( b1, bytes[i] );
    	}
    	return b1.toString();
    }



    
    String str;
    if( obj instanceof String ) {
	str = (String)obj;
    }
    else {
	str = obj.toString();
    }
    int len = str.length();
    StringBuffer buf = new StringBuffer(len);

    // Escapes the characters that are special in LDAP search filters, using lower-case hex. Other
    // characters, including "%", are copied as is.
    for(int i=0; i<len; ++i) {
	char ch;
	switch(ch=str.charAt(i)) {
	case '\\':
	    buf.append("\\5c");
	    break;
	    
	case '*':
	    buf.append("\\2a");
	    break;
	    
	case '(':
	    buf.append("\\28");
	    break;
	    
	case ')':
	    buf.append("\\29");
	    break;                                  
	    
	case 0:
	    buf.append("\\00");
	    break;
	    
	// Only a space at index 0 is escaped, as "\ ". Later spaces are kept.
	case ' ':
	    //Only encode leading spaces
	    if(i==0)
		buf.append("\\ ");
	    else
		buf.append(" ");
	    
	    break;
	    
	default:
	    buf.append(ch);
	}

    }
    
    return buf.toString();    
}

private static void hexDigit(  StringBuffer buf, byte x )
   {
	   char c;

	   // The mask removes sign extension, so for (byte)0xFF the high digit is 15 ('F') rather than
	   // -1.
	   c = (char) ((x >> 4) & 0xF);
	   if (c > 9)
		   c = (char) ((c-10) + 'A');
	   else
		   c = (char) (c + '0');
	   buf.append( c );
	   c = (char) (x & 0xF);
	   if (c > 9)
		   c = (char) ((c-10) + 'A');
	   else
		   c = (char) (c + '0');
	   buf.append( c );
   }

  /**
   * Returns 'x' for values outside 0 to 15, and lower-case hex digits otherwise.
   */
  private static char hexChar(int x)
  {
    if ((x < 0) || (x > 15))
      return 'x';

    if (x < 10)
      return (char) (x+'0');

    return (char) ((x - 10)+'a');
  }

  /**
   * logATN is static, so this sets the log for every delegate. It must be set before any search or
   * connection runs, since most methods call it without a null check.
   */
  public void setDebugLog(LoggerSpi logATN)
  {
    LDAPAtnDelegate.logATN = logATN;
  }

  public LoggerSpi getDebugLog()
  {
    return logATN;
  }

  @Override
  public String toString()
  {
      String str =
          "LDAPAtnDelegate: " + domainName + ", realm = " + realmName
           + "\n"
	   + "\tuser: " + userObjectClass + "," + userNameAttribute + "," 
	      + userDynamicGroupDNAttribute
           + "\n"
	   + "\tuserDN: " + userBaseDN + ", scope: " + userSearchScope
           + "\n"
	   + "\tuserFilters: " + userFromNameFilter + " ," + allUsersFilter
           + "\n"
	   + "\tgroupDN: " + groupBaseDN + ", scope: " + groupSearchScope
           + "\n"
	   + "\tgroupFilters: " + groupFromNameFilter + " ," + allGroupsFilter
           + "\n"
	   + "\tsgroup: " + staticGroupObjectClass + "," + staticGroupNameAttribute +","+staticMemberDNAttribute
           + "\n"
	   + "\tsgroupFilters: " + staticGroupDNsfromMemberDNFilter
           + "\n"
	   + "\tdgroup: " + dynamicGroupObjectClass + "," + dynamicGroupNameAttribute + "," + dynamicMemberURLAttribute
           + "\n";
      for (int i = 0; i < serverInfo.size(); i++) {
          str = str + serverInfo.elementAt(i);
      }
      return str;
  }

  public static boolean isStringNullOrEmpty( String testString )
  {
      return testString == null || testString.length() == 0;
  }


  /**
   * Makes the next connection build new socket factories with the current settings. It uses the
   * same lock as factory creation.
   */
  private void resetAtnSocketFactory()
  {
      synchronized (LDAPFactory.class) {
        LDAPAtnDelegate.atnSSLSocketFactory = null;
        LDAPAtnDelegate.atnSocketFactory = null;
      }
  }

  /**
   * Sets both the client-side and the server-side time limit on each constraint set.
   */
  private void updateResultsTimeLimit(int timeLimit) {
    userConstraints.setTimeLimit(timeLimit);
    userConstraints.setServerTimeLimit(timeLimit);

    groupConstraints.setTimeLimit(timeLimit);
    groupConstraints.setServerTimeLimit(timeLimit);

    getUserConstraints.setTimeLimit(resultsTimeLimit);
    getUserConstraints.setServerTimeLimit(resultsTimeLimit);

    getGroupConstraints.setTimeLimit(timeLimit);
    getGroupConstraints.setServerTimeLimit(timeLimit);
  }
}
