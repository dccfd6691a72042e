package weblogic.security.providers.authentication;

import com.bea.common.logger.spi.LoggerSpi;
import com.bea.common.security.SecurityLogger;
import com.bea.common.security.utils.LDAPServerInfo;
import java.lang.reflect.InvocationTargetException;
import java.util.Stack;
import java.util.Vector;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPDN;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPRebind;
import netscape.ldap.LDAPRebindAuth;
import netscape.ldap.LDAPSearchConstraints;
import netscape.ldap.LDAPSearchResults;
import weblogic.security.utils.Pool;

public class LDAPAtnDelegate {
	/**
	 * All methods call logATN without a null check, so it must be set before any instance is used.
	 */
	protected static LoggerSpi logATN = null;
	
	private int poolSize = 6;

    /**************************************************************************
    *
    * Constructor-modified data (see method "initialize")
    *
    **************************************************************************/
    protected Vector serverInfo;
    private LDAPServerInfo currServerInfo;
    private int currServerInfoIdx;

    private boolean keepAliveEnabled = false;

    /**
     * A flag for turning on/off the LDAP provider's user caching subsystem
     */
    protected boolean userCacheEnabled = true;

    /**
     * A flag for turning user caching statistical logging on/off
     */
    protected boolean cacheStatisticsEnabled = false;
    
    /**
     * The cache for storing recently-accessed user & group info
     */
    protected LDAPAtnCache userCache = null;

    /**************************************************************************
    *
    * user information
    *
    **************************************************************************/
    private String userObjectClass;
    /**
     * The user's name attribute.
     * This is the name the user enters to log in.  Examples are cn, uid,
     * sAMAccountName, ...
     */
    protected String userNameAttribute;
    protected String guidAttribute;
    private String userDynamicGroupDNAttribute;
    protected String userBaseDN;
    protected String userFromNameFilter;
    public String allUsersFilter;

    /**************************************************************************
    *
    * group information
    *
    **************************************************************************/
    protected String groupBaseDN;
    protected String groupFromNameFilter;
    protected String allGroupsFilter;
    protected String staticGroupObjectClass;
    private String staticGroupNameAttribute;
    private String staticMemberDNAttribute;
    protected String staticGroupDNsfromMemberDNFilter;
    private String dynamicGroupObjectClass;
    private String dynamicGroupNameAttribute;
    private String dynamicMemberURLAttribute;
    /* User Account Control filter, added to the user search when authenticating */
    private String userAccountControlFilter;

    /* A flag for using the user name retrieved from LDAP as the principal name. */
    private boolean useRetrievedUserNameAsPrincipal = false;

    /* A flag for retrieving the username from the DN name instead of the second LDAP query */
    private boolean retrievePrincipalFromUserDN = true;

    /**************************************************************************
    *
    * user availability
    * A flag for checking the user enabled, account enabled and account
    * locked attributes of the user entry.
    *
    **************************************************************************/
    private boolean checkUserEnabledAttribute = false;
    /**
     * "1.1" is the LDAP request for no attributes, leaving only the DN. initialize replaces this
     * when guidAttribute is set.
     */
    protected String[] userAttrs = {"1.1"};
    /**
     * A delete only needs each child's DN, so no attributes are fetched.
     */
    private static final String[] DELETE_ATTRS = {"1.1"};
    public
    LDAPSearchConstraints userConstraints;
    protected String[] groupAttrs = {"1.1"};
    protected int userScope = LDAPConnection.SCOPE_SUB;
    protected int groupScope = LDAPConnection.SCOPE_SUB;
    protected LDAPSearchConstraints groupConstraints;
    private String[] getGroupAttrs;
    private String[] getDynamicGroupAttrs;
    private String[] getGroupMemberAttrs;
    private LDAPSearchConstraints getGroupConstraints;
    private String[] getUserAttrs;
    private String[] getMemberOfAttrs;
    private String[] getStaticMemberDNAttrs;
    private LDAPSearchConstraints getUserConstraints;
    private Pool defaultConnPool;
    private Pool authConnPool;
    private boolean followReferrals = false;
    private boolean bindAnonymously = false;
    private int resultsTimeLimit = 0;
    private LDAPAtnRebindImpl rebindImpl = null;

