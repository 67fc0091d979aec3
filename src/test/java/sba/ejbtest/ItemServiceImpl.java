/*
 * Server-side implementor of ItemService run inside the beans, with static counters that the tests
 * read for close, passivation and activation. It keeps a per-instance call count, which shows
 * whether a bean kept or lost its state.
 */
package sba.ejbtest;

import java.util.Map;

import sba.common.dao.DaoException;
import sba.common.dao.DataIterator;
import sba.common.dao.jdbc.StatementProcessor;
import sba.common.dao.jdbc.query.QueryManager;
import sba.common.dao.query.Group;
import sba.common.dao.query.Query;
import sba.common.dao.query.QueryResult;
import sba.common.exc.ApplicationException;
import sba.common.resource.ServiceContext;
import sba.common.service.ServicePassivation;

public class ItemServiceImpl implements ItemService, ServicePassivation, java.io.Serializable {
    /**
     * Static, so they count over every instance in the JVM; tests compare them before and after.
     */
    public static int closed, passivated, activated;
    /**
     * Is serialized with the implementor, so the count survives passivation.
     */
    private int m_calls;

    public String echo(String text) throws ApplicationException {
        if (text.equals("app"))
            throw new ApplicationException("app");
        if (text.equals("sys"))
            throw new IllegalStateException("sys");
        // Pre-increment: the first "a" gives "a1true".
        return text + ++m_calls
            + (ServiceContext.getInstance() != null);
    }

    public Map groups() {
        return QueryManager.getInstance().getGroups();
    }

    public DataIterator items() throws DaoException {
        return StatementProcessor.select(null, "SELECT id FROM person ORDER BY id", null, rs -> rs.getObject(1));
    }

    public QueryResult query(Query query) {
        // the query arrives without its record, which the server binds again
        query.initPostDeserialization(((Group) groups().get("main")).getRecord("person"));
        return QueryManager.getInstance().getQueryResult("main", query, null);
    }

    public void close() {
        closed++;
    }

    public void passivate() {
        passivated++;
    }

    public void activate() {
        activated++;
    }
}
