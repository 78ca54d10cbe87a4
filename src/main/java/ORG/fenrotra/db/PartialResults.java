package ORG.fenrotra.db;

/**
 * Thrown by a search or browse that could reach only some of its databases or records; the
 * message says which part is missing.
 */
public class PartialResults extends Exception
{ public PartialResults(String msg)
  { super(msg);
  }
}
