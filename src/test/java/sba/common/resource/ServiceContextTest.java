/*
 * Shows that service contexts stack: getInstance fails when none is open, each open context gets
 * its own connection, and closing the inner context with a user transaction still begun throws
 * TransactionRolledbackException, closes its connection and makes the outer context current again.
 * The outer context still sees the persons the inner one deleted, and closing it closes its own
 * connection.
 */
package sba.common.resource;

import static org.junit.Assert.*;

import java.sql.Connection;

import org.junit.Test;

import sba.common.TestDb;
import sba.common.dao.jdbc.StatementProcessor;

public class ServiceContextTest {

    @Test
    public void contextsNestAndRollBackWhatTheyLeaveOpen() throws Exception {
        TestDb.reset();
        assertThrows(IllegalStateException.class, ServiceContext::getInstance);
        ServiceContext._openServiceContext(TransAttribute.USER_TRANSACTION, null);
        ServiceContext outer = ServiceContext.getInstance();
        Connection outerConn = outer.getJdbcConnectionRef().get();
        // Asking for an unknown connection id such as "none" throws ResourceException.
        assertThrows(ResourceException.class, () -> outer.getJdbcConnectionRef("none"));

        ServiceContext._openServiceContext(TransAttribute.USER_TRANSACTION, null);
        ServiceContext inner = ServiceContext.getInstance();
        assertNotSame(outer, inner);
        Connection innerConn = inner.getJdbcConnectionRef().get();
        assertNotSame(outerConn, innerConn);
        inner.getUserTransaction().begin();
        // A null ref works on the current context, the inner one, inside its begun transaction.
        StatementProcessor.execute(null, "DELETE FROM person", null, null);
        TransactionRolledbackException exc = assertThrows(TransactionRolledbackException.class,
            () -> ServiceContext._closeServiceContext(false));
        // initCause only succeeds on a throwable with no cause yet, so this shows the rollback
        // exception was thrown without a cause.
        exc.initCause(new IllegalStateException("the call's own failure"));
        assertTrue(innerConn.isClosed());

        assertSame(outer, ServiceContext.getInstance());
        // The delete was rolled back, so persons are still found through the outer context.
        assertTrue(StatementProcessor.exists(null, "SELECT 1 FROM person", null));
        ServiceContext._closeServiceContext(false);
        assertTrue(outerConn.isClosed());
        assertThrows(IllegalStateException.class, ServiceContext::getInstance);
    }
}
