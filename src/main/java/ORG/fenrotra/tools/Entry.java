package ORG.fenrotra.tools;

/**
 * One column of an msdb2ber input line: its text and the FieldItem that places it.
 */
class Entry
{
    String data;
    FieldItem field;

    Entry(String data, FieldItem field)
    {
        this.data = data;
        this.field = field;
    }

    public String toString()
    {
        return field + " = '" + data + "'";
    }
}
