package weblogic.security.providers.authentication;

import com.bea.common.logger.spi.LoggerSpi;
import com.bea.common.security.SecurityLogger;
import com.bea.common.security.service.LDAPSSLSocketFactoryLookupService;
import com.bea.common.security.utils.LDAPServerInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPRebind;
import netscape.ldap.LDAPRebindAuth;
import netscape.ldap.LDAPSearchConstraints;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.LDAPv2;
import weblogic.management.security.ProviderMBean;
import weblogic.management.security.authentication.GroupMembershipHierarchyCacheMBean;
import weblogic.management.utils.InvalidParameterException;
import weblogic.security.providers.utils.GroupMembershipCache;

public class LDAPAtnDelegate {
	protected static LoggerSpi logATN = null;
	protected ProviderMBean providerMBean;
	protected AuthenticationSecurityHelper securityHelper;

	protected Vector serverInfo;
	private LDAPServerInfo currServerInfo;

	protected boolean userCacheEnabled = true;
	protected boolean cacheStatisticsEnabled = false;
	protected LDAPAtnCache userCache = null;
	private boolean groupMembershipCacheInitialized = false;
	protected GroupMembershipCache groupMembershipCache = null;

	protected String userBaseDN;
	protected String userFromNameFilter;
	protected String groupBaseDN;
	protected String groupFromNameFilter;

	public LDAPSearchConstraints userConstraints;
        protected int     userScope            = LDAPv2.SCOPE_SUB;
        protected int     groupScope           = LDAPv2.SCOPE_SUB;
	protected LDAPSearchConstraints groupConstraints;

	private LDAPSearchConstraints getGroupConstraints;
	private String [] getUserAttrs;
	
	/*
	 * Determines guid attribute is binary or not.
	 * If true, convert to string.
	 * If false, just use the raw string value.
	 */
	private volatile boolean isGuidBinary;
	private volatile boolean isGuidBinaryInitialized = false;

    private static final char [] ILLEGAL_USER_CHAR_SET = new char [] { '\\', ',', ';', '+', '='};

	private static class AtnLDAPSSLSocketFactory extends CSSLDAPSocketFactory {
		public AtnLDAPSSLSocketFactory(boolean ka, AuthenticationSecurityHelper sh, String prvName) {
			super(ka, sh, prvName);
		}
		public AtnLDAPSSLSocketFactory(boolean ka, int socket_timeout, AuthenticationSecurityHelper sh, String prvName) {
			super(ka, socket_timeout, sh, prvName);
		}
		public Socket makeSocket( String host, int port ) throws LDAPException {
			SSLSocket socket = null;
			try {

				// With no security helper or lookup service, null is returned instead of a socket.
				if (securityHelper == null) 
					return null;
			
				LDAPSSLSocketFactoryLookupService sslSocketFactoryLookupService = 
								     securityHelper.getLDAPSSLSocketFactoryLookupService();
	    			if (sslSocketFactoryLookupService == null) 
					return null;
		
				SSLSocketFactory socketFactory = sslSocketFactoryLookupService.getSSLSocketFactory();
				// With a timeout, the socket is created unconnected so that connect can be bounded
				// by socket_timeout, given in milliseconds. Without one, createSocket connects
				// with no time limit.
				if( socket_timeout > 0 ) {
					socket = (SSLSocket) socketFactory.createSocket();
					if (keepAlive) 
						socket.setKeepAlive(true);
					if (logATN.isDebugEnabled()) 
		                    			logATN.debug("Connecting to host=" + host + ", ssl port=" + port + ", socket_timeout=" + socket_timeout 
								+ "ms");
					socket.connect(new InetSocketAddress(host, port), socket_timeout);
				} else {
					if (logATN.isDebugEnabled()) 
		                    			logATN.debug("Connecting to host=" + host + ", ssl port=" + port);
		    			socket = (SSLSocket) socketFactory.createSocket( host, port );
					if (keepAlive) 
						socket.setKeepAlive(true);
				}
	    			// The handshake is started here so that TLS failures show up as a
	    			// CONNECT_ERROR from this method and not on the first LDAP read.
	    			socket.startHandshake();
		    		if (logATN.isDebugEnabled()) 
 		            		logATN.debug("Successfully connected to host=" + host + ", ssl port=" + port);
				return socket;
			} catch (Exception e) {
				closeSocket(socket);
				LDAPException ex = new LDAPException(e.getMessage(), LDAPException.CONNECT_ERROR);
				ex.initCause(e);
		        	logLDAPConnError("ldaps", host, port, e);
				throw ex;
			}
		}
	}

