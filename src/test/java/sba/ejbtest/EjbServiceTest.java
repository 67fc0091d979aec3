/*
 * Tests ItemService proxies built on EjbServiceHandler against embedded OpenEJB beans, with a
 * local JNDI context and the in-memory H2 database. They cover closing, paged iterators and query
 * results, error mapping, serializing the proxy, passivating a stateful bean, copying query groups
 * to the client and authenticated lookups with cached contexts. The class setup configures a
 * stateful container with a capacity of three and adds 250 rows. The helpers build the lookup info
 * and the JNDI properties, and they count database sessions so the tests can see when an iterator
 * still holds one.
 */
package sba.ejbtest;

import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;
import javax.naming.NamingException;

import org.apache.openejb.core.LocalInitialContextFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import sba.common.TestDb;
import sba.common.dao.DataIterator;
import sba.common.dao.jdbc.query.QueryManager;
import sba.common.dao.query.*;
import sba.common.dao.query.Record;
import sba.common.exc.ApplicationException;
import sba.common.exc.SystemException;
import sba.common.service.ServiceAuthenticationHandler;
import sba.common.service.ejb.EjbServiceHandler;
import sba.common.service.ejb.EjbServiceHandler.LookupInfo;

public class EjbServiceTest {
    /**
     * JNDI name of the stateful bean's remote home; the stateless bean is looked up as
     * "ItemServiceStatelessRemoteHome".
     */
    static final String HOME = "ItemServiceRemoteHome";
    static final int ROWS = 253; // 3 + 250, ids 1..3 and 101..350

    @BeforeClass
    public static void addRows() throws Exception {
        // the stateful container passivates the least recently used bean, at once, when three are idle
        System.setProperty("statefulContainer", "new://Container?type=STATEFUL");
        System.setProperty("statefulContainer.Capacity", "3");
        System.setProperty("statefulContainer.BulkPassivate", "1");
        System.setProperty("statefulContainer.Frequency", "0");
        // The base data is reset first, then X from 1 to 250 adds ids 101 to 350, each named with
        // a row of 'n' and its number.
        TestDb.reset();
        sql("INSERT INTO person(id, name, dept) SELECT X + 100, CONCAT(REPEAT('n', 37), X), 'x' FROM SYSTEM_RANGE(1, 250)");
    }

    @AfterClass
    public static void resetRows() throws Exception {
        // Puts the base data back so the 250 added rows stay within this class.
        TestDb.reset();
    }

    @Test
    public void createCallClose() throws Exception {
        // The counter is static and other tests also close services, so the check compares against
        // this snapshot.
        int closed = ItemServiceImpl.closed;
        ItemService s = service(HOME, props(null), false, null);
        // "a1true" is made of the text, the implementor's first call and the presence of a service
        // context.
        assertEquals("a1true", s.echo("a"));
        assertEquals("b2true", s.echo("b"));
        s.close();
        assertEquals(closed + 1, ItemServiceImpl.closed);
        // After close, the handler itself refuses calls with "Closed Service".
        try {
            s.echo("a");
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Closed Service", e.getMessage());
        }
        // A second close must not throw.
        s.close();
    }

    @Test
    public void pagedResults() throws Exception {
        ItemService s = service(HOME, props(null), false, null);
        DataIterator it = s.items();
        assertEquals(1, it.next());
        // After one next, 99 ids are still available, so the first page held 100 ids.
        assertEquals(99, it.availableNext());
        // One id has been read and 252 follow, making 253, and the last id is 350.
        assertEquals(ROWS, 1 + readToEnd(it, 350));

        // An iterator that is only partly read holds a database session until it is closed.
        int sessions = sessions();
        it = s.items();
        it.next();
        assertEquals(sessions + 1, sessions());
        it.close();
        assertEquals(sessions, sessions());

        Record person = ((Group) QueryManager.getInstance().getGroups().get("main")).getRecord("person");
        QueryResult result = s.query(new Query(person));
        // The result points at the client's own Record object, even though the query was rebound
        // to the server's record.
        assertSame(person, result.getRecord());
        int rows = 0;
        boolean ann = false;
        for (; result.hasNext(); rows++) {
            result.next();
            // Never more than ROWS - 1 rows are available at once, so the result comes in pages
            // and not all together.
            assertTrue(result.availableNext() < ROWS - 1);
            ann |= "Ann".equals(result.getValue("name"));
        }
        assertEquals(ROWS, rows);
        assertTrue(ann);
        s.close();

        s = service("ItemServiceStatelessRemoteHome", props(null), false, null);
        it = s.items();
        it.next();
        // The stateless bean delivers the rest of the rows at once, so 252 remain after the first
        // next.
        assertEquals(ROWS - 1, it.availableNext());
        s.close();
    }

