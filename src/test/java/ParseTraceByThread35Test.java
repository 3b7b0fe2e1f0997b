/*
 * Runs ParseTraceByThread35 to split a trace into one file per thread, named by thread id, inside
 * an existing destination folder. A line without its own header, such as a stack frame, goes to
 * the same file as the line before it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class ParseTraceByThread35Test extends ToolRunner {
	@Test
	public void writesOneFilePerThreadWithContinuationLines() throws Exception {
		write("trace.log", "[24.03.15 10:20:30:100 EST] 0000001a Server > doWork Entry\n"
				+ "[24.03.15 10:20:30:150 EST] 0000002b Other > run Entry\n"
				+ "   at Other.run(Other.java:10)\n"
				+ "[24.03.15 10:20:30:200 EST] 0000001a Server < doWork Exit\n");
		// The destination folder must exist before the run, because the tool does not create it.
		new File(tmp.getRoot(), "threads").mkdir();
		run(null, "ParseTraceByThread35", "trace.log", "threads");
		assertEquals("[24.03.15 10:20:30:100 EST] 0000001a Server > doWork Entry\n"
				+ "[24.03.15 10:20:30:200 EST] 0000001a Server < doWork Exit\n", read("threads/0000001a.txt"));
		assertEquals("[24.03.15 10:20:30:150 EST] 0000002b Other > run Entry\n"
				+ "   at Other.run(Other.java:10)\n", read("threads/0000002b.txt"));
		// Exactly two files exist, so nothing other than the per-thread files is written.
		assertEquals(2, new File(tmp.getRoot(), "threads").list().length);
	}

	@Test
	public void refusesADestinationFolderThatDoesNotExist() throws Exception {
		write("trace.log", "[24.03.15 10:20:30:100 EST] 0000001a Server > doWork Entry\n");
		String out = run(null, "ParseTraceByThread35", "trace.log", "missing");
		// The message shows the folder name with a separator appended, and the test expects no
		// parsing output after it.
		assertTrue(out, out.contains("Directory missing" + File.separator + " does not exist.\n"));
		assertFalse(out, out.contains("Parsing"));
	}
}
