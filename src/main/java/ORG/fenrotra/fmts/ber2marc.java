/*
 * Command-line tool that reads BER records from a file and skips a requested number of them. For
 * up to a maximum count, it then either passes each record to a Z39Formatter loaded by class name
 * and writes the bytes to standard output, or prints the record's DataDir text. Progress counts
 * and record labels go to standard error.
 */
package ORG.fenrotra.fmts;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.BufferedBerStream;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.db.Z39Formatter;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ber2marc
	{

	ber2marc()
		{

		System.out.println("in ber2marc");
		}

	void stop()
		{

		}

	private static void usage()
		{
		System.out.println("usage: ber2marc -iber_file [-cformatClassName]  [-mmaxrecs] [-sskiprecs] [-n] ");
		}

	public static void main(String args[])
		{
		FileInputStream in=null;
		String className=null;
		Class fClass=null;
		Z39Formatter fmtObj=null;
		Object user=null;
		int maxrecs=32767;
		int num_types=0;
		int record_type[]=new int[100];
		int skiprecs=0;
		boolean labels=true;
		String filename;
		// Arguments not starting with '-' are ignored.
		for(int i=0; i<args.length; i++)
			{
			if(args[i].charAt(0) == '-')
				{
				// Each option letter is case-insensitive and takes its value either joined to the
				// letter (-m50) or as the next argument (-m 50). An unknown letter prints usage
				// and stops.
				switch(Character.toLowerCase(args[i].charAt(1)))
					{
					case 'm':
						if(args[i].length()==2)
							{
							i++;
							maxrecs=Integer.parseInt(args[i]);
							}
						else
							{
							maxrecs=Integer.parseInt(args[i].substring(2));
							}
						break;
					case 'i':
						if(args[i].length()==2)
							{
							i++;
							filename=args[i];
							}
						else
							{
							filename=args[i].substring(2);
							}
						try
							{
							in=new FileInputStream(filename);
							}
						catch(FileNotFoundException ex)
							{
							System.out.println(ex.toString());
							return;
							}
						break;
					case 'n':
						labels=false;
						break;
					case 's':
						if(args[i].length()==2)
							{
							i++;
							skiprecs=Integer.parseInt(args[i]);
							}
						else
							{
							skiprecs=Integer.parseInt(args[i].substring(2));
							}
						break;
					case 'c':
						if(args[i].length()==2)
							{
							i++;
							className=args[i];
							}
						else
							{
							className=args[i].substring(2);
							}
						try
							{
							fClass=Class.forName(className);
							fmtObj=(Z39Formatter)fClass.newInstance();
							System.err.println("Using Format Class: "+className);
							}
						catch(Exception ex)
							{
							System.out.println("Couldn't load FmtClass: '"+className+"' "+ex.toString());
							return;
							}

						break;
					default:
						usage();
						return;
					}
				}
			}
		// -i is the only required option; without an input stream nothing is read.
		if(in==null)
			{
			usage();
			return;
			}
		BufferedBerStream berStream=null;
		berStream=new BufferedBerStream(in);
		// Skipped records are read and discarded. Every 1000th index (0, 1000, 2000...) is printed
		// as progress, and any read error ends the run with status 0.
		for(int i=0; i<skiprecs; i++)
			{
			if(i % 1000 == 0)
				System.err.println(i);
			try
				{
				berStream.readBerString();
				}
			catch(Exception ex)
				{
				System.out.println(ex.toString());
				System.exit(0);
				}
			}

		try
			{
			BerString berRec;
			// Counting from 1 caps output at maxrecs records; a null from readBerString also ends
			// the loop.
			for(int i=1; i<=maxrecs && (berRec=berStream.readBerString())!=null; i++)
				{
				DataDir dir=new DataDir(berRec);
				if(labels)
					{
					System.err.println("record number "+i);
					}
				if(fmtObj!=null)
					{
					// The formatter's record (MARC) goes to standard output as it is.
					BerString out=fmtObj.doFormat(dir);
					if(out!=null)
						System.out.write(out.record(),0,out.record().length);
					}
				else
					{
					// Without -c, the parsed record's text form is printed instead.
					System.out.println(dir.toString());
					}
				}
			}
		catch(IOException ioE)
			{
			// Any IOException, end of input included, is reported as end of file and exits with
			// status 0. Other exceptions exit with status 1.
			System.err.println("End-Of-File Reached");
			System.exit(0);
			}
		catch(Exception e)
			{
			System.out.println(e.toString());
			e.printStackTrace();
			System.exit(1);
			}
		}

	}
