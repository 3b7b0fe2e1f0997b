/*
 * Reads a trace log line by line and pairs each method enter line (marked " > ") with a later exit
 * line (marked " < ") on the same thread, keeping one stack of entries per thread name. The
 * constructor opens the input and three log writers and reads the break line and optional status
 * frequency. main then calls parseInputFile before printResults, because printResults reports
 * counters filled while parsing and its dump empties the stacks. Matched pairs go to matches.log,
 * unmatched exits to exitswithoutenters.log, and entries skipped by a deeper match to
 * enterswithoutexits.log.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;

public class GenStackTrace {
	/**
	 * Maps a thread name to a Stack of MethodInformation entries; a thread's stack is created on
	 * its first enter line.
	 */
	private Hashtable stacks = new Hashtable();
	private int numberOfEntersWithoutExits = 0;
	private int numberOfExitsWithoutEnters = 0;
	private int numberOfMatches = 0;
	/**
	 * Zero turns progress output off.
	 */
	private int statusFreq = 0;
	/**
	 * Parsing stops once this many lines have been counted; the value is also part of the stack
	 * dump file name.
	 */
	private int breakLine = 0;
	private BufferedReader inp = null;
	/**
	 * Set by the constructor or by parse failures; main checks it before parsing starts.
	 */
	private boolean error = false;
	private BufferedWriter orphanExits, orphanEnters, matchesOutput;

public GenStackTrace(String[] args) {
	// Only two or three arguments are accepted; otherwise the reader and writers stay null and the
	// error flag stops main.
	if ((args.length > 3) || (args.length < 2)) {
		usage();
		setError(true);
	} else {
		try {
			inp = new BufferedReader (new FileReader(args[0]));
			matchesOutput = new BufferedWriter(new FileWriter("matches.log"));
			orphanExits = new BufferedWriter(new FileWriter("exitswithoutenters.log"));
			orphanEnters = new BufferedWriter(new FileWriter("enterswithoutexits.log"));
			// A non-numeric break line throws NumberFormatException, which the catch below turns
			// into the error flag after the output files already exist.
			breakLine = Integer.parseInt(args[1]);
			if (args.length >= 3) {
				statusFreq = Integer.parseInt(args[2]);			
			}
		} catch (Exception e) {
			System.out.println("Unexpected exception occurred:");
			e.printStackTrace();
			setError(true);
		}
	}
} 
/**
 * For "[a] T1 Foo > bar: x", closeBracket becomes 3, so the timestamp is "[a]", the thread is
 * "T1", the class is "Foo" and the method is "bar".
 */
private MethodInformation buildMethodInfo(String line, int lineNumber) {
	int closeBracket = line.indexOf("] ");
	closeBracket++;
	String timeStamp = line.substring(0, closeBracket);

	String restOfLine = line.substring(closeBracket + 1, line.length());
	StringTokenizer partsOfLine = new StringTokenizer(restOfLine);
	String thread = partsOfLine.nextToken();
	String className = partsOfLine.nextToken();

	// The enter marker is looked for first, so the exit marker is only used when no " > " appears.
	int methodStartIndex = line.indexOf(" > ");

	if (methodStartIndex == -1) {
		methodStartIndex = line.indexOf(" < ");
	}

	String method = "";
	if (methodStartIndex != -1) {
		// A colon anywhere after the marker ends the name before a comma or space is tried, so
		// "bar x:y" yields "bar x".
		int endIndex = line.indexOf(":", methodStartIndex + 3);

		// No colon, try a comma
		if (endIndex == -1) {
			endIndex = line.indexOf(",", methodStartIndex + 3);
		}

		// No colon or comma, try a space
		if (endIndex == -1) {
			endIndex = line.indexOf(" ", methodStartIndex + 3);
		}

		// Nothing follows the method name
		if (endIndex == -1) {
			endIndex = line.length();
		}

		method = line.substring(methodStartIndex+3, endIndex);
	}
	return new MethodInformation(thread, className, method, lineNumber, timeStamp);
}
/**
 * Writes every remaining stack to the stacks dump file, emptying the stacks.
 */
