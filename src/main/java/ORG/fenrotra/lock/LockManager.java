package ORG.fenrotra.lock;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.jassi.JaSSIClassLoader;
import ORG.fenrotra.log.Log;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class LockManager
{
	private static final String nL = System.getProperty("line.separator");
	private static JaSSIClassLoader loader = new JaSSIClassLoader();
	// The lockTable is protected so that our lock command
	// objects have direct access to its contents.
	protected static Hashtable lockTable = null;
	protected Lock lock = null;
	private BerString berRequest = null;
	private BerString berResponse = null;
	
	public LockManager()
	{
		this(null, null, 0);
	} // constructor
	
	public LockManager(Hashtable lt, BerString berString, long lockTimeout)
	{
		String method = "LockManager()";
		
		lockTable = lt;
		berRequest = berString;
		lock = new Lock(lockTimeout);
		
	} // Constructor
	
	public final Hashtable getLockTable()
	{
		return lockTable;
	} // getLockTable()
	
	public final BerString getBERResponse()
	{
		return berResponse;
	} // getBERResponse()
	
	public final void processCommand()
	{
		String method = "LockManager.processCommand()";
		LockCommand command = null;
		Vector classList = new Vector();
		String execName = null;

		Log.out.println( 1,  method, "Enter method." );

		lock.parseBERRequest(berRequest);
		Log.out.println(8, method, lock.toString());
		
		String className = lock.getLockCommand();
		if(className!=null)
			classList = setupClassOrder(className);
		else
			Log.out.println(method, "No LockCommand specified in BER Request to LockServer.");
		Enumeration classNames = classList.elements();
		
		while(classNames.hasMoreElements())
		{
			execName = (String)classNames.nextElement();
			Log.out.println(8, "Try to load class = " + execName);
			try
			{
				Class commandClass = loader.loadClass(execName,true);
				if( !LockCommand.class.isAssignableFrom(commandClass) )
				{
					throw new ClassNotFoundException(execName);
				} // if not a LockCommand
				command=(LockCommand)commandClass.newInstance();
				berResponse = command.runit(this);
				break;
			} // try
			catch(ClassNotFoundException e)
			{
				// No class under this name; try the next one.
				if( classNames.hasMoreElements() )
				{
					continue;
				} // more elements in the classList
				else
				{
					Log.out.println(method, "ClassNotFoundException thrown on classes:" + nL + classList.toString());
					e.printStackTrace();

					// We have an error, so lets return something back.
					createDefaultBERResponse("Request Failed", lock);
					break;
				} // If no classes left to check in ClassList
			
			} // try
			catch(Throwable e)
			{
				Log.out.println(method, "Exception thrown on class \"" + execName + "\".");
				e.printStackTrace();

				// We have an error, so lets return something back.
				createDefaultBERResponse("Request Failed", lock);
				break;
			} // catch
				
		} // while we have classes to check
		
		// We didn't set a BER Response so lets make one to indicate that
		// something broke.
		if( berResponse == null )
		{
			createDefaultBERResponse("Request Failed", lock);
		} // if no response

		Log.out.println( 1,  method, "Exit method." );
	}
	
	private void createDefaultBERResponse(String s, Lock tmpLock)
	{
		DataDir dir = new DataDir(Lock.ROOT, (byte)1);
		dir.daddChar(1040, (byte)2, s);
		if( tmpLock != null )
		{
			DataDir subdir;
			subdir = dir.add(1050, 2);
			subdir.add(Lock.KEY, 2, tmpLock.getLockKey());
			subdir.add(Lock.DESC, 2, tmpLock.getLockDesc());
			subdir.add(Lock.USER, 2, tmpLock.getLockUserId());
			subdir.add(Lock.TIMEOUT, 2, tmpLock.getTimeout());
			subdir.add(Lock.TIMESTAMP, 2, tmpLock.getTimeStamp());
			subdir.add(Lock.TYPE, 2, tmpLock.getLockType());
		} // if
		
		berResponse = new BerString(dir);
		
	} // createDefaultBERResponse()
	
	private Vector setupClassOrder(String execClass)
	{
		Vector pkgVector = LockServer.getPkgVector();
		Vector classList = new Vector();
		String tmpPackage = null;
		
		if (execClass==null)
			execClass="";
		classList.addElement(execClass);
		
		for (Enumeration pp=pkgVector.elements(); pp.hasMoreElements();)
		{
			tmpPackage=(String)pp.nextElement()+"."+execClass;
			classList.addElement(tmpPackage);
		}
		
		if( Log.out.traceOn(8) )
		{
			Log.out.println( 8,  "Class package load order:" );
			Log.out.println( 8,  "-------------------------" );
			Log.out.println( 8 , classList.toString() + nL);
		}
		
		return classList;
		
	} // setupClassOrder();
	
} // LockManager Class
