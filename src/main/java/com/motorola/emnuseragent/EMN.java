/*
 * Decodes an EMN WAP push. getApplicationID scans the push header for the application-ID token.
 * wbxmltoxml walks the WBXML body and keeps the mailbox and timestamp attributes in fields, which
 * the getters and isNewerEMN then read. wbxmltoxml must run first, or the getters return null.
 */
package com.motorola.emnuseragent;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.kxml2.wap.WbxmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EMN {

	private final String TAG = "EMNUserAgent";
	
	private final String TOKEN_HEX_VALUE_APP_ID = "AF";
	
	private final String MAILBOX = "mailbox";
	private final String TIMESTAMP = "timestamp";
	
	private final String TIMESTAMP_FORMAT = "yyyyMMddHHmmss";
	
	/**
	 * Prefixes stripped from a mailbox value; only the first one that matches is removed.
	 */
	private final String SUPPORTED_MAILBOX_ATTRIBUTES[] = {"mailat:"};
	
	private String mEmailID;
	private Date mTimestamp;
	
    /**
     * Token tables handed to code page 0 of the WBXML parser in wbxmltoxml.
     */
    static final String TAG_TABLE[] = {
        /* 0x05 */ "emn",
    };
    
    static final String ATTR_TABLE[] = {
    /* 0x05 */ "timestamp",
    /* 0x06 */ "mailbox",

    /* 0x07 */ "mailbox=mailat:",
    /* 0x08 */ "mailbox=pop:",
    /* 0x09 */ "mailbox=imap:",
    /* 0x0A */ "mailbox=http:",
    /* 0x0B */ "mailbox=http://www.",
    /* 0x0C */ "mailbox=https:",
    /* 0x0D */ "mailbox=https://www.",
    };
    
    static final String ATTR_VALUE_TABLE[] = {
        /* 0x85 */ ".com",
        /* 0x86 */ ".edu",
        /* 0x87 */ ".net",
        /* 0x88 */ ".org",
        };
    
	public String getEmailID()
	{
		return mEmailID;
	}
	
	public Date getCurrentTimestamp()
	{
		return mTimestamp;
	}
	
	/**
	 * Returns the hex text of the byte right after the first header byte whose hex form equals
	 * TOKEN_HEX_VALUE_APP_ID, or null if no byte matches.
	 */
	public String getApplicationID(byte[] header)
	{
		String hex_value_appid = null;
		for (int n=0; n<header.length; n++)
		{
			String hex_value = EMNUserAgentUtils.toHex(header[n]);
			if (hex_value.toUpperCase().equalsIgnoreCase(TOKEN_HEX_VALUE_APP_ID))
			{
				hex_value_appid = EMNUserAgentUtils.toHex(header[n+1]);
				break;
			}
		}
		
		return hex_value_appid;
	}
	
	/**
	 * True when no earlier timestamp is known, when this EMN had no timestamp, or when its
	 * timestamp is strictly later. Equal timestamps count as older, so a repeated notification is
	 * skipped.
	 */
	public boolean isNewerEMN(Date earlierTimeStamp){
		boolean isNewerEMN = false;
		
		if(earlierTimeStamp == null)
		{
			if (Log.isLoggable(TAG, Log.DEBUG))
			{
				Log.d(TAG, "Earlier time stamp is null, must be first EMN.");
			}
			isNewerEMN = true;
		}
		else
		{
			isNewerEMN = mTimestamp == null || mTimestamp.after(earlierTimeStamp);
			
			if (Log.isLoggable(TAG, Log.DEBUG))
			{
				Log.d(TAG, "EMN timestamp is " + (isNewerEMN?"Newer":"Older"));
			}
		}
		
		return isNewerEMN;
	}
	
	private final boolean LOG_V_ENABLED = false;
	/**
	 * Reads only start-tag attributes. Each timestamp overwrites mTimestamp and each mailbox
	 * overwrites mEmailID, so the last one in the document wins.
	 */
	public void wbxmltoxml(byte[] data)
	{
		try
		{
			ByteArrayInputStream byteIns = new ByteArrayInputStream(data);
			WbxmlParser parser = new WbxmlParser();
			parser.setTagTable(0, TAG_TABLE);
			parser.setAttrStartTable(0, ATTR_TABLE);
			parser.setAttrValueTable(0, ATTR_VALUE_TABLE);
			
			try
			{
				parser.setInput(byteIns, null);
			}
			catch(XmlPullParserException e)
			{
				Log.e(TAG, "Error setting input stream." + e.getLocalizedMessage());
				e.printStackTrace();
				return;
			}
	
			int tag = parser.getEventType();
			
			while(tag != XmlPullParser.END_DOCUMENT)
			{
				switch(tag)
				{
				case XmlPullParser.START_TAG : {
					for (int n=0; n<parser.getAttributeCount(); n++)
					{
						String attrName = parser.getAttributeName(n).trim();
						String value = parser.getAttributeValue(n).trim();
						
						if (attrName.equalsIgnoreCase(TIMESTAMP))
						{
							// If the value does not parse, the exception ends the walk in the
							// outer catch, so later attributes, including a mailbox after it, stay
							// unread.
							mTimestamp = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.ENGLISH).parse(value);
						}
						else if (attrName.equalsIgnoreCase(MAILBOX))
						{
							//loop for supported attribute values, break if found
							for(String attrValue: SUPPORTED_MAILBOX_ATTRIBUTES)
							{
								if(value.startsWith(attrValue))
								{
									// For example "mailat:x" becomes "x"; a value with no
									// supported prefix is kept as it is.
									value = value.replaceFirst(attrValue, "");
									break;
								}
							}
							mEmailID = value;
						}
					}
				} break;
				}
				tag=parser.nextToken();
			}
		}
		catch(Exception e)
		{
			// Other failures are only logged; the fields keep whatever was set before the failure.
			Log.e(TAG, ""+e.getLocalizedMessage());
			e.printStackTrace();
		}
	}
}
