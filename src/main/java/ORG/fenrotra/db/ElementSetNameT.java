package ORG.fenrotra.db;

/** Element set T: full text, which the full record carries. */
public class ElementSetNameT extends ElementSetName
{ public ElementSetNameT()
  { super("F", false);
  }
}