    @Test
    public void errors() throws Exception {
        ItemService s = service(HOME, props(null), false, null);
        assertEquals("a1true", s.echo("a"));
        try {
            s.echo("app");
            fail();
        } catch (ApplicationException e) {
            assertEquals("app", e.getMessage());
        }
        // "b2true" shows that the same implementor survived the ApplicationException.
        assertEquals("b2true", s.echo("b"));
        try {
            // The server's IllegalStateException arrives as a SystemException.
            s.echo("sys");
            fail();
        } catch (SystemException e) {
        }
        // The count is back to 1, so the system exception replaced the implementor.
        assertEquals("c1true", s.echo("c"));
        s.close();
    }

    @Test
    public void serialized() throws Exception {
        // a shared context for the provider URL, and the default lookup's own context
        for (ItemService s : new ItemService[] { service(HOME, props("local:serial"), true, null),
                service(HOME, props(null), false, null) }) {
            assertEquals("a1true", s.echo("a"));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new ObjectOutputStream(bytes).writeObject(s);
            // read back as in a JVM that has built no handler for ItemService yet
            java.lang.reflect.Field cache = EjbServiceHandler.class.getDeclaredField("sm_methodMappings");
            // setAccessible lets reflection read the static field whatever its declared access.
            cache.setAccessible(true);
            ((Map) cache.get(null)).clear();
            ItemService copy = (ItemService) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
            // "b2true" shows the copy reaches the same bean, whose call count goes on from 1.
            assertEquals("b2true", copy.echo("b"));
            copy.close();
        }
    }

    @Test
    public void passivation() throws Exception {
        ItemService s = service(HOME, props(null), false, null);
        assertEquals("a1true", s.echo("a"));
        int sessions = sessions();
        DataIterator it = s.items();
        // Reading 150 ids leaves the iterator partway through its second page.
        for (int i = 0; i < 150; i++)
            it.next();
        int passivated = ItemServiceImpl.passivated, activated = ItemServiceImpl.activated;
        ItemService[] idle = new ItemService[4];
        // Four more services, each used once, exceed the idle capacity of three, so the least
        // recently used bean, s, is passivated.
        for (int i = 0; i < idle.length; i++) {
            idle[i] = service(HOME, props(null), false, null);
            idle[i].echo("x");
        }
        assertTrue(ItemServiceImpl.passivated > passivated);
        assertEquals(sessions, sessions()); // the open iterator was read into its pages
        assertEquals("b2true", s.echo("b")); // the implementor came back with its state
        assertTrue(ItemServiceImpl.activated > activated);
        // 150 ids have been read and 103 follow, making 253 in order up to 350.
        assertEquals(ROWS, 150 + readToEnd(it, 350));
        s.close();
        for (ItemService i : idle)
            i.close();
    }

    @Test
    public void groupsReachClient() throws Exception {
        ItemService s = service(HOME, props(null), false, null);
        Map groups = s.groups();
        Group main = (Group) groups.get("main"), serverMain = (Group) QueryManager.getInstance().getGroups().get("main");
        // The groups reach the client as a copy with the same structure as the server's.
        assertNotSame(serverMain, main);
        assertEquals(dump(serverMain), dump(main));
        Record vehicle = main.getGroups()[0].getRecord("vehicle");
        // Inside the copy, the vehicle owner's list-of-values record is the copy's own person
        // record, so references between records survive the transfer.
        assertSame(main.getRecord("person"), ((RecordField) vehicle.getRecordFields().get("owner")).getLovRecord());
        s.close();
    }

    @Test
    public void authenticatedLookup() throws Exception {
        Hashtable props = props("local:auth");
        props.put(Context.INITIAL_CONTEXT_FACTORY, Factory.class.getName());
        ItemService s = service(info(HOME, props, true), new Auth());
        // The Auth principal and credentials were added to the environment handed to the factory.
        assertEquals("secret-p", Factory.env.get(Context.SECURITY_PRINCIPAL));
        assertEquals("secret-c", Factory.env.get(Context.SECURITY_CREDENTIALS));
        // The caller's table is left without them.
        assertFalse(props.containsKey(Context.SECURITY_PRINCIPAL));
        Hashtable authEnv = Factory.env;
        int calls = Factory.calls;
        ItemService shared = service(info(HOME, props, true), new Auth());
        // Same properties with caching on: the cached context is reused and no new one is built.
        assertEquals(calls, Factory.calls);
        // a failed lookup drops the shared context, so the second attempt builds a new one
        LookupInfo bad = info("NoSuchHome", props, true);
        bad.m_lookupAttempts = 2;
        try {
            service(bad, null);
            fail();
        } catch (SystemException e) {
            assertEquals(bad.toString(), e.getMessage());
        }
        // The first attempt reuses the cached context and fails, and the second builds a new one,
        // so the factory ran one more time.
        assertEquals(calls + 1, Factory.calls);
        s.close();
        shared.close();

        bad.m_jndiProps = authEnv;
        String text = bad.toString();
        // With the credentials in the properties, the text masks the credentials and shows neither
        // secret value.
        assertTrue(text, text.contains(Context.SECURITY_CREDENTIALS + "=<HIDDEN>"));
        assertFalse(text, text.contains("secret"));
    }

