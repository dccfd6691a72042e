package weblogic.security.providers.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Set;
import javax.security.auth.Subject;
import javax.security.auth.login.FailedLoginException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LDAPAtnLoginModuleImplTest {

    private TestDirectory<LDAPAuthenticatorMBean> dir;

    @BeforeEach
    void start() throws Exception {
        dir = TestDirectory.start();
    }

    @AfterEach
    void stop() {
        dir.close();
    }

    @Test
    void passwordLoginGivesUserAndNestedGroups() throws Exception {
        LDAPAtnDelegate delegate = dir.delegate();
        delegate.createUser("alice", "Wonder-2026", "user");
        delegate.createGroup("G1", "inner");
        delegate.createGroup("G2", "outer");
        delegate.addMemberToGroup("G1", "alice");
        delegate.addMemberToGroup("G2", "G1");

        Subject subject = dir.login("alice", "Wonder-2026");
        assertEquals(Set.of("alice"), TestDirectory.names(subject, false));
        assertEquals(Set.of("G1", "G2"), TestDirectory.names(subject, true));

        assertThrows(FailedLoginException.class, () -> dir.login("alice", "wrong"));
    }
}
