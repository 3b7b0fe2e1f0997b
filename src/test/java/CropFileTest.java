/*
 * Runs CropFile on a five-line input and checks what it keeps around a break line chosen by number
 * or by text, and how it rejects bad command lines.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class CropFileTest extends ToolRunner {
	/**
	 * "mark" appears on lines two and four, so a text search has two possible break lines.
	 */
	private static final String INPUT = "one\ntwo mark\nthree\nfour mark\nfive\n";

	@Test
	public void keepsBeforeOrAfterTheBreakLineIncludingIt() throws Exception {
		write("in.txt", INPUT);
		run(null, "CropFile", "-inFile", "in.txt", "-outFile", "before.txt", "-keep", "before", "-line", "3");
		assertEquals("one\ntwo mark\nthree\n", read("before.txt"));

		// Only the first line containing "mark" (line two) acts as the break. Lines two to five
		// are kept.
		run(null, "CropFile", "-inFile", "in.txt", "-outFile", "after.txt", "-keep", "after", "-string", "mark");
		assertEquals("two mark\nthree\nfour mark\nfive\n", read("after.txt"));
	}

	@Test
	public void rejectsIncompleteUnknownAndOddCommandLines() throws Exception {
		write("in.txt", INPUT);
		String out = run(null, "CropFile", "-inFile", "in.txt", "-outFile", "none.txt", "-keep", "before");
		assertTrue(out, out.contains("You must specify -string or -line"));
		// The output file is created, but left empty, when neither -string nor -line is given.
		assertEquals("", read("none.txt"));

		out = run(null, "CropFile", "-inFile", "in.txt", "-outFile", "bogus.txt", "-bogus", "1");
		assertTrue(out, out.contains("Invalid argument: -bogus\nUsage: java CropFile"));
		// An unknown option stops the run before any output file is created.
		assertFalse(new File(tmp.getRoot(), "bogus.txt").exists());

		// A trailing -outFile with no value makes the argument count odd.
		out = run(null, "CropFile", "-inFile", "in.txt", "-outFile");
		assertTrue(out, out.contains("Odd number of arguments specified.\nUsage: java CropFile"));
	}
}
