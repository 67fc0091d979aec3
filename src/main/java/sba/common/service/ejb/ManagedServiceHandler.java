package sba.common.service.ejb;

import java.lang.reflect.Method;

import sba.common.exc.ApplicationException;
import sba.common.resource.ServiceContext;
import sba.common.resource.TransAttribute;
import sba.common.service.DataIteratorsManager;
import sba.common.service.ServiceHandler;

/**
 * Server side of an EJB service: handles the calls of its {@link EjbBean} inside
 * a service context opened with a user transaction attribute, and registers the
 * returned data iterators with the bean's manager.
 */
final class ManagedServiceHandler extends ServiceHandler {
    ManagedServiceHandler(Class serviceInterfaceClass, Object[] initArgs, EjbBean bean)
            throws ApplicationException {
        m_bean = bean;
        init(serviceInterfaceClass, initArgs);
    }

    /**
     * Sets the bean again after activation, since it is not serialized.
     */
    void init(EjbBean bean) {
        m_bean = bean;
    }

    protected void openServiceContext(Method method) {
        ServiceContext._openServiceContext(TransAttribute.USER_TRANSACTION, getTransSync());
    }

    protected void closeServiceContext(boolean raisedSysExc) {
        ServiceContext._closeServiceContext(raisedSysExc);
    }

    protected DataIteratorsManager getDataIteratorsManager(boolean create) {
        return m_bean.getDataIteratorsManager(create);
    }

    private transient EjbBean m_bean;
}
