/*
 * Base Z39Formatter that gives subclasses a MarcBuilder and a FormatBerUtil, plus helpers that
 * wrap a MARC string or plain text as a BerString. Both doFormat methods here return null.
 */
package ORG.fenrotra.fmts;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.db.Z39Formatter;

public class ZBaseFormatter implements Z39Formatter
	{
	
	protected String fieldData;
	protected MarcBuilder marcRec;
	protected byte[] marcbytes;
	protected FormatBerUtil fmtUtil;
	protected DataDir newDir;

	public ZBaseFormatter()
		{

		//construct any class based variables.
		marcRec=new MarcBuilder();
		fmtUtil=new FormatBerUtil();
		
		}

	public BerString doFormat(DataDir record)
		{

		return(null);
		}

	public BerString []doFormat(BerString []records)
		{

		return(null);
		}

	public BerString makeMarcBerString(String marcString)
		{

		if(marcString==null)
			return(null);
		if(marcString.length()>=0)
			{
			marcbytes=new byte[marcString.length()];
			// The deprecated String.getBytes form keeps only the low eight bits of each char, so
			// the result has one byte per character.
			marcString.getBytes(0, marcString.length(),marcbytes,0);
			}
		return(new BerString(marcbytes));
		}

	public BerString buildTextRecord(String textData)
		{

		// The text is added as a single child element of a new root, and the root's subElement
		// bytes become the returned BerString.
		newDir=new DataDir(0,(byte)0);
		newDir.daddChar(1,(byte)2,textData);
		return(new BerString(newDir.subElement()));
		}
	}
