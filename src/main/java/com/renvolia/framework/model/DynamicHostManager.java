/*
 * Keeps named groups of alternative hosts in persisted settings and picks one host from a group
 * for each request. initHosts loads the settings and, until seeding succeeds, seeds them from a
 * bundled XML resource through updateHosts, which stores each child element's XML under its name
 * attribute. getHost parses that stored XML again, hands out each host once, and then prefers a
 * host with a recorded response time and no current error. setResponseTime and setError feed that
 * choice with per-host values keyed by group name and URL host. initHosts must run before the
 * other instance methods, since the settings object is created there.
 */
package com.renvolia.framework.model;

import android.content.Context;

import com.renvolia.framework.R;
import com.renvolia.framework.utils.Log;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DynamicHostManager {

    private static final String INITIALISED = "Initialised";
    private static final String HOST_SETTINGS = "HostSettings";

    /**
     * Created on the first getInstance call; every later call returns this same object.
     */
    private static DynamicHostManager instance;

    private Settings hostSettings;

    /**
     * Protected constructor
     */
    protected DynamicHostManager() {

    }

    public static DynamicHostManager getInstance() {

        if (instance == null)
            instance = new DynamicHostManager();

        return instance;
    }

    public void initHosts(Context context) {

        hostSettings = new Settings();
        hostSettings.load(context, HOST_SETTINGS);

        // If not initalised from local file then overwrite from resources
        if (!hostSettings.contains(INITIALISED)) {
            // Load hosts from resource XML - should only happen once
            try {
                // The Initialised marker is written only by updateHosts after a successful store,
                // so a failed parse leaves it unset and seeding is tried again on the next
                // initHosts.
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setNamespaceAware(true);
                DocumentBuilder docBuilder = dbf.newDocumentBuilder();

                InputStream hosts = context.getResources().openRawResource(R.raw.dynamic_hosts);
                Document doc;
                try {
                    doc = docBuilder.parse(new InputSource(hosts));
                } finally {
                    // Closed in finally so the resource stream is released even when parsing
                    // fails.
                    hosts.close();
                }

                updateHosts(doc.getDocumentElement());

            } catch (Exception e) {
                Log.e("Exception: " + e.getMessage());
            }
        }
    }

    /*
     * Supply updated hosts2 element XML to update local store
     */
    public void updateHosts(Element hosts2Element) {

        try {

            // Populate host settings with latest values
            NodeList hostNodes = hosts2Element.getChildNodes();

            // Only element children are stored; text and comment nodes between them are skipped.
            // Elements sharing a name attribute overwrite each other, and the last one wins.
            for (int i = 0; i < hostNodes.getLength(); i++) {

                Node hostNode = hostNodes.item(i);

                // Must be an element node
                if (hostNode instanceof Element) {

                    // Get raw host XML content
                    StringWriter strWriter = new StringWriter();
                    Transformer transformer = TransformerFactory.newInstance().newTransformer();
                    // Dropping the XML declaration keeps each stored value a bare element that
                    // getHost can parse back on its own.
                    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                    transformer.transform(new DOMSource(hostNode), new StreamResult(strWriter));

                    // Store host content in settings
                    String hostName = ((Element) hostNode).getAttribute("name");
                    hostSettings.set(hostName, strWriter.toString());
                }
            }

            // Mark as initialised and save
            hostSettings.set(INITIALISED, true);
            // Newer XML passed in later replaces stored groups by name and leaves other groups and
            // the per-host records in place.
            hostSettings.save();

        } catch (TransformerException e) {
            Log.e("TransformerException: " + e.getMessage());
        }
    }

    /*
     * name argument is the name of the dynamic host element as per the XML file; returns the selected host
     */
    public DynamicHost getHost(String name) {

        DynamicHost dynamicHost = null;

        // Check that a host with supplied name exists
        if (hostSettings.contains(name)) {

            dynamicHost = new DynamicHost();

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

            try {
                DocumentBuilder builder = factory.newDocumentBuilder();
                InputSource is = new InputSource();
                String xmlData = hostSettings.getString(name);
                is.setCharacterStream(new StringReader(xmlData));
                Document doc = builder.parse(is);

                XPathFactory xPathfactory = XPathFactory.newInstance();
                XPath xpath = xPathfactory.newXPath();

                try {
                    Element e = doc.getDocumentElement();
                    String defaultTimeout = e.getAttribute("defaultTimeout");
                    // Both attributes must be integers; a missing or non-numeric one throws to the
                    // outer handler, which logs it and returns a host with no name set.
                    dynamicHost.timeout = Integer.valueOf(defaultTimeout);

                    String exclusionTimeAfterFailure = e.getAttribute("exclusionTimeAfterFailure");
                    int exlusionTimeMS = Integer.valueOf(exclusionTimeAfterFailure);

                    NodeList nodes = (NodeList) xpath.evaluate("host", e, XPathConstants.NODESET);

                    int selectedNode = 0;

                    for (int i = 0; i < nodes.getLength(); ++i) {

                        String hostName = ((Element) nodes.item(i)).getAttribute("name");

                        // Has this host NOT been selected before
                        if (!hostSettings.contains(name + "_" + hostName + "_selected")) {
                            // Each host is handed out once before any preference applies, and the
                            // flag is saved at once. Example: hosts a, b and c give a, then b,
                            // then c on the first three calls.
                            hostSettings.set(name + "_" + hostName + "_selected", true);
                            hostSettings.save();

                            dynamicHost.hostName = hostName;
                            return dynamicHost;
                        }

                        // Host has been used before
                        if (hostSettings.contains(name + "_" + hostName + "_errortime")) {

                            // Error times are epoch milliseconds from setError, so with an
                            // exclusion of 60000 an error recorded at t is cleared once the
                            // current time passes t + 60000.
                            long errorTime = hostSettings.getLong(name + "_" + hostName
                                    + "_errortime");
                            // Clear the error once the exclusion time has passed
                            if (errorTime + exlusionTimeMS < new Date().getTime()) {
                                hostSettings.delete(name + "_" + hostName + "_errortime");
                            }
                        }

                        // Prefer a host with a recorded response time and no current error
                        if (hostSettings.contains(name + "_" + hostName + "_responsetime")) {
                            long responseTime = hostSettings.getLong(name + "_" + hostName
                                    + "_responsetime");

                            // Each qualifying host overwrites selectedNode, so the last one in
                            // document order wins; if none qualifies, the first host is used.
                            if (!hostSettings.contains(name + "_" + hostName + "_errortime")) {
                                selectedNode = i;
                            }
                        }
                    }

                    dynamicHost.hostName = ((Element) nodes.item(selectedNode)).getAttribute("name");

                } catch (XPathExpressionException ex) {
                    Log.e("Error: " + ex.getMessage());
                }

            } catch (Exception e1) {
                Log.e("Error: " + e1.getMessage());
                e1.printStackTrace();
            }
        }

        return dynamicHost;
    }

    public void setResponseTime(String name, String url, long responseTime) {

        // Extract host from the URL
        try {
            URL fullURL = new URL(url);
            String host = fullURL.getHost();

            // Keys use the URL's host name, so getHost finds them only when a host element's name
            // attribute equals that host name.
            hostSettings.set(name + "_" + host + "_responsetime", responseTime);
            hostSettings.save();

        } catch (MalformedURLException e) {
            Log.e("Error: " + e.getMessage());
        }
    }

    public void setError(String name, String url) {

        // Extract host from the URL
        try {
            URL fullURL = new URL(url);
            String host = fullURL.getHost();

            // Stored in milliseconds, matching the exclusion check in getHost.
            hostSettings.set(name + "_" + host + "_errortime", new Date().getTime());
            hostSettings.save();

        } catch (MalformedURLException e) {
            Log.e("Error: " + e.getMessage());
        }
    }

}