    /**
     * When referrals are followed, the same DN and password are offered to every referred host.
     */
    class LDAPAtnRebindImpl implements LDAPRebind {
        
        private String dn;
        private String passwd;
        
        private LDAPAtnRebindImpl(String dn, String passwd) {
            this.dn = dn;
            this.passwd = passwd;
        }
        
        public LDAPRebindAuth getRebindAuthentication(
                        String host, int port )
        {
            if( logATN.isDebugEnabled() )
                logATN.debug("Rebind to host " + host + ":" + port);
            return new LDAPRebindAuth(dn, passwd);
        }
    }
    
    // request-modified data
    class LDAPConnectionWrapper {
        /**
         * The connection is fetched lazily, so a wrapper built empty takes a pooled connection
         * only on first use.
         */
        LDAPConnection conn = null;

        LDAPConnectionWrapper() {
        }
        LDAPConnectionWrapper(LDAPConnection conn) {
            this.conn = conn;
        }

        LDAPConnection getConn() {
            if (this.conn == null) {
                this.conn = getConnection();
            }
            return this.conn;
        }

        void setConnection(LDAPConnection conn) {
            this.conn = conn;
        }

        void nullConn() {
            this.conn = null;
        }
    }

    /*============================ methods ==========================================*/

    /**
     * Tries to delete entry and all of its descendents, handling
     * and collecting all exceptions; the first one is rethrown.
     * @param conn
     * @param baseDN
     */
    private void deleteSubTree(LDAPConnection conn, String baseDN)
                    throws LDAPException
    {
        // Deletion is depth-first: children go before their parent, because LDAP refuses to delete
        // an entry that still has children. A failure on one child does not stop the others, and
        // the first error is rethrown only after all have been tried.
        LDAPException firstError = null;
        String theDN = "";
        
        try
        {
            if(logATN.isDebugEnabled())
                logATN.debug("Deleting all descendents of plus DN " + baseDN);
                
            // SCOPE_ONE lists only immediate children; the recursion reaches deeper levels.
            LDAPSearchResults results = conn.search(baseDN,
                            LDAPConnection.SCOPE_ONE,
                            "objectclass=*",
                            DELETE_ATTRS,
                            false);
                                        
            while (results.hasMoreElements()) 
            {
                try
                {
                    LDAPEntry entry = (LDAPEntry) results.next();
                    String entryDN = entry.getDN();
                    deleteSubTree(conn, entryDN);
                } catch (LDAPException e)
                {
                    if(firstError == null) firstError = e;
                }
            }
                
            // Delete the entry itself.
            conn.delete(baseDN);
                        
        } catch (LDAPException e)
        {
            if(firstError == null) firstError = e;
        }

        if(firstError != null) throw firstError;
    }

    /**
     * seen holds the chain of DNs being checked, to stop cycles. On a false result the pushed DN
     * is popped again.
     */
    private boolean isMemberStatic(LDAPConnectionWrapper conn,String groupDN,
                    String memberDN, boolean memberIsGroup, Stack seen,
                    boolean recursive)
        throws LDAPException
    {
        if (logATN.isDebugEnabled())
            logATN.debug("IsMemberStatic group:" + groupDN + ", member:" + memberDN);

        if (groupDN.equalsIgnoreCase(memberDN)) {
            return true;
        }

        checkForCircularity(groupDN, memberDN, seen);
        seen.push(memberDN);

        LDAPSearchResults search = null;
        if(logATN.isDebugEnabled())
        {
            logATN.debug("does \"" + groupDN + "\" contain \""
                                    + memberDN + "\"?");
        }

        // The filter needs %g filled with the group DN and %m with the member DN, both encoded
        // before insertion.
        String filter = printf(staticGroupDNsfromMemberDNFilter, 'g', getEncodedStringRepresentation(groupDN));
        filter = printf(filter, 'm', getEncodedStringRepresentation(memberDN));

        if(logATN.isDebugEnabled())
            logATN.debug("search(\"" + groupBaseDN + "\", \"" + filter + "\", "
                            + scopeToString(this.groupScope) + ")");

        search = conn.getConn().search(this.groupBaseDN, this.groupScope,
                        filter, this.groupAttrs, false, this.groupConstraints);

        while( search.hasMoreElements() ) {
            LDAPEntry entry = (LDAPEntry) search.next();
            String otherDN = entry.getDN();
            if(logATN.isDebugEnabled())
                logATN.debug("member " + memberDN + " is a member of " +
                                otherDN);

            if( groupDN.equalsIgnoreCase(otherDN) ) {
                // we found the group we're looking for.
                return true;
            }
            // Each group that holds the member is in turn checked as a member, walking up the
            // nesting until the target group or a cycle is found.
            if(recursive) {
                // check parents of this object
                if(isMemberStatic(conn, groupDN, otherDN, memberIsGroup,
                                seen, recursive)) return true;
            }
         }
         seen.pop();
         return false;
    }

