package ORG.fenrotra.lock.db;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.qparse.IndexMap;
import ORG.fenrotra.qparse.Map;

/**
 * Turns a type-1 (RPN) query back into query text, so DbLock can read the lock action from a
 * query that came in as RPN. Each term becomes "label term", the label being the abbreviation
 * (with its ':' or '=') of the index map whose use and structure attributes the term carries, as
 * in "lk: {key}{user}{timeout}"; a labelled term not in braces is put in braces, so the three
 * terms the record editor sends (mantis.verbs.ESLock) read as "(lk: {key} and lk: {user}) and
 * lk: {timeout}". A term whose attributes name no map is left bare. Operator nodes become
 * "(left and right)", "or", "not" or "prox".
 */
class Z39QueryTranslator {

	static String type1toString(DataDir rpn, IndexMap map) {
		if (rpn == null) return null;
		switch (rpn.fldid()) {
		case 0:	// op: an attributesPlusTerm or a result set
			return type1toString(rpn.child(), map);
		case 31:	// resultSet
			return "@" + rpn.getString();
		case 102:
			return term(rpn, map);
		case 1: {	// rpnRpnOp: left, right, operator
			DataDir left = rpn.child();
			// a [1] type-1 query wrapper starts with its attribute set OID, not an operand
			if (left != null && left.fldid() != 0 && left.fldid() != 1) return type1toString(left.next(), map);
			DataDir right = (left == null) ? null : left.next();
			DataDir op = (right == null) ? null : right.next();
			String opName = "and";
			if (op != null && op.child() != null) {
				switch (op.child().fldid()) {
				case 1: opName = "or"; break;
				case 2: opName = "not"; break;
				case 3: opName = "prox"; break;
				}
			}
			return "(" + type1toString(left, map) + " " + opName + " " + type1toString(right, map) + ")";
		}
		default:
			// a query wrapper (with its attribute set OID first): look below it
			for (DataDir d = rpn.child(); d != null; d = d.next())
				if (d.fldid() == 0 || d.fldid() == 1 || d.fldid() == 102)
					return type1toString(d, map);
			return null;
		}
	}

	private static String term(DataDir apt, IndexMap map) {
		int use = -1, structure = -1;
		String term = "";
		for (DataDir d = apt.child(); d != null; d = d.next()) {
			if (d.fldid() == 45) term = d.getString();
			else if (d.fldid() == 44) {
				for (DataDir a = d.child(); a != null; a = a.next()) {
					DataDir type = a.find(120), value = a.find(121);
					if (type == null || value == null) continue;
					if (type.getInt() == 1) use = value.getInt();
					else if (type.getInt() == 4) structure = value.getInt();
				}
			}
		}
		Map m = null;
		if (map != null && use != -1) {
			m = map.getMapbyUseStructure(use, structure);
			if (m == null) m = map.getMapbyUseStructure(use, -1);
		}
		if (m == null || m.getAbb() == null) return term;
		String abb = m.getAbb().trim();
		if (!abb.endsWith(":") && !abb.endsWith("=")) abb = abb + ":";
		if (!term.startsWith("{")) term = "{" + term + "}";
		return abb + " " + term;
	}
}
