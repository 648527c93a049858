/*
 * Parses a VAST XML stream into the values a video interstitial needs: tracking URLs grouped by
 * event name, the click-through URL, the duration in milliseconds, and media file URLs keyed by
 * bitrate. The constructor does all the parsing, reading impressions from the whole document and
 * the rest from the direct children of the first Linear element. Afterwards getVideoURL picks the
 * lowest-bitrate file and getEventURLs hands out each event's URLs once.
 */
package com.torroza.android.interstitial;

import com.torroza.android.TorrozaLog;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class VASTDocument
{
    /**
     * Bitrate of the file chosen by getVideoURL; it stays 0 until that method runs.
     */
    int m_BitRate;
    /**
     * Milliseconds; 0 if the Linear element has no Duration child.
     */
    int m_Duration;
    /**
     * Event name to URLs in document order; impressions use the key "Impression" and click
     * tracking uses "ClickTracking".
     */
    HashMap<String, List<String>> m_TrackingEvents = new HashMap<String, List<String>>();
    String m_ClickThroughURL;
    /**
     * Stays null when no MediaFiles element is found, and getVideoURL then returns null.
     */
    HashMap<Integer, String> m_MediaFiles;

    /**
     * Parser errors and an invalid duration are thrown to the caller; a document without a Linear
     * element yields only impressions.
     */
    VASTDocument(final InputStream VASTInput) throws Exception
    {
        final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Keep external entities in the downloaded XML from being resolved
        try
        {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (ParserConfigurationException e)
        {
            // Feature not supported by this parser
        }
        dbf.setExpandEntityReferences(false);
        final DocumentBuilder db = dbf.newDocumentBuilder();
        final Document doc = db.parse(new InputSource(VASTInput));
        doc.getDocumentElement().normalize();

        getImpressions(doc);
        // Only the first Linear element anywhere in the document is read, and its child names are
        // matched ignoring case.
        final Element linearElement = (Element) doc.getElementsByTagName("Linear").item(0);
        if (linearElement != null)
        {
            final NodeList childrenOfLinear = linearElement.getChildNodes();
            for (int i = 0; i < childrenOfLinear.getLength(); i++)
            {
                final Node node = childrenOfLinear.item(i);
                final String nodeName = node.getNodeName();
                if ("Duration".equalsIgnoreCase(nodeName))
                {
                    m_Duration = getDuration(node);
                }
                else if ("TrackingEvents".equalsIgnoreCase(nodeName))
                {
                    getTrackingEvents(node);
                }
                else if ("VideoClicks".equalsIgnoreCase(nodeName))
                {
                    getVideoClicks(node);
                }
                else if ("MediaFiles".equalsIgnoreCase(nodeName))
                {
                    m_MediaFiles = getMediaFiles(node);
                }
            }
        }
    }

    String getVideoURL(final String position)
    {
        if (m_MediaFiles == null)
        {
            return null;
        }

        // The TreeSet orders bitrates ascending, so the first is the lowest: with files at 800 and
        // 300, the 300 URL is returned and m_BitRate becomes 300.
        final TreeSet<Integer> bitrates = new TreeSet<Integer>();
        bitrates.addAll(m_MediaFiles.keySet());
        final Integer lowestBitrate = bitrates.iterator().next();
        m_BitRate = lowestBitrate;
        final String mediaFileURL = m_MediaFiles.get(lowestBitrate);

        TorrozaLog.d(position, "MediaFile:" + " bitrate=" + m_BitRate + " URL=" + mediaFileURL);
        return mediaFileURL;
    }

    /**
     * Removes the entry on read, so each event's URLs are handed out once; a second call for the
     * same event returns null.
     */
    List<String> getEventURLs(final String event)
    {
        if (m_TrackingEvents == null) {
            return null;
        }
        final List<String> urls = m_TrackingEvents.get(event);
        if (urls != null) {
            m_TrackingEvents.remove(event);
        }

        return urls;
    }

    private void getImpressions(final Document doc)
    {
        // getElementsByTagName searches the whole tree, so Impression elements outside Linear are
        // included too.
        final NodeList impressionsList = doc.getElementsByTagName("Impression");

        if (impressionsList.getLength() < 1)
        {
            return;
        }

        for (int i = 0; i < impressionsList.getLength(); i++)
        {
            final Node imp = impressionsList.item(i);

            final String impressionURL = getCDATA(imp);

            addEvent("Impression", impressionURL);
        }

    }

    /**
     * Returns the last child whose trimmed value is not empty, or an empty string if there is
     * none. This covers text and CDATA children alike, so a URL wrapped in CDATA with surrounding
     * whitespace comes back trimmed.
     */
    private String getCDATA(final Node node)
    {
        String CDATAStr = "";
        final NodeList childrenList = node.getChildNodes();
        for (int i = 0; i < childrenList.getLength(); i++)
        {
            final Node child = childrenList.item(i);
            final String val = child.getNodeValue().trim();
            if (val.length() > 0)
            {
                CDATAStr = val;
            }
        }
        return CDATAStr;
    }

    private int getDuration(final Node element) throws Exception
    {
        final String durationStr = getCDATA(element);
        // The UTC offset makes the parsed time an offset from the epoch, so getTime() is the
        // duration in milliseconds: "00:01:05.500" becomes 65500, and "00:00:30", read with the
        // format without a fraction, becomes 30000.
        final String durationStrUTC = durationStr + "+0000";
        final SimpleDateFormat timeFormat = new SimpleDateFormat(durationStrUTC.contains(".") ? "HH:mm:ss.SSSZ" : "HH:mm:ssZ");
        try
        {
            final Date d = timeFormat.parse(durationStrUTC);
            return (int) d.getTime();
        }
        catch (ParseException e)
        {
            throw new Exception("Invalid '<Duration>" + durationStr + "</Duration>' in VAST XML");
        }
    }

    private void getTrackingEvents(final Node node)
    {
        final NodeList trackingEventList = node.getChildNodes();
        for (int i = 0; i < trackingEventList.getLength(); i++)
        {
            final Node trackingEvent = trackingEventList.item(i);
            final String nodeName = trackingEvent.getNodeName();
            if ("Tracking".equalsIgnoreCase(nodeName))
            {
                // The event attribute's value becomes the map key, and repeated events append to
                // the same list.
                final Node event = trackingEvent.getAttributes().getNamedItem("event");
                final String eventName = event.getNodeValue();
                final String eventURL = getCDATA(trackingEvent);
                addEvent(eventName, eventURL);
            }
        }
    }

    private void addEvent(final String eventName, final String eventURL)
    {
        // Creates the list on the first use of a name; duplicate URLs are kept.
        List<String> urlList = m_TrackingEvents.get(eventName);
        if (urlList == null)
        {
            urlList = new ArrayList<String>();
            m_TrackingEvents.put(eventName, urlList);
        }
        urlList.add(eventURL);
    }

    private void getVideoClicks(final Node node)
    {
        final NodeList clickList = node.getChildNodes();
        for (int i = 0; i < clickList.getLength(); i++)
        {
            final Node click = clickList.item(i);
            final String nodeName = click.getNodeName();
            if ("ClickThrough".equalsIgnoreCase(nodeName))
            {
                // A later ClickThrough replaces an earlier one, while ClickTracking URLs
                // accumulate instead.
                m_ClickThroughURL  = getCDATA(click);
            }
            else if ("ClickTracking".equalsIgnoreCase(nodeName))
            {
                final String clickTrackingURL = getCDATA(click);
                addEvent("ClickTracking", clickTrackingURL);
            }
        }
    }

    private HashMap<Integer, String> getMediaFiles(final Node node)
    {
        final HashMap<Integer, String> mediaFiles = new HashMap<Integer, String>();
        final NodeList mediaFileList = node.getChildNodes();
        for (int i = 0; i < mediaFileList.getLength(); i++)
        {
            final Node mediaFile = mediaFileList.item(i);
            final String nodeName = mediaFile.getNodeName();
            if ("MediaFile".equalsIgnoreCase(nodeName))
            {
                final String bitrateStr = mediaFile.getAttributes().getNamedItem("bitrate").getNodeValue();
                // Integer.decode also accepts forms with a 0x or # prefix; if two files share a
                // bitrate, the later URL replaces the earlier one.
                final Integer bitrate = Integer.decode(bitrateStr);
                final String mediaFileURL = getCDATA(mediaFile);
                mediaFiles.put(bitrate, mediaFileURL);
            }
        }
        return mediaFiles;
    }
    
}
