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
import java.util.Vector;

/**
 * MethodTimeDifference will parse out the method entries and exits of a tracefile
 * and report how long the methods took.  A trace line is expected to start with a
 * time stamp in brackets, followed by the thread id and the class name.  Method
 * entries contain " > " and method exits contain " < ", each followed by the
 * method name.
 * <br><br>
 * The method timing comes from comparing the time stamps of the enter and
 * exit lines of the trace file. Because of how long it takes to write 
 * information to the tracefile this approach may lead to some unintended consequences
 * such as the passed time might be larger than the actual time spent in the method.
 * <br><br>
 * A possible usage of MethodTimeDifference would be to perform the following two commands.
 * <br>
 * <tr><td>java MethodTimeDifference mytrace.log 500 individual 3000</td></tr> 
 * <br>(Individual results, with a status message every 3000 lines)
 * <br>
 * <tr><td>java MethodTimeDifference mytrace.log 500 3000  > job1</td></tr> 
 * <br>(Combined results, redirecting the screen output to job1)
 */
public class MethodTimeDifference {
	//Hash of Stacks, keyed by thread ID
	private Hashtable stacks = new Hashtable();
	/**
	 * Filled only in individual mode, and only with matches whose time is at or above the threshold.
	 */
	private Vector matches = new Vector();
	/**
	 * Combined mode totals keyed by "className.method"; each value is a Long[4] of total time,
	 * call count, minimum and maximum.
	 */
	private Hashtable matchesHash = new Hashtable();
	/**
	 * An enter counted here is one skipped over when an exit matched an entry deeper in the same
	 * thread's stack; enters still stacked at the end are only dumped, not counted.
	 */
	private int numberOfEntersWithoutExits = 0;
	private int numberOfExitsWithoutEnters = 0;
	private int numberOfMatches = 0;
	
	/** Methods that take less than this many milliseconds are not printed. */
	private long threshhold = 0;
	
	/**
	 * Zero turns off the status messages; a negative value would fail only if it divides evenly,
	 * so any nonzero value prints every |statusFreq| lines.
	 */
	private int statusFreq = 0;
	private String outputFormat = "combined";
	private BufferedReader inp = null;
	private boolean error = false;
	
	/** Logging stuff **/
	private BufferedWriter orphanExits;
	private BufferedWriter orphanEnters;
	
	/**
	 * Set only when a fifth argument equals "nolog" ignoring case; the orphan files are still
	 * created, just left empty.
	 */
	private boolean ignoreOrphans = false;
		
