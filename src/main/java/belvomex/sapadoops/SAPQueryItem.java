/*
 * Query item that answers both attribute listing and lookup from one static QueryAttrs instance
 * shared by every SAPQueryItem object.
 */
package belvomex.sapadoops;

import XcoreXsapX10X5296.AttrSequence;
import XcoreXsapX10X5296.QueryAttrs;
import XcoreXsapX10X5296.QueryItemBase;

import java.util.List;

import belvomex.sap.RSBException;

public class SAPQueryItem extends QueryItemBase {
	private static final QueryAttrs queryAttributes = new QueryAttrs();
	
	@Override
	public List<String> listAttrs() {
		return queryAttributes.listAttrs();
	}
	
	@Override
	public String getAttr(String name, AttrSequence sequence) throws RSBException {
	    return queryAttributes.getAttr(name, sequence);
	}
}