	private static class AtnLDAPSocketFactory extends CSSLDAPSocketFactory {
		public AtnLDAPSocketFactory(boolean ka, String prvName) {
			super(ka, null, prvName); 
		}
		public AtnLDAPSocketFactory(boolean ka, int socket_timeout, String prvName) {
			super(ka, socket_timeout, null, prvName);
		}
		public Socket makeSocket( String host, int port ) throws LDAPException {
			Socket socket = null;
			try {
				// Keep-alive is set before connecting when there is a timeout, but only after the
				// constructor has connected when there is none.
				if( socket_timeout > 0 ) {
					socket = new Socket();
					if (keepAlive) {
						if (logATN.isDebugEnabled()) 
		                    				logATN.debug("Keepalive set on socket for LDAP connection");
						socket.setKeepAlive(true);
					}
					
				    	if (logATN.isDebugEnabled()) 
		                    		logATN.debug("Connecting to host=" + host + ", port=" + port + ", socket_timeout=" + socket_timeout 
							+ "ms");
				    	socket.connect(new InetSocketAddress(host, port), socket_timeout);
				    	if (logATN.isDebugEnabled()) 
 		        	    		logATN.debug("Successfully connected to host=" + host + ", port=" + port);
				} else {
				    	if (logATN.isDebugEnabled()) 
		                    		logATN.debug("Connecting to host=" + host + ", port=" + port);
				    	socket =  new Socket( host, port );
				    	if (logATN.isDebugEnabled()) 
 		        	    		logATN.debug("Successfully connected to host=" + host + ", port=" + port);
					if (keepAlive) {
						if (logATN.isDebugEnabled()) 
		                    				logATN.debug("Keepalive set on socket for LDAP connection");
						socket.setKeepAlive(true);
					}
				}
				return socket;
			} catch (Exception e) {
				closeSocket(socket);
				LDAPException ex = new LDAPException(e.getMessage(), LDAPException.CONNECT_ERROR);
				ex.initCause(e);
		        	logLDAPConnError("ldap", host, port, e);
				throw ex;
			}
		}
	}

	/**
	 * Errors from close are ignored so that the connection error being reported is not replaced.
	 */
	private static void closeSocket(Socket socket) {
		try {
			if (null != socket)
				socket.close();
		} catch (IOException e) {
		}
	}

	/**
	 * When a referral is followed, the same DN and password are sent to whatever host and port the
	 * referral names.
	 */
	class LDAPAtnRebindImpl implements LDAPRebind {
		private String dn;
		private String passwd;

		private LDAPAtnRebindImpl(String dn, String passwd) {
			this.dn = dn;
			this.passwd = passwd;
		}

		public LDAPRebindAuth getRebindAuthentication(String host, int port) {
			if (logATN.isDebugEnabled()) 
		                    logATN.debug("Rebind to host " + host + ":" + port);
	        	return new LDAPRebindAuth(dn, passwd);
		}
	}

	/**
	 * Only the first value is returned, even when the attribute has several.
	 */
	public String getUserAttr(String userName, String attrName, boolean isZOS) {
		List results = getUserAttrs(userName, new String[] {attrName}, isZOS);
		if ((results != null) && (results.size() > 0)) return (String)results.get(0);
		return null;
	}

