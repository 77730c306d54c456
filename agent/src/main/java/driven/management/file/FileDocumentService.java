/*
 * Stores documents as JSON files, one per write at root/type/key/<timestamp>.json, and reads back
 * the last file in name order for a type and key. Starting and stopping are reference counted:
 * only the first startService builds the subclass-supplied serializer, creates the root directory
 * and starts the heartbeat timer, and only the matching last stopService clears the root.
 * setProperties must come before startService, which reads the root path and heartbeat setting
 * from those properties. find is unsupported and returns null.
 */
package driven.management.file;

import cascading.management.DocumentServiceException;
import cascading.property.PropertyUtil;
import cascading.util.TraceUtil;
import cascading.util.Util;

import driven.common.util.logging.DrivenLogger;
import driven.common.util.property.DrivenPropUtil;
import driven.management.json.JsonSerialization;
import driven.management.service.BaseDrivenDocumentService;
import driven.management.state.HeartbeatTimer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class FileDocumentService extends BaseDrivenDocumentService {
    private static final String OBJECT_SERVICE_PATH = "driven.management.object.service.path";

    private Properties properties;
    protected JsonSerialization serialization;
    private File rootPath;
    private AtomicInteger count = new AtomicInteger(0);

    public static void configure(Map<Object, Object> properties, String path) {
        // Points two property keys at concrete subclass names and stores the root path, so the
        // service is selected and configured through properties alone.
        properties.put("cascading.management.document.service.classname", "driven.management.cascading2.file.FileDocumentService");
        properties.put("cascading3.management.document.service.classname", "driven.management.cascading3.file.FileDocumentService");
        properties.put(OBJECT_SERVICE_PATH, path);
    }

    @Override
    public void setProperties(Map<Object, Object> properties) {
        this.properties = DrivenPropUtil.translate(properties);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void startService() {
        // getAndIncrement returns the prior count, so only the call that moves it from 0 to 1
        // initializes.
        int current = count.getAndIncrement();

        if (current != 0) {
            return;
        }

        serialization = createJsonSerialization();

        String path = getRootPathProperty();

        if (path == null || path.isEmpty()) {
            throw new DocumentServiceException("must set path property: " + OBJECT_SERVICE_PATH);
        }

        DrivenLogger.LOG.info("creating fle to {}", path);

        rootPath = new File(path);

        if (!rootPath.exists()) {
            rootPath.mkdirs();
        }

        startHeartBeatTimer();
    }

    protected String getRootPathProperty() {
        return properties.getProperty(OBJECT_SERVICE_PATH);
    }

    protected void startHeartBeatTimer() {
        HeartbeatTimer.startTimer(getHeartbeatFrequency());
    }

    private int getHeartbeatFrequency() {
        // Translated properties win over the JVM system property of the same name, and 30000 is
        // used when neither is set; a non-numeric value makes parseInt throw
        // NumberFormatException.
        String property = PropertyUtil.getProperty(properties, "driven.protocol.app.heartbeat.frequency", System.getProperty("driven.protocol.app.heartbeat.frequency"));
        if (property != null && !property.isEmpty()) {
            return Integer.parseInt(property);
        } else {
            return 30000;
        }
    }

    protected abstract JsonSerialization createJsonSerialization();

    @Override
    public void stopService() {
        // Only the stop that returns the count to 0 clears rootPath, after which put throws
        // IllegalStateException until the service is started again.
        int current = count.decrementAndGet();

        if (current != 0) {
            return;
        }

        rootPath = null;
    }

    @Override
    public boolean supportsFind() {
        return false;
    }

    @Override
    public void put(String key, Object object) {
        String type = serialization.getDocumentType(object);
        put(type, key, object);
    }

    @Override
    public void put(String type, String key, Object object) {
        if (rootPath == null) {
            throw new IllegalStateException("service not started");
        }

        // Listeners run before the write, so they see the document even if serialization fails.
        fireListeners(type, key, object);

        long timeStamp = System.currentTimeMillis();

        File path = createFile(type, key, timeStamp);

        try {
            // Failures are not rethrown: a warning is logged and the stack trace is saved to
            // root/Error/<millis>.txt, and a failure writing that file is only logged.
            serialization.write(object, path);
        } catch (Throwable throwable) {
            DrivenLogger.LOG.warn("throwable on serialization", throwable);

            File errorPath = new File(rootPath, "Error");
            errorPath.mkdirs();
            errorPath = new File(errorPath, Long.toString(System.currentTimeMillis()) + ".txt");

            String stackTrace = TraceUtil.stringifyStackTrace(throwable, "\n", true, 500);

            try {
                new FileWriter(errorPath)
                        .append(stackTrace)
                        .close();
            } catch (IOException exception) {
                DrivenLogger.LOG.warn("could not write error to: {}", errorPath);
            }
        }
    }

    /**
     * Two writes for the same type and key within one millisecond map to the same file.
     */
    protected File createFile(String type, String key, long timeStamp) {
        File path = new File(rootPath, type);
        path.mkdirs();

        path = new File(path, key);
        path.mkdirs();

        path = new File(path, Long.toString(timeStamp) + ".json");
        return path;
    }

    @Override
    public Map get(String type, String key) {
        File path = new File(rootPath, Util.join("/", new String[]{type, key}));

        File[] files = path.listFiles();

        // nothing stored for this type and key
        if (files == null || files.length == 0) {
            return null;
        }

        // Files compare by path name, so when timestamps have equal digit counts the last entry is
        // the newest write, and it is the only one read.
        TreeSet<File> set = new TreeSet<>();
        Collections.addAll(set, files);

        return serialization.read(set.last());
    }

    @Override
    public List<Map<String, Object>> find(String type, String[] query) {
        return null;
    }
}
