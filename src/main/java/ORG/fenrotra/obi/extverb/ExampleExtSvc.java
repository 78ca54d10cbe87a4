/*
 * Builds a new ExtSvcData, hands it to the EXTSVC base class, runs the base operation, then prints
 * that same parameter object to standard output.
 */
package ORG.fenrotra.obi.extverb;

import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.webz.EXTSVC;
import ORG.fenrotra.z39.ExtSvcData;

public class ExampleExtSvc extends EXTSVC {

  public ExampleExtSvc() {
    super();
  }

  @Override
  public void runit(RequestManager rMngr) {
    
    final String method = "ExampleExtSvc.runit()";
    
    user = rMngr.user;
    widgets = rMngr.action.widgets;
    
    user.out.println(1, method, "Enter method.");
    
    ExtSvcData parms = new ExtSvcData();
    // Must come before super.runit, so the base operation runs with these parameters rather than
    // whatever it held before.
    super.setESParms(parms);
    
    //Then we execute the actual operation
    super.runit(rMngr);
    
    //Then print the service parameters.
    
    System.out.println("EXTSVC: " + parms);
    
    user.out.println( 1, method, "Exit method.");
  }
}
//---------------------------- End of ExampleExtSvc.java ---------------------
