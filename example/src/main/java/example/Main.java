/*
 * Creates a ShopService through ServiceFactory, inserts three books and one disc, and prints two
 * query results. The service is closed in a finally block, so it is released even when an insert
 * or query throws.
 */
package example;

import sba.common.dao.query.QueryResult;
import sba.common.service.ServiceFactory;

/** Fills the in-memory database through a ShopService and prints two queries. */
public class Main {

  public static void main(String[] args) throws Exception {
    ShopService shop = (ShopService) ServiceFactory.newService(ShopService.class, null);
    try {
      shop.add("book", new Object[] { "id", 1, "kind", "B", "title", "Dune", "pages", 412 });
      shop.add("book", new Object[] { "id", 2, "kind", "B", "title", "Candide", "pages", 144 });
      shop.add("book", new Object[] { "id", 3, "kind", "B", "title", "Bleak House", "pages", 928 });
      shop.add("disc", new Object[] { "id", 4, "kind", "D", "title", "Kind of Blue", "minutes", 46 });
      // With a threshold of 300, Dune (412 pages) and Bleak House (928) qualify, and Candide (144)
      // does not.
      print("Books of 300 pages or more, by title:", shop.books(300));
      print("All items, polymorphic:", shop.items());
    } finally {
      shop.close();
    }
  }

  private static void print(String title, QueryResult result) throws Exception {
    System.out.println(title);
    while (result.hasNext()) {
      result.next();
      System.out.println("  " + result.getRecord().getId() + ": " + result.toStringRecord());
    }
  }
}
