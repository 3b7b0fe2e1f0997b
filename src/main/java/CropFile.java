/*
 * Copies the lines of a text file into a new file, cut at a break line that is picked either by
 * its 1-based line number or as the first line containing a given substring. main turns the
 * flag/value argument pairs into a table and checks the flag names, then builds a CropFile whose
 * constructor opens both files and loads the break settings into fields. parseInputFile streams
 * the input through writeLine, and done closes both files; main skips both calls when the
 * constructor has flagged an error.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.Hashtable;

public class CropFile
{
	/**
	 * Both stay null until the constructor opens them; the input is opened first, so a failure
	 * there leaves both null.
	 */
	private BufferedReader 	inp = null;
	/**
	 * Set by the constructor's failure paths and by parseInputFile; main reads it only once, right
	 * after construction.
	 */
	private boolean			error = false;
	private BufferedWriter  outfile = null;
	private String breakString = null;
	/**
	 * Compared with a counter that starts at 1, so a value of 0 or below never matches:
	 * keep-before then copies every line and keep-after copies none.
	 */
	private int breakLineNumber = 0;
	private boolean useBreakString = false;
	/**
	 * Defaults to keeping the head of the file when -keep is absent.
	 */
	private boolean keepBeforeBreak = true;

	
	public CropFile(Hashtable cmdLineParms)
	{
		
		try
		{
			String inFileName = (String)cmdLineParms.get("-inFile");
			// open the input file
			inp = new BufferedReader(new FileReader(inFileName));
			System.out.println("Input File: " + inFileName);
		
			String outFileName = (String)cmdLineParms.get("-outFile");	
			// open the output file
			outfile = new BufferedWriter(new FileWriter(outFileName));
			System.out.println("Output File: " + outFileName);
			
			String breakLineNoStr = (String)cmdLineParms.get("-line");
			// When -line is given, -string is never read, so -line wins if both are passed.
			if ( null != breakLineNoStr)
			{
				// the break criteria is the line number
				useBreakString = false;
				
				try
				{
					breakLineNumber = Integer.parseInt(breakLineNoStr);
					System.out.println("Break line: " + breakLineNumber);
				}
				catch (Exception e)
				{
					System.err.println("An error occurred when trying to get the line number " + breakLineNoStr);
					setError(true);
					// Leaves the constructor early, so -keep is not read.
					return;
				}
			}
			else
			{
				String tmpStr = (String)cmdLineParms.get("-string");
				if ( null != tmpStr)
				{
					useBreakString = true;
					breakString = tmpStr;
					System.out.println("Break string: '" + breakString + "'");
				}
				else
				{
					System.out.println("You must specify -string or -line");
					printUsage();
					// With no break criterion the error is set, but the -keep handling below still
					// runs.
					setError(true);
				}
			}
			
			String keepStr = (String)cmdLineParms.get("-keep");
			if (keepStr != null)
			{
				// Any value except "before", in any letter case, selects keep-after.
				if (keepStr.equalsIgnoreCase("before"))
					keepBeforeBreak = true;
				else
					keepBeforeBreak = false;
			}
			
			// Let the user know what we're doing
			if (keepBeforeBreak)
			{
				System.out.println("The output file will contain everything BEFORE the break criteria.");
			}
			else
			{
				System.out.println("The output file will contain everything AFTER the break criteria.");
			}
		}
		catch(Exception e)
		{
			System.out.println("Unexpected exception occurred:");
			e.printStackTrace();
			setError(true);
		}
						
	}
	
	public void parseInputFile()
	{
		int lineNo = 0;
		try
		{

			System.out.println("Parsing input file.");
			String line = inp.readLine();
			boolean breakHit = false;
			while (line != null)
			{
				lineNo++;
				if (lineNo % 10000 == 0)
					System.out.println("On line " + lineNo);
				
				// The test stops after the first match; only one break line is ever found.
				if (!breakHit)
				{
					if (useBreakString)
					{
						if (line.indexOf(breakString) != -1)
						{
							breakHit = true;
						}
					}
					else
					{
						if (lineNo == breakLineNumber)
						{
							breakHit = true;
						}
					}
					
					if (breakHit)
						System.out.println("Break line hit.");
				}
				
				// The break line itself is written in both modes; for lines A, B, C with B as the
				// break, keep-before writes A and B, and keep-after writes B and C.
				if (keepBeforeBreak)
				{
					writeLine(line);
				}
				else if (breakHit)
				{
					writeLine(line);
				}
				
				// If we hit the break criteria and we're only supposed to keep
				// everything before that then we're done. We'll skip
				// reading the rest of the file.
				if (breakHit && keepBeforeBreak)
				{
					// Returns before the next readLine, so the rest of the input is never read.
					return;
				}
				
				line = inp.readLine();
			}
		}
		catch (Exception e)
		{
			System.out.println("Unexpected exception parsing input file:");
			e.printStackTrace();
			setError(true);
		}
	}
	
	/**
	 * A write failure is printed but does not set the error flag, and parsing goes on with the
	 * next line.
	 */
	public void writeLine(String lineToWrite)
	{
		try
		{
			outfile.write(lineToWrite);		
			outfile.newLine();
		}
		catch (Exception e)
		{
			System.out.println("Unexpected exception in writeLine");
			e.printStackTrace();
		}
	}

	public boolean getError()
	{
		return error;
	}
	
	/**
	 * Nothing is closed when the input never opened; then the writer was never created either.
	 * The writer is closed first so its buffered lines are written whatever the reader does, and a
	 * failure to write them is reported.
	 */
	public void done()
	{
		if (inp != null)
		{
			try
			{
				outfile.close();
				inp.close();
			}
			catch (Exception e)
			{
				System.out.println("Unexpected exception closing files:");
				e.printStackTrace();
			}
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

		
		CropFile cf = new CropFile(cmdLineParams);
		// On error the process just ends, so done is not called.
		if (cf.getError())
			return;
		
		cf.parseInputFile();
		cf.done();
	}

	private void setError(boolean b)
	{
		error = b;
	}
	
	/**
	 * Pairs each flag with the argument after it; a repeated flag keeps its last value, and main
	 * has already made sure the count is even.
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
	 * Checks only the flag names; which flags are present is checked later in the constructor.
	 */
	private static boolean validateParameters(Hashtable fnTable)
	{
		Enumeration paramNames = fnTable.keys();
		String param;
		while ( paramNames.hasMoreElements())
		{
			param = (String)paramNames.nextElement();
			
			if ( !param.equals("-inFile") && 
				 !param.equals("-outFile") &&
				 !param.equals("-line") && 
				 !param.equals("-string") &&
				 !param.equals("-keep"))
			{
				System.err.println("Invalid argument: " + param);
				return false;
			}
		}
    	return true;
	}
	
	private static void printUsage()
	{
		System.out.println("Usage: java CropFile -inFile inputFile -outFile outputFile -keep before|after (-line lineNo)|(-string breakString)");
	}
	
}
