package ORG.fenrotra.z39;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.z39.client.Z39search;

/**
 * Term component postings, the product's own search information (travelling in the DbResults
 * summary): builds the query expression that names one component of a query.
 */
public class oclcUserInformation3
{
	/**
	 * The Type-101 query (a [101] RPNQuery: attribute set, then the operand) searching term with
	 * the attributes in the text form of AttributeUtil ("u=4;s=2;t=1"; null for none).
	 */
	public static DataDir makeSubQueryExpression(String attributeSetOid, String term, String attrs) {
		DataDir q = new DataDir(101, 2);
		q.addOID(6, 0, attributeSetOid);
		DataDir apt = q.add(0, 2).add(102, 2);
		DataDir list = apt.add(44, 2);
		if (attrs != null)
			AttributeUtil.toAttributeList(attrs, list);
		Z39search.addTerm(apt, term, false);
		return q;
	}
}
