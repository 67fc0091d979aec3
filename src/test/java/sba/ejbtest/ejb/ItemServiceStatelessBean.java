/*
 * Stateless variant of ItemServiceBean behind the same home; the tests expect its items() to
 * deliver every row at once.
 */
package sba.ejbtest.ejb;

import javax.ejb.RemoteHome;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;

@Stateless(name = "ItemServiceStateless")
@RemoteHome(ItemServiceHome.class)
@TransactionManagement(TransactionManagementType.BEAN)
public class ItemServiceStatelessBean extends ItemServiceBean {
}
