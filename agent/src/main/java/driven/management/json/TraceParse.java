/*
 * Parses a stack-trace-style element description such as "map @ com.foo.Bar.run(Bar.java:12)" into
 * an API call, class name, method name and package-qualified source location. Parsing never fails:
 * malformed parts are logged as warnings and become empty strings, so every field of a parsed
 * result is non-null. formattedSource rejoins the API call and source for display, and equals and
 * hashCode compare all four fields.
 */
package driven.management.json;

import driven.common.util.logging.DrivenLogger;

public class TraceParse {
  private final String apiCall;
  private final String className;
  private final String methodName;
  private final String source;
  
  public static TraceParse fromTrace( String elementTrace ) {
    elementTrace = elementTrace == null ? "" : elementTrace.trim();
    
    String[] traceAndApiCall = elementTrace.split( "@" ); // optional "apiCall @ trace" form
    
    String trace;
    String apiCall;
    
    // With more than one "@", text after the second is discarded.
    if( traceAndApiCall.length >= 2 ) {
      trace = traceAndApiCall[ 1 ].trim();
      apiCall = traceAndApiCall[ 0 ].trim();
    } else {
      trace = traceAndApiCall[ 0 ].trim();
      apiCall = "";
    }
    
    if( trace.isEmpty() )
      DrivenLogger.LOG.warn( "trace was empty" );
    
    // Example: "com.foo.Bar.run(Bar.java:12)" splits into "com.foo.Bar.run" and "Bar.java:12"; the
    // trailing empty piece is dropped by split.
    String[] nameAndSource = trace.split( "[()]" );
    
    // Only warns; parsing continues with whatever pieces exist.
    if( nameAndSource.length != 2 )
      DrivenLogger.LOG.warn( "malformed trace: '" + trace + "'" );
    
    String nameOfClassAndMethod = nameAndSource[ 0 ];
    
    int indexOfMethodDeclaration = nameOfClassAndMethod.lastIndexOf( "." );
    
    // Without a dot the whole name is taken as the class name and the method name ends up empty.
    String className = indexOfMethodDeclaration >= 0 ? nameOfClassAndMethod.substring( 0, indexOfMethodDeclaration ) : nameOfClassAndMethod;
    
    if( className.isEmpty() )
      DrivenLogger.LOG.warn( "could not find class name: '" + trace + "'" );
    
    // Moves past the dot; a missing dot gives 0, which the next line treats as no method.
    indexOfMethodDeclaration+=1;
    String methodName = indexOfMethodDeclaration > 0 && indexOfMethodDeclaration < nameOfClassAndMethod.length() ? nameOfClassAndMethod.substring( indexOfMethodDeclaration ) : "";
    
    if( methodName.isEmpty() )
      DrivenLogger.LOG.warn( "could not find method name: '" + trace + "'" );

    int indexOfSourceFileNameDeclaration = className.lastIndexOf( "." );
    
    // Needs a dot past position 0, so a class without a package leaves the source unprefixed.
    String packageName = indexOfSourceFileNameDeclaration > 0 ? className.substring( 0, indexOfSourceFileNameDeclaration ) : null;
    
    String sourceName = (nameAndSource.length > 1) ? nameAndSource[ 1 ] : null;
    
    if( sourceName == null || sourceName.isEmpty() )
      DrivenLogger.LOG.warn( "could not find source: '" + trace + "'" );
    
    // Example: package "com.foo" and "Bar.java:12" give "com.foo.Bar.java:12"; a missing source
    // becomes "".
    if( sourceName != null )
      sourceName = packageName != null ? packageName + "." + sourceName : sourceName; 
    else
      sourceName = "";
    
    return new TraceParse( apiCall, className, methodName, sourceName );
  }
  
  TraceParse( String apiCall, String className, String methodName, String source ) {
    this.apiCall = apiCall;
    this.className = className;
    this.methodName = methodName;
    this.source = source;
  }
  
  /**
   * Example: apiCall "map" gives "map @ com.foo.Bar.java:12"; an empty apiCall returns only the
   * source.
   */
  public String formattedSource() {
    return apiCall.isEmpty() ? getSource() : getApiCall() + " @ " + getSource();
  }
  
  public String getApiCall() {
    return apiCall;
  }

  public String getClassName() {
    return className;
  }


  public String getMethodName() {
    return methodName;
  }


  public String getSource() {
    return source;
  }

  /**
   * Null checks matter only for instances built directly through the constructor, since fromTrace
   * never yields null fields.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ( ( apiCall == null ) ? 0 : apiCall.hashCode() );
    result = prime * result + ( ( className == null ) ? 0 : className.hashCode() );
    result = prime * result + ( ( methodName == null ) ? 0 : methodName.hashCode() );
    result = prime * result + ( ( source == null ) ? 0 : source.hashCode() );
    return result;
  }

  @Override
  public boolean equals( Object obj ) {
    if( this == obj )
      return true;
    if( obj == null )
      return false;
    if( getClass() != obj.getClass() )
      return false;
    TraceParse other = (TraceParse) obj;
    if( apiCall == null ) {
      if( other.apiCall != null )
        return false;
    } else if( !apiCall.equals( other.apiCall ) )
      return false;
    if( className == null ) {
      if( other.className != null )
        return false;
    } else if( !className.equals( other.className ) )
      return false;
    if( methodName == null ) {
      if( other.methodName != null )
        return false;
    } else if( !methodName.equals( other.methodName ) )
      return false;
    if( source == null ) {
      if( other.source != null )
        return false;
    } else if( !source.equals( other.source ) )
      return false;
    return true;
  }

  @Override
  public String toString() {
    return "TraceParse [apiCall=" + apiCall + ", className=" + className + ", methodName=" + methodName + ", source=" + source + "]";
  }

}
