package ORG.fenrotra.RecordHandler;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.dbq.lang.UsMarc;
import ORG.fenrotra.fmts.MarcBuilder;
import ORG.fenrotra.util.MarcUtil;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Handler for USMARC: ISO 2709 records one after another. toDataDir turns a record into the
 * "MARC in BER" layout that fmts.MarcBuilder describes (record node 0; leader field 0 of eight
 * characters; control fields as primitive nodes; data fields with indicators as child 0 and
 * subfields a-z, 0-9 as children 1-36), field ids through util.MarcUtil.marcToFrequency.
 * fromDataDir builds the record back with MarcBuilder, so one piece of code serves both.
 * Bytes are carried over unchanged both ways.
 */
public class HandleUSMARC extends HandleBER
{
	public HandleUSMARC() {
		super();
	}

	/**
	 * The next record, or null at the end of the input. Bytes before a record's length that
	 * are no digit (line ends between records, say) are skipped as garbage.
	 */
	public byte[] loadRecord()
	throws IOException, MalformedRecordException
	{
		if(in == null)
			return null;
		while(true) {
			int c;
			while((c = in.read()) >= 0 && (c < '0' || c > '9'))
				numGarbageBytesRead++;
			if(c < 0)
				return null;
			byte[] len = new byte[5];
			len[0] = (byte)c;
			DataInputStream din = new DataInputStream(in);
			try {
				din.readFully(len, 1, 4);
				int n = number(len, 0, 5);
				if(n < 26)
					throw new MalformedRecordException("MARC record length " + n + " is too short");
				byte[] record = new byte[n];
				System.arraycopy(len, 0, record, 0, 5);
				din.readFully(record, 5, n - 5);
				numRecordsRead++;
				numBytesRead += n;
				if(isKept(record))
					return record;
			}
			catch(EOFException e) {
				throw new MalformedRecordException("MARC record cut short at the end of the input");
			}
		}
	}

	public DataDir toDataDir(byte[] record)
	throws IOException, MalformedRecordException
	{
		if(record == null || record.length < 26)
			throw new MalformedRecordException("MARC record shorter than its leader");
		int base = number(record, 12, 5);
		if(base < 25 || base > record.length)
			throw new MalformedRecordException("bad MARC base address " + base);
		DataDir dir = new DataDir(0, 1);
		byte[] ldr = new byte[8];
		System.arraycopy(record, 5, ldr, 0, 5);
		System.arraycopy(record, 17, ldr, 5, 3);
		dir.add(MarcUtil.marcToFrequency[0], 2, ldr);
		for(int e = 24; e + 12 < base; e += 12) {
			int tag = number(record, e, 3);
			int len = number(record, e + 3, 4);
			int off = base + number(record, e + 7, 5);
			if(len < 1 || off + len > record.length)
				throw new MalformedRecordException("MARC field " + tag + " lies outside the record");
			// the field's length counts its terminator
			int end = off + len - (record[off + len - 1] == UsMarc.END_OF_FLD ? 1 : 0);
			if(tag < 10) {
				dir.add(MarcUtil.marcToFrequency[tag], 2, slice(record, off, end));
				continue;
			}
			if(end - off < 2 || (end - off > 2 && record[off + 2] != UsMarc.END_OF_SUB))
				throw new MalformedRecordException("MARC field " + tag + " has no indicators and subfields");
			DataDir field = dir.add(MarcUtil.marcToFrequency[tag], 1);
			field.add(0, 2, slice(record, off, off + 2));
			for(int s = off + 2; s < end; ) {
				int t = s + 1;
				while(t < end && record[t] != UsMarc.END_OF_SUB)
					t++;
				int code = (s + 1 < t ? record[s + 1] : 0);
				int sf = (code >= 'a' && code <= 'z' ? code - 'a' + 1 : code >= '0' && code <= '9' ? code - '0' + 27 : -1);
				if(sf < 0)
					throw new MalformedRecordException("MARC field " + tag + " has a bad subfield code");
				field.add(sf, 2, slice(record, s + 2, t));
				s = t;
			}
		}
		if(lbc != null)
			convert(dir);
		numRecordsConverted++;
		return dir;
	}

	/**
	 * The record dir as ISO 2709. Fields whose id has no MARC tag (such as those PSPI adds
	 * beside the record) are left out.
	 */
	public byte[] fromDataDir(DataDir dir)
	throws IOException, MalformedRecordException
	{
		if(dir == null)
			throw new MalformedRecordException("no record to build");
		MarcBuilder mb = new MarcBuilder();
		for(DataDir f = dir.child(); f != null; f = f.next()) {
			int tag;
			try {
				tag = Integer.parseInt(MarcUtil.frequencyToMarc[f.fldid()]);
			}
			catch(RuntimeException e) {
				continue;
			}
			mb.addAllWithOriginalSubfield(tag, f);
		}
		String marc;
		try {
			marc = mb.buildIt();
		}
		catch(RuntimeException e) {
			throw new MalformedRecordException("record too long for ISO 2709: " + e);
		}
		numRecordsMade++;
		return marc.getBytes(StandardCharsets.ISO_8859_1);
	}

	private static byte[] slice(byte[] b, int from, int to)
	{
		byte[] s = new byte[to - from];
		System.arraycopy(b, from, s, 0, s.length);
		return s;
	}

	/** The decimal number in b[off..off+len). */
	private static int number(byte[] b, int off, int len)
	throws MalformedRecordException
	{
		int n = 0;
		for(int i = off; i < off + len; i++) {
			if(b[i] < '0' || b[i] > '9')
				throw new MalformedRecordException("MARC record has a non-digit where a number belongs");
			n = n * 10 + b[i] - '0';
		}
		return n;
	}
}