    private boolean isMemberDynamic(LDAPConnectionWrapper conn, String groupDN,
                    String memberDN, Stack seen, boolean recursive)
                    throws LDAPException {

        if (logATN.isDebugEnabled()) {
            logATN.debug("IsMemberDynamic group:" + groupDN + ", member:" +
                            memberDN);
        }
        
        checkForCircularity(groupDN, memberDN, seen);
        seen.push(memberDN);

        // first get group information
        conn.getConn().read(groupDN, this.getGroupMemberAttrs);

        seen.pop();
        return false;
    }  // isMemberDynamic

    private static void checkForCircularity(String originalDN, String checkingDN, Stack seen)
        throws LDAPAtnDelegateException
    {
        // For example, with seen holding A, B, C from bottom to top and checkingDN B, the message
        // ends "found B -> C -> B". Popping stops at the repeated DN or an empty stack, and seen
        // is left changed.
        if( seen.contains(checkingDN) )
        {
            StringBuffer sb = new StringBuffer(
                "circular group: while checking '");
            sb.append(originalDN);
            sb.append("', found ");
            sb.append(checkingDN);
            String s;
            do {
                sb.append(" -> ");
                sb.append(s = (String) seen.pop());
            } while (!s.equalsIgnoreCase(checkingDN) &&
                    !seen.empty());
            throw new LDAPAtnDelegateException(sb.toString());
        }
    }

