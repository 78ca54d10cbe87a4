package ORG.fenrotra.db;

/** Element set ITEM: the record with all its item (holdings) data. */
public class ElementSetNameITEM extends ElementSetName
{ public ElementSetNameITEM()
  { super("FA", false);
  }
}
