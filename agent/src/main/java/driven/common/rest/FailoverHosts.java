/*
 * Turns a comma- or whitespace-separated list of URLs into HttpHost entries and tracks one active
 * host for failover. The constructor drops malformed entries with a warning, fails if none remain,
 * and picks the first host of a possibly shuffled pass over the list. nextHost moves along that
 * pass and starts a new one when it is used up, so hosts repeat in cycles.
 */
package driven.common.rest;

import driven.DrivenException;
import driven.common.util.logging.DrivenLogger;
import driven.http.HttpHost;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FailoverHosts {
    final String hosts;
    final boolean randomize;
    final List<HttpHost> list;
    HttpHost active;
    Iterator<HttpHost> iterator;

    public FailoverHosts(String commaDelimited) {
        this(commaDelimited, true);
    }

    public FailoverHosts(String commaDelimited, boolean randomize) {
        this.hosts = commaDelimited;
        this.randomize = randomize;
        list = new ArrayList<>();
        for (String item : Arrays.asList(hosts.split("\\s*(,|\\s)\\s*"))) {
            try {
                URL url = new URL(item);
                list.add(new HttpHost(url.getHost(), url.getPort(), url.getProtocol()));
            } catch(MalformedURLException e) {
                DrivenLogger.LOG.warn("{} is malformed URL and will not be used as a Driven host", item);
            }
        }
        if (list.size() == 0) {
            throw new DrivenException("no valid driven hosts provided");
        }
        iterator = getNewIterator();
        active = iterator.next();
    }

    public synchronized Iterator<HttpHost> getNewIterator() {
        // The shuffle reorders the shared list in place, so getHosts also sees the new order.
        if (randomize && list.size() > 1) {
            Collections.shuffle(list);
        }
        return list.iterator();
    }

    public int getHostCount() {
        return list.size();
    }

    public synchronized HttpHost getActiveHost() {
        return active;
    }

    public List<HttpHost> getHosts() {
        return list;
    }

    /**
     * Call this function to get the next host to try
     */
    public synchronized void nextHost() {
        // When the pass is used up, a fresh iterator starts from the top, reshuffled if randomize
        // is set; with a single host this returns that same host again.
        if (!iterator.hasNext()) {
            iterator = getNewIterator();
        }
        active = iterator.next();
    }
}
