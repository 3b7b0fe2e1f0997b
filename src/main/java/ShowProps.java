import java.util.Enumeration;
import java.util.Properties;

/** Dump property:value pairs to the console
NOTE:If run without arguments it outputs
all defined properties
*/
public class ShowProps {
    public static void main( String[] args ) throws Exception{
      int i;
      Properties props = System.getProperties();
      String key;

      // display specified properties if arguments exist
      if ( args.length > 0 ){
         // Requested properties are printed in reverse argument order; an unknown name prints
         // "null".
         for ( i=(args.length-1); i >= 0; i-- ) {
            System.out.println(args[i] + ":" +
            props.getProperty(args[i]));
         }
      }
      // otherwise display all properties
      else {
         // propertyNames also includes keys from default properties, in no fixed order.
         Enumeration e = props.propertyNames();
         while (e.hasMoreElements()) {
            key = (String)e.nextElement();
            System.out.println(key + ":" +
            props.getProperty(key));
         }
      }
    }
}
