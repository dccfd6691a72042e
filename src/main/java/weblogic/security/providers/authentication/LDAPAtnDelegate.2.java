package weblogic.security.providers.authentication;

import com.bea.common.logger.spi.LoggerSpi;
import com.bea.common.security.SecurityLogger;
import com.bea.common.security.utils.LDAPServerInfo;
import java.util.Vector;
import netscape.ldap.LDAPException;

import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.BeanUpdateListener;
import weblogic.descriptor.BeanUpdateRejectedException;
import weblogic.management.utils.InvalidCursorException;
import weblogic.security.utils.Pool;

/**
 * LDAP helper class. It keeps the provider settings and a default and an
 * authentication connection pool.
 */
public class LDAPAtnDelegate {

	/* Authentication log */
    protected static LoggerSpi logATN = null;

    /* Identity assertion log */
    protected static LoggerSpi logIA  = null;

	/**
	 * This is the size used when the pools are rebuilt, until ConnectionPoolSize is changed.
	 */
	private int poolSize = 6;
	protected Vector serverInfo;

	/* build a listener to update the mbbean attributes that can be changed dynamically */
	private BeanUpdateListener createBeanUpdateListener() {

        // The listener applies changed MBean attributes to this delegate at activation time, so a
        // running provider picks them up without a restart.
        return new BeanUpdateListener() {


            // Updates are never rejected at the prepare stage.
            public void prepareUpdate(BeanUpdateEvent event) throws BeanUpdateRejectedException {
            }

            public void activateUpdate(BeanUpdateEvent event) {
                if (event.getSourceBean() instanceof LDAPAuthenticatorMBean) {

                    LDAPAuthenticatorMBean mBean = (LDAPAuthenticatorMBean) event.getSourceBean();
                    BeanUpdateEvent.PropertyUpdate[] propertyUpdates = event.getUpdateList();
                    boolean updateInfo = false;
                    boolean updateCache = false;
                    boolean updatePool = false;

                    // Flags are only collected inside the loop, so the pools and the user cache
                    // are rebuilt at most once per event, however many attributes changed
                    // together.
                    for (int i = 0; i < propertyUpdates.length; i++) {
                        String propName = propertyUpdates[i].getPropertyName();

                        // logATN starts as null, so it must be assigned before any update is
                        // activated.
                        if (logATN.isDebugEnabled()) {

                            logATN.debug("\n\tChanged attributes: " + propName + "\n\tisDynamic:" + propertyUpdates[i].isDynamic());
                        }
                        // This test is separate from the else-if chain below. The cache attributes
                        // also match the next list, so they set updateCache, updateInfo and
                        // updatePool.
                        if( propName.equalsIgnoreCase("CacheEnabled") || propName.equalsIgnoreCase("CacheSize") ||
                            propName.equalsIgnoreCase("CacheTTL"))
                        {
                            updateCache = true;
                        }

                        /* if any of these attributes change, re-create the connection pools */
                        if( propName.equalsIgnoreCase("CredentialEncrypted") ||
                            propName.equalsIgnoreCase("Credential") ||
                            propName.equalsIgnoreCase("Port") ||
                            propName.equalsIgnoreCase("Host") ||
                            propName.equalsIgnoreCase("SSLEnabled") || 
                            propName.equalsIgnoreCase("Principal")||
                            propName.equalsIgnoreCase("CacheEnabled") ||
                            propName.equalsIgnoreCase("CacheSize") ||
                            propName.equalsIgnoreCase("CacheTTL") ||
                            propName.equalsIgnoreCase("ConnectionRetryLimit")) {
                            // Server connection settings set both flags, so a change here rebuilds
                            // the server info and both pools.
                            updateInfo = true;
                            updatePool = true;
                        } 
                        else if (propName.equalsIgnoreCase("ConnectionPoolSize")) {
                            // The new size must be stored before the flag is acted on, because the
                            // rebuilt pools below are created with poolSize.
                            setConnectionPoolSize(mBean.getConnectionPoolSize());
                            updatePool = true;

                        }
                        else if(propName.equalsIgnoreCase("KeepAliveEnabled")) {
                        	  // Stored first because each new LDAPFactory below is built with the
                        	  // current keepAliveEnabled value.
                        	  setKeepAliveEnabled(mBean.isKeepAliveEnabled());
                              updatePool = true;
                        }
                        else if(propName.equalsIgnoreCase("ConnectTimeout")) {
                          // A timeout change does not rebuild the pools; only the socket factory
                          // used for authentication is reset.
                          setConnectTimeout(mBean.getConnectTimeout());
                          /* Reset the attribute that controls the socket factory timeout */
                          resetAtnSocketFactory();

                       }
                       else if(propName.equalsIgnoreCase("ParallelConnectDelay")) {
                         // From here down, each setting takes effect through its setter alone and
                         // leaves the pools untouched.
                         setParallelConnectDelay(mBean.getParallelConnectDelay());
                       } else if (propName.equalsIgnoreCase("ResultsTimeLimit")) {
                            updateResultsTimeLimit(mBean.getResultsTimeLimit());
                        }
                        else if(propName.equalsIgnoreCase("UseRetrievedUserNameAsPrincipal")) {

                          setUseRetrievedUserNameAsPrincipal(mBean.getUseRetrievedUserNameAsPrincipal());
                        }
                        else if(propName.equalsIgnoreCase("RetrievePrincipalFromUserDN")) {

                            setRetrievePrincipalFromUserDN(mBean.getRetrievePrincipalFromUserDN());
                        } 
                        else if(propName.equalsIgnoreCase("UserSearchScope")){
                        	
                        	setUserSearchScope(mBean.getUserSearchScope());
                        } else if( propName.equalsIgnoreCase("UserBaseDN")) {
                            setUserBaseDN(mBean.getUserBaseDN());
                        }                        
                        else if( propName.equalsIgnoreCase("GroupBaseDN")) {
                            setGroupBaseDN(mBean.getGroupBaseDN());
                        }
                        else if( propName.equalsIgnoreCase("MatchGroupBaseDN")) {
                            setMatchGroupBaseDN(mBean.getMatchGroupBaseDN());
                        }  
                        else if( propName.equalsIgnoreCase("GroupMembershipSearching")) {
                            setGroupMembershipSearching(mBean.getGroupMembershipSearching());
                        }
                        else if( propName.equalsIgnoreCase("MaxGroupMembershipSearchLevel")) {
                            setMaxGroupMembershipSearchLevel(mBean.getMaxGroupMembershipSearchLevel());
                        }      
                        else if( propName.equalsIgnoreCase("IgnoreDuplicateMembership")) {
                            setIgnoreDuplicateMembership(mBean.getIgnoreDuplicateMembership());
                        }      
                        else if( propName.equalsIgnoreCase("GroupSearchScope")) {
                        	setGroupSearchScope(mBean.getGroupSearchScope());
                        }
                        else if( propName.equalsIgnoreCase("EnableGroupMembershipLookupHierarchyCaching") ||
                        		 propName.equalsIgnoreCase("MaxGroupHierarchiesInCache") ||
                        	     propName.equalsIgnoreCase("GroupHierarchyCacheTTL")) {
                        	// Any of these three attributes re-reads all of them from the MBean.
                        	// If two change in one event, the cache is initialized once for each.
                        	initializeGroupMembershipCache(mBean);
                        }
                        else if( propName.equalsIgnoreCase("UseMemberuidForGroupSearch") ||
                                 propName.equalsIgnoreCase("GroupFromUserFilterForMemberuid")) {
                            setUseMemeruid(mBean);
                        }
                        else if( propName.equalsIgnoreCase("RetrieveUserAccountControl")) {
                            setUserAccountControlFilter(mBean);
                        }
                        else if( propName.equalsIgnoreCase("CheckUserEnabledAttribute")) {
                            setCheckUserEnabledAttribute(mBean);
                            // userAttrs is rebuilt only when a GUID attribute is configured.
                            // Otherwise it keeps its previous value, which by default is {"1.1"}.
                            if(!isStringNullOrEmpty(guidAttribute)) {
                            	
                            // This reads the flag that setCheckUserEnabledAttribute set just
                            // above, so those two steps must stay in this order.
                            if( checkUserEnabledAttribute)
                                userAttrs = new String[]{guidAttribute, userNameAttribute, "orclisenabled",
                                                         "orclaccountenabled", "orcluseraccountlocked"};
                            else
                                userAttrs = new String[]{guidAttribute, userNameAttribute};
                            }
                        }
                    }

                    /* In this case, the connection pool
                            has to be re-created */
                    if (updateInfo) {
                        // The server list is refreshed before any pool is closed and recreated.
                        setServerInfo(mBean);

                        if (logATN.isDebugEnabled()) {

                            logATN.debug("LDAP Server attributes were changed, conneciton pool will be re-constructed then.");
                        }
                        //destroy the old pool
                        defaultConnPool.close();
                        // Create a connection pool with the requested size.
                        defaultConnPool
                                = new Pool(
                                        new LDAPFactory(keepAliveEnabled),
                                        poolSize);
                    }

                    /* Just when pool attributes change */
                    if (updatePool) {
                        // Because updateInfo always sets updatePool as well, this block also runs
                        // after the one above, and the default pool built there is closed and
                        // replaced again.
                        if (logATN.isDebugEnabled()) {

                            logATN.debug("Connection pool attributes were changed, connection pool will be re-constructed then.");
                        }

                        //destroy the old pool
                        defaultConnPool.close();
                        // Create a connection pool with the requested size.
                        defaultConnPool
                                = new Pool(
                                        new LDAPFactory(keepAliveEnabled),
                                        poolSize);

                        //destroy the old pool
                        authConnPool.close();
                        // Create a connection pool with the requested size.
                        authConnPool
                                = new Pool(
                                        new LDAPFactory(keepAliveEnabled),
                                        poolSize);
                    }
                    
                    /* In this case, the user cache has to be re-initialized. */
                    if(updateCache) {
                        
                        // The user cache is re-initialized after the pools have been rebuilt.
                        initializeUserCache( mBean);
                     }
                }
            }

            // Nothing is changed before activateUpdate, so a rollback has nothing to undo.
            public void rollbackUpdate(BeanUpdateEvent event) {}
        };
    }

