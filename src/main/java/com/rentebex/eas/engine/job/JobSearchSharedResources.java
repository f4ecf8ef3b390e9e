/*
 * Searches the document library store for entries matching a given value and turns each result's
 * document library properties into SearchResultData. makeupEASCommand validates the value, adds an
 * optional result range and builds a Search command. handleResponse reads the top-level and store
 * statuses and, on a store SUCCESS, appends one entry per result to a list that getSerchInfo
 * returns. Entries accumulate across handled responses in that single list.
 */
package com.rentebex.eas.engine.job;

import android.content.Context;

import com.rentebex.eas.Exceptions;
import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.EASRequest;
import com.rentebex.eas.engine.protocol.client.request.RequestSearch;
import com.rentebex.eas.engine.protocol.client.response.EASResponse;
import com.rentebex.eas.engine.protocol.client.response.ResponseSearch;
import com.rentebex.eas.engine.protocol.command.CommandSearch;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.DocumentLibrary.LinkIdElement;
import com.rentebex.eas.engine.protocol.namespace.Search.EqualToElement;
import com.rentebex.eas.engine.protocol.namespace.Search.NameElement;
import com.rentebex.eas.engine.protocol.namespace.Search.OptionsElement;
import com.rentebex.eas.engine.protocol.namespace.Search.QueryElement;
import com.rentebex.eas.engine.protocol.namespace.Search.RangeElement;
import com.rentebex.eas.engine.protocol.namespace.Search.ResultElement;
import com.rentebex.eas.engine.protocol.namespace.Search.SearchElement;
import com.rentebex.eas.engine.protocol.namespace.Search.StatusElement;
import com.rentebex.eas.engine.protocol.namespace.Search.StoreElement;
import com.rentebex.eas.engine.protocol.namespace.Search.ValueElement;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Properties;

import javax.net.ssl.SSLException;

import junit.framework.Assert;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

public class JobSearchSharedResources extends Job {
	final static private String TAG = JobSearchSharedResources.class.getSimpleName();
	private String mValue = null;
	private int mRange = 0;
	private ArrayList<SearchResultData> mResult = null;
	
	/**
	 * A positive range limits the result window, while zero or a negative value sends no options.
	 * The value may be null here, but the command cannot then be built.
	 */
	public JobSearchSharedResources(Context context,
			EASCommandBase.CommandNotifier commandNotifier, String value, int range) {
		super(context, commandNotifier);
		mValue = value;
		mRange = range;
		mResult = new ArrayList<SearchResultData>();
	}
	
	@Override
	protected EASCommandBase<EASRequest, EASResponse> makeupEASCommand(Properties easProperties)
			throws IllegalArgumentException, EASClientException,
			EASVersionException, PolicyException, MalformedURLException,
			ProtocolException, ClientProtocolException, HttpResponseException,
			SSLException, UnknownHostException, SocketException,
			SocketTimeoutException, InterruptedIOException, IOException,
			Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException {
		
		// Checked when the command is built, not in the constructor, so a null value surfaces as
		// IllegalArgumentException when the job prepares its request.
		if (mValue == null) {
			throw new IllegalArgumentException("Value should not be NULL.");
		}
		
		OptionsElement options = null;
		// For example, mRange 10 gives RangeElement.createInstance(0, 10), and mRange 0 leaves
		// options null so no range is sent.
		if (mRange > 0) {
			// 范围从 0 开始
			options = new OptionsElement(RangeElement.createInstance(0, mRange));
		}
		
		// The query is a single EqualTo condition pairing a LinkId element with mValue; every
		// other QueryElement argument is null.
		final SearchElement search = new SearchElement(
			StoreElement.createInstance(
				NameElement.DOCUMENT_LIBRARY, 
				new QueryElement(null, null, null, null, null,
						new EqualToElement(new LinkIdElement(""), new ValueElement(mValue)), null, null), 
				options 
			)
		);

		final CommandSearch command = new CommandSearch(
				mContext, easProperties, search, NameElement.DOCUMENT_LIBRARY);

		// The double cast through the raw type lets CommandSearch be returned as the generic type
		// the override declares; with erased generics it performs no runtime check.
		return (EASCommandBase<EASRequest, EASResponse>) (EASCommandBase) command;
	}

