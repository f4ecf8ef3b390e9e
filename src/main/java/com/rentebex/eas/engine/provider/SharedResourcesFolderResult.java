package com.rentebex.eas.engine.provider;

import com.rentebex.eas.engine.job.JobSearchSharedResources;

import java.util.ArrayList;

/**
 * Holds the result of a shared resources search: a list of result data
 * objects, or the status and error code of the search.
 */
public class SharedResourcesFolderResult {
    private int mStatusCode = 0;
    private int mErrorCode = 0;
    private ArrayList<JobSearchSharedResources.SearchResultData> resultData = null;
    
    /**
     * The error code is kept whatever the status, so it may be nonzero on a success.
     */
    public void setStatus(int status ,int errorCode){
        mStatusCode = status;
        mErrorCode = errorCode;
    }
    
    /**
     * Replaces any list built by addResult; passing null clears it.
     */
    public void setResult(ArrayList<JobSearchSharedResources.SearchResultData> result){
        this.resultData = result;
    }
    
    public void addResult(JobSearchSharedResources.SearchResultData sr){
    	// The list is created only on the first add, so getResult returns null on success until
    	// something is added or set.
    	if(resultData == null){
    		resultData = new ArrayList<JobSearchSharedResources.SearchResultData>();
    	
    	}
    	// A null entry is skipped, yet the empty list created above still makes getResult return
    	// an empty list rather than null.
    	if(sr != null)
    		resultData.add(sr);
    }
    
    // Results are only handed out when the search succeeded (status 2).
    public ArrayList<JobSearchSharedResources.SearchResultData> getResult(){
        return (mStatusCode == 2) ? resultData : null;
    }
    
    /**
     * If error happens for search, user can call this method to retrieve
     * a detailed error info.
     */
    public int getErrorCode(){
        return mErrorCode;
    }
    
    /**
     * Use this method to check status of search. If search normally end, ie. 
     * search result present to UI, it will be 2. It starts out as 0.
     */
    public int getStatus(){
        return mStatusCode;
    }
    
    public boolean isSuccess(){
        return (mStatusCode == 2);
    }
}
