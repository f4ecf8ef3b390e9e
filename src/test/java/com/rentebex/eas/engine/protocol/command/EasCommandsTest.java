/*
 * Drives each command class over HTTP against an EasStubServer that is started with two accounts
 * for each test and stopped after it. props() gives the connection properties a command reads,
 * provisioned() adds the policy key that later commands need, and sync() wraps one email
 * collection request. Tests feed values from one command into the next, such as sync keys, server
 * ids and folder ids, and check the server's stored state through the account objects.
 */
package com.rentebex.eas.engine.protocol.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rentebex.eas.Exceptions;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.client.response.*;
import com.rentebex.eas.engine.protocol.namespace.AirSync.*;
import com.rentebex.eas.engine.protocol.namespace.Email.ReadElement;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.DisplayNameElement;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.FolderCreateElement;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.FolderSyncElement;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.ParentIdElement;
import com.rentebex.eas.engine.protocol.namespace.Ping.FolderElement;
import com.rentebex.eas.engine.protocol.namespace.Ping.FoldersElement;
import com.rentebex.eas.engine.protocol.namespace.Ping.HeartbeatIntervalElement;
import com.rentebex.eas.engine.protocol.namespace.Ping.IdElement;
import com.rentebex.eas.engine.protocol.namespace.Ping.PingElement;
import com.rentebex.eas.engine.protocol.namespace.Provision.*;
import com.rentebex.eas.engine.protocol.namespace.Search.NameElement;
import com.rentebex.eas.engine.protocol.namespace.Search.QueryElement;
import com.rentebex.eas.engine.protocol.namespace.Search.RangeElement;
import com.rentebex.eas.engine.protocol.namespace.Search.SearchElement;
import com.rentebex.eas.engine.protocol.namespace.Search.StoreElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.*;
import com.rentebex.eas.stub.EasStubAccount;
import com.rentebex.eas.stub.EasStubServer;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The command classes, as the jobs call them, against the stand-in EAS server. */
@RunWith(RobolectricTestRunner.class)
public class EasCommandsTest {
    /**
     * Server and accounts are recreated in setUp, so no test sees another's deliveries or changes.
     */
    private EasStubServer mServer;
    private EasStubAccount mAlice, mBob;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mServer = new EasStubServer();
        mAlice = mServer.addAccount("alice@example.com", "alice", "pw", "Alice Adams");
        mBob = mServer.addAccount("bob@example.com", "bob", "pw", "Bob Brown");
        mContext = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Stops the server after each test, since setUp starts a new one.
        mServer.stop();
    }

    /**
     * Connection properties for one user: the loopback host, the server's chosen port, and the
     * password "pw" that setUp gave both accounts. No policy key is set yet, so requests that need
     * one are refused.
     */
    private Properties props(String user) {
        Properties p = new Properties();
        p.setProperty("Host", "127.0.0.1");
        p.setProperty("Port", String.valueOf(mServer.port()));
        p.setProperty("User", user);
        p.setProperty("Password", "pw");
        p.setProperty("DeviceId", "device1");
        return p;
    }

    /** Runs both Provision steps and keeps the final policy key, as the provision job does. */
    private Properties provisioned(String user) throws Exception {
        // The first Provision asks for the WBXML policy without a key and receives a temporary
        // one; the second acknowledges it with status SUCCESS, and the key in that second reply is
        // the one returned.
        Properties p = props(user);
        PolicyElement[] ask = { new PolicyElement(null, PolicyTypeElement.WBXML_PROVISIONING_SCHEMA, null) };
        ResponseProvision r = new CommandProvision(mContext, p,
                new ProvisionElement(new PoliciesElement(ask))).sendCommand();
        // The temporary key comes from the first policy of the first reply.
        String temporaryKey = r.getPolicy()[0].mPolicyKey.value();
        PolicyElement[] ack = { new PolicyElement(PolicyElement.StatusElement.SUCCESS,
                PolicyTypeElement.WBXML_PROVISIONING_SCHEMA, PolicyKeyElement.createInstance(temporaryKey)) };
        // The acknowledgement must itself be sent under the temporary key.
        p.setProperty("X-MS-PolicyKey", temporaryKey);
        r = new CommandProvision(mContext, p, new ProvisionElement(new PoliciesElement(ack))).sendCommand();
        p.setProperty("X-MS-PolicyKey", r.getPolicy()[0].mPolicyKey.value());
        return p;
    }

    /**
     * FolderSync with key "0" asks for the whole hierarchy; any other key asks only for changes
     * since that key.
     */
    private ResponseFolderSync folderSync(Properties p, String key) throws Exception {
        return new CommandFolderSync(mContext, p, new FolderSyncElement(
                com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.SyncKeyElement.createInstance(key))).sendCommand();
    }

    /**
     * Sends one email Sync for a folder and key, with no options and with optional commands, and
     * returns the parsed top element.
     */
    private SyncElement sync(Properties p, String key, String folder, CommandsElement commands) throws Exception {
        SyncElement request = SyncElement.createInstance(new CollectionElement[] { CollectionElement.createInstance(
                ClassElement.EMAIL, SyncKeyElement.createInstance(key), null, CollectionIdElement.createInstance(folder),
                null, null, null, null, (OptionsElement) null, commands) });
        return new CommandSync(mContext, p, request, ClassElement.EMAIL).sendCommand().getTopElement();
    }

    @Test
    public void optionsNegotiatesVersionAndProvisionFetchesAndAcknowledgesPolicy() throws Exception {
        Properties p = props("alice");
        // The server advertises 12.1 as the protocol version.
        assertEquals("12.1", new CommandOptions(mContext, p).getProtocolVersion().toString());
        try {
            // Before provisioning, FolderSync must fail with PolicyException.
            folderSync(p, "0");
            fail("unprovisioned device must be refused");
        } catch (PolicyException expected) {
        }
        PolicyElement[] ask = { new PolicyElement(null, PolicyTypeElement.WBXML_PROVISIONING_SCHEMA, null) };
        ResponseProvision r = new CommandProvision(mContext, p,
                new ProvisionElement(new PoliciesElement(ask))).sendCommand();
        // The first Provision reply alone already shows that a device password is required.
        assertTrue(r.isDevicePasswordEnabled());
        p = provisioned("alice");
        // The kept key must equal the one the server stored for the account, and FolderSync must
        // then succeed with status 1.
        assertEquals(mAlice.policyKey, p.getProperty("X-MS-PolicyKey"));
        assertEquals(1, ResponseFolderSync.getStatus(folderSync(p, "0").getTopElement()).enumValue());
    }

    /**
     * A host listed in moved makes OPTIONS answer 451. The redirect string becomes the next Host,
     * and OPTIONS there negotiates 12.1.
     */
    @Test
    public void optionsAnsweredWith451RedirectsToTheNewHost() throws Exception {
        mServer.moved.put("127.0.0.1", "https://localhost/Microsoft-Server-ActiveSync");
        Properties p = props("alice");
        try {
            new CommandOptions(mContext, p);
            fail("a 451 must redirect");
        } catch (Exceptions.RedirectException e) {
            p.setProperty("Host", e.getRedirectString());
        }
        assertEquals("12.1", new CommandOptions(mContext, p).getProtocolVersion().toString());
    }

    @Test
    public void provisionKeepsEveryUnapprovedInRomApplication() throws Exception {
        // Two unapproved applications are set, and both must come back with the first one still
        // first.
        mAlice.unapprovedInRomApps.add("Maps");
        mAlice.unapprovedInRomApps.add("Browser");
        PolicyElement[] ask = { new PolicyElement(null, PolicyTypeElement.WBXML_PROVISIONING_SCHEMA, null) };
        ApplicationNameElement[] apps = new CommandProvision(mContext, props("alice"), new ProvisionElement(
                new PoliciesElement(ask))).sendCommand().getPolicy()[0].mData.mEASProvisionDoc.mUnapprovedInROMApplicationList.mApplicationName;
        assertEquals(2, apps.length);
        assertEquals("Maps", apps[0].value());
    }

    /**
     * The initial FolderSync returns the nine folders the account starts with. After a user mail
     * folder (type 12) is created under folder 1, a FolderSync with the returned key reports just
     * that one add.
     */
    @Test
    public void folderSyncReturnsHierarchyThenOnlyChanges() throws Exception {
        Properties p = provisioned("alice");
        FolderSyncElement all = folderSync(p, "0").getTopElement();
        assertEquals(9, ResponseFolderSync.getAdd(all).length);
        String key = ResponseFolderSync.getSyncKey(all).value();
        new CommandFolderCreate(mContext, p, new FolderCreateElement(
                new com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.SyncKeyElement(key),
                new ParentIdElement("1"), new DisplayNameElement("Projects"),
                com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.TypeElement.getInstance(12))).sendCommand();
        FolderSyncElement changes = folderSync(p, key).getTopElement();
        assertEquals(1, ResponseFolderSync.getAdd(changes).length);
        assertEquals("Projects", ResponseFolderSync.getAdd(changes)[0].mDisplayName.value());
    }

    @Test
    public void syncAddsChangesDeletesBothWaysAndPingReportsChanges() throws Exception {
        Properties p = provisioned("alice");
        mServer.deliver(mAlice, "From: bob@example.com\r\nTo: alice@example.com\r\nSubject: Lunch\r\n\r\nAt noon?\r\n");
        // Sync key "0" on folder 1 answers with key "1"; each later request uses the next key: "1"
        // to fetch, "2" for the Read change, "3" for the delete.
        assertEquals("1", ResponseSync.getSyncKey(sync(p, "0", "1", null), CollectionIdElement.createInstance("1")).value());
        AddElement[] adds = ResponseSync.getCommandAdd(sync(p, "1", "1", null), CollectionIdElement.createInstance("1"));
        assertEquals(1, adds.length);
        String id = adds[0].mServerId.value();
        ApplicationDataElement read = ApplicationDataElement.createInstance(
                ApplicationDataElement.EmailProperties.createInstance(ReadElement.READ, null, null), null, null, null);
        // Marking the message read over Sync must set the server copy's Read property to 1.
        sync(p, "2", "1", CommandsElement.createInstance(new ChangeElement[] { ChangeElement.createInstance(id, read) }));
        assertEquals("1", EasStubServer.text(EasStubServer.findProp(mAlice.findItem(id), "Read")));
        sync(p, "3", "1", CommandsElement.createInstance(new DeleteElement[] { DeleteElement.createInstance(id) }));
        // Deleting over Sync removes the item from the server account.
        assertEquals(null, mAlice.findItem(id));

        mServer.deliver(mAlice, "From: bob@example.com\r\nTo: alice@example.com\r\nSubject: Again\r\n\r\nx\r\n");
        // A Ping on folder 1 after a new delivery must answer status 2, meaning changes were
        // found.
        PingElement ping = new PingElement(new HeartbeatIntervalElement(30), new FoldersElement(new FolderElement[] {
                new FolderElement(new IdElement("1"), com.rentebex.eas.engine.protocol.namespace.Ping.ClassElement.getInstance("Email")) }));
        PingElement r = new CommandPing(mContext, p, ping, 210000).sendCommand().getTopElement();
        assertEquals(2, r.mStatus.enumValue());
    }

    @Test
    public void mimeSyncWithoutTruncationBringsTheWholeMessage() throws Exception {
        Properties p = provisioned("alice");
        // A 30000-character body, long enough to show that nothing is cut.
        String body = new String(new char[30000]).replace('\0', 'x');
        mServer.deliver(mAlice, "From: bob@example.com\r\nTo: alice@example.com\r\nSubject: Long\r\n\r\n" + body + "\r\n");
        // The key-0 sync moves the folder to key "1" before the MIME request.
        sync(p, "0", "1", null);
        // Truncation 9 is "never truncate", as the MIME sync of the job sends it
        SyncElement request = SyncElement.createInstance(new CollectionElement[] { CollectionElement.createInstance(
                ClassElement.EMAIL, SyncKeyElement.createInstance("1"), null, CollectionIdElement.createInstance("1"),
                null, null, null, null, OptionsElement.createMimeInstance(0, 9, 1, null), null) });
        AddElement[] adds = ResponseSync.getCommandAdd(new CommandSync(mContext, p, request,
                ClassElement.EMAIL).sendCommand().getTopElement(), CollectionIdElement.createInstance("1"));
        assertTrue(adds[0].mApplicationData.mEmail.mMimeData.value().contains(body));
    }

    /**
     * Sends mail from the first account, then a SmartReply to the copy found in its Sent Items
     * folder (type 5). The second account's sync then returns both messages, the reply second,
     * quoting the original under the -----Original Message----- marker.
     */
    @Test
    public void sendMailAndSmartReplyDeliverMessagesALaterSyncReturns() throws Exception {
        Properties p = provisioned("alice");
        // The same message file serves as both the sent mail and the reply body.
        File mail = File.createTempFile("mail", ".eml");
        FileWriter w = new FileWriter(mail);
        w.write("From: alice@example.com\r\nTo: bob@example.com\r\nSubject: Report\r\n\r\nSee attached.\r\n");
        w.close();
        new CommandSendMail(mContext, p, mail, true).sendCommand();
        // Server id of the first item in the folder of type 5.
        String sent = mAlice.folderOfType(5).items().keySet().iterator().next();
        new CommandSmartReply(mContext, p, mail, "4", sent, null, null, false).sendCommand();

        Properties bob = provisioned("bob");
        // The key-0 sync moves the second account's folder to key "1", so the next sync returns
        // its items.
        sync(bob, "0", "1", null);
        AddElement[] adds = ResponseSync.getCommandAdd(sync(bob, "1", "1", null), CollectionIdElement.createInstance("1"));
        assertEquals(2, adds.length);
        assertEquals("Report", adds[0].mApplicationData.mEmail.mSubject.value());
        assertTrue(mBob.findItem(adds[1].mServerId.value()).mime.contains("-----Original Message-----"));
    }

    /**
     * A GAL search for a name finds one entry; Settings Set and then Get must return the OOF state
     * and reply text; ResolveRecipients must return a recipient for an address.
     */
    @Test
    public void searchSettingsAndRecipientsRoundTrip() throws Exception {
        Properties p = provisioned("alice");
        SearchElement gal = new SearchElement(StoreElement.createInstance(NameElement.GAL, new QueryElement("bob"),
                new com.rentebex.eas.engine.protocol.namespace.Search.OptionsElement(RangeElement.createInstance(0, 9))));
        SearchElement found = new CommandSearch(mContext, p, gal, NameElement.GAL).sendCommand().getTopElement();
        assertEquals("1", ResponseSearch.getTotal(found).value());

        new CommandSettings(mContext, p, new SettingsElement(new OofElement(new SetElement(OofStateElement.GLOBAL, null, null,
                new OofMessageElement[] { new OofMessageElement(new AppliesToInternalElement(), null, null,
                        EnabledElement.TRUE, new ReplyMessageElement("Away"), BodyTypeElement.TEXT) })))).sendCommand();
        // A Get with the text body type reads back what the Set stored.
        OofElement oof = new CommandSettings(mContext, p,
                new SettingsElement(new OofElement(new GetElement(BodyTypeElement.TEXT)))).sendCommand().getOof();
        assertEquals(OofStateElement.GLOBAL, oof.mGet.mOofState);
        assertEquals("Away", oof.mGet.mOofMessage[0].mReplyMessage.value());

        com.rentebex.eas.engine.protocol.namespace.ResolveRecipients.ResolveRecipientsElement rr =
                new com.rentebex.eas.engine.protocol.namespace.ResolveRecipients.ResolveRecipientsElement(
                        new com.rentebex.eas.engine.protocol.namespace.ResolveRecipients.ToElement[] {
                                new com.rentebex.eas.engine.protocol.namespace.ResolveRecipients.ToElement("bob@example.com") }, null);
        assertNotNull(new CommandResolveRecipients(mContext, p, rr).sendCommand()
                .getTopElement().mResponse[0].mRecipient[0]);
    }
    /**
     * Puts a meeting request and a plain message in folder 1, then uses them and other server data
     * for ItemEstimate, MoveItems, MeetingResponse, ItemOperations, GetAttachment, Autodiscover
     * and ValidateCert.
     */
    @Test
    public void moveEstimateMeetingItemOperationsAttachmentAutodiscoverAndCertRoundTrip() throws Exception {
        Properties p = provisioned("alice");
        mServer.deliver(mAlice, "From: bob@example.com\r\nTo: alice@example.com\r\nSubject: Plan\r\n"
                + "Content-Type: text/calendar; method=REQUEST\r\n\r\nBEGIN:VCALENDAR\r\nMETHOD:REQUEST\r\nBEGIN:VEVENT\r\n"
                + "UID:42\r\nDTSTART:20261216T100000Z\r\nDTEND:20261216T110000Z\r\nLOCATION:Room 1\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");
        mServer.deliver(mAlice, "From: bob@example.com\r\nTo: alice@example.com\r\nSubject: Old\r\n\r\nx\r\n");
        // The key-0 sync gives key "1", which the estimate then uses.
        sync(p, "0", "1", null);
        com.rentebex.eas.engine.protocol.namespace.ItemEstimate.CollectionElement c =
                new com.rentebex.eas.engine.protocol.namespace.ItemEstimate.CollectionElement(
                        com.rentebex.eas.engine.protocol.namespace.ItemEstimate.ClassElement.EMAIL, SyncKeyElement.createInstance("1"),
                        new com.rentebex.eas.engine.protocol.namespace.ItemEstimate.CollectionIdElement("1"), FilterTypeElement.createInstance("0"));
        // Two messages were delivered, so the estimate with filter 0 must be 2.
        assertEquals("2", new CommandGetItemEstimate(mContext, p,
                new com.rentebex.eas.engine.protocol.namespace.ItemEstimate.GetItemEstimateElement(
                        new com.rentebex.eas.engine.protocol.namespace.ItemEstimate.CollectionsElement(
                                new com.rentebex.eas.engine.protocol.namespace.ItemEstimate.CollectionElement[] { c }))).sendCommand()
                .getTopElement().mResponse.mCollection[0].mEstimate.value());

        // Item ids of the folder of type 2; the first is answered as the meeting request and the
        // second is moved.
        String[] ids = mAlice.folderOfType(2).items().keySet().toArray(new String[0]);
        com.rentebex.eas.engine.protocol.namespace.MoveItems.MoveElement move = new com.rentebex.eas.engine.protocol.namespace.MoveItems.MoveElement(
                new com.rentebex.eas.engine.protocol.namespace.MoveItems.SrcMsgIdElement(ids[1]),
                new com.rentebex.eas.engine.protocol.namespace.MoveItems.SrcFldIdElement("1"),
                new com.rentebex.eas.engine.protocol.namespace.MoveItems.DstFldIdElement("3"));
        String dst = new CommandMoveItems(mContext, p, new com.rentebex.eas.engine.protocol.namespace.MoveItems.MoveItemsElement(
                new com.rentebex.eas.engine.protocol.namespace.MoveItems.MoveElement[] { move })).sendCommand().getTopElement().mResponse[0].mDstMsgId.value();
        // The new id from the move reply must exist in folder 3 on the server.
        assertNotNull(mAlice.folder("3").items().get(dst));

        com.rentebex.eas.engine.protocol.namespace.MeetingResponse.RequestElement accept = new com.rentebex.eas.engine.protocol.namespace.MeetingResponse.RequestElement(
                com.rentebex.eas.engine.protocol.namespace.MeetingResponse.UserResponseElement.ACCEPTED,
                new com.rentebex.eas.engine.protocol.namespace.MeetingResponse.CollectionIdElement("1"),
                new com.rentebex.eas.engine.protocol.namespace.MeetingResponse.RequestIdElement(ids[0]));
        String calId = new CommandMeetingResponse(mContext, p, new com.rentebex.eas.engine.protocol.namespace.MeetingResponse.MeetingResponseElement(
                new com.rentebex.eas.engine.protocol.namespace.MeetingResponse.RequestElement[] { accept })).sendCommand().getResult()[0].mCalendarId.value();
        // Accepting must put a calendar item with the invitation's LOCATION into the folder of
        // type 8.
        assertEquals("Room 1", EasStubServer.text(EasStubServer.findProp(mAlice.folderOfType(8).items().get(calId), "Location")));

        // Registers a document under a UNC path; fetching by that link id must write it under the
        // cache directory with fetch status 1.
        mServer.documents.put("\\\\srv\\docs\\a.txt", "shared text".getBytes());
        com.rentebex.eas.engine.protocol.namespace.ItemOperations.FetchElement[] fetch = { new com.rentebex.eas.engine.protocol.namespace.ItemOperations.FetchElement(
                new com.rentebex.eas.engine.protocol.namespace.DocumentLibrary.LinkIdElement("\\\\srv\\docs\\a.txt"), null) };
        ResponseFileItemOperations doc = new CommandFileItemOperations(mContext, p,
                new com.rentebex.eas.engine.protocol.namespace.ItemOperations.ItemOperationsElement(fetch), mContext.getCacheDir().getPath(), null).sendCommand();
        assertEquals(1, doc.getFetchStatus());
        assertTrue(new File(doc.getDownloadFilePath()).length() > 0);

        // A three-byte attachment must read back as exactly 3 bytes into an 8-byte buffer.
        mAlice.attachments.put("att1", new byte[] { 1, 2, 3 });
        ResponseGetAttachment att = new CommandGetAttachment(mContext, p, "att1").sendCommand();
        assertEquals(3, att.getResponseBodyStream().read(new byte[8]));

        // Autodiscover uses fresh properties with MS-ASProtocolVersion 12.0 and must return a
        // mobile sync server URL ending in the ActiveSync path.
        Properties ad = props("alice");
        ad.setProperty("MS-ASProtocolVersion", "12.0");
        ResponseAutodiscover found = new CommandAutodiscover(mContext, ad,
                new com.rentebex.eas.engine.protocol.namespace.AutoDiscover.AutoDiscoverElement(new com.rentebex.eas.engine.protocol.namespace.AutoDiscover.RequestElement[] {
                        new com.rentebex.eas.engine.protocol.namespace.AutoDiscover.RequestElement(
                                new com.rentebex.eas.engine.protocol.namespace.AutoDiscover.EmailAddressElement("alice@example.com"),
                                com.rentebex.eas.engine.protocol.namespace.AutoDiscover.AcceptableResponseSchemaElement.AUTODISCOVER_MOBILE_SYNC_RESPONSE_SCHEMA_2006) })).sendCommand();
        assertTrue(found.getResponseElement()[0].getServer(
                com.rentebex.eas.engine.protocol.namespace.AutoDiscover.TypeElement.MOBILE_SYNC).mUrl.value().endsWith("/Microsoft-Server-ActiveSync"));

        // ValidateCert sends one certificate with CRL checking on; the first certificate's first
        // status must come back as 2.
        com.rentebex.eas.engine.protocol.namespace.ValidateCert.ValidateCertElement check = new com.rentebex.eas.engine.protocol.namespace.ValidateCert.ValidateCertElement(null,
                new com.rentebex.eas.engine.protocol.namespace.ValidateCert.CertificatesElement(new com.rentebex.eas.engine.protocol.namespace.ValidateCert.CertificateElement[] {
                        new com.rentebex.eas.engine.protocol.namespace.ValidateCert.CertificateElement("bm90IGEgY2VydA==") }),
                new com.rentebex.eas.engine.protocol.namespace.ValidateCert.CheckCRLElement(1));
        assertEquals(2, new CommandValidateCert(mContext, p, check).sendCommand().getCertificate()[0].mStatus[0].enumValue());
    }
}
