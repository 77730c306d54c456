/*
 * Contract for a pluggable supplier of transformers; the loader calls configure with agent options
 * and app properties before returning the factory.
 */
package driven.agent.instrument;

import driven.agent.options.Options;
import driven.agent.props.AppPropsBuilder;

import java.lang.instrument.ClassFileTransformer;
import java.util.List;

public interface ClassFileTransformerFactory
    {
    void configure( Options options, AppPropsBuilder appProps );

    List<ClassFileTransformer> getClassFileTransformers();
    }
