/*
 * Holds the 40-character field 008 as a char array. clearIt sets the defaults, and each setter
 * writes one value at a fixed position. Single-character setters write without checks. Date
 * setters blank their slot and print a message when the length is wrong. Language and country
 * setters leave the slot unchanged in that case.
 */
package ORG.fenrotra.fmts;

class MARCFIXED8 { 
    // 40-character fixed-length data elements of field 008
    char[] entry = new char[40];
    
    String str;
    char[] tmp;

    MARCFIXED8() {
        clearIt();
    }

    void clearIt() {
        // Copies exactly entry.length characters, so this string must be at least 40 long.
        // Position 6 is then set to 's' and positions 18-20 to "xxx".
        str = "                                              ";
        tmp = str.toCharArray();
        System.arraycopy(tmp,0,entry,0,entry.length);
        entry[6] = 's';
        str = "xxx";
        tmp = str.toCharArray();
        System.arraycopy(tmp,0,entry,18,3);    
        
    }

    void setPublicationStatus(char status) {
        entry[6] = status;
    }

    void setGovtPubCode(char code) {
        entry[28] = code;
    }

    void setSerialType(char type) {
        entry[21] = type;
    }

    void setItemForm(char form) {
        entry[23] = form;
    }
    
    /**
     * No length check: up to four characters fill positions 24-27, longer values overwrite
     * position 28 onward, and more than 16 throw.
     */
    void setContentsNature(String contentsNature) {       
        tmp = contentsNature.toCharArray();
        System.arraycopy(tmp,0,entry,24,tmp.length);                   
    }
    

    /**
     * A wrong length writes four spaces at positions 7-10 rather than partial data, so the record
     * width stays fixed.
     */
    void setDate1(String date1) {
        if (date1 == null || date1.length() != 4) {
            if (date1 != null) {
                System.out.println("Date1 Length(" + date1.length() + ") Invalid");
                System.out.println("Date1 (" + date1+ ")");
            }
            date1 = "    ";
        }
        tmp = date1.toCharArray();
        System.arraycopy(tmp,0,entry,7,tmp.length);        
    }

    void setDate2(String date2) {
        if (date2 == null || date2.length() != 4) {
            if (date2 != null) {            
                System.out.println("Date2 Length(" + date2.length() + ") Invalid");
            }
            date2 = "    ";
        }
        tmp = date2.toCharArray();
        System.arraycopy(tmp,0,entry,11,tmp.length);        
    }

    void setDateEntered(String date) {
        if (date == null || date.length() != 6) {
            if (date != null) {
                System.out.println("Date Length(" + date.length() + ") Invalid");
            }
            date = "      ";
        }
        tmp = date.toCharArray();
        System.arraycopy(tmp,0,entry,0,tmp.length);        
    }

    /**
     * A wrong length prints a message and returns, keeping the earlier value at positions 35-37.
     */
    void setLanguage(String lang) {       
        if (lang == null) return;        
        if (lang.length() != 3) {
            System.out.println("Language Length(" + lang.length() + ") Invalid");
            return;
        }
        tmp = lang.toCharArray();
        System.arraycopy(tmp,0,entry,35,tmp.length);        
    }

    void setCntryOfPub(String cntry) {
        if (cntry == null) return;        
        if (cntry.length() != 3) {
            System.out.println("CountryofPub Length(" + cntry.length() + ") Invalid");
            return;
        }
        tmp = cntry.toCharArray();
        System.arraycopy(tmp,0,entry,15,tmp.length);        
    }

    void setCatSrc(char catalogingSrc) {
        entry[39] = catalogingSrc;
    }

    void setModifiedRecordIndicator(char modRec) {
        entry[38] = modRec;
    }    
    
    
}
