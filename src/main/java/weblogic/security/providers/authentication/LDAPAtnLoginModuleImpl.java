/*
 * Authenticates a user against an LDAP directory as a JAAS login module, working through a
 * delegate object; in identity-assertion mode it checks only that the asserted user exists and
 * takes no password. initialize reads the option map (mode flags, identity domains, the delegate)
 * and picks a logger. login gathers the name and password through callbacks, verifies them,
 * collects group principals into principalsForSubject and builds the user principals. commit then
 * moves these into the Subject, and abort or logout take them out again. Groups come either from
 * one delegate call or from a nested walk that is depth-limited or guarded against cycles, and the
 * delegate may cache per-group results.
 */
package weblogic.security.providers.authentication;

import com.bea.common.logger.spi.LoggerSpi;
import com.bea.common.security.ProvidersLogger;
import com.bea.common.security.SecurityLogger;
import com.bea.common.security.utils.ExceptionHandler;
import com.bea.common.security.utils.UsernameUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import netscape.ldap.LDAPException;

import weblogic.management.utils.InvalidCursorException;
import weblogic.management.utils.InvalidParameterException;
import weblogic.management.utils.NotFoundException;
import weblogic.security.auth.callback.ContextHandlerCallback;
import weblogic.security.auth.callback.IdentityDomainNames;
import weblogic.security.auth.callback.IdentityDomainUserCallback;
import weblogic.security.principal.PrincipalFactory;
import weblogic.security.principal.WLSPrincipal;
import weblogic.security.providers.utils.Utils;
import weblogic.security.service.ContextHandler;
import weblogic.security.utils.PartitionUtils;

/**
 * The LDAPAtnLoginModuleImpl implements LDAP authentication.
 */

public final class LDAPAtnLoginModuleImpl implements LoginModule {
  /**
   * Set by initialize and used by the other JAAS methods; login fails with a LoginException when
   * the handler is null.
   */
  private Subject subject = null;
  private CallbackHandler callbackHandler = null;
  private Map sharedState = null;
  private Map options = null;
  /**
   * When true, login asks only for a name, and the user is asserted rather than checked against a
   * password.
   */
  private boolean isIdentityAssertion = false; //IdentityAssertion Provider
  /**
   * Read by throwException and passed to ExceptionHandler; when true, the underlying exception is
   * attached as the cause of the LoginException thrown.
   */
  private boolean propagateCauseForLoginException = false;

  /**
   * Static, so it is shared by all instances and replaced by every initialize that finds a
   * delegate; it may stay null, which is why each use checks it first.
   */
  private static LoggerSpi log = null;

  /**
   * Performs all directory lookups; taken from the options under the delegate class's name, and
   * login refuses to run without it.
   */
  private LDAPAtnDelegate delegate = null;

  // authentication status..
  private boolean succeeded = false;
  /**
   * Lets abort and logout tell a committed login from one that only passed login.
   */
  private boolean commitSucceeded = false;

  /**
   * Two separate principal objects are built from the same values, one for the principal set and
   * one for the private credentials, so removing one does not touch the other.
   */
  private WLSPrincipal principal = null; // authenticated principal
  private WLSPrincipal principalforPrivateSet = null; //authenticated principal to be added into privateSet
  /**
   * True only between a successful commit and the next logout, so group principals are removed
   * only if commit added them.
   */
  private boolean principalsInSubject = false;
  /**
   * Filled by login for each attempt; commit on failure, abort and logout set it to null.
   */
  private Vector principalsForSubject = new Vector();
  private Vector searchPath = new Vector(); // groups the unlimited search is descending through

  /**
   * A non-empty single domain, or a domain list with at least one entry, switches login to the
   * identity-domain user callback.
   */
  private String identityDomain;
  private boolean isIDD;
  private String[] identityDomains;
  private boolean isIDDs;
  /**
   * Allows login to fall back to a plain NameCallback when the handler rejects the identity-domain
   * callback.
   */
  private boolean isNameCallbackAllowed = false;

  /**
   * Evaluated once when the class loads, so changing the setting later has no effect on this
   * class.
   */
  private static final boolean DUMP_CTX =
      Utils.logContextHandlerEnabled();

