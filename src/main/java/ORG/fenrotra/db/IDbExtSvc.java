package ORG.fenrotra.db;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.z39.AccessControl;
import ORG.fenrotra.z39.Diagnostic1;
import ORG.fenrotra.z39.ExtSvcData;
import ORG.fenrotra.z39.ExtSvcHandler;

/**
 * An extended service a database runs for the package type OID <code>[ExtendedServices]</code>
 * maps to its class. Returns the response task package.
 */
public interface IDbExtSvc
{ public DataDir doService(ExtSvcData esData, ExtSvcHandler esHandler, Object userData, Db db)
  throws Diagnostic1, AccessControl, Exception;
}
