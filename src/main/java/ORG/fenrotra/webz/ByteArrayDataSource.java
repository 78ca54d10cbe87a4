package ORG.fenrotra.webz;

/**
 * A mail attachment's data source over a byte array with a given MIME type, as
 * ILLMIMEEmail uses it; JavaMail's own class does the work.
 */
public class ByteArrayDataSource extends javax.mail.util.ByteArrayDataSource
{
	public ByteArrayDataSource(byte[] data, String type)
	{
		super(data, type);
	}
}
