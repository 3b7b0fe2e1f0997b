/*
 * Compares two directory trees by relative path and sorts every entry into deleted, new, different
 * or same. It can also check a third directory's files against the resources of the same name that
 * the system class loader can find. main drives the run: processDir walks each tree into a map
 * from relative path to length, then the maps are walked key by key. Plain files are compared byte
 * by byte, and .jar files go to compareFiles, which checks entries by name, size and content
 * through compareEntryBytes. With one path argument, writejardir instead builds a copy directory
 * whose name ends in "out", which a later three-path run reads.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Compare
{

/**
 * Set by a trailing -debug argument. Every method checks it before printing trace output, so it
 * must be set before processDir first runs.
 */
static  boolean debug = false;

public static void main(String args[]) 
{
	// With no arguments only the usage text is printed.
	if (args.length < 1)
	{   
			System.out.println("Quick compare of the files and subdirectories of two locations.");
			System.out.println("Checks existence and file contents for changes.");
			System.out.println("Invoke this tool from a writable dir if optional jar dir is entered.");
			System.out.println("The classpath or java.ext.dirs for this program must contain the other jars to compare (if optional jar dir was entered)");
			System.out.println("Also checks if files inside optional jar dir have changed.");
			System.out.println("Usage:");
			System.out.println("  java Compare <dir1> <dir2> [optional jar dir]");
			System.out.println("=======================================================");
			System.out.println("For example, to determine if wsa400.jar classes have changed between");
			System.out.println("2 drivers, do the following => ");
	 		System.out.println("Step 1 - expand wsa400.jar into a temp dir,eg, 'cd ./tempjarjunk'  'jar xf wsa400.jar' ");
	 		System.out.println("Step 2 - invoke 'java Compare -Djava.ext.dirs=<prev driver/lib> tempjarjunk'  ");    
	 		System.out.println("Step 3 - invoke 'java Compare -Djava.ext.dirs=<new driver/lib> <dir1> <dir2> tempjarjunkout > compare.diff' ");
	 		System.out.println("\n");
	 		System.out.println("Note that Step 2 generates tempjarjunkout by cancatenating 'out' to the input dir. 'tempjarjunkout' will contain the class files from the <prev driver> which are in wsa400.jar. ");
	 		System.out.println("Step 3 then requires the 'out' dir as input to check for wsa400.jar file content changes between the 2 drivers. ");
	 		System.out.println("\n");
   			System.out.println("You may also use '-classpath .;\\<classpath from admin.properties>' instead of '-Djava.ext.dirs=<..>' to do a more accurate search for classes in wsa400.jar.   ");
	   return;
	}
	int argslen = args.length;
	// -debug is recognised only as the last argument. argslen then leaves it out, so the mode
	// checks below count only paths; for example "a b -debug" gives argslen 2.
	if (args[args.length-1].equals("-debug"))
	{
		debug=true;
		argslen = args.length - 1 ;
	}
	// Keys in h1, h2 and h3 are paths relative to their root, and each starts with a separator
	// because the prefix cut keeps it. Values are Long lengths.
	Hashtable<Object, Object> h1 = new Hashtable<Object, Object>();
	Hashtable h2 = new Hashtable();
	String fn1 = args[0];
	Hashtable h3 = new Hashtable();
	String fn3 = null,jardir=null;
	File jarf;
	// Single-path mode lists the tree, resolves it under the working directory and writes the out
	// copy through writejardir, then exits, so it never reaches the report.
	if (argslen == 1)
	{
		processDir(fn1, h1, fn1.length());
		jarf=new File(new StringBuffer().append(".").append(File.separator).append(fn1).toString());
		jardir = jarf.getAbsolutePath();		
	    writejardir(jardir, h1, jardir.length());	    
		System.exit(0);
	}
	String fn2 = args[1];
	
	// Each tree is cut by its own argument's length, so the same relative file gets the same key
	// in both maps; for example "a/x/y.class" and "bb/x/y.class" both become "/x/y.class".
	processDir(fn1, h1, fn1.length());
    processDir(fn2, h2, fn2.length());
    
	
	if(debug)
	{
		System.out.println("");
		System.out.println("Items in " + fn1);
    	System.out.println("----------------------------------------");
		for (Enumeration e = h1.keys(); e.hasMoreElements();)
		{
			System.out.println(e.nextElement());
		}
    	System.out.println("");
    	System.out.println("Items in " + fn2);
     	System.out.println("----------------------------------------");
		for (Enumeration e = h2.keys(); e.hasMoreElements();)
		{
			System.out.println(e.nextElement());
		}
    	System.out.println("");
    }
	// v1 collects keys found only in dir1 and v3 keys whose content differs. v4 collects differing
	// or missing items of the optional jar dir, and v5 keys that match.
	Vector v1 = new Vector();
    Vector v3 = new Vector();
    Vector v4 = new Vector();
    Vector v5 = new Vector();
		try
	    { 
			boolean fileIsDiff;
			// br1 and br2 count the bytes actually read, so after a comparison the totals can be
			// checked against the recorded length.
			int fl1,fl2,br1=0,br2=0, fl3,bav1=0,bav2=0,bytesRead,i;
			// The third path is resolved under the working directory, created if absent and listed
			// with its absolute path length as the cut. Its keys therefore take the same
			// leading-separator form as the other maps.
			if (argslen==3 ) {
				
				jardir = args[2];
				jarf = new File(new StringBuffer().append(".").append(File.separator).append(jardir).toString());
				fn3 = jarf.getAbsolutePath();
				jarf.mkdir();
				processDir(fn3, h3, fn3.length());
				
			}
			// Each key of h1 ends up in exactly one of v1, v3 or v5. It goes to v1 when h2 lacks
			// it; otherwise it is removed from h2 after being judged.
			Enumeration<Object> keys = h1.keys();
			while ( keys.hasMoreElements() )
			{
	        	Object key = keys.nextElement();
	        	fileIsDiff  = false;
	        	if ( h2.containsKey(key) )
	        	{
	        		if (debug)
	        		System.out.println("Found match for " + key);
	        		// Lengths are narrowed to int. Directories carry length 0, so a directory with
	        		// the same name on both sides matches without being opened.
	        		fl1 = ((Long)h1.get(key)).intValue();
	        		fl2 = ((Long)h2.get(key)).intValue();
	        		if ( fl1 != fl2 )
	        		{
	        			fileIsDiff  = true;
	        			if (debug)
	        				System.out.println( h1.get(key).toString() + " files have diff lens ");
	        		}
    				else
    				
    				{	
        				br1=br2=0;
        				// Zero-length entries, which include every directory, are never read. They
        				// count as same because br1 and fl1 are both 0 at the length check below.
        				if (fl1 !=0 )
        				{  
        					String keyFile1 = new StringBuffer().append(fn1).append(key).toString();
        					String keyFile2 = new StringBuffer().append(fn2).append(key).toString();
	        			    // The last four characters of the full path choose the route. A path
	        			    // ending in ".jar" is judged by its entries rather than by its raw
	        			    // bytes.
	        			    int p = keyFile1.length()-4;
	        		 		String nkeyFile1=keyFile1.substring(p);
	        		 		if (!nkeyFile1.equals(".jar"))
	        		 		{
	        		 			byte[] b1 = new byte[2048];
	        					byte[] b2 = new byte[2048];
	        					BufferedInputStream bis1 = new BufferedInputStream(new FileInputStream(keyFile1), 2048);
	        					BufferedInputStream bis2 = new BufferedInputStream(new FileInputStream(keyFile2), 2048);    			
	        					if (debug)
	        					System.out.println(" Opened FileInputStreams OK, fl1 =>  " + fl1);
	        					// Reading stops once dir1's stream reports nothing available or a
	        					// mismatch is found. Each round compares only the first bytesRead
	        					// bytes of the two buffers.
	        					while (bis1.available()>0 && !(fileIsDiff))
							    {
	        						bytesRead = bis1.read(b1, 0, 2048);
	        						br1 += bytesRead;
				       		 	    br2 += bis2.read(b2, 0, 2048);
				       		 	    if (debug)
				       		 	    System.out.println("reading files br1 & br2  => " + br1 + " " + br2 + " bytesRead => " + bytesRead);
				       		 	    for( i=0; i < bytesRead; i++ )
	        							if (b1[i] != b2[i]){
	        								fileIsDiff  = true;
	        								break;};
								}					
								bis1.close();
				       		 	bis2.close();
						       		 // The total from dir2 must equal the total from dir1.
						       		 // Otherwise the IOException thrown here reaches the catch at
						       		 // the end of main, which prints it and exits with status 1.
						       		 if ( br1 != br2)               
						       		 {                             
						       		    System.out.println("\n ***ERROR*** file read failed " + key);
						       		    System.out.println("\n br1 = " + br1 + "br2 = " + br2);
						       		    throw new IOException( "\n ***ERROR*** file read failed " + key);
						       		 }
	        		 		} // IF Not .jar
	        		 		else
	        		 		{ 
								// When compareFiles returns false the jar is marked different. br1
								// is then set to fl1 so that a matching jar, never read byte by
								// byte here, passes the length check below.
								if (! compareFiles(keyFile1,keyFile2))
								{	
									fileIsDiff  = true;
								}
								if (debug)
								System.out.println(" Invoked compareFiles for equal len jars, fileIsDiff =>  " + fileIsDiff + " for file => " + keyFile1);
								br1=fl1;
	        		 		}	
				       		 		
	        			} // If nonzero len files        			
	        			     			
    				} // end-if file lens same
	        		if ( fileIsDiff )
    				{
    				      v3.addElement(key);
    				}    				
    				else
    				{
						// A file judged the same must have had exactly its recorded length read.
						// For example, a 5000-byte file read to its end gives br1 5000 and passes,
						// while a read that stopped at 4096 would throw here.
						if ((br1 != fl1 ))               
				       	{                             
				       		System.out.println("\n ***ERROR*** file compare failed " + key);
				       		System.out.println("\n br1 = " + br1 + "fl1 = " + fl1);
				       		 throw new IOException( "\n ***ERROR*** file compare failed " + key);
				       	}
						v5.addElement(key);
					} 
    					// Removing each matched key leaves h2 holding only the entries that are
    					// new in dir2.
    					h2.remove(key);
	        	} // end-if h2 contains key
        		else
        		{
        			if (debug)
        			System.out.println("No match for " + key);
        			v1.addElement(key);
        		} 
			} // end while h1 enuerator
	        ClassLoader cl;
			InputStream is ;
			String txtname=null;
			// Each item of the optional jar dir is looked up as a classpath resource, and the
			// bytes found there are compared with the local file.
			if (fn3 != null )   //  Compare the files of the optional jar dir against the same resources on the classpath
					{
						br1=br2=0;
						cl = ClassLoader.getSystemClassLoader();
	        			Enumeration<Object> keys1 = h3.keys();
	        			while ( keys1.hasMoreElements() )
	        			{
	        				Object key = keys1.nextElement();	        			
		        			fileIsDiff  = false;
		        			txtname = (String)key;
		        			// Resource names use '/' and have no leading slash. On Windows, for
		        			// example, "\com\x\A.class" becomes "com/x/A.class".
		        			txtname = txtname.replace(File.separatorChar,'/');
		        			txtname = txtname.substring(1);
		        			is = cl.getResourceAsStream(txtname);
		        			fl3 = ((Long)h3.get(key)).intValue();
		        			br2=br1=0;
		        			// A name ending in '/' is a directory entry. It counts as different
		        			// only when the matching path under fn3 is not a directory, and any
		        			// stream opened for it is closed unread.
		        			if ((txtname.lastIndexOf("/")+1) == (txtname.length()))
		        			{
		        				if (debug)
		        				System.out.println( h3.get(key).toString() + " jar item is a directory  ");
		        				String fn = new StringBuffer().append(fn3).append(File.separator).append(key).toString();
		        				File f = new File(fn);
		        				if (!f.isDirectory())
		        				fileIsDiff  = true;
		        				if ( null != is )
		        				is.close();
		        			}
		        			else
		        			{
		        				if ( null != is )
        						{
        							if (debug)
        							System.out.println("Found match for jar key " + key);
        							fl3 = ((Long)h3.get(key)).intValue();
        							byte[] b1 = new byte[2048];
    								byte[] b2 = new byte[2048];
    			        			BufferedInputStream bis1 = new BufferedInputStream(is, 2048);
    			        			BufferedInputStream bis2 = new BufferedInputStream(new FileInputStream(new StringBuffer().append(fn3).append(key).toString()), 2048);
    			        			if (debug)
    								System.out.println(" Opened FileInputStreams OK ");
    			        			// The loop runs while both streams report available bytes and
    			        			// stops at the first round that differs.
    			        			bav1 = bis1.available();
    								bav2 = bis2.available();
    			        			while (bav1 > 0 && bav2 > 0)
    							    {
    			       		 	    		br1 += bis1.read(b1, 0, 2048);
			       		 	    		br2 += bis2.read(b2, 0, 2048);
			       		 	    		if (debug)
			       		 	    		System.out.println("reading files br1 & br2  => " + br1 + " " + br2 );
			       		 	    		for( i=0; i < b1.length; i++ )
        									if (b1[i]!= b2[i]) {
        										fileIsDiff  = true;
        										break; };
        									if (fileIsDiff)
        										break;
        									bav1 = bis1.available();
        									bav2 = bis2.available();
    			       		 	    		
    								} 	
			       		 	    		bis1.close();
			       		 	    		bis2.close();
			       		 	    		// The item also counts as different when the totals differ
			       		 	    		// or the leftover counts differ, such as one stream still
			       		 	    		// having bytes when the other has none.
			       		 	    		if ( (br1 != br2) || (bav1 != bav2))               
                                       {                             
			       		 	    				fileIsDiff  = true;
                                       };
        						} 
		        				else
                               {
                                   // A resource that is not found always counts as different. If
                                   // the local name already carries the _DOES_NOT_EXIST suffix
                                   // written by writejardir, it is reported as it is. Otherwise
                                   // _DOES_NOT_EXIST_IN_NEW is appended to the reported key.
                                   if (txtname.indexOf("_DOES_NOT_EXIST") != -1)
                                   {
                                       fileIsDiff  = true;
                                   }
                                   else
                                   {
                                       key = new StringBuffer().append(key).append("_DOES_NOT_EXIST_IN_NEW").toString();
                                       fileIsDiff  = true;	
                                   }
                               }                 			
		        			}// end else no match
		        			if ( fileIsDiff )
	        				{
	        				      v4.addElement(key);
	        				}    				
	        				else
	        				{
	        					// A matching item must have had exactly its recorded length read.
	        					// Directory entries keep both br1 and fl3 at 0, so they pass.
	        					if ((br1 != fl3))               
	        					{                             
	        						System.out.println("\n ***ERROR*** file compare failed " + key);
	        						System.out.println("\n br1 = " + br1 + "  fl3 = " + fl3);
	        						throw new IOException( "\n ***ERROR*** file compare failed " + key);
	        					}
	        				
	        				} // end else not diff 	
	        			} // end while h3 enu	                            
	        			
	        		} // end if fn3 not null
	        		if ( debug)
	        		System.out.println("");
	    } // end try block
		 catch ( Exception ioe )
	    {
			 // Any failure, including the length checks thrown above, ends the run with status 1
			 // before any report is printed.
			 ioe.printStackTrace();
	   		 System.out.println( "\n ***ERROR*** Exception - file compare failed " );
	   		 System.exit(1);
	    }
		// Each report section is sorted by relative path and closed by an END OF SECTION line. The
		// optional jar section appears only when a third path was given.
		if (argslen > 1)
		{
		//sort vectors, h2 objects into vectors...
			System.out.println("Deleted Files => Items in " + fn1 + " that are not in " + fn2);
     		System.out.println("----------------------------------------");
     		Collections.sort(v1);
     		Enumeration<Object> e = v1.elements();
     		while(e.hasMoreElements())
			{
				System.out.println(e.nextElement());
			}
    	System.out.println("*******END OF SECTION*******");
    		System.out.println("");
    		System.out.println("");	
			System.out.println("New Files => Items in " + fn2 + " that are not in " + fn1);
     		System.out.println("----------------------------------------");
     		Vector v2 = new Vector();
     		// Hashtable keys have no order, so they are copied into a Vector that can be sorted.
     		for (Enumeration e1 = h2.keys(); e1.hasMoreElements();)
     		{
     			v2.addElement(e1.nextElement());
     		}
     		Collections.sort(v2);
     		for (Enumeration e2 = v2.elements(); e2.hasMoreElements();)
     		{
     			System.out.println(e2.nextElement());
     		}
    	System.out.println("*******END OF SECTION*******");
    	System.out.println("");
    	System.out.println("");
     		System.out.println("Different Files => Items in " + fn2 + " that are different than in " + fn1);
     		System.out.println("----------------------------------------");
     		Collections.sort(v3);
     		for (Enumeration e3 = v3.elements(); e3.hasMoreElements();)
    		{
    			System.out.println(e3.nextElement());
    		}       
    	System.out.println("*******END OF SECTION*******");
    		if (fn3 != null)
    		{
    		System.out.println("");
    		System.out.println("");
    		System.out.println("Different Java classes => Items in optional jar file that are different");
     		System.out.println("----------------------------------------");
     		Collections.sort(v4);
     		for (Enumeration e4 = v4.elements(); e4.hasMoreElements();)
    		{
    			System.out.println(e4.nextElement());
    		}
    	System.out.println("*******END OF SECTION*******");
    		}
    		System.out.println("");
    		System.out.println("");
    		System.out.println("Same Files => Items in " + fn2 + " that are the same as in " + fn1);
     		System.out.println("----------------------------------------");
     		Collections.sort(v5);
     		for (Enumeration e4 = v5.elements(); e4.hasMoreElements();)
    		{
    			System.out.println(e4.nextElement());
    		}
    	System.out.println("*******END OF SECTION*******");
    	System.out.println("");
	}
  } // end main

	
	/**
	 * Recursively adds every entry under fileName to hash, with the first prefixLen characters of
	 * its path cut off. A directory is stored with a trailing separator and length 0 before its
	 * children; a file is stored with its length. prefixLen stays fixed through the recursion, so
	 * nested keys keep their full relative path: root "d" holding "d/s/f" gives "/s/" and "/s/f".
	 * If fileName cannot be listed, list() returns null and the loop throws NullPointerException.
	 */
	public static void processDir(String fileName, Hashtable hash, int prefixLen) {
		if (debug)
		System.out.println("..processing dir " + fileName);
		File dir = new File(fileName);
		String []  fnList = dir.list();
		for ( int i = 0; i < fnList.length; i++ )
		{
		    String fn = new StringBuffer().append(fileName).append(File.separator).append(fnList[i]).toString();
		    File f = new File(fn);
		    if (debug)
		    System.out.println("...processing "+ fn);
		    if (debug)
		    System.out.println("...processing file len "+ f.length());
		    if (f.isDirectory())
		    {
		      hash.put(new StringBuffer().append(fn.substring(prefixLen)).append(File.separator).toString(),new Long(0));
		      processDir(fn, hash,prefixLen);
		      if (debug)
		      System.out.println("...adding dir "+ fn);
		    }
		    else
		    {
		      hash.put(fn.substring(prefixLen), new Long(f.length()));
		      if (debug)
		      System.out.println("...adding file "+ fn);
		    }
		}
	}

	/**
	 * Fills a directory named jardir plus "out" with the classpath version of every item of h3.
	 * Keys are visited in sorted order, and a directory key is a prefix of its children's keys, so
	 * each parent is created before its files. Paths containing ".mf" or ".MF" are skipped. A
	 * resource that is found is copied to the same relative path. A missing one is replaced by a
	 * copy of the local file under jardir, with _DOES_NOT_EXIST appended to its name. Errors are
	 * printed and end the copying early, but the caller still goes on.
	 */
	public static void writejardir(String jardir, Hashtable h3, int prefixLen) {
		if (debug)
		System.out.println("..processing jar dirs " + jardir);
		Vector v = new Vector();
		for (Enumeration e = h3.keys(); e.hasMoreElements();)
		{
			v.addElement(e.nextElement());
		}
		Collections.sort(v);
	    try 
	    { 
		    String fn,txtname;
			Object key;
			int bav1=0,fl3=0,br1=0;
			// The output root is jardir with "out" appended; for example "/w/tmp" becomes
			// "/w/tmpout". Keys, which start with a separator, are appended to it directly.
			File f = new File(new StringBuffer().append(jardir).append("out").toString());
			BufferedOutputStream bos;
			BufferedInputStream bis1;
			byte[] b1;
		    f.mkdir();
		    ClassLoader cl = ClassLoader.getSystemClassLoader();
			InputStream is ;
			for (Enumeration e1 = v.elements(); e1.hasMoreElements();)
			{
				key = e1.nextElement();
				txtname = (String)key;
				txtname = txtname.replace(File.separatorChar,'/');
				txtname = txtname.substring(1);
				is = cl.getResourceAsStream(txtname);
				fl3 = ((Long)h3.get(key)).intValue();
				br1=0;
				fn = new StringBuffer().append(jardir).append("out").append(key).toString();
				// manifest files are not copied to the out dir
				if (((fn.lastIndexOf(".mf")==-1) && (fn.lastIndexOf(".MF"))==-1))
						{
								// Directory keys end in a separator, and so in '/' after the
								// switch. They are created as empty directories in the out tree.
								if ((txtname.lastIndexOf("/")+1) == (txtname.length()))
		        				{
		        				if (debug)
		        				System.out.println( h3.get(key).toString() + " jar item  is  a dir  ");
		        				f = new File(fn);
		        				f.mkdir();
		        				}
								else
								{
									// A non-null stream means the system class loader found the
									// resource, for example inside a jar on the classpath or in
									// java.ext.dirs.
									if ( null != is )
		        					{
										if (debug)
										System.out.println("Found match for jar write key " + key);
		        						
										b1 = new byte[2048];
					        			bis1 = new BufferedInputStream(is, 2048);
					        			bos = new BufferedOutputStream(new FileOutputStream(fn), 2048);
					        			if (debug)
										System.out.println(" Opened FileInput and output Streams OK ");
					        			bav1 = bis1.available();
										// Copying continues while the stream reports available
										// bytes, and each write uses exactly the count that its
										// read returned.
										while (bav1 > 0) 
									    {
					       		 	    		fl3 = bis1.read(b1, 0, 2048);
					       		 	    		if (debug)
					       		 	    		System.out.println("bytes read fl3 => " + fl3 );
					       		 	    		br1 += fl3;
					       		 	    		bos.write(b1, 0, fl3);
					       		 	    		bav1 = bis1.available();
					       		 	    		if (debug)
					       		 	    		System.out.println("writing files br1  => " + br1 );
					       		 	    		if (debug)
					       		 	    		System.out.println("bytes avail bav1 => " + bav1 );
			       		 	    		}
			       		 	    		bis1.close();
			       		 	    		bos.close();
									} 
									else {
										// over-ride read and write of file and concat "_DOES_NOT_EXIST in name 
										b1 = new byte[2048];
					        			bis1 = new BufferedInputStream(new FileInputStream(new StringBuffer().append(jardir).append(key).toString()), 2048);
					        			// The suffix marks the file as absent from the classpath.
					        			// The three-path run in main recognises it and reports the
					        			// item as different.
					        			fn = new StringBuffer().append(fn).append("_DOES_NOT_EXIST").toString();	
					        			bos = new BufferedOutputStream(new FileOutputStream(fn), 2048);
					        			if (debug)
										System.out.println(" Opened FileInput and output Streams OK ");
					        			bav1 = bis1.available();
										while (bav1 > 0) 
									    {
					       		 	    		fl3 = bis1.read(b1, 0, 2048);
					       		 	    		br1 += fl3;
					       		 	    		bos.write(b1, 0, fl3);
					       		 	    		bav1 = bis1.available();
					       		 	    		if (debug)
					       		 	    		System.out.println("writing files br1  => " + br1 );
					       		 	    		
			       		 	    		}
			       		 	    		bis1.close();
			       		 	    		bos.close();
									}
								}
		    			
						} // end - if Not .mf scenario     		
			}
		}
	    catch ( Exception ioe )
	    {
	    		ioe.printStackTrace();
	    		 System.out.println( "\n ***ERROR*** Exception - jar dir build failed " );
	    }
		
	}
	
	/**
	 * Two archives are equal when every entry of the first exists in the second with the same size
	 * and the same bytes, and the second has no entry missing from the first. The first mismatch
	 * returns false at once. Both files are closed by the try-with-resources block.
	 */
	public static boolean compareFiles(String file1, String file2) 
	{
		boolean entriesEqual;
		try (ZipFile fileOne = new ZipFile(file1); ZipFile fileTwo = new ZipFile(file2))
		{
			Enumeration fileOneEntries = fileOne.entries();

			ZipEntry fileOneEntry;
			ZipEntry fileTwoEntry;

			String entryName;
			long file1Size;
			long file2Size;
			InputStream entry1IS, entry2IS;
	 		while (fileOneEntries.hasMoreElements()) 
	 		{
	 			fileOneEntry = (ZipEntry) fileOneEntries.nextElement();
	 			entryName = fileOneEntry.getName();
	 			fileTwoEntry = fileTwo.getEntry(entryName);
	 			
	 			if (fileTwoEntry == null) 
	 			{
	 				return false;
	 				
	 			} 
	 			else 
	 			{
	 				// getSize gives the recorded uncompressed size, and bytes are compared only
	 				// when both sizes are equal.
	 				file1Size = fileOneEntry.getSize();
	 				file2Size = fileTwoEntry.getSize();
	 				if (file1Size == file2Size) 
	 				{
	 					entry1IS = fileOne.getInputStream(fileOneEntry);
	 					entry2IS = fileTwo.getInputStream(fileTwoEntry);
	 					
	 					entriesEqual = compareEntryBytes(entry1IS, entry2IS);
	 					if (!entriesEqual) 
	 					{
	 						return false;
						}
	 				} 
		 			else 
		 			{
		 				return false;
					}
	 			}
			}
			// The first pass proves only that the first archive's entries exist in the second.
			// This pass catches entries that exist only in the second.
			Enumeration fileTwoEntries = fileTwo.entries();
			while (fileTwoEntries.hasMoreElements()) 
			{
				fileTwoEntry = (ZipEntry) fileTwoEntries.nextElement();
				entryName = fileTwoEntry.getName();
				fileOneEntry = fileOne.getEntry(entryName);
				if (fileOneEntry == null) 
				{
					return false;
				}
			}
		} 
		catch (IOException e) 
		{
			System.err.println("An IOException was caught: " + e.getMessage());
			e.printStackTrace();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Both streams are read in full blocks, so two streams with the same content but different
	 * read chunking count as the same.
	 */
	private static boolean compareEntryBytes
			(InputStream entry1, InputStream entry2) 
 	{
	
		try 
		{	
			int entry2BytesRead;
			int i;
			// Blocks of 20480 bytes are compared. entry1BytesRead starts positive only so that the
			// loop is entered.
			int readBufferSize = 20480;
			byte[] entry1Buffer = new byte[readBufferSize];
			byte[] entry2Buffer = new byte[readBufferSize];
			
			int entry1BytesRead = readBufferSize;
			
			while (entry1BytesRead > 0) 
			{
				// Both blocks must report the same count. If both return -1 the entries are equal,
				// while -1 from only one means that entry ran out first.
				entry1BytesRead = CompareJars.readBlock(entry1, entry1Buffer);
				entry2BytesRead = CompareJars.readBlock(entry2, entry2Buffer);
				
				if ((entry1BytesRead != entry2BytesRead)) 
				{
				return false;
				}
				
				if (entry1BytesRead == -1)
					return true;

				// compare the buffer contents
				for (i = 0; i < entry1BytesRead; i++) 
				{
					if (entry1Buffer[i] != entry2Buffer[i]) 
					{
						return false;
					}
				}
			}
		} 
		catch (IOException e) 
		{
			System.err.println("Exception while reading from jar entries.");
			e.printStackTrace();
			return false;
		}
			return true;
	}
}
