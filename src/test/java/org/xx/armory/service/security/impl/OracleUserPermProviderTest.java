/*
 * Drives OracleUserPermProvider on an H2 data source through user creation, search and update,
 * role creation, search and update, role and permission assignment with permission checks, and the
 * salt's effect on password hashes. One SessionFactory and provider serve every test. Tests reuse
 * names such as "alice" and "admin", so each relies on the current transaction being closed after
 * the previous test, which discards its rows.
 */
package org.xx.armory.service.security.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xx.armory.TestSupport;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.security.Role;
import org.xx.armory.security.User;

/**
 * Users, roles and their assignments kept by {@link OracleUserPermProvider} on H2 in Oracle mode.
 */
class OracleUserPermProviderTest {

    /**
     * Kept in a field so the salt test can reconfigure with the same data source.
     */
    private static final String DATA = TestSupport.h2DataSource("userPerm");
    private static SessionFactory factory;
    private static OracleUserPermProvider provider;

    @BeforeAll
    static void setUp() throws Exception {
        TestSupport.configure("", DATA, TestSupport.SECURITY);
        factory = TestSupport.sessionFactory();
        provider = new OracleUserPermProvider();
        provider.setSessionFactory(factory);
    }

    @AfterEach
    void rollback() {
        factory.getTransactionManager().current().close();
    }

    @AfterAll
    static void tearDown() throws Exception {
        TestSupport.close(factory);
    }

    private static List<String> names(final List<User> users) {
        return users.stream().map(User::getName).collect(Collectors.toList());
    }

    private static List<String> roleNames(final List<Role> roles) {
        return roles.stream().map(Role::getName).collect(Collectors.toList());
    }

    @Test
    void users() {
        // addUser returns the initial password, here "pw-default".
        assertEquals("pw-default", provider.addUser(new User("alice", true, Map.of("age", 30, "city", "Rome"))));
        provider.addUser(new User("bob", true, null));
        provider.addUser(new User("carol", false, null));
        assertTrue(provider.validateUser("alice", "pw-default"));
        assertFalse(provider.validateUser("alice", "other"));
        // carol is disabled, so even the right password fails.
        assertFalse(provider.validateUser("carol", "pw-default"));
        // The integer 30 comes back as BigDecimal after the round trip through storage.
        assertEquals(Map.of("age", new BigDecimal(30), "city", "Rome"),
            provider.loadUserByName("alice").orElseThrow().getProperties());
        // Null properties read back as an empty map.
        assertTrue(provider.loadUserByName("bob").orElseThrow().getProperties().isEmpty());
        assertFalse(provider.loadUserByName("nobody").isPresent());

        // Arguments are name fragment, enabled filter, start and count; "o" matches bob and carol,
        // and count 0 returns all.
        assertEquals(List.of("bob", "carol"), names(provider.findUsers("o", null, 0, 0)));
        // Start 1, count 1 skips bob and returns carol.
        assertEquals(List.of("carol"), names(provider.findUsers("o", null, 1, 1)));
        // A null fragment applies no name filter; true keeps enabled users only.
        assertEquals(List.of("alice", "bob"), names(provider.findUsers(null, true, 0, 0)));
        assertEquals(List.of("carol"), names(provider.findUsers("o", false, 0, 0)));
        assertEquals(2, provider.findUsersCount("o", null));
        assertEquals(1, provider.findUsersCount("o", false));
        assertEquals(3, provider.findUsersCount(null, null));
        assertEquals(List.of("alice", "bob", "carol"), names(provider.findAllUsers()));
        assertTrue(provider.isUserExists("alice"));
        assertFalse(provider.isUserExists("nobody"));

        // The update replaces the properties, so age is gone afterwards.
        assertEquals(1, provider.updateUser(new User("alice", false, Map.of("city", "Oslo"))));
        final User alice = provider.loadUserByName("alice").orElseThrow();
        assertFalse(alice.isEnabled());
        assertEquals(Map.of("city", "Oslo"), alice.getProperties());
        assertEquals(1, provider.updatePassword("bob", "pw2"));
        assertTrue(provider.validateUser("bob", "pw2"));
        // Reset returns the new password; for an unknown user it returns "".
        assertEquals("pw-default", provider.resetPassword("bob"));
        assertTrue(provider.validateUser("bob", "pw-default"));
        assertEquals("", provider.resetPassword("nobody"));
        assertEquals(1, provider.removeUser("bob"));
        assertFalse(provider.isUserExists("bob"));
    }