    // Initialization
    /**
     * This method initializes the LDAPAtnDelegate from the configured
     * attributes: filters, fetch attribute lists, search constraints
     * and connection pools.
     */
    protected synchronized void initialize()
    {
    	/*****************************************************************
         * Initialize the strings determining the fetch attributes list.
         *****************************************************************/
        
    	
    	if (!isStringNullOrEmpty(guidAttribute)) {
			// The three orcl attributes are fetched only here, and getDNForUser reads them only
			// when checkUserEnabledAttribute is set.
			if (this.checkUserEnabledAttribute) {
				this.userAttrs = new String[] { this.guidAttribute,
						this.userNameAttribute, "orclisenabled",
						"orclaccountenabled",
						"orcluseraccountlocked" };
			} else {
				this.userAttrs = new String[] { this.guidAttribute,
						this.userNameAttribute };
			}
			this.groupAttrs = new String[] { this.guidAttribute };
			
		}
    	// Default filters are built only when none is configured; a configured filter always wins.
    	if( isStringNullOrEmpty(this.userFromNameFilter) )
        {
            setUserFromNameFilter
                ("(&(" + this.userNameAttribute + "=%u)(objectclass=" +
                    this.userObjectClass + "))");
        }

        if( isStringNullOrEmpty(this.allUsersFilter) )
        {
            setAllUsersFilter("(objectclass=" + this.userObjectClass + ")");
        }

        if( isStringNullOrEmpty(this.groupFromNameFilter) )
        {
            // With both group classes set, either form matches. For example, "groupOfNames" and
            // "groupOfURLs" give "(|(objectclass=groupOfNames)(objectclass=groupOfURLs))" for
            // allGroupsFilter.
            if(!isStringNullOrEmpty(this.dynamicGroupObjectClass) &&
               !isStringNullOrEmpty(this.staticGroupObjectClass) )
            {
                 setGroupFromNameFilter(
                        "(|(&(" +
                        this.staticGroupNameAttribute +
                        "=%g)(objectclass=" +
                        this.staticGroupObjectClass + "))(&(" +
                        this.dynamicGroupNameAttribute +
                        "=%g)(objectclass=" +
                        this.dynamicGroupObjectClass + ")))");
            }
            else
            {
               if(isStringNullOrEmpty(this.dynamicGroupObjectClass) )
               {
                    setGroupFromNameFilter
                        ("(&(" + this.staticGroupNameAttribute + "=%g)(objectclass=" +
                            this.staticGroupObjectClass + "))");
                }
                else
                {
                    setGroupFromNameFilter
                      ("(&(" + this.dynamicGroupNameAttribute + "=%g)(objectclass=" +
                          this.dynamicGroupObjectClass + "))");
                }
            }
        }

        if( isStringNullOrEmpty(this.allGroupsFilter) )
        {
            if(!isStringNullOrEmpty(this.dynamicGroupObjectClass) &&
               !isStringNullOrEmpty(this.staticGroupObjectClass) )
            {
                 setAllGroupsFilter(
                        "(|(objectclass=" + this.staticGroupObjectClass +
                        ")(objectclass=" + this.dynamicGroupObjectClass +"))");
            }
            else
            {
               if(isStringNullOrEmpty(this.dynamicGroupObjectClass) )
               {
                    setAllGroupsFilter
                        ("(objectclass=" + this.staticGroupObjectClass + ")");
                }
                else
                {
                    setAllGroupsFilter
                      ("(objectclass=" + this.dynamicGroupObjectClass + ")");
                }
            }
        }
        
        // The dynamic name attribute is added only when it differs from the static one ignoring
        // case, so the same attribute is not requested twice.
        if(!isStringNullOrEmpty(dynamicGroupNameAttribute) && !dynamicGroupNameAttribute.equalsIgnoreCase(staticGroupNameAttribute)){
				getGroupAttrs = plusGuidAttr(new String[] { 
						staticGroupNameAttribute, dynamicGroupNameAttribute });
				// getStaticMemberDNAttrs is the same but with userNameAttribute added
				getStaticMemberDNAttrs =  plusGuidAttr(new String[] { 
		    			userNameAttribute, 
		    			staticGroupNameAttribute, 
		    			dynamicGroupNameAttribute});
			}else{
				getGroupAttrs = plusGuidAttr(new String[] { staticGroupNameAttribute });
				getStaticMemberDNAttrs = plusGuidAttr(new String[] { userNameAttribute,
	    				staticGroupNameAttribute });
			}
			
			if(!isStringNullOrEmpty(dynamicMemberURLAttribute) && !isStringNullOrEmpty(dynamicGroupNameAttribute)){
				getDynamicGroupAttrs = plusGuidAttr(new String[] { 
						dynamicGroupNameAttribute, dynamicMemberURLAttribute });
	    	}else if(!isStringNullOrEmpty(dynamicMemberURLAttribute)){
	    		getDynamicGroupAttrs = plusGuidAttr(new String[] {
	    						staticGroupNameAttribute, dynamicMemberURLAttribute });
	    	}
	    	
	    	// getGroupMemberAttrs
	    	if( !isStringNullOrEmpty(dynamicMemberURLAttribute)){
	    		getGroupMemberAttrs = new String[] { staticMemberDNAttribute,
	    						dynamicMemberURLAttribute };
			}else{
					getGroupMemberAttrs = new String[] { staticMemberDNAttribute };
			}

		
		getUserAttrs = new String[] {userNameAttribute};
		getMemberOfAttrs = new String[] {userDynamicGroupDNAttribute};	

        // serverInfo must hold at least one entry; index 0 is the starting server and supplies the
        // referral rebind credentials.
        currServerInfo = (LDAPServerInfo)serverInfo.elementAt(0);
        currServerInfoIdx = 0;

        if( followReferrals )
        {
            // An anonymous setup also rebinds anonymously on referred servers, using an empty DN
            // and password.
            if( bindAnonymously )
                rebindImpl = new LDAPAtnRebindImpl("", "");
            else
                rebindImpl = new LDAPAtnRebindImpl(
                currServerInfo.getPrincipal(), currServerInfo.getCredential());
        }

        userConstraints = new LDAPSearchConstraints();
        if( followReferrals )
        {
            userConstraints.setReferrals(true);
            userConstraints.setRebindProc(rebindImpl);
        }

        groupConstraints = new LDAPSearchConstraints();
        if( followReferrals )
        {
            groupConstraints.setReferrals(true);
            groupConstraints.setRebindProc(rebindImpl);
        }

        getGroupConstraints = new LDAPSearchConstraints();
        getGroupConstraints.setBatchSize(100);
        // In this LDAP library a maximum of 0 means no limit on the number of results, and results
        // arrive in batches of 100.
        getGroupConstraints.setMaxResults(0);
        if( followReferrals )
        {
            getGroupConstraints.setReferrals(true);
            getGroupConstraints.setRebindProc(rebindImpl);
        }

        getUserConstraints = new LDAPSearchConstraints();
        getUserConstraints.setBatchSize(100);
        getUserConstraints.setMaxResults(0);
        if( followReferrals )
        {
            getUserConstraints.setReferrals(true);
            getUserConstraints.setRebindProc(rebindImpl);
        }

        // Apply the results time limit to the search constraints
        // (if the value is positive)
        if ( this.resultsTimeLimit > 0 )
          updateResultsTimeLimit( this.resultsTimeLimit );

        // Both pools share poolSize and keepAliveEnabled. They are rebuilt the same way in
        // authenticate, so any change here must be mirrored there.
        defaultConnPool = new Pool( new LDAPFactory(keepAliveEnabled), poolSize );
        authConnPool = new Pool( new LDAPFactory(keepAliveEnabled), poolSize );
    }

