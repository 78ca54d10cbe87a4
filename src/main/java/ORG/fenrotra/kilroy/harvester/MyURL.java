package ORG.fenrotra.kilroy.harvester;

import ORG.fenrotra.ecat.util.Util;
import ORG.fenrotra.kilroy.util.KilroyURL;
import ORG.fenrotra.kilroy.util.RedirectEntry;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Vector;

public class MyURL {
  private String host = null;

  private int port = -1;

  private String script = null;

  private int socketReadTimeout = 10;

  public URL url = null;

  public URL curr = null;

  public String redirect = null;

  public String sdata = null;

  public String rdata = null;

  public String rheader = null;

  public String method = "GET";

  public Hashtable headers = new Hashtable(10);

  public Vector redirects = new Vector(5);

  public String statusCode = null;

  public String statusMsg = null;

  public int error = 0;

  public String id = null;

  public int count = 0;

  public String lastModified = null;

  public boolean debug = true;

  private static final int traceLevel = 0;

  public long HTTPReadBodyBytes = 0;

  public long HTTPReadHeaderBytes = 0;

  public long HTTPReadBytes = 0;

  public long HTTPWriteBytes = 0;

  public long HTTPElapsedTime = 0;

  public MyURL(URL u) {
    method = "GET";
    url = u;
    curr = u;
  }

  public MyURL(String u) {
    method = "GET";

    try {
      url = new URL(u);
      curr = url;
    } catch (MalformedURLException e) {
      url = null;
      curr = null;
    }
  }

  public final void setSocketReadTimeout(int t) {
    socketReadTimeout = t;
  }

  public final void setURL(String u) {
    method = "GET";

    try {
      curr = new URL(u);
    } catch (MalformedURLException e) {
      curr = null;
    }
  }

  public final boolean isRedirect() {
    if (error == 1) {
      return false;
    }
    if (statusCode == null) {
      return false;
    }
    if (statusCode.equals("301")) {
      return true;
    }
    if (statusCode.equals("302")) {
      return true;
    }

    return false;
  }

  public final void setMethod(String m) {
    method = new String(m);
  }

  public final void send() {
    long startTime, endTime;

    startTime = System.currentTimeMillis();

    realSend();

    endTime = System.currentTimeMillis();
    HTTPElapsedTime = endTime - startTime;

    headers.put("time-to-harvest", "" + HTTPElapsedTime);
  }

  public final void realSend() {
    doSend();
    if (error == 1 && statusCode.equals("150")) {
      return;
    }

    KilroyURL kurl = new KilroyURL(curr.toExternalForm());

    redirects.addElement(new RedirectEntry(method, kurl, "", statusCode));

    if (statusCode != null && statusCode.equals("404")) {
      if (debug) {
        Util.logMsg("MyURL.realSend(): statusCode = " + statusCode);
      }
      error = 1;

      return;
    }

    redirect = null;

    if (this.isRedirect()) {
      count++;

      if (count > 15) {
        if (debug) {
          Util.logMsg("redirect loop");
        }
        error = 1;
        statusCode = "151";

        return;
      }

      redirect = (String) headers.get("location");

      // resolve a relative Location against the current URL
      try {
        URL u = new URL(curr, redirect);
        redirect = u.toExternalForm();
      } catch (MalformedURLException mx) {
        error = 1;
        statusCode = "152";
      }
    } else if (statusCode == null || !statusCode.trim().equals("200")
        && !statusCode.trim().equals("304")) {
      error = 1;

      if (debug) {
        Util.logMsg("MyURL.send(): statusCode = " + statusCode);
      }
    }
  }

