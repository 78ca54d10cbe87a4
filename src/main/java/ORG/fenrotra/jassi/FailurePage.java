package ORG.fenrotra.jassi;

import ORG.fenrotra.log.Log;

import java.util.Date;

/**
 * This class is used as a Catchall for miscellaneous Failures, and should be
 * thrown from a GadgetBuilder pbject's build() method when a failure is detected
 */
public class FailurePage extends JavaPageException
{
  /// Constructor for FailurePage, sets the Date, error Code, and message
  public FailurePage()
  {
    Log.out.println( 1, "FailurePage", "Enter" );
    when = new Date();
    code = 0;
    msg = "";
    Log.out.println( 1, "FailurePage", "Exit" );
  }

  /// Constructor for FailusePage, sets  the date and error Code (msg left empty)
  public FailurePage( int Code )
  {
    Log.out.println( 1, "FailurePage", "Enter" );
    when = new Date();
    code = Code;
    msg = "";
    Log.out.println( 1, "FailurePage", "Exit" );
  }

  /// Constructor for FailusePage: sets Date, error Code, and message
  public FailurePage( int Code, String Msg )
  {
    Log.out.println( 1, "FailurePage", "Enter" );
    when = new Date();
    code = Code;
    msg = Msg;
    Log.out.println( 1, "FailurePage", "Exit" );
  }
}
