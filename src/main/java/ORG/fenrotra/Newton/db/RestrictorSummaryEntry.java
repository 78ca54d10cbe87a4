package ORG.fenrotra.Newton.db;

/**
 * One line of a restrictor summary: a restrictor value, the index it belongs to and how many
 * records carry it.
 */
public class RestrictorSummaryEntry {

    private String name;
    private int use;
    private int count;

    /**
     * The abbreviation of the index is not kept: nothing reads it.
     */
    public RestrictorSummaryEntry(String name, String abbreviation, int use) {
        this.name = name;
        this.use = use;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public String getName() {
        return name;
    }

    public int getUse() {
        return use;
    }
}
