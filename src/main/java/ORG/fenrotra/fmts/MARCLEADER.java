/*
 * Holds a 24-character record leader as a char array, filled by the constructor with fixed
 * defaults. Setters then overwrite single positions or right-align numbers into the zero-filled
 * 0-4 and 12-16 slots.
 */
package ORG.fenrotra.fmts;

class MARCLEADER {
    // 24-character MARC record leader
    char[] info = new char[24];
    String str = "00000";
    char[]tmp = str.toCharArray();

    MARCLEADER() {
        System.arraycopy(tmp,0,info,0,tmp.length);
        info[5] = 'c';
        info[6] = 'a';
        str = "m  22";
        tmp = str.toCharArray();
        System.arraycopy(tmp,0,info,7,tmp.length);
        
        str = "00000";
        tmp = str.toCharArray();
        System.arraycopy(tmp,0,info,12,tmp.length);
        str = "   4500";
        tmp = str.toCharArray();
        System.arraycopy(tmp,0,info,17,tmp.length);    
    }

    void setRecLength(int recLen) {
        str = String.valueOf(recLen);
        tmp = str.toCharArray();
        // Right-aligns into positions 0-4, so 1234 gives "01234"; zeros are set only in the
        // constructor, so a later shorter value keeps old leading digits, and six or more digits
        // throw.
        System.arraycopy(tmp,0,info,(5-tmp.length),tmp.length);
    
    }

    void setHeaderLength(int recLen) {
        str = String.valueOf(recLen);
        tmp = str.toCharArray();
        // Same right-alignment into positions 12-16.
        System.arraycopy(tmp,0,info,(17-tmp.length),tmp.length);
    
    }

    void setStatus(char status) {
        info[5] = status;
    }

    void setRecType(char rectype) {
        info[6] = rectype;
    }

    void setEncodingLvl(char lvl) {
        info[17] = lvl;
    }

    void setBibLvl(char lvl) {
        info[7] = lvl;
    }

    void setDescriptiveCatForm(char descriptiveCatalogingForm) {
        info[18] = descriptiveCatalogingForm;
    }
    
    
}
