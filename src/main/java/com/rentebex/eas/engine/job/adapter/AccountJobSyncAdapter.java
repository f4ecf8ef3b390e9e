/*
 * Adapter whose collection-specific steps are all empty: it reports itself as not syncable and has
 * no collection name. parse and onCommandPrepare return false, while cleanup, wipe and
 * onCommandExecuted do nothing.
 */
package com.rentebex.eas.engine.job.adapter;

import com.android.emailcommon.provider.Mailbox;
import com.rentebex.eas.engine.EasSyncService;
import com.rentebex.eas.engine.protocol.namespace.AirSync.AddElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.ChangeElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.DeleteElement;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;

import java.io.IOException;
import java.util.Vector;

public class AccountJobSyncAdapter extends AbstractJobSyncAdapter {

	public AccountJobSyncAdapter(Mailbox _mailbox, EasSyncService _service) {
		super(_mailbox, _service);
	}

	@Override
	public boolean isSyncable() {
		return false;
	}

	@Override
	public String getCollectionName() {
		return null;
	}

	@Override
	public Vector<AddElement> getAddItemList() {
		// All three item lists come back as null, not as an empty Vector.
		return null;
	}

	@Override
	public Vector<ChangeElement> getChangeItemList() {
		return null;
	}

	@Override
	public Vector<DeleteElement> getDeleteItemList() {
		return null;
	}

	@Override
	public boolean parse(String _collectionID, TopLevelElement _topLevelElement)
			throws IOException {
		return false;
	}

	@Override
	public boolean onCommandPrepare() {
		return false;
	}

	@Override
	public void onCommandExecuted() {
	}

	@Override
	public void cleanup() {
	}

	@Override
	public void wipe() {
	}
}
