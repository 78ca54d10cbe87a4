package ORG.fenrotra.db;

/** Element set X: the full record; the set for database plug-ins (X:parms), whose parms this base ignores. */
public class ElementSetNameX extends ElementSetName
{ public ElementSetNameX()
  { super("F", false);
  }
}
