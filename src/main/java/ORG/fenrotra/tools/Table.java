package ORG.fenrotra.tools;

import ORG.fenrotra.util.IniFile;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/** The Table class describes one database table, read from an ini section
 * of the same name.
 *
 *  For every column in the table there is an entry of the form colN,
 *  where N is a consecutive integer starting at 1. The value of the entry
 *  has the format: "name type [type ...] [tag]".
 *
 *     a. Name is the first token and is used to generate SQL statements.
 *
 *     b. Type is the second token (plus any further tokens before the last
 *        one) and is used to generate SQL statements and to determine if a
 *        value should be enclosed with apostrophes. INT, REAL and UINT
 *        (case insensitive) values are written without apostrophes.
 *
 *     c. Tag is the last token when there are three or more tokens. It names
 *        the profile record entry that holds the column's value, or one of
 *        the placeholders <auto>, <hdbs>, <rsrc>, <xxx> or <xxx>.var, or a
 *        reference section.colN to the tag of another table's column.
 */
class Table {
    /** Table name
     */
    private String name;
    /** List of column types
     */
    private Vector colTypes;
    /** Row data kept for this table.
     */
    private Vector rowData;
    /** Ini data being parsed. Set by the constructor.
     */
    private static IniFile ini;
    /** Local verbosity flag 
     */
    private final static boolean debug = false;

    /** Creates one instance of this class from the specified section.
     * 
     * @param tblName The section in the ini file of the table to instantiate
     * @param proIni The ini file that contains the section 'tblName'
     */
    public Table(String tblName, IniFile proIni){
        // ini is static, so all Table instances share it, and the most recently constructed Table
        // decides which file getTag reads section.colN references from.
        ini = proIni;
        boolean err = false;

        name = tblName;

        // look through ini and find field colN in [tblName], N = 1,2 . .
        colTypes = new Vector();

        // Columns are read as col1, col2, ... until the first missing entry. A gap ends the list,
        // so entries after it are ignored.
        for (int i=1; i < Integer.MAX_VALUE; i++ ){
            try{
                String type = proIni.getValue(tblName, "col" + i);
                if (type == null)
                    break;

                ColType cType = new ColType(type);
                colTypes.addElement(cType);
            }
            catch (Exception e){
                // ini has an error: report it and exit after all columns are read
                e.printStackTrace();
                // A bad entry is skipped and reading continues, so every faulty entry is reported
                // before the exit below.
                err = true;
            }
        }
        if (err)
            System.exit(-1);

        rowData = new Vector();
    }

