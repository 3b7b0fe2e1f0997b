/*
 * Searches every .jar and .zip file in a directory tree for entries whose names contain a search
 * string, taken either from the command line or from each entry name of another archive.
 * validateParameters does more than check: it fills the static fields that choose the mode, the
 * search value, the start directory, and whether to recurse or print progress, so it must run
 * before searchForFile or jarInput. main then calls searchForFile once, or passes the archive to
 * jarInput, which calls searchForFile once for each of its entries. Matches are printed as they
 * are found, and the boolean results only decide whether a not-found line is printed.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipFile;

public class FindClass
{
	// Variables
	private static boolean singleFile = true;
	/**
	 * Set once by validateParameters from the command line and read later by the search methods;
	 * recurse is on and verbose is off unless the arguments change them.
	 */
	private static boolean	recurse = true;
	private static String	rootSearchDir = null;
	private static String   searchValue = null;
	private static boolean  verbose = false;
	
	/**
	 * Each qualifying entry of inputJar starts a full, separate scan of the tree under searchDir,
	 * so the work grows with the entry count times the size of the tree.
	 */
	private static void jarInput(String inputJar, String searchDir)
	{
		try
		{
			ZipFile jf = new ZipFile(inputJar);

			// For each zip entry
			Enumeration zipEntries = jf.entries();
			while ( zipEntries.hasMoreElements())
			{
				// ZipEntry.toString returns the entry name, so this is the same string getName
				// would give.
				String entryName = zipEntries.nextElement().toString();
				// Names ending in "/" are directory entries; skipping them and the manifest leaves
				// only file entries to search for.
				if (!entryName.endsWith("/") && !entryName.equals("META-INF/MANIFEST.MF"))
				{
					// search all the zips and jars under searchDir for entryName
					System.out.println("Searching for " + entryName);
					System.out.println("*******************************");
					// The full entry path, such as a/b/Foo.class, is used as the substring, so a
					// hit needs the same package path in the other archive.
					if (false == searchForFile(entryName, searchDir))
					{
						System.out.println(entryName + " not found!");
					}
				}
			}
			jf.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	 
	public static void main(String[] args)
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
		
		Hashtable cmdLineParams = parseArgs(args);
		if (false == validateParameters(cmdLineParams) )
		{
			printUsage();
			return;
		}
		

		// singleFile was set to false by validateParameters when -inputJar was given; in that mode
		// searchValue holds the archive path, not a search string.
		if (true == singleFile)
		{
			System.out.println("Searching for " + searchValue);
			System.out.println("*******************************");
			if (false == searchForFile(searchValue, rootSearchDir))
			{
				System.out.println(searchValue + " not found!");
			}
		}
		else // must be inputJar
		{
			jarInput(searchValue, rootSearchDir);
		}
		
	}

	/**
	 * Pairs each flag with the argument after it, and a repeated flag keeps its last value; main
	 * has already rejected an odd argument count.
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
	
	private static void printUsage()
	{
		
		System.out.println("Command usage: java FindClass (-singleFile searchString)|(-inputJar fileName) -searchDir directoryToSearch [-recurse (yes|no)] [-verbose (yes|no)]");
		System.out.println("\nThis program takes either an single search string (-singleFile) or a Jar file and a search directory.");
		System.out.println("If the program is given a single search string it will search all the Jar and zip files in the search");
		System.out.println("directory for entries matching the string *searchString* where the *'s are wildcards.");
		System.out.println("The matching in the search is case sensitive.");
		System.out.println("To avoid getting hits on package names specify the search string with a preceeding '/' and a following '.class' ");
		System.out.println("\nIf the program is given an inputJar it will search every zip and jar file in the search directory for every entry");
		System.out.println("in the input jar with the exception of the manifest file and directories.");
		System.out.println("Optional parameters:");
		System.out.println("\t-recurse (yes|no) - allows you to specify whether or not to recurse to subdirectories of the search directory.");
		System.out.println("\t\tThe default is yes");
		System.out.println("\t-verbose (yes|no) - allows you to specify whether to output information on how the search is progressing.");
		System.out.println("\t\tThe default is no.");
		System.out.println("\nUsage Examples:");
		System.out.println("java FindClass -singleFile com/ibm/ejs/sm/server/AdminServer. -searchDir c:\\websphere\\appserver\\lib");
		System.out.println("\tThis will search for the AdminServer class in the specified package in all the jars and zips in the search directory.");
		System.out.println("java FindClass -singleFile /Servlet.class -searchDir c:\\websphere\\appserver\\lib");
		System.out.println("\tThis will search for all classes named Servlet in all the zips and jars in the search directory.");
		System.out.println("java FindClass -singleFile Servlet -searchDir c:\\websphere\\appserver\\lib");
		System.out.println("\tThis will search for all files whose name and/or package includes \"Servlet\" in all the zips and jars in the search directory.");
		System.out.println("java FindClass -inputJar PQ48816.jar -searchDir c:\\websphere\\appserver\\lib");
		System.out.println("\tThis will search for all files in PQ48816.jar in all the jars and zips in the search directory.");
        System.out.println("\nIf you encounter this error while running on an iSeries:");
        System.out.println("\tjava.lang.NoSuchMethodError\n\tjava/lang/Error.<init>()V+1 (Error.java:43)\n\tFindClass.searchForFile(Ljava/lang/String;Ljava/lang/String;)Z+0 (FindClass.java:71)\n\tFindClass.main([Ljava/lang/String;)V+0 (FindClass.java:15)");
        System.out.println("Add -Djava.version=1.2 to the command line like this: java -Djava.version=1.2 FindClass ...");
			
	}
		
	/**
	 * Returns true if any archive in dirName, or in any subdirectory when recursing, has an entry
	 * whose name contains fileName; each match is printed as it is found.
	 */
	private static boolean searchForFile(String fileName, String dirName)
	{
		// Progress is shown only when both recurse and verbose are on, so a single-level verbose
		// search prints no directory lines.
		if ((recurse) && (verbose))
		{
			System.out.println("\tAnalyzing directory:" + dirName);
		}
		
		try
		{
			boolean bFileFound = false;
			File dirHandle = new File(dirName);
			
			File[] listOfFiles = dirHandle.listFiles();
			// listFiles gives null when dirName is not a readable directory; that counts as not
			// found in this branch.
			if (null == listOfFiles)
			{
				System.err.println("Couldn't read from directory: " + dirName);
				return false;
			}
			
			for ( int i=0; i < listOfFiles.length; i++)
			{
				if ( (true == recurse ) && (listOfFiles[i].isDirectory()))
				{
					// Whatever the subdirectory call returns is ORed into the result, so one hit
					// anywhere below makes this level return true as well.
					bFileFound = searchForFile(fileName, listOfFiles[i].toString() ) | bFileFound;					
				}
				String currentElement = listOfFiles[i].toString();
				// Only the name suffix is checked, and it is case-sensitive: files ending in .JAR
				// or .ZIP are not opened.
				if (currentElement.endsWith(".jar") || (currentElement.endsWith(".zip")))
				{
					// go through the zip and see if fileName is in it. An archive that can't be
					// opened is reported and skipped, and the search goes on with the next file.
					try (ZipFile zf = new ZipFile(currentElement))
					{
						// For each zip entry
						Enumeration zipEntries = zf.entries();
						while ( zipEntries.hasMoreElements())
						{
							String entryName = zipEntries.nextElement().toString();
							// A plain case-sensitive substring test; "Servlet" matches both
							// package paths and class names, which is why a leading "/" and a
							// trailing ".class" narrow the hits.
							int matchIndex = entryName.indexOf(fileName);
				
							if (-1 != matchIndex)
							{
								System.out.println("   Found in " + currentElement + " as " + entryName);
								bFileFound = true;
							}
						}
					}
					catch (FileNotFoundException fnf)
					{
						// FileNotFoundException is caught before IOException because it is a
						// subclass of it; it is printed only in verbose mode, while any other read
						// failure is always printed.
						if ( true == verbose ) 
						{
							fnf.printStackTrace();
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
			
			// Reached after every file in the directory has been tried, so a hit early on does not
			// stop the scan.
			return bFileFound;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Besides checking the flags, it sets the static search state; it returns false when flags are
	 * unknown, when neither or both of -singleFile and -inputJar are given, or when the current
	 * directory cannot be resolved.
	 */
	private static boolean validateParameters(Hashtable fnTable)
	{
		Enumeration paramNames = fnTable.keys();
		String param;
		while ( paramNames.hasMoreElements())
		{
			param = (String)paramNames.nextElement();
			if ( !param.equals("-inputJar") && 
				 !param.equals("-singleFile") &&
				 !param.equals("-searchDir") &&
				 !param.equals("-recurse") && 
				 !param.equals("-verbose"))
			{
				System.err.println("Invalid argument: " + param);
				return false;
			}
		}

		String singleFileNameParam = (String) fnTable.get("-singleFile");
		String inputJarNameParam = (String) fnTable.get("-inputJar");
		String dotClass = ".class";
		String divClass = "/class";
		if ( (null != singleFileNameParam) && (null != inputJarNameParam) )
		{
			System.err.println("Illegal command line. You can't specify both singleFile and inputJar");
			return false;
		}
		if ( (null == singleFileNameParam) && (null == inputJarNameParam) )
		{
			System.err.println("Illegal command line. You must specify either singleFile or inputJar");
			return false;
		}
		
		// we know that either -singleFile or -inputJar was specified
		if ( null == singleFileNameParam)
		{
			// The -inputJar value is kept as given; only a -singleFile value goes through the
			// dot-to-slash change below.
			singleFile = false;
			searchValue = inputJarNameParam;
		}
		else
		{
			// If a .class is specified then convert, for example com.ibm.foo.class to com/ibm/foo.class
			searchValue = singleFileNameParam.replace('.','/');
			// Dots become slashes first, so "a.b.Foo.class" turns into "a/b/Foo/class" (13
			// characters); the index is 13 - 6 = 7, where "/class" starts, and the result is
			// "a/b/Foo" + ".class" = "a/b/Foo.class". A value shorter than "/class" gives a
			// negative index and is left as it is.
			int searchValueLastIdx = searchValue.length() - divClass.length();
			if (searchValueLastIdx >= 0 && searchValue.lastIndexOf(divClass) == searchValueLastIdx)
			{
				// then chop off the /class and append .class
				searchValue = searchValue.substring(0,searchValueLastIdx) + dotClass;
			}
		}
		
		String recurseParam = (String)fnTable.get("-recurse");
		if ( null != recurseParam)
		{
			// Only "no", in any letter case, turns recursion off; any other value keeps it on.
			if (recurseParam.equalsIgnoreCase("no"))
			{
				recurse = false;
			}
		}

		String verboseParam = (String)fnTable.get("-verbose");
		if ( null != verboseParam)
		{
			// Only "yes", in any letter case, turns verbose output on.
			if (verboseParam.equalsIgnoreCase("yes"))
			{
				verbose = true;
			}
		}
		
		String searchDirParam = (String) fnTable.get("-searchDir");
		if (null != searchDirParam)
		{
			// The given directory is stored without any check; a directory that cannot be read is
			// reported later by searchForFile.
			rootSearchDir = searchDirParam;
			return true;
		}
		
		// If we got to here then the -searchDir wasn't specified, so we
		// take the current working directory.
		File tmpFile = new File(".");
		System.out.println("Search directory is not specified. The current directory ('.') will be searched.");

		try
		{
			System.out.println("Current Directory is " + tmpFile.getCanonicalPath());
			// The canonical path is stored so that progress and match messages show a full path
			// rather than ".".
			rootSearchDir = tmpFile.getCanonicalPath();
		}
		catch(IOException e)
		{
			e.printStackTrace();
			// Returning false makes main print the usage text and stop without searching.
			return false;
		}

		return true;
		
	}
}
