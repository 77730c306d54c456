/*
 * Callback that fills or amends an AppProps, invoked by AppPropsBuilder.applyConfig.
 */
package driven.agent.props;

import driven.model.AppProps;

public interface PropsSetter
  {
  void apply( AppProps appProps );
  }
