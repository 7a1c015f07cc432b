/*
 * Fetches an XML feed over HTTP and keeps what it reads in the public fields of one shared, lazily
 * created instance. instance() builds that instance and runs init() once, and activities then read
 * the names, video and audio URLs, social links and message from it. The hmd flag is not read from
 * the feed: CarboardQuestionActivity sets it and other screens can read it. If init() fails at any
 * step, the exception is printed and the fields keep the values they had, which are empty strings
 * on a first run; if the failure comes before parsing, itemList stays null, which MenuActivity
 * uses to retry.
 */
package com.garrabex.globalgoggles;

import android.os.StrictMode;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AppState {

    /**
     * Set by CarboardQuestionActivity from the user's choice before the player starts; the feed
     * never changes it.
     */
    public boolean hmd = false;
    public int item = 1;

    public String name1 = "";
    public String videofile1 = "";
    public String audiofile1 = "";

    public String videofile2 = "";
    public String audiofile2 = "";
    public String name2 = "";

    /**
     * Stay null until a parse succeeds, so a null itemList means the feed has not been loaded yet.
     */
    NodeList itemList;
    NodeList uiList;
    public String fbUrl = "";
    public String twitterUrl = "";
    public String linkedInUrl = "";
    public String siteUrl = "";
    public String message = "";

    public void init() {
        try {
            // The feed is loaded on the calling thread, so network access there is allowed
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            URL myfile = new URL("http://vrapp.example/app_android.xml");
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Leaves entity references in the tree as reference nodes instead of replacing them
            // with their text.
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc;
            // The stream is closed once parsing ends, whether it succeeds or throws.
            try (InputStream stream = myfile.openStream()) {
                doc = db.parse(new InputSource(stream));
            }
            // Merges adjacent text nodes, so getFirstChild for the message element returns its
            // text as one node instead of fragments.
            doc.getDocumentElement().normalize();
            itemList = doc.getElementsByTagName("item");
            uiList = doc.getElementsByTagName("ui");
            int i, n;
            // Declared outside the item loop, so an item that lacks one of these children keeps
            // the previous item's value; if the second item has no name element, name2 becomes the
            // first item's name.
            String name = "", video = "", sound = "";
            for (i = 0; i < itemList.getLength(); i++) {
                Node item = itemList.item(i);
                NodeList itemChildNodes = item.getChildNodes();

                // Only direct children are matched, and when a tag repeats inside one item the
                // last occurrence wins.
                for (n = 0; n < itemChildNodes.getLength(); n++) {
                    Node itemChildNode = itemChildNodes.item(n);

                    if (itemChildNode.getNodeName().equals("name")) {
                        name = itemChildNode.getTextContent();
                    }
                    if (itemChildNode.getNodeName().equals("url_high")) {
                        video = itemChildNode.getTextContent();
                    }
                    if (itemChildNode.getNodeName().equals("url_audio1")) {
                        sound = itemChildNode.getTextContent();
                    }
                }

                // Only the first two items are stored; any further items are parsed and then
                // dropped.
                if (i == 0) {
                    name1 = name;
                    videofile1 = video;
                    audiofile1 = sound;
                }
                if (i == 1) {
                    name2 = name;
                    videofile2 = video;
                    audiofile2 = sound;
                }
            }
            // Each ui element overwrites the fields set by the one before it, so the last ui
            // element in the feed decides their values.
            for (i = 0; i < uiList.getLength(); i++) {
                Node ui = uiList.item(i);

                NodeList uiChildNodes = ui.getChildNodes();
                for (n = 0; n < uiChildNodes.getLength(); n++) {
                    Node uiChildNode = uiChildNodes.item(n);
                    // Unlike the URL fields, this takes only the first child's value, so any text
                    // after a nested element inside message is dropped.
                    if (uiChildNode.getNodeName().equals("message") && uiChildNode.getFirstChild() != null) {
                        message = uiChildNode.getFirstChild().getNodeValue();
                    }
                    if (uiChildNode.getNodeName().equals("twitterurl")) {
                        twitterUrl = uiChildNode.getTextContent();
                    }
                    if (uiChildNode.getNodeName().equals("facebookurl")) {
                        fbUrl = uiChildNode.getTextContent();
                    }
                    if (uiChildNode.getNodeName().equals("linkedinurl")) {
                        linkedInUrl = uiChildNode.getTextContent();
                    }
                    if (uiChildNode.getNodeName().equals("websiteurl")) {
                        siteUrl = uiChildNode.getTextContent();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static AppState _appstate = null;

    /**
     * The first call does the network load inside init(), so that first call has to come from a
     * thread that may block; later calls return the same instance.
     */
    public static AppState instance() {
        if (_appstate == null) {
            _appstate = new AppState();
            _appstate.init();
        }
        return _appstate;
    }
}
