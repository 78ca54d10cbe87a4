package ORG.fenrotra.db;

/** Element set FA: the full record with all holdings. */
public class ElementSetNameFA extends ElementSetName
{ public ElementSetNameFA()
  { super("FA", false);
  }
}
