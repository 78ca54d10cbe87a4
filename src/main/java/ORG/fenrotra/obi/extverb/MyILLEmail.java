/*
 * Builds the message text as patron lines, a blank gap, then item lines, replacing the inherited
 * buildMsg.
 */
package ORG.fenrotra.obi.extverb;

import ORG.fenrotra.webz.ILLEmail;

public class MyILLEmail extends ILLEmail {
	@Override
	protected String buildMsg() {
		// A fresh buffer on each call keeps a second build from repeating earlier text.
		msgBuffer = new StringBuffer();

		bldLine( nL, patron.clientName );
		bldLine( nL, patron.clientStatus );
		bldLine( nL, patron.clientIdentifier );
		msgBuffer.append( nL + nL );

		bldLine( nL, txn.title );
		bldLine( nL, txn.titleOfArticle );
		bldLine( nL, txn.author );
		bldLine( nL, txn.authorOfArticle );
		bldLine( nL, txn.placeOfPublication );
		// Fields given a space label continue the previous line. For example, place London and
		// publisher Penguin give the single line "London Penguin".
		bldLine( " ", txn.publisher );
		bldLine( nL, txn.publicationDate );
		bldLine( " ", txn.volume );
		bldLine( " ", txn.pagination );
		bldLine( " ", txn.edition );
		bldLine( nL, txn.dissertation );
		bldLine( nL, txn.seriesTitleNumber );
		bldLine( nL, txn.callNumber );

		return msgBuffer.toString();
	}

	/**
	 * Appends label and data only when data is non-empty, so a missing field leaves neither a gap
	 * nor a separator.
	 */
	private void bldLine( String label, String data ) {
		if ((data != null) && (data.length() != 0))
			msgBuffer.append( label + data );
	}
}