	public String getGroupAttr(String groupName, boolean isDN, String attrName, boolean isZOS) {
		LDAPConnection conn = getConnection();
		String [] attrs = new String[] {attrName};
		List groups = null;
		try {
			// With a DN, or on z/OS, the entry is read directly with base scope. Otherwise the
			// name is encoded and put into the group filter under the group base DN.
			if (isZOS || isDN) {
				String groupDN = groupName;
				if (! isDN) groupDN = getDNForGroup(new LDAPConnectionWrapper(conn), groupName);
				if (logATN.isDebugEnabled()) 
		                    logATN.debug("search(\"" + groupDN + "\")");
				LDAPSearchResults result = conn.search(groupDN, LDAPv2.SCOPE_BASE, null, attrs, false);
				groups = getAttrStringValues(result, attrs);
			} else {
				String filter = printf(groupFromNameFilter,'g', getEncodedStringRepresentation(groupName));
				if (logATN.isDebugEnabled()) logATN.debug("search(\"" + groupBaseDN + "\", \"" + filter + "\", " 
					                           + scopeToString(groupScope) + ")");
				LDAPSearchResults result = conn.search(groupBaseDN, groupScope, filter, attrs, false, groupConstraints);
				groups = getAttrStringValues(result, attrs);
			}
		} catch (LDAPException e) {
			disconnectConnection( conn );
			conn = null;
			handleLdapException(e, null);		
		} finally {
			returnConnection(conn);
		}
		if ((groups != null) && (groups.size() > 0)) return (String)groups.get(0);
		return null;
	}
/**
 *
 * @return null if no entry was found otherwise the string values of the requested attributes.
 */
	public List getUserAttrs(String userName, String [] attrs, boolean isZOS) {
		LDAPConnection conn = getConnection();
		try {
			// On z/OS the user's DN is resolved first and the entry is read with base scope
			// instead of being searched through the user filter.
			if (isZOS) {
				String userDN = getDNForUser(new LDAPConnectionWrapper(conn), userName, false);
				if (logATN.isDebugEnabled()) 
		                    logATN.debug("search(\"" + userDN + "\")");
				LDAPSearchResults result = conn.search(userDN, LDAPv2.SCOPE_BASE, null, attrs, false);
				return getAttrStringValues(result, attrs);
			} else {
				String filter = printf(userFromNameFilter,'u', getEncodedStringRepresentation(userName));
				if (logATN.isDebugEnabled()) 
		                    logATN.debug("getEntryForUser search(\"" + userBaseDN + "\", \"" + filter + "\", " + scopeToString(userScope) + ")");
				LDAPSearchResults result = conn.search(userBaseDN, userScope, filter, attrs, false, userConstraints);
				return getAttrStringValues(result, attrs);
			}
		} catch (LDAPException e) {
			disconnectConnection( conn );
			conn = null;
			handleLdapException(e, null);
		} finally {
			returnConnection(conn);
		}
		return null;
	}

	/**
	 * Only the first entry of the results is read. The result is null when there are no results or
	 * no entry, and an empty list when the entry has none of the attributes. Values of all
	 * requested attributes are put into one list in the order asked.
	 */
	public List getAttrStringValues(LDAPSearchResults result, String [] attrNames) throws LDAPException {
		if ((result != null) && (result.hasMoreElements())) {
			LDAPEntry entry = result.next();
			if (entry == null) return null;
			List results = new LinkedList();
			for (int i = 0; i < attrNames.length; i++) {
				LDAPAttribute attr = entry.getAttribute(attrNames[i]);
				if (attr != null) {
					Enumeration e = attr.getStringValues();
					while ((e != null) && (e.hasMoreElements())) {
						results.add(e.nextElement());
					}
				}
			}
			return results;
		}
		return null;
	}

	protected String getDNForUser(String user) {
		LDAPConnectionWrapper conn = getConnectionWrapper();
		try {
			String dn = getDNForUser(conn, user, false);
			if (logATN.isDebugEnabled()) 
		                    logATN.debug("Retrieved dn:" + dn + " for user:" + user);
			return dn;
		} catch (LDAPException e) {
			disconnectConnection( conn );
			nullConnection(conn);
			handleLdapException(e, null);
		} finally {
			returnConnection(conn);
		}
		return null;
	}

	protected String getDNForGroup(String group) {
		LDAPConnectionWrapper conn = getConnectionWrapper();
		try {
			String dn = getDNForGroup(conn, group);
			if (logATN.isDebugEnabled()) 
		                    logATN.debug("Retrieved dn:" + dn + " for group:" + group);
			return dn;
		} catch (LDAPException e) {
			disconnectConnection( conn );
			nullConnection(conn);
			handleLdapException(e, null);
		} finally {
			returnConnection(conn);
		}
		return null;
	}

