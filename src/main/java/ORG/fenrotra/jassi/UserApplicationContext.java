package ORG.fenrotra.jassi;

/**
 *   JaSSI User Application Context Interface Class.
 *
 *  Gives applications a chance to create context per user when a
 *  userStateObject is set up, and to clean it up again when the
 *  userStateObject is deleted.
 *
 *  @see UserStateObject
 */
public interface UserApplicationContext {
    /**
     *  Init method that must be implemented.
     *
     * @param userState The UserStateObject of the user.
     */
    public void init(UserStateObject userState);

    /**
     * Delete method that must be implemented.
     *
     * @param userState  The UserStateObject of the user.
     */
    public void delete(UserStateObject userState);
}