	//********************************************************
	//* 								Setup and initialization
	//********************************************************
	
/**
* Allows the user to specify various options.
* 
* @param	args String[] specifies what the user wants/expects
*/	
	public MethodTimeDifference(String[] args) {
		// Zero arguments or more than five prints usage and sets the error flag, so main stops
		// before any file is opened.
		if (args.length > 5 || args.length == 0) {
			usage();
			setError(true);
		}
		else {
			try {
				inp = new BufferedReader(new FileReader(args[0]));
				// Both orphan logs are opened, and truncated, in the working directory even when
				// "nolog" is given, because that option is read after this.
				orphanExits = new BufferedWriter(new FileWriter("exitswithoutenters.log"));
				orphanEnters = new BufferedWriter(new FileWriter("enterswithoutexits.log"));
	
				if (args.length >= 2) {
					// A non-numeric threshold throws here; the catch below reports it and sets the
					// error flag, so no parsing happens.
					threshhold = Long.parseLong(args[1]);
				}
				if (args.length >= 3) {
					// Any value other than "individual" (ignoring case) falls through to combined
					// output.
					outputFormat = args[2];
				}
				if (args.length >= 4) {
					statusFreq = Integer.parseInt(args[3]);
				}
				if (args.length >= 5 && args[4].compareToIgnoreCase("nolog") == 0) {
					ignoreOrphans = true;
				}
				
			}
			catch (Exception e) {
				System.out.println("Unexpected exception occurred:");
				e.printStackTrace();
				setError(true);
			}
		}
	}
	
/**
*Walk through input file and build the Method stacks and look for mismatches.
*The method also logs the unmatches to the orphan logs.
*/
	public void parseInputFile() {
		System.out.println("This program will create these files:");
		System.out.println("\texitswithoutenters.log");
		System.out.println("\tenterswithoutexits.log");
		System.out.println("\tstacksdump.log");
		try {
			int num = -1;
			int lineNum = 0;
			String line = null;
			
			line = inp.readLine();
			while (line != null) {
				lineNum++;
				if (statusFreq != 0 && (lineNum % statusFreq) == 0) {
					System.err.println("Analyzing line " + lineNum);
				}
				
				//See if we have a real log line - i.e. starts with "[dddddddd@_name]"
				//(The [] are literal) where the d's are the thread id.  Let's assume if
				//there is a "] " before position 33 we probably have a real
				//tracefile line.
				num = line.indexOf("] ");
				
				// A "] " at position 33 or later, or none at all, means the line is a continuation
				// or header and is skipped.
				if (num != -1 && num < 33) {
					num++;
					if (line.substring(0,num).charAt(0) == '[') {
						//End of the thread id that follows the time stamp
						int threadEnd = line.indexOf(" ", num+1);
						// An enter marker is tested first, so a line holding both " > " and " < "
						// after the thread id is always treated as an entry.
						num = line.indexOf(" > ", threadEnd+1);
						if (num != -1) {
							//We got an enter
							handleEntry(buildMethodInfo(line, lineNum));
						}
						else {
							num = line.indexOf(" < ", threadEnd+1);
							if (num != -1) {
								//We got an exit
								handleExit(buildMethodInfo(line, lineNum));
							}
						}
					}
				}
				line = inp.readLine();
			}
		}
		catch (Exception e) {
			System.out.println("Unexpected exception parsing input file:");
			e.printStackTrace();
			setError(true);
		}
		finally {
			// The orphan writers are only flushed by closing them, so they are closed even when
			// the parse ends with an exception.
			try {
				inp.close();
				orphanEnters.close();
				orphanExits.close();
			}
			catch (Exception e) {
				System.out.println("Unexpected exception closing files:");
				e.printStackTrace();
				setError(true);
			}
		}
	}
	
/**@return whether an error occurred or not
*/	
	public boolean getError() {
		return error;
	}
	
/** @param error whether an error occurred or not*/
	private void setError(boolean error) {
		this.error = error;
	}
	
	//********************************************************
	//*								Usage and Main methods
	//********************************************************
	
/**
* Tells the user what to do if they designate improper arguments*/
	private void usage() {
		System.out.println("Usage: java MethodTimeDifference inputFile [threshhold [(combined|individual) [statusFreq [nolog]]]]]");
		System.out.println("	inputFile           	 the trace file to analyze");
		System.out.println("	threshhold          	 will not print out methods that take less than 'threshhold' milliseconds");
		System.out.println("	combined|individual 	 combined displays many statistics about method calls across all threads");
		System.out.println("	                    	      Note: combined cannot distinguish between methods in the same class that");
		System.out.println("	                    	      have the same name but different parameters.");
		System.out.println("	                    	 individual displays information about each method call.");
		System.out.println("	                    	 combined is the default value.");
		System.out.println("	statusFreq            	 will print out a status marker every statusFreq lines");
		System.out.println("	nolog                 	 will not create files for enters without exits or exits without enters");
		System.out.println("\nExample call: java MethodTimeDifference mytrace.log 500 individual 300");
		System.out.println("This call will analyze the mytrace.log, it will not print out results for methods that (individual or combined");
		System.out.println("take less than 500 milliseconds, will print out results in individual format, and print a status message every 300");
		System.out.println("lines of the trace file.");
		System.out.println("\n\n*** NOTE: Combined results print out in HTML format.  It is suggested that you redirect stdout to a file.");
	}
	
/**
* The main method which does all the work.*/
	public static void main(String[] args) {
		MethodTimeDifference diff = new MethodTimeDifference(args);

		if (diff.getError()) {
			return;
		}
		diff.parseInputFile();
		diff.printResults();
	}

