/*
 * Command-line client that keeps asking a lock server at the given host and port for a lock on
 * user, key and description. It retries once a second until the returned status is zero or about
 * an hour has passed.
 */
package ORG.fenrotra.lock;

public class DoLock
{
	
	public static void main(String[] args)
	{
		if( args.length < 5 )
		{
			System.out.println("Usage: DoLock host port user key description [timeout]");
			System.exit(-1);
		}
		
		int timeout = 0;
		
		if( args.length == 6 )
		{
			// The timeout is read only when exactly six arguments are given; a non-numeric value
			// makes parseInt throw.
			timeout = Integer.parseInt(args[5]);
		} // if timeout specified
		
		LockClient lc = new LockClient(args[0], args[1]);
		int count = 0;
		
		LockResponse lr = lc.lock( args[2], args[3], args[4], timeout );
		while( lr.status != 0 )
		{
			System.out.println("Couldn't get lock, trying again... ("+count+")");
			lr = lc.lock( args[2], args[3], args[4], timeout );
			try
			{
				Thread.sleep(1000);
			}
			catch( Exception e )
			{
			} // try-catch
			
			count++;
			// Exits with -1 once the 3601st retry has been made, roughly one hour at one sleep per
			// retry.
			if( count > 3600 )
			{
				System.err.println("Couldn't get lock on '"+args[3]+"'");
				System.exit(-1);
			} // if limit
		} // while no lock
	}
}
