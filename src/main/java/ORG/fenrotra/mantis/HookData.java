package ORG.fenrotra.mantis;

/**
 holds the hook data for an input in a template:
 whether to output, whether to process the children,
 the jassi next or action, the error state and
 the content type and body to send.
*/

public class HookData {

   public boolean output = false;
   public boolean processChildren = true;

   //  name for jassi next which may be null
   public String next = null;

   //  action which will do the jassi next for us
   public String action = null;

   public boolean error = false;

   public String content_type = null; //  content type for output, may be null

   public String body = null;      //  generally for ajax

}
