import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Base of the tool tests: starts a tool in a child JVM as a user does, with a fresh temporary
 * working folder per test, and writes and reads files relative to that folder.
 */
public abstract class ToolRunner {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs tool with target/classes, and extraJar when given, on -cp; returns stdout and stderr. */
	protected String run(String extraJar, String tool, String... args) throws Exception {
		// Relative to the test JVM's working folder, so the tools must be compiled there first.
		String classPath = new File("target/classes").getAbsolutePath();
		if (extraJar != null) {
			classPath += File.pathSeparator + new File(tmp.getRoot(), extraJar);
		}
		List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp", classPath, tool));
		command.addAll(Arrays.asList(args));
		// Output goes to a file, not a pipe, so a talkative child cannot block on a full pipe
		// buffer. newFile creates it in the root, so read(getName()) finds it.
		File output = tmp.newFile();
		// Running in the per-test folder makes relative paths in args resolve there. Stderr is
		// merged into the same file.
		Process process = new ProcessBuilder(command).directory(tmp.getRoot()).redirectErrorStream(true).redirectOutput(output).start();
		// A hung tool is killed after 60 seconds and fails the test instead of stalling the build.
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new AssertionError(tool + " did not end");
		}
		return read(output.getName());
	}

	/** Bytes of a zip of the given entries, each a name then a String or byte[], stamped with time. */
	protected static byte[] zip(long time, Object... entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		// Entries come in name/content pairs. An odd count throws ArrayIndexOutOfBoundsException,
		// and a name ending in "/" with "" gives a directory entry.
		for (int i = 0; i < entries.length; i += 2) {
			ZipEntry entry = new ZipEntry((String) entries[i]);
			// A fixed stamp keeps the bytes independent of the clock, so equal inputs give equal
			// zips.
			entry.setTime(time);
			zip.putNextEntry(entry);
			zip.write(toBytes(entries[i + 1]));
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}

	/** Writes a String or byte[] to a file under the working folder, making its parent folders. */
	protected File write(String path, Object content) throws IOException {
		File file = new File(tmp.getRoot(), path);
		// The parent is never null, since every path is resolved under the root.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), toBytes(content));
		return file;
	}

	protected String read(String path) throws IOException {
		// UTF-8, matching how toBytes encodes Strings.
		return new String(Files.readAllBytes(new File(tmp.getRoot(), path).toPath()), "UTF-8");
	}

	private static byte[] toBytes(Object content) throws IOException {
		// Anything that is not a byte[] is cast to String, so other types throw
		// ClassCastException.
		return content instanceof byte[] ? (byte[]) content : ((String) content).getBytes("UTF-8");
	}
}
