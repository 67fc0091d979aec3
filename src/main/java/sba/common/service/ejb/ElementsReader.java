/*
 * Pages through a server-side data iterator over an EJB remote. The first page comes in through
 * init, and later pages are fetched by iterator id from the remote. The remote reference is
 * dropped once a last page arrives or a fetch fails, so close only contacts the server for an
 * iterator still open. Remote failures are unwrapped: errors and unchecked exceptions are
 * rethrown, and anything else is wrapped.
 */
package sba.common.service.ejb;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import sba.common.dao.DaoException;
import sba.common.exc.ExceptionLogger;
import sba.common.exc.SystemException;
import sba.common.exc.UncheckedApplicationException;
import sba.common.io.AbstractDataInput;
import sba.common.logging.LoggerUtil;

public class ElementsReader extends AbstractDataInput
{
    public DataIteratorPage getNextPage() throws DaoException {
        DataIteratorPage page;
        // The first page is returned once without a remote call; clearing it sends every later
        // call to the server.
        if(m_firstPage != null) {
            page = m_firstPage;
            m_firstPage = null;
        }
        else {
            try {
                // Calls on the shared remote are serialized by locking on it.
                synchronized(m_ejbRemote) {
                    page = (DataIteratorPage)m_ejbRemote._getNextDataIteratorPage(m_iteratorId);
                    // Dropping the remote after the last page lets close skip the server call.
                    if(page.isLastPage())
                        m_ejbRemote = null;
                }
            }
            catch(DaoException exc) {
                // After a DAO failure the iterator counts as finished, so close does nothing.
                m_ejbRemote = null;
                throw exc;
            }
            catch(RemoteException remoteExc) {
                // A remote exception with no cause is wrapped as a whole.
                if(remoteExc.detail == null)
                    throw new SystemException(remoteExc);
                else
                    // rethrow the cause of the remote failure, wrapping checked ones
                    try {
                        throw remoteExc.detail;
                    }
                    catch(Error exc) {
                        ExceptionLogger.getInstance().log(exc);
                        throw exc;
                    }
                    catch(SystemException exc) {
                        throw exc;
                    }
                    catch(UncheckedApplicationException exc) {
                        throw exc;
                    }
                    catch(Throwable exc) {
                        throw new SystemException(exc);
                    }
            }
        }
        return page;
    }

    public void close() {
        if(m_ejbRemote != null)
            try {
                synchronized(m_ejbRemote) {
                    m_ejbRemote._closeDataIterator(m_iteratorId);
                }
            }
            catch(RemoteException exc) {
                // A failure while closing is only logged, never thrown.
                sm_logger.log(Level.WARNING, null, exc);
            }
    }

    public byte readByte() throws IOException {
        // Single bytes cannot be read; data comes only through pages.
        throw new AssertionError();
    }

    protected ElementsReader() {}

    void init(int iteratorId, DataIteratorPage firstPage, EjbRemote ejbRemote) {
        m_iteratorId = iteratorId;
        m_firstPage = firstPage;
        // A result that fits in one page never holds the remote, so nothing remains to close.
        m_ejbRemote = m_firstPage.isLastPage() ? null : ejbRemote;
    }

    private int m_iteratorId;
    private DataIteratorPage m_firstPage;
    private EjbRemote m_ejbRemote;

    private static final Logger sm_logger = LoggerUtil.getLogger(ElementsReader.class);
}