private void destructiveDumpStacks() {
	BufferedWriter out = null;
	
	try {
		// With a break line of 5000 the file is stacksdump5000.log.
		out = new BufferedWriter(new FileWriter(new StringBuffer("stacksdump").append(breakLine).append(".log").toString()));
		out.write("####################################################################");
		out.newLine();
		out.write("Note: These stack dumps most likely contain enters without exits along with enters whose exits were not reached in the period of time traced.");   
		out.newLine();
		out.write("####################################################################");
		out.newLine();
	} catch (Exception e) {
		System.out.println("Exception creating stacksdump.log");
	}
	
	// Header and footer are written only for non-empty stacks, with the thread name taken from the
	// top entry.
	Enumeration stackEnum = stacks.elements();
	String threadName;
	Stack stack;
	
	while (stackEnum.hasMoreElements()) {
		try {
			stack = (Stack) stackEnum.nextElement();
			threadName = "";
			
			if (!stack.empty()) {
				threadName = ((MethodInformation) stack.peek()).getThread();
				out.write("**************************************************");
				out.newLine();
				out.write(new StringBuffer("* Start of stack dump for thread ").append(threadName).toString());
				out.newLine();
				out.write("**************************************************");
				out.newLine();
				out.newLine();
			}
			// dumpStack pops every entry, so each stack is empty after this call.
			out.write(dumpStack(stack));
			out.newLine();
			if (threadName.length() != 0) {
				out.write("**************************************************");
				out.newLine();
				out.write(new StringBuffer("* End of stack dump for thread ").append(threadName).toString());
				out.newLine();
				out.write("**************************************************");
				out.newLine();
				out.newLine();
				out.newLine();
			}
		} catch (Exception e) {
		}
	}
	try {
		out.close();
	} catch (Exception e) {
		System.out.println("Exception while closing stacksdump.log");
	}
}
/**
 * Pops the whole stack and returns its entries, bottom first, one per line.
 */
private String dumpStack(Stack stack) {
	if (stack.empty()) {
		return "";
	}
	MethodInformation info = (MethodInformation)stack.pop();
	// The top is popped before the rest is rendered but appended after it, so the output runs
	// bottom first, each entry preceded by a newline; recursion depth equals the stack size.
	return (new StringBuffer(dumpStack(stack))).append("\n").append(info).toString();
}
public boolean getError() {
	return error;
}
/**
 * Drops the leading bracket of each timestamp and returns info2 minus info1 in milliseconds;
 * parsing with a ParsePosition stops at the end of the pattern, so the trailing bracket is
 * ignored.
 */
private long getTimeDifference(MethodInformation info1, MethodInformation info2) {
	String timeStamp1 = info1.getTimeStamp();
	String timeStamp2 = info2.getTimeStamp();
	timeStamp1 = timeStamp1.substring(1, timeStamp1.length());
	timeStamp2 = timeStamp2.substring(1, timeStamp2.length());

	// kk reads hours 1 to 24 and SSS reads milliseconds.
	SimpleDateFormat dateFormat = new SimpleDateFormat("yy.MM.dd kk:mm:ss:SSS z");

	long date1 = dateFormat.parse(timeStamp1, new ParsePosition(0)).getTime();
	long date2 = dateFormat.parse(timeStamp2, new ParsePosition(0)).getTime();

	return date2 - date1;
}
private void handleEntry(MethodInformation info) {
	Stack stack = (Stack)stacks.get(info.getThread());
	try {		
		if (stack == null) {
			// Prints the first enter seen for each thread to standard error.
			System.err.println(info);
			stack = new Stack();
			stacks.put(info.getThread(), stack);
		}
		stack.push(info);
	} catch (Throwable e) {
		System.out.println(new StringBuffer("Unexpected error in handleEntry. ").append(e).toString());
		e.printStackTrace();
	}
}
private void handleExit(MethodInformation info) {
	Stack stack = (Stack)stacks.get(info.getThread());
	try {
		if (stack == null) {
			// An exit on a thread that has never had an enter is counted as orphaned.
			orphanExits.write(info.toString());
			orphanExits.newLine();
			numberOfExitsWithoutEnters++;
		} else {
			// A non-empty result lists the skipped enters; the exit itself matched deeper in the
			// stack and is counted as a match.
			String result = searchStack(stack, info);	
			// null means no entry on the stack matched, and searchStack has pushed back everything
			// it popped.
			if (result == null) {
				numberOfExitsWithoutEnters++;
				orphanExits.write(info.toString());
				orphanExits.newLine();
			} else if (result == ""){
				numberOfMatches++;
			} else {
				numberOfMatches++;
				orphanEnters.write(result);
				orphanEnters.newLine();
			}
		}
	} catch (Throwable e) {
		System.out.println(new StringBuffer("Unexpected error in handleEntry. ").append(e).toString());
		e.printStackTrace();
	}
}
public static void main(String[] args) {
	GenStackTrace trace = new GenStackTrace(args);

	if (trace.getError()) {
		return;
	}

	trace.parseInputFile();
	trace.printResults();
}
public void parseInputFile() {
	System.out.println("This program will create these files:");
	System.out.println("	matches.log");
	System.out.println("	exitswithoutenters.log");
	System.out.println("	enterswithoutexits.log");
	System.out.println("	stacksdump.log");
	
	try {
		int endIndex = -1;
		int entryIndex = -1;
		int lineNumber = 0;
		String timeStamp = null;
		String line = inp.readLine();	
     
		while (line != null) {
			++lineNumber;
			if (statusFreq != 0) {
				if (lineNumber%statusFreq == 0) {
					System.err.println(new StringBuffer("Analyzing line ").append(lineNumber).toString());
				}
			}

			// the line has to start with a date i.e. [ that ends within the first 33 characters
			endIndex = line.indexOf("] ");
			// Skipped lines still count toward lineNumber, but this continue bypasses the break
			// check, so parsing stops at the first recognised line at or past breakLine.
			if ((endIndex == -1) || (endIndex >= 33)) {
				line = inp.readLine();
				continue;
			}
			endIndex++;
			timeStamp = line.substring(0, endIndex);
			// Only lines whose first character is an opening bracket are analysed.
			if (timeStamp.charAt(0) == '[') {
				
				// skip past the token following the date
				endIndex = line.indexOf(" ", endIndex + 1);
				
				// The marker search starts after the token following the timestamp, so a " > "
				// inside that token is not seen.
				entryIndex = line.indexOf(" > ", endIndex + 1);

				if (entryIndex != -1) {
					handleEntry(buildMethodInfo(line, lineNumber));
				} else {
					entryIndex = line.indexOf(" < ", endIndex + 1);
					if (entryIndex != -1) {
						handleExit(buildMethodInfo(line, lineNumber));
					}
				}
			}
			if (lineNumber >= breakLine) {
				break;
			}
			line = inp.readLine();
		}
	} catch (Exception e) {
		System.out.println("Unexpected exception parsing input file:");
		e.printStackTrace();
		setError(true);
	} finally {
		// Closed even when the parse ends with an exception, so the buffered logs are written.
		try {
			inp.close();
			orphanEnters.close();
			orphanExits.close();
			matchesOutput.close();
		} catch (Exception e) {
			System.out.println("Unexpected exception closing files:");
			e.printStackTrace();
			setError(true);
		}
	}
}
/**
 * numberOfEntersWithoutExits counts only entries skipped by a deeper match; entries still on the
 * stacks at the end appear only in the dump.
 */
