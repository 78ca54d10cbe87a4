package ORG.fenrotra.dbbuilder;

/**
 * Clears the console between menus. No native code is needed for that: the ANSI sequences
 * "erase display" and "cursor home" do it on any terminal that knows them.
 */
public class NativeClear
{
	public static void clear()
	{
		System.out.print("\033[2J\033[H");
		System.out.flush();
	}
}
