/*
 * Runs the CompareJars tool in a child JVM against archives written into the test's temporary
 * folder, and checks the report it prints. writeEars builds two archives that share one entry,
 * differ in another, each hold one entry the other lacks, and both embed an in.jar whose class
 * entries differ in the same ways. The first two tests read that pair with and without
 * -compareEmbedded. The others check that a stored entry equals a deflated one with the same
 * content, and that a missing -fileTwo is rejected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class CompareJarsTest extends ToolRunner {
	/**
	 * In both archives same.txt matches, diff.txt differs only in its last byte, and only1.txt or
	 * only2.txt exists on one side. In the embedded in.jar, A.class differs, Same.class matches,
	 * and Gone.class or New.class exists on one side.
	 */
	private void writeEars() throws Exception {
		write("one.ear", zip(0, "same.txt", "s", "diff.txt", "aaa", "only1.txt", "1",
				"in.jar", zip(0, "p/A.class", "aa", "p/Same.class", "s", "p/Gone.class", "g")));
		write("two.ear", zip(0, "same.txt", "s", "diff.txt", "aab", "only2.txt", "2",
				"in.jar", zip(0, "p/A.class", "ab", "p/Same.class", "s", "p/New.class", "n")));
	}

	@Test
	public void reportsDifferentBytesAndEntriesOnlyInOneArchive() throws Exception {
		// Without -compareEmbedded, in.jar counts as one entry with different bytes, and none of
		// its own entries appear in the report.
		writeEars();
		assertEquals("Comparing corresponding entries:\n"
				+ "\tdiff.txt has different bytes.\n"
				+ "\tin.jar has different bytes.\n"
				+ "Entries in one.ear that are not in two.ear:\n\tonly1.txt\n\n"
				+ "Entries in two.ear that are not in one.ear:\n\tonly2.txt\n\n",
				run(null, "CompareJars", "-fileOne", "one.ear", "-fileTwo", "two.ear"));
	}

	@Test
	public void comparesNestedArchivesByTheirEntries() throws Exception {
		writeEars();
		// With -compareEmbedded yes, in.jar is no longer reported as a whole. Its entries are
		// compared instead, and their names carry an in.jar: prefix where the expected text shows
		// one.
		assertEquals("Comparing corresponding entries:\n"
				+ "\tdiff.txt has different bytes.\n"
				+ "Comparing embedded archive: in.jar\n"
				+ "Comparing corresponding entries:\n"
				+ "\tin.jar:p/A.class has different bytes.\n"
				+ "Entries in one.ear:in.jar that are not in two.ear:in.jar:\n\tin.jar:p/Gone.class\n\n"
				+ "Entries in two.ear:in.jar that are not in one.ear:in.jar:\n\tp/New.class\n\n"
				+ "Entries in one.ear that are not in two.ear:\n\tonly1.txt\n\n"
				+ "Entries in two.ear that are not in one.ear:\n\tonly2.txt\n\n",
				run(null, "CompareJars", "-fileOne", "one.ear", "-fileTwo", "two.ear", "-compareEmbedded", "yes"));
	}

	@Test
	public void findsAStoredAndADeflatedCopyTheSame() throws Exception {
		// There are 100000 random bytes from a fixed seed, so every run gets the same data. Random
		// bytes also make the deflated form differ from the stored form.
		byte[] data = new byte[100000];
		new Random(1).nextBytes(data);
		write("deflated.jar", zip(0, "big.bin", data));
		// A STORED entry needs its size and CRC set before putNextEntry, or ZipOutputStream throws
		// a ZipException.
		ZipEntry entry = new ZipEntry("big.bin");
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(data.length);
		CRC32 crc = new CRC32();
		crc.update(data);
		entry.setCrc(crc.getValue());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream stored = new ZipOutputStream(bytes);
		stored.putNextEntry(entry);
		stored.write(data);
		stored.close();
		write("stored.jar", bytes.toByteArray());
		String out = run(null, "CompareJars", "-fileOne", "stored.jar", "-fileTwo", "deflated.jar");
		// This passes only if entries are compared by their uncompressed content, not by their raw
		// bytes in the archive.
		assertFalse(out, out.contains("has different bytes"));
	}

	@Test
	public void requiresFileTwo() throws Exception {
		// The test writes no one.ear, and the usage message must still be the first thing printed.
		String out = run(null, "CompareJars", "-fileOne", "one.ear");
		assertTrue(out, out.startsWith("Illegal command line, -fileTwo not specified\nCommand line: java CompareJars"));
	}
}
