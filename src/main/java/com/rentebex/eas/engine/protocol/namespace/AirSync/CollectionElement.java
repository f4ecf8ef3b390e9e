/*
 * Models one AirSync Collection in two forms: request instances built by three factories from
 * class, sync key, options, commands and similar settings, and response instances parsed from a
 * kxml2 node into class, sync key, collection id, status, MoreAvailable, commands and responses.
 * Both forms go through the one full constructor, which stores every child in a public final field
 * and registers it with addChild, leaving null whatever that form does not use. Request factories
 * check a Contacts rule with a JUnit assertion, and the parser passes the requested class down to
 * command and response parsing.
 */
package com.rentebex.eas.engine.protocol.namespace.AirSync;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import junit.framework.Assert;

import org.kxml2.kdom.Element;

public final class CollectionElement extends ContainerElement
implements TargetNamespace {

    /**
     * Create a collection element for request.
     */
    public static CollectionElement createInstance(
            ClassElement klass,
            SyncKeyElement syncKey,
            NotifyGUIDElement notifyGUID,
            CollectionIdElement collectionId,
            SupportedElement supported,
            DeletesAsMovesElement deletesAsMoves,
            GetChangesElement getChanges,
            WindowSizeElement windowSize,
            OptionsElement options,
            CommandsElement commands
            ) {
        // The assertion throws AssertionFailedError when a Contacts collection carries Supported
        // with a sync key other than the initial one; for any other class it always passes. When
        // klass is Contacts and supported is set, syncKey must be non-null since its value is
        // read.
        Assert.assertTrue("Supported element should be null unless it is initial synchronization for Contacts.",
                klass != ClassElement.CONTACTS
                || supported == null || syncKey.value().equals(SyncKeyElement.INITIAL_SYNC_KEY.value()));

        // The single options element is wrapped in a one-element array; this factory never sets
        // ConversationMode, and status, MoreAvailable and Responses stay null.
        return new CollectionElement(klass, syncKey, notifyGUID, collectionId,
                supported, deletesAsMoves, getChanges, windowSize,
                new OptionsElement[] { options },
                null, null, commands, null, null);
    }

    /**
     * Create a collection element for request.
     */
    public static CollectionElement createInstance(
            ClassElement klass,
            SyncKeyElement syncKey,
            CollectionIdElement collectionId,
            SupportedElement supported,
            DeletesAsMovesElement deletesAsMoves,
            GetChangesElement getChanges,
            WindowSizeElement windowSize,
            OptionsElement[] options,
            CommandsElement commands,
            ConversationModeElement conversationMode
            ) {
        Assert.assertTrue("Supported element should be null unless it is initial synchronization for Contacts.",
                klass != ClassElement.CONTACTS
                || (supported == null || syncKey.value().equals(SyncKeyElement.INITIAL_SYNC_KEY.value())));

        // Unlike the first factory this one takes several Options and a ConversationMode but no
        // NotifyGUID.
        return new CollectionElement(klass, syncKey, null, collectionId,
                supported, deletesAsMoves, getChanges, windowSize, options,
                null, null, commands, null, conversationMode);
    }

    /**
     * Create a collection element for an initial synchronization request.
     */
    public static CollectionElement createInstance(
            ClassElement klass,
            CollectionIdElement collectionId,
            SupportedElement supported) {
        // The Contacts rule of the other factories holds by construction here, because the sync
        // key is always the initial one; everything beyond class, collection id and Supported is
        // left null.
        return new CollectionElement(klass, SyncKeyElement.INITIAL_SYNC_KEY, null,
                collectionId, supported, null, null, null, null,
                null, null, null, null, null);
    }

    private CollectionElement(
            ClassElement klass,
            SyncKeyElement syncKey,
            NotifyGUIDElement notifyGUID,
            CollectionIdElement collectionId,
            SupportedElement supported,
            DeletesAsMovesElement deletesAsMoves,
            GetChangesElement getChanges,
            WindowSizeElement windowSize,
            OptionsElement[] options,
            StatusElement status,
            MoreAvailableElement moreAvailable,
            CommandsElement commands,
            ResponsesElement responses,
            ConversationModeElement conversationMode
            ) {
        // Each child is stored and registered in one step, so the fields and the child list refer
        // to the same objects.
        mClass = klass; addChild(klass);
        mSyncKey = syncKey; addChild(syncKey);
        mNotifyGUID = notifyGUID; addChild(notifyGUID);
        mCollectionId = collectionId; addChild(collectionId);
        mSupported = supported; addChild(supported);
        mDeletesAsMoves = deletesAsMoves; addChild(deletesAsMoves);
        mGetChanges = getChanges; addChild(getChanges);
        mWindowSize = windowSize; addChild(windowSize);
        mConversationMode = conversationMode; addChild(conversationMode);
        mOptions = options; addChild(options);
        mStatus = status; addChild(status);
        mMoreAvailable = moreAvailable; addChild(moreAvailable);
        mCommands = commands; addChild(commands);
        mResponses = responses; addChild(responses);
    }

    /**
     * Construct a Collection from the fields of a parsed response.
     */
    private CollectionElement(ClassElement klass, SyncKeyElement syncKey,
            CollectionIdElement collectionId,
            StatusElement status, MoreAvailableElement moreAvailable,
            CommandsElement commands, ResponsesElement responses) {
        // Request-only settings such as NotifyGUID, Supported, WindowSize, Options and
        // ConversationMode are null on parsed collections.
        this(klass, syncKey, null, collectionId,
                null, null, null, null, null,
                status, moreAvailable, commands, responses, null);
    }

    /**
     * Create a Collection instance from a parsed response.
     */
    static CollectionElement createInstance(Element element, ClassElement reqKlass) {
        ClassElement klass = null;
        SyncKeyElement syncKey = null;
        CollectionIdElement collectionId = null;
        StatusElement status = null;
        MoreAvailableElement moreAvailable = null;
        CommandsElement commands = null;
        ResponsesElement responses = null;
        // Tags are matched by name; others are ignored and a repeated tag keeps its last
        // occurrence. MoreAvailable is recorded by presence alone, whatever its content.
        for (int i = 0, j = element.getChildCount(); i < j; i++) {
            Element child = (Element) element.getChild(i);
            String child_tag = child.getName();
            if (child_tag.equals(ClassElement.ELEMENT_TAG)) {
                klass = ClassElement.createInstance(child);
            } else if (child_tag.equals("SyncKey")) {
                syncKey = SyncKeyElement.createInstance(child);
            } else if (child_tag.equals(CollectionIdElement.ELEMENT_TAG)) {
                collectionId = CollectionIdElement.createInstance(child);
            } else if (child_tag.equals("Status")) {
                status = StatusElement.createInstance(child);
            } else if (child_tag.equals("MoreAvailable")) {
                moreAvailable = MoreAvailableElement.createInstance();
            } else if (child_tag.equals(CommandsElement.ELEMENT_TAG)) {
                // The reqKlass argument, not the Class found in the response, is what the Commands
                // and Responses parsers receive.
                commands = CommandsElement.createInstance(child, reqKlass);
            } else if (child_tag.equals("Responses")) {
                responses = ResponsesElement.createInstance(child, reqKlass);
            }
        }
        return new CollectionElement(klass, syncKey, collectionId, status, moreAvailable, commands, responses);
    }

    /**
     * Children elements.
     */
    public final ClassElement mClass;
    public final SyncKeyElement mSyncKey;
    /**
     * Set only by the first request factory.
     */
    public final NotifyGUIDElement mNotifyGUID;
    public final CollectionIdElement mCollectionId;
    public final SupportedElement mSupported;
    public final DeletesAsMovesElement mDeletesAsMoves;
    public final GetChangesElement mGetChanges;
    public final WindowSizeElement mWindowSize;
    /**
     * Set only by the second request factory.
     */
    public final ConversationModeElement mConversationMode;
    public final OptionsElement[] mOptions;
    /**
     * Can be filled both in requests and in parsed collections.
     */
    public final CommandsElement mCommands;
    // For response
    public final MoreAvailableElement mMoreAvailable;
    /**
     * Status, MoreAvailable and Responses are set only by the parser; every request factory passes
     * null for them.
     */
    public final StatusElement mStatus;
    public final ResponsesElement mResponses;

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }
    public String tagName() {
        return ELEMENT_TAG;
    }

    public static final String ELEMENT_TAG = "Collection";

}