	/**
	 * This value is read each time a new LDAPFactory is created for a pool, so changing it affects
	 * only pools built afterwards.
	 */
	private boolean keepAliveEnabled = false;

   
	private String dynamicMemberURLAttribute;
	protected String userNameAttribute;
	protected String guidAttribute;
	private String userDynamicGroupDNAttribute;
	protected String userBaseDN;
	protected String groupBaseDN;
	protected boolean matchGroupBaseDN = false;

	/**
	 * "1.1" is the LDAP request for no attributes. It is replaced with real attribute names only
	 * when a GUID attribute is configured.
	 */
	protected String[] userAttrs = new String[] {"1.1"};

	protected int userScope=2;
	protected int groupScope=2;

	private Pool defaultConnPool;
	private Pool authConnPool;
	private boolean followReferrals = false;
	private boolean bindAnonymously = false;
	private int resultsTimeLimit = 0;
	private int connectTimeout = 0;
	private int parallelConnectDelay = 0;


	
	//search attributes for group nested memberships
	private boolean hierarchicalGroupMemberships = false;


	/**
	 * The string and the scope value derived from it by makeScope are set together, so they stay
	 * consistent.
	 */
	void setUserSearchScope(String s) {
		userSearchScope = s;
		userScope=makeScope("user", userSearchScope);

	}