	//********************************************************
	//*								Methods for building the stack traces
	//********************************************************
	
/**
*Builds a methodInformation object from 'line'.
*@param line					A line from the trace file.
*@param lineNumber	The original line number the trace occurred on.
*@return a methodInformation obj representing line.
*/
	private MethodInformation buildMethodInfo(String line, int lineNumber) {
		String thread = "";
		String className = "";
		String method = "";
		String timeStamp = "";
		
		int num = line.indexOf("] ");
		
		// Keeps the brackets, e.g. "[yy.MM.dd ...]"; getTimeDifference drops the leading '[' and
		// relies on parsing stopping at the ']'.
		timeStamp = line.substring(0,num+1);
		String rest = line.substring(num+2);
		
		StringTokenizer tok = new StringTokenizer(rest);
		
		// Thread and class are the first two whitespace tokens after "] "; a line with fewer
		// throws NoSuchElementException out to parseInputFile, which ends the whole parse.
		thread = tok.nextToken();
		className = tok.nextToken();
		// Searched from the start of the line, unlike parseInputFile, so a " > " inside the time
		// stamp would be picked up here first.
		num = line.indexOf(" > ");
		if (num == -1) {
			num = line.indexOf(" < ");
		}
		if (num != -1) {
			//The method name ends at the first ':', else ',', else ' ', else the end of the line
			int end = line.indexOf(":", num + 3);
			if (end == -1) {
				end = line.indexOf(",", num + 3);
			}
			if (end == -1) {
				end = line.indexOf(" ", num + 3);
			}
			if (end == -1) {
				end = line.length();
			}
			method = line.substring(num + 3, end);
		}
		
		return new MethodInformation(thread, className, method,lineNumber, timeStamp);
	}
	
	/**
* Put the method into the stack if we have a matching stack for the threadid in Stacks.
* If not create a new stack for the threadid, put the stack in the Stacks property,
* and then put the method entries in the stack.
* @param	method		A MethodInformation representing a line from the trace file.
*/
	private void handleEntry(MethodInformation method) {
		// Each thread keeps its own stack so interleaved threads cannot match each other's enters
		// and exits.
		Stack st = (Stack) stacks.get(method.getThread());
		
		try {
			if (st == null) {
				st = new Stack();
				stacks.put(method.getThread(),st);
			}
			st.push(method);
		}
		catch (Throwable e) {
			System.out.println("Unexpected error in handleEntry. " + e);
			e.printStackTrace();
		}
	}
	
/**
* Match the method exit with it's proper enter.
* @param	exit	A MethodInformation representing a line from the trace file.
* Unmatched exits are written to the exits log unless orphans are ignored.
*/
	private void handleExit(MethodInformation exit) {
		Stack thisStack = (Stack) stacks.get(exit.getThread());
		try {
			if (thisStack == null) {
				if (!ignoreOrphans) {
					orphanExits.write(exit.toString());
					orphanExits.newLine();
				}
				numberOfExitsWithoutEnters++;
			}
			else {
				// searchStack returns null for no match (stack restored), "" for a match on top,
				// or the text of the enters it discarded above the match.
				String soFar = searchStack(thisStack,exit);
				if (soFar == null) {
					numberOfExitsWithoutEnters++;
					if (!ignoreOrphans) {
						orphanExits.write(exit.toString());
						orphanExits.newLine();
					}
				}
				else if (soFar == "") {
					numberOfMatches++;
				}
				else {
					// A match below the top of the stack: the exit is counted as a match, and the
					// enters skipped above it are logged as orphans.
					numberOfMatches++;
					if (!ignoreOrphans) {
						orphanEnters.write(soFar);
						orphanEnters.newLine();
					}
				}
			}
		}
		catch (Throwable e) {
			System.out.println("Unexpected error in handleEntry. " + e);
			e.printStackTrace();
		}
	}	
	
