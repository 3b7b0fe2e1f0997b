/*
 * Runs GenStackTrace on a seven-line trace from two threads and checks the counts it prints and
 * the log files it writes. Entries and exits are matched per thread, by class and method.
 * Unmatched exits and enters skipped over by a match go to their own logs. Enters still open when
 * reading stops go to a stack dump named after the break-line argument.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GenStackTraceTest extends ToolRunner {
	/**
	 * Thread 0000001a calls doWork, then compute, then leaves compute. Thread 0000002b exits a
	 * method it never entered. pending is entered and skipped when doWork exits, and open is still
	 * open at the end.
	 */
	private static final String TRACE =
			"[24.03.15 10:20:30:100 EST] 0000001a Server > doWork Entry\n"
			+ "[24.03.15 10:20:30:150 EST] 0000001a Helper > compute: arg=1\n"
			+ "[24.03.15 10:20:30:200 EST] 0000001a Helper < compute Exit\n"
			+ "[24.03.15 10:20:30:300 EST] 0000002b Other < lost Exit\n"
			+ "[24.03.15 10:20:30:400 EST] 0000001a Server > pending Entry\n"
			+ "[24.03.15 10:20:30:500 EST] 0000001a Server < doWork Exit\n"
			+ "[24.03.15 10:20:30:600 EST] 0000001a Server > open Entry\n";

	@Test
	public void matchesEntersWithExitsPerThread() throws Exception {
		write("trace.log", TRACE);
		// 100 is past the last of the seven lines, so the whole file is read. The dump file takes
		// its name from this number.
		String out = run(null, "GenStackTrace", "trace.log", "100");
		assertTrue(out, out.contains("Number of Matches: 2\nNumber of Enters without exits: 1\nNumber of Exits without enters: 1\n"));
		// Matches are logged in the order their exits are read, so the inner compute comes first.
		assertEquals("(0000001a) Helper.compute line=2 time=[24.03.15 10:20:30:150 EST] matches (0000001a) Helper.compute line=3 time=[24.03.15 10:20:30:200 EST]\n"
				+ "(0000001a) Server.doWork line=1 time=[24.03.15 10:20:30:100 EST] matches (0000001a) Server.doWork line=6 time=[24.03.15 10:20:30:500 EST]\n",
				read("matches.log"));
		assertEquals("(0000002b) Other.lost line=4 time=[24.03.15 10:20:30:300 EST]\n", read("exitswithoutenters.log"));
		// doWork's exit matches below the top: the skipped enter is an orphan, and that match is
		// logged and counted.
		assertEquals("(0000001a) Server.pending line=5 time=[24.03.15 10:20:30:400 EST]\n\n", read("enterswithoutexits.log"));
		assertTrue(read("stacksdump100.log").contains("* Start of stack dump for thread 0000001a\n"
				+ "**************************************************\n\n\n(0000001a) Server.open line=7 time=[24.03.15 10:20:30:600 EST]\n"));
	}

	@Test
	public void stopsAfterTheBreakLine() throws Exception {
		write("trace.log", TRACE);
		// With a break line of 2, only the first two lines are read. No exit is seen, so every
		// count is zero.
		String out = run(null, "GenStackTrace", "trace.log", "2");
		assertTrue(out, out.contains("Number of Matches: 0\nNumber of Enters without exits: 0\nNumber of Exits without enters: 0\n"));
		// Both enters remain on the stack, and the dump lists the outer call first.
		assertTrue(read("stacksdump2.log").endsWith("\n(0000001a) Server.doWork line=1 time=[24.03.15 10:20:30:100 EST]\n"
				+ "(0000001a) Helper.compute line=2 time=[24.03.15 10:20:30:150 EST]\n"
				+ "**************************************************\n* End of stack dump for thread 0000001a\n"
				+ "**************************************************\n\n\n"));
	}
}
