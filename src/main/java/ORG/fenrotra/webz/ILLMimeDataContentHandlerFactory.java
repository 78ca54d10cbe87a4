/*
 * Gives JavaBeans Activation a content handler for application/iso-10161-ill-1 data and is
 * installed once by ILLMIMEEmail. Any other type gets null, which leaves JavaBeans Activation to
 * its usual handler lookup.
 */
package ORG.fenrotra.webz;

import ORG.fenrotra.log.Log;

import javax.activation.DataContentHandler;
import javax.activation.DataContentHandlerFactory;

public class ILLMimeDataContentHandlerFactory
            implements DataContentHandlerFactory
{

  public DataContentHandler createDataContentHandler(String mimeType)
  {
     DataContentHandler dch=null;
     String method="createDataContentHandler";
     // Exact, case-sensitive match: a type written in other case or with parameters appended gets
     // no handler.
     if (mimeType.equals("application/iso-10161-ill-1")) {
        try {
           // The handler is created by class name; if that fails the exception is logged and null
           // is returned.
           dch = (DataContentHandler)Class.forName(
              "ORG.fenrotra.webz.ILLMimeDataContentHandler").newInstance();
        } catch (Exception e) {
        Log.out.println( e );
        }
     } else {
        Log.out.println(method, "Unknown mimeType " + mimeType);
     }
     return dch;
  }

}
