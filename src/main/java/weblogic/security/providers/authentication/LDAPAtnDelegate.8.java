package weblogic.security.providers.authentication;

import com.bea.common.logger.spi.LoggerSpi;
import com.bea.common.security.ProvidersLogger;
import com.bea.common.security.SecurityLogger;
import com.bea.common.security.utils.LDAPServerInfo;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSchema;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSchema;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.LDAPSocketFactory;
import weblogic.management.security.ProviderMBean;
import weblogic.management.security.authentication.GroupMembershipHierarchyCacheMBean;
import weblogic.security.principal.PrincipalFactory;
import weblogic.security.providers.utils.GroupMembershipCache;
import weblogic.security.utils.CacheStatistics;

public class LDAPAtnDelegate  {
   protected static LoggerSpi logATN = null;
   protected ProviderMBean  providerMBean;
   protected AuthenticationSecurityHelper securityHelper;

   private LDAPServerInfo currServerInfo;

   protected boolean userCacheEnabled = true;
   //Cache statistics are disabled by default.
   protected boolean cacheStatisticsEnabled = false;
   protected int maxEntriesInCache = 655;
   protected int cacheTTL = 60;
   protected LDAPAtnCache userCache = null;

   protected boolean groupMembershipCacheSupported = true;
   protected int maxGroupMembershipsInCache = 100;
   protected int groupHierarchyCacheTTL = 60;
   protected GroupMembershipCache groupMembershipCache = null;
   protected boolean groupNamesCaseSensitive = true;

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
   
   protected String guidAttribute;

	protected String groupBaseDN;

	private String staticGroupNameAttribute;

	protected int groupScope = LDAPConnection.SCOPE_SUB;

	private volatile boolean isGuidBinary;

	private volatile boolean isGuidBinaryInitialized = false;


   private static int LOG_PERIOD;
   private static int socketTimeout;

   // marker cached for SIDs that map to no group
   private static final LDAPEntry EMPTY_LDAPENTRY;

	/**
	 * Wraps an LDAPConnection, fetching one from the delegate on first use.
	 */
	class LDAPConnectionWrapper {
		LDAPConnection conn = null;

		LDAPConnectionWrapper() {
		}

		LDAPConnectionWrapper(LDAPConnection iconn) {
			conn = iconn;
		}

		LDAPConnection getConn() {
			if (conn == null) {
				conn = getConnection();
			}
			return conn;
		}

		void setConnection(LDAPConnection iconn) {
			conn = iconn;
		}

		void nullConn() {
			conn = null;
		}

	}

   private synchronized void initializeUserCache
      (LDAPAuthenticatorMBean provLDAPMBean) {
      userCacheEnabled = provLDAPMBean.isCacheEnabled();
      if (userCacheEnabled) {
         int cacheSize = provLDAPMBean.getCacheSize();
         cacheTTL = provLDAPMBean.getCacheTTL();

         if (cacheSize <= 0) {
            maxEntriesInCache = 655;
         } else {
            // Sizes the cache at 50 bytes per entry, with integer division. A cacheSize of 32
            // gives 32 * 1024 / 50 = 655, the same as the default for a non-positive size.
            maxEntriesInCache = cacheSize * 1024 / 50;// each entry is taken as 50 bytes
         }
         if (cacheTTL <= 0) {
            cacheTTL = 60;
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
         determineGroupAttributeCaseSensistivity(this.staticGroupNameAttribute);
      }

      synchronized (this) {
         this.groupMembershipCacheSupported = groupCacheSupported;

         // Non-positive limits fall back to 100 entries and a TTL of 60. Turning caching off drops
         // the cache, and isGroupMembershipCacheAvailable is checked before the cache is used.
         if (groupMembershipCacheSupported) {
            maxGroupMembershipsInCache = provLDAPMBean.getMaxGroupHierarchiesInCache();
            groupHierarchyCacheTTL = provLDAPMBean.getGroupHierarchyCacheTTL();

            if (maxGroupMembershipsInCache <= 0) {
               maxGroupMembershipsInCache = 100;
            }

            if (groupHierarchyCacheTTL <= 0) {
               groupHierarchyCacheTTL = 60;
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
    * attribute syntax code 1. Any failure leaves it case sensitive.
    */
   private void determineGroupAttributeCaseSensistivity(String groupAttribute) {

      // assume case sensitive
      this.groupNamesCaseSensitive = true;

      LDAPConnection conn = null;

      try {
         conn = getConnection();
         LDAPSchema dirSchema = new LDAPSchema();

         dirSchema.fetchSchema(conn);

         LDAPAttributeSchema theAttr = dirSchema.getAttribute(groupAttribute);

         if (theAttr != null && theAttr.getSyntax() == 1) {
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
         // defined. Syntax codes 0, 2 or 6 mean binary, and any other code means text.
         if (theAttr != null) {
            if ( theAttr.getSyntax() == 0
                    || theAttr.getSyntax() == 2
                    || theAttr.getSyntax() == 6  ) {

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
   private synchronized void setUseMemeruid(LDAPAuthenticatorMBean provLDAPMBean) {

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

         int maxSIDsInCache = 500;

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
                  maxSIDsInCache = 500;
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

                  returnConnection(conn);
                  return;
               }

               LDAPEntry result = conn.read(nameDN, this.tokenGroupAttr );

               if (result == null) {

                  if (logATN.isDebugEnabled()) {
                     logATN.debug("No user entry found for DN: " + nameDN + " and "+
                        this.tokenGroupAttr[0] + " attribute");
                  }

                  returnConnection(conn);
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

                  returnConnection(conn);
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

                  returnConnection(conn);
                  return;
               }

               while (valueList.hasMoreElements()) {

                  byte [] theSID = (byte [])valueList.nextElement();
                  LDAPEntry groupEntry = null;

                  groupEntry = activeDirectoryLookupGroupNameBySID(conn, theSID);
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




}
