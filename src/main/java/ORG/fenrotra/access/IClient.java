package ORG.fenrotra.access;

import java.util.Vector;

/**
 * An AccessClient that also checks the user's rights on objects (interface
 * levels, and access types on named objects), authorizes against a named
 * system, and keeps the user's persistent profile. The record editor uses it;
 * jassi.access.RBAccessClient implements it.
 */
public interface IClient extends AccessClient
{
    /** True if the user's level is at least authLevel. */
    public boolean checkAutho(int authLevel);

    /** True if the user has accessType on the object of objectType named objectName. */
    public boolean checkAutho(String accessType, String objectName, String objectType);

    /** Authorize the user by autho and password on the named system. */
    public boolean authorizeByName(String autho, String system, String password);

    /** The names of the objects of objectType on which uid has accessType. */
    public Vector getList(String uid, String accessType, String objectType);

    /** The user's persistent profile entries. */
    public Vector loadPersistentUserProfile();

    /** Store the user's persistent profile entries. */
    public void savePersistentUserProfile(Vector pups);
}
