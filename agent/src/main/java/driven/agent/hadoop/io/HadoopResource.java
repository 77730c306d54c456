/*
 * Models a Hadoop input or output format as a model resource, adding the output key and value
 * class names to the identifier, type, resource and trace kept by the base class; the type is
 * passed on as the enum constant's name string.
 */
package driven.agent.hadoop.io;

import cascading.management.annotation.Property;
import cascading.management.annotation.PropertyDescription;
import cascading.management.annotation.Visibility;

import driven.model.ModelResource;

public class HadoopResource extends ModelResource
    {
    public static enum TYPE
        {
            InputFormat, OutputFormat
        }

    protected String keyClass;
    protected String valueClass;

    /**
     * Copy constructor: takes all four base values and both class names from the given resource.
     */
    public HadoopResource( HadoopResource resource )
        {
        super( resource.getIdentifier(), resource.getType(), resource.getResource(), resource.getTrace() );
        this.keyClass = resource.getKeyClass();
        this.valueClass = resource.getValueClass();
        }


    public HadoopResource( String identifier, TYPE type )
        {
        // Resource, trace, key class and value class all stay null.
        super( identifier, type.name(), null, null  );
        }

    public HadoopResource( String identifier, TYPE type, String resource )
        {
        super( identifier, type.name(), resource, null );
        }

    public HadoopResource( String identifier, TYPE type, String resource, String trace )
        {
        super( identifier, type.name(), resource, trace );
        }

    public HadoopResource( String identifier, TYPE type, String resource, String keyClass, String valueClass )
        {
        // Trace is left null.
        this( identifier, type, resource, null, keyClass, valueClass );
        }

    public HadoopResource( String identifier, TYPE type, String resource, String trace, String keyClass, String valueClass )
        {
        super( identifier, type.name(), resource, trace );
        this.keyClass = keyClass;
        this.valueClass = valueClass;
        }

    protected void setKeyClass( String keyClass )
        {
        this.keyClass = keyClass;
        }

    /**
     * Exposed through the management annotations as a public property named keyClass; null for
     * resources built without key and value classes, such as the sources made by
     * HadoopResourceFactory.
     */
    @Property( name = "keyClass", visibility = Visibility.PUBLIC )
    @PropertyDescription( "The Hadoop OutputFormat 'key' classname" )
    public String getKeyClass()
        {
        return keyClass;
        }

    protected void setValueClass( String valueClass )
        {
        this.valueClass = valueClass;
        }

    @Property( name = "valueClass", visibility = Visibility.PUBLIC )
    @PropertyDescription( "The Hadoop OutputFormat 'value' classname" )
    public String getValueClass()
        {
        return valueClass;
        }
    }
