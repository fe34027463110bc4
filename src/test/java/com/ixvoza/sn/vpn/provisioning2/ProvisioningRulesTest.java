/*
 * Checks the provisioning rules without any screen. user() parses a facade user document with
 * FacadeUserParser. handle() Base64-encodes a JSON configuration as that document's certificate
 * and passes the parsed user to ConfigJsonHandler. profileStored() reads the strongSwan profile
 * store to see what the handler saved. Each test first calls TestSupport.freshProcess().
 */
package com.ixvoza.sn.vpn.provisioning2;

import static com.ixvoza.sn.vpn.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.util.Xml;

import com.ixvoza.sn.vpn.TestSupport;
import com.ixvoza.sn.vpn.provisioning.ErrorResult;
import com.ixvoza.sn.vpn.provisioning.FacadeUser;
import com.ixvoza.sn.vpn.provisioning.FacadeUserParser;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.strongswan.android.data.VpnProfileDataSource;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningRulesTest {

    /**
     * A complete configuration; tests make it unusable by renaming one key, for example expires to
     * expiry.
     */
    private static final String CONFIG = "{\"vpn_ap\":\"vpn.localhost\",\"x509_cert\":\"c\","
            + "\"x509_pkcs8_key\":\"k\",\"x509_server_ca\":\"ca\",\"expires\":\"2030-01-01\"}";

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
    }

    /** The facade's user document read the way FacadeUserTask reads it. */
    private static FacadeUser user(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        // Moves to the root element, where parseUser starts reading.
        parser.nextTag();
        return new FacadeUserParser().parseUser(parser);
    }

    private static Object handle(String json) throws Exception {
        // An empty JSON gives an empty certificate element rather than an encoded empty string;
        // NO_WRAP keeps the Base64 on one line.
        String certificate = json.isEmpty() ? ""
                : Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // The tests treat a null return as a stored profile and read an ErrorResult otherwise.
        return new ConfigJsonHandler(app()).handle(user("<user><certificate>" + certificate + "</certificate></user>"));
    }

    private static boolean profileStored(long id) {
        VpnProfileDataSource store = new VpnProfileDataSource(app());
        store.open();
        boolean stored = store.getVpnProfile(id) != null;
        store.close();
        return stored;
    }

    // FacadeUserParser reads certificate and settings in any namespace, skips unknown
    // elements, and the later of antivirus / virusProtection wins.
    @Test
    public void parserReadsSettingsSkipsUnknownElementsAndLaterValuesWin() throws Exception {
        FacadeUser user = user("<ns:user xmlns:ns=\"urn:facade\"><unknown><deep><x>1</x></deep></unknown>"
                + "<customerIdentifier><type>acr</type><identifier>a</identifier><extra/></customerIdentifier>"
                + "<credential><apiKey>k</apiKey><apiSecret>s</apiSecret></credential><deviceType/>"
                + "<certificate>Q0VSVA==</certificate><protectionSettings><antivirus>true</antivirus>"
                + "<blacklist>TRUE</blacklist><other>1</other></protectionSettings><securityProfileSettings>"
                + "<securitySettings><virusProtection active=\"false\"/><blockedCategory active=\"adult\"/>"
                + "<downloadAppsNotification><maturityLevel>12</maturityLevel></downloadAppsNotification>"
                + "</securitySettings></securityProfileSettings></ns:user>");
        assertEquals("Q0VSVA==", user.getCertificate());
        // antivirus true comes first and virusProtection active="false" later, so the result is
        // false; blacklist TRUE still reads as true.
        assertFalse(user.isAntivirus());
        assertTrue(user.isBlacklist());
    }

    // A document whose root is not "user" is refused as a parse error.
    @Test(expected = XmlPullParserException.class)
    public void documentWithoutUserRootIsRefused() throws Exception {
        user("<customer><certificate>x</certificate></customer>");
    }

    // ConfigJsonHandler's 4104 for an empty, non-JSON or incomplete certificate, no profile stored.
    @Test
    public void unusableCertificateIs4104AndStoresNoProfile() throws Exception {
        // Four cases: empty, not JSON, no expires key and no vpn_ap key; each must give 4104.
        String[] unusable = {"", "not json", CONFIG.replace("expires", "expiry"), CONFIG.replace("vpn_ap", "ap")};
        for (String json : unusable) {
            assertEquals(4104, ((ErrorResult) handle(json)).getErrorCode());
        }
        assertFalse(profileStored(1L));
    }

    // The task's request body holds one user document, however often it is built.
    @Test
    public void acrRequestIsOneDocumentEachTime() throws Exception {
        ProvisioningTask task = new DefaultProvisioningTask(app());
        String first = task.getAcrRequest();
        // Building the body twice yields the same string, so it does not grow with each call.
        assertEquals(first, task.getAcrRequest());
    }

    // A new configuration updates the stored profile instead of adding a second one.
    @Test
    public void newConfigurationUpdatesTheStoredProfile() throws Exception {
        // Both configurations are stored; the second updates profile 1, so no profile 2 exists.
        assertNull(handle(CONFIG));
        assertNull(handle(CONFIG.replace("vpn.localhost", "vpn2.localhost")));
        assertTrue(profileStored(1L));
        assertFalse(profileStored(2L));
    }
}
