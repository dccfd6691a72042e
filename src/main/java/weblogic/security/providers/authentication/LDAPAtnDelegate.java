package weblogic.security.providers.authentication;

import com.bea.common.logger.spi.LoggerSpi;
import com.bea.common.security.ProvidersLogger;
import com.bea.common.security.SecurityLogger;
import com.bea.common.security.service.LDAPSSLSocketFactoryLookupService;
import com.bea.common.security.service.ValidationFailedException;
import com.bea.common.security.utils.CSSPlatformProxy;
import com.bea.common.security.utils.LDAPServerInfo;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSchema;
import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPDN;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPModification;
import netscape.ldap.LDAPModificationSet;
import netscape.ldap.LDAPRebind;
import netscape.ldap.LDAPRebindAuth;
import netscape.ldap.LDAPSchema;
import netscape.ldap.LDAPSearchConstraints;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.LDAPSocketFactory;
import netscape.ldap.LDAPUrl;
import netscape.ldap.LDAPv2;
import netscape.ldap.util.DN;
import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.BeanUpdateListener;
import weblogic.descriptor.BeanUpdateRejectedException;
import weblogic.management.security.ProviderMBean;
import weblogic.management.security.authentication.GroupMembershipHierarchyCacheMBean;
import weblogic.management.utils.AlreadyExistsException;
import weblogic.management.utils.InvalidCursorException;
import weblogic.management.utils.InvalidParameterException;
import weblogic.management.utils.NotFoundException;
import weblogic.security.principal.PrincipalFactory;
import weblogic.security.providers.utils.GroupMembershipCache;
import weblogic.security.utils.CacheStatistics;
import weblogic.security.utils.Factory;
import weblogic.security.utils.Pool;

/**
 * This is a common delegate class for LDAP-based Atn providers.
 * Delegate that holds LDAP settings read from an LDAPAuthenticatorMBean. The loggers are static,
 * so they are shared by every instance.
 */
public class LDAPAtnDelegate{
    
    /**
     * Each new delegate reassigns both loggers for all instances. They stay null until a delegate
     * has been built through the MBean constructor.
     */
    /* Authentication log */
    protected static LoggerSpi logATN = null;
    /* Identity assertion log */
    protected static LoggerSpi logIA = null;

    /**
     * Inner class, so each instance is tied to one delegate. It gives the same DN and password for
     * every referral target.
     */
    class LDAPAtnRebindImpl implements LDAPRebind {
        private String dn = null;
        private String passwd = null;
        private LDAPAtnRebindImpl(String dn, String passwd){
            this.dn=dn;
            this.passwd=passwd;
        }
        /**
         * The host and port are only logged; they do not change the credentials returned. This
         * reads the static logATN, so a delegate must have set it first.
         */
        public LDAPRebindAuth getRebindAuthentication(String host, int port){
            if (LDAPAtnDelegate.logATN.isDebugEnabled()) {
                LDAPAtnDelegate.logATN.debug("Rebind to host " + host + ":" + port);
            }

            return new LDAPRebindAuth(dn, passwd);
        }
    }
    //LDAP Constants
    private static final int LDAP_VERSION=3;
    private static final int POOL_SIZE=6;
    private static final int MAXATTEMPTS = 2;

    /**
     * Read with Boolean.getBoolean, so only the value "true" in any case turns hierarchy
     * memberships on. If the property is absent or has any other value, the setting is false.
     */
    public static final String ADMIN_HIERARCHY_GROUP_PROP =
        "weblogic.security.hierarchyGroupMemberships";
    /**
     * When this property is set to a number, it wins over the MBean's pool size, because the
     * constructor applies it second.
     */
    public static final String LDAP_DELEGATE_POOL_SIZE_PROP =
         "weblogic.security.providers.authentication.LDAPDelegatePoolSize";
    private static final String NONE = "None";
    /**
     * Holds POOL_SIZE until the constructor applies the MBean value and then the system property.
     */
    private int poolSize =POOL_SIZE;

    protected ProviderMBean providerMBean;
    protected AuthenticationSecurityHelper securityHelper;
    protected String realmName;
    protected String domainName;
    protected Vector serverInfo;
    /**
     * The connection factory keeps this as the serverInfo element at currServerInfoIdx.
     */
    private LDAPServerInfo currServerInfo;
    private int currServerInfoIdx;
    private int nextCursorId;

    /**
     * This value is read each time a new LDAPFactory is created for a pool, so changing it affects
     * only pools built afterwards.
     */
    private boolean keepAliveEnabled = false;

    // user cache settings
    protected static final int defaultMaxEntriesInCache = 655;
    protected static final int defaultCacheTTL = 60;
    /**
     * A flag for turning on/off the LDAP provider's user caching subsystem
     */
    protected boolean userCacheEnabled = true;
    /**
     * A flag for turning user caching statistical logging on/off
     */
    protected boolean cacheStatisticsEnabled = false;
    protected int maxEntriesInCache = defaultMaxEntriesInCache;
    protected int cacheTTL = defaultCacheTTL;
    /**
     * The cache for storing recently-accessed user & group info
     */
    protected LDAPAtnCache userCache = null;

    // groupMembership cache settings
    protected static final int defaultMaxGroupMembershipsInCache = 100;
    protected static final int defaultGroupHierarchyCacheTTL = 60;
    protected boolean groupMembershipCacheSupported = true;
    protected int maxGroupMembershipsInCache =
        defaultMaxGroupMembershipsInCache;
    protected int groupHierarchyCacheTTL =
        defaultGroupHierarchyCacheTTL;

    // keep the unique flag to differentiate whether groupMembershipCache is
    // initialized.
    private boolean groupMembershipCacheInitialized = false;

    // groupMembership cache
    protected GroupMembershipCache groupMembershipCache = null;

    protected boolean groupNamesCaseSensitive = true;

    // LDAP Syntax Numbers
    private static final int LDAP_SYNTAX_CIS = 1;

    // SID cache settings
    private static final int defaultMaxSIDsInCache = 500;
    private boolean activeDirectoryTokenGroupOptimizationEnabled = false;
    /**
	 * Whether the memberuid attribute is used to associate groups with users.
	 * */
    private boolean enableUserMemberuidGroup2UserAssoc = false;
    /**
     * Filter used to find groups of a user through the memberuid attribute.
     */
    protected String groupfromUserFilterForMemberuid;

    private ActiveDirectorySIDToGroupCache SIDCache = null;
    private String [] tokenGroupAttr = null;

    // normalized values
    private String userObjectClass;
    /**
     * The user's name attribute.
     * This is the name the user enters to log in.  Examples are cn, uid,
     * sAMAccountName, ...
     */
    protected String userNameAttribute;
    protected String guidAttribute;
    /* Dynamic Group Attributes in the user object */
    private String userDynamicGroupDNAttribute;
    /** Base DN for searching users */
    protected String userBaseDN;
    private String userSearchScope;
    /** Filter to search for users from a user name */
    protected String userFromNameFilter;
    /** Filter to search for all users */
    public String allUsersFilter;
    /** Base DN for searching groups */
    protected String  groupBaseDN;
    /** Filter to check if the group base dn matching is enabled */
    protected boolean matchGroupBaseDN = false;
    protected String  groupSearchScope;
    /** Filter to search for groups from a group name */
    protected String  groupFromNameFilter;
    protected String  allGroupsFilter;
    protected String  staticGroupObjectClass;
    private String staticGroupNameAttribute;
    private String staticMemberDNAttribute;
    /** Filter to search for static groups from a member DN */
    protected String staticGroupDNsfromMemberDNFilter;

    // Dynamic groups
    private String dynamicGroupObjectClass;
    private String dynamicGroupNameAttribute;
    private String dynamicMemberURLAttribute;
    /* User Account Control filter, added to the user search when authenticating */
    private String userAccountControlFilter;
    /* A flag for using the user name retrieved from LDAP as the principal name. */
    private boolean useRetrievedUserNameAsPrincipal = false ;
    /* A flag for retrieving the username from the DN name instead of the second LDAP query */
    private boolean retrievePrincipalFromUserDN = true ;
    /**
     * A flag for checking the user enabled, account enabled and account
     * locked attributes of the user entry.
     */
    private boolean checkUserEnabledAttribute = false ;
    private static final String USER_ENABLED_ATTR="orclisenabled";
    // attribute to check whether the user account is enabled
    private static final String USER_ACCOUNT_ENABLED="orclaccountenabled";
    // attribute to check whether the user account is locked
    private static final String USER_ACCOUNT_LOCKED="orcluseraccountlocked";
    private boolean ignoreDuplicateMembers=false;
    private String groupMembershipSearching;
    private int groupMembershipSearchingType;
    /**
     * These strings name the group membership search modes, and map to the int constants below.
     */
    private static final String GROUP_SEARCH_LIMITED_STRING="limited";
    private static final String GROUP_SEARCH_UNLIMITED_STRING="unlimited";
    private static final String GROUP_SEARCH_OFF_STRING="off";
    private static final String GROUP_SEARCH_DEFAULT_STRING=
            GROUP_SEARCH_UNLIMITED_STRING;
    
    /**
     * Numeric form of the search modes: off is 0, limited is 1, unlimited is 2. Unlimited is the
     * default in both forms.
     */
    public static final int GROUP_SEARCH_OFF=0;
    public static final int GROUP_SEARCH_LIMITED=1;
    public static final int GROUP_SEARCH_UNLIMITED=2;
    private static final int GROUP_SEARCH_DEFAULT=GROUP_SEARCH_UNLIMITED;
    
    private int maxGroupMembershipSearchLevel;
    private int minimumPasswordLength;

    // constants for querying the attributes of the entries
    // ("1.1" requests no attributes)
    protected String[] userAttrs = {"1.1"};

    /**
     * A delete only needs each child's DN, so no attributes are fetched.
     */
    private static final String[] DELETE_ATTRS =
        {"1.1"};
    // Constants
    public static final String OBJECTCLASS_ATTR = "objectclass";
    // name type for searching members
    public static final String CN_ATTR = "cn";
    private static final String SN_ATTR = "sn";
    private static final String UID_ATTR = "uid";
    public static final String OU_ATTR = "ou";
    public static final String DC_ATTR = "dc";

    public static final String DESC_ATTR = "description";
    private static final String PASS_ATTR = "userpassword";
    private static final String WLSMEMBEROF_ATTR="wlsMemberOf";
    private static final String [] DESC_ATTRS = {DESC_ATTR};
    /**
	 * getPasswordForUser's search requests only this attribute.
	 */
    private static final String[] PASS_ATTRS =
            {PASS_ATTR};

    // objectClass values for users
    private static final String[] USER_OBJECTCLASS_VALUES =
        {"top", "person", "organizationalPerson", "inetOrgPerson", "wlsUser"};
    // ou value for people
    private static final String OU_PEOPLE_VALUE = "people";

    // objectClass values for dynamicGroups
    public static final String[] DYNGROUP_OBJECTCLASS_VALUES =
        {"top", "groupOfURLs"};

    // objectClass values for staticGroups
    public static final String[] GROUP_OBJECTCLASS_VALUES =
        {"top", "groupOfURLs", "groupOfUniqueNames"};

    // ou value for groups
    private static final String OU_GROUP_VALUE = "groups";
    private static final String[] TEXT_FORMAT = {"TEXT"};

    // ldif keywords
    private static final String USER_KW = "user:";
    private static final String PASS_KW = "password:";
    private static final String DESC_KW = "description:";
    private static final String GROUP_KW = "group:";
    private static final String MEMBER_KW = "member:";

    // search constraints
    public LDAPSearchConstraints userConstraints;
    // constraints for groups
    protected String[] groupAttrs = {"1.1"};
    /**
     * LDAP Search scope. One of LDAPConnection.SCOPE_BASE,
     * LDAPConnection.SCOPE_ONE, LDAPConnection.SCOPE_SUB
     */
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
    private boolean checkedHierarchy=false;
    private Pool defaultConnPool;
    private Pool authConnPool;
    private boolean followReferrals=false;
    private boolean bindAnonymously=false;
    private int resultsTimeLimit = 0;
    private int connectTimeout = 0;
    private int parallelConnectDelay = 0;
    private LDAPAtnRebindImpl rebindImpl=null;

    //if true, then search group member hierarchically
    private boolean hierarchicalGroupMemberships = false;

    /**
     * isGuidBinary only means something once isGuidBinaryInitialized is true. Both are volatile so
     * that a value written by one thread is seen by others.
     */
    volatile private boolean isGuidBinary ;
    private volatile boolean isGuidBinaryInitialized = false;

    //----------------------------------------------------------------------
    // Section: Constants
    //----------------------------------------------------------------------

    /**
     * The set of characters that can not be in a group name.
     **/
    private static final char[] ILLEGAL_GROUP_CHAR_SET =
        {
            '\\', // 92 (backslash)
            ',',  // 44
            ';',  // 59
            '+',  // 43
            '=',  // 61
            '<',  // 60
            '>',  // 62
        } ;

    /**
     * The set of characters that can not be in a user name.
     **/
    private static final char[] ILLEGAL_USER_CHAR_SET =
        {
            '\\', // 92
            ',',  // 44
            ';',  // 59
            '+',  // 43
            '=',  // 61
        } ;

    /**
     * Leaves every setting at its field default, with serverInfo and the loggers left unset.
     */
    protected LDAPAtnDelegate() {}

    /**
     * The array of all the supported optional user attributes.
     **/
    private static final String[] supportedUserAttributes = {
        "displayname",
        "employeenumber",
        "employeetype",
        "givenname",
        "homephone",
        "mail",
        "title",
        "preferredlanguage",
        "departmentnumber",
        "facsimiletelephonenumber",
        "mobile",
        "pager",
        "telephonenumber",
        "postaladdress",
        "street",
        "l",
        "st",
        "postofficebox",
        "c",
        "homepostaladdress",
    };
    // System property giving the interval, in seconds, between logged
    // connection failure warnings
    public static String CONN_FAIL_LOG_INTERVAL =
        "weblogic.security.providers.authentication.connWarningLogIntervalSeconds";

    /**
     * Default is 600000 ms. A value from CONN_FAIL_LOG_INTERVAL is in seconds and is multiplied by
     * 1000, so 300 becomes 300000 ms.
     */
    private static int LOG_PERIOD = 600000; //600,000ms = 10 minutes
    /**
     * Stays 0 unless the socketTimeout system property parses as an int.
     */
    private static int socketTimeout = 0;
    static
    {
        try {
            String conFailIntervalStr = System.getProperty(CONN_FAIL_LOG_INTERVAL);
            if (conFailIntervalStr != null) {
                // Both properties are parsed in one try block. A malformed interval keeps the
                // default LOG_PERIOD and also skips reading the socket timeout.
                int interval = Integer.parseInt(conFailIntervalStr);
                LOG_PERIOD = interval * 1000;
            }
            String str_socket_timeout = System.getProperty("weblogic.security.providers.authentication.ldap.socketTimeout");
            if (str_socket_timeout != null) {
                socketTimeout = Integer.parseInt(str_socket_timeout);
            }
        } catch (Exception e) {
           // don't interrupt application, just use default
        }
    }

