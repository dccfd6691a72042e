package weblogic.security.providers.authentication;

import com.bea.common.logger.spi.LoggerSpi;
import com.bea.common.security.SecurityLogger;
import com.bea.common.security.service.ValidationFailedException;
import com.bea.common.security.utils.LDAPServerInfo;
import java.util.Enumeration;

import javax.management.openmbean.ArrayType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSchema;
import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPModification;
import netscape.ldap.LDAPModificationSet;
import netscape.ldap.LDAPSchema;
import netscape.ldap.LDAPSearchConstraints;
import netscape.ldap.LDAPSearchResults;
import weblogic.management.utils.InvalidParameterException;
import weblogic.management.utils.NotFoundException;

public class LDAPAtnDelegate {
	/**
	 * getPasswordForUser's search requests only this attribute.
	 */
	private static final String[] PASS_ATTRS = new String[] { "userpassword" };
	
	/**
	 * Every method uses this without a null check, so it must be set before any call.
	 */
	static protected LoggerSpi logATN = null;
	
// Fields
    protected AuthenticationSecurityHelper securityHelper;
	protected String realmName;
	protected String domainName;
	private LDAPServerInfo currServerInfo;
	protected boolean userCacheEnabled = true;
	protected boolean cacheStatisticsEnabled = false;
	/**
	 * Read only when userCacheEnabled is true, so it must be non-null whenever that flag is.
	 */
	protected LDAPAtnCache userCache = null;
	protected boolean groupMembershipCacheSupported = true;
	protected String guidAttribute;

	protected String userBaseDN;
	protected String userFromNameFilter;
	protected String groupBaseDN;
	protected String groupFromNameFilter;

	
	private int minimumPasswordLength;
	public LDAPSearchConstraints userConstraints;
	protected String groupAttrs[] = { "1.1" };
	protected int userScope = LDAPConnection.SCOPE_SUB;
	protected int groupScope = LDAPConnection.SCOPE_SUB;
	protected LDAPSearchConstraints groupConstraints;
	private boolean checkedHierarchy = false;
	
	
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
                    // Binding as the user with the old password is what verifies it; the 3 is the
                    // LDAP protocol version. The modify below runs under that user's bind. The
                    // connection is then rebound to the configured principal before
                    // returnConnection, unless conn.conn was cleared on error.
                    conn.getConn().bind(3, userDN, oldPassword);
                    
                    // Modify the password
                    LDAPModificationSet modSet = new LDAPModificationSet();
                    modSet.add(LDAPModification.REPLACE, new LDAPAttribute("userpassword", newPassword));
                    conn.getConn().modify(userDN, modSet);
                } catch (LDAPException e) {
                    switch(e.getLDAPResultCode()) {
                    case LDAPException.INAPPROPRIATE_AUTHENTICATION:
                    case LDAPException.INVALID_CREDENTIALS:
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
                    conn.conn.bind(3, this.currServerInfo.getPrincipal(), this.currServerInfo.getCredential());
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
            
            LDAPEntry entry = (LDAPEntry)search.next();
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

    private static final String[] supportedUserAttributes = { "displayname", "employeenumber", "employeetype", 
		   "givenname", "homephone", "mail", "title", "preferredlanguage", "departmentnumber", 
		   "facsimiletelephonenumber", "mobile", "pager", "telephonenumber", 
		   "postaladdress", "street", 
		   "l", "st", "postofficebox", "c",
		   "homepostaladdress" };
    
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
    		if (attrSyn == 1)
    			return SimpleType.STRING;
    		if (attrSyn == 4)
    			return SimpleType.STRING;
    		// Syntax 2 maps to a primitive byte array (the true argument), 6 to INTEGER, and every
    		// other syntax to STRING. If the array type cannot be built, scalar BYTE is returned
    		// instead.
    		if (attrSyn == 2) {
    			ArrayType type;
    			try {
    				type = new ArrayType(SimpleType.BYTE, true);
    			} catch(OpenDataException ode) {
    				return SimpleType.BYTE;
    			}
    			return type;
    		}
    		if (attrSyn == 6) {
    			return SimpleType.INTEGER;
    		}
    		if (attrSyn == 3) {
    			return SimpleType.STRING;
    		}
    		if (attrSyn == 5) {
    			return SimpleType.STRING;
    		}
    		if (attrSyn == 0) {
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
			
    		LDAPAttribute newAttr = (LDAPAttribute)entry.getAttribute(userAttributeName);
        		
    		// Only the first string value is returned; an absent or empty attribute yields null.
    		if (newAttr != null) {
    			Enumeration e = newAttr.getStringValues();
    			if (e != null && e.hasMoreElements()) {
    				Object obj = (Object)e.nextElement();
    				returningObj = obj;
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
    private int nextCursorId;
	    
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
                LDAPEntry entry = (LDAPEntry)search.next();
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
}