    /**
     * Get a connection from the default connection pool.
     */
    public LDAPConnection getConnection()
    {
        return getConnection(defaultConnPool);
    }

    private LDAPConnection getConnection(Pool pool)
    {
        try {
            LDAPConnection conn = null;
            conn = (LDAPConnection) pool.getInstance();
            if(logATN.isDebugEnabled()) logATN.debug("getConnection return conn:" + conn);
            return conn;
        }
        catch( InvocationTargetException e )
        {
            throw new LDAPAtnDelegateException(SecurityLogger.getCouldNotGetConnection(), e);
        }
    }

    /**
     * Return the connection to the default connection pool.
     *
     */
    public void returnConnection(LDAPConnection conn)
    {
    	returnConnection(defaultConnPool,conn);
    }

    void returnConnection(LDAPConnectionWrapper connWrapper)
    {
        if (connWrapper != null) {
            // The field is read directly rather than through getConn, so returning an unused
            // wrapper never pulls a connection from the pool.
            returnConnection(connWrapper.conn);
        }
    }

    private void returnConnection(Pool pool, LDAPConnection conn)
    {
        if( conn != null )
        {
            if(logATN.isDebugEnabled()) logATN.debug("returnConnection conn:" + conn);
            pool.returnInstance(conn);
        }
    }

