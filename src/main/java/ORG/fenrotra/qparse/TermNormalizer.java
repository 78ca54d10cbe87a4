package ORG.fenrotra.qparse;

import ORG.fenrotra.util.IniFile;

/**
 * A term normaliser (the classes in ORG.fenrotra.qnorm). A Map loads one by the class name in its
 * ini section and hands it that section; see Map.termNormalizerObject().
 */
public interface TermNormalizer {

   /**
    * Reads the normaliser's settings from the given section; indexInfo is the map it serves.
    */
   public void initNormalizer(IniFile ini, String section, Map indexInfo);

   /**
    * The normalised form of a query term: one term, or several that are searched together.
    */
   public String[] filterit(String query);
}
