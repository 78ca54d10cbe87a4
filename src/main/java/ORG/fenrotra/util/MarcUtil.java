package ORG.fenrotra.util;

/**
 * Tables between MARC tags and the internal field ids of records.
 * <p>
 * Both tables hold the identity mapping for tags 000-999: field id N stands for MARC tag N. A
 * site with another mapping changes these tables.
 */
public class MarcUtil
{
    /** Field id to MARC tag, as a three-digit string ("245"). */
    public static String[] frequencyToMarc = new String[1000];

    /** MARC tag (as a number) to field id. */
    public static int[] marcToFrequency = new int[1000];

    static
    {
        for (int i = 0; i < 1000; i++)
        {
            frequencyToMarc[i] = (i < 10 ? "00" : i < 100 ? "0" : "") + i;
            marcToFrequency[i] = i;
        }
    }
}
