package ORG.fenrotra.db;

/**
 * Holder of the connections a back end keeps to a remote server. DbLock declares one but opens
 * a new LockClient per request, so nothing is kept in it.
 */
public class Connections
{ public Connections() {}
}
