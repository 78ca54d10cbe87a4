/*
 * Builds one 12-character directory entry in a zero-filled char array: tag, field length and
 * starting offset are each written right-aligned into their own slot.
 */
package ORG.fenrotra.fmts;

class MARCDIRECTORY {
    // tag (0-2), field length (3-6), starting offset (7-11)
    char[] entry = new char[12];
    
    String str;
    char[] tmp;

    MARCDIRECTORY() {
        clearIt();
    }

    void clearIt() {
        str = "000000000000";
        tmp = str.toCharArray();
        System.arraycopy(tmp,0,entry,0,tmp.length);
    
    }

    void setField(int fieldId) {
        str = String.valueOf(fieldId);
        tmp = str.toCharArray();
        // Copies right-aligned, so 45 gives "045". Setters never clear old digits, so clearIt is
        // needed between entries. An overlong number spills into the previous slot or, for the
        // tag, throws.
        System.arraycopy(tmp,0,entry,(3-tmp.length),tmp.length);

    }


    void setLength(int len) {
        str = String.valueOf(len);
        tmp = str.toCharArray();
        System.arraycopy(tmp,0,entry,(7-tmp.length),tmp.length);
    }


    void setOffset(int offset) {
        str = String.valueOf(offset);
        tmp = str.toCharArray();
        System.arraycopy(tmp,0,entry,(12-tmp.length),tmp.length);    
    }    
    
    
}
