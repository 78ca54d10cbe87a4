package ORG.fenrotra.webz;

import ORG.fenrotra.jassi.DataPair;
import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.qparse.Map;

/**
 * The default query filter (ZServer's WidgetQueryFilter): the search widgets of a request to an
 * infix query of the Z39.58 form the query parser reads.
 * <ul>
 * <li>term&lt;x&gt;=cat with index&lt;x&gt;=ti: and operator&lt;x&gt;=and (x any suffix, also none):
 * "ti: cat", joined to the search before it by the operator (none: the request's
 * defaultoperator, written into the query so that History and Refine read it again the same way;
 * without one the parser's default operator). term&lt;x&gt;-ti:=cat names the index in the widget's name.
 * <li>limit-&lt;abbreviation&gt;=value (the Limits gadget's widgets): "abbreviation value", the
 * limits joined with "and". Without limit widgets the limits the LIMIT verb stored apply.
 * </ul>
 * The result holds "query" (only when a term was given), "displayquery", "limit" and
 * "prettylimit" (only when there are limits), and the term widgets as given. canonical (SCAN) takes the first term
 * only, as one term (quoted when it has several words), with no limits.
 */
public class SSWidgets2Infix implements Widgets2Infix {

    public DataPairs widgets2infix(UserStateObject user, DataPairs widgets, ZDb zDb, boolean canonical) {
        DataPairs out = new DataPairs();
        StringBuffer query = new StringBuffer();
        StringBuffer limit = new StringBuffer();
        StringBuffer prettyLimit = new StringBuffer();
        for (int i = 0; widgets != null && i < widgets.size(); i++) {
            DataPair w = (DataPair) widgets.elementAt(i);
            String name = w.name();
            String value = (w.get() == null) ? "" : w.get().trim();
            if (value.length() == 0)
                continue;
            if (name.startsWith("term")) {
                if (canonical && query.length() > 0)
                    continue;
                out.addElement(name, value);
                String suffix = name.substring(4);
                String index;
                int dash = suffix.indexOf('-');
                if (dash != -1) {
                    index = suffix.substring(dash + 1);
                    suffix = suffix.substring(0, dash);
                }
                else
                    index = widgets.get("index" + suffix);
                String op = widgets.get("operator" + suffix);
                if (op == null || op.trim().length() == 0)
                    op = widgets.get("defaultoperator");
                if (canonical && value.indexOf(' ') != -1 && !value.startsWith("\""))
                    value = "\"" + value + "\"";
                if (query.length() > 0) {
                    query.append(' ');
                    if (op != null && op.trim().length() > 0)
                        query.append(op.trim()).append(' ');
                }
                // an index whose ':' the request lost (a raw ':' ends a widget) stays a label
                if (index != null && (index = index.trim()).length() > 0)
                    query.append(index).append(index.endsWith(":") || index.endsWith("=") ? " " : ": ");
                query.append(value);
            }
            else if (name.startsWith("limit-") && !canonical) {
                String abb = name.substring(6);
                if (limit.length() > 0) {
                    limit.append(" and ");
                    prettyLimit.append(", ");
                }
                limit.append(abb).append(' ').append(value);
                Map m = (zDb == null || zDb.indexMap() == null) ? null : zDb.indexMap().getMapbyAbb(abb);
                String label = abb;
                if (m != null)
                    label = (m.getLongName() != null) ? m.getLongName() : m.getName();
                prettyLimit.append(label).append(": ").append(value);
            }
        }
        if (query.length() > 0)
            out.addElement("query", query.toString());
        out.addElement("displayquery", query.toString());
        if (limit.length() == 0 && !canonical && user != null && user.get("limits") != null) {
            limit.append((String) user.get("limits"));
            if (user.get("displaylimits") != null)
                prettyLimit.append((String) user.get("displaylimits"));
        }
        if (limit.length() > 0) {  // historyscreen and HistoryQuery test limit != null
            out.addElement("limit", limit.toString());
            out.addElement("prettylimit", prettyLimit.toString());
        }
        return out;
    }
}
