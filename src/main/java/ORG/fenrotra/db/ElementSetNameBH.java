package ORG.fenrotra.db;

/** Element set BH: the brief record with holdings. */
public class ElementSetNameBH extends ElementSetName
{ public ElementSetNameBH()
  { super("BH", true);
  }
}
