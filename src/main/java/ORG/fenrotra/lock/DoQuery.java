/*
 * Command-line client that queries a lock server with up to three optional filter strings and
 * prints each lock it gets back, one per line.
 */
package ORG.fenrotra.lock;

public class DoQuery
{
	public static void main(String[] args)
	{
		if( args.length < 2 )
		{
			System.out.println("Usage: DoQuery host port user key description");
			System.exit(-1);
		}
		
		LockClient lc = new LockClient(args[0], args[1]);
		int count = 0;

		String k1 = null;
		if( args.length > 2 )
		{
			k1 = args[2];
			// A blank or whitespace-only argument becomes null, so an empty string can skip one
			// position while a later one is still set.
			if( k1.trim().equals("") )
			{
				k1 = null;
			}
		}

		String k2 = null;
		if( args.length > 3 )
		{
			k2 = args[3];
			if( k2.trim().equals("") )
			{
				k2 = null;
			}
		}

		String k3 = null;
		if( args.length > 4 )
		{
			k3 = args[4];
			if( k3.trim().equals("") )
			{
				k3 = null;
			}
		}
		
		LockResponse lr = lc.query( k1, k2, k3 );
		
		int size = 0;
		
		// A reply without a results vector prints nothing.
		if( lr.results != null )
		{
			size = lr.results.size();
		}
		
		for( int i=0; i<size; i++ )
		{
			Lock l = (Lock)lr.results.elementAt(i);
			System.out.println(l.toString());
		} // for size
	}
}
