/*
 * Parses the reply to a Sync command into a SyncElement tree. Static helpers then look up one
 * collection by CollectionId and read its sync key, status, MoreAvailable flag, server Commands
 * (Add, Change, Delete, SoftDelete) or Responses (Add, Change, Delete, Fetch). The constructor
 * passes klass through to SyncElement.createInstance and swallows EASResponseException, leaving
 * mSync null. The helpers take the SyncElement as a parameter, so they work on any parsed tree,
 * such as the one from getTopElement. Each helper returns null when any level on the way is
 * missing, and all collection lookups go through getCollection's linear scan.
 */
package com.rentebex.eas.engine.protocol.client.response;

import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.AirSync.AddElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.ChangeElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.ClassElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.CollectionElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.CollectionIdElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.CollectionsElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.CommandsElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.DeleteElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.FetchElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.ResponsesElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.SoftDeleteElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.StatusElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.SyncElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.SyncKeyElement;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

/**
 * 处理Sync的原始返回数据
 * 
 */
public final class ResponseSync
    extends EASResponseWithWbxmlBody
{
    ////////////////////////////////////////////////////////////////////////////
    // CONSTS
    ////////////////////////////////////////////////////////////////////////////
    
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SYNC;

    ////////////////////////////////////////////////////////////////////////////
    // STATIC
    ////////////////////////////////////////////////////////////////////////////
    private static final Log log = AndLogFactory.getLog(ResponseSync.class);

    ////////////////////////////////////////////////////////////////////////////
    // MEMBERS
    ////////////////////////////////////////////////////////////////////////////

    private SyncElement mSync;

    ////////////////////////////////////////////////////////////////////////////
    // CONSTRUCTOR/DESTROY
    ////////////////////////////////////////////////////////////////////////////
    
    public ResponseSync(HttpResponse response, ClassElement klass) 
        throws HttpResponseException, WbxmlException
    {
        // The base constructor must run first. Its HttpResponseException or WbxmlException
        // propagates to the caller rather than being swallowed like the parse error below.
        super(response);
        
        try {
            // klass is forwarded to the parser unchanged. A caught EASResponseException leaves the
            // object usable, but getTopElement returns null.
            mSync = SyncElement.createInstance(this.getRootElement(), klass);
        }
        catch (EASResponseException e) {
            // mSync stays null when the body cannot be parsed
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // OVERRIDED
    ////////////////////////////////////////////////////////////////////////////
    
    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    ////////////////////////////////////////////////////////////////////////////
    // METHODS
    ////////////////////////////////////////////////////////////////////////////

    public SyncElement getTopElement() {
        return mSync;
    }
    
    /**
     * A null sync is accepted, so results from a failed parse can be passed straight in.
     */
    public static CollectionsElement getCollections(SyncElement sync) {
        return (sync != null) ? sync.mCollections : null;
    }

    // 根据CollectionId获取新的SyncKey
    public static SyncKeyElement getSyncKey(SyncElement sync, 
            CollectionIdElement cid) 
    {
        // Returns null both for an unknown collection and for a collection without a SyncKey. The
        // result does not say which one happened.
        CollectionElement c = getCollection(sync, cid);
        return (c!=null) ? c.mSyncKey : null; 
    }

    public static CollectionElement getCollection(SyncElement sync, 
            CollectionIdElement cid) 
    {
        CollectionsElement cs = getCollections(sync);
        // Covers a null sync, a reply without Collections, and a Collections element with no
        // Collection array.
        if (cs==null || cs.mCollection==null) return null;

        // The scan returns the first match, so if a CollectionId appears twice, later entries are
        // never read.
        for (CollectionElement collection : cs.mCollection) {
            // Equality is tested with compareTo == 0 on both value() results. cid.value() is
            // called for every entry, so cid must be non-null once a Collection array is present.
            if (collection.mCollectionId.value().compareTo(cid.value())==0)
                return collection;
        }
        
        return null;
    }

    // 是否还有更多信息
    // 当获取的Item太多, 可能出现这个
    public static boolean moreAvailable(SyncElement sync, 
            CollectionIdElement cid) 
    {
        CollectionElement collection = getCollection(sync, cid);
        // Only the presence of the MoreAvailable element counts, not its content. An unknown
        // collection gives false.
        return (collection!=null) && 
            (collection.mMoreAvailable!=null);
    }

    // 根据CollectionId获取服务端下发的Commands
    public static CommandsElement getCommands(SyncElement sync, 
            CollectionIdElement cid) 
    {
        CollectionElement c = getCollection(sync, cid);
        return (c!=null) ? c.mCommands : null; 
    }

    public static ResponsesElement getResponses(SyncElement sync, 
            CollectionIdElement cid) 
    {
        CollectionElement c = getCollection(sync, cid);
        return (c!=null) ? c.mResponses : null; 
    }

    /**
     * The Response* helpers read the Responses block and the Command* helpers read the Commands
     * block. Each reads only its own block; getCommandSoftDelete below is the one exception.
     */
    public static AddElement[] getResponseAdd(SyncElement sync, 
            CollectionIdElement cid) 
    {
        ResponsesElement responses = getResponses(sync, cid);
        return (responses!=null) ? responses.mAdd : null;
    }

    public static AddElement[] getCommandAdd(SyncElement sync, 
            CollectionIdElement cid)
    {
        CommandsElement commands = getCommands(sync, cid);
        return (commands!=null) ? commands.mAdd : null;
    }

    public static DeleteElement[] getResponseDelete(SyncElement sync,
            CollectionIdElement cid)
    {
        ResponsesElement responses = getResponses(sync, cid);
        return (responses!=null) ? responses.mDelete : null;
    }

    public static DeleteElement[] getCommandDelete(SyncElement sync,
            CollectionIdElement cid)
    {
        CommandsElement commands = getCommands(sync, cid);
        return (commands!=null) ? commands.mDelete : null;
    }

    public static SoftDeleteElement[] getCommandSoftDelete(SyncElement sync,
            CollectionIdElement cid)
    {
        SoftDeleteElement[] softDelete = null;
        
        // Commands wins whenever the element exists. If Commands is present but has no SoftDelete,
        // the result is null even when Responses carries soft deletes.
        CommandsElement commands = getCommands(sync, cid);
        if (commands!=null) {
            softDelete = commands.mSoftDelete;
        }
        else {
            // Responses is read only when there is no Commands element for this collection,
            // including when the collection itself is not found.
            ResponsesElement responses = getResponses(sync, cid);
            if (responses!=null)  {
                softDelete = responses.mSoftDelete;
            }
        }
        
        return softDelete;
    }

    public static ChangeElement[] getResponseChange(SyncElement sync,
            CollectionIdElement cid)
    {
        ResponsesElement responses = getResponses(sync, cid);
        return (responses!=null) ? responses.mChange : null;
    }

    public static ChangeElement[] getCommandChange(SyncElement sync,
            CollectionIdElement cid)
    {
        CommandsElement commands = getCommands(sync, cid);
        return (commands!=null) ? commands.mChange : null;
    }
    
    /**
     * Fetch results are read only from the Responses block of the collection.
     */
    public static FetchElement[] getFetch(SyncElement sync,
            CollectionIdElement cid)
    {
        ResponsesElement responses = getResponses(sync, cid);
        return (responses!=null) ? responses.mFetch : null;
    }
    
    ////////////////////////////////////////////////////////////////////////////
    // METHODS: STATUS
    ////////////////////////////////////////////////////////////////////////////

    public static StatusElement getStatus(SyncElement sync, 
            CollectionIdElement cid) 
    {
        // Resolution order is as follows. If cid matches a collection, the result is that
        // collection's Status, or SUCCESS when it has none. If cid matches nothing, or cid is
        // null, the result is the top-level Sync status. The result is null when none of these
        // exist, including when sync itself is null.
        StatusElement result = null;

        if (cid != null) {
            CollectionElement collection = getCollection(sync, cid);
            if (collection != null) {
                // A collection without its own Status element counts as success, so a missing
                // element is never read as a failure.
                result = StatusElement.SUCCESS;
                if (collection.mStatus != null) {
                    result = collection.mStatus;
                }
            }
            else {
                // When the id is not in the reply, the top-level status is used. This result may
                // be null.
                if (sync != null && sync.mStatus != null) {
                    result = sync.mStatus;
                }
            }            
        }
        else {
            if (sync != null && sync.mStatus != null) {
                result = sync.mStatus;
            }            
        }
        
        return result;
    }
    
    ////////////////////////////////////////////////////////////////////////////
}
