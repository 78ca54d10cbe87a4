package ORG.fenrotra.qparse;

import java.util.Hashtable;

/**
 * A list of stop words. Words are compared without regard to case.
 */
public class StopWord {
   private Hashtable words = new Hashtable();
   private String list = "";

    public StopWord(String[] stopwords) {
       StringBuffer b = new StringBuffer();
       for (int i = 0; i < stopwords.length; i++) {
          if (stopwords[i] != null && stopwords[i].length() > 0) {
             words.put(stopwords[i].toLowerCase(), stopwords[i]);
             b.append((b.length() > 0) ? " " : "").append(stopwords[i]);
          }
       }
       list = b.toString();
    }

    /**
     * The words separated by white space, as in the ini value stopwords = "a an the".
     */
    public StopWord(String spaceSeparated) {
       this(spaceSeparated.trim().split("\\s+"));
    }

    public boolean contains(String word) {
       return word != null && words.containsKey(word.toLowerCase());
    }

    /**
     * The words separated by single spaces.
     */
    public String toString() {
       return list;
    }
}
