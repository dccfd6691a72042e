package weblogic.security.providers.authentication;

import com.bea.common.logger.spi.LoggerSpi;
import com.bea.common.security.SecurityLogger;
import java.util.Enumeration;
import java.util.Stack;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPModification;
import netscape.ldap.LDAPModificationSet;
import netscape.ldap.LDAPSearchConstraints;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.util.DN;
import weblogic.management.utils.AlreadyExistsException;
import weblogic.management.utils.InvalidCursorException;
import weblogic.management.utils.InvalidParameterException;
import weblogic.management.utils.NotFoundException;

public class LDAPAtnDelegate {

    protected static LoggerSpi logATN = null;

    protected boolean userCacheEnabled = true;
    protected LDAPAtnCache userCache = null;

    /* Dynamic Group Attributes in the user object */
    private String userDynamicGroupDNAttribute;

    /* User query related info retrieved from attributes or expert pages */
    protected String userBaseDN;
    protected String userFromNameFilter;
    public String allUsersFilter;

    protected String groupBaseDN;
    protected String groupFromNameFilter;

    protected String allGroupsFilter;

    private String staticGroupNameAttribute;
    private String staticMemberDNAttribute;
    private String dynamicGroupObjectClass;
    private String dynamicMemberURLAttribute;

    private static final String[] DESC_ATTRS = { "description" };
    public static final String[] GROUP_OBJECTCLASS_VALUES = {
        "top", "groupOfURLs", "groupOfUniqueNames"
    };

    public LDAPSearchConstraints userConstraints;
    protected int userScope = LDAPConnection.SCOPE_SUB;
    protected int groupScope = LDAPConnection.SCOPE_SUB;
    protected LDAPSearchConstraints groupConstraints;

    private String[] getGroupAttrs;
    private String[] getGroupMemberAttrs;

    private LDAPSearchConstraints getGroupConstraints;

    //if true, then search group member hierarchically
    private boolean hierarchicalGroupMemberships = false;

    private static final char[] ILLEGAL_GROUP_CHAR_SET = {'\\', ',', ';', '+', '=', '<', '>'};

    // Holds a connection that is fetched lazily from the delegate on first use
    class LDAPConnectionWrapper {
        LDAPConnection conn = null;

        LDAPConnectionWrapper() { }

        LDAPConnectionWrapper(LDAPConnection conn) {
            this.conn = conn;
        }

        LDAPConnection getConn() {
            if ( conn == null ) {
                conn = getConnection();
            }
            return conn;
        }

        void setConnection( LDAPConnection conn ) {
            this.conn = conn;
        }

        void nullConn() {
            this.conn = null;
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

        LDAPConnection conn = null;

        conn = getConnection();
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
                            // quick bailout if only level of recursion requested and
                            // DNs aren't the same
                            //
                            if ((!recursive) && (dynamicGroupDN != null) && (!dynamicGroupDN.equals(groupDN))) {
                                return false;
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
        if (groupName == null) {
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

}
