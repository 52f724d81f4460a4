package jp.co.velralio.tamago.clicker.rvs;

import jp.co.velralio.tamago.clicker.model.Page;

/**
 * Public interface for classes that know how to unwrap a particular Object
 * containing page information into a Page object for consumption by the rest
 * of the API code.
 */
public interface PageConverter {

	/**
	 * Converts the given Object into a Page.
	 * 
	 * @param pageObject object containing page information
	 * @return Page object representation of the input object.
	 */
	public Page toPage(Object pageObject);

}