	/**
* Recursively search the stack for a match to exit.
* @param	threadStack	A stack representing the history of a single thread's method
*invocations.
* @param	exit				The encapsulation of the exit line from the log file.  This object should contain
* all the methodname, thread number, classname, line number and time when the method exit occurred.
* @return	"" if the top entry matches exit, the text of the entries skipped over
* before a match otherwise.
* @return	null if a match couldn't be found.
*/
	private String searchStack(Stack threadStack, MethodInformation exit) {
		if (threadStack.empty()) {
			//We are at the bottom of the stack (and we haven't found a match yet.)
			return null;
		} 
		else {
			//We haven't reached the end of the stack go ahead and search for a match
			MethodInformation top = (MethodInformation) threadStack.pop();
			String prevOutput = null;
			// Thread, class and method must all be equal, so an enter for "getX" is not taken for
			// the exit of "get".
			if ((top.getThread() + top.getClassName() + top.getMethod()).equals(exit.getThread() + exit.getClassName() + exit.getMethod())) {
				//We have a match! (by match here I mean all the information related to
				//the enter and exit are the same)
				//Record the time difference.
				top.setExecutionTime(getTimeDifference(top,exit));
				addMatch(top);
				return "";
			} 
			else {
				//We haven't had a match yet, go ahead and search for a match further back in the list
				prevOutput = searchStack(threadStack, exit);
				
				// Entries are pushed back only on the way out of a failed search, restoring the
				// stack to its original order; on success the skipped entries stay popped.
				if (prevOutput == null) {
					//We reached the bottom and haven't found a match, so put the entry back
					threadStack.push(top);
				}
				else {
					//A match was found further down, so this entry is an enter without an exit.
					//Count it and add it to the output.
					numberOfEntersWithoutExits++;
					// Built bottom-up, so the entry nearest the match is written first and the one
					// popped first comes last.
					return prevOutput + top.toString() + "\n";
				}
				return prevOutput;
			}
		}
	}			
	
/**
* Calculate the time difference from the time stamps between the enter and the exit.
* Note: Because the time stamp is for when a trace is written out to the log file,
* the time spent may not actually be this number.  There is a delay between 
* the actual method execution and when the method stamp is written to the trace or 
* log file.
* @param	enter The representation of an enter line from the trace file.
* @param	exit	The representation of an exit line from the trace file.
* @return	The number of milliseconds between the enter and exit time stamps.
*/
	private long getTimeDifference(MethodInformation enter, MethodInformation exit) {
		String enterTS = enter.getTimeStamp();
		String exitTS = exit.getTimeStamp();
		
		//Skip the leading [; parsing stops at the trailing ]
		enterTS = enterTS.substring(1,enterTS.length());
		exitTS = exitTS.substring(1,exitTS.length());
		// kk is hour 1 to 24. If a stamp does not fit this pattern parse returns null and getTime
		// throws; the exception is caught in handleExit after the enter was already popped.
		SimpleDateFormat fmt = new SimpleDateFormat("yy.MM.dd kk:mm:ss:SSS z");
		
		long enterTime = fmt.parse(enterTS, new ParsePosition(0)).getTime();
		
		return fmt.parse(exitTS, new ParsePosition(0)).getTime() - enterTime; 
	}
	
