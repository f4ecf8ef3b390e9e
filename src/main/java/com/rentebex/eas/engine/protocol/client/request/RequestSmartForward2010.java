/*
 * Builds the body of a SmartForward request. The constructor passes the forward element and both
 * files to the base class, then sets the URI. makeWbxml then writes a WBXML document into the temp
 * file, and the last data item it writes is the whole RFC 822 file. If either file is missing, or
 * the element lacks a client id, or it has neither a long id nor both a folder id and an item id,
 * makeWbxml writes nothing and returns false.
 */
package com.rentebex.eas.engine.protocol.client.request;

import android.text.TextUtils;

import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.client.EASClient;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.ComposeMail.SmartForwardElement;
import com.rentebex.eas.engine.protocol.other.Serializer;

import java.io.File;
import java.io.IOException;

public class RequestSmartForward2010 extends EASRequestWithWbXmlRFC822FileBody {
	public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SMART_FORWARD;

	public RequestSmartForward2010(EASClient client,
			SmartForwardElement smartForward, File rfc822File, File wbXmlFile)
			throws SetURIException, WbxmlException {
		super(client, smartForward, rfc822File, wbXmlFile);

		setURI();
	}

	@Override
	public EASCommandBase.EASCommand getCommand() {
		return COMMAND;
	}

	@Override
	protected boolean makeWbxml(File tempFile, File rfc822file)
			throws IOException {
		boolean isSuccess = false;

		if (tempFile != null && tempFile.exists() && rfc822file != null
				&& rfc822file.exists()) {
			SmartForwardElement element = (SmartForwardElement) getTopElement();

			// A long id alone satisfies both source tests, and so do a folder id and an item id
			// together. For example, a folder id with both item id and long id null fails the
			// third test, so the method returns false.
			if (element.mClientId != null
					&& (element.mSource.mLongId != null || element.mSource.mFolderId != null)
					&& (element.mSource.mLongId != null || element.mSource.mItemId != null)) {
				// The serializer is created only after the checks pass, so a rejected element
				// leaves the temp file untouched.
				Serializer serializer = new Serializer(tempFile);

				serializer.start(1350).data(
						1361, element.mClientId.value());
				serializer
						.start(1355)
						.data(1356,
								getValue(element.mSource.mFolderId))
						.data(1357,
								getValue(element.mSource.mItemId))
						.data(1358,
								getValue(element.mSource.mLongId))
						.data(1359,
								getValue(element.mSource.mInstanceId)).end();

				if (TextUtils.equals(getValue(element.mSaveInSentItems), "true")) {
					serializer.tag(1352);
				}

				serializer.dataFile(1360, rfc822file);
				serializer.end().done();
				isSuccess = true;
			}
		}

		return isSuccess;
	}

}
