/*
 * Runs MethodTimeDifference on a trace of entries and exits, then checks the timings it prints per
 * call above a threshold, or totalled per method. It also checks that nolog keeps unmatched exits
 * out of their log, and that a non-numeric threshold is rejected. results() cuts out the lines
 * between the asterisk line after a heading and the next run of asterisks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MethodTimeDifferenceTest extends ToolRunner {
	/**
	 * On thread 0000001a, doWork runs from 30:100 to 31:100 (1000 ms) and compute from 150 to 400
	 * (250 ms). On thread 0000002b, compute runs from 500 to 600 (100 ms).
	 */
	private static final String TRACE =
			"[24.03.15 10:20:30:100 EST] 0000001a Server > doWork Entry\n"
			+ "[24.03.15 10:20:30:150 EST] 0000001a Helper > compute: arg=1\n"
			+ "[24.03.15 10:20:30:400 EST] 0000001a Helper < compute Exit\n"
			+ "[24.03.15 10:20:30:500 EST] 0000002b Helper > compute: arg=2\n"
			+ "[24.03.15 10:20:30:600 EST] 0000002b Helper < compute Exit\n"
			+ "[24.03.15 10:20:31:100 EST] 0000001a Server < doWork Exit\n";

	/** The lines printed under a results heading. */
	private static String results(String out, String title) {
		int start = out.indexOf("****\n", out.indexOf(title)) + 5;
		return out.substring(start, out.indexOf("****", start));
	}

	@Test
	public void listsEachCallAtOrAboveTheThresholdSlowestFirst() throws Exception {
		write("trace.log", TRACE);
		// At a threshold of 250, doWork (1000) and the first compute (250) are listed, since
		// equality counts. The 100 ms compute is left out, and the list is ordered by time,
		// largest first.
		String out = run(null, "MethodTimeDifference", "trace.log", "250", "individual");
		assertEquals("1000\t(0000001a) Server.doWork line=1 time=[24.03.15 10:20:30:100 EST]\n"
				+ "250\t(0000001a) Helper.compute line=2 time=[24.03.15 10:20:30:150 EST]\n",
				results(out, "* Individual Results"));
	}

	@Test
	public void totalsEachMethodAcrossThreads() throws Exception {
		write("trace.log", TRACE);
		// compute totals 250 + 100 = 350 over 2 calls: an average of 175, a minimum of 100 and a
		// maximum of 250. Methods are ordered by total time, largest first.
		String out = run(null, "MethodTimeDifference", "trace.log", "0", "combined");
		assertEquals("Total \t Number   \t Average\tMin\tMax\nTime  \t of calls \t Time   \t   \n\n"
				+ "1000\t1\t1000\t1000\t1000\tServer.doWork\n"
				+ "350\t2\t175\t100\t250\tHelper.compute\n",
				results(out, "* By Method Results"));
	}

	@Test
	public void nologKeepsUnmatchedExitsOutOfTheLog() throws Exception {
		write("trace.log", "[24.03.15 10:20:30:100 EST] 0000001a Server > doWork Entry\n"
				+ "[24.03.15 10:20:30:200 EST] 0000001a Server < ghost Exit\n"
				+ "[24.03.15 10:20:30:300 EST] 0000001a Server < doWork Exit\n");
		String out = run(null, "MethodTimeDifference", "trace.log", "0", "individual", "0", "nolog");
		// The unmatched exit leaves doWork on the stack for its own exit.
		assertTrue(out, out.contains("Number of Matches: 1\nNumber of Enters without exits: 0\nNumber of Exits without enters: 1\n"));
		// doWork runs from 100 to 300, so its time is 200.
		assertTrue(out, out.contains("200\t(0000001a) Server.doWork line=1"));
		// exitswithoutenters.log still exists under nolog, but stays empty, and the console does
		// not point to it.
		assertEquals("", read("exitswithoutenters.log"));
		assertFalse(out, out.contains("see exitswithoutenters.log"));
	}

	@Test
	public void rejectsANonNumericThreshold() throws Exception {
		write("trace.log", TRACE);
		// "slow" cannot be parsed as a number. The run prints the NumberFormatException and
		// produces no statistics.
		String out = run(null, "MethodTimeDifference", "trace.log", "slow");
		assertTrue(out, out.startsWith("Unexpected exception occurred:\njava.lang.NumberFormatException"));
		assertFalse(out, out.contains("Statistics"));
	}
}
