package ORG.fenrotra.HoldingServer;

import ORG.fenrotra.Newton.db.light.holdings.IHB;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.util.IniFile;

import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * The Holding Information Server: tells which institutions hold a record, asked by record number
 * or ISSN (HoldingInfoServer describes the protocol).
 * <pre>
 *   java ORG.fenrotra.HoldingServer.HoldingServer HoldingServer.ini
 * </pre>
 * It loads the institution tables ([InstData], see InstData) and the holdings records ([IHB]),
 * opens the statistics log when [Stats] statsClass names one, and listens on [HoldingServer]
 * port (0: any free port). Each connection gets a TransactionMaster, which reads requests until
 * the client closes it. A failure before the accept loop ends the process with status 12.
 */
public class HoldingServer {

    public static void main(String[] args) {
        try {
            IniFile ini = new IniFile(args[0]);
            ServerSocket sSock = new ServerSocket(ini.getIntValue("HoldingServer", "port", 0));
            int port = sSock.getLocalPort();

            if (!InstData.initInstData(ini, InstData.INSTDATA_SECTION))
                throw new Exception("Cannot load the institution data ([InstData])");
            IHB.initIHB(ini, "IHB");
            TransactionHandler.initStats(ini, InetAddress.getLocalHost().getHostName(), port);
            // The server runs until it is killed; the stats log is closed on the way out.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    TransactionHandler.statsClose();
                }
            });

            Log.out.println("HoldingServer is ready on port " + port);
            HoldingServer server = new HoldingServer();
            while (true) {
                try {
                    new TransactionMaster(sSock.accept(), server);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.out.println("HoldingServer was not started.");
            System.exit(12);
        }
    }
}