    @Test
    void roles() {
        provider.addRole(new Role("admin", "Administrators", "all", true));
        provider.addRole(new Role("editor", "Editors", "writes for the admin", true));
        assertEquals(1, provider.addRole(new Role("guest", "Guests", "reads", false)));
        final Role guest = provider.loadRoleByName("guest").orElseThrow();
        assertEquals(List.of("Guests", "reads", false), List.of(guest.getTitle(), guest.getDescription(), guest.isEnabled()));
        assertFalse(provider.loadRoleByName("nobody").isPresent());

        // editor matches "admin" through its description "writes for the admin", so descriptions
        // are searched.
        assertEquals(List.of("admin", "editor"), roleNames(provider.findRoles("admin", null, 0, 0)));
        assertEquals(List.of("guest"), roleNames(provider.findRoles("uest", null, 0, 0)));
        // Count 1 limits the result to admin.
        assertEquals(List.of("admin"), roleNames(provider.findRoles("dmin", true, 0, 1)));
        // Start 1, count 1 over admin, editor, guest gives editor.
        assertEquals(List.of("editor"), roleNames(provider.findRoles(null, null, 1, 1)));
        assertEquals(List.of("guest"), roleNames(provider.findRoles(null, false, 0, 0)));
        assertEquals(2, provider.findRolesCount("admin", null));
        assertEquals(2, provider.findRolesCount(null, true));

        // The update sets both title and enabled flag.
        assertEquals(1, provider.updateRole(new Role("guest", "Visitors", "", true)));
        final Role visitors = provider.loadRoleByName("guest").orElseThrow();
        assertEquals(List.of("Visitors", true), List.of(visitors.getTitle(), visitors.isEnabled()));
        assertEquals(1, provider.removeRole("guest"));
        assertFalse(provider.isRoleExists("guest"));
        assertTrue(provider.isRoleExists("admin"));
    }

    @Test
    void assignments() {
        provider.addRole(new Role("admin", "", "", true));
        provider.addRole(new Role("off", "", "", false));
        // The blank name is skipped, giving 2; alice is never added here, so no user row is
        // needed.
        assertEquals(2, provider.assignRoles("alice", "admin", " ", "off"));
        assertEquals(List.of("admin", "off"), provider.findRolesByUser("alice"));
        assertEquals(List.of("alice"), provider.findUsersByRole("admin"));
        assertTrue(provider.isUserInRole("alice", "admin"));
        assertFalse(provider.isUserInRole("bob", "admin"));
        assertEquals(2, provider.assignPerms("admin", 2, 1));
        provider.assignPerms("off", 3);
        // Sorted because the order of permissions is not fixed.
        assertEquals(List.of(1L, 2L), provider.findPermsByRole("admin").stream().sorted().collect(Collectors.toList()));

        // Holding any one of the listed permissions suffices: 2 comes through admin.
        assertTrue(provider.isPermitted("alice", new int[]{5, 2}));
        // Permission 3 comes only through the disabled role "off", so it is refused.
        assertFalse(provider.isPermitted("alice", new int[]{3}));
        assertFalse(provider.isPermitted("bob", new int[]{1}));
        // Assigning replaces the user's roles: admin is dropped and permission 1 goes with it.
        provider.assignRoles("alice", "off");
        assertEquals(List.of("off"), provider.findRolesByUser("alice"));
        assertFalse(provider.isPermitted("alice", new int[]{1}));
    }

    @Test
    void passwordHashDependsOnTheSalt() {
        provider.addUser(new User("dave", true, null));
        try {
            // A different salt changes the hash, so dave's stored password no longer validates;
            // finally restores the salt for later tests.
            TestSupport.configure("", DATA, TestSupport.SECURITY.replace("salt-1", "salt-2"));
            assertFalse(provider.validateUser("dave", "pw-default"));
        } finally {
            TestSupport.configure("", DATA, TestSupport.SECURITY);
        }
        // Validation succeeds again once the original salt is back, so the salt is read at call
        // time.
        assertTrue(provider.validateUser("dave", "pw-default"));
    }

}
