package ORG.fenrotra.webz;

import java.util.Vector;

/**
 Format record individual fields.
 */

public interface RecordFormatter {

/**
   do custom formatting of record

   @param user the user who initiated the request

   @param field the field to be formatted

   @return formatted record
   */
  public String doFormat(Object user, Vector field);
}
