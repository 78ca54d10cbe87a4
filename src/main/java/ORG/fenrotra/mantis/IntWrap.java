package ORG.fenrotra.mantis;

/**
 wraps an int on the heap
 basically a poor man's object pointer
*/

class IntWrap {
   public int i;
   public IntWrap(int i) {this.i = i;}
   @Override
public String toString(){return String.valueOf(i);}
}
