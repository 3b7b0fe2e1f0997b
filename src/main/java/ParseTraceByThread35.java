import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Splits a trace file into one file per thread id, named "<threadId>.txt" in the destination
 * directory.
 */
public class ParseTraceByThread35 {
        private BufferedReader inp = null;
        private boolean error = false;
        
        private Hashtable writers = new Hashtable();
        private String destinationDir = null;

        /**
		* Allows the user to specify various options.
		* 
		* @param        args String[] specifies what the user wants/expects
		*/      
        public ParseTraceByThread35(String[] args) {
        	System.out.println("Validating arguments.");
                // Exactly two arguments are accepted: the input file and an existing destination
                // directory.
                if (args.length == 0 || args.length != 2) {
                        usage();
                        setError(true);
                }
                else {
                        try {
                                inp = new BufferedReader(new FileReader(args[0]));
        				destinationDir = args[1];
        				// A trailing separator is added so file names can be appended to
        				// destinationDir directly.
        				if (!destinationDir.endsWith(File.separator)) {
        					destinationDir = destinationDir + File.separator;
        				}
        				
        				File f = new File(destinationDir);
        				if (!f.exists() || !f.isDirectory()) {
        					//The directory does not exist
        					setError(true);
        					System.out.println("Directory " + destinationDir + " does not exist.");
        					// The reader opened above is left open when returning here; main stops
        					// on the error flag without calling done.
        					return;
        				}
        				
                                System.out.println("Input file: " + args[0]);
                                System.out.println("Output directory:" + args[1]);
                        }
                        catch (Exception e) {
                                System.out.println("Unexpected exception occurred:");
                                e.printStackTrace();
                                setError(true);
                        }
                }
        }

        /**
        *Walk through the input file and write each line to the file of its thread.
        */
        public void parseInputFile() {
                try {
                	System.out.println("Parsing input file.");
                        int num = -1;
                        String currentThread = "";
                        String line = null;
					String threadId = "";

                        line = inp.readLine();
                        while (line != null) {
							//See if we have a real log line - i.e. starts with "[dddddddd@_name]"
							//(The [] are literal) where the d's are the thread id.  Let's assume if
							//there is a "] " before position 33 we probably have a real
							//tracefile line.
							num = line.indexOf("] ");
							
							if (num != -1 && num < 33) {
								if (line.substring(0,num+1).charAt(0) == '[') {
									// The thread id runs from after "] " to the next space, or to
									// the end of the line when no space follows.
									int threadEnd = line.indexOf(" ",num+2);
									threadId = line.substring(num+2,(threadEnd == -1) ? line.length() : threadEnd);
									writeLine(threadId, line);
								}
								else {
									//part of another record
									writeLine(currentThread, line);
								}
                                line = inp.readLine();
                                // currentThread changes only after a recognised line, so
                                // continuation lines follow the thread of the record before them.
                                currentThread = threadId;
							}  
							else {
								//part of a multiline record - no thread hint
								writeLine(currentThread, line);
								line = inp.readLine();
							}
                    }
                }
                catch (Exception e) {
					System.out.println("Unexpected exception parsing input file:");
					e.printStackTrace();
					setError(true);
                }
        }

		/**
		* Writes a line of a thread to the appropriate file.
		* If a writer doesn't exist in the class a new writer will be added.  If a file
		*		already exists the contents will be overwritten.
		* @param		threadId		The string identifying the thread (enough is specified to uniquely identify the thread)
		* @param		line				A string reference to a log statement from the trace file.  The log statement 
		*										will be written to the thread file associated with threadId.
		*/
		public void writeLine(String threadId, String line) {
			BufferedWriter threadFile = (BufferedWriter) writers.get(threadId);
			try {
				if (threadFile == null) {
					System.out.println("Generating file " + destinationDir + threadId + ".txt");
					// FileWriter truncates, but each thread's writer is opened once and kept, so
					// only files left from an earlier run are overwritten.
					threadFile = new BufferedWriter(new FileWriter(destinationDir + threadId + ".txt"));
					writers.put(threadId,threadFile);
				}
				threadFile.write(line);
				threadFile.newLine();
			}
			catch (Exception e) {
				System.out.println("Unexpected exception in writeLine");
				e.printStackTrace();
			}
		}

		public boolean getError() {
                return error;
        }
		
		/**
		 * Closing every writer flushes their buffers; without it the tail of each thread file may
		 * be lost.
		 */
		public void done() {
			if (inp != null) {
				try {
					inp.close();
				}
				catch (Exception e) {
					//Ignore this;
				}
			}
			Enumeration writerElements = writers.elements();
			while (writerElements.hasMoreElements()) {
				try {
					BufferedWriter b = (BufferedWriter) writerElements.nextElement();
					b.close();
				}
				catch (Exception e) {
					System.out.println("Unexpected exception closing a thread file:");
					e.printStackTrace();
					setError(true);
				}
			}
		}

        public static void main(String[] args) {
                ParseTraceByThread35 parse = new ParseTraceByThread35(args);

                if (parse.getError()) {
                        return;
                }
                parse.parseInputFile();
        		parse.done();
        		if (parse.getError()) {
        			return;
        		}
        		System.out.println("Parsing complete.");
        }

        private void setError(boolean error) {
                this.error = error;
        }

        private void usage() {
                System.out.println("Usage: java ParseTracebyThread35 inputFile destinationDir");
        }

}
