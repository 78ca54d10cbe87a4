/*
 * Builds a per-form constant data directory from a template and caches it in the user table under
 * "<dbname>:constant_dir:<MARCform>". doConstantData later merges such a directory into a record's
 * directory. run needs MARCform in the user table before anything is built. It reuses the cached
 * directory unless the template cache reports a new instance, in which case
 * createConstantDataFromTemplate rebuilds it.
 */
package ORG.fenrotra.mantis.hooks;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.mantis.MantisHook;
import ORG.fenrotra.mantis.MantisXML;
import ORG.fenrotra.mantis.TemplateCache;
import ORG.fenrotra.mantisbase.util.TagFile;
import ORG.fenrotra.xml.om.Element;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This hook is to populate constantData
 */
public class MARCConstantDataHook extends MantisHook {
    protected String ctemplate;

    /**
     * The hook still processes its children but is never displayed.
     */
    public MARCConstantDataHook() {
        this.processChildren = true;
        this.noDisplay = true;
        this.ctemplate = null;
    }

    public boolean run(String action, Element el, MantisXML xmltree) {
        TemplateCache tc = null;
        String key = null;

        DataDir constants = null;
        String form = null;

        form = (String) xmltree.user.get("MARCform");
        if(form == null) {
            Log.out.println(64,
                    "MARCConstantDataHook: no MARCform is found in user, can't create constantData at this point, try again later!");
            return isError();
        }

        // a '*' in the template name is replaced with MARCform
        this.ctemplate = (String) xmltree.mu.data.get("constantxml");
        // Anything after the '*' is dropped and ".xml" appended, so "const_*" with form "books"
        // gives "const_books.xml".
        if(ctemplate != null && ctemplate.indexOf("*") != -1)
            this.ctemplate = this.ctemplate.substring(0, this.ctemplate.indexOf("*"))
                    + form + ".xml";

        key = xmltree.mu.dbname + ":constant_dir:" + form;
        Log.out.println(64, "MARCConstantDataHook: run(), looking for consantdata_dir key ="
                + key);

        // With no template configured, an empty directory is cached under the key instead.
        if(constants == null && ctemplate == null) {
            DataDir dir = new DataDir(0, 1);
            xmltree.user.put(key, dir);
            Log.out.println(64, "no constant xml is found!, put a empty dir as constant data");
            return isError();

        }

        if(ctemplate != null) {
            tc = TemplateCache.get(this.ctemplate, false, false);
        }

        // check whether constantdata exists
        constants = (DataDir) xmltree.user.get(key);

        // tc is set here because a null template already returned above.
        if(constants != null && !tc.newInstance) {
            Log.out.println(64, "found constant_dir in user = "
                    + constants.toString());
        } else {
            Log.out.println(64, "can't find constantData, creating one! ");
            createConstantDataFromTemplate(action, xmltree);

        }

        return isError();
    }