	// --------------- Begin GUID support. -----------------------	
	public String getGuidAttrValue(String dn, String name, boolean isUser) {	
		String guidAttr = getGuidAttribute();
		if (isStringNullOrEmpty(guidAttr)) return null;
		if (userCacheEnabled) {
			String cachedGUID = userCache.getGUID(name, isUser);
			// Queries and hits are only counted when statistics are on; the hit count only rises
			// for a non-null cached value, including "None".
			if (cacheStatisticsEnabled) {
					userCache.incAtnCacheQueries();
					if (cachedGUID != null) userCache.incAtnCacheHits();
			}
			if (cachedGUID != null) {
				if (logATN.isDebugEnabled()) 
		                    logATN.debug("Retrieved GUID from cache: " + cachedGUID);
				// "None" marks a lookup that found no GUID, so a cached miss returns null without
				// going back to the directory.
				return "None".equals(cachedGUID) ? null : cachedGUID;
			}
		}
		LDAPConnection conn = getConnection();
		String result = null;
		try {
			LDAPEntry entry = conn.read(dn, new String [] {guidAttr});
			result = getGuid(entry, guidAttr);
		} catch (LDAPException e) {
			disconnectConnection( conn );
			// Clearing conn after the disconnect means the finally block hands null to
			// returnConnection, not the disconnected connection.
			conn = null;
			handleLdapException(e, null);
		} finally {
			returnConnection(conn);
		}

		if (userCacheEnabled) cacheGuid(name, isUser, result);
		return result;
	}

	protected void cacheGuid(String name, boolean isUser, String guid) {
		// A null GUID is stored as "None" so that a later cache hit can tell "looked up, nothing
		// there" from "not cached yet".
		String cachedGUID = (guid == null) ? "None" : guid;
		userCache.putGUID(name, isUser, cachedGUID);	
	}

	
	/**
	 * Each byte becomes a backslash plus two lowercase hex digits, so the result is three
	 * characters per byte and an empty array gives "". For example, bytes {0x0A, 0xFF} give
	 * "\0a\ff".
	 */
	public static String convertToString(byte[] byteArr) {
		String str = "";
		int len = byteArr.length;
		for(int i=0; i < len; i++) {
			Byte b = new Byte(byteArr[i]);
			// Masking with 0xf0 before shifting keeps a negative byte from sign-extending. For
			// example, (byte)0xFF gives 15, not -1.
			int val = (byteArr[i]&0xf0)>>4;
			String comp = Integer.toString(val, 16);
			comp += Integer.toString(byteArr[i]&0x0f, 16);
			str = str + "\\" + comp;
		}
		return str;
	}


	/**
	 * Synchronized so the cache is set up only once. The flag is set after the initialization
	 * call, so if that call throws, the next call tries again. The provider MBean must be a
	 * GroupMembershipHierarchyCacheMBean, or the cast fails.
	 */
	private synchronized GroupMembershipCache getGroupMembershipCache() {
		if (providerMBean == null) return null;
		if (!groupMembershipCacheInitialized) {
			initializeGroupMembershipCache((GroupMembershipHierarchyCacheMBean)providerMBean);
			groupMembershipCacheInitialized = true;
		}
		return groupMembershipCache;
	}

    	private void clearGroupMembershipCache() {
		GroupMembershipCache gmc = getGroupMembershipCache();
		if (gmc == null) return;
		gmc.clear();
    	}

    	/**
    	 * This rejects a null name, a leading '#' or '"', and any of \ , ; + = anywhere in the
    	 * name, because these have special meaning in a DN.
    	 */
    	private static void validateUserName(String userName) throws InvalidParameterException {
		if (userName == null) 
	    		throw new InvalidParameterException(SecurityLogger.getUserNameCanNotBeNull());

		char leadingChar = userName.charAt(0);
		if ((leadingChar == '#') || (leadingChar == '\"')) 
	    		throw new InvalidParameterException(SecurityLogger.getInvalidUserName(userName, String.valueOf(leadingChar)));
			
		for (char ch : ILLEGAL_USER_CHAR_SET) {
	    		if (userName.indexOf(ch) >= 0) {
				throw new InvalidParameterException(SecurityLogger.getInvalidUserName(userName, String.valueOf(ch)));
	    		}
		}
		return;
    	}

