package ORG.fenrotra.db;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Runs yaz-ztest (Debian package yaz) on a free port of 127.0.0.1 in a folder of its own, with
 * the scan word list it reads, and writes the database inis the tests open: "ztest" and "zt2"
 * (both the server's "Default" database) and "both", a DbMerge over the two.
 */
class Ztest {
  Process process;
  int port;
  Path dir;
  Path dbsIni;

  Ztest(Path dir) throws Exception {
    this.dir = dir;
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    Files.writeString(dir.resolve("dummy-words"), "ALPHA:3\nBETA:7\nCAT:12\nDOG:5\n");
    process = new ProcessBuilder("yaz-ztest", "-l", dir.resolve("ztest.log").toString(), "-w",
        dir.toString(), "tcp:127.0.0.1:" + port).redirectErrorStream(true)
        .redirectOutput(dir.resolve("ztest.out").toFile()).start();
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
    remote("ztest");
    remote("zt2");
    Files.writeString(dir.resolve("both.ini"), String.join("\n", "[database]", "dbName = both",
        "ZBaseDbType = ORG.fenrotra.db.DbMerge",
        "parts = " + dir.resolve("ztest.ini") + " " + dir.resolve("zt2.ini"), ""));
    dbsIni = dir.resolve("databases.ini");
    Files.writeString(dbsIni, String.join("\n", "[ZBaseDBs]", "db1 = " + dir.resolve("ztest.ini"),
        "db2 = " + dir.resolve("both.ini"), ""));
  }

  private void remote(String name) throws IOException {
    Files.writeString(dir.resolve(name + ".ini"), String.join("\n",
        "[database]", "dbName = " + name, "ZBaseDbType = ORG.fenrotra.db.DbRemoteZ",
        "RemoteZDbName = Default", "RemoteZRecordSyntax = USMARC", "ServerName = zserver",
        "[zserver]", "hostname = 127.0.0.1", "port = " + port, "ReadTimeout = 20",
        "[attributes]", "1.2.840.10003.3.1 = BIB1attributes",
        "[BIB1attributes]", "map0 = Any", "map1 = Title", "defaultSearch = Any",
        "[Any]", "abbrev = any:", "use = 1016", "structure = 2",
        "[Title]", "abbrev = ti:", "use = 4", "structure = 2",
        "[sort]", "localsort = true", "key1 = titleKey",
        "[titleKey]", "name = Title", "use = 4", "parm1 = 245/1", "keyLength = 40", ""));
  }

  void stop() throws InterruptedException {
    process.destroy();
    process.waitFor();
  }
}
