package ORG.fenrotra.db;

/** Element set F: the full record. */
public class ElementSetNameF extends ElementSetName
{ public ElementSetNameF()
  { super("F", false);
  }
}
