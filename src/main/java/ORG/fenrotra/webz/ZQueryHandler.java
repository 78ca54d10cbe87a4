package ORG.fenrotra.webz;

import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.qparse.ASTStart;
import ORG.fenrotra.qparse.DbAttributes;
import ORG.fenrotra.qparse.ParseException;
import ORG.fenrotra.qparse.TokenMgrError;
import ORG.fenrotra.qparse.Z3958Parser;

/**
 * Base of the verbs that turn the search widgets into a Z39.50 query (QUERY, SCAN, LIMIT): the
 * infix text of the query filter (Widgets2Infix) goes through the query parser with the
 * database's index map and comes out as the postfix query the Z39.50 client sends.
 */
public abstract class ZQueryHandler extends ZVerb {

    private String errMsg = null;

    public ZQueryHandler() {
        super();
    }

    /**
     * The postfix query of queryInfo's "query" and "limit" (the limit is joined with "and", as
     * QUERY does for servers that take the text itself); searches written side by side are joined
     * with defaultOperator, or the index map's when it is null or empty. Null, with getErrMsg()
     * saying why, when there is nothing to search.
     *
     * @exception ParseException the text is not a query of the database's indexes
     */
    protected String parse(DataPairs queryInfo, ZDb db, String defaultOperator) throws ParseException {
        String method = "ZQueryHandler.parse()";
        errMsg = null;
        String query = (queryInfo == null) ? null : queryInfo.get("query");
        String limit = (queryInfo == null) ? null : queryInfo.get("limit");
        if (query == null || query.trim().length() == 0) {
            query = limit;
        }
        else if (limit != null && limit.trim().length() > 0) {
            query = "(" + query + ") and (" + limit + ")";
        }
        if (query == null || query.trim().length() == 0) {
            errMsg = "No search terms";
            return null;
        }
        if (defaultOperator != null && defaultOperator.trim().length() == 0)
            defaultOperator = null;
        DbAttributes attrs = new DbAttributes();
        if (db.indexMap() != null)
            attrs.add(db.indexMap(), DbAttributes.BIB1);
        Z3958Parser parser = new Z3958Parser(ORG.fenrotra.qparse.Util.escapedByteArrayInputStream(query));
        parser.setUp(attrs, defaultOperator, 0);
        StringBuffer rpn = new StringBuffer();
        try {
            ASTStart tree = parser.Start();
            tree.rpn(rpn);
        }
        catch (TokenMgrError e) {
            // an unterminated quote, or a character the grammar does not know
            throw new ParseException(e.getMessage());
        }
        if (user != null && user.out.traceOn(8))
            user.out.println(method, "'" + query + "' parsed: '" + rpn + "'");
        if (rpn.toString().trim().length() == 0) {
            errMsg = "No search terms";
            return null;
        }
        return rpn.toString();
    }

    /**
     * Why the last parse gave no query; null when it gave one.
     */
    protected String getErrMsg() {
        return errMsg;
    }
}
