/*
 * Stands for the mailbox state an Exchange ActiveSync server keeps for one user: folder hierarchy
 * with its change log, items per folder with per-sync-key snapshots, policy, out-of-office, device
 * settings, certificates and attachments. Used by EasStubServer (test stand-in, loopback only).
 */
package com.rentebex.eas.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.kxml2.kdom.Element;

public final class EasStubAccount {
    public final String email;
    public final String user;
    public final String password;
    public final String displayName;

    /** Folder: id, parent id ("0" for the root), name, EAS folder type. */
    public static final class Folder {
        public final String id;
        public String parentId;
        public String name;
        public final int type;
        final Map<String, Item> items = new LinkedHashMap<String, Item>();
        /** Per issued sync key: server id to item version the client holds. */
        final Map<String, Map<String, Integer>> snapshots = new HashMap<String, Map<String, Integer>>();
        String lastKey;

        Folder(String id, String parentId, String name, int type) {
            this.id = id;
            this.parentId = parentId;
            this.name = name;
            this.type = type;
        }

        public String itemClass() {
            switch (type) {
                case 7: case 15: return "Tasks";
                case 8: case 13: return "Calendar";
                case 9: case 14: return "Contacts";
                case 10: case 17: return "Notes";
                default: return "Email";
            }
        }

        public Map<String, Item> items() {
            return items;
        }
    }

    /** An item: its ApplicationData children and, for mail, the raw MIME text. */
    public static final class Item {
        public final String serverId;
        public final List<Element> props;
        public String mime;
        int version = 1;

        Item(String serverId, List<Element> props) {
            this.serverId = serverId;
            this.props = props;
        }
    }

    final Map<String, Folder> folders = new LinkedHashMap<String, Folder>();
    /** Hierarchy change log: entry i was made under hierarchy key i + 1. */
    final List<String[]> folderLog = new ArrayList<String[]>();
    int folderKey;
    int nextFolderId = 1;
    int nextItemId = 1;

    // Policy: required settings, the temporary and the acknowledged key.
    public boolean requirePolicy = true;
    public int minPasswordLength = 4;
    public int maxInactivitySeconds = 900;
    public boolean requireEncryption;
    public boolean remoteWipe;
    public final List<String> unapprovedInRomApps = new ArrayList<String>();
    String pendingPolicyKey;
    public String policyKey;

    // Out of office and device data.
    int oofState;
    String oofStart, oofEnd;
    final Map<String, String[]> oofMessages = new HashMap<String, String[]>();
    public final Map<String, String> deviceInfo = new HashMap<String, String>();
    public String recoveryPassword;

    /** Base64 DER certificates, for ResolveRecipients. */
    public final List<String> certificates = new ArrayList<String>();
    /** Attachment file references to their content. */
    public final Map<String, byte[]> attachments = new HashMap<String, byte[]>();

    EasStubAccount(String email, String user, String password, String displayName) {
        this.email = email;
        this.user = user;
        this.password = password;
        this.displayName = displayName;
        String[][] defaults = { { "Inbox", "2" }, { "Drafts", "3" }, { "Deleted Items", "4" },
                { "Sent Items", "5" }, { "Outbox", "6" }, { "Tasks", "7" }, { "Calendar", "8" },
                { "Contacts", "9" }, { "Notes", "10" } };
        for (String[] d : defaults) addFolder("0", d[0], Integer.parseInt(d[1]));
    }

    synchronized Folder addFolder(String parentId, String name, int type) {
        Folder f = new Folder(String.valueOf(nextFolderId++), parentId, name, type);
        folders.put(f.id, f);
        folderLog.add(new String[] { "Add", f.id });
        folderKey++;
        return f;
    }

    synchronized void logFolder(String kind, String id) {
        folderLog.add(new String[] { kind, id });
        folderKey++;
    }

    public synchronized Folder folder(String id) {
        return folders.get(id);
    }

    public synchronized Folder folderOfType(int type) {
        for (Folder f : folders.values()) {
            if (f.type == type) return f;
        }
        return null;
    }

    /** Adds an item on the server side, as new mail or an item made elsewhere would arrive. */
    public synchronized Item addItem(Folder f, List<Element> props, String mime) {
        Item item = new Item(f.id + ":" + nextItemId++, props);
        item.mime = mime;
        f.items.put(item.serverId, item);
        notifyAll();
        return item;
    }

    public synchronized void changeItem(Item item) {
        item.version++;
        notifyAll();
    }

    public synchronized Item removeItem(Folder f, String serverId) {
        Item item = f.items.remove(serverId);
        notifyAll();
        return item;
    }

    /** The item with this id in any folder, or null. */
    public synchronized Item findItem(String serverId) {
        for (Folder f : folders.values()) {
            Item item = f.items.get(serverId);
            if (item != null) return item;
        }
        return null;
    }
}
