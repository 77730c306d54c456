package driven.test;

/**
 * Runs an example's main, then keeps its JVM a while, as a longer application would: for what the
 * plug-in does on a schedule, such as its metrics reports.
 */
public class LingeringApp
  {
  public static void main( String[] args ) throws Exception
    {
    // args[0] names the example's main class, which is run with no arguments; args[1] gives the
    // milliseconds to linger.
    Class.forName( args[ 0 ] ).getMethod( "main", String[].class ).invoke( null, (Object) new String[ 0 ] );
    Thread.sleep( Long.parseLong( args[ 1 ] ) );
    }
  }