  /**
   * Used in exception messages in place of the real name; the real name, truncated, appears only
   * in debug output.
   */
  private static final String SPECIFIED_USER = "specified user";
  public static final String ACCOUNT_ADMIN_V = "AccountAdministrators_virtual";

  public LDAPAtnLoginModuleImpl(){
  }

  /**
   * initialize
   */
  @Override
  public void initialize(Subject subject, CallbackHandler callbackHandler,
      Map sharedState, Map options) {

    this.subject = subject;
    this.callbackHandler = callbackHandler;
    this.sharedState = sharedState;
    this.options = options;

    // Compared without regard to case, so a missing option or any value other than "true" gives
    // false.
    this.isIdentityAssertion =
      "true".equalsIgnoreCase((String)options.get("IdentityAssertion"));

    identityDomain = (String) options.get("IdentityDomain");
    isIDD = (identityDomain != null && !identityDomain.isEmpty());
    // The option must hold a String array if present, or the cast throws ClassCastException.
    identityDomains = (String[]) options.get("IdentityDomains");
    isIDDs = (identityDomains != null && identityDomains.length > 0);

    isNameCallbackAllowed =
        "true".equalsIgnoreCase((String)options.get("NameCallbackAllowed"));

    // The logger depends on the mode: identity assertion logs to the delegate's IA service logger,
    // otherwise to its authentication service logger.
    if (this.options != null) {
        this.delegate = (LDAPAtnDelegate) this.options
            .get(LDAPAtnDelegate.class.getName());
        if (delegate != null) {
          if (isIdentityAssertion)
            log = delegate.getIAServiceLogger();
          else
            log = delegate.getATNServiceLogger();
        }
    }

    // retrieve optional attribute
    propagateCauseForLoginException = "true"
        .equalsIgnoreCase((String) options
            .get("PropagateCauseForLoginException"));

    // Asks the handler for the context handler only so it can be logged; a failure here is logged
    // and does not stop initialization.
    if (DUMP_CTX) {
        Callback[] cbs = new Callback[] {
          new ContextHandlerCallback()
        };
        try {
          callbackHandler.handle(cbs);
          ContextHandler contextHandler =
            ((ContextHandlerCallback) cbs[0]).getContextHandler();
          Utils.logContextHandler("LDAPAtnLoginModuleImpl, IA="
              + this.isIdentityAssertion, log, contextHandler);
        } catch (Exception e) {
          ProvidersLogger.logCannotGetCallbackHandler(log,
              "LDAPAtnLoginModuleImpl", e.toString());
        }
      }

    if (log != null && log.isDebugEnabled())
      log.debug("LDAP ATN LoginModule initialized");
  }

