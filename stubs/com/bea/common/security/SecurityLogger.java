/*
 * Stand-in for the host server's security message catalog: each get... method builds the
 * message from its arguments, and each log... method writes one through the logger it is given.
 */
package com.bea.common.security;

import com.bea.common.logger.spi.LoggerSpi;

public class SecurityLogger {

    private static void log(LoggerSpi log, String message) {
        if (log != null) {
            log.debug(message);
        }
    }

    // login failures
    public static String getAuthFailedExc(String user, String exc) { return "Authentication of user " + user + " failed because of exception " + exc; }
    public static String getAuthFailedGroupsExc(String user, String exc) { return "Authentication of user " + user + " failed while looking up its groups: " + exc; }
    public static String getAuthFailedLDAP(String user, String exc) { return "Authentication of user " + user + " failed because of an LDAP error: " + exc; }
    public static String getAuthFailedNotFnd(String user, String exc) { return "Authentication of user " + user + " failed, an entry was not found: " + exc; }
    public static String getUserDenied(String user) { return "Authentication denied for user " + user; }
    public static String getUserDoesNotExist(String user) { return "User " + user + " does not exist"; }
    public static String getUsernameNotSupplied() { return "A user name was not supplied"; }
    public static String getPasswordNotSupplied() { return "A password was not supplied"; }
    public static String getNoCallbackHdlrSpecified() { return "No callback handler was specified"; }
    public static String getNoDelegateSpecified() { return "No LDAP delegate was specified"; }
    public static String getIdentityDomainIgnored(String configured, String given) { return "Identity domain " + given + " is not one of " + configured + "; the user is ignored"; }

    // connections and cursors
    public static String getCaughtUnexpectedExc() { return "Caught an unexpected LDAP exception"; }
    public static String getCouldNotGetConnection() { return "Could not get a connection to the LDAP server"; }
    public static String getCursorIsNull() { return "The cursor is null"; }
    public static String getCursorNotFound(String cursor) { return "Cursor " + cursor + " was not found"; }
    public static String getHaveCurrentError(String cursor) { return "Error reading the current entry of cursor " + cursor; }
    public static String getInvSearchScope(String type, String scope) { return "Invalid " + type + " search scope: " + scope; }

    // editing errors
    public static String getErrorAddingGroup(String group) { return "Error adding group " + group; }
    public static String getErrorAddingMemberToGroup(String member, String group) { return "Error adding member " + member + " to group " + group; }
    public static String getErrorAddingUser(String user) { return "Error adding user " + user; }
    public static String getErrorChangingPassword(String user) { return "Error changing the password of user " + user; }
    public static String getErrorDestroyingProvider() { return "Error removing the provider's users and groups"; }
    public static String getErrorListingGroupMembers(String group) { return "Error listing the members of group " + group; }
    public static String getErrorListingGroups(String wildcard) { return "Error listing groups matching " + wildcard; }
    public static String getErrorListingMemberGroups(String member) { return "Error listing the groups of " + member; }
    public static String getErrorListingUsers(String wildcard) { return "Error listing users matching " + wildcard; }
    public static String getErrorRemovingGroup(String group) { return "Error removing group " + group; }
    public static String getErrorRemovingGroupInvCursor(String group) { return "Error removing group " + group + ": invalid cursor"; }
    public static String getErrorRemovingMemberFromGroup(String member, String group) { return "Error removing member " + member + " from group " + group; }
    public static String getErrorRemovingUser(String user) { return "Error removing user " + user; }
    public static String getErrorSettingDesc(String name) { return "Error setting the description of " + name; }

    // parameter checks
    public static String getGroupAlreadyExists(String group) { return "Group " + group + " already exists"; }
    public static String getGroupAlreadyExistsUser(String user) { return "A group named " + user + " already exists"; }
    public static String getUserAlreadyExists(String user) { return "User " + user + " already exists"; }
    public static String getUserAlreadyExistsGroup(String group) { return "A user named " + group + " already exists"; }
    public static String getGroupCanNotBeNull() { return "The group can not be null"; }
    public static String getGroupCanNotBeSameAsMember() { return "The group can not be the same as the member"; }
    public static String getGroupNameCanNotBeNull() { return "The group name can not be null"; }
    public static String getGroupNotFound(String group) { return "Group " + group + " was not found"; }
    public static String getInvalidGroupName(String group, String ch) { return "Invalid group name " + group + ": it can not hold " + ch + " there"; }
    public static String getInvalidUserName(String user, String ch) { return "Invalid user name " + user + ": it can not hold " + ch + " there"; }
    public static String getInvalidPasswordForUser(String user) { return "Invalid password for user " + user; }
    public static String getMaxCanNotBeLessThanZero() { return "The maximum can not be less than zero"; }
    public static String getMemberCanNotBeGroup() { return "The member can not be the group itself"; }
    public static String getMemberCanNotBeNull() { return "The member can not be null"; }
    public static String getMemberCanNotBeParent() { return "The member can not be the parent group"; }
    public static String getMemberNotFound(String member) { return "Member " + member + " was not found"; }
    public static String getNameCanNotBeNull() { return "The name can not be null"; }
    public static String getNoCircularGroupMembership(String member, String group) { return "Adding " + member + " to " + group + " would make a circular group membership"; }
    public static String getParentGroupCanNotBeNull() { return "The parent group can not be null"; }
    public static String getPasswordCanNotBeNull() { return "The password can not be null"; }
    public static String getPasswordMinLength(String min) { return "The password must be at least " + min + " characters long"; }
    public static String getUserAttributeNameCanNotBeNull() { return "The user attribute name can not be null"; }
    public static String getUserAttributeNameNotSupported() { return "The user attribute name is not supported"; }
    public static String getUserCanNotBeNull() { return "The user can not be null"; }
    public static String getUserNameCanNotBeNull() { return "The user name can not be null"; }
    public static String getUserNotFound(String user) { return "User " + user + " was not found"; }
    public static String getUserOrGroupNotFound(String name) { return "User or group " + name + " was not found"; }
    public static String getWildcardCanNotBeNull() { return "The wildcard can not be null"; }

    // logged events
    public static void logDuplicateMembershipDetected(LoggerSpi log, String member, String group) {
        log(log, "Duplicate membership of " + member + " in group " + group + " was ignored");
    }
    public static void logLdapRequestTimeout(LoggerSpi log, int timeLimit, int tryNumber) {
        log(log, "LDAP request timed out (results time limit " + timeLimit + "), try " + tryNumber);
    }
    public static void logTokenGroupsAttributeNotAccessable(LoggerSpi log, String userDN, String principal) {
        log(log, "The tokenGroups attribute of " + userDN + " can not be read by " + principal);
    }
}
