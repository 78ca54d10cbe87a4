/*
 * Rebuilds a search from the user's earlier searches and then runs the inherited QUERY on it. Each
 * non-empty widget whose name starts with historyterm is split into tokens. A token of the form
 * #id is replaced by the saved query and limits that ZUserData holds for that id; other tokens are
 * copied as they are. Each rebuilt term goes back into the same widget list as a term/operator
 * pair. The names and group of the referenced searches become the dbname and dbgroup widgets. If
 * no database name was collected, it reports an error and routes to the bad page instead of
 * searching.
 */
package ORG.fenrotra.obi.extverb;

import ORG.fenrotra.jassi.DataPair;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.webz.QUERY;
import ORG.fenrotra.webz.WebZErrors;
import ORG.fenrotra.webz.ZUserData;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

public class HistoryQuery extends QUERY {
    @Override
    public void runit( RequestManager rMngr ) {
        final String method = "HistoryQuery.runit()";
        StringBuffer newQuery = new StringBuffer();
        // Distinct database names in first-seen order: names from referenced searches come first,
        // then the user's current dbname if plain words were typed.
        Vector dbnames = new Vector( 5 );
        StringBuffer newDbname = new StringBuffer();
        String dbgroup;
        String operator;
        DataPair widget;
        String inputVal;
        String historyTerm;
        // Set when any token is a plain search word (not #id and not and/or/not), because such
        // words must also be searched in the current database.
        boolean fUseCurrentDbName = false;
        int i = 0;
        // Counts the terms already emitted. Every term after the first is wrapped in parentheses
        // so that the operator joins whole terms.
        int termCount = 0;

        user = rMngr.user;
        widgets = rMngr.action.widgets;

        boolean supportLang = user.getBoolean("supportLang");
        user.out.println( 1, method, "Enter method." );

        zUserData = ZUserData.get( user );

        // clear topic because it's not valid for a history search...
        user.put( "topic", "" );
        // A single operator, defaulting to "and", is paired with every rebuilt term below.
        operator = widgets.get( "operator" );
        if ((operator == null) || (operator.length() == 0)) {
            operator = "and";
        }

        // Null means no #id reference has been seen yet. The first reference supplies the group. A
        // later reference with a different group sets it to "", which keeps the dbgroup widget
        // from being replaced.
        dbgroup = null;
        // Elements appended to widgets inside this loop are named term... and operator.... The
        // loop bound grows, but those elements never match historyterm, so they are not processed
        // again.
        for (i = 0; i < widgets.size(); i++) {
            widget = (DataPair) widgets.elementAt( i );
            inputVal = widget.name();
            historyTerm = widget.get();

            if ((historyTerm != null) && (!historyTerm.equals( "" )) && inputVal.startsWith( "historyterm" )) {
                String termNumber;

                // The suffix after the 11-character prefix numbers the term: historyterm3 gives 3,
                // and a bare historyterm gives 0.
                if (inputVal.length() > 11) {
                    termNumber = inputVal.substring( 11 );
                } else {
                    termNumber = "0";
                }
                user.out.println( 8, "History Term: " + historyTerm );

                StringTokenizer termTokens = new StringTokenizer( historyTerm, " " );

                // The buffer is reused, so it is emptied here to rebuild each history term on its
                // own.
                newQuery.setLength( 0 );

                try {
                    String token;
                    String t;

                    while (termTokens.hasMoreTokens()) {
                        token = termTokens.nextToken();

                        // StringTokenizer never yields an empty token, so charAt(0) is in range.
                        if (token.charAt( 0 ) == '#') {
                            t = token.substring( 1 );

                            String oldQuery = zUserData.getQuery( t );

                            // An unknown id leaves the token, # included, in the query as ordinary
                            // text.
                            if (oldQuery != null) {
                                String oldLimit = zUserData.getQueryLimits( t );
                                if (oldLimit != null) {
                                    // Saved limits are ANDed onto the saved query, so query Q with
                                    // limit L becomes "Q and L".
                                    newQuery.append( oldQuery );
                                    newQuery.append( " and " );
                                    newQuery.append( oldLimit );
                                } else {
                                    newQuery.append( oldQuery );
                                }
                                // must check to see if #-query is specific to a certain
                                // database group - if it is, the entire new query goes
                                // to that db group
                                String searchDb = zUserData.getZDbFromSearch( t ).name();

                                if (dbgroup == null) {
                                    dbgroup = searchDb;
                                }
                                else if (!dbgroup.equals( searchDb )) {
                                    dbgroup = "";
                                }

                                // Every database name of the referenced search is merged into
                                // dbnames, skipping names already present.
                                StringTokenizer dbName = new StringTokenizer( zUserData.getDbName( t ) );

                                while (dbName.hasMoreTokens()) {
                                    String name = dbName.nextToken();

                                    if (dbnames.size() > 0) {
                                        if (dbnames.indexOf( name ) == -1) {
                                            dbnames.addElement( name );
                                        }
                                    } else {
                                        dbnames.addElement( name );
                                    }
                                }

                            } else {
                                newQuery.append( token + " " );
                            }
                        } else {
                            // Boolean words alone do not make the query need the current database.
                            if ((!token.equalsIgnoreCase( "or" )) && (!token.equalsIgnoreCase( "and" )) && (!token.equalsIgnoreCase( "not" ))) {
                                fUseCurrentDbName = true;
                            }
                            newQuery.append( token + " " );
                        }
                    }
                } catch (NoSuchElementException e) {
                    // dont let it kill the run...
                }


                // Empty only when nothing was appended, for example a term made only of spaces;
                // the raw value is then used as the term.
                if (newQuery.length() == 0) {
                    if (termCount > 0) {
                        historyTerm = "(" + historyTerm + ")";
                    }
                    termCount++;
                    widgets.addElement( "term" + termNumber, historyTerm );
                } else {
                    // Example: for terms #1 and #2 whose saved queries are Q1 and Q2, term one is
                    // Q1 and term two becomes (Q2).
                    if (termCount > 0) {
                        newQuery.insert( 0, "(" );
                        newQuery.append( ")" );
                    }
                    widgets.addElement( "term" + termNumber, newQuery.toString().trim() );
                    termCount++;
                }

                widgets.addElement( "operator" + termNumber, operator );
            }
        }

        // Plain words are searched in the database the user currently has, so its names are merged
        // after those from referenced searches.
        if (fUseCurrentDbName) {
            String curName = (String) user.get( "dbname" );

            if (curName != null) {
                StringTokenizer dbName = new StringTokenizer( curName );

                while (dbName.hasMoreTokens()) {
                    String name = dbName.nextToken();

                    if (dbnames.size() > 0) {
                        if (dbnames.indexOf( name ) == -1) {
                            dbnames.addElement( name );
                        }
                    } else {
                        dbnames.addElement( name );
                    }
                }
            }
        }

        for (i = 0; i < dbnames.size(); i++) {
            if (i > 0) {
                newDbname.append( " " );
            }
            newDbname.append( dbnames.elementAt( i ) );
        }

        // Replaces the incoming dbname only when names were gathered.
        if (newDbname.length() > 0) {
            widgets.replaceElement( "dbname", newDbname.toString().trim() );
        }

        if ((dbgroup != null) && (dbgroup.length() > 0)) {
            widgets.replaceElement( "dbgroup", dbgroup );
        }

        // if the TopicArea is present, don't need it - the QUERY
        // verb will use the dbname, not the topic..
        user.remove( "TopicArea" );

        if (user.out.traceOn( 8 )) {
            user.out.println( method, "Do a QUERY for records in: '" + newDbname.toString() + "' new query: " + newQuery + " widgets: " + widgets.toString() );
        }

        // Without a database there is nothing to search. The code is set to
        // webzNoDatabaseNameFound, with a LangTable entity as the message when supportLang is on.
        // The query is cleared and control goes to the bad page.
        if (newDbname.length() > 0) {
            super.runit( rMngr );
        } else {
            user.put( "code", WebZErrors.webzNoDatabaseNameFound );

            if (supportLang) {
                user.put( "msg", "&LangTable.errormsg.nohistory;" );
            } else {
                user.put( "msg", "No history entries chosen for search" );
            }

            user.put( "query", "" );
            rMngr.makeNext( widgets.get( "bad" ) );
        }

        user.out.println( 1, method, "Exit method." );
    }
}
