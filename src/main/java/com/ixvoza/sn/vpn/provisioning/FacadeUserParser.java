/*
 * Turns a <user> XML element into a FacadeUser by recursive descent over an XmlPullParser.
 * parseUser creates the object, parseElement dispatches each top-level child by tag name, and
 * container handlers loop over their own children the same way, down to leaf handlers that read
 * either element text or an active attribute. Every handler writes into the shared user field and
 * must return with the parser on its own element's END_TAG, because each enclosing loop calls
 * next() and stops at the first END_TAG it sees. Elements with names no handler knows are handed
 * to the inherited skip.
 */
package com.ixvoza.sn.vpn.provisioning;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixvoza.sn.vpn.service.BaseXmlParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FacadeUserParser extends BaseXmlParser {

    /**
     * Replaced with a fresh FacadeUser at the start of each parseUser call; the handlers have no
     * other way to reach the result.
     */
    private FacadeUser user;

    /**
     * Called with the parser on a START_TAG directly under <user>; each case consumes the whole
     * element, so the next() in parseUser moves past it.
     */
    private void parseElement(@NonNull XmlPullParser parser)
            throws IOException, XmlPullParserException {

        String name = parser.getName();

        switch (name) {

            case "credential":

                parseCredential(parser);
                break;

            case "deviceType":

                parseDeviceType(parser);
                break;

            case "version":

                parseVersion(parser);
                break;

            case "securityProfileSettings":

                parseSecurityProfileSettings(parser);
                break;

            case "pushApiKey":

                parsePushApiKey(parser);
                break;

            case "certificate":

                parseCertificate(parser);
                break;

            case "protectionSettings":

                parseProtectionSettings(parser);
                break;

            case "customerIdentifier":

                parseCustomerIdentifier(parser);
                break;

            default:

                // skip is expected to consume the unknown element, e.g. <email>…</email>, through
                // its end tag, since the loop in parseUser depends on that.
                skip(parser);
        }
    }

    /**
     * Reads the text of <antivirus>, e.g. "true", into the antivirus flag. parseVirusProtection
     * writes the same flag, so whichever of <antivirus> and <virusProtection> comes later in the
     * document wins.
     */
    private void parseAntivirus(@NonNull XmlPullParser parser)
            throws IOException, XmlPullParserException {

        // require throws XmlPullParserException unless the current event is this start tag.
        parser.require(XmlPullParser.START_TAG, parser.getNamespace(), "antivirus");

        boolean active = Boolean.parseBoolean(readText(parser));
        user.setAntivirus(active);

        // Confirms readText left the parser on </antivirus>, the position the calling loop expects
        // before it calls next().
        parser.require(XmlPullParser.END_TAG, parser.getNamespace(), "antivirus");
    }

    /**
     * Handles <apiKey> inside <credential>, with the same start tag, readText, end tag pattern as
     * parseAntivirus.
     */
    private void parseApiKey(@NonNull XmlPullParser parser)
            throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, parser.getNamespace(), "apiKey");

        String apiKey = readText(parser);
        user.setApiKey(apiKey);

        parser.require(XmlPullParser.END_TAG, parser.getNamespace(), "apiKey");
    }

    /**
     * Counterpart of parseApiKey for <apiSecret>, reached only from parseCredential.
     */
    private void parseApiSecret(@NonNull XmlPullParser parser)
            throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, parser.getNamespace(), "apiSecret");

        String apiSecret = readText(parser);
        user.setApiSecret(apiSecret);

        parser.require(XmlPullParser.END_TAG, parser.getNamespace(), "apiSecret");
    }

    /**
     * Text-valued flag under <protectionSettings>. It competes with <harmfulWebsitesProtection>,
     * which FacadeUser also copies into blacklist. Example: <blacklist>true</blacklist> followed
     * later by <harmfulWebsitesProtection active="false"/> leaves blacklist false.
     */
    private void parseBlacklist(@NonNull XmlPullParser parser)
            throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, parser.getNamespace(), "blacklist");

        boolean active = Boolean.parseBoolean(readText(parser));
        user.setBlacklist(active);

        parser.require(XmlPullParser.END_TAG, parser.getNamespace(), "blacklist");
    }

    /**
     * Attribute-style element: the value comes from the active attribute, not from text.
     * getAttributeValue returns null when the attribute is missing.
     */
    private void parseBlockedCategory(@NonNull XmlPullParser parser)
            throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, parser.getNamespace(), "blockedCategory");

        String blockedCategory = parser.getAttributeValue(null, "active");
        user.setBlockedCategory(blockedCategory);

        // nextTag moves to the next start or end tag, skipping whitespace. For <blockedCategory
        // active="x"/> that is this element's END_TAG. Non-whitespace text makes it throw, and a
        // child element would leave the parser on the child, so the element must be empty.
        parser.nextTag();
    }

    /**
     * Stores the text of <certificate> unchanged; this is the value later returned by
     * getCertificate.
     */
    private void parseCertificate(@NonNull XmlPullParser parser)
            throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, parser.getNamespace(), "certificate");

        String certificate = readText(parser);
        user.setCertificate(certificate);

        parser.require(XmlPullParser.END_TAG, parser.getNamespace(), "certificate");
    }


    /**
     * Container for <apiKey> and <apiSecret>; any other child goes to skip.
     */
    private void parseCredential(@NonNull XmlPullParser parser)
            throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, parser.getNamespace(), "credential");

        // Text and whitespace events are passed over by the continue. Because every child is
        // consumed through its own end tag, the first END_TAG next() returns here is
        // </credential>.
        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            switch (name) {

                case "apiKey":

                    parseApiKey(parser);
                    break;

                case "apiSecret":

                    parseApiSecret(parser);
                    break;

                default:

                    skip(parser);
            }
        }
    }

    /**
     * Same container loop as parseCredential, for the type and identifier children.
     */
    private void parseCustomerIdentifier(@NonNull XmlPullParser parser)
            throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, parser.getNamespace(), "customerIdentifier");

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            switch (name) {

                case "type":

                    parseType(parser);
                    break;

                case "identifier":

                    parseIdentifier(parser);
                    break;

                default:

                    skip(parser);
            }
        }
    }

    /**
     * Top-level text element, read like the other text handlers.
     */
    private void parseDeviceType(@NonNull XmlPullParser parser)
            throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, parser.getNamespace(), "deviceType");

        String deviceType = readText(parser);
        user.setDeviceType(deviceType);

        parser.require(XmlPullParser.END_TAG, parser.getNamespace(), "deviceType");
    }

    /**
     * Container nested in <securitySettings>; only its maturityLevel child is read, and everything
     * else is skipped.
     */
    private void parseDownloadAppsNotification(@NonNull XmlPullParser parser)
            throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, parser.getNamespace(), "downloadAppsNotification");

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (parser.getName().equals("maturityLevel")) {

                parseMaturityLevel(parser);
            } else {

                skip(parser);
            }
        }
    }

    /**
     * Passes the raw active attribute, null if absent, to FacadeUser, which parses it and mirrors
     * it into blacklist. nextTag then steps to the end tag as in parseBlockedCategory.
     */
    private void parseHarmfulWebsitesProtection(@NonNull XmlPullParser parser)
            throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, parser.getNamespace(), "harmfulWebsitesProtection");

        String harmfulWebsitesProtection = parser.getAttributeValue(null, "active");
        user.setHarmfulWebsitesProtection(harmfulWebsitesProtection);

        parser.nextTag();
    }

    /**
     * Attribute-style like parseBlockedCategory; the string goes to FacadeUser unparsed.
     */
    private void parseHttpsInspection(@NonNull XmlPullParser parser)
            throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, parser.getNamespace(), "httpsInspection");

        String httpsInspection = parser.getAttributeValue(null, "active");
        user.setHttpsInspection(httpsInspection);

        parser.nextTag();
    }

    /**
     * Text child of <customerIdentifier>.
     */
    private void parseIdentifier(@NonNull XmlPullParser parser)
            throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, parser.getNamespace(), "identifier");

        String identifier = readText(parser);
        user.setIdentifier(identifier);

        parser.require(XmlPullParser.END_TAG, parser.getNamespace(), "identifier");
    }

    /**
     * Text leaf reached through securityProfileSettings, securitySettings and
     * downloadAppsNotification.
     */
    private void parseMaturityLevel(@NonNull XmlPullParser parser)
            throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, parser.getNamespace(), "maturityLevel");

        String maturityLevel = readText(parser);
        user.setMaturityLevel(maturityLevel);

        parser.require(XmlPullParser.END_TAG, parser.getNamespace(), "maturityLevel");
    }

    /**
     * Container for the text-valued antivirus and blacklist flags; the loop ends at
     * </protectionSettings> as in parseCredential.
     */
    private void parseProtectionSettings(@NonNull XmlPullParser parser)
            throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, parser.getNamespace(), "protectionSettings");

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            switch (name) {

                case "antivirus":

                    parseAntivirus(parser);
                    break;

                case "blacklist":

                    parseBlacklist(parser);
                    break;

                default:

                    skip(parser);
            }
        }
    }

    /**
     * Top-level text element.
     */
    private void parsePushApiKey(@NonNull XmlPullParser parser)
            throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, parser.getNamespace(), "pushApiKey");

        String pushApiKey = readText(parser);
        user.setPushApiKey(pushApiKey);

        parser.require(XmlPullParser.END_TAG, parser.getNamespace(), "pushApiKey");
    }

    /**
     * Attribute-style element; reads active, then steps to the end tag with nextTag, so it must be
     * empty.
     */
    private void parseQuietTimeFiltering(@NonNull XmlPullParser parser)
            throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, parser.getNamespace(), "quietTimeFiltering");

        String quietTimeFiltering = parser.getAttributeValue(null, "active");
        user.setQuietTimeFiltering(quietTimeFiltering);

        parser.nextTag();
    }

    /**
     * Only <securitySettings> children are read. If several appear, they are processed in order,
     * and each can overwrite flags set by an earlier one.
     */
    private void parseSecurityProfileSettings(@NonNull XmlPullParser parser)
            throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, parser.getNamespace(), "securityProfileSettings");

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (parser.getName().equals("securitySettings")) {

                parseSecuritySettings(parser);
            } else {

                skip(parser);
            }
        }
    }

    /**
     * Dispatches the attribute-style protection elements plus the nested downloadAppsNotification
     * container. virusProtection and harmfulWebsitesProtection here overwrite antivirus and
     * blacklist from <protectionSettings> when they appear later in the document.
     */
    private void parseSecuritySettings(@NonNull XmlPullParser parser)
            throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, parser.getNamespace(), "securitySettings");

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            switch (name) {

                case "downloadAppsNotification":

                    parseDownloadAppsNotification(parser);
                    break;

                case "virusProtection":

                    parseVirusProtection(parser);
                    break;

                case "harmfulWebsitesProtection":

                    parseHarmfulWebsitesProtection(parser);
                    break;

                case "httpsInspection":

                    parseHttpsInspection(parser);
                    break;


                case "quietTimeFiltering":

                    parseQuietTimeFiltering(parser);
                    break;

                case "blockedCategory":

                    parseBlockedCategory(parser);
                    break;

                default:

                    skip(parser);
            }
        }
    }

    /**
     * Text child of <customerIdentifier>.
     */
    private void parseType(@NonNull XmlPullParser parser)
            throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, parser.getNamespace(), "type");

        String type = readText(parser);
        user.setType(type);

        parser.require(XmlPullParser.END_TAG, parser.getNamespace(), "type");
    }

    /**
     * Top-level text element.
     */
    private void parseVersion(@NonNull XmlPullParser parser)
            throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, parser.getNamespace(), "version");

        String version = readText(parser);
        user.setVersion(version);

        parser.require(XmlPullParser.END_TAG, parser.getNamespace(), "version");
    }

    /**
     * Example: <virusProtection active="true"/> sets virusProtection and antivirus to true;
     * without the attribute both become false.
     */
    private void parseVirusProtection(@NonNull XmlPullParser parser)
            throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, parser.getNamespace(), "virusProtection");

        String virusProtection = parser.getAttributeValue(null, "active");
        user.setVirusProtection(virusProtection);

        parser.nextTag();
    }

    /**
     * Entry point; the parser must already sit on the <user> START_TAG, which FacadeUserTask
     * reaches with nextTag. On success it returns with the parser on the matching </user>.
     */
    @Nullable
    public FacadeUser parseUser(@NonNull XmlPullParser parser) throws XmlPullParserException {

        try {

            // A fresh object per call, so the handlers start from false flags and a null
            // certificate.
            this.user = new FacadeUser();

            parser.require(XmlPullParser.START_TAG, parser.getNamespace(), "user");

            // Top-level loop with the same END_TAG rule as the container loops; it ends at
            // </user>.
            while (parser.next() != XmlPullParser.END_TAG) {

                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                parseElement(parser);
            }

            this.user.setProtectionDefault(false);

            return this.user;
        } catch (IOException | XmlPullParserException e) {

            // Both checked exception types become one XmlPullParserException carrying the parser
            // position and the original cause. An XmlPullParserException raised inside is wrapped
            // again rather than rethrown as is.
            throw new XmlPullParserException("Error parsing FacadeUser", parser, e);
        }
    }
}
