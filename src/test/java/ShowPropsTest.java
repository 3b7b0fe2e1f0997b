/*
 * Runs ShowProps to print named system properties in reverse argument order (null when unset), or
 * every property when given no arguments.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShowPropsTest extends ToolRunner {
	@Test
	public void printsNamedPropertiesInReverseOrderOrAllWithoutArguments() throws Exception {
		// The child JVM is started from this JVM's java.home, so both report the same value.
		String home = System.getProperty("java.home");
		assertEquals("no.such.property:null\njava.home:" + home + "\n", run(null, "ShowProps", "java.home", "no.such.property"));

		String all = run(null, "ShowProps");
		assertTrue(all, all.contains("java.home:" + home + "\n"));
		assertTrue(all, all.contains("path.separator:" + System.getProperty("path.separator") + "\n"));
	}
}
