package ORG.fenrotra.util;

/**
 * Base of objects that can be sorted with <code>shellSort</code>, plus static sorts of String
 * arrays. All sorts are ascending and work in place.
 */
public abstract class sorts
{
    /** Negative, zero or positive as this object is less than, equal to or greater than other. */
    public abstract int compare(sorts other);

    /** Sorts the first n elements of a by <code>compare</code>. */
    public static void shellSort(sorts[] a, int n)
    {
        for (int gap = n / 2; gap > 0; gap /= 2)
            for (int i = gap; i < n; i++)
            {
                sorts tmp = a[i];
                int j = i;
                for (; j >= gap && a[j - gap].compare(tmp) > 0; j -= gap)
                    a[j] = a[j - gap];
                a[j] = tmp;
            }
    }

    /** Sorts the Strings by <code>String.compareTo</code>. */
    public static void shellSort(String[] a)
    {
        int n = a.length;
        for (int gap = n / 2; gap > 0; gap /= 2)
            for (int i = gap; i < n; i++)
            {
                String tmp = a[i];
                int j = i;
                for (; j >= gap && a[j - gap].compareTo(tmp) > 0; j -= gap)
                    a[j] = a[j - gap];
                a[j] = tmp;
            }
    }

    /** Sorts the Strings by <code>String.compareTo</code> (case counts). */
    public static void bubblesort(String[] a)
    {
        bubblesort(a, true);
    }

    /**
     * Sorts the Strings; with <code>caseSensitive</code> false, letters compare without regard to
     * case.
     */
    public static void bubblesort(String[] a, boolean caseSensitive)
    {
        for (int last = a.length - 1; last > 0; last--)
        {
            boolean swapped = false;
            for (int i = 0; i < last; i++)
            {
                int c = caseSensitive ? a[i].compareTo(a[i + 1])
                                      : a[i].compareToIgnoreCase(a[i + 1]);
                if (c > 0)
                {
                    String tmp = a[i];
                    a[i] = a[i + 1];
                    a[i + 1] = tmp;
                    swapped = true;
                }
            }
            if (!swapped)
                break;
        }
    }
}