  public final void doSend() {
    StringBuffer rdata_buff = new StringBuffer(4096); // try to give it a good
    // starting size
    StringBuffer rheader_buff = new StringBuffer(1024);
    String ctype = "application/x-www-form-urlencoded";
    rdata = "";
    rheader = "";
    headers.clear();

    if (curr == null) {
      error = 1;
      statusCode = "150";

      return;
    }

    String proto = curr.getProtocol();

    if (!proto.equals("http")) {
      error = 1;
      statusCode = "153";

      if (debug) {
        Util.logMsg("unsupported protocol: " + proto);
      }

      return;
    }

    host = curr.getHost();
    port = curr.getPort();

    if (port == -1) {
      port = 80;
    }

    String niceName = host;

    if (port != 80) {
      niceName += ":" + port;
    }

    script = curr.getFile();

    Socket sock;

    try {
      sock = new Socket(host, port);

      try {
        sock.setSoTimeout(socketReadTimeout * 1000);
      } catch (NoSuchMethodError e) {
      }
    } catch (UnknownHostException uhe) {
      rdata = "Unknown Host: " + host;

      if (debug) {
        Util.logMsg("Unknown Host: " + host);
      }

      error = 1;
      statusCode = "160";

      return;
    } catch (Exception e) {
      rdata = e + " (socket: Host: " + host + "\tPort: " + port + ")";

      if (debug) {
        Util.logMsg(e + " (socket: Host: " + host + "\tPort: " + port + ")");
      }

      error = 1;
      statusCode = "154";

      return;
    }

    BufferedWriter dataout;
    BufferedReader datain;

    int MAXREAD = 5000;
    boolean body;

    try {
      dataout = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream()));
      datain = new BufferedReader(new InputStreamReader(sock.getInputStream()), MAXREAD);
      body = false;
    } catch (Exception e) {
      rdata = e + " (getstream)";

      if (debug) {
        Util.logMsg(e + " (getstream)");
      }

      try {
        sock.close();
      } catch (IOException io) {
      }

      error = 1;
      statusCode = "155";

      return;
    }

    try {
      StringBuffer header = new StringBuffer();

      if (sdata != null) {
        header.append(method + " " + script + " HTTP/1.0\r\n");
        header.append("Content-type: " + ctype + "\r\n");
        header.append("Content-length: " + sdata.length() + "\r\n");

        if (lastModified != null) {
          header.append("If-modified-since: " + lastModified + "\r\n");
        }

        header.append("User-agent: Kilroy\r\n");
        header.append("Contact: crawler@contact.example\r\n");
        header.append("Host: " + niceName + "\r\n");
        header.append("Accept: */*\r\n");
        header.append("\r\n");

        dataout.write(header.toString(), 0, header.length());
        dataout.write(sdata, 0, sdata.length());
        dataout.write("\r\n", 0, 2);
        dataout.flush();
        HTTPWriteBytes += header.length() + sdata.length() + 2;
      } else {
        header.append(method + " " + script + " HTTP/1.0\r\n");

        if (lastModified != null) {
          header.append("If-modified-since: " + lastModified + "\r\n");
        }

        header.append("User-Agent: Kilroy\r\n");
        header.append("Contact: crawler@contact.example\r\n");
        header.append("Host: " + niceName + "\r\n");
        header.append("Accept: */*\r\n");
        header.append("\r\n");

        dataout.write(header.toString(), 0, header.length());
        dataout.flush();
        HTTPWriteBytes += header.length();
      }
    } catch (Exception e) {
      rdata = e + " (write)";

      if (debug) {
        Util.logMsg(e + " (write)", true);
      }

      try {
        sock.close();
      } catch (IOException io) {
      }

      error = 1;
      statusCode = "180";

      return;
    }

    try {
      String line;

      // First read header lines...
      if ((line = datain.readLine()) != null) {
        HTTPReadHeaderBytes = line.length() + 2;

        if (!line.startsWith("HTTP/")) {
          error = 1;
          statusCode = "183";

          try {
            sock.close();
          } catch (IOException io) {
          }

          return;
        }

        int ind = line.indexOf(" ");

        if (ind == -1 || ind + 1 >= line.length()) {
          // cant get the status code
        } else {
          line = line.substring(ind + 1);
          ind = line.indexOf(" ");

          if (ind == -1 || ind + 1 >= line.length()) {
            // can get the status code but not the msg
            statusCode = line;
            statusMsg = "";
          } else {
            statusCode = line.substring(0, ind);
            statusMsg = line.substring(ind + 1);
          }
        }

        Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 1);

        while ((line = datain.readLine()) != null) {
          String name, uname, value;

          HTTPReadHeaderBytes += line.length() + 2;

          if (line.equals("")) {
            break;
          }
          rheader_buff.append("\n" + line);
          ind = line.indexOf(":");

          if (ind == -1 || ind + 1 >= line.length()) {
            continue;
          }

          name = line.substring(0, ind);
          name = name.replace(' ', '-');
          name = name.replace('\t', '-');
          name = name.toLowerCase();
          value = line.substring(ind + 1).trim();
          headers.put(name, value);
          uname = name.toLowerCase();

          if (uname.equals("content-type")) {
            if (!value.startsWith("text/")) {
              if (debug) {
                Util.logMsg("Non-text Content-type found...");
              }

              error = 1;
              statusCode = "156";
              rdata = "";
              rheader = "";
              headers.clear();

              break;
            }
          }
        }

        body = true;
        char[] ary = new char[MAXREAD];
        int nread;

        while ((nread = datain.read(ary, 0, MAXREAD)) != -1) {
          rdata_buff.append(ary, 0, nread);
        }

        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
      } else {
        error = 1;
        statusCode = "157";
      }

      if (error != 1) {
        rdata = rdata_buff.toString().replace('\u0000', ' ');
        rheader = rheader_buff.toString();
        HTTPReadBodyBytes = rdata.length();
      }

      HTTPReadBytes = HTTPReadBodyBytes + HTTPReadHeaderBytes;
      headers.put("content-length", "" + HTTPReadBodyBytes);
      headers.put("response-size", "" + HTTPReadBytes);
    } catch (Exception e) {
      Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

      if (body) {
        rdata = e + " (read body)";
        statusCode = "182";

        if (debug) {
          Util.logMsg(e + " (read body)", true);
        }
      } else {
        rdata = e + " (read header)";
        statusCode = "181";

        if (debug) {
          Util.logMsg(e + " (read header)", true);
        }
      }

      try {
        sock.close();
      } catch (IOException io) {
      }

      error = 1;

      return;
    }

    try {
      dataout.close();
      datain.close();
      sock.close();
    } catch (IOException io) {
    }
  }

  public static final MyURL fetch(String in_url) {
    URL url;

    try {
      url = new URL(in_url);
    } catch (MalformedURLException e) {
      Util.logMsg("Bad URL: " + in_url);

      return null;
    }

    MyURL u = new MyURL(url);
    u.debug = false;
    u.send();

    while (u.isRedirect() && (u.error == 0)) {
      u.setURL(u.redirect);
      u.send();
    }

    return u;
  }
}