	/**
	 * An empty string is stored as null, so the getter returns either null or a non-empty value.
	 */
	void setUserDynamicGroupDNAttribute(String attr) {

		userDynamicGroupDNAttribute = attr;
		// Treat empty strings as null values.
		if ( userDynamicGroupDNAttribute != null && userDynamicGroupDNAttribute.length() == 0 )
		    userDynamicGroupDNAttribute = null;
	}

	public String getUserDynamicGroupDNAttribute() {
	    return userDynamicGroupDNAttribute;
	}

	void setUserObjectClass(String userObjectClass) {
		this.userObjectClass=userObjectClass;
	}

	void setUserNameAttribute(String userNameAttribute) {
		this.userNameAttribute=userNameAttribute;
	}

	void setGuidAttribute(String guidAttribute) {
		this.guidAttribute=guidAttribute;
	}

	String getUserNameAttribute() {
	    return userNameAttribute;
	}

    String getGuidAttribute() {
        return guidAttribute;
    }


	void setUserBaseDN(String userBaseDN) {
		this.userBaseDN=userBaseDN;
	}

    //individual user attributes
    private String userObjectClass;
    private String userSearchScope;
    protected String userFromNameFilter;
    public String allUsersFilter ;
 
    //individual group attributes
    protected String groupSearchScope;
    protected String groupFromNameFilter;
    protected String allGroupsFilter;
    protected String staticGroupObjectClass;
    private String staticGroupNameAttribute, staticMemberDNAttribute;
    protected String staticGroupDNsfromMemberDNFilter;
    private String dynamicGroupObjectClass, dynamicGroupNameAttribute;

