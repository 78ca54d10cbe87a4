package ORG.fenrotra.db;

/** Element set B2: a second brief set, the same records as B; a database may map B2 to its own class. */
public class ElementSetNameB2 extends ElementSetName
{ public ElementSetNameB2()
  { super("B", true);
  }
}
