package ORG.fenrotra.tools;

import ORG.fenrotra.util.IniFile;

import java.util.StringTokenizer;

/**
 * A keyEntry is the representation of a database index (key)
 * that can be written as an ini file section.
 */
class keyEntry
{
    String name;
    String sortKey;
    String fields;

    /**
     * A key record that corresponds to a key (or database index).
     *
     * @param inputName
     * <p/>
     * name of the key
     * @param key
     * <p/>
     * value written as the "use" entry of the key
     */
        keyEntry(String inputName, String key)
        {
            name = inputName;
            sortKey = key;

        }

        /**
         * Return a string suitable to be added to an Ini file
         *
         * @return the key as an ini section
         */
        public String toIniString()
        {
            StringBuffer str = new StringBuffer();
            str.append("[");
            // The section header is the lower-cased name plus "Key". For example, Title gives
            // [titleKey].
            str.append(name.toLowerCase());
            str.append("Key]");
            str.append("\n");

            // The parm entries follow name and use. They appear only if saveFields has been called
            // first to fill fields.
            str.append(IniFile.makeString("name", name));
            str.append(IniFile.makeString("use", sortKey));
            //save all key fields

            if (fields != null) {
                str.append(fields);
            }
            str.append("\n");


            return str.toString();
        }

        public String toString()
        {
            return "  Name=      " + name
                + "\n  ZSortKey=  " + sortKey
                + "\n  Fields=    " + fields + "\n";
        }

        /**
         * Saves each token of fields as "parmN = token" in the
         * form used in an ini file.
         *
         * @param fields
         */
        void saveFields(String fields)
        {
            StringTokenizer s = new StringTokenizer(fields);
            StringBuffer sb = new StringBuffer();
            // Numbering starts at 1 and follows token order: "ti au" gives parm1 for ti and parm2
            // for au. Whitespace-only input gives no entries.
            int i = 1;
            while (s.hasMoreTokens()) {
                sb.append(IniFile.makeString("parm" + i++, s.nextToken()));
            }
            this.fields = sb.toString();
        }
}
