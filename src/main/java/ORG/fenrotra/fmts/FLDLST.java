/*
 * Pairs an integer field id with a string of additional data, and toString prints both for
 * display.
 */
package ORG.fenrotra.fmts;

class FLDLST {
    int currentFld; 
    String moreData;
    FLDLST(int currentFld, String moreData) {
        this.currentFld = currentFld;
        this.moreData = moreData;
    }
    
    public String toString() {
        return "FieldId: " + currentFld + " additionalData: " + moreData;
    }
        
}
