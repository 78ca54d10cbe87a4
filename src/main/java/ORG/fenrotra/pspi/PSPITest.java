/*
 * Runs a logon, a find and a logoff from the command line over one connection. With exactly two
 * arguments, they are joined with a space to form the query; otherwise a fixed query is used. If
 * the find kept a record, the record is printed and BER-encoded to the file "foo" in the working
 * directory.
 */
package ORG.fenrotra.pspi;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;

public class PSPITest {

    public static void main(String[] args) {
        new PSPITest(args);
    }

    public PSPITest(String[] args) {
        String host = "pspi-host.example";
        int port = 5170;
        int autho = 100100476;
        String passwd = "PASSWORD";
        PSPILogon logon;
	PSPIFind find;
	PSPILogoff logoff;

        PSPIConnection conn = new PSPIConnection(host, port);
        logon = new PSPILogon(conn, autho, passwd);
        logon.execute();
	find = new PSPIFind(conn);
	// Any other number of arguments, including three or more, falls back to the fixed query.
	if (args.length == 2) {
	    find.setQuery(args[0] + " " + args[1]);
	} else {
	    find.setQuery("bn 0387176942");
	}
        find.execute();
	// m is null if the find kept no record; then nothing is printed or written.
	DataDir m = find.marcRecord();
	if (m != null) {
	System.out.println(m.toString());
        try {
            BufferedOutputStream os =
                new BufferedOutputStream(
                    new FileOutputStream("foo"));
            BerString bs = new BerString(m);
            bs.writeBerString(os);
            os.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
	}
	// The logoff and the close run whether or not the find produced a record.
	logoff = new PSPILogoff(conn);
        logoff.execute();
	conn.close();
    }
}
