/*
 * Converts a nested native record tree (numbered fields holding numbered subfields) into a flat
 * list of Dublin Core elements, and writes edited elements back into that native tree. fromNative
 * emits, for each recognised field or subfield, an element holding a token child with the native
 * node's hashCode string ("field" or "field/subfield") and a PCDATA child with its text. toNative
 * uses those tokens to find the native nodes again. It first deletes mapped native subfields that
 * no element still points to, then updates, moves or appends native fields for each element. Both
 * passes first call setNums, which caches TagFile numbers in instance fields that every helper
 * uses.
 */
package ORG.fenrotra.mantis.hooks;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.mantis.MantisHook;
import ORG.fenrotra.mantis.MantisUtil;
import ORG.fenrotra.mantisbase.util.TagFile;

import java.util.Hashtable;

/**
 * Keeps no record data between calls. Its only state is the tag numbers that setNums reloads from
 * the TagFile at the start of each public method, so those fields reflect the TagFile of the most
 * recent call.
 */
public class MARCToDCTranslator
    extends MantisHook
{
    /**
     * The superclass constructor runs first, so setting processChildren afterwards overrides any
     * value it chose.
     */
    public MARCToDCTranslator () {
        super();
        processChildren = true;
    }

    /**
     * Resolves each element name used by this class to its number in tf. Every helper creates or
     * compares nodes by these numbers, so this must run before any of them; both fromNative and
     * toNative call it as their first step.
     */
    private void setNums (TagFile tf) {
        idnum = tf.getTagNum("ID");
        tokennum = tf.getTagNum("MANTIS:token");
        pcdatanum = tf.getTagNum("PCDATA");
        dctitlenum = tf.getTagNum("DC:Title");
        dcdatenum = tf.getTagNum("DC:Date");
        dccreatornum = tf.getTagNum("DC:Creator");
        dcpublishernum = tf.getTagNum("DC:Publisher");
        dcidentifiernum = tf.getTagNum("DC:Identifier");
        dcrightsnum = tf.getTagNum("DC:Rights");
        dcsubjectnum = tf.getTagNum("DC:Subject");
        dclanguagenum = tf.getTagNum("DC:Language");
        dctypenum = tf.getTagNum("DC:Type");
        dcformatnum = tf.getTagNum("DC:Format");
        dcdescriptionnum = tf.getTagNum("DC:Description");
    }

    /**
     * Appends one DC element of tag newfld to newdir, with a token child carrying source_id and a
     * PCDATA child carrying data. The token is what toNative later splits and matches to locate
     * the native node again; tf is not read here.
     */
    private void addFld (DataDir newdir, int newfld, String data,
      TagFile tf, String source_id) {
        DataDir newsub = newdir.daddTag(newfld, (byte) 2);
        newsub.daddChar(tokennum, (byte) 2, source_id);
        newsub.daddChar(pcdatanum, (byte) 2, data);
    }

    /**
     * Appends a native field numbered newfld with one subfield sfnum holding data; for example
     * (newdir, 245, "Title", 1) yields field 245 with subfield 1 = "Title". Unlike addFld it
     * writes no token, since the native tree is the target.
     */
    private void addMARCFld (DataDir newdir, int newfld, String data,
      int sfnum) {
        DataDir newsub = newdir.daddTag(newfld, (byte) 2);
        newsub.daddChar(sfnum, (byte) 2, data);
    }

    /**
     * Walks only the top-level fields of dir and dispatches on the field number. Each matched
     * subfield yields one element, so a field with two qualifying subfields produces two elements
     * in order. Fields whose number matches no branch are skipped, and an empty dir gives an empty
     * root.
     */
    public DataDir fromNative (DataDir dir, TagFile tf, Hashtable user, MantisUtil mu) {
        setNums(tf);
        // Fresh root for the DC elements; every addition in this method goes here rather than into
        // dir.
        DataDir newdir = new DataDir(0, (byte) 1);
        boolean dateSetFrom26X = false;
        DataDir subdir = dir.child();
        byte[] b;
        for (; subdir != null; subdir=subdir.next()) {
            int fldid = subdir.fldid();
            // Every element from this field carries this id. It stands alone for fields 1 and 8,
            // and is joined as "field/subfield" for subfield-level fields, e.g. "1734/902";
            // toNative splits the token at the first slash.
            String source_id = Integer.toString(subdir.hashCode());
            // The literal 001 is octal in Java and equals 1, just as 002, 003 and 005 below equal
            // 2, 3 and 5.
            if (fldid == 001) {
                addFld(newdir, idnum, subdir.dgetChar(), tf, source_id);
            } else if (fldid == 8) {
                // Field 8 is read as a fixed-position byte array rather than as subfields. The
                // String constructor decodes with the platform default charset and throws if the
                // array is shorter than 38 bytes, the end of the slice at offset 35.
                b = subdir.data();
                String pubyr = (new String(b,7, 4));
                String language = (new String(b,35, 3));
                String coption = (new String(b,33, 1));
                String form = (new String(b,23, 1));
                // Only the three bytes at offset 35 become an element (DC:Language). Its token is
                // the field id alone because the value has no subfield node of its own.
                addFld(newdir, dclanguagenum, language, tf, source_id);
            } else if (fldid == 245) {
                DataDir ddir = subdir.child();
                for (; ddir != null; ddir=ddir.next()) {
                    int dfldid = ddir.fldid();
                    String sub_source_id = Integer.toString(ddir.hashCode());
                    // Only subfield 1 of field 245 becomes DC:Title; other subfields of the field
                    // produce nothing.
                    if (dfldid == 001) {
                        addFld(newdir, dctitlenum, ddir.dgetChar(),
                          tf, source_id+"/"+sub_source_id);
                    }
                }
            } else if (fldid == 520) {
                DataDir ddir = subdir.child();
                for (; ddir != null; ddir=ddir.next()) {
                    int dfldid = ddir.fldid();
                    String sub_source_id = Integer.toString(ddir.hashCode());
                    if (dfldid == 001) {
                        addFld(newdir, dcdescriptionnum,
                          ddir.dgetChar(), tf, source_id+"/"+sub_source_id);
                    }
                }
            } else if (fldid == 506) {
                // Fields 506 and 540 both feed DC:Rights. toNative accepts either tag when writing
                // a linked Rights element back, but sends new or moved ones to 540.
                DataDir ddir = subdir.child();
                for (; ddir != null; ddir=ddir.next()) {
                    int dfldid = ddir.fldid();
                    String sub_source_id = Integer.toString(ddir.hashCode());
                    if (dfldid == 001) {
                        addFld(newdir, dcrightsnum,
                          ddir.dgetChar(), tf, source_id+"/"+sub_source_id);
                    }
                }
            } else if (fldid == 540) {
                DataDir ddir = subdir.child();
                for (; ddir != null; ddir=ddir.next()) {
                    int dfldid = ddir.fldid();
                    String sub_source_id = Integer.toString(ddir.hashCode());
                    if (dfldid == 001) {
                        addFld(newdir, dcrightsnum,
                          ddir.dgetChar(), tf, source_id+"/"+sub_source_id);
                    }
                }
            } else if (fldid == 856) {
                DataDir ddir = subdir.child();
                for (; ddir != null; ddir=ddir.next()) {
                    int dfldid = ddir.fldid();
                    // Here the subfield id is computed only for the matching subfield 21, but the
                    // token has the same "field/subfield" form as in the other branches.
                    if (dfldid == 21) {
                        String sub_source_id = Integer.toString(ddir.hashCode());
                        addFld(newdir, dcidentifiernum,
                          ddir.dgetChar(), tf, source_id+"/"+sub_source_id);
                    }
                }
            } else if (fldid == 260 || fldid == 261 || fldid == 262) {
                DataDir ddir = subdir.child();
                for (; ddir != null; ddir=ddir.next()) {
                    int dfldid = ddir.fldid();
                    String sub_source_id = Integer.toString(ddir.hashCode());
                    // Publisher comes from 260/2, 261/1, 261/2, 261/5 and 262/2, and Date from
                    // 260/3, 261/4 and 262/3. Any other subfield of these fields produces nothing,
                    // and no subfield can match both branches.
                    if (fldid == 260 && dfldid == 002
                      || fldid == 261 && (dfldid == 001 || dfldid == 002 || dfldid == 005)
                      || fldid == 262 && dfldid == 002) {
                        addFld(newdir, dcpublishernum,
                          ddir.dgetChar(), tf, source_id+"/"+sub_source_id);
                    } else if (fldid == 260 && dfldid == 003
                      || fldid == 261 && dfldid == 004
                      || fldid == 262 && dfldid == 003) {
                        addFld(newdir, dcdatenum,
                          ddir.dgetChar(), tf, source_id+"/"+sub_source_id);
                        dateSetFrom26X = true;
                    }
                }
            } else if (fldid == 100) {
                DataDir ddir = subdir.child();
                for (; ddir != null; ddir=ddir.next()) {
                    int dfldid = ddir.fldid();
                    String sub_source_id = Integer.toString(ddir.hashCode());
                    // Subfields 1 and 17 of field 100 each become a separate Creator element.
                    if (dfldid == 001 || dfldid == 17) {
                        addFld(newdir, dccreatornum,
                          ddir.dgetChar(), tf, source_id+"/"+sub_source_id);
                    }
                }
            } else if (fldid == 650 || fldid == 651 || fldid == 654) {
                DataDir ddir = subdir.child();
                for (; ddir != null; ddir=ddir.next()) {
                    int dfldid = ddir.fldid();
                    String sub_source_id = Integer.toString(ddir.hashCode());
                    // && binds tighter than ||, so this takes subfield 1 of 650, 651 and 654, plus
                    // subfield 2 only when the field is 654.
                    if (dfldid == 001 || fldid == 654 && dfldid == 002) {
                        addFld(newdir, dcsubjectnum,
                          ddir.dgetChar(), tf, source_id+"/"+sub_source_id);
                    }
                }
            } else if (fldid == 256) {
                DataDir ddir = subdir.child();
                for (; ddir != null; ddir=ddir.next()) {
                    // Reuses fldid for the subfield number. The outer loop reloads fldid from the
                    // next top-level field before testing it, so the overwrite only matters inside
                    // this loop.
                    fldid = ddir.fldid();
                    String sub_source_id = Integer.toString(ddir.hashCode());
                    // Subfield 1 of field 256 yields Format and subfield 26 yields Type, so one
                    // 256 field can produce both.
                    if (fldid == 001) {
                        addFld(newdir, dcformatnum,
                          ddir.dgetChar(), tf, source_id+"/"+sub_source_id);
                    } else if (fldid == 26) {
                        addFld(newdir, dctypenum,
                          ddir.dgetChar(), tf, source_id+"/"+sub_source_id);
                    }
                }
            }
        }
        return(newdir);
    }

    /**
     * Applies an edited DC tree dir to native_dir in place and returns that same object. The
     * pruning pass must come before the writing pass: subfields appended by addMARCFld have
     * hashCodes that no token carries, so pruning afterwards would delete them.
     */
    public DataDir toNative (DataDir dir, DataDir native_dir,
      TagFile tf, Hashtable user, MantisUtil mu) {
        setNums(tf);
        // newdir refers to native_dir itself, so every addMARCFld below appends to the caller's
        // tree.
        DataDir newdir = native_dir;
        newdir.setFldid(9);
        DataDir subdir, ddir, source_dir;
        String data, token, source_id, sub_source_id;
        int fldid, dfldid;
        // drop native subfields that no longer have a matching DC element
        for (subdir=native_dir.child(); subdir!=null; subdir=subdir.next()) {
            fldid = subdir.fldid();
            // Built from the native node the same way fromNative built tokens, so a match needs
            // hashCode to give the same string for the node now as it did then.
            source_id = Integer.toString(subdir.hashCode());
            // Each branch checks exactly the subfields fromNative maps for that field. Subfields
            // outside these lists, and fields 1 and 8, are never pruned here.
            if (fldid == 100) {
                for (ddir=subdir.child(); ddir!=null; ddir=ddir.next()) {
                    dfldid = ddir.fldid();
                    if (dfldid == 1 || dfldid == 17) {
                        sub_source_id = Integer.toString(ddir.hashCode());
                        // A native subfield survives when some DC element's token equals this
                        // "fieldHash/subfieldHash" string.
                        source_dir = getDCDirForSourceID(dir,
                          source_id+"/"+sub_source_id);
                        // No element still holds this "field/subfield" token, so the native
                        // subfield it came from is deleted as well.
                        if (source_dir == null) {
                            System.out.println("No DC dir for source_id '"
                              +source_id+"'.");
                            System.out.println("Deleting native dir "
                              +fldid+"/"+dfldid);
                            ddir.ddelDir();
                        }
                    }
                }
            } else if (fldid == 245) {
                for (ddir=subdir.child(); ddir!=null; ddir=ddir.next()) {
                    dfldid = ddir.fldid();
                    if (dfldid == 1) {
                        sub_source_id = Integer.toString(ddir.hashCode());
                        source_dir = getDCDirForSourceID(dir,
                          source_id+"/"+sub_source_id);
                        if (source_dir == null) {
                            System.out.println("No DC dir for source_id '"
                              +source_id+"'.");
                            System.out.println("Deleting native dir "
                              +fldid+"/"+dfldid);
                            ddir.ddelDir();
                        }
                    }
                }
            } else if (fldid == 256) {
                for (ddir=subdir.child(); ddir!=null; ddir=ddir.next()) {
                    dfldid = ddir.fldid();
                    // Both 1 (Format) and 26 (Type) are checked, the pair fromNative reads from
                    // field 256.
                    if (dfldid == 1 || dfldid == 26) {
                        sub_source_id = Integer.toString(ddir.hashCode());
                        source_dir = getDCDirForSourceID(dir,
                          source_id+"/"+sub_source_id);
                        if (source_dir == null) {
                            System.out.println("No DC dir for source_id '"
                              +source_id+"'.");
                            System.out.println("Deleting native dir "
                              +fldid+"/"+dfldid);
                            ddir.ddelDir();
                        }
                    }
                }
            } else if (fldid == 260) {
                for (ddir=subdir.child(); ddir!=null; ddir=ddir.next()) {
                    dfldid = ddir.fldid();
                    // Field 260 checks 2 and 3, its publisher and date subfields in fromNative.
                    if (dfldid == 2 || dfldid == 3) {
                        sub_source_id = Integer.toString(ddir.hashCode());
                        source_dir = getDCDirForSourceID(dir,
                          source_id+"/"+sub_source_id);
                        if (source_dir == null) {
                            System.out.println("No DC dir for source_id '"
                              +source_id+"'.");
                            System.out.println("Deleting native dir "
                              +fldid+"/"+dfldid);
                            ddir.ddelDir();
                        }
                    }
                }
            } else if (fldid == 261) {
                for (ddir=subdir.child(); ddir!=null; ddir=ddir.next()) {
                    dfldid = ddir.fldid();
                    // For 261 the checked set 1, 2, 4, 5 is the union of its publisher and date
                    // subfields.
                    if (dfldid == 1 || dfldid == 2
                      || dfldid == 4 || dfldid == 5) {
                        sub_source_id = Integer.toString(ddir.hashCode());
                        source_dir = getDCDirForSourceID(dir,
                          source_id+"/"+sub_source_id);
                        if (source_dir == null) {
                            System.out.println("No DC dir for source_id '"
                              +source_id+"'.");
                            System.out.println("Deleting native dir "
                              +fldid+"/"+dfldid);
                            ddir.ddelDir();
                        }
                    }
                }
            } else if (fldid == 262) {
                for (ddir=subdir.child(); ddir!=null; ddir=ddir.next()) {
                    dfldid = ddir.fldid();
                    if (dfldid == 2 || dfldid == 3) {
                        sub_source_id = Integer.toString(ddir.hashCode());
                        source_dir = getDCDirForSourceID(dir,
                          source_id+"/"+sub_source_id);
                        if (source_dir == null) {
                            System.out.println("No DC dir for source_id '"
                              +source_id+"'.");
                            System.out.println("Deleting native dir "
                              +fldid+"/"+dfldid);
                            ddir.ddelDir();
                        }
                    }
                }
            } else if (fldid == 506) {
                for (ddir=subdir.child(); ddir!=null; ddir=ddir.next()) {
                    dfldid = ddir.fldid();
                    if (dfldid == 1) {
                        sub_source_id = Integer.toString(ddir.hashCode());
                        source_dir = getDCDirForSourceID(dir,
                          source_id+"/"+sub_source_id);
                        if (source_dir == null) {
                            System.out.println("No DC dir for source_id '"
                              +source_id+"'.");
                            System.out.println("Deleting native dir "
                              +fldid+"/"+dfldid);
                            ddir.ddelDir();
                        }
                    }
                }
            } else if (fldid == 520) {
                for (ddir=subdir.child(); ddir!=null; ddir=ddir.next()) {
                    dfldid = ddir.fldid();
                    if (dfldid == 1) {
                        sub_source_id = Integer.toString(ddir.hashCode());
                        source_dir = getDCDirForSourceID(dir,
                          source_id+"/"+sub_source_id);
                        if (source_dir == null) {
                            System.out.println("No DC dir for source_id '"
                              +source_id+"'.");
                            System.out.println("Deleting native dir "
                              +fldid+"/"+dfldid);
                            ddir.ddelDir();
                        }
                    }
                }
            } else if (fldid == 540) {
                for (ddir=subdir.child(); ddir!=null; ddir=ddir.next()) {
                    dfldid = ddir.fldid();
                    if (dfldid == 1) {
                        sub_source_id = Integer.toString(ddir.hashCode());
                        source_dir = getDCDirForSourceID(dir,
                          source_id+"/"+sub_source_id);
                        if (source_dir == null) {
                            System.out.println("No DC dir for source_id '"
                              +source_id+"'.");
                            System.out.println("Deleting native dir "
                              +fldid+"/"+dfldid);
                            ddir.ddelDir();
                        }
                    }
                }
            } else if (fldid == 650) {
                for (ddir=subdir.child(); ddir!=null; ddir=ddir.next()) {
                    dfldid = ddir.fldid();
                    if (dfldid == 1) {
                        sub_source_id = Integer.toString(ddir.hashCode());
                        source_dir = getDCDirForSourceID(dir,
                          source_id+"/"+sub_source_id);
                        if (source_dir == null) {
                            System.out.println("No DC dir for source_id '"
                              +source_id+"'.");
                            System.out.println("Deleting native dir "
                              +fldid+"/"+dfldid);
                            ddir.ddelDir();
                        }
                    }
                }
            } else if (fldid == 651) {
                for (ddir=subdir.child(); ddir!=null; ddir=ddir.next()) {
                    dfldid = ddir.fldid();
                    if (dfldid == 1) {
                        sub_source_id = Integer.toString(ddir.hashCode());
                        source_dir = getDCDirForSourceID(dir,
                          source_id+"/"+sub_source_id);
                        if (source_dir == null) {
                            System.out.println("No DC dir for source_id '"
                              +source_id+"'.");
                            System.out.println("Deleting native dir "
                              +fldid+"/"+dfldid);
                            ddir.ddelDir();
                        }
                    }
                }
            } else if (fldid == 654) {
                for (ddir=subdir.child(); ddir!=null; ddir=ddir.next()) {
                    dfldid = ddir.fldid();
                    // For 654 subfield 2 is checked too, since fromNative reads it as a subject
                    // only for this field.
                    if (dfldid == 1 || dfldid == 2) {
                        sub_source_id = Integer.toString(ddir.hashCode());
                        source_dir = getDCDirForSourceID(dir,
                          source_id+"/"+sub_source_id);
                        if (source_dir == null) {
                            System.out.println("No DC dir for source_id '"
                              +source_id+"'.");
                            System.out.println("Deleting native dir "
                              +fldid+"/"+dfldid);
                            ddir.ddelDir();
                        }
                    }
                }
            } else if (fldid == 856) {
                for (ddir=subdir.child(); ddir!=null; ddir=ddir.next()) {
                    dfldid = ddir.fldid();
                    // Field 856 is checked only on subfield 21, the one fromNative turns into
                    // DC:Identifier.
                    if (dfldid == 21) {
                        sub_source_id = Integer.toString(ddir.hashCode());
                        source_dir = getDCDirForSourceID(dir,
                          source_id+"/"+sub_source_id);
                        if (source_dir == null) {
                            System.out.println("No DC dir for source_id '"
                              +source_id+"'.");
                            System.out.println("Deleting native dir "
                              +fldid+"/"+dfldid);
                            ddir.ddelDir();
                        }
                    }
                }
            }
        }
        // apply each DC element to the native record; tokens are "field/subfield" hash ids
        for (subdir=dir.child(); subdir!=null; subdir=subdir.next()) {
            fldid = subdir.fldid();
            // token is null for an element with no token child; such an element falls through to
            // the unlinked branch below.
            token = getData(subdir, tokennum);
            source_id = null;
            sub_source_id = null;
            if (token != null) {
                // Splits at the first slash. "123/456" gives source_id "123" and sub_source_id
                // "456". "123" gives p = -1, so source_id "123" and no subfield. "/5" gives p = 0,
                // which is not above 0, so the whole "/5" is taken as the field id.
                int p = token.indexOf('/');
                if (p > 0) {
                    source_id = token.substring(0, p);
                    sub_source_id = token.substring(p+1);
                } else source_id = token;
            }
            if (source_id != null) {
                // Only top-level native fields are searched. If no field's hashCode string equals
                // the id, the element is handled as new.
                source_dir = getNativeDirForSourceID(native_dir, source_id);
                if (source_dir == null) {
                    System.out.println("Can't find a dir for source_id '"
                      +source_id+"'");
                    source_id = null;
                }
            } else source_dir = null;

            // Null when the element has no PCDATA child; in the linked branch updateDir treats
            // that as a request to remove the native subfield.
            data = getData(subdir, pcdatanum);
            // Unlinked elements become new native fields with fixed targets: Title 245/1,
            // Description 520/1, Rights 540/1, Identifier 856/21, Publisher 260/2, Date 260/3,
            // Creator 100/1, Subject 650/1, Type 256/26, Format 256/1. ID and Language elements
            // match no branch and add nothing.
            if (source_dir == null) {
                sub_source_id = Integer.toString(subdir.hashCode());
                if (fldid == dctitlenum) {
                    addMARCFld(newdir, 245, data, 001);
                } else if (fldid == dcdescriptionnum) {
                    addMARCFld(newdir, 520, data, 001);
                } else if (fldid == dcrightsnum) {
                    addMARCFld(newdir, 540, data, 001);
                } else if (fldid == dcidentifiernum) {
                    addMARCFld(newdir, 856, data, 21);
                } else if (fldid == dcpublishernum) {
                    addMARCFld(newdir, 260, data, 002);
                } else if (fldid == dcdatenum) {
                    addMARCFld(newdir, 260, data, 003);
                } else if (fldid == dccreatornum) {
                    addMARCFld(newdir, 100, data, 001);
                } else if (fldid == dcsubjectnum) {
                    addMARCFld(newdir, 650, data, 001);
                } else if (fldid == dctypenum) {
                    addMARCFld(newdir, 256, data, 26);
                } else if (fldid == dcformatnum) {
                    addMARCFld(newdir, 256, data, 001);
                }
            } else {
                // Each linked element looks up its subfield under the linked field by
                // sub_source_id. If the linked field's number is one this element type accepts,
                // the text is replaced in place. Otherwise the old subfield is deleted and a new
                // field is appended at the element's default tag from the unlinked table.
                int sfldid = source_dir.fldid();
                if (fldid == dctitlenum) {
                    ddir = getNativeDirForSourceID(source_dir,
                      sub_source_id);
                    // For example, a Title element whose token points into field 520 has its 520
                    // subfield removed, and a new 245/1 field takes its text.
                    if (sfldid != 245) {
                        ddir.ddelDir();
                        addMARCFld(newdir, 245, data, 001);
                    } else updateDir(ddir, data, sfldid);
                } else if (fldid == dcsubjectnum) {
                    ddir = getNativeDirForSourceID(source_dir,
                      sub_source_id);
                    if (sfldid != 650 && sfldid != 651 && sfldid != 654) {
                        ddir.ddelDir();
                        addMARCFld(newdir, 650, data, 001);
                    } else updateDir(ddir, data, sfldid);
                } else if (fldid == dcdescriptionnum) {
                    ddir = getNativeDirForSourceID(source_dir,
                      sub_source_id);
                    if (sfldid != 520) {
                        ddir.ddelDir();
                        addMARCFld(newdir, 520, data, 001);
                    } else updateDir(ddir, data, sfldid);
                } else if (fldid == dcrightsnum) {
                    ddir = getNativeDirForSourceID(source_dir,
                      sub_source_id);
                    // Rights accepts both 540 and 506, the two fields fromNative reads, while a
                    // move always targets 540.
                    if (sfldid != 540 && sfldid != 506) {
                        ddir.ddelDir();
                        addMARCFld(newdir, 540, data, 001);
                    } else updateDir(ddir, data, sfldid);
                } else if (fldid == dcidentifiernum) {
                    ddir = getNativeDirForSourceID(source_dir,
                      sub_source_id);
                    if (sfldid != 856) {
                        ddir.ddelDir();
                        addMARCFld(newdir, 856, data, 21);
                    } else updateDir(ddir, data, sfldid);
                } else if (fldid == dcpublishernum) {
                    ddir = getNativeDirForSourceID(source_dir,
                      sub_source_id);
                    if (sfldid != 260 && sfldid != 261 && sfldid != 262) {
                        ddir.ddelDir();
                        addMARCFld(newdir, 260, data, 002);
                    } else updateDir(ddir, data, sfldid);
                } else if (fldid == dccreatornum) {
                    ddir = getNativeDirForSourceID(source_dir,
                      sub_source_id);
                    if (sfldid != 100) {
                        ddir.ddelDir();
                        addMARCFld(newdir, 100, data, 001);
                    } else updateDir(ddir, data, sfldid);
                } else if (fldid == dctypenum) {
                    // Type and Format both accept field 256 and differ only in the subfield a
                    // moved element gets: 26 for Type, 1 for Format. A linked one is rewritten in
                    // whichever subfield its token names.
                    ddir = getNativeDirForSourceID(source_dir,
                      sub_source_id);
                    if (sfldid != 256) {
                        ddir.ddelDir();
                        addMARCFld(newdir, 256, data, 26);
                    } else updateDir(ddir, data, sfldid);
                } else if (fldid == dcformatnum) {
                    ddir = getNativeDirForSourceID(source_dir,
                      sub_source_id);
                    if (sfldid != 256) {
                        ddir.ddelDir();
                        addMARCFld(newdir, 256, data, 001);
                    } else updateDir(ddir, data, sfldid);
                } else if (fldid == dcdatenum) {
                    ddir = getNativeDirForSourceID(source_dir,
                      sub_source_id);
                    // 260, 261 and 262 are accepted for Date here. A date that came from any
                    // other tag is deleted there and re-added as 260/3.
                    if (sfldid != 260 && sfldid != 261 && sfldid != 262) {
                        ddir.ddelDir();
                        addMARCFld(newdir, 260, data, 003);
                    } else updateDir(ddir, data, sfldid);
                }
            }
        }
        return(newdir);
    }

    /**
     * Writes an element's text back into the native subfield ddir. A null ddir, as when the token
     * had no subfield part, only logs. Null data removes the subfield; otherwise the text is
     * replaced and the old and new values are logged. sfldid appears only in these messages.
     */
    private void updateDir (DataDir ddir, String data, int sfldid) {
        if (ddir == null) {
            System.out.println("Can't find node for "+sfldid);
            return;
        }
        if (data != null) {
            System.out.println("Update "+sfldid+" to '"+data+"' from '"
              +ddir.dgetChar()+"'");
            ddir.drepChar(data);
        } else ddir.delete();
    }

    /**
     * Returns the text of the first direct child numbered f, or null if there is none. Only one
     * level is searched, so a deeper node with that number is not found.
     */
    private String getData (DataDir dir, int f) {
        for (DataDir sub=dir.child(); sub!=null; sub=sub.next()) {
            if (sub.fldid() == f) {
                return(sub.dgetChar());
            }
        }
        return(null);
    }

    /**
     * Same search as getData, but returns the node itself rather than its text.
     */
    private DataDir getDir (DataDir dir, int f) {
        for (DataDir sub=dir.child(); sub!=null; sub=sub.next()) {
            if (sub.fldid() == f) {
                return(sub);
            }
        }
        return(null);
    }

    /**
     * Returns the first direct child of dir whose hashCode string equals source_id, the same
     * string form fromNative wrote into tokens. A null id returns null at once, so tokens with no
     * subfield part end the subfield lookup here.
     */
    private DataDir getNativeDirForSourceID (DataDir dir, String source_id) {
        if (source_id == null) return null;
        DataDir sub;
        for (sub=dir.child(); sub!=null; sub=sub.next()) {
            String curr_source_id = Integer.toString(sub.hashCode());
            if (curr_source_id.equals(source_id)) return sub;
        }
        return null;
    }

    /**
     * Finds the first DC element whose token equals source_id. Elements without a token never
     * match. Because the test is an exact match, "12/3" does not match a token "12/34".
     */
    private DataDir getDCDirForSourceID (DataDir dcdir, String source_id) {
            if (source_id == null) return null;
            DataDir sub;
            for (sub=dcdir.child(); sub!=null; sub=sub.next()) {
                String token = getData(sub, tokennum);
                if (token != null && token.equals(source_id)) return sub;
            }
            return null;
    }

    /**
     * Filled by setNums from the TagFile; like any int field, this and the fields below are zero
     * until setNums first runs.
     */
    private int idnum;
    /**
     * Number of an element's token child, which holds the "field" or "field/subfield" source id.
     */
    private int tokennum;
    /**
     * Number of the child that holds an element's text.
     */
    private int pcdatanum;
    /**
     * These DC numbers name the element tags; toNative tells element types apart by comparing an
     * element's number against each in turn.
     */
    private int dctitlenum;
    private int dcdatenum;
    private int dccreatornum;
    private int dcpublishernum;
    private int dcidentifiernum;
    private int dcrightsnum;
    private int dcsubjectnum;
    private int dclanguagenum;
    private int dctypenum;
    private int dcformatnum;
    private int dcdescriptionnum;
}
