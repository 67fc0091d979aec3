package sba.common.dao.query;

/**
 * Producer of rows (a row mapper, a data iterator) that can write them into a {@link PageWriter}
 * instead of returning them.
 */
public interface PageWriterCapable {

	/**
	 * Checks if rows can be written into a page writer.
	 * @return true if capable
	 */
	boolean isPageWriterCapable();

	/**
	 * Sets the page writer; from then on rows are written into it.
	 * @param pageWriter page writer
	 */
	void setPageWriter(PageWriter pageWriter);

}
