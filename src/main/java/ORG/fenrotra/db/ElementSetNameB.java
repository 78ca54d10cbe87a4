package ORG.fenrotra.db;

/** Element set B: the brief (truncated) record, or the full one when there is none. */
public class ElementSetNameB extends ElementSetName
{ public ElementSetNameB()
  { super("B", true);
  }
}
