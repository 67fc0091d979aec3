package sba.common.dao.query;

/**
 * Data iterator that receives rows as page bytes and reads them with a {@link PageReader}.
 */
public interface PageReaderCapable {

	/**
	 * Sets the page reader that turns page bytes back into rows.
	 * @param pageReader page reader
	 */
	void setPageReader(PageReader pageReader);

}