    private String userAccountControlFilter;
    private boolean useRetrievedUserNameAsPrincipal = false;
    private boolean retrievePrincipalFromUserDN = true;
    private boolean checkUserEnabledAttribute = false;
    private boolean ignoreDuplicateMembers = false;

    private String groupMembershipSearching;
    private int groupMembershipSearchingType;
    private int minimumPasswordLength;
   

    void setUserFromNameFilter(String filter) { userFromNameFilter = filter; }

    void setAllUsersFilter(String filter) { allUsersFilter = filter; }

    
    
	void setGroupBaseDN(String groupBaseDN) {
		this.groupBaseDN=groupBaseDN;
	}

	/**
	 * This can only turn matching on. A false argument leaves an earlier true in place. The system
	 * property "true", in any case, forces it on.
	 */
	void setMatchGroupBaseDN(boolean matchGroupBaseDN) {
		// The system property can turn the matching on whatever the console setting is
		String matchGroupBaseDN_sys = System.getProperty("weblogic.security.providers.authentication.ldap.matchGroupBaseDN");
		// For example, an argument of false with the property set to "TRUE" still sets
		// matchGroupBaseDN to true.
		if (matchGroupBaseDN || (matchGroupBaseDN_sys != null && matchGroupBaseDN_sys.equalsIgnoreCase("true")))
			this.matchGroupBaseDN = true;
	}

    /**
     * The string and groupScope are set together for the same reason as the user scope.
     */
    void setGroupSearchScope(String s) {
    	groupSearchScope = s;
        groupScope = makeScope("group", groupSearchScope);
    }

    void setGroupFromNameFilter(String filter) { groupFromNameFilter = filter; }

    void setAllGroupsFilter(String filter) { allGroupsFilter = filter; }

    void setStaticGroupObjectClass(String objectClass) { staticGroupObjectClass = objectClass; }

    void setStaticGroupNameAttribute(String attr) { staticGroupNameAttribute = attr; }

    String getStaticGroupNameAttribute() { return staticGroupNameAttribute; }

    void setStaticMemberDNAttribute(String attr) { staticMemberDNAttribute = attr; }

    String getStaticMemberDNAttribute()  { return staticMemberDNAttribute;  }

    void setStaticGroupDNsfromMemberDNFilter(String filter) { staticGroupDNsfromMemberDNFilter = filter; }

    void setDynamicGroupObjectClass(String objectClass) {
        dynamicGroupObjectClass = objectClass;
        // Treat empty strings as null values.
        if ( dynamicGroupObjectClass != null && dynamicGroupObjectClass.length() == 0 )
            dynamicGroupObjectClass = null;
    }

    String getDynamicGroupObjectClass() { return dynamicGroupObjectClass; }

    void setDynamicGroupNameAttribute(String attr) {
        dynamicGroupNameAttribute = attr;
        // Treat empty strings as null values.
        if ( dynamicGroupNameAttribute != null && dynamicGroupNameAttribute.length() == 0 )
            dynamicGroupNameAttribute = null;
    }

    String getDynamicGroupNameAttribute() { return dynamicGroupNameAttribute; }

    void setDynamicMemberURLAttribute(String attr) {
        dynamicMemberURLAttribute = attr;
        // Treat empty strings as null values.
        if ( dynamicMemberURLAttribute != null && dynamicMemberURLAttribute.length() == 0 )
            dynamicMemberURLAttribute = null;
    }
    