	//********************************************************
	//*								Methods for printing the stats
	//********************************************************
	
/**
* Prints the final results to System.out.*/	
	private void printResults() {
		System.out.println("********************************************************************");
		System.out.println("* Statistics");
		System.out.println("********************************************************************");
		System.out.println("Number of Matches: " + numberOfMatches);
		System.out.println("Number of Enters without exits: " + numberOfEntersWithoutExits);
		System.out.println("Number of Exits without enters: " + numberOfExitsWithoutEnters);
		if (outputFormat.compareToIgnoreCase("individual") == 0) {
			// Sorted in place, so matches holds the descending order afterwards.
			matches = sortVector(matches);
			System.out.println("********************************************************************");
			System.out.println("* Individual Results");
			System.out.println("********************************************************************");
			for (int i=0;i<matches.size();i++) {
				MethodInformation mi = (MethodInformation) matches.elementAt(i);
				if (mi.getExecutionTime() >= threshhold) {
					System.out.println(mi.getExecutionTime() + "\t" + mi.toStringSimple());
				}
			}
		}
		else {
			//Do combined
			System.out.println("********************************************************************");
			System.out.println("* By Method Results");
			System.out.println("********************************************************************");
			
			System.out.println("Total \t Number   " + "\t" + " Average" + "\t" + "Min" + "\t" + "Max");
			System.out.println("Time " + " \t" + " of calls " + "\t" + " Time" + "   " +  "\t" + "   \n");
			Vector v = sortVector(convertHashMatchesToVector());
			for (int i=0;i<v.size();i++) {
				MethodInformation mi = (MethodInformation) v.elementAt(i);
				
				if (mi.getExecutionTime() >= threshhold) {
					System.out.println(mi.getExecutionTime() + "\t" + 
						mi.getNumberOfCalls() + "\t" + 
						(long) Math.floor(mi.getExecutionTime()/mi.getNumberOfCalls()) +
						"\t" + 
						mi.getMinExecutionTime() +
						"\t" +
						mi.getMaxExecutionTime() +
						"\t" +
						mi.getMethod());
				}
			}
			
		}
		
		System.out.println("********************************************************************");
		System.out.println("* Dumping remainder of stacks to stacksdump.log");
		destructiveDumpStacks();
		System.out.println("********************************************************************");
		if (!ignoreOrphans) {
			System.out.println("********************************************************************");
			System.out.println("* For a list of exits without enters see exitswithoutenters.log");
			System.out.println("* For a list of enters without exits see enterswithoutexits.log");
			System.out.println("********************************************************************");
		}
	}
	
/**
* Sorts a vector of MethodInformation objects.  The vector is sorted with the highest
* value at 0.
* @param	vector a Vector of MethodInformation objects*/
	private Vector sortVector(Vector vector) {
		int i = 0;
		boolean unsorted = true;

		// Bubble sort: keeps passing until a pass makes no swap, with at least size-1 passes; on
		// an empty vector unsorted still forces one pass.
		while (i<vector.size() - 1 || unsorted) {
			unsorted = false;
			for (int j = 0;j<vector.size() - 1;j++) {
				if (((MethodInformation) vector.elementAt(j)).getExecutionTime() < ((MethodInformation) vector.elementAt(j + 1)).getExecutionTime()) {
					Object tmp = vector.elementAt(j);
					vector.setElementAt(vector.elementAt(j+1),j);
					vector.setElementAt(tmp,j+1);
					unsorted = true;
				}
			}
			i++;
		}
		return vector;
	}
	
/**
* Either adds the matched enter and exit lines to the matches Vector (that will print out
* in the final results)
* or adds or updates the totals of the method in MatchesHash.
*@param		match				A MethodInformation that represents a match.
*/
	private void addMatch(MethodInformation match) {
		if (outputFormat.compareToIgnoreCase("individual") == 0) {
			// Kept when at or above the threshold, the same test printResults applies.
			if (match.getExecutionTime() >= threshhold) {
				matches.add(match);
			}
		}
		else {
			// Parameters are not part of the key, so overloads of one method share one total.
			String method = match.getClassName() + "." + match.getMethod();
			Long[] longs = (Long[]) matchesHash.get(method);
			try {
				if (longs == null) {
					longs = new Long[4];
					longs[0] = new Long(match.getExecutionTime());
					longs[1] = new Long(1);
					longs[2] = new Long(match.getExecutionTime());
					longs[3] = new Long(match.getExecutionTime());
					matchesHash.put(method,longs);
				}
				else {
					longs[0] = new Long(longs[0].longValue() + match.getExecutionTime());
					longs[1] = new Long(longs[1].longValue() + 1);
					if (longs[2].longValue() > match.getExecutionTime()) {
						longs[2] = new Long(match.getExecutionTime());
					}
					if (longs[3].longValue() < match.getExecutionTime()) {
						longs[3] = new Long(match.getExecutionTime());
					}
					matchesHash.put(method, longs);
					
				}
			}
			catch (Throwable e) {
				System.out.println("Unexpected error in addMatch. " + e);
				e.printStackTrace();
			}
		}
	}
	
/**
* Converts the MatchesHash to a Vector such that it will be easy to turn around
* and sort the data */	
	private Vector convertHashMatchesToVector() {
		Vector v = new Vector();
		Enumeration keys = matchesHash.keys();
		while (keys.hasMoreElements()) {
			try {
				String key = (String) keys.nextElement();
				Long[] longs = (Long[]) matchesHash.get(key);
				// Only the method field carries the key; the total time goes into the execution
				// time so sorting and threshold compare totals, not averages.
				v.add(new MethodInformation("","",key,-1,"",longs[0].longValue(),longs[1].longValue(),longs[2].longValue(),longs[3].longValue()));
			}
			catch (Exception e) {
				//ignore this
			}
		}
		return v;  
	}
	
				
/**
* Allows one to check to see what events are left on the stacks.  This method 
* destroys the stacks that are contained in Stacks.  The contents of the stacks
* are dumped to stacksdump.log.
*
*/	
	private void destructiveDumpStacks() { 
		BufferedWriter dumpStacks = null;
		try {
			// If the file cannot be created, dumpStacks stays null and every write below throws
			// and is silently skipped, and the close reports an exception.
			dumpStacks = new BufferedWriter(new FileWriter("stacksdump.log"));
		
			dumpStacks.write("####################################################################");
			dumpStacks.newLine();
			dumpStacks.write("Note: These stack dumps most likely contain enters without exits along with enters whose exits were not reached in the period of time traced.");
			dumpStacks.newLine();
			dumpStacks.write("####################################################################");
			dumpStacks.newLine();
		}
		catch (Exception e) {
			System.out.println("Exception creating stacksdump.log");
		}
		
		Enumeration stackElements = stacks.elements();
		while (stackElements.hasMoreElements()) {
			try {
				Stack st = (Stack) stackElements.nextElement();
				String thread = "";
				
				if (!st.empty()) {
					// The thread is read from the top entry; an empty stack gets no header or
					// footer, only the blank line.
					thread = ((MethodInformation) st.peek()).getThread();
					dumpStacks.write("**************************************************");
					dumpStacks.newLine();
					dumpStacks.write("* Start of stack dump for thread " + thread);
					dumpStacks.newLine();
					dumpStacks.write("**************************************************");
					dumpStacks.newLine();
					dumpStacks.newLine();
				}
				// dumpStack empties the stack, which is why this method is destructive and must
				// run only after all matching is done.
				dumpStacks.write(dumpStack(st));
				dumpStacks.newLine();
				
				if (thread.length() != 0) {
					dumpStacks.write("**************************************************");
					dumpStacks.newLine();
					dumpStacks.write("* End of stack dump for thread " + thread);
					dumpStacks.newLine();
					dumpStacks.write("**************************************************");
					dumpStacks.newLine();
					dumpStacks.newLine();
					dumpStacks.newLine();
				}
			}
			catch (Exception e) {
				//ignore this
			}
		}
		
		try {
			dumpStacks.close();
		}
		catch (Exception e) {
			System.out.println("Exception while closing stacksdump.log");
		}
		
	}
	
/**
* Recursively dump the stack in the proper order.
* @param		aStack	A stack representing a single thread's method invocations.
*/
	private String dumpStack(Stack aStack) {
		if (aStack.empty()) {
			return "";
		}
		else {
			MethodInformation meth = (MethodInformation) aStack.pop();
			// Recursion puts the bottom (oldest) entry first; a very deep stack can overflow the
			// call stack.
			return dumpStack(aStack) + "\n" + meth;
		}
	}
	
}