  /**
   * login
   */
  @Override
  public boolean login() throws LoginException {
    if (log != null && log.isDebugEnabled())
      log.debug("LDAP Atn Login");

    // Cleared once the optional first handle call succeeds, so the same callbacks are not handled
    // twice.
    boolean mustCallHandler = true;

    if (callbackHandler == null) {
      throw new LoginException(SecurityLogger.getNoCallbackHdlrSpecified());
    }

    if (this.delegate == null) {
      throw new LoginException(SecurityLogger.getNoDelegateSpecified());
    }

    /*
     * setup the callbacks appropriate to the type ATN or IA
     */
    Callback[] callbacks;
    // Index 0 always carries the name; index 1 carries the password and exists only in
    // authentication mode.
    if (isIdentityAssertion) {
      callbacks = new Callback[1];
    } else {
      callbacks = new Callback[2];
      callbacks[1] = new PasswordCallback("password: ", false); // !echoOn
    }
    if (isIDD || isIDDs) {
      callbacks[0] = new IdentityDomainUserCallback("username: ");
    } else {
      callbacks[0] = new NameCallback("username: ");
    }

    String username = null;
    String cbIdentityDomain = null;

    // Records the fallback, so the name is read from the NameCallback and the domain is derived
    // from configuration instead.
    boolean usedNameCallback = false;

    try {

      /*
       * handle the callbacks
       */

      if (isNameCallbackAllowed && (isIDD || isIDDs)) {
        // Tried only when fallback is allowed; on UnsupportedCallbackException, slot 0 becomes a
        // NameCallback and mustCallHandler stays true, so the handle call below runs again with
        // it.
        try {
          callbackHandler.handle(callbacks);
          mustCallHandler = false;
        } catch (UnsupportedCallbackException uce) {
          if (log != null && log.isDebugEnabled())
            log.debug("LDAP Atn IDDs configured or defaulted but IDD"
                + " callback unsupported, trying NameCallback for username: "
                + username);
          callbacks[0] = new NameCallback("username: ");
          usedNameCallback = true;
        } catch (Exception e) {
          // Other failures go on to the outer catch blocks below.
          throw e;
        }
      }

      // Runs when no fallback attempt was made or when the first attempt fell back.
      if (mustCallHandler) {
        callbackHandler.handle(callbacks);
      }

      // The callback's domain must match the single domain or any list entry, ignoring case. For
      // example, with "d1" configured and the list {"d2"}, a callback domain "D2" matches through
      // the list.
      if ((isIDD || isIDDs) && !usedNameCallback) {
        IdentityDomainNames iddName =
          ((IdentityDomainUserCallback) callbacks[0]).getUser();
        boolean foundIDD = false;
        if (isIDD && identityDomain.equalsIgnoreCase
            (iddName.getIdentityDomain())) {
          foundIDD = true;
        }
        if (isIDDs) {
          for (String idd : identityDomains) {
            if (idd != null && idd.equalsIgnoreCase
                (iddName.getIdentityDomain())) {
              foundIDD = true;
            }
          }
        }
        if (!foundIDD) {
          if (log != null && log.isDebugEnabled()) {
            // Builds a space-separated list of the configured domains for the debug message, for
            // example "d1 d2".
            String idds = identityDomain;
            if (isIDDs) {
              for (String idd : identityDomains) {
                if (idd != null) {
                  if (idds != null) {
                    idds = idds + " " + idd;
                  } else {
                    idds = idd;
                  }
                }
              }
            }
            log.debug(
                SecurityLogger.getIdentityDomainIgnored(
                idds, iddName.getIdentityDomain()));
          }
          // Under the JAAS contract, returning false asks that this module be ignored rather than
          // counted as a failure.
          return false;
        }
        username = iddName.getName();
        cbIdentityDomain = iddName.getIdentityDomain();
      } else {
        // A null name is rejected; an empty name passes and later yields no user principal.
        username = ((NameCallback) callbacks[0]).getName();
        if (username == null) {
          throw new LoginException(SecurityLogger.getUsernameNotSupplied());
        }
        // After fallback, a configured single domain takes precedence; otherwise the current
        // partition's identity domain is used.
        if ((isIDD || isIDDs) && usedNameCallback) {
          if (isIDD) {
            cbIdentityDomain = identityDomain;
          } else {
            cbIdentityDomain = PartitionUtils.getCurrentIdentityDomain();
          }
        }
      }

      if (log != null && log.isDebugEnabled()) {
        log.debug("LDAP Atn Login username: " + username);
        if ((cbIdentityDomain != null) && (!cbIdentityDomain.isEmpty())) {
          log.debug("LDAP Atn Login callback identity domain: "
              + cbIdentityDomain);
        }
      }

      if (isIdentityAssertion) {
        try {
          // In one sub-mode the asserted name is only checked for existence; in the other the
          // directory's user-name attribute value replaces the name.
          if (!this.delegate.getUseRetrievedUserNameAsPrincipal()) {
            //make sure user exists
            if (!username.equals("") &&
                !this.delegate.userExists(username)) {
              if (log != null && log.isDebugEnabled())
                log.debug(SecurityLogger.getUserDoesNotExist(
                    UsernameUtils.getTruncatedUsername(username)));
              throw new LoginException(
                  SecurityLogger.getUserDoesNotExist(SPECIFIED_USER));
            }
          } else {
            // use the user name attribute value retrieved from the directory
            String userNameAttField =
              this.delegate.getUserNameAttrField(username);
            if (userNameAttField == null) {
              if (log != null && log.isDebugEnabled())
                log.debug(SecurityLogger.getUserDenied(
                    UsernameUtils.getTruncatedUsername(username)));
              throw new FailedLoginException(
                  SecurityLogger.getUserDenied(SPECIFIED_USER));
            }
            username = userNameAttField;
          }
        } catch (InvalidParameterException e) {
          if (log != null && log.isDebugEnabled())
            log.debug(SecurityLogger.getUserDoesNotExist(
                UsernameUtils.getTruncatedUsername(username)));
          throw new LoginException(
              SecurityLogger.getUserDoesNotExist(SPECIFIED_USER));
        } catch (LDAPAtnDelegateException lde) {
          if(log.isDebugEnabled()) {
            lde.printStackTrace();
          }
          // Throws LoginServerUnavailableException for connection errors; otherwise control falls
          // through to the generic failed-login report.
          handleLDAPAtnDelegateException(lde);
          ExceptionHandler.throwFailedLoginException(log,
              SecurityLogger.getAuthFailedLDAP(
                  UsernameUtils.getTruncatedUsername(username), "" +  lde),
                  propagateCauseForLoginException, lde, lde.getNested());
          }
      } else {
        // Only authentication mode reaches here, so callbacks[1] is the PasswordCallback.
        char[] password = ((PasswordCallback) callbacks[1]).getPassword();
        if (password == null || password.length == 0) {
          throw new LoginException(SecurityLogger.getPasswordNotSupplied());
        }

        // The password is copied into a String for the delegate before the callback's own array is
        // cleared.
        String passwd = new String(password);
        ((PasswordCallback) callbacks[1]).clearPassword();   //clean up password

        // authenticate the password
        String result =
          this.delegate.authenticate(username, passwd);
        // authenticate returns the name to use, or null when the credentials are denied; a
        // non-null result replaces the typed name.
        if (result == null) {
          if (log != null && log.isDebugEnabled())
            log.debug(SecurityLogger.getUserDenied(
                UsernameUtils.getTruncatedUsername(username)));
            throw new FailedLoginException(
                SecurityLogger.getUserDenied(SPECIFIED_USER));
        }
        username = result;
      }
    } catch (IOException ioe) {
      if (log != null && log.isDebugEnabled())
        log.debug(ioe.getMessage(), ioe);
      throwException(new LoginException(ioe.toString()), ioe);
    } catch (UnsupportedCallbackException uce) {
      // The message includes the description of the callback the handler refused.
      throwException(new LoginException(uce.toString() + " " +
        uce.getCallback().toString()), uce);
    } catch (LDAPAtnDelegateException lde) {
      if (log != null && log.isDebugEnabled())
        log.debug(lde.getMessage());
      // Server-unavailable errors propagate from this catch clause; other delegate errors become a
      // failed login.
      handleLDAPAtnDelegateException(lde);
      ExceptionHandler.throwFailedLoginException(log,
          SecurityLogger.getAuthFailedLDAP(
              UsernameUtils.getTruncatedUsername(username), "" + lde),
              propagateCauseForLoginException, lde, lde.getNested());
    } catch (Exception e) {
      if (log != null && log.isDebugEnabled()) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw, true));
        log.debug(sw.toString());
      }
      ExceptionHandler.throwFailedLoginException(log,
          SecurityLogger.getAuthFailedExc(
              UsernameUtils.getTruncatedUsername(username), "" + e),
              propagateCauseForLoginException, e, e.getCause());
    }

    if (log != null && log.isDebugEnabled()) {
      if (isIdentityAssertion)
        log.debug("LDAP Atn Asserted Identity for " + username);
      else
        log.debug("LDAP Atn Authenticated User " + username);
    }

    /*
     * Successful authentication if we get this far.
     * Add to principalsForSubject list, new for each login: commit, abort and logout clear it.
     */
    principalsForSubject = new Vector();
    try {
      // GROUP_SEARCH_LIMITED selects the depth-bound walk; any other value except GROUP_SEARCH_OFF
      // selects the unlimited walk.
      if (this.delegate.getGroupMembershipSearchingType() != LDAPAtnDelegate.GROUP_SEARCH_OFF) {
        int searchingType = this.delegate.getGroupMembershipSearchingType();

        boolean recursionLimited = (searchingType == LDAPAtnDelegate.GROUP_SEARCH_LIMITED);

        // The walk starts from the user, as a user search, at depth 0.
        addGroups(username, username, cbIdentityDomain, true, recursionLimited, 0);

      } else {
        if (log != null && log.isDebugEnabled()) {
          log.debug("LDAP Atn group search is disabled.");
        }
      }
    } catch (NotFoundException e) {
      if (log != null && log.isDebugEnabled())
        log.debug(e.getMessage());

      ExceptionHandler.throwFailedLoginException(log,
          SecurityLogger.getAuthFailedNotFnd(
              UsernameUtils.getTruncatedUsername(username), "" + e),
              propagateCauseForLoginException, e, e.getNested());
    } catch (InvalidCursorException e) {
      if (log != null && log.isDebugEnabled())
        log.debug(e.getMessage());

      ExceptionHandler.throwFailedLoginException(log,
          SecurityLogger.getAuthFailedGroupsExc(
              UsernameUtils.getTruncatedUsername(username), "" + e),
              propagateCauseForLoginException, e, e.getNested());
    } catch (InvalidParameterException e) {
      if (log != null && log.isDebugEnabled())
        log.debug(e.getMessage());

      ExceptionHandler.throwFailedLoginException(log,
          SecurityLogger.getAuthFailedGroupsExc(
              UsernameUtils.getTruncatedUsername(username), "" + e),
              propagateCauseForLoginException, e, e.getNested());
    } catch (InvalidNameException e) {
      if (log != null && log.isDebugEnabled())
        log.debug(e.getMessage());

      // LdapName parsing while matching the group base DN raises this; the message is built here
      // and throwException attaches e.getCause() only when propagation is enabled.
      throwException(new FailedLoginException(
          SecurityLogger.getAuthFailedGroupsExc(
              UsernameUtils.getTruncatedUsername(username), "" + e)),
              e.getCause());
    } catch (LDAPAtnDelegateException lde) {
      if (log != null && log.isDebugEnabled())
        log.debug(lde.getMessage());

      handleLDAPAtnDelegateException(lde);
      ExceptionHandler.throwFailedLoginException(log,
          SecurityLogger.getAuthFailedGroupsExc(
              UsernameUtils.getTruncatedUsername(username), "" + lde),
              propagateCauseForLoginException, lde, lde.getNested());
    } catch (Exception e) {
      if (log != null && log.isDebugEnabled()) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw, true));
        log.debug(sw.toString());
      }
      ExceptionHandler.throwFailedLoginException(log,
          SecurityLogger.getAuthFailedGroupsExc(
              UsernameUtils.getTruncatedUsername(username), "" + e),
              propagateCauseForLoginException, e, e.getCause());
    }

    // Set only after both the credential check and the group collection have finished without an
    // exception.
    succeeded = true;

    // An empty name gives no user principal, but commit still adds any collected group principals.
    if (!username.equals("")) {
      // The user's DN is looked up first and then passed to the GUID lookup.
      String dn = this.delegate.getDNForUser(username);
      String guid = this.delegate.getGuidAttrValue(dn, username, true);
      principal = PrincipalFactory.getInstance().
          createWLSUser(username, cbIdentityDomain, guid, dn);
      principalforPrivateSet = PrincipalFactory.getInstance().
          createWLSUser(username, cbIdentityDomain, guid, dn);
    } else {
      principal = null;
      principalforPrivateSet = null;
    }

    if (log != null && log.isDebugEnabled())
      log.debug("login succeeded for username " + username);

    return succeeded;
  }

  /**
   * commit
   */
  @Override
  public boolean commit() throws LoginException {
    if (log != null && log.isDebugEnabled())
      log.debug("LDAP Atn Commit");

    // Commit adds principals only after a successful login; otherwise it discards login's results
    // and returns false.
    if (succeeded) {
      // add a Principal (representing successful authentication) to the Subject
      commitSucceeded = true;
      if (principal != null) {
        this.subject.getPrincipals().add(principal);
      }
      // principalforPrivateSet != null means name != ""
      if (principalforPrivateSet != null) {
        // Changing a Subject's private credentials is checked against AuthPermission under a
        // security manager, so the change runs with this code's own privileges.
        AccessController.doPrivileged(
            new PrivilegedAction() {
              @Override
              public Object run() {
                subject.getPrivateCredentials().add(principalforPrivateSet);
                return null;
              }
            }
        );
      }
      // principalsForSubject is non-null here because login replaced it before setting succeeded.
      this.subject.getPrincipals().addAll(principalsForSubject);
      if (log != null && log.isDebugEnabled())
        log.debug("LDAP Atn Principals Added");
      // This flag lets abort and logout remove the group principals.
      principalsInSubject = true;
      return true;
    }

    // auth login failed
    principal = null;
    principalforPrivateSet = null;
    principalsForSubject = null;
    return false;
  }
  /**
   * abort
   */
  @Override
  public boolean abort() throws LoginException {
    if (log != null && log.isDebugEnabled())
      log.debug("LDAP Atn Abort");

    // Returns false when login did not succeed, so the module is treated as ignored.
    if (!succeeded) {
      return false;
    } else if (succeeded && !commitSucceeded) {

      // common commit wasn't invoked, so it just needs to clear out the status
      principal = null;
      principalforPrivateSet = null;
      principalsForSubject = null;
      succeeded = false;
    } else {
      // After rollback, logout removes the principals from the Subject and resets every field, so
      // the instance starts again from a clean state.
      logout();
      if (log != null && log.isDebugEnabled())
        log.debug("LDAP Atn principal Removed");
    }

    return true;
  }

  /**
   * logout
   */
  @Override
  public boolean logout() throws LoginException {
    if (log != null && log.isDebugEnabled())
      log.debug("LDAP Atn Logout");

    // The principals that commit added are taken out of the Subject, then the fields are reset.
    if (principalsInSubject) {
      // Removes only the group principals that commit added.
      subject.getPrincipals().removeAll(principalsForSubject);
      principalsInSubject = false;
    }
    // The user principal and its private-credential copy are removed only if commit ran and
    // created them.
    if (commitSucceeded && principal != null) {
      subject.getPrincipals().remove(principal);
      AccessController.doPrivileged(
          new PrivilegedAction() {
            @Override
            public Object run() {
              subject.getPrivateCredentials().remove(principalforPrivateSet);
              return null;
            }
          }
      );
    }
    // Resets all login state, so the instance can run another login.
    succeeded = false;
    commitSucceeded = false;
    principal = null;
    principalforPrivateSet = null;
    principalsForSubject = null;

    return true;
  }

  /**
   * add nested groups
   */
  private void addGroups(String username, String userOrGroupName,
         String callbackIDD, boolean isSearchWithUser, boolean isRecursionLimited,
         int level)
    throws NotFoundException, InvalidCursorException, InvalidParameterException, InvalidNameException {
    // Sends results into principalsForSubject, the list that commit later adds to the Subject.
    addAllGroups(principalsForSubject, username, userOrGroupName, callbackIDD, isSearchWithUser,
            isRecursionLimited, level);
  }

  /**
   * Returns the direct groups of a user or group as group principals carrying their DN and GUID,
   * tagged with the callback's identity domain.
   */
  private Vector getMemberGroups(String userOrGroupName, String callbackIDD, boolean isSearchWithUser)
          throws NotFoundException, InvalidCursorException, InvalidParameterException, InvalidNameException {
    Vector memberGroups = new Vector();
    List<String> groupsAtThisLevel;
    if(isSearchWithUser) {
      // For a user, the delegate returns the names directly; for a group, the names are read
      // through a cursor.
      groupsAtThisLevel = delegate.listUserMemberGroups(userOrGroupName);
    } else {
      groupsAtThisLevel = new ArrayList<String>();
      String cursor = delegate.listMemberGroups(userOrGroupName, isSearchWithUser);

      try {
        while (delegate.haveCurrent(cursor)) {
          // With group base DN matching on, groups outside that subtree are skipped.
          // LdapName.startsWith compares from the rightmost RDN, so "cn=a,ou=groups,dc=ex" matches
          // the base "ou=groups,dc=ex".
          if (delegate.matchGroupBaseDN) {
            LdapName currentDNName = new LdapName(delegate.getCurrentDNName(cursor));
            LdapName groupBaseDNName = new LdapName(delegate.groupBaseDN);
            if (!currentDNName.startsWith(groupBaseDNName)) {
              // The cursor must advance before continue, or the loop would test the same entry
              // forever.
              delegate.advance(cursor);
              continue;
            }
          }
          groupsAtThisLevel.add(delegate.getCurrentName(cursor));
          delegate.cacheGroup(cursor);
          delegate.advance(cursor);
        }
      } finally {
        // Closing in finally releases the cursor even when a lookup or a name parse throws.
        delegate.close(cursor);
      }
    }
    // The DN of the group being searched, used below to drop a group that lists itself; it stays
    // null for a user search.
    String gdn = null;
    if (!isSearchWithUser)
      gdn = delegate.getDNForGroup(userOrGroupName);

    for(String groupName: groupsAtThisLevel) {
      String dn = null;
      String guid = null;
      try {
        dn = delegate.getDNForGroup(groupName);
        guid = null;
      } catch(LDAPAtnDelegateException ex) {
        if(log !=null && log.isDebugEnabled())
          log.debug("Failed to retrieve the DN for group: "+ groupName ,ex);
              continue;
      }

      try {
        guid = delegate.getGuidAttrValue(dn, groupName, false);
      } catch(LDAPAtnDelegateException ex) {
        if(log !=null && log.isDebugEnabled())
          log.debug("Failed to retrieve the GUID for group: "+ groupName ,ex);
          continue;
      }

      // Self-membership is detected by comparing DNs.
      if (gdn != null && gdn.equals(dn)) {
        if(log !=null && log.isDebugEnabled())
          log.debug("Group of " + dn + " contains itself");
        continue;
      }
      PrincipalFactory factory = PrincipalFactory.getInstance();
      WLSPrincipal g = factory.createWLSGroup(groupName, callbackIDD, guid, dn);
      memberGroups.add(g);
    }
    return memberGroups;
  }

  /**
   * Walks nested groups until the delegate's maximum search level, adding each group to groups
   * before its own members.
   */
  private void searchGroupLimited(Vector groups, String userOrGroupName, String callbackIDD, boolean isSearchWithUser,
          boolean cacheEnable, int level)
          throws NotFoundException, InvalidCursorException, InvalidParameterException, InvalidNameException {
    Vector memberGroups = null;

    // User searches and disabled caching go straight to the directory; group searches use the
    // delegate cache, which here holds direct groups, and fill it on a miss.
    if (isSearchWithUser || !cacheEnable) {
      memberGroups = getMemberGroups(userOrGroupName, callbackIDD, isSearchWithUser);
    } else {
      if (cacheEnable) {
        memberGroups = delegate.getGroupMembershipFromCache(userOrGroupName);
        if (memberGroups == null) {
          memberGroups = getMemberGroups(userOrGroupName, callbackIDD, isSearchWithUser);
          delegate.addGroupMembershipToCache(userOrGroupName, memberGroups);
        }
      }
    }
    Iterator iter = memberGroups.iterator();
    while (iter.hasNext()) {
      WLSPrincipal g = (WLSPrincipal) iter.next();
      String groupName = g.getName();
      // The duplicate check uses Vector.indexOf, so it depends on WLSPrincipal equality; a skipped
      // duplicate's member groups are not walked again.
      boolean ignoreDuplicateMembers = delegate.getIgnoreDuplicateMembership();
      if (ignoreDuplicateMembers && groups.indexOf(g) != -1) {
        SecurityLogger.logDuplicateMembershipDetected(log, userOrGroupName, groupName);
        continue;
      }
      groups.add(g);
      if (level < delegate.getMaxGroupMembershipSearchLevel()) {
        // The depth counter starts at 0 for the user's direct groups. With a maximum level of 2,
        // groups are collected at depths 0, 1 and 2, because the check runs before the descent.
        searchGroupLimited(groups, groupName, callbackIDD, false, cacheEnable, level + 1);
      }
    }
  }

  /**
   * Walks nested groups with no depth bound, guarding against cycles with searchPath, and caches
   * each group's full transitive membership under its name.
   */
  private void searchGroupUnlimited(Vector groups, String userOrGroupName, String callbackIDD, boolean isSearchWithUser,
          boolean cacheEnable)
          throws NotFoundException, InvalidCursorException, InvalidParameterException, InvalidNameException {
    // The direct lookup here always queries the directory; only the transitive lists of subgroups
    // come from the cache.
    Vector memberGroups = getMemberGroups(userOrGroupName, callbackIDD, isSearchWithUser);
    Iterator iter = memberGroups.iterator();
    while (iter.hasNext()) {
      WLSPrincipal g = (WLSPrincipal) iter.next();
      String groupName = g.getName();
      boolean ignoreDuplicateMembers = delegate.getIgnoreDuplicateMembership();
      if (ignoreDuplicateMembers && groups.indexOf(g) != -1) {
        SecurityLogger.logDuplicateMembershipDetected(log, userOrGroupName, groupName);
        continue;
      }
      groups.add(g);
      Vector subGroups = null;
      // A cached list is used as is, and no recursion happens for that group.
      if (cacheEnable) {
        subGroups = delegate.getGroupMembershipFromCache(groupName);
      }
      if (subGroups == null) {
        subGroups = new Vector();
        // The search recurses into a fresh vector rather than into the shared one, so that exactly
        // this group's transitive membership can be cached under its name. A group already on the
        // search path is not searched again, or a cycle of groups would recurse forever; its own
        // search caches its list.
        if (!searchPath.contains(g)) {
          searchPath.add(g);
          try {
            searchGroupUnlimited(subGroups, groupName, callbackIDD, false, cacheEnable);
          } finally {
            searchPath.remove(g);
          }
          if (cacheEnable) {
            delegate.addGroupMembershipToCache(groupName, subGroups);
          }
        }
      }
      // Subgroup results are appended without the duplicate check. For example, if the user is in
      // G1 and G1 is in G2, groups becomes [G1, G2].
      groups.addAll(subGroups);
    }
  }

  /**
   * Picks one of the three strategies: a single delegate lookup, the limited walk or the unlimited
   * walk.
   */
  private void addAllGroups(Vector groups, String username, String userOrGroupName,
                            String callbackIDD, boolean isSearchWithUser,
                            boolean isRecursionLimited, int level)
          throws NotFoundException, InvalidCursorException, InvalidParameterException, InvalidNameException {
    // The single lookup applies only to the first call, made for the user; it fills groups with
    // direct and indirect groups.
    if (isSearchWithUser && delegate.oneShotGroupMembershipLookupEnabled()) {
      //lookup all direct and indirect member groups in one shot
      delegate.oneShotGroupMembershipLookup(userOrGroupName, groups);
      return;
    }
    // Asked once per walk and passed down, so every level follows the same caching choice.
    boolean cacheEnable = delegate.supportsGroupMembershipCaching();
    if (isRecursionLimited) {
      searchGroupLimited(groups, userOrGroupName, callbackIDD, isSearchWithUser, cacheEnable, 0);
    } else {
      searchGroupUnlimited(groups, userOrGroupName, callbackIDD, isSearchWithUser, cacheEnable);
    }
  }

  /** throw the exception or pass the cause
   *
   * @param e LoginException to throw
   * @param cause specified cause
   * @throws LoginException the provided exception
   */
  private void throwException(LoginException e, Throwable cause)
    throws LoginException {
    // initCause can be set only once per Throwable, which holds here because callers always pass a
    // newly created exception.
    if (propagateCauseForLoginException)
      e.initCause(cause);
    throw e;
  }

  /*
   * If we received one of the following network connectivity errors,
   * throw a special instance of the LoginException (LoginServerUnavailableException).
   */
  private void handleLDAPAtnDelegateException(LDAPAtnDelegateException lde)
      throws LoginException {
    // Delegate calls made through reflection wrap the LDAP error, so the target exception is
    // unwrapped first.
    Throwable nestedEx = lde.getNested();
    if (nestedEx instanceof InvocationTargetException) {
      nestedEx = ((InvocationTargetException) nestedEx).getTargetException();
    }
    if (nestedEx instanceof LDAPException) {
      LDAPException ldapex = (LDAPException) nestedEx;
      // Only connect errors, server-down errors and timeouts count as an unavailable server; for
      // other codes the method returns and the caller reports an ordinary failed login.
      if (ldapex.getLDAPResultCode() == LDAPException.CONNECT_ERROR ||
          ldapex.getLDAPResultCode() == LDAPException.SERVER_DOWN ||
          ldapex.getLDAPResultCode() == LDAPException.LDAP_TIMEOUT) {
        throw new LoginServerUnavailableException(ldapex.getMessage());
      }
    }
  }
}
