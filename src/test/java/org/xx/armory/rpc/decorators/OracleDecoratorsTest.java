/*
 * Configures three decorators on an H2 database: in-memory authentication, then Oracle
 * authorization and Oracle transaction, both on data source 'main'. It seeds alice with permission
 * 1 through a role and calls Svc through the handler to check commit, rollback and permission
 * checks. Seeding uses its own session factory, commits the current transaction and closes that
 * factory before the handler is built.
 */
package org.xx.armory.rpc.decorators;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xx.armory.TestSupport;
import org.xx.armory.TestSupport.Request;
import org.xx.armory.TestSupport.Response;
import org.xx.armory.bindings.Param;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.rpc.RpcHandler;
import org.xx.armory.rpc.RpcVerb;
import org.xx.armory.security.AuthenticationToken;
import org.xx.armory.security.Role;
import org.xx.armory.security.User;
import org.xx.armory.service.AbstractService;
import org.xx.armory.service.ServiceContext;
import org.xx.armory.service.ServiceException;
import org.xx.armory.service.data.DictItem;
import org.xx.armory.service.data.impl.OracleDictProvider;
import org.xx.armory.service.security.impl.OracleUserPermProvider;

/**
 * Oracle transactions and authorization around services called through the handler, on H2.
 */
class OracleDecoratorsTest {

    private static RpcHandler handler;

    /** A service that writes the dictionary, signs in and answers on permission 1. */
    public static final class Svc extends AbstractService {
        /**
         * Writes to dictionary 1 first and may throw afterwards. A rollback is then the only way
         * the write can disappear.
         */
        public boolean put(@Param("key") final String key, @Param("fail") final boolean fail) {
            getObject(OracleDictProvider.class).put(1, new DictItem(key, "v", null));
            if (fail) {
                throw new ServiceException("failed after put");
            }
            return true;
        }

        public boolean has(@Param("key") final String key) {
            return getObject(OracleDictProvider.class).get(1, key).isPresent();
        }

        /**
         * Replaces the call's token with one for the given user. The authentication decorator then
         * returns it as the __auth__ cookie.
         */
        public void signIn(@Param("user") final String user, final ServiceContext ctx) {
            ctx.setToken(new AuthenticationToken(user));
        }

        /**
         * Only the route for this method carries perms='1'.
         */
        public String secret() {
            return "ok";
        }
    }

    @BeforeAll
    static void setUp() throws Exception {
        // Closes each of the two Oracle decorator elements, so both read the data source 'main'.
        final String dataSource = "<property name='dataSourceName' value='main'/></decorator>";
        TestSupport.configure("<decorator class='org.xx.armory.rpc.decorators.InMemoryAuthenticationDecorator'>"
                + "<property name='keyName' value='default'/></decorator>"
                + "<decorator class='org.xx.armory.rpc.decorators.OracleAuthorizationDecorator'>" + dataSource
                + "<decorator class='org.xx.armory.rpc.decorators.OracleTransactionDecorator'>" + dataSource,
            TestSupport.h2DataSource("decorators"),
            TestSupport.SECURITY);
        final SessionFactory factory = TestSupport.sessionFactory();
        try {
            final OracleUserPermProvider provider = new OracleUserPermProvider();
            provider.setSessionFactory(factory);
            // alice is given role admin and admin is given permission 1. bob is never added.
            provider.addUser(new User("alice", true, null));
            provider.addRole(new Role("admin", "", "", true));
            provider.assignRoles("alice", "admin");
            provider.assignPerms("admin", 1);
            // Commits the current transaction of this factory before it is closed.
            factory.getTransactionManager().current().commit();
        } finally {
            TestSupport.close(factory);
        }
        // Shared start of every route element, completed by the pattern name and its method.
        final String route = "<route verb='GET' class='" + Svc.class.getName() + "' pattern='/";
        handler = TestSupport.handler("<root>" + route + "put' method='put'/>" + route + "has' method='has'/>"
            + route + "signin' method='signIn'/>" + route + "secret' method='secret' perms='1'/></root>");
    }

    @AfterAll
    static void tearDown() throws Exception {
        handler.dispose();
    }

    private static Response get(final String path, final String query) throws Exception {
        return TestSupport.call(handler, new Request(RpcVerb.GET, path, query));
    }

    @Test
    void writesCommitOnReturnAndRollBackOnThrow() throws Exception {
        assertEquals("true", get("/put", "key=kept").text());
        // The write with key "lost" happens before the exception, and the 500 status plus has
        // returning false show it was rolled back. "kept" stays because its call returned
        // normally.
        assertEquals(500, get("/put", "key=lost&fail=true").status);
        assertEquals("true", get("/has", "key=kept").text());
        assertEquals("false", get("/has", "key=lost").text());
    }

    @Test
    void routeWithPermsRunsOnlyForAUserWhoHasThem() throws Exception {
        // Without a cookie the call runs as a guest, so it is refused with 401.
        assertEquals(401, get("/secret", "").status);
        // bob signs in but holds no permission, so he gets 401 and an empty body. alice gets 200
        // and "ok".
        for (final String user : new String[]{"bob", "alice"}) {
            final String cookie = get("/signin", "user=" + user).cookie("__auth__");
            final Response response = TestSupport.call(handler,
                new Request(RpcVerb.GET, "/secret", "").cookie("__auth__", cookie));
            assertEquals(user.equals("alice") ? "\"ok\"" : "", response.text());
            assertEquals(user.equals("alice") ? 200 : 401, response.status);
        }
    }

}