    /** Quotes a value as an SQL string literal, doubling embedded apostrophes.
     */
    private static String quote(Object value)
    {
        // Example: it's becomes 'it''s'. A null value becomes the quoted text 'null', not SQL
        // NULL.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /** Add an author record to the authos table if not already there.
     */
    public void addAuthoRecord(
        Hashtable profileRecord,
        Connection sqlConn)
        throws Exception
    {
        ResultSet rset;

        // don't add duplicate author
        Object autho = profileRecord.get("aut");
        // Column 0 supplies only the column name for the WHERE clause. The compared value always
        // comes from the profile entry "aut".
        ColType authoCol = (ColType)colTypes.elementAt(0);
        String select = "SELECT * FROM authos "
        +"WHERE "+authoCol.getName()+"="+quote(autho);
        Statement st = sqlConn.createStatement();
        rset = st.executeQuery(select);
        // An existing row means nothing is inserted.
        if (rset.next()){
            System.out.println("  Autho already exists -- ignored: "+autho);
            st.close();
            return; // ignore duplicate key
        }
        st.close();

        // NOT there
        StringBuffer insert = new StringBuffer("INSERT INTO authos VALUES ");
        // The value list has one value per column in colN order, so the authos table's column
        // order must match the ini entries.
        insert.append(buildValueList(profileRecord));

        ProConvert.println(insert);
        Statement stmt = sqlConn.createStatement();
        stmt.executeUpdate(insert.toString());
        stmt.close();
    }

    /** Add master db entity list record to userdb table
     */
    public void addUserDBRecord(
        String dbname,
        Hashtable profileRecord, 
         Connection sqlConn)
         throws Exception
    {
             
        //verify dbid field is available
        ColType dbidCol = (ColType)colTypes.elementAt(1);
        // Column 1's tag, resolved with dbname, must map to an Integer. Any other type in the
        // profile record throws ClassCastException.
        Integer dbid = (Integer)profileRecord.get(
            dbidCol.getTag(dbname, ini));
        // Without the id the row is not written, and the method returns without an exception.
        if (dbid == null){
            System.out.println(
                "  Unable to add userdb record, missing "
                +dbidCol.getTag(dbname, ini)
                +" for "+dbname);
            return; // don't insert orphans
        }
         StringBuffer insert = new StringBuffer("INSERT INTO userdb VALUES ");
         insert.append(buildValueList(profileRecord));

        ProConvert.println(insert);
        Statement stmt = sqlConn.createStatement();
        stmt.executeUpdate(insert.toString());
        stmt.close();
    }

    /** Add master db entry to dbs table if not already there
     */
    public int addDBRecord(
        String dbname,
        Hashtable profileRec,
        int id,
        Connection sqlConn)
         throws Exception
    {
        // see if there is already a record for this dbname
        // and save its dbid
        ColType dbidCol = (ColType)colTypes.elementAt(0);
        // Column 0 holds the id and column 1 the database name.
        String dbidTag = dbidCol.getTag(dbname, ini);

        // see if there is an entry for dbname 
        // yes: return its dbid, no: insert the database entry
        ColType dbnameCol = (ColType)colTypes.elementAt(1);
        String select = "SELECT " +dbidCol.getName()+" FROM dbs "
            + "WHERE " +dbnameCol.getName()+"=" +quote(dbname);
        Statement stmt = sqlConn.createStatement();
        ResultSet rset = stmt.executeQuery(select);
        if (rset.next()){ // found existing record
            // use its dbid
            int dbid = rset.getInt(dbidCol.getName());
            // Storing the id under its tag lets later buildValueList calls write it into any
            // column that has the same tag.
            profileRec.put(dbidTag, new Integer(dbid));
            stmt.close();
            return dbid;
        }
        stmt.close();

        // not there, add db record with new dbid
        profileRec.put(dbidTag, new Integer(id));
        StringBuffer insert = new StringBuffer("INSERT INTO dbs VALUES ");
        // This variant gives <hdbs> columns the dbname itself and reads <xxx>.var values from the
        // [dbname] section.
        insert.append(buildValueList(profileRec, dbname));

        ProConvert.println(insert);
        Statement st = sqlConn.createStatement();
        st.executeUpdate(insert.toString());
        st.close();
        
        return id;
    }

    /** Add a resource record to resource table, if not already there.
     *        
     * @param rsrc resource name
     * @param profileRec profile record; receives the resource id
     * @param id id to use for a new record
     * @param sqlConn database connection
     * @return id of the existing or added record
     * @throws Exception 
     */
    public int addRsrcRec(
        String rsrc,
        Hashtable profileRec,
        int id,
        Connection sqlConn)
        throws Exception
    {
        // check for existing record
        // if exists, use its rsrcid, return
        ColType idCol = (ColType)colTypes.elementAt(0);
        // Column 0 is the id, column 1 the resource name and column 2 the author. A resource
        // matches only when both name and author match.
        String idColName = idCol.getName();
        String idTag = idCol.getTag(rsrc, ini);

        ColType nameCol = (ColType)colTypes.elementAt(1);
        ColType authoCol = (ColType)colTypes.elementAt(2);

        StringBuffer select = new StringBuffer();
        select.append("SELECT "); select.append(idColName);
        select.append(" FROM resources WHERE ");
        select.append(nameCol.getName()); select.append("=");
        select.append(quote(rsrc)); select.append(" AND ");
        select.append(authoCol.getName());
        Object rsrcAut = profileRec.get(authoCol.getTag(rsrc, ini));
        if (rsrcAut == null)
            select.append(" IS NULL");
        else
            select.append("="+quote(rsrcAut));

        Statement stmt = sqlConn.createStatement();
        ResultSet rSet = stmt.executeQuery(select.toString());
        
        if (rSet.next()){ // found existing record
            int rsrcid = rSet.getInt(idColName);
            // Storing the found id under the id tag lets later value lists with the same tag
            // reference it.
            profileRec.put(idTag, new Integer(rsrcid));
            stmt.close();
            return rsrcid; 
        }

        stmt.close();
        // not found, add a resource record
        profileRec.put(idTag, new Integer(id));
        StringBuffer insert = new StringBuffer("INSERT INTO resources VALUES ");
        insert.append(buildValueList(profileRec, rsrc));

        ProConvert.println(insert);
        Statement st = sqlConn.createStatement();
        st.executeUpdate(insert.toString());
        st.close();
        return id;
    }

    /** Add a record to userresource table
     */
    public void addUserRsrcRec(
        String rsrc,
        Hashtable profileRec,
        Connection sqlConn)
        throws Exception
    {
        // the resource id must already be in the profile record
        ColType idCol = (ColType)colTypes.elementAt(1);
        // Column 1 carries the resource id. It must already be in the profile record as an Integer
        // under that column's tag resolved with rsrc.
        Integer rsrcid = (Integer)profileRec.get(idCol.getTag(rsrc, ini));
        if (rsrcid == null){
            System.out.println(
                "  Unable to add userresource record, missing rsrcid for "+rsrc);
            return; // don't insert orphans
        }

        // add a userresource record
        StringBuffer insert = new StringBuffer("INSERT INTO userresource VALUES ");
        insert.append(buildValueList(profileRec, rsrc));

        ProConvert.println(insert);
        Statement stmt = sqlConn.createStatement();
        stmt.executeUpdate(insert.toString());
        stmt.close();
    }

    /** Add [Inst] section record to inst table if not already there
     */
    public void addInstRec(Hashtable profileRec, Connection sqlConn)
        throws Exception
    {
        // nothing to add without an instsym
        ColType instsymCol = (ColType)colTypes.elementAt(0);
        // Without an instsym value nothing is looked up or inserted.
        Object instsym =
            profileRec.get(instsymCol.getTag("", ProConvert.getIni()));
        if (instsym == null)
            return;

        // see if there is already an entry for instsym
        Statement stmt = sqlConn.createStatement();
        // This query uses the fixed column name instsym, not the name from the ini entry.
        ResultSet rSet = stmt.executeQuery("SELECT * FROM inst "
            + "WHERE instsym=" +quote(instsym));
        if (rSet.next()){
            stmt.close();
            return;
        }
        stmt.close();

        // not there, add the inst record
        String insert =
            "INSERT INTO inst VALUES "
            +buildValueList(profileRec);

        ProConvert.println(insert);
        stmt = sqlConn.createStatement();
        stmt.executeUpdate(insert);
        stmt.close();
    }

    /** Each table keeps in rowData, a list of the entries for that table.
     * 
     * @return number of records in one table.
     */
    public int numRecs()
    {
        return rowData.size();
    }

    /** SQL CREATE TABLE statement built from the column names and types.
     *  
     * @return a statement to create a table
     */
    public String toCreateStatement()
    {
        // Example: col1 "id INT x" and col2 "nm CHAR y" give "CREATE TABLE t (id INT,nm CHAR)".
        // With no columns the result is "CREATE TABLE t ()".
        StringBuffer create = new StringBuffer( "CREATE TABLE " + name +  " (" );
        int numCols = colTypes.size();
        if (numCols > 0 ){
            ColType cType = (ColType)colTypes.elementAt(0);
            create.append(cType.getName() + " " + cType.getType());
        }
        for (int i = 1; i < numCols; i++ ){
            ColType cType = (ColType)colTypes.elementAt(i);
            create.append("," + cType.getName() + " " + cType.getType());
        }
        create.append(")");

        return create.toString();
    }

    /** Return SQL INSERT TABLE fragment
     * 
     * @return a SQL insert statement fragment
     */
    public StringBuffer buildValueList(Hashtable profileRecord)
    {
        // Example: an INT value 5, a CHAR value abc and a missing value give "(5,'abc',NULL)".
        StringBuffer list = new StringBuffer("(");
        int numCols = colTypes.size();
        for (int i = 0; i < numCols; i++ ){
            ColType cType = (ColType)colTypes.elementAt(i);
            String tag = cType.getTag("", ProConvert.getIni());
            Object value;
            // A column without a tag, or whose tag has no profile value, gets a bare NULL.
            if (tag == null
                || (value = profileRecord.get(tag)) == null)
            {
                value = "NULL";
            }
            if (i > 0)
                list.append(",");
            // The string NULL is never quoted, so a profile value equal to "NULL" is also written
            // as SQL NULL.
            if (cType.needsApostrophe() && !"NULL".equals(value))
            {
                list.append(quote(value));
            }
            else{
                list.append(value);
            }
        }
        list.append(")");
        return list;
    }

    /** 
     * Return SQL INSERT TABLE fragment.
     * Find the values for the current columns and build
     * a valueBuffer
     * 
     * @param profileRecord
     * @param name
     * @return a fragment
     */
    public StringBuffer buildValueList( Hashtable profileRecord, String name)
    {
        // process all columns in table
        StringBuffer list = new StringBuffer("(");
        int numCols = colTypes.size();

        for (int i = 0; i < numCols; i++ ){

            ColType cType = (ColType)colTypes.elementAt(i);
            IniFile myIni = ProConvert.getIni();
            // Placeholders and references are resolved with this name as the pretag, so <xxx> tags
            // look up the profile entry named by the name itself.
            String tag = cType.getTag(name, myIni);
            int dotIndex = tag == null ? -1 : tag.indexOf(".");
            Object value;
            
            if (tag == null){
                value = "NULL";
            }
            // database and resource placeholders take the name itself
            else if ("<hdbs>".equalsIgnoreCase(tag)) {
                value = name;
            }
            else if ("<rsrc>".equalsIgnoreCase(tag)) {
                value = name;
            }
            // <xxx>.var: look var up in the name's section,
            // falling back to [DBDefault] for <hdbs>
            else if (dotIndex != -1) {
                String tagType = tag.substring(0, dotIndex);
                String newTag = tag.substring(dotIndex + 1);
                value = myIni.getValue(name, newTag);
                if (value == null)
                {
                    // The [DBDefault] fallback applies only to <hdbs> tags. Other prefixes go
                    // straight to NULL.
                    if ("<hdbs>".equalsIgnoreCase(tagType))
                        value = myIni.getValue("DBDefault", newTag);
                    if (value == null)
                        value = "NULL";
                }
            }
            else if ((value = profileRecord.get(tag)) == null){
                value = "NULL";
            }

            if (i > 0)
                list.append(",");
            if (cType.needsApostrophe() && !"NULL".equals(value))
            {
                list.append(quote(value));
            }
            else{
                list.append(value);
            }
        }
        list.append(")");
        return list;
    }

    /** Table column: name, SQL type and profile tag parsed from a colN entry.
     */
    private class ColType {

        private String name;
        private String type;
        private String tag;
        private boolean debug = true;

        public ColType(String typeStr) throws Exception
        {
            StringTokenizer typeToker = new StringTokenizer(typeStr);
            int numToks = typeToker.countTokens();
            if (numToks < 2){
                System.out.println(
                    "IniFile configuration error (too few tokens): "
                    +typeStr);
                throw new Exception("IniFile config error");
            }
            // Example: "nm CHAR VARYING tg" gives name nm, type "CHAR VARYING" and tag tg. With
            // exactly two tokens the tag stays null.
            name = typeToker.nextToken();
            type = typeToker.nextToken();
            // types may span several tokens; the last token is the tag
            for (int i = 2; i < numToks; i++ ){
                if (i < numToks-1)
                    type += " " + typeToker.nextToken();
                else
                    tag = typeToker.nextToken();
            }

            if (debug){
                System.out.println("ColType: name = "+name);
                System.out.println("ColType: type = "+type);
                System.out.println("ColType: tag = "+tag);
            }
        }

        public boolean needsApostrophe()
        {
            // Only exact single-word types match, so a type such as "INT NOT NULL" is still
            // quoted.
            return "INT".equalsIgnoreCase(type) == false
                && "REAL".equalsIgnoreCase(type) == false
                && "UINT".equalsIgnoreCase(type) == false;
        }

        public String getName()
        {
            return name;
        }
        public String getType()
        {
            return type;
        }
        public String getTag()
        {
            return tag;
        }

        /** Resolves the tag used to find this column's value.
         * 
         *  A tag of the form <xxx> is replaced by pretag; <auto>, <hdbs>,
         *  <rsrc> and <xxx>.var are returned unchanged. A tag of the form
         *  section.colN is replaced by the last token of that ini entry.
         * 
         * @param pretag
         * @param ini
         * @return tag
         */
        public String getTag(String pretag, IniFile ini)
        {
            if (debug){
                System.out.println("ColType: gettag");
                System.out.println("ColType: name = "+name);
                System.out.println("ColType: type = "+type);
                System.out.println("ColType: tag = "+tag);
            }

            // A column without a tag has no value source, and callers write NULL for it.
            if (tag == null)
                return null;
            
            if ("<auto>".equalsIgnoreCase(tag))
                return tag;

            if ("<hdbs>".equalsIgnoreCase(tag))
                return tag;
            if ("<rsrc>".equalsIgnoreCase(tag))
                return tag;

            // <xxx> is replaced by pretag, <xxx>.var is kept
            if ((tag.charAt(0) == '<')) {
                int endTagIdx = tag.indexOf('>');
                // A '>' as the last character marks a bare <xxx>, which is replaced by pretag. If
                // there is no '>', or it is followed by anything but '.', the tag falls through to
                // the section.colN check.
                if ((tag.length() - 1) <= endTagIdx){
                    if (debug) System.out.println("ColType: pretag = "+pretag);
                    return pretag;
                }
                else if ((tag.charAt(endTagIdx + 1)) == '.')
                    return tag;
            }
            
            // section.colx: use the tag of that column entry
            int colIdx = tag.indexOf(".col");
            // colIdx > 0 requires a non-empty section name before ".col".
            if (colIdx > 0)
            {
                String section = tag.substring(0,  colIdx);
                // The entry name keeps its "col" prefix. For example, dbs.col2 gives section dbs
                // and entry col2.
                String varName = tag.substring(colIdx + 1);
                String value = ini.getValue(section, varName);
                if (debug){
                    System.out.println("ColType: colx case");
                    System.out.println("ColType: section = "+section);
                    System.out.println("ColType: var = "+varName);
                    System.out.println("ColType: value = "+value);
                }
                
                if (value == null)
                    return null;
                StringTokenizer valToker = new StringTokenizer(value, " ");
                // The referenced entry must have a tag, which means three or more tokens. Its last
                // token is returned as is and not resolved again, so a placeholder there comes
                // back unchanged.
                if (valToker.countTokens() < 3)
                    return null;
                String newTag = null;
                while (valToker.hasMoreTokens())
                    newTag = valToker.nextToken();
                if (debug) System.out.println("ColType: newTag = "+newTag);
                return newTag;
            }
            
            return tag;
        }
    }
}
