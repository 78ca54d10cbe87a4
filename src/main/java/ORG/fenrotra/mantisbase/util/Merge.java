/*
 * Command-line tool that fills an XML template with the data of each BER record and writes all
 * results to one XML output file. It loads the tag file into an XMLTranslater, reads one template
 * record, converts it to a document, gives it IDs and turns it into a directory. For each BER
 * record it then builds a fresh DublinCore document and has the translater merge the template root
 * and the record into it. It prints its arguments first and the record count at the end.
 */
package ORG.fenrotra.mantisbase.util;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.ecat.util.Util;
import ORG.fenrotra.xml.om.Document;
import ORG.fenrotra.xml.om.Element;
import ORG.fenrotra.xml.util.XMLOutputStream;

import java.io.IOException;

public class Merge extends Driver
{
    XMLTranslater trans = null;
    
    public static void main(String[] args) throws IOException
    {
        new Merge(args);
    }
    
    public Merge(String[] args)
    {
        // Four arguments are required. A fifth is read as the MARC flag only when exactly five are
        // given, and only "true", in any case, enables MARC mode.
        if (args.length < 4)
        {
            System.err.println("Usage Merge DataFile TemplateFile OutFile TagFile\n");
            System.err.println();
            System.exit(-1);
        }
        String source = args[0];
        String template = args[1];
        String outfile = args[2];
        String tagfile = args[3];
        String marcflag = "false";
        if (args.length == 5)
            marcflag = args[4];
        System.out.println();
        System.out.println("Data File:       " + source);
        System.out.println("Template File:   " + template);
        System.out.println("Out File:        " + outfile);
        System.out.println("Tag File:        " + tagfile);
        System.out.println("MARC Flag:       " + marcflag);
        System.out.println();

        trans = new XMLTranslater(tagfile);
        if (marcflag.equalsIgnoreCase("true"))
        {
            trans.setMARC(true);
        }

        // Only the first record of the template file is read, so a template holds a single record.
        openXMLInFile(template);
        String data = getXMLRecord();
        Document templatedoc = trans.toDoc(data);
        XMLTranslater.doIDs(templatedoc);
        trans.toDir(templatedoc);

        openBERInFile(source);

        int count = 0;
        DataDir dir;
        while ((dir = getBERRecord()) != null)
        {
            Util.logMsg("Before merge");
            // Each record gets a new document, so merge output never carries over from one record
            // to the next.
            Document doc = new Document();
            Element  root = doc.createElement(0, "DublinCore");
            doc.setEncoding("ASCII");
            doc.setOutputStyle(XMLOutputStream.PRETTY);
            doc.addChild(root, null);
            trans.merge(templatedoc.getRoot(), dir, doc.getRoot(), doc);
            Util.logMsg("After merge");
            // The output file is opened on the first record because openXMLOutFile takes a
            // document to start it.
            if (xmlout == null)
                openXMLOutFile(outfile, doc);
            Util.logMsg("Before writeXML");
            writeXML(doc);
            Util.logMsg("After writeXML");
            count++;
        }
        try
        {
            xmlout.flush();
            xmlout.close();
        }
        catch (Exception ex)
        {
            System.out.println("Exception: " + ex);
        }
        System.out.println("Records:    " + count);
        System.out.println();
    }
}