    /**
     * Authenticate the user against the LDAP server.
     * The DN of the user is looked up (retried once after a timeout or a
     * connection failure, with fresh connection pools), then a bind is
     * made with that DN and the given password.
     *
     * @return the WebLogic-specified username of the successfully authenticated
     * user iff authentication succeeded, otherwise null.
     */
    public String authenticate(String name, String passwd)
    {
    	LDAPConnection adminConn = null;
        String userDN = null;
        if(logATN.isDebugEnabled()) { logATN.debug("authenticate user:" + name); }
        
        // Runs at most twice. A null DN ends neither try, so an unknown user is searched for
        // again; with the cache on, the second lookup is answered by the not-found marker that the
        // first one stored.
        for( int tryNumber = 1; userDN == null && tryNumber <= 2;  tryNumber++)  // retry on timeout
        {
            adminConn = getConnection();
            try 
            {
                userDN = getDNForUser(new LDAPConnectionWrapper(adminConn), name, true);
            } catch (LDAPException le) 
            {
                // Connection-level codes, and an invalid-credentials answer on the lookup
                // connection, are all handled alike: both pools are rebuilt and the lookup is
                // tried once more.
                if ( le.getLDAPResultCode() == 80      // other
                    || le.getLDAPResultCode() == 81    // server down
                    || le.getLDAPResultCode() == 85    // timeout
                    || le.getLDAPResultCode() == LDAPException.TIME_LIMIT_EXCEEDED 
                    || le.getLDAPResultCode() == LDAPException.INVALID_CREDENTIALS ) 
                {
                    // This holds the same lock as initialize, so two failing threads cannot
                    // interleave while swapping the pool fields.
                    synchronized (this) {
                        //1st check for timeOutException. We retry because the connection may be stale
                        if( le.getLDAPResultCode() == LDAPException.TIME_LIMIT_EXCEEDED
                            || le.getLDAPResultCode() == 85 )    
                        {
                            SecurityLogger.logLdapRequestTimeout(logATN, this.resultsTimeLimit, tryNumber );
                        }
                        else 
                        {   
                            if( logATN.isDebugEnabled() )
                                logATN.debug("LDAP exception: " + le);
                        }
                        // The connection goes back to the old pool before that pool is closed.
                        // Nulling adminConn below stops the finally block from handing it to the
                        // new pool, whose field now replaces the old one.
                        returnConnection(adminConn); //return bad connection to pool
                        defaultConnPool.close(); //flush bad connections
                        defaultConnPool = new Pool( new LDAPFactory(keepAliveEnabled), poolSize );
                        authConnPool.close(); //flush auth pool 
                        authConnPool = new Pool( new LDAPFactory(keepAliveEnabled), poolSize );
                        adminConn = null;
                        if( tryNumber == 2 )
                            handleLdapException(le, null); // no more retries, report the error
                    }
                } 
                else 
                {
                    // After any other error the connection is discarded, not pooled. It is nulled
                    // so the finally block returns nothing.
                    disconnectConnection(adminConn);
                    adminConn = null;
                    handleLdapException(le, null);
                }
            } 
            finally
            {
                returnConnection(adminConn);
            }
        }
        // if we couldn't find a DN for that username, then the authentication
        // failed

        // at this point, we have a user DN, we attempt to authenticate it with
        // just a plain jane bind...
        if ( userDN != null && !(passwd == null || "".equals(passwd)) )
        {
            if(logATN.isDebugEnabled())
            {
                logATN.debug("authenticate user:" + name + " with DN:" + userDN);
            }
            LDAPConnection authConn = getConnection(authConnPool);
            try
            {
                // LDAP protocol version 3 simple bind as the user. Only connections from
                // authConnPool are ever rebound as a user here, so default pool connections keep
                // their own identity.
                authConn.bind(3, userDN, passwd);
                if(logATN.isDebugEnabled()) logATN.debug("authentication succeeded");
            } catch (LDAPException lae)
            {
                switch( lae.getLDAPResultCode() )
                {
                    // Only these two codes mean the password or method was rejected. Every other
                    // code is treated as a connection problem.
                    case LDAPException.INAPPROPRIATE_AUTHENTICATION: //48
                    case LDAPException.INVALID_CREDENTIALS: //49
                        // the bind was rejected: authentication failed
                        if(logATN.isDebugEnabled())
                            logATN.debug("authentication failed " + lae.getLDAPResultCode() );
                        return null;
                    default:
                        // The failed connection is dropped and nulled so the finally block does
                        // not put it back into authConnPool.
                        disconnectConnection(authConn);
                        authConn = null;
                        handleLdapException(lae, null);
                }
            } 
            finally 
            {
                returnConnection(authConnPool, authConn);
            }
            
            String username = null;
            
            if( this.useRetrievedUserNameAsPrincipal ) 
            {
                // get an admin connection for looking up the stored name
                adminConn = getConnection(); 
                try 
                {
                    username = getUsernameFromDNName(name, userDN, new LDAPConnectionWrapper(adminConn));
                    return username;
                } catch (LDAPException e) 
                {
                    disconnectConnection(adminConn);
                    adminConn = null;
                    handleLdapException(e, null);
                } 
                finally 
                {
                    returnConnection(adminConn);
                } 
           } 
           else 
           {
               // Without useRetrievedUserNameAsPrincipal, the name exactly as entered becomes the
               // principal, not the directory's spelling of it.
               username = name;
           }
           return username;
        } 
        return null;
    
    }
    