    /**
     * Each top-level template element becomes a node numbered by the TagFile lookup of its tag
     * name. It holds its value at subfield 999 and, when it has a MARC:Tag000 child, that child's
     * value at subfield 0. The result replaces the cached directory under the user key, and the
     * method always returns false.
     */
    public boolean createConstantDataFromTemplate(String action, MantisXML xmltree) {
        TemplateCache.get(this.ctemplate, false, false);
        TemplateCache tco = TemplateCache.get(this.ctemplate);

        String key = xmltree.mu.dbname + ":constant_dir:"
                + (xmltree.user.get("MARCform"));

        int colon = -1;
        int dataTag;

        String tagName = null;
        String mainElement = null;
        Element el_tmp, ind_tmp;

        Element c_root = tco.templatedoc.getRoot();
        xmltree.getDoc().getRoot();
        Element root = c_root;
        DataDir constant_dir = null;
        String e_val, ind_val;

        DataDir dataNode;
        TagFile tf = xmltree.mu.trans.tf;
        String subFieldDelimiter = "$";

        Log.out.println(64, "MARCConstantDataHook: createConstantFromTemplate",
                "ctemplate =" + this.ctemplate);

        constant_dir = new DataDir(0, 1);
        for(Enumeration e = root.getElements(); e.hasMoreElements();) {
            el_tmp = (Element) e.nextElement();
            tagName = el_tmp.getTagName().toString();

            dataTag = tf.getTagNum(tagName);

            e_val = MantisXML.getValue(el_tmp);
            dataNode = constant_dir.add(dataTag, 2);
            dataNode.add(999, 2, e_val);

            ind_tmp = MantisXML.findChild(el_tmp, "MARC:Tag000");
            if(ind_tmp != null) {
                ind_val = MantisXML.getValue(ind_tmp);
                dataNode.add(0, 2, ind_val);
            }

        }

        xmltree.user.put(key, constant_dir);

        Log.out.println(64, "MARCConstantDataHook: createConstantFromTemplate",
                ", constantData created, put it into user:" + key + " =\n"
                        + constant_dir.toString());

        return false;

    }

    public boolean doConstantData(DataDir constantDataDir,
                                  DataDir currentDataDir, String templateName, Hashtable user) {

        String chkval = null;
        DataDir chks = null;

        // Fields 2 to 6 and 9 are checked. A constant's value comes from its first child when it
        // has one, else from the node itself, and is then trimmed.
        for(int i = 0; i < 10; i++) {
            if(i == 0 || i == 1 || i == 7 || i == 8) {
                continue;
            }

            chkval = null;
            chks = constantDataDir == null ? null : constantDataDir.find(i);
            if(chks != null) {
                if(chks.child() != null)
                    chkval = chks.child().getUTFString();
                else chkval = chks.getUTFString();
            }
            if(chkval != null) {
                chkval = chkval.trim();
            } else chkval = "";

            // A non-blank constant value deletes the record's own field, so the constant added
            // below replaces it instead of sitting beside it.
            if(!chkval.equals("")) {
                chks = currentDataDir.find(i);
            }

            if(chks != null) chks.delete();
        }

        // The user's applyConstantDataRule is honoured only for a null, "default" or "marc"
        // template name; otherwise the whole record is applied.
        String applyConstantDataRule = "wholeRecord";
        if(templateName == null || templateName.equals("default")
                || templateName.equalsIgnoreCase("marc")) {
            String tmp = (String) user.get("applyConstantDataRule");
            if(tmp != null) applyConstantDataRule = tmp;
        }

        if(constantDataDir == null || constantDataDir.child() == null) return false;

        int offset = 0;
        // Fields 0 and 8 count as fixed and the rest as variable. Kept constants are cloned and
        // inserted at offsets 0, 1, 2 ahead of the record's fields, in their own order.
        for(DataDir tempDir = constantDataDir.child(); tempDir != null; tempDir = tempDir.next()) {
            if(tempDir.fldid() == 0 || tempDir.fldid() == 8) {
                if(applyConstantDataRule.equals("variableFieldsOnly")) continue;
            } else // variable fields
            {
                if(applyConstantDataRule.equals("fixedFieldsOnly")) continue;
            }
            currentDataDir.add((DataDir) tempDir.clone(false), offset++);
        }

        // The record's children are rebuilt from a full copy: each is deleted, saving its
        // successor first, and clones are appended back in order.
        DataDir newDir = (DataDir) currentDataDir.clone();
        DataDir tempDir2;
        for(DataDir tempDir = currentDataDir.child(); tempDir != null;
            tempDir = tempDir2) {
            tempDir2 = tempDir.next();
            tempDir.delete();
        }

        for(DataDir tempDir = newDir.child(); tempDir != null;
            tempDir = tempDir.next()) {
            currentDataDir.add((DataDir) tempDir.clone(false));
        }
        return false;
    }
}
