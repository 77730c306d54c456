/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: the host's loading of the management services. The document service and
 * the client state are the classes the properties name: the flow's own properties first, then
 * each cascading-service.properties on the classpath (cascading.management.service.jar.disable
 * only stops a separate service jar from being loaded, which the stand-in never does). A document
 * service is created once per class, given the properties and started.
 */
package cascading.management;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import cascading.CascadingException;
import cascading.management.state.ClientState;

public class CascadingServices {

  public static final String CASCADING_SERVICES = "cascading-service.properties";
  public static final String DOCUMENT_SERVICE_CLASSNAME = "cascading.management.document.service.classname";
  public static final String CASCADING3_DOCUMENT_SERVICE_CLASSNAME = "cascading3.management.document.service.classname";
  public static final String STATE_SERVICE_CLASSNAME = "cascading.management.state.service.classname";

  private static final Map<String, DocumentService> documentServices = new HashMap<>();

  /**
   * The client state of one flow, joined to the document service the given key names; with no
   * document service named, records go nowhere.
   */
  public static ClientState createClientState(Map<Object, Object> properties, String documentServiceKey) {
    DocumentService documentService = getDocumentService(properties, documentServiceKey);
    String stateClassName = findProperty(properties, STATE_SERVICE_CLASSNAME);
    ClientState clientState;

    if (stateClassName == null || CASCADING3_DOCUMENT_SERVICE_CLASSNAME.equals(documentServiceKey)) {
      clientState = new ClientState() {
      };
    } else {
      clientState = (ClientState) newInstance(stateClassName);
    }

    clientState.setDocumentService(documentService);
    clientState.setProperties(properties);

    return clientState;
  }

  public static synchronized DocumentService getDocumentService(Map<Object, Object> properties, String documentServiceKey) {
    String className = findProperty(properties, documentServiceKey);

    if (className == null) {
      return null;
    }

    DocumentService documentService = documentServices.get(className);

    if (documentService == null) {
      documentService = (DocumentService) newInstance(className);
      documentService.setProperties(properties);
      documentService.startService();
      documentServices.put(className, documentService);
    }

    return documentService;
  }

  static String findProperty(Map<Object, Object> properties, String key) {
    Object value = properties.get(key);

    if (value != null) {
      return value.toString();
    }

    try {
      Enumeration<URL> resources = Thread.currentThread().getContextClassLoader().getResources(CASCADING_SERVICES);

      while (resources.hasMoreElements()) {
        Properties services = new Properties();

        try (InputStream stream = resources.nextElement().openStream()) {
          services.load(stream);
        }

        if (services.getProperty(key) != null) {
          return services.getProperty(key);
        }
      }
    } catch (Exception exception) {
      throw new CascadingException("unable to read " + CASCADING_SERVICES, exception);
    }

    return null;
  }

  private static Object newInstance(String className) {
    try {
      return Class.forName(className, true, Thread.currentThread().getContextClassLoader()).getConstructor().newInstance();
    } catch (Exception exception) {
      throw new CascadingException("unable to create management service: " + className, exception);
    }
  }
}
