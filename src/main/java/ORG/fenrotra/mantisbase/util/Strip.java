/*
 * Command-line tool that cuts each BER record down to the parts matched by an XML template and
 * writes the results as BER or XML, chosen by the output file's extension. The template is read,
 * converted to a document, given IDs and turned into a DataDir, which XMLTranslater.strip uses as
 * the pattern for every input record. Records are counted whether or not anything is written, so
 * an extension other than .ber or .xml writes nothing but still reports a count.
 */
package ORG.fenrotra.mantisbase.util;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.xml.om.Document;

import java.io.IOException;

public class Strip extends Driver
{
    XMLTranslater trans = null;
    
    public static void main(String[] args) throws IOException
    {
        new Strip(args);
    }
    
    public Strip(String[] args)
    {
        // Four arguments are required. A fifth is read as the MARC flag only when exactly five are
        // given, and only "true", in any case, enables MARC mode.
        if (args.length < 4)
        {
            System.err.println("Usage Strip DataFile.ber TemplateFile.xml OutFile.{ber,xml} TagFile\n");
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

        openXMLInFile(template);
        String data = getXMLRecord();
        Document templatedoc = trans.toDoc(data);
        XMLTranslater.doIDs(templatedoc);
        DataDir templatedir = trans.toDir(templatedoc);

        openBERInFile(source);

        // BER output is opened before the loop, while XML output waits for the first record
        // because openXMLOutFile takes a document.
        if (outfile.endsWith(".ber"))
        {
            openBEROutFile(outfile);
        }

        int count = 0;
        DataDir dir;
        while ((dir = getBERRecord()) != null)
        {
            // Each record gets a fresh target directory, which strip fills from dir using the
            // template directory.
            DataDir newdir = new DataDir(0, (byte) 1);
            trans.strip(templatedir, dir, newdir, "");
            if (outfile.endsWith(".ber"))
            {
                writeBERFile(newdir);
            }
            if (outfile.endsWith(".xml"))
            {
                Document doc = trans.toDoc(newdir);
                if (xmlout == null)
                    openXMLOutFile(outfile, doc);
                writeXML(doc);
            }
            count++;
        }
        // Only the XML stream is flushed and closed here.
        if (outfile.endsWith(".xml"))
        {
            try
            {
                xmlout.flush();
                xmlout.close();
            }
            catch (Exception ex)
            {
                System.out.println("Exception: " + ex);
            }
        }
        System.out.println("Records:    " + count);
        System.out.println();
    }
}
