package ORG.fenrotra.db;

/** Element set BI: the brief record with institution holdings. */
public class ElementSetNameBI extends ElementSetName
{ public ElementSetNameBI()
  { super("BI", true);
  }
}
