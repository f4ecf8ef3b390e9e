/*
 * Sorts the responses to a SELECT with QRESYNC into the highest mod-sequence, the vanished UIDs,
 * the FETCH responses and the tagged completion. The constructor classifies each response once.
 * Callers then read UIDs with getUidsFromFetch(), step through responses with getFetchResponse(),
 * and call clear() when done. clear() sets the FETCH list to null, so those two getters must not
 * be called after it.
 */
package com.android.email.mail.store.imap;

import android.text.TextUtils;
import android.util.Log;

import com.android.emailcommon.mail.MessagingException;

import java.util.ArrayList;
import java.util.List;

public class ImapQresyncSelectResponse {

  private String mHighestModSeq;
  private ImapResponse mVanishedResponse;
  private ArrayList<ImapResponse> mFetchResponses;
  private ImapResponse mTaggedResponse;
  private String[] mVanishedUids;

  public ImapQresyncSelectResponse(List<ImapResponse> responses)
      throws MessagingException, OutOfMemoryError {
    mHighestModSeq = null;
    mVanishedResponse = null;
    mFetchResponses = null;
    mTaggedResponse = null;
    mVanishedUids = null;
    Log.d("QRESYNCRESP", "in ImapQresyncSelectResponse constructor");
    mFetchResponses = new ArrayList<ImapResponse>();
    // Tests run in order: VANISHED at index 0, then FETCH at index 1 (as in "* 12 FETCH (...)"),
    // then OK status. A tagged OK carrying HIGHESTMODSEQ is stored as the mod-sequence, not as the
    // tagged response; untagged non-OK responses are skipped.
    for (ImapResponse response : responses) {
      Log.d("QRESYNCRESP", "response = " + response);
      if (response.isDataResponse(0, "VANISHED")) {
        setVanishedResponse(response);
      }
      else if (response.isDataResponse(1, "FETCH")) {
        addFetchResponse(response);
      }
      else if (response.isOk()) {
        if (response.getResponseCodeOrEmpty().is("HIGHESTMODSEQ")) {
          Log.d("QRESYNCRESP", "HIGHESTMODSEQ = " +
              response.getListOrEmpty(1).getStringOrEmpty(1).getString());
          // For "* OK [HIGHESTMODSEQ 7150] ...", element 1 of the list at index 1 yields "7150".
          setHighestModSeq(response.getListOrEmpty(1).getStringOrEmpty(1).getString());
        }
        else if (response.isTagged()) {
          setTaggedResponse(response);
        }
      }
      else if (response.isTagged()){
        // A tagged response that is not OK aborts the whole parse.
        throw new MessagingException("Can't open mailbox: " + response.getStatusResponseTextOrEmpty());
      }
    }
  }

  public void setTaggedResponse(ImapResponse response) {
    Log.d("QRESYNCRESP", "in setTaggedResponse(), response = " + response);
    mTaggedResponse = response;
  }

  public void setVanishedResponse(ImapResponse response) {
    Log.d("QRESYNCRESP", "in setVanishedResponse(), response = " + response);
    mVanishedResponse = response;
    if(response != null) {
    /* Parsing of vanished command
     * VANISHED (EARLIER) 300:310 indicate that UIDs between 300 and 310 have
     * disappeared from mailbox in one sequence-set
     */
      ImapList list = response.getListOrEmpty(1);
      String vanished;
      String urlEncodedVanished;
      // The UID set sits at index 2 when the list at index 1 holds EARLIER, otherwise at index 1;
      // for "VANISHED (EARLIER) 300:310", "300:310" is expanded by getImapSequenceValues().
      if (!list.isEmpty()){
        if (list.contains("EARLIER")){
          // uids follow the (EARLIER) list
          Log.d("QRESYNCRESP", "index 2 =  " + response.getStringOrEmpty(2).getString());
          urlEncodedVanished = response.getStringOrEmpty(2).getString();
        }
        else{
          // the list was not empty
          Log.d("QRESYNCRESP", "index 1 =  " + response.getStringOrEmpty(1).getString());
          urlEncodedVanished = response.getStringOrEmpty(1).getString();
        }
      }
      else{
        // uids are the second argument
        Log.d("QRESYNCRESP", "index 1 =  " + response.getStringOrEmpty(1).getString());
        urlEncodedVanished = response.getStringOrEmpty(1).getString();
      }

      // An empty UID string leaves mVanishedUids as it was, null if no earlier VANISHED set it.
      if(!TextUtils.isEmpty(urlEncodedVanished)) {
        vanished = urlEncodedVanished;
        mVanishedUids = ImapUtility.getImapSequenceValues(vanished);
      }
    }
  }

  public void addFetchResponse(ImapResponse response) {
    Log.d("QRESYNCRESP", "in addFetchResponse(), response = " + response);
    // Responses added after clear() are dropped.
    if(mFetchResponses != null) {
      mFetchResponses.add(response);
    }
  }

  public void setHighestModSeq(String hms) {
    mHighestModSeq = hms;
  }

  public String[] getUidsFromFetch() {
    ArrayList<String> uids = new ArrayList<String>();
    for (ImapResponse r : mFetchResponses) {
      if (r.isDataResponse(1, "FETCH")){
        // only process the necessary responses
        String uidStr = r.getListOrEmpty(2).getKeyedStringOrEmpty("UID").getString();
        if (!TextUtils.isEmpty(uidStr)){
          uids.add(uidStr);
        }
      }
    }
    Log.d("QRESYNCRESP","in getUidsFromFetch(), uids = " + uids);
    String[] uidsArray = new String[uids.size()];
    return uids.toArray(uidsArray);
  }

  public ImapResponse getFetchResponse(int index) {
    ImapResponse response = null;
    // Any index at or past the end returns the tagged response, so walking indexes 0 through size
    // yields each FETCH and then the completion.
    if(index >= mFetchResponses.size() ) {
      response = mTaggedResponse;
    }
    else {
      response = mFetchResponses.get(index);
    }
    Log.d("QRESYNCRESP", "in getFetchResponse(), index = " + index + ", response = " + response );
    return response;
  }

  public String[] getVanishedUids() {
    Log.d("QRESYNCRESP","in getVanishedUids()");
    return mVanishedUids;
  }

  public void clear(){
    if(mFetchResponses != null){
      mFetchResponses.clear();
      mFetchResponses = null; // so it can be Gc'd
    }
  }
}