    /**
     * Records each environment it receives and how many contexts it builds, then removes the
     * security entries before handing the rest to OpenEJB's local factory.
     */
    public static class Factory implements InitialContextFactory {
        static Hashtable env;
        static int calls;

        public Context getInitialContext(Hashtable environment) throws NamingException {
            calls++;
            // A clone, so the recorded environment does not change when the caller's table changes
            // later.
            env = (Hashtable) environment.clone();
            Hashtable local = (Hashtable) environment.clone();
            local.remove(Context.SECURITY_PRINCIPAL);
            local.remove(Context.SECURITY_CREDENTIALS);
            return new LocalInitialContextFactory().getInitialContext(local);
        }
    }

    static class Auth implements ServiceAuthenticationHandler {
        public String getPrincipal() {
            return "secret-p";
        }

        public Object getCredentials() {
            return "secret-c";
        }
    }

    static ItemService service(String jndiName, Hashtable props, boolean cache, ServiceAuthenticationHandler auth)
            throws Exception {
        return service(info(jndiName, props, cache), auth);
    }

    /**
     * Builds the client proxy; every ItemService call goes through EjbServiceHandler, which uses
     * the lookup info and the optional authentication handler.
     */
    static ItemService service(LookupInfo info, ServiceAuthenticationHandler auth) throws Exception {
        return (ItemService) Proxy.newProxyInstance(ItemService.class.getClassLoader(),
                new Class[] { ItemService.class }, new EjbServiceHandler(ItemService.class, null, info, auth));
    }

    static LookupInfo info(String jndiName, Hashtable props, boolean cache) {
        LookupInfo info = new LookupInfo();
        info.m_jndiName = jndiName;
        info.m_jndiProps = props;
        // With the cache on, lookups that use equal properties share one JNDI context.
        info.m_contextCache = cache;
        return info;
    }

    /**
     * Without a provider URL only the local factory is set; the serialized test uses a URL for its
     * shared context.
     */
    static Hashtable props(String providerUrl) {
        Hashtable props = new Hashtable();
        props.put(Context.INITIAL_CONTEXT_FACTORY, LocalInitialContextFactory.class.getName());
        if (providerUrl != null)
            props.put(Context.PROVIDER_URL, providerUrl);
        return props;
    }

    /** Reads the rest of the ids, checking their order; returns how many were read. */
    static int readToEnd(DataIterator it, int lastId) throws Exception {
        int n = 0, id = 0;
        for (; it.hasNext(); n++) {
            int next = (Integer) it.next();
            // Strictly increasing ids mean no id is repeated or out of order across page
            // boundaries.
            assertTrue(next > id);
            id = next;
        }
        assertEquals(lastId, id);
        return n;
    }

    /**
     * Flattens ids, descriptions, subtype links and field settings of a group and its subgroups
     * into one string, so two group trees can be compared by value.
     */
    static String dump(Group group) {
        StringBuilder sb = new StringBuilder(group.getId()).append(group.getDescription());
        for (Object r : group.getRecords().values()) {
            for (Object o : ((Record) r).getAllSubtypes().values()) {
                Record sub = (Record) o;
                sb.append(sub.getId()).append(sub.getDescription()).append(sub.isAbstract())
                  .append(sub.getSupertype() == null ? null : sub.getSupertype().getId());
                for (Object f : sub.getRecordFields().values()) {
                    RecordField rf = (RecordField) f;
                    sb.append(rf.getField()).append(rf.isSelectionRequired()).append(rf.isConditionRequired())
                      .append(rf.getLovRecord() == null ? null : rf.getLovRecord().getId()).append(rf.getLovField());
                }
            }
        }
        for (int i = 0; group.getGroups() != null && i < group.getGroups().length; i++)
            sb.append(dump(group.getGroups()[i]));
        return sb.toString();
    }

    /**
     * Counts H2 sessions, including the one this method opens itself; the tests compare two
     * counts, so that extra session cancels out.
     */
    static int sessions() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:test", "sa", "");
             ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    static void sql(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:test", "sa", "")) {
            c.createStatement().execute(sql);
        }
    }
}
