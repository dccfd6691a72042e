/*
 * Stand-in for the host server's callback that asks for a user name and its identity domain.
 */
package weblogic.security.auth.callback;

import javax.security.auth.callback.Callback;

public class IdentityDomainUserCallback implements Callback {

    private final String prompt;
    private IdentityDomainNames user;

    public IdentityDomainUserCallback(String prompt) {
        this.prompt = prompt;
    }

    public String getPrompt() { return prompt; }

    public IdentityDomainNames getUser() { return user; }

    public void setUser(IdentityDomainNames user) { this.user = user; }
}
