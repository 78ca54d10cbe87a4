/*
 * Contract for builders: buildit takes a request manager and output string, returning a string.
 */
package ORG.fenrotra.jassi;

public abstract interface GadgetBuilder
{
   public String buildit (RequestManager manager, String output);
   /**
    * Every class already inherits toString from Object, so this adds no obligation.
    */
   public String toString();
}
