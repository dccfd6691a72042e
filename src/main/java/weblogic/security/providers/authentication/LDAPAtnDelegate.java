package weblogic.security.providers.authentication;

import com.bea.common.logger.spi.LoggerSpi;
import com.bea.common.security.utils.LDAPServerInfo;
import java.nio.charset.Charset;
import java.util.Vector;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPRebind;
import netscape.ldap.LDAPRebindAuth;
import netscape.ldap.LDAPSearchConstraints;
import netscape.ldap.LDAPSocketFactory;
import weblogic.descriptor.BeanUpdateListener;
import weblogic.management.security.ProviderMBean;
import weblogic.security.providers.utils.GroupMembershipCache;
import weblogic.security.utils.Pool;

/**
 * Delegate that holds LDAP settings read from an LDAPAuthenticatorMBean. The loggers are static,
 * so they are shared by every instance.
 */
public class LDAPAtnDelegate{
    
    /**
     * Each new delegate reassigns both loggers for all instances. They stay null until a delegate
     * has been built through the MBean constructor.
     */
    protected static LoggerSpi logATN = null;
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
    private LDAPServerInfo currServerInfo;
    private int currServerInfoIdx;
    private int nextCursorId;

    private boolean keepAliveEnabled = false;

    // user cache settings
    protected static final int defaultMaxEntriesInCache = 655;
    protected static final int defaultCacheTTL = 60;
    protected boolean userCacheEnabled = true;
    protected boolean cacheStatisticsEnabled = false;
    protected int maxEntriesInCache = defaultMaxEntriesInCache;
    protected int cacheTTL = defaultCacheTTL;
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
    private boolean enableUserMemberuidGroup2UserAssoc = false;
    protected String groupfromUserFilterForMemberuid;

    private ActiveDirectorySIDToGroupCache SIDCache = null;
    private String [] tokenGroupAttr = null;

    // normalized values
    private String userObjectClass;
    protected String userNameAttribute;
    protected String guidAttribute;
    private String userDynamicGroupDNAttribute;
    protected String userBaseDN;
    private String userSearchScope;
    protected String userFromNameFilter;
    public String allUsersFilter;
    protected String  groupBaseDN;
    protected boolean matchGroupBaseDN = false;
    protected String  groupSearchScope;
    protected String  groupFromNameFilter;
    protected String  allGroupsFilter;
    protected String  staticGroupObjectClass;
    private String staticGroupNameAttribute;
    private String staticMemberDNAttribute;
    protected String staticGroupDNsfromMemberDNFilter;

    // Dynamic groups
    private String dynamicGroupObjectClass;
    private String dynamicGroupNameAttribute;
    private String dynamicMemberURLAttribute;
    private String userAccountControlFilter;
    private boolean useRetrievedUserNameAsPrincipal = false ;
    private boolean retrievePrincipalFromUserDN = true ;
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
    // 2 = subtree search scope
    protected int userScope =2;
    protected int groupScope =2;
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
        setUseMemeruid(provLDAPMBean);
        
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

}
