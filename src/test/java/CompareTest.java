/*
 * Runs the Compare tool on an old and a new folder tree and checks each section of its report.
 * section() cuts out the lines of one section. With a single folder argument, Compare instead
 * copies each file's class-path version into a sibling folder. With a third argument, it also
 * checks a folder of classes against build.jar, which run() puts on the child's class path.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Test;

public class CompareTest extends ToolRunner {
	/**
	 * These are two different entry time stamps for the jars below. Only the fact that they differ
	 * matters here.
	 */
	private static final long JAN_2000 = 946684800000L;
	private static final long JAN_2001 = 978307200000L;

	/** The lines listed under a section of Compare's report. */
	private static String section(String out, String title) {
		// Finds the title, then the first dashed line ending in a newline after it, and skips
		// those five characters. For example, in "Title\n----\n/a\n*******END OF SECTION*******",
		// the result is "/a\n".
		int start = out.indexOf("----\n", out.indexOf(title)) + 5;
		return out.substring(start, out.indexOf("*******END OF SECTION*******", start));
	}

	private void writeTrees() throws Exception {
		write("old/same.txt", "same");
		write("new/same.txt", "same");
		write("old/diff.txt", "abcd");
		write("new/diff.txt", "abce");
		write("old/gone.txt", "g");
		// The added folder exists only under new, so both the folder and its file are reported as
		// new. The folder is listed with a trailing slash.
		write("new/added/n.txt", "n");
		// Equal-length jars: one pair differs in an entry, the other only in its time stamps.
		write("old/lib/d.jar", zip(JAN_2000, "p/A.class", "abcd"));
		write("new/lib/d.jar", zip(JAN_2000, "p/A.class", "abce"));
		write("old/lib/s.jar", zip(JAN_2000, "p/A.class", "abcd"));
		// s.jar differs only in its entry time stamps. The test expects it under Same Files, so
		// these jars are not judged by their raw bytes.
		write("new/lib/s.jar", zip(JAN_2001, "p/A.class", "abcd"));
	}

	@Test
	public void comparesTwoTrees() throws Exception {
		writeTrees();
		String out = run(null, "Compare", "old", "new");
		assertEquals("/gone.txt\n", section(out, "Deleted Files => Items in old that are not in new"));
		assertEquals("/added/\n/added/n.txt\n", section(out, "New Files => Items in new that are not in old"));
		// Paths in every section are relative to the tree root and come in sorted order.
		assertEquals("/diff.txt\n/lib/d.jar\n", section(out, "Different Files => Items in new that are different than in old"));
		assertEquals("/lib/\n/lib/s.jar\n/same.txt\n", section(out, "Same Files => Items in new that are the same as in old"));
		// With no third argument, there is no Java-class section.
		assertFalse(out, out.contains("Different Java classes"));
	}

	@Test
	public void copiesTheClassPathVersionOfEachFileIntoTheOutFolder() throws Exception {
		write("cls/p/A.class", "local");
		write("cls/p/Miss.class", "m");
		write("build.jar", zip(0, "p/A.class", "from jar"));
		// With one folder, the report goes to clsout. A.class there holds build.jar's copy, not
		// the local one.
		run("build.jar", "Compare", "cls");
		assertEquals("from jar", read("clsout/p/A.class"));
		// Miss.class is not on the class path. It is copied with a _DOES_NOT_EXIST suffix and
		// never under its own name.
		assertEquals("m", read("clsout/p/Miss.class_DOES_NOT_EXIST"));
		assertFalse(new File(tmp.getRoot(), "clsout/p/Miss.class").exists());
	}

	@Test
	public void checksAJarFolderAgainstTheClassPath() throws Exception {
		writeTrees();
		write("jars/p/A.class", "same in both");
		write("jars/p/Other.class", "x");
		write("jars/p/Absent.class", "a");
		write("jars/p/Miss.class_DOES_NOT_EXIST", "m");
		write("build.jar", zip(0, "p/A.class", "same in both", "p/Other.class", "y"));
		// A.class matches build.jar and is not listed. Other.class differs. Absent.class is
		// missing from the jar and gets a _DOES_NOT_EXIST_IN_NEW suffix. A file that already has
		// the _DOES_NOT_EXIST suffix is listed as it is.
		String out = run("build.jar", "Compare", "old", "new", "jars");
		assertEquals("/p/Absent.class_DOES_NOT_EXIST_IN_NEW\n/p/Miss.class_DOES_NOT_EXIST\n/p/Other.class\n",
				section(out, "Different Java classes => Items in optional jar file that are different"));
		// The short title still finds the file section, because the Java-class title does not
		// contain "Different Files".
		assertEquals("/diff.txt\n/lib/d.jar\n", section(out, "Different Files"));
	}
}
