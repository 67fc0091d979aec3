package sba.common.dao.query;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * Page of rows in compact form: a row mapper writes each row into it.
 */
public final class PageWriter extends DataOutputStream {

	/**
	 * Constructs an empty page over an internal byte buffer.
	 */
	public PageWriter() {
		super(new ByteArrayOutputStream());
	}

	/**
	 * Gets the bytes written since the last reset.
	 * @return page bytes
	 */
	public byte[] toByteArray() {
		return ((ByteArrayOutputStream)out).toByteArray();
	}

	/**
	 * Empties the page; {@link #size} starts again at 0.
	 */
	public void reset() {
		((ByteArrayOutputStream)out).reset();
		written = 0;
	}

}
