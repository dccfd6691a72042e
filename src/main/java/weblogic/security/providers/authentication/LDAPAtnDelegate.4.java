package weblogic.security.providers.authentication;

import com.bea.common.logger.spi.LoggerSpi;
import com.bea.common.security.SecurityLogger;
import java.util.ArrayList;
import java.util.List;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPModification;
import netscape.ldap.LDAPModificationSet;
import netscape.ldap.LDAPSearchConstraints;
import netscape.ldap.LDAPSearchResults;
import weblogic.management.utils.AlreadyExistsException;
import weblogic.management.utils.InvalidCursorException;
import weblogic.management.utils.InvalidParameterException;
import weblogic.management.utils.NotFoundException;

/**
 * This is a common delegate class for LDAP-based Atn providers.
 */
public class LDAPAtnDelegate {
    protected static LoggerSpi logATN = null;

    protected AuthenticationSecurityHelper securityHelper;

    // cached users
    protected boolean userCacheEnabled = true;
    protected boolean cacheStatisticsEnabled = false;
    protected LDAPAtnCache userCache = null;

    // cached group memberships
    protected boolean groupMembershipCacheSupported = true;


    // User
    /** Filter to search for users' groups from user's name */
    protected String groupfromUserFilterForMemberuid;

    /** Attribute string for users */
    protected String userNameAttribute;
    /** Base DN for searching users */
    protected String userBaseDN;
    /** Filter to search for users from a user name */
    protected String userFromNameFilter;
    /** Filter to search for all users */
    public String allUsersFilter;

    // Group
    /** Base DN for searching groups */
    protected String groupBaseDN;
    /** Filter to check if the group base dn matching is enabled */
    protected boolean matchGroupBaseDN = false;
    /** Filter to search for groups from a group name */
    protected String groupFromNameFilter;
    private String staticMemberDNAttribute;
    /** Filter to search for static groups from a member DN */
    protected String staticGroupDNsfromMemberDNFilter;

    private int minimumPasswordLength;

    private static final String[] USER_OBJECTCLASS_VALUES =
        { "top", "person", "organizationalPerson", "inetOrgPerson", "wlsUser" };

    public LDAPSearchConstraints userConstraints;

    // User Scope
    /**
     * LDAP Search scope. One of LDAPConnection.SCOPE_BASE,
     * LDAPConnection.SCOPE_ONE, LDAPConnection.SCOPE_SUB
     */
    protected int userScope = LDAPConnection.SCOPE_SUB;
    protected int groupScope = LDAPConnection.SCOPE_SUB;
    protected LDAPSearchConstraints groupConstraints;

    // Cached search attributes and constraints
    private String[] getGroupAttrs;
    private String[] getGroupMemberAttrs;
    private LDAPSearchConstraints getGroupConstraints;
    private String[] getUserAttrs;
    private LDAPSearchConstraints getUserConstraints;

    private boolean checkedHierarchy = false;

    /**
     * Holds a connection, obtained lazily on first use.
     */
    class LDAPConnectionWrapper {
        LDAPConnection conn = null;

        LDAPConnectionWrapper (){}

        LDAPConnectionWrapper (LDAPConnection c){
            this.conn = c;
        }

        LDAPConnection getConn (){
            if( null == this.conn ){
                this.conn = getConnection();
            }
            return this.conn;
        }

        void setConnection(LDAPConnection c) {
            this.conn = c;
        }

        void nullConn (){
            this.conn = null;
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

        if( useMemeruidForGroup2UserAssoc()) {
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
     * Escapes the LDAP filter special characters of a wildcard value,
     * leaving '*' untouched so that it still matches as a wildcard.
     */
    private static String escapeWildcardFilterValue(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\u0000': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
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
                String rtnName = getUsernameFromDNName(userName, userDN, conn);
                return rtnName;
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
}