    private String getUsernameFromDNName(String name, String userDN, LDAPConnectionWrapper conn) throws LDAPException
    {
        String username = null;
        if(userCacheEnabled)
        {
            // Cache lookups count toward the statistics only when cacheStatisticsEnabled is set,
            // and any non-null result counts as a hit.
            username = userCache.getRetrievedName(name, true);
            if(cacheStatisticsEnabled)
            {
                userCache.incAtnCacheQueries();
                if (username != null)
                    userCache.incAtnCacheHits();
            }
        }
        
        if(username == null)    
        {
            // No username in cache
            if (retrievePrincipalFromUserDN) {
                // PRINCIPAL NAME
                // we need to retrieve the username based the userDN
                if(logATN.isDebugEnabled())
    	              logATN.debug("Retrieving username from DN.");
    		      // For example, DN "uid=jdoe,ou=people,dc=example,dc=com" with userNameAttribute
    		      // "uid" yields "jdoe". The first RDN whose type matches, ignoring case, wins.
    		      String[] list = LDAPDN.explodeDN(userDN, false);
    		      for (int i = 0; i < list.length; i++) 
    		      {
                  String attrib = list[i].substring(0, list[i].indexOf('='));
                  // check if the attribute type match
                  if (attrib.length() == userNameAttribute.length() && 
                      attrib.equalsIgnoreCase(userNameAttribute)) 
                  {
                      username = list[i].substring(list[i].indexOf('=') + 1);
                      break;	
                  }
              }
            }
            // Falls back to the entry's first userNameAttribute value when the DN holds no RDN of
            // that type, or when DN parsing is turned off.
            if (username == null) 
            {
                // retrieve the username from the second query and the userNameAttribute
                if(logATN.isDebugEnabled())
                   logATN.debug("Retrieving username from username attribute: " + this.userNameAttribute);
                LDAPEntry userEntry = this.getEntryForUser(conn, name, true );
                LDAPAttribute attrib = userEntry.getAttribute(this.userNameAttribute);
                if (attrib != null) 
                {
                   String[] values = attrib.getStringValueArray();
                   if (values != null && values.length > 0) 
                       username = values[0];
                }
            }
        }
        
        //if username is still null, lets return the username specified in the credentials
        if (username == null) username = name;
        
        if(logATN.isDebugEnabled())
            logATN.debug("Retrieved username from LDAP :" + username);
        
        return username;
    }

    /**
     * Note that any thrown exception is likely caught on a higher level and it
     * would be caught by <code>handleLdapException()</code>
     *
     * This version finds the DN for a user's name via a search. It depends on
     * the <code>userFromNameFilter</code> that was setup during realm startup.
     *
     * The user specified by "name" must be unique in the user tree.
     *
     * @param conn connection to use for making potential LDAP query to retrieve the DN
     * @param user name of the user
     * @param authenticating is this call during authentication?
     * @return the DN of the user, or null if not found.
     */
    public String getDNForUser(
                          LDAPConnection conn,
                          String user,
                          boolean authenticating)
        throws LDAPException
    {
        return getDNForUser(getConnectionWrapper(conn), user, authenticating);
    }