    /**
     * Equals 32 in ASCII. Subtracting it from a lowercase letter gives the uppercase one: 'a' (97)
     * - 32 = 65, which is 'A'.
     */
    private static final int caseDiff = ('a' - 'A');
    private static Charset utf8Charset = Charset.forName("UTF-8");
    /**
     * One empty entry shared by all instances, so any change to it would be seen everywhere it is
     * used.
     */
    // marker cached for SIDs that map to no group
    private static final LDAPEntry EMPTY_LDAPENTRY = new LDAPEntry();
    private static LDAPSocketFactory atnSSLSocketFactory = null ;
    private static LDAPSocketFactory atnSocketFactory = null ;

    //----------------------------------------------------------------------
    // LDAPAtnDelegate
    //----------------------------------------------------------------------

    /**
     * Create a new <tt>LDAPAtnDelegate</tt> based on the specified provider
     * configuration.
     *
     * @param provLDAPMBean  The mbean from which we get LDAP connection information
     */


    public LDAPAtnDelegate(LDAPAuthenticatorMBean provLDAPMBean)
    {

        // Initialize from params:
        //
        providerMBean = provLDAPMBean;
        realmName = provLDAPMBean.getRealm().getName();
        domainName = CSSPlatformProxy.getInstance().getDomainName();
        securityHelper = AuthenticationSecurityHelper.getInstance(provLDAPMBean);
        // The loggers are assigned first, because the setters below and the final debug output may
        // log through them.
        logATN = securityHelper.getATNServiceLogger();
        logIA = securityHelper.getIAServiceLogger();
        serverInfo= new Vector();

        setUserObjectClass(provLDAPMBean.getUserObjectClass());
        setUserNameAttribute(provLDAPMBean.getUserNameAttribute());
        setGuidAttribute(provLDAPMBean.getGuidAttribute());

        setUserDynamicGroupDNAttribute(
                provLDAPMBean.getUserDynamicGroupDNAttribute());
        setUserBaseDN(provLDAPMBean.getUserBaseDN());
        setUserSearchScope(provLDAPMBean.getUserSearchScope());
        setUserFromNameFilter(provLDAPMBean.getUserFromNameFilter());
        setAllUsersFilter    (provLDAPMBean.getAllUsersFilter());

        setGroupBaseDN(provLDAPMBean.getGroupBaseDN());
        setMatchGroupBaseDN(provLDAPMBean.getMatchGroupBaseDN());
        setGroupSearchScope(provLDAPMBean.getGroupSearchScope());
        setGroupFromNameFilter(provLDAPMBean.getGroupFromNameFilter());
        setAllGroupsFilter   (provLDAPMBean.getAllGroupsFilter());

        setStaticGroupObjectClass(
                provLDAPMBean.getStaticGroupObjectClass());
        setStaticGroupNameAttribute(
                provLDAPMBean.getStaticGroupNameAttribute());
        setStaticMemberDNAttribute(
                provLDAPMBean.getStaticMemberDNAttribute());
        setStaticGroupDNsfromMemberDNFilter(
                provLDAPMBean.getStaticGroupDNsfromMemberDNFilter());

        setDynamicGroupObjectClass(
                provLDAPMBean.getDynamicGroupObjectClass());
        setDynamicGroupNameAttribute(
                provLDAPMBean.getDynamicGroupNameAttribute());
        setDynamicMemberURLAttribute(
                provLDAPMBean.getDynamicMemberURLAttribute());
        setFollowReferrals(provLDAPMBean.isFollowReferrals());
        setBindAnonymouslyOnReferrals(
                provLDAPMBean.isBindAnonymouslyOnReferrals());
        setResultsTimeLimit(provLDAPMBean.getResultsTimeLimit());
        setConnectTimeout(provLDAPMBean.getConnectTimeout());
        // The MBean value is applied first, so the system property read next can override it.
        setConnectionPoolSize(provLDAPMBean.getConnectionPoolSize());

        // Allow the connection pool size to be overridden by means of a
        // system property
        try {
            // An absent or empty property keeps the MBean value. A non-numeric value throws, the
            // exception is swallowed, and the MBean value is kept.
            String poolSizeProp = System.getProperty(LDAP_DELEGATE_POOL_SIZE_PROP);
            if ((poolSizeProp != null) && (poolSizeProp.length() > 0))
                setConnectionPoolSize( new Integer(poolSizeProp) );
        } catch (Exception e) {
            // Ignore exception
        }

        setParallelConnectDelay(provLDAPMBean.getParallelConnectDelay());
        setGroupMembershipSearching(provLDAPMBean.getGroupMembershipSearching());
        setMaxGroupMembershipSearchLevel(
                provLDAPMBean.getMaxGroupMembershipSearchLevel());
        setUseRetrievedUserNameAsPrincipal(provLDAPMBean.getUseRetrievedUserNameAsPrincipal());
        setRetrievePrincipalFromUserDN(provLDAPMBean.getRetrievePrincipalFromUserDN());
        setIgnoreDuplicateMembership(provLDAPMBean.getIgnoreDuplicateMembership());
        setKeepAliveEnabled(provLDAPMBean.isKeepAliveEnabled());
        setActiveDirectoryTokenGroupsLookup(provLDAPMBean);
        setUserAccountControlFilter(provLDAPMBean);
        
        setCheckUserEnabledAttribute(provLDAPMBean);
        setUseMemberuid(provLDAPMBean);
        
        //setting hierarchical Group memberships 
        setHierarchyGroupMemberships(
                Boolean.getBoolean(ADMIN_HIERARCHY_GROUP_PROP));       

        // Parse the server connection attributes:
        setServerInfo(provLDAPMBean);

        // Initialize any attributes that depend on any above:
        //
        initialize();

        // add listener
        //
        BeanUpdateListener beanListener = createBeanUpdateListener();
        // The listener is added only after every setting and initialize() have run, and it is also
        // handed to the helper's listener holder.
        provLDAPMBean.addBeanUpdateListener(beanListener);
        securityHelper.addBeanUpdateListenerToHolder(beanListener);

        // initialize the userCache
        //
        cacheStatisticsEnabled = provLDAPMBean.getEnableCacheStatistics();
        // cacheStatisticsEnabled is assigned just above, so it is already set when the user cache
        // is built.
        initializeUserCache(provLDAPMBean);

        // This runs last, after the server info, the listener and the cache are all in place.
        if (logATN.isDebugEnabled()) {
            logATN.debug("Created LDAPAtnDelegate = " + this);
        }
    }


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
                            setUseMemberuid(mBean);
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
    		groupMembershipSearching = GROUP_SEARCH_DEFAULT_STRING; 
            groupMembershipSearchingType = GROUP_SEARCH_DEFAULT;            
        }
        else if (searchStyle.equalsIgnoreCase(GROUP_SEARCH_UNLIMITED_STRING)) { 
        	groupMembershipSearching = GROUP_SEARCH_UNLIMITED_STRING; 
            groupMembershipSearchingType = GROUP_SEARCH_UNLIMITED;            
        } 
        else if (searchStyle.equalsIgnoreCase(GROUP_SEARCH_LIMITED_STRING)) {
            groupMembershipSearching = GROUP_SEARCH_LIMITED_STRING;
            groupMembershipSearchingType = GROUP_SEARCH_LIMITED;            
        }

        else if (searchStyle.equalsIgnoreCase(GROUP_SEARCH_OFF_STRING)) {
            groupMembershipSearching = GROUP_SEARCH_OFF_STRING;
            groupMembershipSearchingType = GROUP_SEARCH_OFF;
        }
        else {
            groupMembershipSearching = GROUP_SEARCH_DEFAULT_STRING;
            groupMembershipSearchingType = GROUP_SEARCH_DEFAULT;
        }
    }


    public String getGroupMembershipSearching() { return groupMembershipSearching; }

    public int getGroupMembershipSearchingType() { return groupMembershipSearchingType; }
    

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


    public String getCurrentDNName(String cursor) throws InvalidCursorException {

        try {
            if (cursor == null) {
                throw new InvalidCursorException(SecurityLogger.getCursorIsNull());
            }
            LDAPAtnNameList nameList = LDAPAtnListerManager.getNameList(cursor);
            if (nameList == null) {
                throw new InvalidCursorException(SecurityLogger.getCursorNotFound(cursor));
            }
            return nameList.getCurrentDNName();
        } catch (LDAPException e) {
            throw new LDAPAtnDelegateException(SecurityLogger.getHaveCurrentError(cursor), e);
        }
    }

    /**
     * Caches the DN and GUID of the group at the current position
     * of a previously established cursor
     *
     */
    public void cacheGroup(String groupCursor) throws InvalidCursorException {
        if (!userCacheEnabled) {
            return;
        }

        LDAPAtnNameList list = LDAPAtnListerManager.getNameList(groupCursor);
        if (list != null && list instanceof LDAPAtnMemberGroupsNameList) {
            LDAPAtnMemberGroupsNameList nameList = (LDAPAtnMemberGroupsNameList) list;
            try {
                String currentName = nameList.getCurrentName();
                if (currentName != null) {
                    String currentDNName = nameList.getCurrentDNName();
                    if (currentDNName != null) {
                        userCache.putGroupDN(currentName, currentDNName);
                    }
                    cacheGuid( currentName, false, nameList.getCurrentGuid() );
                }
            } catch (LDAPException e) {
                throw new LDAPAtnDelegateException(SecurityLogger.getHaveCurrentError(groupCursor), e);
            }
        }
    }

    //
    // SETTERS
    //
    /**
     * calls setDescription on group or user
     *
     * @param name  already validated as the actual name of the entry
     * @param description  new description for entry
     * @param isUser  true if entry is user
     *
     */
    public void setDescription(String name, String description, boolean isUser) throws NotFoundException, InvalidParameterException {

        if (name == null) {
            throw new InvalidParameterException(SecurityLogger.getNameCanNotBeNull());
        }

        if (logATN.isDebugEnabled()) {
            logATN.debug("set description for user/group:" + name + ",desc:" + description);
        }

        LDAPConnectionWrapper conn = getConnectionWrapper();
        try {

            String nameDN = isUser ? getDNForUser(conn, name, false) : getDNForGroup(conn, name);
            if (nameDN == null) {
                throw new NotFoundException(SecurityLogger.getUserOrGroupNotFound(name));
            }

            LDAPModificationSet modSet = new LDAPModificationSet();
            modSet.add(LDAPModification.REPLACE, new LDAPAttribute("description", description));
            conn.getConn().modify(nameDN, modSet);

        } catch (LDAPException e) {
            disconnectConnection(conn);
            nullConnection(conn);
            handleLdapException(e, SecurityLogger.getErrorSettingDesc(name));
        } finally {
            returnConnection(conn);
        }
    }

    //
    // GETTERS
    //
    /**
     * calls getDescription and returns it
     *
     * @param userOrGroupName  already validated user/group name
     * @param isUser  true if user
     * @return  returns the user's or group's description
     *
     */
    public String getDescription(String userOrGroupName, boolean isUser) throws NotFoundException, InvalidParameterException {

        if (userOrGroupName == null) {
            throw new InvalidParameterException(SecurityLogger.getNameCanNotBeNull());
        }

        if (logATN.isDebugEnabled()) {
            logATN.debug("get description for user/group:" + userOrGroupName);
        }

        LDAPConnection conn = getConnection();
        try {
            LDAPSearchResults search;
            if (isUser) {
                String filter = printf(userFromNameFilter, 'u', getEncodedStringRepresentation(userOrGroupName));
                if (logATN.isDebugEnabled()) {
                    logATN.debug("search(\"" + userBaseDN + "\", \"" + filter + "\", " + scopeToString(userScope) + ")");
                }
                search = conn.search(userBaseDN, userScope, filter, DESC_ATTRS, false, userConstraints);
            } else {
                String filter = printf(groupFromNameFilter, 'g', getEncodedStringRepresentation(userOrGroupName));
                if (logATN.isDebugEnabled()) {
                    logATN.debug("search(\"" + groupBaseDN + "\", \"" + filter + "\", " + scopeToString(groupScope) + ")");
                }
                search = conn.search(groupBaseDN, groupScope, filter, DESC_ATTRS, false, groupConstraints);
            }

            if (!search.hasMoreElements())
            {
                throw new NotFoundException(SecurityLogger.getUserOrGroupNotFound(userOrGroupName));
            }

            LDAPEntry entry = search.next();
            if ( entry == null )
            {
                return null;
            }

            if (logATN.isDebugEnabled()) {
                logATN.debug("LDAP Entry for user/group " + userOrGroupName + ": " + entry);
            }
            LDAPAttribute attr = entry.getAttribute("description");
            if (attr == null) {
                return null;
            }

            Enumeration enumVals = attr.getStringValues();
            if (enumVals != null && enumVals.hasMoreElements()) {
                String desc = (String) enumVals.nextElement();
                if (logATN.isDebugEnabled()) {
                    logATN.debug("get description returns:" + desc);
                }
                return desc;
            }
        } catch (LDAPException e) {
            disconnectConnection(conn);
            conn = null;
            handleLdapException(e, null);
        } finally {
            returnConnection(conn);
        }
        return null;
    }

    //
    // Lister-operations
    //
    /**
     * list the members of a group
     *
     * @param groupName (already validated groupname)
     * @param userOrGroupNameWildcard - wildcard to match on
     * @param maximumToReturn - maximum number of entries to return, 0 for no limit
     *
     */
    public String listGroupMembers(String groupName, String userOrGroupNameWildcard, int maximumToReturn) throws NotFoundException, InvalidParameterException {

        if (groupName == null) {
            throw new InvalidParameterException(SecurityLogger.getGroupCanNotBeNull());
        }
        if (maximumToReturn < 0) {
            throw new InvalidParameterException(SecurityLogger.getMaxCanNotBeLessThanZero());
        }
        if (userOrGroupNameWildcard == null) {
            throw new InvalidParameterException(SecurityLogger.getWildcardCanNotBeNull());
        }

        if (logATN.isDebugEnabled()) {
            logATN.debug("list group members for group:" + groupName + " with wildcard:" + userOrGroupNameWildcard + " and return a max of" + maximumToReturn);
        }

        LDAPConnection conn = getConnection();
        try {
            String filter = printf(groupFromNameFilter, 'g', getEncodedStringRepresentation(groupName));
            if (logATN.isDebugEnabled()) {
                logATN.debug("search(\"" + groupBaseDN + "\", \"" + filter + "\", " + scopeToString(groupScope) + ")");
            }
            LDAPSearchResults search = conn.search(groupBaseDN, groupScope, filter, getGroupMemberAttrs, false, getGroupConstraints);
            if (!search.hasMoreElements()) {
                throw new NotFoundException(SecurityLogger.getGroupNotFound(groupName));
            }

            LDAPAtnNameList nameList = new LDAPAtnGroupMembersNameList(conn, this, search, userOrGroupNameWildcard, maximumToReturn, groupName, logATN);

            conn = null;
            String cursorName = LDAPAtnListerManager.addLister(nameList);
            return cursorName;
        } catch (LDAPException e) {
            disconnectConnection(conn);
            conn = null;

            handleLdapException(e, SecurityLogger.getErrorListingGroupMembers(groupName));
        } finally {
            returnConnection(conn);
        }
        return null;
    }

    /**
     * Lister method for Groups
     *
     * @param groupNameWildcard - wildcard to use in retrieving group names
     * @param maximumToReturn - maximum number of groups to return, 0 == no max
     *
     */
    public String listGroups(String groupNameWildcard, int maximumToReturn) throws InvalidParameterException {

        if (groupNameWildcard == null) {
            throw new InvalidParameterException(SecurityLogger.getWildcardCanNotBeNull());
        }

        if (maximumToReturn < 0) {
            throw new InvalidParameterException(SecurityLogger.getMaxCanNotBeLessThanZero());
        }

        if (logATN.isDebugEnabled()) {
            logATN.debug("list groups:" + groupNameWildcard + " and return a max of:" + maximumToReturn);
        }

        LDAPConnection conn = getConnection();
        try {
            String filter = allGroupsFilter;
            if (!groupNameWildcard.equals("*")) {
                    filter = printf(groupFromNameFilter, 'g', escapeWildcardFilterValue(groupNameWildcard));
            }

            if (logATN.isDebugEnabled()) {
                logATN.debug("search(\"" + groupBaseDN + "\", \"" + filter + "\", " + scopeToString(groupScope) + ")");
            }

            LDAPSearchConstraints constraints;
            if (maximumToReturn == 0) {
                    constraints = getGroupConstraints;
            } else {
                constraints = new LDAPSearchConstraints(getGroupConstraints.getTimeLimit(),
                            getGroupConstraints.getServerTimeLimit(),
                            getGroupConstraints.getDereference(),
                            maximumToReturn,
                            getGroupConstraints.getReferrals(),
                            getGroupConstraints.getBatchSize(),
                            getGroupConstraints.getRebindProc(),
                            getGroupConstraints.getHopLimit());
            }

            LDAPSearchResults search = conn.search(groupBaseDN, groupScope, filter, getGroupAttrs, false, constraints);
            LDAPAtnNameList nameList = new LDAPAtnGroupsNameList(conn, this, search, maximumToReturn, logATN);

            conn = null;
            String cursorName = LDAPAtnListerManager.addLister(nameList);
            return cursorName;
        } catch (LDAPException e) {
            disconnectConnection(conn);
            conn = null;
            handleLdapException(e, SecurityLogger.getErrorListingGroups(groupNameWildcard));
        } finally {
            returnConnection(conn);
        }
        return null;
    }

    /**
     * Escapes the LDAP filter special characters of a wildcard value,
     * keeping '*' so that it still matches as a wildcard.
     */
    private static String escapeWildcardFilterValue(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\u0000':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * checks to see if group exists
     *
     * @param groupName  group name to be checked
     * @return boolean indicating if group exists
     *
     */
    public boolean groupExists(String groupName) throws InvalidParameterException {

        if (groupName == null) {
            throw new InvalidParameterException(SecurityLogger.getGroupCanNotBeNull());
        }

        LDAPConnectionWrapper conn = getConnectionWrapper();
        try {
            String groupDN = getDNForGroup(conn, groupName);
            if (groupDN == null) {
                return false;
            }

            return true;
        } catch (LDAPException e) {
            disconnectConnection(conn);
            nullConnection(conn);
            handleLdapException(e, null);
            return false;
        } finally {
            returnConnection(conn);
        }
    }

    /**
     * returns if member is a member of group
     *
     * @param parentGroupName - group to check membership
     * @param memberUserOrGroupName - member to check
     * @param recursive - search recursively if member is group
     * @return boolean indicating group membership
     *
     */
    public boolean isMember(String parentGroupName, String memberUserOrGroupName, boolean recursive) throws NotFoundException, InvalidParameterException {

        if (parentGroupName == null) {
            throw new InvalidParameterException(SecurityLogger.getParentGroupCanNotBeNull());
        }
        if (memberUserOrGroupName == null) {
            throw new InvalidParameterException(SecurityLogger.getMemberCanNotBeNull());
        }

        if (parentGroupName.equalsIgnoreCase(memberUserOrGroupName)) {
            throw new InvalidParameterException(SecurityLogger.getMemberCanNotBeParent());
        }

        if (logATN.isDebugEnabled()) {
            logATN.debug("IsMember parent:" + parentGroupName + ", member:" + memberUserOrGroupName + ",recursive:" + recursive);
        }

        LDAPConnectionWrapper conn = getConnectionWrapper();
        boolean memberIsGroup = false;
        boolean result = false;

        try {

            String groupDN = getDNForGroup(conn, parentGroupName);
            if (groupDN == null) {
                throw new NotFoundException(SecurityLogger.getGroupNotFound(parentGroupName));
            }
            String memberDN = getDNForUser(conn, memberUserOrGroupName, false);

            if (memberDN == null) {
                memberDN = getDNForGroup(conn, memberUserOrGroupName);
                memberIsGroup = true;
            }
            if (memberDN == null) {
                throw new NotFoundException(SecurityLogger.getGroupNotFound(memberUserOrGroupName));
            }

            //
            // two different searches for static and dynamic groups
            //
            result = isMemberStatic(conn, groupDN, memberDN, memberIsGroup, new Stack(), recursive);

            if (!memberIsGroup && !result) {
                if (userDynamicGroupDNAttribute != null) {
                    LDAPEntry entry = getUserMemberOfEntry(conn.getConn(), memberDN);
                    //
                    // for each group returned, determine if it is this one,
                    // or one of its parents
                    //
                    LDAPAttribute attr = entry.getAttribute(userDynamicGroupDNAttribute);
                    if (attr != null) {
                        Enumeration memberOfEnumVals = attr.getStringValues();
                        while (memberOfEnumVals != null && memberOfEnumVals.hasMoreElements()) {
                            String dynamicGroupDN = (String) memberOfEnumVals.nextElement();
                            //
                            // skip to the next group if only level of recursion requested and
                            // DNs aren't the same
                            //
                            if ((!recursive) && (dynamicGroupDN != null) && (!dynamicGroupDN.equals(groupDN))) {
                                continue;
                            }
                            result = isMemberStatic(conn, groupDN, dynamicGroupDN, memberIsGroup, new Stack(), recursive);
                            if (result) {
                                return result;
                            }
                        }
                    }
                } else if (dynamicGroupObjectClass != null) {
                    result = isMemberDynamic(conn, groupDN, memberDN, new Stack(), recursive);
                }
            } else if (memberIsGroup && !result && hierarchicalGroupMemberships) {
                if (memberDN.endsWith(groupDN)) {
                    if (recursive) {
                        result = true;
                    } else {
                        DN gDN = new DN(groupDN);
                        if (gDN.equals(new DN(memberDN).getParent())) {
                            result = true;
                        }
                    }
                }
            }
            return result;
        } catch (LDAPException e) {
            disconnectConnection(conn);
            nullConnection(conn);
            handleLdapException(e, null);
        } finally {
            returnConnection(conn);
        }
        return result;
    }

    /**
     * validates groupname
     *
     * @param groupName  potential group name
     * @throws weblogic.management.utils.InvalidParameterException if one thrown based on the group name not being valid based upon LDAP spec
     */
    public static void validateGroupName( String groupName ) throws InvalidParameterException {
        if (groupName == null || groupName.isEmpty()) {
            throw new InvalidParameterException(SecurityLogger.getGroupNameCanNotBeNull());
        }

        char leadingChar = groupName.charAt(0);
        if (leadingChar == '#' || leadingChar == '\"') {
            throw new InvalidParameterException(SecurityLogger.getInvalidGroupName(groupName, String.valueOf(leadingChar)));
        }

        for (char ch : ILLEGAL_GROUP_CHAR_SET) {
            if (groupName.indexOf(ch) >= 0 ) {
                throw new InvalidParameterException(SecurityLogger.getInvalidGroupName(groupName, String.valueOf(ch)));
            }
        }
    }

    /**
     * adds/creates new group
     *
     * @param groupName  new group name
     * @param description  new group description
     *
     */
    public void createGroup(String groupName, String description) throws AlreadyExistsException, InvalidParameterException {

        validateGroupName(groupName);

        if (logATN.isDebugEnabled()) {
            logATN.debug("create group, group:" + groupName + ",desc:" + description);
        }

        LDAPConnectionWrapper conn = getConnectionWrapper();
        try {
            checkHierarchy(conn);
            String groupDN = getDNForGroup(conn, groupName);
            if (groupDN != null) {
                throw new AlreadyExistsException(SecurityLogger.getGroupAlreadyExists(groupName));
            }
            //
            // see if a user already exists with this name, will cause problems with
            // things like getMemberGroups
            //
            String userDN = getDNForUser(conn, groupName, false);
            if (userDN != null) {
                throw new AlreadyExistsException(SecurityLogger.getUserAlreadyExistsGroup(groupName));
            }

            groupDN = staticGroupNameAttribute + "=" + groupName + "," + groupBaseDN;
            LDAPAttributeSet attribSet = new LDAPAttributeSet();
            attribSet.add(new LDAPAttribute("objectclass", GROUP_OBJECTCLASS_VALUES));
            attribSet.add(new LDAPAttribute("cn", groupName));
            attribSet.add(new LDAPAttribute("description", description));

            // use encoded group name
            String encodedgroupname = escapeUserOrGroupName(groupName);

            String encodedGroupDN = staticGroupNameAttribute + "=" + encodedgroupname + "," + groupBaseDN;

            if (userDynamicGroupDNAttribute != null) {
                attribSet.add(new LDAPAttribute(dynamicMemberURLAttribute, "ldap:///" + userBaseDN + "??sub?(&" + allUsersFilter + "(" +
                        userDynamicGroupDNAttribute + "=" + encodedGroupDN + "))" ));
            }
            LDAPEntry entry = new LDAPEntry(groupDN, attribSet);
            conn.getConn().add(entry);

            if (userCacheEnabled) {
                userCache.removeEntry(groupName, LDAPAtnCache.Type.Group);
                if (logATN.isDebugEnabled()) {
                    logATN.debug("removed group cache, group:" + groupName);
                }
            }
        } catch (LDAPException e) {
            disconnectConnection(conn);
            nullConnection(conn);
            handleLdapException(e, SecurityLogger.getErrorAddingGroup(groupName));
            return;
        } finally {
            returnConnection(conn);
        }
    }

    /**
     * adds member to group
     *
     * @param groupName - group to add to
     * @param memberUserOrGroupName - member to add
     *
     */
     public void addMemberToGroup(String groupName, String memberUserOrGroupName) throws NotFoundException, InvalidParameterException {

        if (groupName == null) {
            throw new InvalidParameterException(SecurityLogger.getGroupCanNotBeNull());
        }
        if (memberUserOrGroupName == null) {
            throw new InvalidParameterException(SecurityLogger.getMemberCanNotBeNull());
        }
        if (groupName.equalsIgnoreCase(memberUserOrGroupName)) {
            throw new InvalidParameterException(SecurityLogger.getGroupCanNotBeSameAsMember());
        }

        if (logATN.isDebugEnabled()) {
            logATN.debug("add member to group, group:" + groupName + ",member:" + memberUserOrGroupName);
        }

        LDAPConnectionWrapper conn = getConnectionWrapper();
        try {
            checkHierarchy(conn);
            boolean memberIsGroup = false;
            String groupDN = getDNForGroup(conn, groupName);

            if (groupDN == null) {
                throw new NotFoundException(SecurityLogger.getGroupNotFound(groupName));
            }

            String memberDN = getDNForUser(conn, memberUserOrGroupName, false);
            if (memberDN == null) {
                memberDN = getDNForGroup(conn, memberUserOrGroupName);
                memberIsGroup = true;
            }

            if (memberDN == null) {
                throw new NotFoundException(SecurityLogger.getMemberNotFound(memberUserOrGroupName));
            }

            if (memberIsGroup) {

                if (isMember(memberUserOrGroupName, groupName, true)) {
                    throw new InvalidParameterException(SecurityLogger.getNoCircularGroupMembership(memberUserOrGroupName, groupName));
                }

                LDAPModificationSet groupModSet = new LDAPModificationSet();

                LDAPEntry entry = conn.getConn().read(groupDN, getGroupMemberAttrs, groupConstraints);
                LDAPAttribute attr = entry.getAttribute(staticMemberDNAttribute);

                if (attr == null) {
                    attr = new LDAPAttribute(staticMemberDNAttribute, memberDN);
                } else {
                    Enumeration memberVals = attr.getStringValues();
                    while (memberVals != null && memberVals.hasMoreElements()) {
                        String staticMemberDN = (String) memberVals.nextElement();
                        if (memberDN.equalsIgnoreCase(staticMemberDN)) {
                            return;
                        }
                    }
                    attr.addValue(memberDN);
                }

                groupModSet.add(LDAPModification.REPLACE, attr);
                conn.getConn().modify(groupDN, groupModSet);
                if ( isGroupMembershipCacheAvailable() )
                    getGroupMembershipCache().removeEntry(memberUserOrGroupName);
            } else {

                // update user entry
                // retrieve user's wlsMemberOf attribute
                LDAPEntry entry = conn.getConn().read(memberDN, new String[]{"wlsMemberOf"}, userConstraints);
                LDAPAttribute attr = entry.getAttribute("wlsMemberOf");

                // iterate through existing values to see if group is already exists
                if (attr == null) {
                    attr = new LDAPAttribute("wlsMemberOf", groupDN);
                } else {
                    Enumeration memberVals = attr.getStringValues();
                    while (memberVals != null && memberVals.hasMoreElements()) {
                        String memberValGroupDN = (String) memberVals.nextElement();

                        if (groupDN.equalsIgnoreCase(memberValGroupDN)) {
                            return; // Membership already exists
                        }
                    }
                    attr.addValue(groupDN);
                }

                LDAPModificationSet userModSet = new LDAPModificationSet();
                userModSet.add(LDAPModification.REPLACE, attr);
                conn.getConn().modify(memberDN, userModSet);

                if (userCacheEnabled) {
                    userCache.clearUserMemberGroups(memberUserOrGroupName);
                }
            }
        } catch (LDAPException e) {
            disconnectConnection(conn);
            nullConnection(conn);
            handleLdapException(e, SecurityLogger.getErrorAddingMemberToGroup(memberUserOrGroupName, groupName));
        } finally {
            returnConnection(conn);
        }

    }



    // ------------------------------------------------------------------------
    // Group Operations
    // ------------------------------------------------------------------------

    /**
     * Remove user or group from specified group
     * @param groupName
     * @param memberUserOrGroupName
     * @throws NotFoundException
     * @throws InvalidParameterException
     */
    public void removeMemberFromGroup(String groupName,
            String memberUserOrGroupName) throws NotFoundException,
            InvalidParameterException {
        if (groupName == null)
            throw new InvalidParameterException(SecurityLogger.getGroupCanNotBeNull());
        if (memberUserOrGroupName == null)
            throw new InvalidParameterException(SecurityLogger.getMemberCanNotBeNull());
        if (groupName.equalsIgnoreCase(memberUserOrGroupName))
            throw new InvalidParameterException(SecurityLogger
                    .getMemberCanNotBeGroup());

        if (logATN.isDebugEnabled())
            logATN.debug("Remove member: " + memberUserOrGroupName
                + " from group: " + groupName);


        LDAPConnectionWrapper conn = getConnectionWrapper();
        try {
            // remove unique(user|group) from the group (uniquemember|member)
            // attribute
            // in group entry.
            // remove group from the wlsmemberof attribute of members group
            // entries

            checkHierarchy(conn);

            boolean memberIsGroup = false;

            // determine groupDN
            String groupDN = getDNForGroup(conn, groupName);

            if (groupDN == null)
                throw new NotFoundException(SecurityLogger
                        .getGroupNotFound(groupName));

            // determine memberDN and if it's a group or user
            String memberDN = getDNForUser(conn, memberUserOrGroupName, false);
            if (memberDN == null) {
                memberDN = getDNForGroup(conn, memberUserOrGroupName);
                memberIsGroup = true;
            }

            if (memberDN == null) {
                throw new NotFoundException(SecurityLogger
                        .getMemberNotFound(memberUserOrGroupName));
            }

            if (memberIsGroup) {
                LDAPEntry entry = conn.getConn().read(groupDN,
                        new String[] { staticMemberDNAttribute },
                        groupConstraints);
                LDAPAttribute attr = entry
                        .getAttribute(staticMemberDNAttribute);

                if (attr != null) {
                    attr.removeValue(memberDN);
                    LDAPModificationSet groupModSet = new LDAPModificationSet();
                    groupModSet.add(LDAPModification.REPLACE, attr);
                    conn.getConn().modify(groupDN, groupModSet);

                    // remove from group membership cache. if we had to modify
                    // the group then our cache is no longer valid.
                    if (isGroupMembershipCacheAvailable()) {
                        getGroupMembershipCache().removeEntry(
                                memberUserOrGroupName);
                    }
                }

            } else {
                LDAPEntry entry = conn.getConn().read(memberDN,
                        new String[] { "wlsMemberOf" }, userConstraints);
                LDAPAttribute attr = entry.getAttribute("wlsMemberOf");
                if (attr != null) {
                    attr.removeValue(groupDN);
                    LDAPModificationSet userModSet = new LDAPModificationSet();
                    userModSet.add(LDAPModification.REPLACE, attr);
                    conn.getConn().modify(memberDN, userModSet);
                }

                if (userCacheEnabled)
                    userCache.clearUserMemberGroups(memberUserOrGroupName);
                }

        } catch (LDAPException ex) {
            disconnectConnection (conn);
            nullConnection(conn);
            handleLdapException(ex, SecurityLogger.getErrorRemovingMemberFromGroup(memberUserOrGroupName, groupName));
        } finally {
            returnConnection (conn);
        }
    }

    /**
     * Delete a group.
     *
     * @param groupName
     * @exception NotFoundException
     * @exception InvalidParameterException
     */
    public void removeGroup(String groupName) throws NotFoundException,
    InvalidParameterException {
        // delete groupName, first remove groupName from all parent groups
        if (groupName == null)
            throw new InvalidParameterException(SecurityLogger.getGroupCanNotBeNull());

        if (logATN.isDebugEnabled())
            logATN.debug("remove group:  " + groupName);

        String groupListCursor = null;

        try {
            // Get list of parent groups to which groupName belongs to
            groupListCursor = listMemberGroups(groupName, false);

            while (haveCurrent(groupListCursor)) {
                // remove the group from each parent group entry

                String parentGroupName = getCurrentName(groupListCursor);

                if (logATN.isDebugEnabled())
                    logATN.debug("Removing member: " + groupName
                            + " from group: " + parentGroupName);

                removeMemberFromGroup(parentGroupName, groupName);

                advance(groupListCursor);
            }
        } catch (InvalidCursorException ice) {
            throw new LDAPAtnDelegateException (SecurityLogger.getErrorRemovingGroupInvCursor(groupName), ice);

        } finally {
            if (groupListCursor != null) {
                try {
                    close(groupListCursor);
                } catch (InvalidCursorException ice) {
                    // ignored, nothing really can be done here
                }
            }
        }

        LDAPConnectionWrapper conn = getConnectionWrapper();
        String cursor = null;
        try {
            checkHierarchy(conn);

            // remove group entry

            // determine groupDN
            String groupDN = getDNForGroup(conn, groupName);

            if (groupDN == null)
                throw new NotFoundException(SecurityLogger
                        .getGroupNotFound(groupName));

            // list members
            cursor = listGroupMembers(groupName, "*", 0);

            while (haveCurrent(cursor)) {
                String memberName = getCurrentName(cursor);

                if (logATN.isDebugEnabled())
                    logATN.debug("Removing member: " + memberName
                            + " from group: " + groupName);

                removeMemberFromGroup(groupName, memberName);

                advance(cursor);
            }

            // remove group from the group hierarchy
            conn.getConn().delete(groupDN);

            if (userCacheEnabled)
                userCache.removeEntry(groupName,
                        weblogic.security.providers.authentication.LDAPAtnCache.Type.Group);

            if (isGroupMembershipCacheAvailable()) {
                getGroupMembershipCache().removeEntry(groupName);
            }

        } catch (LDAPException ex) {
            disconnectConnection (conn);
            nullConnection(conn);
            handleLdapException(ex, SecurityLogger
                    .getErrorRemovingGroup(groupName));
        } catch (InvalidCursorException ice) {
            throw new LDAPAtnDelegateException (SecurityLogger.getErrorRemovingGroupInvCursor(groupName), ice);

        } finally {
            if (cursor != null) {
                try {
                    close(cursor);
                } catch (InvalidCursorException ice) {
                    // ignored, nothing really can be done here
                }
            }

            returnConnection (conn);
        }
    }

    public void create() {
        LDAPConnectionWrapper conn = getConnectionWrapper();
        checkedHierarchy = false;
        try {
            checkHierarchy(conn);
        } catch (LDAPException ex) {
            disconnectConnection (conn);
            nullConnection(conn);
            handleLdapException(ex, null);
        } finally {
            returnConnection (conn);
        }
    }

    /**
     * Deletes the users and groups subtrees and clears the caches.
     */
    public void destroy() {
        // a missing subtree is not an error; any other LDAP error is reported
        // after both subtrees have been tried

        LDAPConnection conn = getConnection();
        LDAPException firstError = null;
        try {

            try {
                // delete the users subtree
                deleteSubTree(conn, userBaseDN);
                if (userCacheEnabled) {
                    // remove cached users (skip if users cache disabled)
                    userCache.clear();
                }
                if (groupMembershipCacheSupported) {
                    clearGroupMembershipCache();
                }

            } catch (LDAPException ex) {
                // only save error if != no such object
                if (ex.getLDAPResultCode() != LDAPException.NO_SUCH_OBJECT) {
                    firstError = ex;
                }

            }
            // delete the groups subtree
            try {
                deleteSubTree(conn, groupBaseDN);
                if (userCacheEnabled) {
                    // remove cached users (skip if users cache disabled)
                    userCache.clear();
                }
                if (groupMembershipCacheSupported) {
                    clearGroupMembershipCache();
                }
            } catch (LDAPException ex) {
                // only save error if none saved yet and != no such object
                if ((firstError == null)
                        && (ex.getLDAPResultCode() != LDAPException.NO_SUCH_OBJECT)) {
                    firstError = ex;
                }
            }
            // report the saved error
            if (firstError != null) {
                disconnectConnection (conn);
                conn = null;
                handleLdapException(firstError, SecurityLogger.getErrorDestroyingProvider());
            }
        } finally {
            returnConnection (conn);
        }
    }

    // ------------------------------------------------------
    // Users operations
    // ------------------------------------------------------

    /**
     * Search for a users groups.
     *
     * @param user
     * @exception NotFoundException
     * @exception InvalidParameterException
     */
    List<String> listUserMemberGroups(String user) throws NotFoundException,
            InvalidCursorException, InvalidParameterException, InvalidNameException {
        List<String> memberGroups = null;

        // search for user in the LDAPAtnCache
        if (userCacheEnabled) {
            memberGroups = userCache.getUserMemberGroups(user);
            if (cacheStatisticsEnabled) {
                userCache.incAtnCacheQueries();
                if (memberGroups != null)
                    userCache.incAtnCacheHits();
            }
        }

        if (memberGroups == null) { // user not found in LDAPAtnCache so search
            // ldap
            memberGroups = new ArrayList<String>();
            String cursor = listMemberGroups(user, true);

            try {
                while (haveCurrent(cursor)) {
                    if (matchGroupBaseDN) {
                        LdapName currentDNName = new LdapName(getCurrentDNName(cursor));
                        LdapName groupBaseDNName = new LdapName(groupBaseDN);
                        if(currentDNName.startsWith(groupBaseDNName)) {
                            memberGroups.add(getCurrentName(cursor));
                            cacheGroup(cursor);
                        }
                    } else {
                        memberGroups.add(getCurrentName(cursor));
                        cacheGroup(cursor);
                    }
                    advance(cursor);
                }
            } finally {
                close(cursor);
            }

            // cache group
            if (userCacheEnabled) {
                userCache.putUserMemberGroups(user, memberGroups);
            }

        }

        return memberGroups;
    }

    private String listMemberGroupsByMemberuid(String userOrGroupName,
            boolean isSearchWithUser
    ) throws NotFoundException, InvalidParameterException {

        if (logATN.isDebugEnabled()) {
            logATN.debug("listMemberGroupsByMemberuid: "
                    + userOrGroupName + " belongs to");
        }
        if (!isSearchWithUser) {
            throw new NotFoundException(SecurityLogger.getUserOrGroupNotFound(userOrGroupName));
        }

        LDAPConnectionWrapper conn = getConnectionWrapper();
        try {
            boolean isGroup = false;


            String nameDN =  getDNForUser(userOrGroupName);
            if (nameDN == null) {
                throw new NotFoundException(SecurityLogger.getUserOrGroupNotFound(userOrGroupName));
            }


            String filter = printf(groupfromUserFilterForMemberuid, 'm', getEncodedStringRepresentation(userOrGroupName));

            if (logATN.isDebugEnabled()) {
                logATN.debug("search(\"" + groupBaseDN + "\", \"" + filter
                        + "\", " + scopeToString(groupScope) + ")");
            }
            LDAPSearchResults search = conn.getConn().search(groupBaseDN, groupScope, filter, getGroupAttrs, false, getGroupConstraints);
            LDAPAtnNameList nameList = new LDAPAtnMemberGroupsNameList(conn.getConn(), this, search, isGroup, nameDN, 0, logATN);
            // the name list now owns the connection
            nullConnection(conn);
            // return the cursor
            String cursorName = LDAPAtnListerManager.addLister (nameList);
            return cursorName;
        } catch (LDAPException ex) {
            disconnectConnection (conn);
            nullConnection(conn);
            handleLdapException (ex, SecurityLogger.getErrorListingMemberGroups(userOrGroupName));
            return null;
        } finally {
            returnConnection (conn);
        }
    }
    /**
     * List groups to which the user or group (<i>userOrGroupName</i>)
     * belongs to.
     *
     * @param userOrGroupName
     * @param isSearchWithUser
     * @throws NotFoundException
     * @throws InvalidParameterException
     * @return the cursor
     */
    public String listMemberGroups(String userOrGroupName,
            boolean isSearchWithUser) throws NotFoundException,
            InvalidParameterException {
        if (userOrGroupName == null)
            throw new InvalidParameterException(SecurityLogger.getMemberCanNotBeNull());

        if (logATN.isDebugEnabled())
            logATN.debug("List groups that member: " + userOrGroupName
                    + " belongs to");

        if( isSearchWithUser && useMemeruidForGroup2UserAssoc()) {
            return listMemberGroupsByMemberuid(userOrGroupName, isSearchWithUser);
        }

        LDAPConnectionWrapper conn = getConnectionWrapper();
        try {
            boolean isGroup = false;
            String nameDN = null;

            if (isSearchWithUser)
                nameDN = getDNForUser(userOrGroupName);
            if (nameDN == null) {
                nameDN = getDNForGroup(userOrGroupName);
                isGroup = true;
            }

            if (nameDN == null) {
                throw new NotFoundException(SecurityLogger.getUserOrGroupNotFound(userOrGroupName));
            }

            String filter = printf(staticGroupDNsfromMemberDNFilter, 'm', getEncodedStringRepresentation(nameDN));

            if (logATN.isDebugEnabled()) {
                logATN.debug("search(\"" + groupBaseDN + "\", \"" + filter
                        + "\", " + scopeToString(groupScope) + ")");
            }
            LDAPSearchResults search = conn.getConn().search(groupBaseDN, groupScope, filter, getGroupAttrs, false, getGroupConstraints);
            LDAPAtnNameList nameList = new LDAPAtnMemberGroupsNameList(conn.getConn(), this, search, isGroup, nameDN, 0, logATN);
            // the name list now owns the connection
            nullConnection(conn);
            // return the cursor
            String cursorName = LDAPAtnListerManager.addLister (nameList);
            return cursorName;
        } catch (LDAPException ex) {
            disconnectConnection (conn);
            nullConnection(conn);
            handleLdapException (ex, SecurityLogger.getErrorListingMemberGroups(userOrGroupName));
            return null;
        } finally {
            returnConnection (conn);
        }

    }

    /**
     * List members(users and groups) of a group and returning an array of all
     * users.
     *
     * @param groupName
     * @param userNameWildcard
     * @param maximumToReturn
     * @exception NotFoundException
     * @exception InvalidParameterException
     */
    public String[] listAllUsersInGroup(String groupName,
            String userNameWildcard, int maximumToReturn)
            throws NotFoundException, InvalidParameterException {
        if (groupName == null)
            throw new InvalidParameterException(SecurityLogger.getGroupCanNotBeNull());
        if (maximumToReturn < 0)
            throw new InvalidParameterException(SecurityLogger.getMaxCanNotBeLessThanZero());
        if (logATN.isDebugEnabled()) {
            logATN.debug("list users in group :" + groupName
                    + " with userName wildcard:" + userNameWildcard
                    + " and return a max of " + maximumToReturn);
        }
        LDAPConnection conn = getConnection();
        try {

            String filter = printf(groupFromNameFilter, 'g', getEncodedStringRepresentation(groupName));

            if (logATN.isDebugEnabled()) {
                logATN.debug("search(\"" + groupBaseDN + "\", \"" + filter
                        + "\", " + scopeToString(groupScope) + ")");
            }
            // search groupDN and return all uniquemembers
            // search(String base, int scope, String filter, String[] attrs,
            // boolean attrsOnly, LDAPSearchConstraints cons)
            LDAPSearchResults search = conn.search(groupBaseDN, groupScope,
                    filter, getGroupMemberAttrs, false, getGroupConstraints);

            if (!search.hasMoreElements()) {
                // no results return exception
                throw new NotFoundException(SecurityLogger.getGroupNotFound(groupName));
            }

            LDAPAtnGroupMembersUsers helper = new LDAPAtnGroupMembersUsers(
                    conn, this, search, userNameWildcard, logATN,
                    maximumToReturn, groupName);
            String users[] = helper.getUsers();

            return users;
        } catch (LDAPException ex) {
            disconnectConnection (conn);
            conn = null;
            handleLdapException(ex, SecurityLogger.getErrorListingGroupMembers(groupName));
            return null;
        } finally {
            returnConnection (conn);
        }
    }

    /**
     * Filtered list of users.
     *
     * @param userNameWildcard
     * @param maximumToReturn
     * @exception InvalidParameterException
     */
    public String listUsers(final String userNameWildcard,
            final int maximumToReturn) throws InvalidParameterException {

        if (userNameWildcard == null)
            throw new InvalidParameterException(SecurityLogger.getWildcardCanNotBeNull());
        if (maximumToReturn < 0)
            throw new InvalidParameterException(SecurityLogger.getMaxCanNotBeLessThanZero());

        if (logATN.isDebugEnabled())
            logATN.debug("list users, user:" + userNameWildcard
                    + ",max:" + maximumToReturn);

        LDAPConnection conn = getConnection();

        try {

            String filter = allUsersFilter;
            if (!userNameWildcard.equals("*"))
                filter = printf(userFromNameFilter, 'u', escapeWildcardFilterValue(userNameWildcard));

            if (logATN.isDebugEnabled())
                logATN.debug("search(\"" + userBaseDN + "\", \""
                        + filter + "\", " + scopeToString(userScope) + ")");
            LDAPSearchConstraints constraints = (maximumToReturn == 0) ?
                    getUserConstraints :
                    new LDAPSearchConstraints(
                            getUserConstraints.getTimeLimit(),
                            getUserConstraints.getServerTimeLimit(),
                            getUserConstraints.getDereference(),
                            maximumToReturn,
                            getUserConstraints.getReferrals(),
                            getUserConstraints.getBatchSize(),
                            getUserConstraints.getRebindProc(),
                            getUserConstraints.getHopLimit());

            // search(String base, int scope, String filter, String[] attrs,
            // boolean attrsOnly, LDAPSearchConstraints cons)
            LDAPSearchResults search = conn.search(userBaseDN, userScope,
                    filter, getUserAttrs, false, constraints);
            LDAPAtnNameList nameList = new LDAPAtnUsersNameList(conn, this, search, maximumToReturn, logATN);
            // the name list now owns the connection
            conn = null;
            // return the cursor
            String cursorName = LDAPAtnListerManager.addLister (nameList);
            return cursorName;
        } catch (LDAPException ex) {
            disconnectConnection (conn);
            conn = null;
            handleLdapException (ex, SecurityLogger.getErrorListingUsers(userNameWildcard));
            return null;
        } finally {
            returnConnection (conn);
        }
    }


    /**
     * check if the user exists
     *
     * @param userName
     * @return true, if user exists in the LDAP directory server
     *         false, if user does not exist
     * @exception InvalidParameterException
     */
    public boolean userExists(String userName) throws InvalidParameterException {
        if (userName == null)
            throw new InvalidParameterException(SecurityLogger.getUserCanNotBeNull());

        if (logATN.isDebugEnabled())
            logATN.debug("userExists? user:" + userName);

        LDAPConnectionWrapper conn = getConnectionWrapper();
        try
        {
            String userDN = getDNForUser(conn, userName, true);
            if (userDN != null) {
                if (logATN.isDebugEnabled())
                    logATN.debug("user exists, user:" + userName);
                return true;
            }
        } catch (LDAPException ex) {
            disconnectConnection (conn);
            nullConnection(conn);
            handleLdapException (ex, null);
        } finally {
            returnConnection (conn);
        }
        if (logATN.isDebugEnabled())
            logATN.debug("user does not exist, user:" + userName);
        return false;
    }

    /**
     * get the user name attribute value of this user
     *
     * @param userName
     * @return String, the user name attribute value of this user
     *         null if user does not exist in the LDAP directory server
     * @exception InvalidParameterException
     */
    String getUserNameAttrField(String userName) throws InvalidParameterException {

        if (userName == null)
            throw new InvalidParameterException(SecurityLogger.getUserCanNotBeNull());

        if (logATN.isDebugEnabled())
            logATN.debug("getUserDNName? user:" + userName);

        LDAPConnectionWrapper conn = getConnectionWrapper();
        try
        {
            String userDN = getDNForUser(conn, userName, true);
            if (userDN != null) {
                if (logATN.isDebugEnabled())
                    logATN.debug("found user from ldap, user:" + userName+", userDN="+userDN);
                return getUsernameFromDNName(userName, userDN, conn);
            }
        } catch (LDAPException ex) {
            disconnectConnection (conn);
            nullConnection(conn);
            handleLdapException (ex, null);
        } finally {
            returnConnection (conn);
        }
        if (logATN.isDebugEnabled())
            logATN.debug("user does not exist, user:" + userName);
        return null;
    }

    /**
     * Create a user.
     *
     * @param userName
     * @param password
     * @param description
     * @exception AlreadyExistsException
     * @exception InvalidParameterException
     */
    public void createUser(String userName, String password, String description)
            throws AlreadyExistsException, InvalidParameterException {
        validateUserName(userName);
        if (password == null)
            throw new InvalidParameterException(SecurityLogger.getPasswordCanNotBeNull());
        if (password.length() < minimumPasswordLength)
            throw new InvalidParameterException(SecurityLogger
                    .getPasswordMinLength("" + minimumPasswordLength));

        securityHelper.validatePassword(userName, password);

        LDAPConnectionWrapper conn = getConnectionWrapper();
        if (logATN.isDebugEnabled())
            logATN.debug("Create user:" + userName + " desc:" + description);

        try {
            checkHierarchy(conn);

            // check to see if user exists already
            String userDN = getDNForUser(conn, userName, false);
            if (userDN != null) {
                throw new AlreadyExistsException(SecurityLogger
                        .getUserAlreadyExists(userName));
            }

            // check to see if group exists already, can't have group and user
            // named same thing
            String groupDN = getDNForGroup(conn, userName);
            if (groupDN != null) {
                throw new AlreadyExistsException(SecurityLogger
                        .getGroupAlreadyExistsUser(userName));
            }

            // create user entry
            userDN = userNameAttribute + "=" + userName + "," + userBaseDN;
            LDAPAttributeSet attribSet = new LDAPAttributeSet();
            attribSet.add(new LDAPAttribute("objectclass", USER_OBJECTCLASS_VALUES));
            attribSet.add(new LDAPAttribute("cn", userName));
            attribSet.add(new LDAPAttribute("sn", userName));
            attribSet.add(new LDAPAttribute("uid", userName));
            attribSet.add(new LDAPAttribute("description", description));
            attribSet.add(new LDAPAttribute("userpassword", password));

            LDAPEntry entry = new LDAPEntry(userDN, attribSet);
            conn.getConn().add(entry);

            // remove already existing cached entries
            if (userCacheEnabled) {
                userCache.removeEntry(userName,
                        weblogic.security.providers.authentication.LDAPAtnCache.Type.User);
                if (logATN.isDebugEnabled())
                    logATN.debug("removed user cache, user:" + userName);
            }

        } catch (LDAPException ex) {
            disconnectConnection (conn);
            nullConnection(conn);
            handleLdapException(ex, SecurityLogger.getErrorAddingUser(userName));
        } finally {
            returnConnection (conn);
        }
    }

	/**
	 * Holds one connection, fetched lazily by getConn. After nullConn the next getConn takes a
	 * fresh one from getConnection, which is how error paths replace a broken connection.
	 */
	class LDAPConnectionWrapper {
		
		LDAPConnection conn = null;
		
		LDAPConnectionWrapper() {}
		LDAPConnectionWrapper (LDAPConnection conn) {
			this.conn = conn;
		}
		
		LDAPConnection getConn() {
			if (conn == null) {
				conn = getConnection();
			}
			return conn;
		}
		
		void setConnection(LDAPConnection conn) {
			this.conn = conn;
		}
		
		void nullConn() {
			this.conn = null;
		}
	}
	
    public void changeUserPassword(String userName, String oldPassword, String newPassword)
    throws NotFoundException, InvalidParameterException {
    	if (userName == null) {
			throw new InvalidParameterException(SecurityLogger.getUserNameCanNotBeNull());
    	}
    	if (oldPassword == null || newPassword == null) {
			throw new InvalidParameterException(SecurityLogger.getPasswordCanNotBeNull());
    	}
    	// With minimumPasswordLength at its default of 0 any length passes. The cheap checks run
    	// before securityHelper.validatePassword.
    	if (newPassword.length() < minimumPasswordLength) {
			throw new InvalidParameterException(SecurityLogger.getPasswordMinLength("" + minimumPasswordLength));
        }
        securityHelper.validatePassword(userName, newPassword);

    	if (logATN.isDebugEnabled())
    		logATN.debug("change user password, user:" + userName);
    	
            LDAPConnectionWrapper conn = getConnectionWrapper();
        	try {
                String userDN = getDNForUser(conn, userName, false);
                if (userDN == null) {
                    throw new NotFoundException(SecurityLogger.getUserNotFound(userName));
                }

                // Try to bind with the old password
                try {
                    // Binding as the user with the old password is what verifies it. The modify
                    // below runs under that user's bind. The
                    // connection is then rebound to the configured principal before
                    // returnConnection, unless conn.conn was cleared on error.
                    conn.getConn().bind(LDAP_VERSION, userDN, oldPassword);
                    
                    // Modify the password
                    LDAPModificationSet modSet = new LDAPModificationSet();
                    modSet.add(LDAPModification.REPLACE, new LDAPAttribute("userpassword", newPassword));
                    conn.getConn().modify(userDN, modSet);
                } catch (LDAPException e) {
                    switch(e.getLDAPResultCode()) {
                    case LDAPException.INAPPROPRIATE_AUTHENTICATION:
                    case LDAPException.INVALID_CREDENTIALS:
                        conn.getConn().bind(LDAP_VERSION, this.currServerInfo.getPrincipal(), this.currServerInfo.getCredential());
                        throw new InvalidParameterException(SecurityLogger.getInvalidPasswordForUser(userName));
                    default:
                    	// On any other LDAP error the connection is closed and cleared, so the
                    	// rebind to the configured principal is skipped and returnConnection gets
                    	// no connection.
                    	disconnectConnection(conn);
                    	nullConnection(conn);
                        handleLdapException(e, null);
                    }
                }
                
                // Reset the bind to the configured credentials
                if (conn.conn != null)
                    conn.conn.bind(LDAP_VERSION, this.currServerInfo.getPrincipal(), this.currServerInfo.getCredential());
            } catch(LDAPException e) {
                disconnectConnection(conn);
                nullConnection(conn);
                handleLdapException(e, SecurityLogger.getErrorChangingPassword(userName));
            } finally {
                returnConnection(conn);
            }
        
    }
    
    
    /**
     * Sets the password under the configured bind without the old password; unlike
     * changeUserPassword, there is no bind as the user.
     */
    public void resetUserPassword(String userName, String newPassword)
        throws NotFoundException, InvalidParameterException {
    	if (userName == null) {
			throw new InvalidParameterException(SecurityLogger.getUserNameCanNotBeNull());
    	}
    	if (newPassword == null) {
			throw new InvalidParameterException(SecurityLogger.getPasswordCanNotBeNull());
    	}
    	if (newPassword.length() < minimumPasswordLength) {
			throw new InvalidParameterException(SecurityLogger.getPasswordMinLength("" + minimumPasswordLength));
        }
        securityHelper.validatePassword(userName, newPassword);

    	if (logATN.isDebugEnabled())
    		logATN.debug("change user password, user:" + userName);
    	
        LDAPConnectionWrapper conn = getConnectionWrapper();
        try {
            String userDN = getDNForUser(conn, userName, false);
            if (userDN == null) {
                throw new NotFoundException(SecurityLogger.getUserNotFound(userName));
            }

            // Modify the password
            LDAPModificationSet modSet = new LDAPModificationSet();
            modSet.add(LDAPModification.REPLACE, new LDAPAttribute("userpassword", newPassword));
           conn.getConn().modify(userDN, modSet);
			
        } catch (NotFoundException e1) {
        	// Rethrown as is so the Throwable catch below does not wrap it.
        	throw e1;
        } catch (Throwable e) {
        	
        	if (e instanceof LDAPException) {
        		LDAPException le = (LDAPException)e;
	            switch(le.getLDAPResultCode()) {
	            // A constraint violation is the server refusing the new password; its message is
	            // kept in a ValidationFailedException and surfaces as InvalidParameterException.
	            case LDAPException.CONSTRAINT_VIOLATION:
	              	ValidationFailedException ve = new ValidationFailedException(SecurityLogger.getErrorChangingPassword(userName) 
	              			+ ", error message:" + le.getLDAPErrorMessage());
	                throw new InvalidParameterException(ve);
	            default:
	            	disconnectConnection(conn);
	            	nullConnection(conn);
	                handleLdapException(le, SecurityLogger.getErrorChangingPassword(userName));
	            }
	        } 
            // Reached for non-LDAP throwables, and for LDAP errors if handleLdapException returns
            // instead of throwing; both are wrapped here.
            throw new LDAPAtnDelegateException(SecurityLogger.getErrorChangingPassword(userName), e);
        } finally {
            returnConnection(conn);
        }
    }
    
    
    public void removeUser(String userName) throws NotFoundException, InvalidParameterException {
    	if (userName == null) {
			throw new InvalidParameterException(SecurityLogger.getUserNameCanNotBeNull());
    	}
    	if (logATN.isDebugEnabled())
    		logATN.debug("remove user, user:" + userName);
    	
    	LDAPConnectionWrapper conn = getConnectionWrapper();
    	 try {
             // Check hierarchy first to make sure the trees are set up
             checkHierarchy(conn);
    	 		
	    	 String userDN = getDNForUser(conn, userName, false);
	        if (userDN == null) {
	            throw new NotFoundException(SecurityLogger.getUserNotFound(userName));
	        }
	        // The cache entry is removed only after the delete succeeds; a failed delete leaves it
	        // in place.
	        conn.getConn().delete(userDN);
			
			// remove from cache.
			if (userCacheEnabled)
				userCache.removeEntry(userName, LDAPAtnCache.Type.User);
	
		} catch(LDAPException e) {
			disconnectConnection(conn);
			nullConnection(conn);
			handleLdapException(e, SecurityLogger.getErrorRemovingUser(userName));
		} finally {
			returnConnection(conn);
		}
    }
    
    String getPasswordForUser(String userName) throws NotFoundException, InvalidParameterException {
	    	if (userName == null) {
				throw new InvalidParameterException(SecurityLogger.getUserNameCanNotBeNull());
	    	}
	    	if (logATN.isDebugEnabled())
	    		logATN.debug("get password for user:" + userName);
    	
    	LDAPSearchResults search;
    	LDAPConnection conn = getConnection();
    	
    	try {
            // The 'u' token in userFromNameFilter is replaced by the encoded user name, not the
            // raw one.
            String filter = printf(userFromNameFilter, 'u', getEncodedStringRepresentation(userName));

        	
            if (logATN.isDebugEnabled())
                logATN.debug("search(\"" + userBaseDN + "\", \"" + filter + "\", " + scopeToString(userScope) + ")");

            search = conn.search(userBaseDN, userScope, filter, PASS_ATTRS, false, this.userConstraints);
            
            // No matching entry is NotFoundException, while a match without a readable
            // userpassword value returns null.
            if (!search.hasMoreElements())
            {
            	throw new NotFoundException(SecurityLogger.getUserNotFound(userName));
            }
            
            LDAPEntry entry = search.next();
            if (entry == null)
            	{
            		return null;
            	}
            if (logATN.isDebugEnabled())
                logATN.debug("LDAP Entry for user " + userName + ": " + entry.getDN());

            LDAPAttribute attr = entry.getAttribute("userpassword");
            if (attr == null)
                return null;

            Enumeration enumVals = attr.getStringValues();
            if (enumVals == null || !enumVals.hasMoreElements())
                return null;
        	if (logATN.isDebugEnabled())
        		logATN.debug("get password returned a value");
        	
        	// Only the first value is returned if the attribute holds several.
        	return (String)enumVals.nextElement();
        	
        } catch(LDAPException e) {
            disconnectConnection(conn);
            // Setting conn to null means returnConnection is passed null for a broken connection.
            conn = null;
            handleLdapException(e, null);
        } finally {
            returnConnection(conn);
        }
    	
    	// Reached only when handleLdapException returns without throwing.
    	return null;
    
    }


    
    public String[] getSupportedUserAttributeNames() {
    	// Returns the shared array itself, not a copy.
    	return supportedUserAttributes;
    }
    
    public boolean isUserAttributeNameSupported(String userAttributeName) throws InvalidParameterException {
    	if (userAttributeName == null) {
			throw new InvalidParameterException(SecurityLogger.getUserAttributeNameCanNotBeNull());
    	}
    	for (int i = 0; i < supportedUserAttributes.length; i++) {
    		// Matching ignores case, so "Mail" and "MAIL" both pass; callers then send their own
    		// spelling to the server.
    		if (userAttributeName.equalsIgnoreCase(supportedUserAttributes[i])) {
    			return true;
    		}
    	}
    	return false;
    }
    
    public OpenType getSupportedUserAttributeType(String userAttributeName) throws InvalidParameterException {
    	if (!isUserAttributeNameSupported(userAttributeName)) {
			throw new InvalidParameterException(SecurityLogger.getUserAttributeNameNotSupported());
    	}
   	
    	if (logATN.isDebugEnabled())
    		logATN.debug("Getting user attribute type for " + userAttributeName);
    	
    	LDAPConnection conn = getConnection();
    	
    	try {
    		LDAPSchema dirSchema = new LDAPSchema();
    		// The schema is fetched from the server on every call; nothing here keeps it.
    		dirSchema.fetchSchema(conn);
    		LDAPAttributeSchema attrType = dirSchema.getAttribute(userAttributeName);
    		// An attribute the server schema does not define maps to STRING.
    		if (attrType == null) {
    			return SimpleType.STRING;
    		}
    		// Check for the syntax types; only binary and integer syntaxes map to non-string types
    		int attrSyn = attrType.getSyntax();
    		if (attrSyn == LDAPAttributeSchema.cis)
    			return SimpleType.STRING;
    		if (attrSyn == LDAPAttributeSchema.ces)
    			return SimpleType.STRING;
    		// Binary maps to a primitive byte array (the true argument), integer to INTEGER, and every
    		// other syntax to STRING. If the array type cannot be built, scalar BYTE is returned
    		// instead.
    		if (attrSyn == LDAPAttributeSchema.binary) {
    			ArrayType type;
    			try {
    				type = new ArrayType(SimpleType.BYTE, true);
    			} catch(OpenDataException ode) {
    				return SimpleType.BYTE;
    			}
    			return type;
    		}
    		if (attrSyn == LDAPAttributeSchema.integer) {
    			return SimpleType.INTEGER;
    		}
    		if (attrSyn == LDAPAttributeSchema.telephone) {
    			return SimpleType.STRING;
    		}
    		if (attrSyn == LDAPAttributeSchema.dn) {
    			return SimpleType.STRING;
    		}
    		if (attrSyn == LDAPAttributeSchema.unknown) {
    			return SimpleType.STRING;
    		}
    		return SimpleType.STRING;
    	} catch(LDAPException e) {
            if (logATN.isDebugEnabled())
        		logATN.debug("getting supported user attribute type for " + userAttributeName + "failed due to LDAP connection problems");
            disconnectConnection(conn);
            conn = null;
            handleLdapException(e, null);
        } finally {
            returnConnection(conn);
        }
    	// Reached only when handleLdapException returns without throwing.
    	return null;
    }
    
    public Object getUserAttributeValue(String userName, String userAttributeName) throws NotFoundException, InvalidParameterException {
    	if (userName == null) {
			throw new InvalidParameterException(SecurityLogger.getUserNameCanNotBeNull());
    	}
    	if (!isUserAttributeNameSupported(userAttributeName)) {
			throw new InvalidParameterException(SecurityLogger.getUserAttributeNameNotSupported());
    	}
    	if (logATN.isDebugEnabled())
    		logATN.debug("For user " + userName + ", getting value for attribute " + userAttributeName);
    	
    	LDAPConnectionWrapper conn = getConnectionWrapper();
    	try {
    		String userDN = getDNForUser(conn, userName, false);
    		if (userDN == null) {
    			throw new NotFoundException(SecurityLogger.getUserNotFound(userName));
    		}
    		LDAPEntry entry = conn.getConn().read(userDN, new String[] { userAttributeName });

    		Object returningObj = null;
			
    		LDAPAttribute newAttr = entry.getAttribute(userAttributeName);
        		
    		// Only the first string value is returned; an absent or empty attribute yields null.
    		if (newAttr != null) {
    			Enumeration e = newAttr.getStringValues();
    			if (e != null && e.hasMoreElements()) {
    				returningObj = e.nextElement();
    			}
    		}
    		if (logATN.isDebugEnabled())
    			logATN.debug("User attribute value is " + returningObj);
    		return returningObj;
    	
    	} catch(LDAPException e) {
            if (logATN.isDebugEnabled())
        		logATN.debug("For user " + userName + ",getting value for attribute " + userAttributeName + "failed due to LDAP connection problems");
            disconnectConnection(conn);
            nullConnection(conn);
            handleLdapException(e, null);
        } finally {
            returnConnection(conn);
        }
    	return null;
    }
    
    public void setUserAttributeValue(String userName, String userAttributeName, Object newValue) throws NotFoundException, InvalidParameterException {
    	if (userName == null) {
			throw new InvalidParameterException(SecurityLogger.getUserNameCanNotBeNull());
    	}
    	if (!isUserAttributeNameSupported(userAttributeName)) {
			throw new InvalidParameterException(SecurityLogger.getUserAttributeNameNotSupported());
    	}
    	if (logATN.isDebugEnabled())
    		logATN.debug("For user " + userName + ", setting user attribute value for " + userAttributeName);

    	LDAPConnection conn = getConnection();
    	try {
    		// getDNForUser takes a wrapper, so the raw connection is wrapped here; on error conn
    		// is set to null below in place of nullConnection.
    		String userDN = getDNForUser(new LDAPConnectionWrapper(conn), userName, false);
    		if (userDN == null) {
    			throw new NotFoundException(SecurityLogger.getUserNotFound(userName));
    		}
    		
    		LDAPEntry entry = conn.read(userDN, new String[] { userAttributeName });
    		LDAPModificationSet modSet = new LDAPModificationSet();
			// A null value deletes every current value of the attribute; if it is already absent,
			// no modify is sent.
			if (newValue == null) {
				LDAPAttribute resetAttr = entry.getAttribute(userAttributeName);
				if (resetAttr != null) {
					modSet.add(LDAPModification.DELETE, resetAttr);
					conn.modify(userDN, modSet);
				}
			} else {
				// A non-null value becomes the single value toString() gives, replacing all
				// existing ones.
				LDAPAttribute replaceAttr = new LDAPAttribute(userAttributeName, newValue.toString());
				if (replaceAttr != null) {
					modSet.add(LDAPModification.REPLACE, replaceAttr);
					conn.modify(userDN, modSet);
				}
			}

			if (logATN.isDebugEnabled())
    			logATN.debug("User attribute value set is " + newValue);
    	} catch(LDAPException e) {
            if (logATN.isDebugEnabled())
        		logATN.debug("For user " + userName + ", setting value for attribute " + userAttributeName + "failed due to LDAP connection problems");
            disconnectConnection(conn);
            conn = null;
            handleLdapException(e, null);
        } finally {
            returnConnection(conn);
        }
    	
    }
	
    
	// UTILITY FUNCTIONS
	
    /**
     * Given a scope setting, throw an exception if not set to a
     * known value.
     * @param type Any arbitrary String used in error text
     * @param scope the setting of retrieved ldap.scope
     */
    protected static int makeScope(String type, String scope)
    {
        // Matching is by prefix, ignoring case. Examples: null gives SCOPE_SUB, "subtree" or "SUB"
        // gives SCOPE_SUB, "onelevel" gives SCOPE_ONE, and "base" throws.
        int mScope = LDAPConnection.SCOPE_SUB;
        if (scope == null)
            return mScope;
        String scopeLower = scope.toLowerCase();
        if (scopeLower.startsWith("sub"))
            mScope = LDAPConnection.SCOPE_SUB;
        else if (scopeLower.startsWith("one"))
            mScope = LDAPConnection.SCOPE_ONE;
        else
        {
           	throw new LDAPAtnDelegateException(SecurityLogger.getInvSearchScope(type, scope));
        }
        return mScope;
    }

    /**
     * Hands out 0, 1, 2 and so on. Synchronized so two callers never get the same id. After
     * Integer.MAX_VALUE it wraps to Integer.MIN_VALUE.
     */
    synchronized int getNextCursorId() { return nextCursorId++; }

	    
    /**
     * Text for debug output only.
     */
    static public String scopeToString(int scope)
    {
        switch(scope)
        {
        case LDAPConnection.SCOPE_BASE:
            return "base DN only";
        case LDAPConnection.SCOPE_ONE:
            return "base DN + 1";
        case LDAPConnection.SCOPE_SUB:
            return "base DN & below";
        default:
            return "unknown or invalid scope";
        }
    }
    
    public String getDNForGroup(LDAPConnection conn, String groupName) throws LDAPException {
    	return getDNForGroup(getConnectionWrapper(conn), groupName);
    }
    
    /**
     * Returns the DN for groupName, or null if no such group exists. The cache is consulted first
     * and the directory is searched only on a miss.
     */
    public String getDNForGroup(LDAPConnectionWrapper conn, String groupName) throws LDAPException {
		String groupDN = null;

        // See if we can find the group from the cache
		if (userCacheEnabled) {
			groupDN = userCache.getGroupDN(groupName);

	        // If cache statistics are enabled, update the total query
	        // attempts and total cache hits
			if (cacheStatisticsEnabled) {
				userCache.incAtnCacheQueries();

	            // Check to see if the search for the group was found
	            // in the cache. If it was, then because this is not an
	            // authentication operation, increment the cache hits
	            if (groupDN != null) {
					// A cached "_NOT_EXIST_" marker is non-null, so it also counts as a hit.
					userCache.incAtnCacheHits();
	            }
	        }
		}

        // If the group could not be found in the cache (ie. groupDN is null),
        // it must be looked up using a LDAP search using the
        // configured group base DN, group filter, and group scope
        if (groupDN == null) {

            // Set up and execute the LDAP query
            LDAPSearchResults search;
            // The 'g' token in groupFromNameFilter is replaced by the encoded group name, not the
            // raw one.
            String filter = printf(groupFromNameFilter, 'g', getEncodedStringRepresentation(groupName));
            
            if (logATN.isDebugEnabled())
                logATN.debug("search(\"" + groupBaseDN + "\", \"" +
                    filter + "\", " + scopeToString(groupScope) + ")");

            search = conn.getConn().search(groupBaseDN, groupScope, filter,
			                  groupAttrs, false, groupConstraints);

            // If the group exists, cache its DN and guid. Otherwise cache
            // the "_NOT_EXIST_" marker so that it doesn't have to be
            // looked up again.
            if (search.hasMoreElements()) {
                // If the filter matches several groups, only the first is used.
                LDAPEntry entry = search.next();
                groupDN = entry.getDN();
        		if (userCacheEnabled) {
					userCache.putGroupDN(groupName, groupDN);

	                // For the group, get the group guid so it can be cached as well
	                String groupGuid = null;
	                // The guid is found only if groupAttrs requests guidAttribute; with the
	                // default "1.1" no attributes come back and a null guid is cached.
	                LDAPAttribute attrib = entry.getAttribute(this.guidAttribute);
	                if (attrib != null) {
	                    String[] values = attrib.getStringValueArray();
	                    if (values != null && values.length>0)
	                        groupGuid = values[0];
	                }
	                cacheGuid(groupName, false, groupGuid);

	                if (logATN.isDebugEnabled())
	                    logATN.debug("Cached groupGuid: " + groupGuid);
        		}
            } else if (userCacheEnabled) {
				// A missing group is not searched for again until the cache is cleared, which
				// checkHierarchy does.
				userCache.putGroupDN(groupName,
                            "_NOT_EXIST_");
        	}
        }

        // Trace the group dn
        if (logATN.isDebugEnabled()) {
            logATN.debug("DN for group " + groupName + ": " + groupDN);
        }

        // The cache may hold the "_NOT_EXIST_" marker for the group.
        // If this is the case, set the dn for the group to null before returning
        if ("_NOT_EXIST_".equals(groupDN)) {
            groupDN = null;
        }

        return groupDN;
	}
    
    
    public void checkHierarchy(LDAPConnection conn) throws LDAPException {
    	checkHierarchy(getConnectionWrapper(conn));
    }

	public void checkHierarchy(LDAPConnectionWrapper conn) throws LDAPException {
    	
    	if (checkedHierarchy) return;
    	
    	if (logATN.isDebugEnabled())
    		logATN.debug("Checking hierarchy, create any entries that are not found");
		
    	// The flag is set before any read, so the check runs at most once per instance even if a
    	// step below throws.
    	checkedHierarchy = true;
		
		// "1.1" asks the server for no attributes; these reads only test whether each entry
		// exists.
		String[] noAttrs = new String[] { "1.1" };
		String domainDN = "dc=" + domainName;
		// Example: domainName "mydomain" and realmName "myrealm" give "dc=mydomain" and
		// "ou=myrealm,dc=mydomain".
		String realmDN = "ou=" + realmName + "," + domainDN;
		
		// Entries are created parent first (domain, realm, user base, group base), since an LDAP
		// add fails when the parent entry is missing. Only NO_SUCH_OBJECT leads to creation; any
		// other error is rethrown.
		try {
			conn.getConn().read(domainDN, noAttrs);
		} catch(LDAPException e) {
			switch(e.getLDAPResultCode()) {
			case LDAPException.NO_SUCH_OBJECT:
				String[] domainObjectClassValues = new String[] { "top", "domain" };
				LDAPAttributeSet attribSet = new LDAPAttributeSet();
				attribSet.add(new LDAPAttribute("objectclass", domainObjectClassValues));
				attribSet.add(new LDAPAttribute("dc", domainName));
				LDAPEntry entry = new LDAPEntry(domainDN, attribSet);
				conn.getConn().add(entry);
				break;
			default:
				throw e;
			}
		}

		try {
			conn.getConn().read(realmDN, noAttrs);
		} catch(LDAPException e) {
			switch(e.getLDAPResultCode()) {
			case LDAPException.NO_SUCH_OBJECT:
				String[] realmObjectClassValues = new String[] { "top", "organizationalUnit" };
				LDAPAttributeSet attribSet = new LDAPAttributeSet();
				attribSet.add(new LDAPAttribute("objectclass", realmObjectClassValues));
				attribSet.add(new LDAPAttribute("ou", realmName));
				LDAPEntry entry = new LDAPEntry(realmDN, attribSet);
				conn.getConn().add(entry);
				break;
			default:
				throw e;
			}
		}
		
		try {
			conn.getConn().read(userBaseDN, noAttrs);
		} catch(LDAPException e) {
			switch(e.getLDAPResultCode()) {
			case LDAPException.NO_SUCH_OBJECT:
				String[] userObjectClassValues = new String[] { "top", "organizationalUnit" };
				LDAPAttributeSet attribSet = new LDAPAttributeSet();
				attribSet.add(new LDAPAttribute("objectclass", userObjectClassValues));
				// The entry gets ou=people whatever the leading RDN of userBaseDN is.
				attribSet.add(new LDAPAttribute("ou", "people"));
				LDAPEntry entry = new LDAPEntry(userBaseDN, attribSet);
				conn.getConn().add(entry);
				break;
			default:
				throw e;
			}
		}

		try {
			conn.getConn().read(groupBaseDN, noAttrs);
		} catch(LDAPException e) {
			switch(e.getLDAPResultCode()) {
			case LDAPException.NO_SUCH_OBJECT:
				String[] groupObjectClassValues = new String[] { "top", "organizationalUnit" };
				LDAPAttributeSet attribSet = new LDAPAttributeSet();
				attribSet.add(new LDAPAttribute("objectclass", groupObjectClassValues));
				// The entry gets ou=groups whatever the leading RDN of groupBaseDN is.
				attribSet.add(new LDAPAttribute("ou", "groups"));
				LDAPEntry entry = new LDAPEntry(groupBaseDN, attribSet);
				conn.getConn().add(entry);
				break;
			default:
				throw e;
			}
		}
		
        // The hierarchy may have changed, so the cached entries may
        // no longer be accurate. Clear both caches.
		if (userCacheEnabled)  
			userCache.clear();

        if (groupMembershipCacheSupported)
        	clearGroupMembershipCache();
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
                    LDAPEntry entry = results.next();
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
            LDAPEntry entry = search.next();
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
        LDAPEntry group = conn.getConn().read(groupDN, this.getGroupMemberAttrs);

        // then see whether one of its member URLs selects the member
        LDAPAttribute urls = (dynamicMemberURLAttribute == null) ? null :
                        group.getAttribute(dynamicMemberURLAttribute);
        Enumeration urlVals = (urls == null) ? null : urls.getStringValues();
        while (urlVals != null && urlVals.hasMoreElements()) {
            String url = (String) urlVals.nextElement();
            try {
                if (isUserInURL(memberDN, new LDAPUrl(url))) {
                    seen.pop();
                    return true;
                }
            } catch (MalformedURLException e) {
                if (logATN.isDebugEnabled())
                    logATN.debug("IsMemberDynamic skips malformed member URL " + url);
            }
        }

        seen.pop();
        return false;
    }  // isMemberDynamic

    /**
     * True when the member URL selects the user: the user lies under the URL's base DN for the
     * URL's scope and matches the URL's filter.
     */
    boolean isUserInURL(String userDN, LDAPUrl url) throws LDAPException {
        DN user = new DN(userDN);
        DN base = new DN(url.getDN() == null ? "" : url.getDN());
        boolean inScope;
        switch (url.getScope()) {
        case LDAPConnection.SCOPE_BASE:
            inScope = user.equals(base);
            break;
        case LDAPConnection.SCOPE_ONE:
            inScope = user.countRDNs() > 0 && user.getParent().equals(base);
            break;
        default:
            inScope = user.equals(base) || user.isDescendantOf(base);
        }
        return inScope && isUserInFilter(userDN, url.getFilter());
    }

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
            LDAPConnection conn = (LDAPConnection) pool.getInstance();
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
        for( int tryNumber = 1; userDN == null && tryNumber <= MAXATTEMPTS;  tryNumber++)  // retry on timeout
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
                if ( le.getLDAPResultCode() == LDAPException.OTHER
                    || le.getLDAPResultCode() == LDAPException.SERVER_DOWN
                    || le.getLDAPResultCode() == LDAPException.LDAP_TIMEOUT
                    || le.getLDAPResultCode() == LDAPException.TIME_LIMIT_EXCEEDED 
                    || le.getLDAPResultCode() == LDAPException.INVALID_CREDENTIALS ) 
                {
                    // This holds the same lock as initialize, so two failing threads cannot
                    // interleave while swapping the pool fields.
                    synchronized (this) {
                        //1st check for timeOutException. We retry because the connection may be stale
                        if( le.getLDAPResultCode() == LDAPException.TIME_LIMIT_EXCEEDED
                            || le.getLDAPResultCode() == LDAPException.LDAP_TIMEOUT )    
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
                        if( tryNumber == MAXATTEMPTS )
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
                // Simple bind as the user. Only connections from
                // authConnPool are ever rebound as a user here, so default pool connections keep
                // their own identity.
                authConn.bind(LDAP_VERSION, userDN, passwd);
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
                LDAPEntry entry = search.next();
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
    attr[0] = userNameAttribute;

    if (logATN.isDebugEnabled()) {
      logATN.debug("getEntryForUser search(\"" + userBaseDN + "\", \"" + filter + "\", " +
		  scopeToString(userScope) + ")");
    }

    // Only userNameAttribute is requested and only the first match is returned. Null means no user
    // matched.
    LDAPSearchResults search =
      conn.getConn().search(userBaseDN, userScope, filter, attr, false, userConstraints);

    if (search.hasMoreElements()) {
      return search.next();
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
    if ((exc.getLDAPResultCode() != LDAPException.CONNECT_ERROR) &&
        (exc.getLDAPResultCode() != LDAPException.SERVER_DOWN) &&
        (exc.getLDAPResultCode() != LDAPException.LDAP_TIMEOUT) ) {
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
  private void disconnectConnection(LDAPConnectionWrapper connWrapper) {
    if (connWrapper != null) 
      disconnectConnection(connWrapper.conn);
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

      return search != null && search.hasMoreElements();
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
            // using rebindImpl to rebind.
            if (followReferrals) {
              // Both options are set together, so referred servers are bound through rebindImpl.
              conn.setOption(LDAPv2.REFERRALS, new Boolean(true));
              conn.setOption(LDAPv2.REFERRALS_REBIND_PROC, rebindImpl);
            }

            // If a timeout has been specified, set the same as SDK timeout.
            if (connectTimeout > 0)
              conn.setConnectTimeout( connectTimeout);
 
            // If a results time limit has been specified, set the same for the
            // connection.
            if (resultsTimeLimit > 0)
              conn.setOption( LDAPv2.TIMELIMIT, new Integer(resultsTimeLimit));
 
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
            conn.bind(LDAP_VERSION, currServerInfo.getPrincipal(), currServerInfo.getCredential());
 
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
  public String getStringAttr(LDAPEntry entry, String attrName) {

    LDAPAttribute attr = null;
    Enumeration enumVals = null;
    attr = entry.getAttribute(attrName);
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
          // Character.forDigit returns 'a' to 'f' for 10 to 15, and subtracting caseDiff turns them
          // into 'A' to 'F'.
          ch -= caseDiff;
        }
        encodedName.append(ch);
        ch = Character.forDigit(bytes[j] & 0xF, 16);
        if (Character.isLetter(ch)) {
          ch -= caseDiff;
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
  return getEncodedStringRepresentation(encodedName.toString());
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

    getUserConstraints.setTimeLimit(timeLimit);
    getUserConstraints.setServerTimeLimit(timeLimit);

    getGroupConstraints.setTimeLimit(timeLimit);
    getGroupConstraints.setServerTimeLimit(timeLimit);
  }


   private synchronized void initializeUserCache
      (LDAPAuthenticatorMBean provLDAPMBean) {
      userCacheEnabled = provLDAPMBean.isCacheEnabled();
      if (userCacheEnabled) {
         int cacheSize = provLDAPMBean.getCacheSize();
         cacheTTL = provLDAPMBean.getCacheTTL();

         if (cacheSize <= 0) {
            maxEntriesInCache = defaultMaxEntriesInCache;
         } else {
            // Sizes the cache at 50 bytes per entry, with integer division. A cacheSize of 32
            // gives 32 * 1024 / 50 = 655, the same as the default for a non-positive size.
            maxEntriesInCache = cacheSize * 1024 / 50;// each entry is taken as 50 bytes
         }
         if (cacheTTL <= 0) {
            cacheTTL = defaultCacheTTL;
         }

         userCache = new LDAPAtnCache(maxEntriesInCache, cacheTTL);
         if (logATN.isDebugEnabled()) {
            logATN.debug("Caching is enabled " + maxEntriesInCache);
         }
         
         if(this.cacheStatisticsEnabled) {
            userCache.createStatistics();      
         }

      } else {
         if (userCache != null) {
            userCache.clear();
         }
      }
   }
   
   /**
    * The case-sensitivity check has to run before the cache is built, because the new cache takes
    * groupNamesCaseSensitive. It reads the schema outside the lock. When caching is off the check
    * is skipped, and groupNamesCaseSensitive keeps its earlier value.
    */
   protected void initializeGroupMembershipCache(GroupMembershipHierarchyCacheMBean provLDAPMBean) {
      boolean groupCacheSupported = provLDAPMBean.getEnableGroupMembershipLookupHierarchyCaching();

      if (groupCacheSupported) {
         determineGroupAttributeCaseSensitivity(this.staticGroupNameAttribute);
      }

      synchronized (this) {
         this.groupMembershipCacheSupported = groupCacheSupported;

         // Non-positive limits fall back to 100 entries and a TTL of 60. Turning caching off drops
         // the cache, and isGroupMembershipCacheAvailable is checked before the cache is used.
         if (groupMembershipCacheSupported) {
            maxGroupMembershipsInCache = provLDAPMBean.getMaxGroupHierarchiesInCache();
            groupHierarchyCacheTTL = provLDAPMBean.getGroupHierarchyCacheTTL();

            if (maxGroupMembershipsInCache <= 0) {
               maxGroupMembershipsInCache = defaultMaxGroupMembershipsInCache;
            }

            if (groupHierarchyCacheTTL <= 0) {
               groupHierarchyCacheTTL = defaultGroupHierarchyCacheTTL;
            }

            this.groupMembershipCache = new GroupMembershipCache(maxGroupMembershipsInCache,
                  groupHierarchyCacheTTL, this.groupNamesCaseSensitive);

            if (logATN.isDebugEnabled()) {
               logATN.debug("Group membership hierarchy caching is enabled " + maxGroupMembershipsInCache);
            }
            if(this.cacheStatisticsEnabled) {
               groupMembershipCache.createStatistics();      
            }

         } else {
            groupMembershipCache = null;
         }
      }
   }

   public CacheStatistics getUserCacheStats(){
      if(userCacheEnabled && cacheStatisticsEnabled){
         return userCache.getStatistics();
      }
      return null;
   }

   /**
    * Returns null whenever statistics are off, caching is unsupported, or no cache has been built.
    */
   public CacheStatistics getGrpCacheStats(){
      if(groupMembershipCacheSupported && cacheStatisticsEnabled){
         if( getGroupMembershipCache()!= null)
            return getGroupMembershipCache().getStatistics();
	     else return null;
      }
      return null;
   }

   /**
    * Builds a key from the realm name and provider name joined by a colon. Realm "R" and provider
    * "P" give "R:P".
    */
   public String getStatsKey(){
      return providerMBean.getRealm().getName()+":"+providerMBean.getName();
   }

   public boolean supportCacheStatistics(){
         return cacheStatisticsEnabled;
   }

   /**
    * Defaults to case sensitive and switches to insensitive only when the schema gives the
    * attribute the case-ignoring string syntax. Any failure leaves it case sensitive.
    */
   private void determineGroupAttributeCaseSensitivity(String groupAttribute) {

      // assume case sensitive
      this.groupNamesCaseSensitive = true;

      LDAPConnection conn = null;

      try {
         conn = getConnection();
         LDAPSchema dirSchema = new LDAPSchema();

         dirSchema.fetchSchema(conn);

         LDAPAttributeSchema theAttr = dirSchema.getAttribute(groupAttribute);

         if (theAttr != null && theAttr.getSyntax() == LDAP_SYNTAX_CIS) {
            this.groupNamesCaseSensitive = false;
         }

      } catch (LDAPException e) {
         if (logATN.isDebugEnabled()) {
            logATN.debug("Unable to determine group case sensitivity from schema, "
                  + "default to case sensitive caching");
         }
         disconnectConnection(conn);
         conn = null;
      }  catch ( Exception lade ) {
         if (logATN.isDebugEnabled()) {
            logATN.debug("Unable to determine group case sensitivity from schema, "
                  + "defaulting to case sensitive caching");
         }
      } finally {
         returnConnection(conn);
      }

      if (logATN.isDebugEnabled()) {
         logATN.debug("Group case sensitivity is " + this.groupNamesCaseSensitive );
      }
   }

   /**
    * Runs its body once per delegate. The flag is set in the finally block, so a failed schema
    * read is not retried. In that case the default stands: binary for Active Directory and Novell
    * MBeans, text otherwise. The method is synchronized and the flags are volatile, so other
    * threads see the settled value.
    */
   private synchronized void determineIfGuidIsBinary() {

         // Must check once and only once
       if ( this.isGuidBinaryInitialized ) {
           return;
       }

       isGuidBinary = false;

       if (this.providerMBean instanceof ActiveDirectoryAuthenticatorMBean
             || this.providerMBean instanceof NovellAuthenticatorMBean) {
          isGuidBinary = true;
       }

      LDAPConnection conn = null;
      try {
         conn = getConnection();
         LDAPSchema dirSchema = new LDAPSchema();
         dirSchema.fetchSchema(conn);

         LDAPAttributeSchema theAttr = dirSchema.getAttribute(guidAttribute);
         // The schema result overrides the provider-type default only when the attribute is
         // defined. Unknown, binary or integer syntax means binary, and any other means text.
         if (theAttr != null) {
            if ( theAttr.getSyntax() == LDAPAttributeSchema.unknown
                    || theAttr.getSyntax() == LDAPAttributeSchema.binary
                    || theAttr.getSyntax() == LDAPAttributeSchema.integer  ) {

                isGuidBinary = true;
            } else {
                isGuidBinary = false;
            }
         }

      } catch (LDAPException e) {
         if (logATN.isDebugEnabled()) {
                logATN.debug("Unable to determine guid binary from schema", e);
         }
         disconnectConnection(conn);
         conn = null;
      } catch ( Exception lade ) {
         if (logATN.isDebugEnabled()) {
                logATN.debug("Unable to determine guid binary from schema", lade);
         }
         disconnectConnection(conn);
         conn = null;
      } finally {
            returnConnection(conn);
            isGuidBinaryInitialized = true;
      }

      if (logATN.isDebugEnabled()) {
         logATN.debug("Is Guid binary is: " + this.isGuidBinary);
      }
   }

	public boolean supportsGroupMembershipCaching() {
		return this.groupMembershipCacheSupported;
	}


   /**
    * Returns null both when the cache is unavailable and on a miss. When statistics are on, every
    * call counts as a query and each non-null result counts as a hit.
    */
   public Vector getGroupMembershipFromCache(String groupName) {

      if (!this.isGroupMembershipCacheAvailable()) {
         return null;
      }

      Vector result = this.getGroupMembershipCache().getGroupMembership(groupName);
      if(cacheStatisticsEnabled){
          getGroupMembershipCache().incGrpCacheQueries();
          if(result != null)
            getGroupMembershipCache().incGrpCacheHits();
      }
      if (logATN.isDebugEnabled()) {
         logATN.debug("Cached group membership for " + groupName + " : " + result);
      }

      return result;
   }


   public void addGroupMembershipToCache(String groupName, Vector subGroups) {

      if (logATN.isDebugEnabled()) {
         logATN.debug("Caching group hierarchy membership for " + groupName );
      }

      if (this.isGroupMembershipCacheAvailable()) {
         this.getGroupMembershipCache().putGroupMembership(groupName, subGroups);
      }
   }

   

   public synchronized boolean useMemeruidForGroup2UserAssoc() {
      return this.enableUserMemberuidGroup2UserAssoc;
   }

   /**
    * Only iPlanet and Oracle Unified Directory MBeans change the memberuid setting, and iPlanet is
    * checked first. For any other MBean type the earlier setting stays.
    */
   private synchronized void setUseMemberuid(LDAPAuthenticatorMBean provLDAPMBean) {

      IPlanetAuthenticatorMBean iplanetMBean = null;
      OracleUnifiedDirectoryAuthenticatorMBean oauMBean = null;

      if (provLDAPMBean instanceof IPlanetAuthenticatorMBean) {
         iplanetMBean = (IPlanetAuthenticatorMBean)provLDAPMBean;
      }
      if (provLDAPMBean instanceof OracleUnifiedDirectoryAuthenticatorMBean) {
         oauMBean = (OracleUnifiedDirectoryAuthenticatorMBean)provLDAPMBean;
      }

      if (iplanetMBean == null && oauMBean == null) {
         return;
      }
    
      if (iplanetMBean != null) {
         enableUserMemberuidGroup2UserAssoc = iplanetMBean
               .getUseMemberuidForGroupSearch();
      } else {
        enableUserMemberuidGroup2UserAssoc = oauMBean
              .getUseMemberuidForGroupSearch();
      }

      String ldapName = provLDAPMBean.getName();

      // The memberuid filter is updated only when the option is on. If it is off, the filter keeps
      // whatever value it had before.
      if (enableUserMemberuidGroup2UserAssoc) {
         if (iplanetMBean != null) {
            this.groupfromUserFilterForMemberuid = iplanetMBean.getGroupFromUserFilterForMemberuid();
        } else {
           this.groupfromUserFilterForMemberuid = oauMBean.getGroupFromUserFilterForMemberuid();
        }

         if (logATN.isDebugEnabled())
            logATN.debug("The LDAP authenticator '" + ldapName
                  + "' enableUserMemberuidGroup2UserAssoc  is enabled, "
                  + "filter memberuidGroupDNsfromUserFilter = " + groupfromUserFilterForMemberuid);
      } else {
         if (logATN.isDebugEnabled())
            logATN.debug("The LDAP authenticator '" + ldapName
                  + "' enableUserMemberuidGroup2UserAssoc is not enabled");

      }
 
   }

   public boolean oneShotGroupMembershipLookupEnabled() {
	   return activeDirectoryTokenGroupOptimizationEnabled;
   }

   /**
    * If the tokenGroups option is off, groups is left unchanged.
    */
   public void oneShotGroupMembershipLookup(String userName, Vector groups) {

	   // if this is enabled, use the optimized lookup for Active Directory
	   if (logATN.isDebugEnabled()) {
	       logATN.debug("oneShotGroupMembershipLookup called for " + userName);
	   }
	    if (this.activeDirectoryTokenGroupOptimizationEnabled) {
	      this.activeDirectoryLookupTokenGroups(userName, groups);
	    }
	    if (logATN.isDebugEnabled()) {
	       logATN.debug("oneShotGroupMembershipLookup returns with "+groups.size()+" groups");
	    }
   }

   /**
    * Only Active Directory MBeans set the tokenGroups option. The SID cache is created only when
    * both tokenGroups lookup and SID caching are on, with a non-positive maximum replaced by 500.
    * Otherwise SIDCache stays as it was.
    */
   private void setActiveDirectoryTokenGroupsLookup(LDAPAuthenticatorMBean provLDAPMBean) {

           if (!(provLDAPMBean instanceof ActiveDirectoryAuthenticatorMBean)) {
            return;
         }

         int maxSIDsInCache = defaultMaxSIDsInCache;

         ActiveDirectoryAuthenticatorMBean adMBean = (ActiveDirectoryAuthenticatorMBean)provLDAPMBean;

         this.activeDirectoryTokenGroupOptimizationEnabled = adMBean.getUseTokenGroupsForGroupMembershipLookup();

         if (this.activeDirectoryTokenGroupOptimizationEnabled) {

            if (logATN.isDebugEnabled()) {
               logATN.debug("Active Directory TokenGroup Lookup is enabled");
            }

            this.tokenGroupAttr  = new String[1];
            this.tokenGroupAttr[0] = "tokenGroups";

            if (adMBean.getEnableSIDtoGroupLookupCaching()) {

               maxSIDsInCache = adMBean.getMaxSIDToGroupLookupsInCache();

               if (maxSIDsInCache <= 0) {
                  maxSIDsInCache = defaultMaxSIDsInCache;
               }

               if (logATN.isDebugEnabled()) {
                  logATN.debug("SID to group lookup caching is enabled, max is " + maxSIDsInCache);
               }
               SIDCache = new ActiveDirectorySIDToGroupCache(maxSIDsInCache);
            }
         }

   }

   /**
    * SIDs that match no group are cached as the EMPTY_LDAPENTRY marker, so repeated lookups of the
    * same SID skip the directory search. A hit on that marker is returned as null, the same as an
    * uncached miss. When the search throws LDAPException, nothing is cached and null is returned,
    * so the SID is searched again on the next call.
    */
   private LDAPEntry activeDirectoryLookupGroupNameBySID(LDAPConnection conn, byte [] theSID) {

      LDAPEntry groupEntry = null;
	  String encodedSID = getEncodedStringRepresentation(theSID);

      if (SIDCache != null) {
         groupEntry = SIDCache.getGroupName(encodedSID);

         if (groupEntry != null) {

            if (logATN.isDebugEnabled()) {
               logATN.debug("Group found in cache " + getADGroupNameOrGuid(groupEntry,false));
            }

            if (EMPTY_LDAPENTRY.equals(groupEntry)) {
               return null;
            } else {
               return groupEntry;
            }
         }
      }
      try {

         String[] groupNameAttr = new String[2];
         groupNameAttr[0] = this.staticGroupNameAttribute;
         groupNameAttr[1] = guidAttribute;
         String filter = printf("(&(objectSid=%u)(objectclass=group))",'u',encodedSID);

         LDAPSearchResults search = conn.search(this.groupBaseDN,
               this.groupScope, filter, groupNameAttr, false);

         if (search  == null || !search.hasMoreElements()) {

            if (logATN.isDebugEnabled()) {
               logATN.debug("No groupname found for SID " + encodedSID);
            }

            if (SIDCache != null) {
               SIDCache.putGroupName(encodedSID, EMPTY_LDAPENTRY);
            }
            return null;
         }

         groupEntry = search.next();

      } catch (LDAPException e) {
    	  if(logATN.isDebugEnabled())
              logATN.debug("LDAPException in activeDirectoryLookupGroupNameBySID ",e);
      }

      if (groupEntry != null) {
         if (logATN.isDebugEnabled()) {
             logATN.debug("Group mapping found is " + groupEntry
                   + ", groupname= " + getADGroupNameOrGuid(groupEntry,false)
                   + ", group guid= " + getADGroupNameOrGuid(groupEntry,true));
         }

         if (SIDCache != null) {
            SIDCache.putGroupName(encodedSID, groupEntry);
         }
      } else {
         if (logATN.isDebugEnabled()) {
            logATN.debug("No group mapping was found for "+ encodedSID);
         }
      }
      return groupEntry;
   }

   //if for_guid is true, retrieve guid for the grpDN
   private String getADGroupNameOrGuid(LDAPEntry grpEntry, boolean for_guid) {
      if (grpEntry == null) {
          return null;
      }
      String groupOrGuidName;
      if (for_guid) {
          groupOrGuidName = getGuid(grpEntry);
      } else {
          LDAPAttribute attr = grpEntry.getAttribute(this.staticGroupNameAttribute);
          if (attr == null) {
              return null;
          }

          Enumeration enumVals = attr.getStringValues();

          if(enumVals == null || !enumVals.hasMoreElements()) {
                   return null;
          }
          groupOrGuidName = (String) enumVals.nextElement();
      }
      if (groupOrGuidName == null || groupOrGuidName.isEmpty()) {
          groupOrGuidName = null;
      }
      if (logATN.isDebugEnabled()) {
          logATN.debug("getADGroupNameOrGuid, " + (for_guid ? "guid" : "group") + "= " + groupOrGuidName);
      }
      return groupOrGuidName;
   }

   /**
    * Appends one group principal per tokenGroups SID that resolves to a group with a name. Entries
    * already in groups are kept. An unknown user, a missing entry, or a missing or empty attribute
    * adds nothing.
    */
   private void activeDirectoryLookupTokenGroups(String userName,
		   Vector groups) {
         LDAPConnection conn = null;


         if (logATN.isDebugEnabled()) {
            logATN.debug("activeDirectoryLookupTokenGroups called for " + userName);
         }

            try {

               conn = getConnection();

               // The wrapper is built around the open connection so the DN lookup reuses it
               // instead of fetching a new one.
               String nameDN = getDNForUser(new LDAPConnectionWrapper(conn),
                  userName, false);

               if (nameDN == null) {

                  if (logATN.isDebugEnabled()) {
                     logATN.debug("DN for user not found");
                  }

                  return;
               }

               LDAPEntry result = conn.read(nameDN, this.tokenGroupAttr );

               if (result == null) {

                  if (logATN.isDebugEnabled()) {
                     logATN.debug("No user entry found for DN: " + nameDN + " and "+
                        this.tokenGroupAttr[0] + " attribute");
                  }

                  return;
               }

               LDAPAttribute tokenGroupsLDAPAttr = result.getAttribute(this.tokenGroupAttr[0] );

               if (tokenGroupsLDAPAttr == null) {

                  if (logATN.isDebugEnabled()) {
                     logATN.debug("tokenGroup attribute was not found for " + nameDN);
                     logATN.debug("Verify that the tokenGroup attribute is present in the Active Directory schema");
                     logATN.debug("Verify the principal " + this.currServerInfo.getPrincipal() +
                        " has permission to read the tokenGroups attribute in Active Directory");
                  }

                  SecurityLogger.logTokenGroupsAttributeNotAccessable(logATN, nameDN,
                          this.currServerInfo.getPrincipal());
                  return;
               }

               Enumeration valueList = tokenGroupsLDAPAttr.getByteValues();

               if (valueList == null) {

                  if (logATN.isDebugEnabled()) {
                     logATN.debug("No user entry found for DN: " + nameDN + " and "+
                        this.tokenGroupAttr[0] + " attribute");
                  }

                  return;
               }

               while (valueList.hasMoreElements()) {

                  byte [] theSID = (byte [])valueList.nextElement();
                  LDAPEntry groupEntry = activeDirectoryLookupGroupNameBySID(conn, theSID);
                  if (logATN.isDebugEnabled()) {
                     logATN.debug("SID to Group returns " + groupEntry);
                  }
                  // Groups whose entry lacks the name attribute are skipped, even when a guid is
                  // present.
                  if (groupEntry != null) {
                      // create one for each groupname/guid
                      String groupName = getADGroupNameOrGuid(groupEntry, false);
                      if (groupName != null)
                      {
                          String guid = getADGroupNameOrGuid(groupEntry, true);
                          String groupDn  = groupEntry.getDN();
                          groups.add(PrincipalFactory.getInstance().createWLSGroup(groupName, guid, groupDn));
                      }
                  }
               }
            } catch (LDAPException e) {
               if(logATN.isDebugEnabled())
               	  logATN.debug("LDAPException in activeDirectoryLookupTokenGroups ",e);
               
               disconnectConnection(conn);
               conn = null;
               handleLdapException(e,null);
            } finally {
               returnConnection(conn);
            }
         }


	private static abstract class CSSLDAPSocketFactory implements LDAPSocketFactory {
     protected boolean keepAlive = false;
     protected AuthenticationSecurityHelper securityHelper = null;
     private String providerName;                                                                               
     private ConcurrentMap<String,Long> connectionFailMap;                                                      
     protected int socket_timeout;
    
     public CSSLDAPSocketFactory(boolean keepAlive, AuthenticationSecurityHelper securityHelper, String prvName) {
	  this.keepAlive=keepAlive;
	  this.securityHelper=securityHelper;
          this.providerName = prvName;
          connectionFailMap = new ConcurrentHashMap<>();
     }	
    
     /**
      * socketTimeout is the shared static value, and both it and connTimeout are in seconds. The
      * result takes the smaller one when both are positive. For example, 30 and 10 give 10000 ms,
      * 5 and 10 give 5000 ms, and 30 and 0 give 30000 ms. If socketTimeout is not positive,
      * socket_timeout stays 0.
      */
     public CSSLDAPSocketFactory(boolean keepAlive, int connTimeout, AuthenticationSecurityHelper securityHelper, String prvName) {
	  this(keepAlive, securityHelper, prvName);

          if (socketTimeout > 0) {
	    if (socketTimeout < connTimeout) {
	      socket_timeout = (socketTimeout * 1000);
	    } else if (connTimeout > 0) {
	      socket_timeout = (connTimeout * 1000);
	    } else {
	      socket_timeout = (socketTimeout *1000);
	    }
	  }
     }                                                                     

     public abstract Socket makeSocket(String host,int port) throws LDAPException;	
             
     public void setProviderName(String prvName) {                         
         this.providerName = prvName;                                      
     }                                                                     
                                                                           
     void logLDAPConnError(String ldapType, String host, int port, Exception e) { 
         String url = ldapType + "//" + host + ":" + port;                 
         if (url != null) {                                                
             boolean toLog = false;                                        
             long currentTime = System.currentTimeMillis();                      
             if (connectionFailMap.containsKey(url)) {                     
                 Long lastLogTimeStamp = connectionFailMap.get(url);
                 //log at most once per LOG_PERIOD ms for each url.   
                 if (currentTime - lastLogTimeStamp >= LOG_PERIOD) {
                     toLog = true;                                     
                 }                                                         
             } else {                                                      
                 toLog = true;                                             
             }                                                             
             if (toLog) {                                                  
                 connectionFailMap.put(url, Long.valueOf(currentTime));      
                 ProvidersLogger.logLdapConnectionFailedWarning(logATN, this.providerName, ldapType, host, port,
			e.getLocalizedMessage()); 
             }                                                                                                        
         }                                                                                                      
     }                                                                                                        

	}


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
				return NONE.equals(cachedGUID) ? null : cachedGUID;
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
		String cachedGUID = (guid == null) ? NONE : guid;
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
    	 * This rejects a null or empty name, a leading '#' or '"', and any of \ , ; + = anywhere in the
    	 * name, because these have special meaning in a DN.
    	 */
    	private static void validateUserName(String userName) throws InvalidParameterException {
		if (userName == null || userName.isEmpty()) 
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
					result = convertToString(values[0]);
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
	void nullConnection(LDAPConnectionWrapper connWrapper) {
		if (connWrapper != null) connWrapper.conn = null;
	}

	LDAPConnectionWrapper getConnectionWrapper() {
		return new LDAPConnectionWrapper();
	}

	LDAPConnectionWrapper getConnectionWrapper(LDAPConnection conn) {
		return new LDAPConnectionWrapper(conn);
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
