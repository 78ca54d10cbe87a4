package ORG.fenrotra.opserve.opsmanager;

/**
 * Exception thrown if no server is available to the load balancer.
 *
 */
public class NoAvailableServerException extends Exception
{
    /**
     * LoadBalancer only throws this form, so no message is carried.
     */
    public NoAvailableServerException()
    {
    }

    public NoAvailableServerException( String msg )
    {
        super( msg );
    }
}