    /**
     * Note that any thrown exception is likely caught on a higher level and it
     * would be caught by <code>handleLdapException()</code>
     *
     * This version finds the DN for a user's name via a search. It depends on
     * the <code>userFromNameFilter</code> that was setup during realm startup.
     *
     * The user specified by "name" must be unique in the user tree.
     *
     * @param connWrapper connection to use for making potential LDAP query to retrieve the DN
     * @param user name of the user
     * @param authenticating is this call during authentication?
     * @return the DN of the user, or null if not found.
     */
    public String getDNForUser(
                        LDAPConnectionWrapper connWrapper,
                        String user,
                        boolean authenticating)
        throws LDAPException
    {
        LDAPSearchResults search = null;
        String userDN = null;
        // Lookups with the User Account Control filter are cached
        // separately from the others.
        boolean authenticatingWithFilter = authenticating && ( userAccountControlFilter != null);
        // The cache separates entries by whether the User Account Control filter applied and by
        // checkUserEnabledAttribute, so a DN found without those checks is not reused by a lookup
        // that requires them.
        if (userCacheEnabled)
        {
            userDN  = userCache.getUserDN(user, authenticatingWithFilter, this.checkUserEnabledAttribute);
            if(cacheStatisticsEnabled)
            {
                userCache.incAtnCacheQueries();
                if (userDN != null)
                    userCache.incAtnCacheHits();
            }
        }
        if (userDN == null)
        {
            // No DN in cache
            String filter ;
            //check to see if User Account Control is enabled
            //when authenticating
            filter = printf(this.userFromNameFilter, 'u', getEncodedStringRepresentation(user));
            // For example, userFromNameFilter "(&(uid=%u)(objectclass=person))" and user "jdoe"
            // give "(&(uid=jdoe)(objectclass=person))"; with a control filter F it becomes
            // "(&(&(uid=jdoe)(objectclass=person))F)".
            if(authenticatingWithFilter)
            {
                 filter = "(&" + filter + userAccountControlFilter + ")";
            }
            if(logATN.isDebugEnabled())
            {
                logATN.debug("getDNForUser search(\"" + this.userBaseDN + "\", \"" +
                   filter + "\", " + scopeToString(this.userScope) + ")");
            }
         
            search = connWrapper.getConn().search(this.userBaseDN, this.userScope,
                                filter, this.userAttrs, false, this.userConstraints);

            // Only the first match is used, so the name must be unique under userBaseDN.
            if( search.hasMoreElements() )
            {
                LDAPEntry entry = (LDAPEntry) search.next();
                userDN = entry.getDN();

                // These attributes are in the entry only when guidAttribute is non-empty.
                // Otherwise userAttrs stays {"1.1"}, which asks the server for no attributes.
                if (this.checkUserEnabledAttribute) {
                    String userEnabled = getStringAttr(entry,
                        "orclisenabled" );
                    String userAccountEnabled = getStringAttr(entry,
                        "orclaccountenabled" );
                    String userAccountLocked = getStringAttr(entry,
                        "orcluseraccountlocked" );
                    // The account counts as unusable if orclisenabled is "DISABLED" in any case,
                    // orclaccountenabled is exactly "0", or orcluseraccountlocked is exactly "1".
                    if( (userEnabled != null &&  userEnabled.equalsIgnoreCase("DISABLED"))
                         || (userAccountEnabled != null && userAccountEnabled.equals("0"))
                         || (userAccountLocked != null && userAccountLocked.equals("1")) ) {
                        if (userCacheEnabled) {
                            // The disabled outcome is cached as a marker, so later lookups skip
                            // the search and still get null.
                            userCache.putUserDN(user, authenticatingWithFilter, true, "_DISABLED_");
                        }
                        if(logATN.isDebugEnabled())
                        {
                            logATN.debug("DN for user " + user + ": " + userDN + " is disabled.");
                        }
                        userDN = null;
                        return userDN;
                    }
		        }

		        if (userCacheEnabled)
                {
    			    userCache.putUserDN(user, authenticatingWithFilter, this.checkUserEnabledAttribute, userDN);
                    String retrievedName = null;
                    LDAPAttribute attrib = entry.getAttribute(userNameAttribute);
                    if (attrib != null) 
                    {
                        String[] values = attrib.getStringValueArray();
                        if (values != null && values.length > 0)
                            retrievedName = values[0];
                        
                    }
                    userCache.putRetrievedName(user, true, retrievedName);
    			    cacheGuid(user, true, this.getGuid(entry));
                }
            } else {
                if (userCacheEnabled) {
                    // Caching the not-found marker also turns the second try in authenticate into
                    // a cache hit.
                    userCache.putUserDN(user, authenticatingWithFilter, this.checkUserEnabledAttribute, "_NOT_EXIST_");
                }
            }
        }

        if(logATN.isDebugEnabled())
        {
            logATN.debug("DN for user " + user + ": " + userDN);
        }

        // Markers read from the cache count as hits above but are never returned to callers.
        if ("_NOT_EXIST_".equals(userDN) || "_DISABLED_".equals(userDN)) {
            userDN = null;
        }

        return userDN;
    }

}