private void printResults() {
	System.out.println("********************************************************************");
	System.out.println("* Statistics");
	System.out.println("********************************************************************");
	System.out.println(new StringBuffer("Number of Matches: ").append(numberOfMatches).toString());
	System.out.println(new StringBuffer("Number of Enters without exits: ").append(numberOfEntersWithoutExits).toString());
	System.out.println(new StringBuffer("Number of Exits without enters: ").append(numberOfExitsWithoutEnters).toString());
	System.out.println("********************************************************************");
	System.out.println("* Dumping stacks to stacksdump.log");
	destructiveDumpStacks();
	System.out.println("********************************************************************");
	System.out.println("********************************************************************");
	System.out.println("* For a list of exits without enters see exitswithoutenters.log");
	System.out.println("* For a list of enters without exits see enterswithoutexits.log");	
	System.out.println("********************************************************************");
}
/**
 * Pops entries until one matches the exit. Returns "" on an immediate match,
 * the skipped unmatched entries when a deeper match is found, or null (with
 * the stack restored) when nothing matches.
 */
private String searchStack(Stack stack, MethodInformation exit) {
	try {		
		if (stack.empty()) {
			return null;
		}
		// For a stack A, B, C (C on top) and an exit matching A, C and B are popped, A matches and
		// returns "", then B and C are appended, giving "B\nC\n" and adding 2 to the
		// enters-without-exits count; all three leave the stack.
		MethodInformation top = (MethodInformation) stack.pop();

		// The entry matches when its thread, class and method string equals the exit's.
		if ((new StringBuffer(String.valueOf(top.getThread())).append(top.getClassName()).append(top.getMethod()).toString()).equals((new StringBuffer(String.valueOf(exit.getThread())).append(exit.getClassName()).append(exit.getMethod()).toString()))) {
			matchesOutput.write((new StringBuffer(top.toString()).append(" matches ").append(exit.toString()).toString()));
			matchesOutput.newLine();
			return "";
		} else {
			String exitsWithoutEnters = searchStack(stack, exit);
			
			if (exitsWithoutEnters == null) {
				// With no match, each popped entry is pushed back as the recursion unwinds,
				// restoring the original order.
				stack.push(top);
			} else {
				// One count per entry that an exit skipped over.
				numberOfEntersWithoutExits++;
				exitsWithoutEnters = (new StringBuffer(exitsWithoutEnters).append(top.toString()).append("\n")).toString();
			}
			return exitsWithoutEnters;
		}
	} catch (Throwable e) {
		System.out.println(new StringBuffer("Error caught in searchStack:").append(e).toString());
		e.printStackTrace();
		return null;
	}
}
private void setError(boolean error) {
	this.error = error;
}
private void usage() {
	System.out.println("Usage: java GenStackTrace inputFile breakLine [statusFreq]");
	System.out.println("\t"+"inputFile           \t the trace file to analyze");
	System.out.println("\t"+"breakLine           \t the line of the inputFile at which to dump the stacks");
	System.out.println("\t"+"statusFreq          \t will print out a status marker every statusFreq lines");
}
}
