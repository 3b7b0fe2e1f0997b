/**
 * Holds one parsed trace event: thread, class, method, the line number in the trace and the raw
 * bracketed timestamp, plus timing fields (execution time, call count, low and high marks) that
 * the shorter constructors set to zero. toString gives the simple form, which is the text the
 * trace analyzer writes to its logs, for example "(T1) Foo.bar line=12 time=[a]".
 */
public class MethodInformation {
	private String fMethod;
	private String fThreadName;
	private String fTimeStamp;
	private String fClassName;
	private long fExecutionTime;
	private int fLineNumber;
	private long fCallCount;
	private long fHighMark;
	private long fLowMark;

	/**
	 * The trace parser uses this form, leaving every timing field at zero.
	 */
	public MethodInformation(String thread, String className, String method, int lineNumber, String timeStamp) {
		this(thread, className, method, lineNumber, timeStamp, 0, 0, 0, 0);
	}

	public MethodInformation(String thread, String className, String method, int lineNumber, String timeStamp, long executionTime) {
		this(thread, className, method, lineNumber, timeStamp, executionTime, 0, 0, 0);
	}

	/**
	 * The low mark comes before the high mark in the parameter list.
	 */
	public MethodInformation(String thread, String className, String method, int lineNumber, String timeStamp, long executionTime, long callCount, long lowMark, long highMark) {
		fMethod = method;
		fThreadName = thread;
		fTimeStamp = timeStamp;
		fClassName = className;
		fExecutionTime = executionTime;
		fLineNumber = lineNumber;
		fCallCount = callCount;
		fLowMark = lowMark;
		fHighMark = highMark;
	}

	public String getClassName() {
		return fClassName;
	}

	public long getExecutionTime() {
		return fExecutionTime;
	}

	public int getLineNumber() {
		return fLineNumber;
	}

	/**
	 * Returns the high mark; getMinExecutionTime returns the low mark.
	 */
	public long getMaxExecutionTime() {
		return fHighMark;
	}

	public String getMethod() {
		return fMethod;
	}

	public long getMinExecutionTime() {
		return fLowMark;
	}

	public long getNumberOfCalls() {
		return fCallCount;
	}

	public String getThread() {
		return fThreadName;
	}

	public String getTimeStamp() {
		return fTimeStamp;
	}

	public void setExecutionTime(long executionTime) {
		fExecutionTime = executionTime;
	}

	public String toString() {
		return toStringSimple();
	}

	/**
	 * Adds the execution time and writes "at line=" where the simple form writes "line=".
	 */
	public String toStringAll() {
		return (new StringBuffer("(").append(fThreadName).append(") ").append(fClassName).append(".").append(fMethod).append(" at line=").append(fLineNumber).append(" time=").append(fTimeStamp).append(" execution time=").append(fExecutionTime).toString());
	}

	public String toStringSimple() {
		return (new StringBuffer("(").append(fThreadName).append(") ").append(fClassName).append(".").append(fMethod).append(" line=").append(fLineNumber).append(" time=").append(fTimeStamp).toString());
	}
}
