package driven.http.params;

import java.util.Set;

/**
 * An interface for application-specific parameters encapsulated in {@link HttpParams}.
 * The meaning of specific parameters is not defined on this level and depends on the
 * implementation.
 *
 * @deprecated do not use
 */
@Deprecated
public interface HttpParamsNames {

    /**
     * Obtains the names of the parameters contained in a {@link HttpParams}.
     *
     * @return  the names of the parameters assigned in a
     *          {@link driven.http.params.HttpParams HttpParams} instance
     */
    Set<String> getNames();


}