    public String getDynamicMemberURLAttribute() {
    	return dynamicMemberURLAttribute;
        }


	void setMinimumPasswordLength(int n) {
		minimumPasswordLength=n;
	}


	void setFollowReferrals(boolean b) {
		followReferrals=b;
	}



	boolean getFollowReferrals() {
		return followReferrals;
	}

	void setBindAnonymouslyOnReferrals(boolean b) {
		bindAnonymously = b;
	}



	boolean getBindAnonymouslyOnReferrals() {
		return bindAnonymously;
	}

	void setResultsTimeLimit(int i) {
		resultsTimeLimit = i;
	}

	int getResultsTimeLimit() {
		return resultsTimeLimit;
	}

	void setConnectTimeout(int i) {
		connectTimeout = i;
	}

	int getConnectTimeout() {
		return connectTimeout;
	}

	void setConnectionPoolSize(int poolSize) {
		this.poolSize = poolSize;
	}

	int getConnectionPoolSize() {
		return poolSize;
	}

	void setParallelConnectDelay(int i) {
		parallelConnectDelay = i;
	}

	int getParallelConnectDelay() {
		return parallelConnectDelay;
	}


	void setHierarchyGroupMemberships(boolean b) {
		hierarchicalGroupMemberships = b;
	}


	boolean getHierarchyGroupMemberships() {
		return hierarchicalGroupMemberships;
	}


    /**
     * Null or unknown values fall back to "unlimited".
     * Search types: 2 unlimited, 1 limited, 0 off.
     */
    public void setGroupMembershipSearching(String searchStyle) {
    	// Matching is case-insensitive, and the stored name is always the lower-case form. For
    	// example, "LIMITED" gives "limited" and 1, and "foo" gives "unlimited" and 2.
    	if (searchStyle == null) {
    		groupMembershipSearching = "unlimited"; 
            groupMembershipSearchingType = 2;            
        }
        else if (searchStyle.equalsIgnoreCase("unlimited")) { 
        	groupMembershipSearching = "unlimited"; 
            groupMembershipSearchingType = 2;            
        } 
        else if (searchStyle.equalsIgnoreCase("limited")) {
            groupMembershipSearching = "limited";
            groupMembershipSearchingType = 1;            
        }

        else if (searchStyle.equalsIgnoreCase("off")) {
            groupMembershipSearching = "off";
            groupMembershipSearchingType = 0;
        }
        else {
            groupMembershipSearching = "unlimited";
            groupMembershipSearchingType = 2;
        }
    }


    public String getGroupMembershipSearching() { return groupMembershipSearching; }

    public int getGroupMembershipSearchingType() { return groupMembershipSearchingType; }
    
    private int maxGroupMembershipSearchLevel;
    /**
     * Negative levels are clamped to 0, so -3 is stored as 0. Other values are kept as given.
     */
    public void setMaxGroupMembershipSearchLevel(int level) {
        if(level < 0)
            maxGroupMembershipSearchLevel = 0;
        else
            maxGroupMembershipSearchLevel = level;
    }

    public int getMaxGroupMembershipSearchLevel() { return maxGroupMembershipSearchLevel; }

    public void setUseRetrievedUserNameAsPrincipal(boolean useRetrievedUserNameAsPrincipal) {

    	this.useRetrievedUserNameAsPrincipal = useRetrievedUserNameAsPrincipal;
    }

    public void setRetrievePrincipalFromUserDN(boolean retrievePrincipalFromUserDN) {
    	/* The system property can turn off the user dn based principal, no matter what the default
    	 * or console setting is */
        String retrievePrincipalFromUserDN_sys = System.getProperty("weblogic.security.providers.authentication.ldap.retrievePrincipalFromUserDN");
        // This can only turn the flag off; it starts as true. Once false, a later call with true
        // does not turn it back on. The property value "false" forces it off whatever the argument
        // is.
        if(!retrievePrincipalFromUserDN || (retrievePrincipalFromUserDN_sys != null && 
        		                            retrievePrincipalFromUserDN_sys.equalsIgnoreCase("false")))
        this.retrievePrincipalFromUserDN = false;
            
    }