	@Override
	protected int handleResponse(EASRequest request, EASResponse response)
			throws EASResponseException, Exceptions.StorageNotReadyException,
			Exceptions.StorageLowException, EASClientException {
		
		final RequestSearch requestSearch = (RequestSearch) request;
		final ResponseSearch responseSearch = (ResponseSearch) response;
		
		Assert.assertNotNull(requestSearch);
		Assert.assertNotNull(responseSearch);
		
		// An absent top element or an absent top-level status is a malformed reply and throws, so
		// neither yields a code.
		final SearchElement topElement = responseSearch.getTopElement();
		if (topElement == null) {
			throw new EASResponseException("Empty Search response.");
		}
		
		final StatusElement status = ResponseSearch.getStatus(topElement);
		if (status == null) {
			throw new EASResponseException("Null Search status.");
		}
		final StoreElement store = ResponseSearch.getStore(topElement);
		// A response without a store element reports the top-level status.
		if (store == null) {
			return status.enumValue();
		}
		final StatusElement searchStatus = store.mStatus;
		if (searchStatus == null) {
			throw new EASResponseException("Null Search store status.");
		}
		
		// Only a successful store status fills results. When a store is present, the returned code is
		// the store status, not the top-level status checked above.
		if(searchStatus == StatusElement.SUCCESS) {
			// An absent or empty result array adds nothing, but the method still returns the
			// SUCCESS store status.
			final ResultElement[] results = ResponseSearch.getResult(topElement);
			if (results != null && results.length > 0) {
				final int length = results.length;
				for (int i = 0; i < length; i++) {
					final ResultElement result = results[i];
					final SearchResultData searchInfo = new SearchResultData();
					// isFolder is read first because it decides whether the content type and size
					// are read.
					searchInfo.isFolder = result.mProperties.mDocLibProperties.mIsFolder.intValue();
					// Backslashes in the link id become forward slashes, so a\b is stored as a/b.
					searchInfo.linkId = result.mProperties.mDocLibProperties.mLinkId.value().replace("\\", "/");
					searchInfo.displayName = result.mProperties.mDocLibProperties.mDisplayName.value();
					// Only non-folder entries read content type and size, and folders keep the
					// constructor's null and 0. The size text is parsed with Long.parseLong, which
					// throws NumberFormatException on non-numeric text.
					if (searchInfo.isFolder == 0) {
						searchInfo.contentType = result.mProperties.mDocLibProperties.mContentType.value();
						searchInfo.fileSize = Long.parseLong(result.mProperties.mDocLibProperties.mContentLength.value());
					}
					searchInfo.createTime = result.mProperties.mDocLibProperties.mCreationDate.value();
					searchInfo.modifyTime = result.mProperties.mDocLibProperties.mLastModifiedDate.value();
					searchInfo.isHidden = result.mProperties.mDocLibProperties.mIsHidden.intValue();

					mResult.add(searchInfo);
				}
				
			}
			
		}
		return searchStatus.enumValue();
	}

	
	/**
	 * Returns the live list, not a copy, holding every entry added so far.
	 */
	public ArrayList<SearchResultData> getSerchInfo() {
		return mResult;
	}
	
	/**
	 * An inner, non-static class, so each instance is tied to an enclosing job. The constructor
	 * sets every field to null or 0, the values Java would give anyway, and handleResponse fills
	 * them in.
	 */
	public class SearchResultData {
		public int isFolder;//!= 0 表示文件夹
		public String linkId;
		public String displayName; 
		public String contentType; 
		public long fileSize;
		public String createTime; 
		public String modifyTime; 
		public int isHidden;//!= 0 表示隐藏文件夹

		public SearchResultData() {
			super();
			isFolder = 0;
			linkId = null;
			displayName = null;
			contentType = null;
			fileSize = 0;
			createTime = null;
			modifyTime = null;
			isHidden = 0;
		}

		
	}
}
