/*
 * Keeps one shared resolver, created lazily under a lock, that loads a resource bundle, makes the
 * bundle's locale the JVM default and then builds number, date and message formatters in that
 * locale. Whichever bundle name reaches getResolver first wins until cleanUp clears the instance.
 * Each format call locks its formatter, since all callers share them.
 */
package ORG.fenrotra.dbbuilder;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Resolves localized strings, dates and numbers from a shared resource bundle.
 */
public class StringResolver {
  private ResourceBundle rb;
  private DateFormat df;
  private NumberFormat nf;
  private MessageFormat mf;

  private static StringResolver res = null;
  private static final Object lock = new Object();

  private StringResolver(){
    this("DbBuilderMessages");
  }

  private StringResolver(String messageBundle) {
    rb = ResourceBundle.getBundle(messageBundle);
    // Must run before the formatters are created, because their factory methods use the default
    // locale.
    Locale.setDefault(rb.getLocale());
    nf = NumberFormat.getInstance();
    // Default for resolve(double): 3.14159265 becomes "3.1416".
    nf.setMaximumFractionDigits(4);
    df = DateFormat.getDateTimeInstance(DateFormat.FULL,DateFormat.FULL);
    mf = new MessageFormat("");
  }

  public static final StringResolver getResolver(){
    synchronized(lock){
      if(res == null){
        res = new StringResolver();
      }
      return res;
    }
  }

  public static final StringResolver getResolver(String messageBundle){
    synchronized(lock){
      if(res == null){
        res = new StringResolver(messageBundle);
      }
      return res;
    }
  }

  public static final void cleanUp(){
    synchronized(lock){
      res = null;
    }
  }

  public static String resolveString(String name) {
    StringResolver r;
    synchronized(lock){
      r = res;
    }
    // Covers a resolver not yet created or cleared by cleanUp; the default bundle is then used.
    if (r == null) {
      r = getResolver();
    }
    return r.resolve(name);
  }

  public String resolve(String name) {
    String ret = null;
    try {
      ret = rb.getString(name);
      ret = ret.trim();
    } catch (Exception e) {
      // A missing key yields the exception's stack trace as text, so callers get readable output
      // instead of an exception.
      try {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        ret = sw.toString();
      } catch (Exception e2) {
        ret = e.getMessage();
      }
    }
    return ret;
  }

  public String resolve(String name, Object args[]) {
    String ret = null;
    synchronized(mf){
      // Applying the pattern and formatting share one lock so another thread cannot swap the
      // pattern between them.
      mf.applyPattern(resolve(name));
      ret = mf.format(args, new StringBuffer(), null).toString();
    }
    return ret;
  }

  public String resolve(Date date) {
    synchronized(df){
      return df.format(date);
    }
  }

  public String resolve(int value) {
    synchronized(nf){
      return nf.format(value);
    }
  }

  public String resolve(double value) {
    synchronized(nf){
      return nf.format(value);
    }
  }

  public String resolve(double value, int maximumFractionDigits) {
    String ret = null;
    synchronized(nf){
      // resolve(2.5678, 2) gives "2.57"; the limit goes back to 4 before the lock is released.
      nf.setMaximumFractionDigits(maximumFractionDigits);
      ret = nf.format(value);
      nf.setMaximumFractionDigits(4);
    }
    return ret;
  }
}