    public boolean getUseRetrievedUserNameAsPrincipal() {

        return useRetrievedUserNameAsPrincipal;
    }

    public boolean getRetrievePrincipalFromUserDN() { return retrievePrincipalFromUserDN; }

	/**
	 * Only Active Directory MBeans change the filter. For any other MBean it returns early and
	 * leaves the previous filter, null by default, in place.
	 */
	public void setUserAccountControlFilter(LDAPAuthenticatorMBean provLDAPMBean) {
		if(!(provLDAPMBean instanceof ActiveDirectoryAuthenticatorMBean))
			return;

		ActiveDirectoryAuthenticatorMBean adMBean = (ActiveDirectoryAuthenticatorMBean)provLDAPMBean;

		String retrieveUserAccountControl_sys = System.getProperty("weblogic.security.providers.authentication.ldap.retrieveUserAccountControl");
		// The filter is set only when the MBean enables it and the system property is not "false"
		// in any case. Otherwise it is cleared to null.
		if(adMBean.getRetrieveUserAccountControl() &&
		   (retrieveUserAccountControl_sys == null || !retrieveUserAccountControl_sys.equalsIgnoreCase("false")))
            userAccountControlFilter = "(!(userAccountControl:1.2.840.113556.1.4.803:=2))";
		else
			userAccountControlFilter = null;
	}
 
    public String getUserAccountControlFilter() {
        return userAccountControlFilter;
    }
    
    /**
     * Only Oracle Internet Directory MBeans change the flag. For other MBeans the previous value,
     * false by default, stays.
     */
    public void setCheckUserEnabledAttribute(LDAPAuthenticatorMBean provLDAPMBean) {
        if(!(provLDAPMBean instanceof OracleInternetDirectoryAuthenticatorMBean))
            return;

        OracleInternetDirectoryAuthenticatorMBean oidMBean = (OracleInternetDirectoryAuthenticatorMBean)provLDAPMBean;

        String checkUserEnabledAttribute_sys = System.getProperty("weblogic.security.providers.authentication.ldap.oid.checkUserEnabledAttribute");
        // Either the MBean setting or the system property "true", in any case, turns the check on.
        if( oidMBean.getCheckUserEnabledAttribute() ||
                    (checkUserEnabledAttribute_sys != null && checkUserEnabledAttribute_sys.equalsIgnoreCase("true")))
            checkUserEnabledAttribute = true;
        else
            checkUserEnabledAttribute = false;
    }

    public boolean getCheckUserEnabledAttribute() {
        return checkUserEnabledAttribute;
    }

    public void setIgnoreDuplicateMembership(boolean b) { this.ignoreDuplicateMembers = b; }

    public boolean getIgnoreDuplicateMembership() { return this.ignoreDuplicateMembers; }

    public void setKeepAliveEnabled(boolean keepAliveEnabled) {
    	this.keepAliveEnabled = keepAliveEnabled;
    }

    /**
     * serverInfo has no initializer in this class, so it must be assigned before servers are
     * added.
     */
    public void addServerInfo(LDAPServerInfo serverInfo) {
        this.serverInfo.addElement(serverInfo);
    }

    public LoggerSpi getATNServiceLogger() {return logATN;}
    public LoggerSpi getIAServiceLogger() {return logIA;}

	public boolean haveCurrent(String cursor)
		throws InvalidCursorException {

		return LDAPAtnListerManager.haveCurrent(cursor);
	}

	public void advance(String cursor)
		throws InvalidCursorException {

		LDAPAtnListerManager.advance(cursor);
	}

	public void close(String cursor)
		throws InvalidCursorException {

		LDAPAtnListerManager.close(cursor);
	}

	/**
	 * An LDAPException from the name list is wrapped in LDAPAtnDelegateException, and the message
	 * names the cursor. The other cursor methods pass straight to LDAPAtnListerManager.
	 */
	public String getCurrentName(String cursor)
		throws InvalidCursorException {

		LDAPAtnNameList nameList = LDAPAtnListerManager.getNameList(cursor);

		try {
			return nameList.getCurrentName();
		} catch (LDAPException e) {
			throw new LDAPAtnDelegateException(SecurityLogger.getHaveCurrentError(cursor), e);
		}
	}
}
