package ORG.fenrotra.db;

/** Element set FI: the full record with the user's institution holdings (what sort keys are built from). */
public class ElementSetNameFI extends ElementSetName
{ public ElementSetNameFI()
  { super("FI", false);
  }
}
