package ORG.fenrotra.db;

/** Element set FH: the full record with the user's holdings. */
public class ElementSetNameFH extends ElementSetName
{ public ElementSetNameFH()
  { super("FH", false);
  }
}
