/*
 * Starts a yaz-ztest server as a child process for tests and writes the ini files that point a
 * database named ztest at it. The constructor picks a port, starts the server logging into dir,
 * and waits until the port accepts connections. Only then does it write databases.ini and
 * ztest.ini, which carry that port. stop ends the process.
 */
package ORG.fenrotra.db;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Runs yaz-ztest (Debian package yaz) on a free port of 127.0.0.1 in a folder of its own and
 * writes the database ini "ztest" (the server's "Default" database) and a databases.ini naming it.
 */
class Ztest {
  Process process;
  int port;
  Path dir;
  Path dbsIni;

  Ztest(Path dir) throws Exception {
    this.dir = dir;
    // Binding port 0 lets the system choose a free port. The socket is closed at once so that
    // yaz-ztest can bind the same number.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    process = new ProcessBuilder("yaz-ztest", "-l", dir.resolve("ztest.log").toString(),
        "tcp:127.0.0.1:" + port).redirectErrorStream(true)
        .redirectOutput(dir.resolve("ztest.out").toFile()).start();
    // Tries up to 102 times, 100 ms apart (about ten seconds). If the server never listens, the
    // last connection failure is rethrown.
    for (int i = 0; ; i++) {
      try (Socket s = new Socket("127.0.0.1", port)) {
        break;
      } catch (IOException e) {
        if (i > 100) {
          throw e;
        }
        Thread.sleep(100);
      }
    }
    dbsIni = dir.resolve("databases.ini");
    Files.writeString(dbsIni, "[ZBaseDBs]\ndb1 = " + dir.resolve("ztest.ini") + "\n");
    Files.writeString(dir.resolve("ztest.ini"), String.join("\n",
        "[database]", "dbName = ztest", "ZBaseDbType = ORG.fenrotra.db.DbRemoteZ",
        "RemoteZDbName = Default", "RemoteZRecordSyntax = USMARC", "ServerName = zserver",
        "[zserver]", "hostname = 127.0.0.1", "port = " + port, "ReadTimeout = 20",
        "[attributes]", "1.2.840.10003.3.1 = BIB1attributes",
        "[BIB1attributes]", "map0 = Any", "map1 = Title", "defaultSearch = Any",
        "[Any]", "abbrev = any:", "use = 1016", "structure = 2",
        "[Title]", "abbrev = ti:", "use = 4", "structure = 2", ""));
  }

  /**
   * Waiting after destroy makes sure the process has exited before the caller goes on.
   */
  void stop() throws InterruptedException {
    process.destroy();
    process.waitFor();
  }
}
