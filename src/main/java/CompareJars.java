import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Compares two zip-format archives entry by entry: reports entries whose bytes differ and entries
 * present in only one archive. Nested .war, .jar, .zip and .ear entries can optionally be compared
 * by their contents instead of raw bytes.
 */
public class CompareJars
{
	/**
	 * Set only by main from -compareEmbedded; read by compareFiles for every entry, so it must be
	 * set before compareFiles runs.
	 */
	static boolean compareEmbeddedArchives = false;
	
	public static void main (String[] args)
	{
		
		// make sure input was specified
		if ( 0 == args.length)
		{
			printUsage();
			return;
		}
		
		// make sure there is an even number of parameters specified
		if ( 0 != (args.length % 2) )
		{
			System.err.println("Illegal command line: Odd number of arguments specified.");
			printUsage();
			return;
		}
		
		// Arguments are taken as name/value pairs, so the even-count check above must come first
		// or parseArgs would read past the end of args.
		Hashtable cmdLineParams = parseArgs(args);
		if (false == validateParameters(cmdLineParams) )
		{
			System.err.println("Illegal command line.");
			printUsage();
			return;
		}

		String fileOne = (String)cmdLineParams.get("-fileOne");
		if ( null == fileOne)
		{
			System.err.println("Illegal command line, -fileOne not specified");
			printUsage();
			return;
		}
		
		String fileTwo = (String)cmdLineParams.get("-fileTwo");
		if ( null == fileTwo)
		{
			System.err.println("Illegal command line, -fileTwo not specified");
			printUsage();
			return;
		}
		
		String compareEmbedded = (String) cmdLineParams.get("-compareEmbedded");
		if (compareEmbedded != null && compareEmbedded.equalsIgnoreCase("yes"))
		{
			compareEmbeddedArchives = true;
		}
		
		// call the compare operation
		compareFiles(fileOne, fileTwo);
	}