	/* plus guid attribute to baseAttrs */
	private String [] plusGuidAttr(String [] baseAttrs) {
		String guidAttr = getGuidAttribute();
		if (isStringNullOrEmpty(guidAttr)) return baseAttrs;
		if (baseAttrs == null) return null;

		String [] attrs = new String [baseAttrs.length + 1];
		for (int i = 0; i < baseAttrs.length; i++) attrs[i] = baseAttrs[i];

		attrs[baseAttrs.length] = guidAttr;
		return attrs;
	}

	String getGuid(LDAPEntry entry) {
		String guidAttr = getGuidAttribute();
		if (isStringNullOrEmpty(guidAttr)) return null;
		return getGuid(entry, guidAttr);
	}

	/**
	 * Only the first value of the attribute is used. Binary GUIDs are turned into the escaped hex
	 * form of convertToString, and string GUIDs are returned as they are.
	 */
	String getGuid(LDAPEntry entry, String guidAttr) {
		String result = null;
		LDAPAttribute attr = entry.getAttribute(guidAttr);
		if (attr != null) {
			// Whether the GUID is binary is worked out once, on first use, and both flags are
			// volatile so other threads see the result.
			if (!isGuidBinaryInitialized) determineIfGuidIsBinary();
        		if (isGuidBinary) {
				byte [][] values = attr.getByteValueArray();
				if ((values == null) || (values.length == 0)) {
					result = null;
					if (logATN.isDebugEnabled()) 
		                		logATN.debug("No stringized guid attribute is retrieved and return null");
				} else {
					result = convertToString((byte[])values[0]);
					if (logATN.isDebugEnabled()) 
		                		logATN.debug("Retrieved stringized guid:" + result);
				}
			} else {
				String [] values = attr.getStringValueArray();
				if ((values == null) || (values.length == 0))  {
					result = null;
					if (logATN.isDebugEnabled()) 
		                		logATN.debug("No guid attribute is retrieved and return null");
				} else {
					result = values[0];
					if (logATN.isDebugEnabled()) 
		                		logATN.debug("Retrieved guid:" + result);
				}
			}
		}

		return result;
	}

	public LDAPSearchConstraints getGroupConstraints() {
		return groupConstraints;
	}

	public String getUserBasseDN() {
		return userBaseDN;
	}
	/**
	 * Dropping the wrapper's connection after a disconnect keeps returnConnection in the finally
	 * block from getting the disconnected one back.
	 */
	void nullConnection(LDAPConnectionWrapper connr) {
		if (connr != null) connr.conn = null;
	}

	LDAPConnectionWrapper getConnectionWrapper() {
		return new LDAPConnectionWrapper();
	}

	LDAPConnectionWrapper getConnectionWrapper(LDAPConnection conn) {
		return new LDAPConnectionWrapper(conn);
	}
	class LDAPConnectionWrapper {
		LDAPConnection conn = null;
		LDAPConnectionWrapper() {
		}
		LDAPConnectionWrapper(LDAPConnection conn) {
			this.conn = conn;
		}
		/**
		 * The connection is opened lazily on first use, so a wrapper made with no connection only
		 * takes one when the search needs it.
		 */
		LDAPConnection getConn() {
			if (conn == null) conn = getConnection();
			return conn;
		}
		void setConnection(LDAPConnection conn) {
			this.conn = conn;
		}
		void nullConn() {
			this.conn = null;
		}
	}
	private boolean isGroupMembershipCacheAvailable() {
		return getGroupMembershipCache() != null;
	}


	
	private void setServerInfo(LDAPAuthenticatorMBean provLDAPMBean) {
        	LDAPServerInfo info = new LDAPServerInfo(
						false,
						provLDAPMBean.getHost(), 
						provLDAPMBean.getPort(),
		    				provLDAPMBean.isSSLEnabled(), 
						provLDAPMBean.getPrincipal(), 
						provLDAPMBean.getCredential(),
				    		provLDAPMBean.isCacheEnabled(),
		    				provLDAPMBean.getCacheSize(), 
						provLDAPMBean.getCacheTTL(),
				    		provLDAPMBean.getConnectionRetryLimit()
		    );
        	// The configured server goes in at index 0 so that it comes before any server already
        	// in the list, and it becomes the current server.
        	serverInfo.insertElementAt( info, 0 );
        	currServerInfo = info;
	}
}