	/**
	 * Only entries of the first archive are compared for content; the second pass over the second
	 * archive only lists names missing from the first.
	 */
	private static void compareFiles(String nameOne, String nameTwo)
	{
		try
		{
			ZipFile fileOne = new ZipFile(nameOne);
			ZipFile fileTwo = new ZipFile(nameTwo);
			
			// iterate through each file in the zip to find
			// its corresponding file in the other jar.
			String entryNamesInAButNotB = "";
			Enumeration zipEntries = fileOne.entries();
			ZipEntry tmpZipEntryInB;
			
			System.out.println("Comparing corresponding entries:");
			while ( zipEntries.hasMoreElements())
			{
				ZipEntry tmpZipEntryInA = (ZipEntry)zipEntries.nextElement();
				String tmpZipEntryName = tmpZipEntryInA.getName();
				// Lookup is by exact entry name, so the same class stored under a different path
				// counts as missing on both sides.
				tmpZipEntryInB = fileTwo.getEntry(tmpZipEntryName);
				
				if (null == tmpZipEntryInB)
				{
					entryNamesInAButNotB += "\t" + tmpZipEntryName + "\n";
				}
				else
				{
					
					// getSize returns -1 when the size is unknown, so two unknown sizes compare
					// equal and fall through to the byte comparison.
					long bytesInA = tmpZipEntryInA.getSize();
					long bytesInB = tmpZipEntryInB.getSize();
					
					// See if there are embedded archives that we want to compare
					if ( compareEmbeddedArchives && 
						 ( tmpZipEntryName.endsWith(".war")
						   || tmpZipEntryName.endsWith(".jar")
						   || tmpZipEntryName.endsWith(".zip")
						   || tmpZipEntryName.endsWith(".ear")) )
					{
						System.out.println("Comparing embedded archive: " + tmpZipEntryName);
						// The boolean result is ignored; the embedded comparison prints its own
						// report.
						CompareJars.compareEmbeddedArchives(nameOne,nameTwo,tmpZipEntryName,fileOne.getInputStream(tmpZipEntryInA),fileTwo.getInputStream(tmpZipEntryInB));
					}
					else if (bytesInA != bytesInB)
					{
						System.out.println("\t" + tmpZipEntryName + " has different bytes.");
					}
					else if (false == compareEntryBytes(fileOne.getInputStream(tmpZipEntryInA), fileTwo.getInputStream(tmpZipEntryInB)))
					{
						System.out.println("\t" + tmpZipEntryName + " has different bytes.");
					}
				}
			}
			
			// output entries in a that aren't in b	
			System.out.println("Entries in " + nameOne + " that are not in " + nameTwo + ":");
			System.out.println(entryNamesInAButNotB);
	
			// now we go the other way to see what's in b that's not in a
			// and output that
			String entryNamesInBButNotA = "";
			ZipEntry tmpZipEntryInA;
			zipEntries = fileTwo.entries();
			while (zipEntries.hasMoreElements())
			{
				tmpZipEntryInB = (ZipEntry)zipEntries.nextElement();
				String tmpZipEntryName = tmpZipEntryInB.getName();
				tmpZipEntryInA = fileOne.getEntry(tmpZipEntryName);
				
				if (null == tmpZipEntryInA)
				{
					entryNamesInBButNotA += "\t" + tmpZipEntryName + "\n";
				}
			}
		
			// output entries in b that aren't in a
			System.out.println("Entries in " + nameTwo + " that are not in " + nameOne + ":");
			System.out.println(entryNamesInBButNotA);
	
			// Reached only when no exception is thrown; an IOException part way through leaves
			// both files open.
			fileOne.close();
			fileTwo.close();
		}
		catch (java.io.IOException e)
		{
			System.err.println("An IOException was caught: " + e.getMessage());
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true only when both streams end together with equal bytes; any read error counts as
	 * different.
	 */
	private static boolean compareEntryBytes(InputStream a, InputStream b)
	{
		try
		{
			int tmpBufSize = 20480;
			byte compareBufA[] = new byte[tmpBufSize];
			byte compareBufB[] = new byte[tmpBufSize];
			int bytesReadFromA = tmpBufSize;
			int tmpBytesReadFromB;
			
			while (bytesReadFromA > 0)
			{
				// Each buffer is filled before the counts are compared, so a stream that returns
				// short reads (a deflated entry) lines up with one that does not (a stored entry).
				bytesReadFromA = readBlock(a, compareBufA);
				tmpBytesReadFromB = readBlock(b, compareBufB);
				if (bytesReadFromA != tmpBytesReadFromB)
				{
					return false;
				}
				else if (-1 == bytesReadFromA)
				{
					// Both streams hit end of stream in the same round, meaning all earlier blocks
					// matched.
					return true;
				}
				else
				{
					// compare the contents of the buffers
					for (int i=0; i < bytesReadFromA; i++)
					{
						if (compareBufA[i] != compareBufB[i])
						{
							return false;
						}
					}
				}
			}
			return true;
		}
		catch (IOException e)
		{
			System.err.println("Exception while reading from jar entries.");
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Reads until buf is full or the stream ends; returns the count read, or -1 when the stream
	 * was already at its end.
	 */
	static int readBlock(InputStream in, byte[] buf) throws IOException
	{
		int total = 0;
		int count = 0;
		while (total < buf.length && (count = in.read(buf, total, buf.length - total)) != -1)
		{
			total += count;
		}
		return (0 == total) ? -1 : total;
	}

	/**
	 * Loads both nested archives fully into memory and compares them by entry name. It always
	 * returns false, whatever it finds.
	 */
	private static boolean compareEmbeddedArchives(String zipFileA, String zipFileB, String entryName, InputStream a, InputStream b)
	{
		try
		{
			
			
			// read embedded archive in A into a hashtable of
			// entry name to byte arrays
			Hashtable embeddedArchiveA = readZipEntries(a);
			// Each stream is read to its end here; a stream that is not a readable zip yields an
			// empty table, so all of its entries show up as missing rather than as an error.
			Hashtable embeddedArchiveB = readZipEntries(b);
						
			// iterate through each file in A to find
			// its corresponding file in the other jar.
			String entryNamesInAButNotB = "";

			Enumeration hashEnumerate;
			// Hashtable key order is unspecified, so the order of reported entries can vary from
			// run to run.
			hashEnumerate = embeddedArchiveA.keys();
			
			String tmpZipEntryNameInA;
			byte[] tmpZipEntryBytesInA;
			byte[] tmpZipEntryBytesInB;
			
			System.out.println("Comparing corresponding entries:");
			while ( hashEnumerate.hasMoreElements())
			{
				tmpZipEntryNameInA = (String)hashEnumerate.nextElement();
				tmpZipEntryBytesInA = (byte[])embeddedArchiveA.get(tmpZipEntryNameInA);
				tmpZipEntryBytesInB = (byte[])embeddedArchiveB.get(tmpZipEntryNameInA);
				
				if (null == tmpZipEntryBytesInB)
				{
					entryNamesInAButNotB += "\t" + entryName + ":" + tmpZipEntryNameInA + "\n";
				}
				else
				{
					// Lengths are checked first so the byte loop below can index both arrays with
					// the same index.
					if ( tmpZipEntryBytesInA.length != tmpZipEntryBytesInB.length  )
					{
						System.out.println("\t" + entryName + ":" + tmpZipEntryNameInA + " has different bytes.");
					}
					else
					{
						int i = 0;
						while (i < tmpZipEntryBytesInA.length )
						{
							if (tmpZipEntryBytesInA[i] != tmpZipEntryBytesInB[i])
							{
								System.out.println("\t" + entryName + ":" + tmpZipEntryNameInA + " has different bytes.");
								// Stop at the first differing byte so each entry is reported at
								// most once.
								break;
							}
							i++;
						}
					}
				}
			}
			
			// output entries in a that aren't in b	
			System.out.println("Entries in " + zipFileA + ":" + entryName + " that are not in " + zipFileB + ":" + entryName + ":");
			System.out.println(entryNamesInAButNotB);
	
			// now we go the other way to see what's in b that's not in a
			// and output that
			String entryNamesInBButNotA = "";
			hashEnumerate = embeddedArchiveB.keys();
			while (hashEnumerate.hasMoreElements())
			{
				tmpZipEntryNameInA = (String)hashEnumerate.nextElement();
				tmpZipEntryBytesInA = (byte[])embeddedArchiveA.get(tmpZipEntryNameInA);
				
				if (null == tmpZipEntryBytesInA)
				{
					// Unlike the first list, these names are not prefixed with the embedded
					// archive name.
					entryNamesInBButNotA += "\t" + tmpZipEntryNameInA + "\n";
				}
			}
		
			// output entries in b that aren't in a
			System.out.println("Entries in " + zipFileB + ":" + entryName + " that are not in " + zipFileA + ":" + entryName + ":");
			System.out.println(entryNamesInBButNotA);
						
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// The result carries no meaning; callers must not rely on it.
		return false;
	}
	
	// Reads each entry in the Zip
	// archive pointed to by input,
	// and inserts each entry into a table
	// where the keys are the entry names and
	// the values are byte arrays containing
	// the entry data.
	private static Hashtable readZipEntries(InputStream input)
	{
		Hashtable entries = new Hashtable();
		
		try
		{
			// Entries are read one after another from the single stream; getNextEntry moves past
			// whatever is left of the current entry.
			ZipInputStream zis = new ZipInputStream(input);
			ZipEntry workEntry = zis.getNextEntry();
			
			while (workEntry != null)
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int nNumberOfBytesRead = 0;
				while (nNumberOfBytesRead != -1)
				{
					byte[] byteBufferArray = new byte[20000];
					// read returns -1 at the end of the current entry rather than at the end of
					// the whole archive, which is what ends the inner loop per entry.
					nNumberOfBytesRead = zis.read(byteBufferArray,0,20000);
					
					if (nNumberOfBytesRead != -1)
					{
						baos.write(byteBufferArray, 0, nNumberOfBytesRead);
					}
				}
				
				byte[] byteArrayRead = baos.toByteArray();
				
				baos.close();
	
				// A duplicate entry name replaces the earlier bytes, so only the last copy is
				// compared.
				entries.put(workEntry.getName(), byteArrayRead);

				workEntry = zis.getNextEntry();
			}
		}
		catch (Exception e)
		{
			System.out.println("Caught exception while reading Zip entries from embedded archive " +
							   "input stream.");
			e.printStackTrace();
		}
		
		return entries;
	}
	
	private static void printUsage()
	{
		System.out.print("Command line: ");
		System.out.println("java CompareJars -fileOne fileToCompare -fileTwo fileToCompare2 -compareEmbedded (yes|no)");
		System.out.println("The program will compare the bytes of corresponding entries as well as output");
		System.out.println("a list of entries that each archive has that the other does not.");
		System.out.println("The compareEmbedded parameter specifies whether or not to compare the entries of");
		System.out.println("embedded archives.  If 'yes' the entries of embedded archives will be compared, if 'no'");
		System.out.println("the bytes of the embedded archives will be compared like any other file.");
		System.out.println("The default of the compareEmbedded parameter is 'no'");
	}


	/**
	 * Requires an even-length array; an odd length would throw ArrayIndexOutOfBoundsException on
	 * the last value. A repeated option name keeps its last value.
	 */
	private static Hashtable parseArgs(String[] args)
	{
		Hashtable argList = new Hashtable();
		
		for (int i=0; i< args.length;i+=2)
		{
			argList.put(args[i], args[i+1]);
		}
		
		return argList;
	}

	/**
	 * Rejects any unknown option name. It does not check that the required options are present;
	 * main does that.
	 */
	private static boolean validateParameters(Hashtable fnTable)
	{
		Enumeration paramNames = fnTable.keys();
		String param;
		while ( paramNames.hasMoreElements())
		{
			param = (String)paramNames.nextElement();
			
			if ( !param.equals("-fileOne") && 
				 !param.equals("-fileTwo") &&
				 !param.equals("-compareEmbedded"))
			{
				System.err.println("Invalid argument: " + param);
				return false;
			}
		}
	       	return true;
	}

}
