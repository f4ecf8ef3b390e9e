/*
 * Parses the server's reply to the Provision command into a ProvisionElement tree and reads
 * password, remote wipe and device restriction settings from it. Most getters walk the
 * PolicyElement array in order and return from the first policy that carries their field. The
 * value comes from its parsed EASProvisionDoc or, for some fields when that doc is absent, from an
 * XML string in mValue searched by searchWapProvisionData. When nothing is found, a fixed default
 * is returned. createPolicy calls these getters and then setExtensionSecurity to fill a single
 * Policy object. If the root element cannot be turned into a ProvisionElement, mProvision stays
 * null and the policy getters fall back to null, false or their defaults.
 */
package com.rentebex.eas.engine.protocol.client.response;

import com.android.emailcommon.provider.Policy;
import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.Provision.EASProvisionDocElement;
import com.rentebex.eas.engine.protocol.namespace.Provision.PoliciesElement;
import com.rentebex.eas.engine.protocol.namespace.Provision.PolicyElement;
import com.rentebex.eas.engine.protocol.namespace.Provision.ProvisionElement;
import com.rentebex.eas.engine.protocol.namespace.Provision.StatusElement;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A class that parses a response to the "Provision" command.
 */
public final class ResponseProvision extends EASResponseWithWbxmlBody {
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.PROVISION;
    private static final Log log = AndLogFactory.getLog(ResponseProvision.class);
    /**
     * Parsed Provision root; null when parsing the root element failed, which every accessor below
     * checks before reading it.
     */
    private ProvisionElement mProvision;

    /**
     * The superclass parses the body; an EASResponseException from building the ProvisionElement
     * is swallowed so a malformed Provision body still yields an object whose getters report
     * nothing found.
     */
    public ResponseProvision(HttpResponse response) throws HttpResponseException, WbxmlException {
        super(response);
        
        try {
            mProvision = ProvisionElement.createInstance(getRootElement());
        }
        catch (EASResponseException e) {
            // mProvision stays null
        }
    }
    
    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }
    
    @Override
    public ProvisionElement getTopElement() {
        return mProvision;
    }
    
    public StatusElement getStatus() {
        return (mProvision != null) ? mProvision.mStatus : null;
    }
    
    public PoliciesElement getPolicies() {
        return (mProvision != null) ? mProvision.mPolicies : null;
    }
    
    /**
     * Chains through getPolicies, so a missing Provision or a missing Policies element both give
     * null rather than throwing.
     */
    public PolicyElement[] getPolicy() {
        PoliciesElement policies = getPolicies();
        return (policies != null) ? policies.mPolicy : null;
    }
    
    /**
     * Only the presence of a RemoteWipe element counts; its content is not read.
     */
    public boolean isRemoteWipeRequested() {
        return (mProvision != null) ? (mProvision.mRemoteWipe != null) : false;
    }
    
    /**
     * Turns off loading of external general entities, external parameter entities and external
     * DTDs before the factory builds a parser for server-supplied XML.
     */
    private static void disableExternalEntities(DocumentBuilderFactory dbf) {
    	String[] features = {
    			"http://xml.org/sax/features/external-general-entities",
    			"http://xml.org/sax/features/external-parameter-entities",
    			"http://apache.org/xml/features/nonvalidating/load-external-dtd"
    	};
    	for (String feature : features) {
    		// Each feature is set on its own, so one that this parser rejects does not stop the
    		// others from being applied.
    		try {
    			dbf.setFeature(feature, false);
    		} catch (Exception e) {
    			// feature not supported by this parser
    		}
    	}
    }
    
    /**
     * Looks for a "parm" element with an attribute whose value is the keyword and
     * returns the value of the attribute that follows it.
     */
    private String searchWapProvisionData(String xml_data, String keyword) {
    	// Returns null when the text cannot be parsed or no matching attribute is found, and the
    	// string value of the matching neighbour attribute otherwise.
    	String s = null;
    	
    	Document document;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			disableExternalEntities(dbf);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml_data));
			document = db.parse(is);

		} catch (Exception e) {
			return s;
		} 
		
		// Every "parm" element in the document is scanned, in document order, and the first match
		// wins.
		NodeList nodelist = document.getElementsByTagName("parm");
		int len = nodelist.getLength();
		
		for (int j = 0; j < len; j++)
		{
			Element element = (Element)nodelist.item(j);
			NamedNodeMap nnm = element.getAttributes();
			
			if (nnm != null) 
			{
				for (int i = 0; i < nnm.getLength(); i++) 
				{
					Node node = nnm.item(i);
					String attr_name = node.getNodeName();
					String attr_val = node.getNodeValue();
					
					// Matches on an attribute's value, not its name, and returns the attribute
					// after it in the element's attribute map; for example, with keyword
					// "MinimumPasswordLength" an element whose next attribute holds "6" yields
					// "6". A match on the last attribute has no neighbour and is skipped.
					if(keyword.equals(attr_val) && i + 1 < nnm.getLength())
					{
						s = nnm.item(i+1).getNodeValue();
						return s;
					}
				}
			}
		}
		
		return null;
    }
    
    /**
     * Returns from the first policy with data: a non-zero DevicePasswordEnabled in the provision
     * doc means true. Without a doc, the "4131" parm value is parsed, and the result is true when
     * it equals 0. Without any of these, the default is false.
     */
    public boolean isDevicePasswordEnabled() {
        PolicyElement[] policies = getPolicy();
        if (policies != null) {
            for (PolicyElement e : policies) {
            	if (e != null && e.mData != null) {
            		if (e.mData.mEASProvisionDoc != null){
            			if (e.mData.mEASProvisionDoc.mDevicePasswordEnabled != null){
        					return e.mData.mEASProvisionDoc.mDevicePasswordEnabled.intValue() != 0;
        				}
        			}
            		else if (e.mData.mValue != null){
            			// A non-numeric value here makes Integer.parseInt throw
            			// NumberFormatException out of this getter.
            			String new_val = searchWapProvisionData(e.mData.mValue, "4131");
            			if (new_val != null) {
            				return (Integer.parseInt(new_val) == 0);
            			}
        			}
				}
            }
        }
        return false;
    }
    
    /**
     * Whether simple passwords (e.g., PIN) are allowed.
     */
    public boolean allowSimpleDevicePassword() {
        // Reads AllowSimpleDevicePassword from the first provision doc that has it, with non-zero
        // meaning allowed.
        PolicyElement[] policies = getPolicy();
        
        if (policies != null) {
            for (PolicyElement e : policies) {
            	if (e != null && e.mData != null) {
            		if (e.mData.mEASProvisionDoc != null){
            			if (e.mData.mEASProvisionDoc.mAllowSimpleDevicePassword != null){
            				return e.mData.mEASProvisionDoc.mAllowSimpleDevicePassword.intValue() != 0;
            			}
            		}
            		else if (e.mData.mValue != null){
            			
            		}
				}
            }
        }
        // When no policy states the setting, simple passwords count as allowed.
        return true;
    }

    /**
     * Whether alphanumeric passwords are required.
     */
	public boolean isAlphanumericDevicePasswordRequired() {
        // Same scan as isDevicePasswordEnabled, using AlphanumericDevicePasswordRequired from the
        // doc or the "PasswordComplexity" parm, where a parsed 0 gives true.
        PolicyElement[] policies = getPolicy();
        if (policies != null) {
            for (PolicyElement e : policies) {
            	if (e != null && e.mData != null) {
            		if (e.mData.mEASProvisionDoc != null){
            			if (e.mData.mEASProvisionDoc.mAlphanumericDevicePasswordRequired != null){
            				return e.mData.mEASProvisionDoc.mAlphanumericDevicePasswordRequired.intValue() != 0;
            			}
            		}
            		else if (e.mData.mValue != null){
            			String new_val = searchWapProvisionData(e.mData.mValue, "PasswordComplexity");
            			if (new_val != null) {
            				return (Integer.parseInt(new_val) == 0);
            			}
            		}
				}
            }
        }
        return false;
	}
    
	/**
	 * Returns 0 whenever isDevicePasswordEnabled is false, even if the server sent an expiration
	 * value.
	 */
	public int getDevicePasswordExpiration() {
		if (isDevicePasswordEnabled()) {
	        PolicyElement[] policies = getPolicy();
	        
	        if (policies != null) {
	            for (PolicyElement e : policies) {
	            	if (e != null && e.mData != null) {
	            		if (e.mData.mEASProvisionDoc != null){
	            			if (e.mData.mEASProvisionDoc.mDevicePasswordExpiration != null){
	            				return Integer.parseInt(e.mData.mEASProvisionDoc.mDevicePasswordExpiration.value());
	            			}
	            		}
	            		else if (e.mData.mValue != null){
	            		}
					}
	            }
	        }
		}

		return 0;
	}
	
	/**
	 * Gated on isDevicePasswordEnabled the same way as getDevicePasswordExpiration, so without a
	 * password the history is 0.
	 */
	public int getDevicePasswordHistory() {
		if (isDevicePasswordEnabled()) {
	        PolicyElement[] policies = getPolicy();
	        
	        if (policies != null) {
	            for (PolicyElement e : policies) {
	            	if (e != null && e.mData != null) {
	            		if (e.mData.mEASProvisionDoc != null){
	            			if (e.mData.mEASProvisionDoc.mDevicePasswordHistory != null){
	            				return Integer.parseInt(e.mData.mEASProvisionDoc.mDevicePasswordHistory.value());
	            			}
	            		}
	            		else if (e.mData.mValue != null){
	            		}
					}
	            }
	        }
		}
		
		return 0;
	}

	/**
	 * Returns 0 when no policy gives a lock time; the value feeds Policy.mMaxScreenLockTime in
	 * createPolicy.
	 */
	public int getMaxInactivityTimeDeviceLock() {
        PolicyElement[] policies = getPolicy();
        
        if (policies != null) {
            for (PolicyElement e : policies) {
            	if (e != null && e.mData != null) {
	        		if (e.mData.mEASProvisionDoc != null){
	        			if (e.mData.mEASProvisionDoc.mMaxInactivityTimeDeviceLock != null){
	        				return Integer.parseInt(e.mData.mEASProvisionDoc.mMaxInactivityTimeDeviceLock.value());
	        			}
					}
	        		else if (e.mData.mValue != null){
	        			// The parm branch only applies when AEFrequencyType parses to 1; any other
	        			// type falls through to the next policy.
	        			String new_val = searchWapProvisionData(e.mData.mValue, "AEFrequencyType");
	        			if (new_val != null) {
	        				if(Integer.parseInt(new_val) == 1){
	        					new_val = searchWapProvisionData(e.mData.mValue, "AEFrequencyValue");
	        					if (new_val != null) {
	        						// The parm value is multiplied by 60, so an AEFrequencyValue
	        						// of 5 gives 300.
	        						return Integer.parseInt(new_val)*60;
	        					}
	        				}
	        			}
	        		}
            	}
            }
        }
        
        return 0;
	}
	
	/**
	 * Reads MaxDevicePasswordFailedAttempts from the doc or the "DeviceWipeThreshold" parm; 0 when
	 * neither is present.
	 */
	public int getMaxDevicePasswordFailedAttempts() {
        PolicyElement[] policies = getPolicy();
        
        if (policies != null) {
            for (PolicyElement e : policies) {
            	if (e != null && e.mData != null) {
	        		if (e.mData.mEASProvisionDoc != null){
	        			if (e.mData.mEASProvisionDoc.mMaxDevicePasswordFailedAttempts != null){
	        				return Integer.parseInt(e.mData.mEASProvisionDoc.mMaxDevicePasswordFailedAttempts.value());
	        			}
					}
	        		else if (e.mData.mValue != null){
	        			String new_val = searchWapProvisionData(e.mData.mValue, "DeviceWipeThreshold");
	        			if (new_val != null) {
        					return Integer.parseInt(new_val);
	        			}
	        		}
	            }
            }
        }
        
        return 0;
	}
	
	public int getMinDevicePasswordComplexCharacters() {
        PolicyElement[] policies = getPolicy();
        
        if (policies != null) {
            for (PolicyElement e : policies) {
            	if (e != null && e.mData != null) {
	        		if (e.mData.mEASProvisionDoc != null){
	        			// The complex character count is taken only when
	        			// AlphanumericDevicePasswordRequired is present and non-zero; otherwise
	        			// the scan moves on to later policies.
	        			if (e.mData.mEASProvisionDoc.mAlphanumericDevicePasswordRequired != null
	        					&& e.mData.mEASProvisionDoc.mAlphanumericDevicePasswordRequired.intValue() != 0
	        					&& e.mData.mEASProvisionDoc.mMinDevicePasswordComplexCharacters != null
	        					){
	        				return Integer.parseInt(e.mData.mEASProvisionDoc.mMinDevicePasswordComplexCharacters.value());
	        			}
					}
	        		else if (e.mData.mValue != null){
	        		}
            	}
            }
        }
        
        // Default of 1 when no policy supplies a usable complex character count.
        return 1;
	}

	/**
	 * Reads MinDevicePasswordLength from the doc or the "MinimumPasswordLength" parm, defaulting
	 * to 1.
	 */
	public int getMinDevicePasswordLength() {
        PolicyElement[] policies = getPolicy();
        
        if (policies != null) {
            for (PolicyElement e : policies) {
            	if (e != null && e.mData != null) {
	        		if (e.mData.mEASProvisionDoc != null){
	        			if (e.mData.mEASProvisionDoc.mMinDevicePasswordLength != null){
	        				return Integer.parseInt(e.mData.mEASProvisionDoc.mMinDevicePasswordLength.value());
	        			}
					}
	        		else if (e.mData.mValue != null){
	        			String new_val = searchWapProvisionData(e.mData.mValue, "MinimumPasswordLength");
	        			if (new_val != null) {
        					return Integer.parseInt(new_val);
	        			}
	        		}
            	}
            }
        }
        
        return 1;
	}

	/**
	 * Only parsed provision docs are consulted; the first one carrying RequireDeviceEncryption
	 * decides, with non-zero meaning true.
	 */
	public boolean isRequireDeviceEncryption() {
        PolicyElement[] policies = getPolicy();
        
        if (policies != null) {
            for (PolicyElement e : policies) {
            	if (e != null && e.mData != null && e.mData.mEASProvisionDoc != null && e.mData.mEASProvisionDoc.mRequireDeviceEncryption != null){
    				return e.mData.mEASProvisionDoc.mRequireDeviceEncryption.intValue() != 0;
    			}
            }
        }
        
        return false;
	}

	/**
	 * Returns true as soon as any provision doc has a non-zero DeviceEncryptionEnabled or
	 * RequireStorageCardEncryption; a zero or missing pair in one doc does not stop the scan.
	 */
	public boolean isRequireStorageCardEncryption() {
        PolicyElement[] policies = getPolicy();
        
        if (policies != null) {
            for (PolicyElement e : policies) {
            	if (e != null && e.mData != null && e.mData.mEASProvisionDoc != null) {
            		if ((e.mData.mEASProvisionDoc.mDeviceEncryptionEnabled != null && e.mData.mEASProvisionDoc.mDeviceEncryptionEnabled.intValue() != 0) ||
            				(e.mData.mEASProvisionDoc.mRequireStorageCardEncryption != null && e.mData.mEASProvisionDoc.mRequireStorageCardEncryption.intValue() != 0)){
    					return true;
    				}
            	}
            }
        }
        
        return false;
	}
	
	/**
	 * Copies the remaining restriction and S/MIME settings from every policy that has a provision
	 * doc into p. Policies are applied in order, so a later policy overwrites values set by an
	 * earlier one.
	 */
	private void setExtensionSecurity(Policy p) {
		PolicyElement[] policies = getPolicy();
        // Computed once before the loop and written into each policy's pass as
        // mRequireEncryptionExternal.
        boolean storage_encryption = isRequireStorageCardEncryption();
        if (policies != null) {
            for (PolicyElement e : policies) {
            	if (e != null && e.mData != null && e.mData.mEASProvisionDoc != null) {
            		EASProvisionDocElement doc_elem = e.mData.mEASProvisionDoc;
            		// The mDontAllow fields are written on every pass: a missing element clears
            		// the flag to false, and a present one becomes true for any value other than
            		// 1.
            		p.mDontAllowCamera = (doc_elem.mAllowCamera != null) ? intValueToNegativeBoolean(doc_elem.mAllowCamera.intValue()) : false;
            		p.mDontAllowAttachments = (doc_elem.mAttachmentsEnabled != null) ? intValueToNegativeBoolean(doc_elem.mAttachmentsEnabled.intValue()) : false;
            		p.mDontAllowHtml =(doc_elem.mAllowHTMLEmail != null) ? intValueToNegativeBoolean(doc_elem.mAllowHTMLEmail.intValue()) : false;
            		p.mDontAllowSimpleDevicePassword = (doc_elem.mAllowSimpleDevicePassword != null) ? intValueToNegativeBoolean(doc_elem.mAllowSimpleDevicePassword.intValue()) : false;
            		p.mDontAllowStorageCard = (doc_elem.mAllowStorageCard != null) ? intValueToNegativeBoolean(doc_elem.mAllowStorageCard.intValue()) : false;
            		p.mDontAllowUnsignedApplications = (doc_elem.mAllowUnsignedApplications != null) ? intValueToNegativeBoolean(doc_elem.mAllowUnsignedApplications.intValue()) : false;
            		p.mDontAllowWiFi = (doc_elem.mAllowWiFi != null) ? intValueToNegativeBoolean(doc_elem.mAllowWiFi.intValue()) : false;
            		p.mDontAllowTextMessaging = (doc_elem.mAllowTextMessaging != null) ? intValueToNegativeBoolean(doc_elem.mAllowTextMessaging.intValue()) : false;
            		p.mDontAllowIrDA = (doc_elem.mAllowIrDA != null) ? intValueToNegativeBoolean(doc_elem.mAllowIrDA.intValue()) : false;
            		p.mDontAllowDesktopSync = (doc_elem.mAllowDesktopSync != null) ? intValueToNegativeBoolean(doc_elem.mAllowDesktopSync.intValue()) : false;
            		p.mDontAllowBrowser = (doc_elem.mAllowBrowser != null) ? intValueToNegativeBoolean(doc_elem.mAllowBrowser.intValue()) : false;
            		p.mDontAllowConsumerEmail = (doc_elem.mAllowConsumerEmail != null) ? intValueToNegativeBoolean(doc_elem.mAllowConsumerEmail.intValue()) : false;
            		p.mDontAllowRemoteDesktop = (doc_elem.mAllowRemoteDesktop != null) ? intValueToNegativeBoolean(doc_elem.mAllowRemoteDesktop.intValue()) : false;
            		p.mDontAllowInternetSharing = (doc_elem.mAllowInternetSharing != null) ? intValueToNegativeBoolean(doc_elem.mAllowInternetSharing.intValue()) : false;
            		p.mDontAllowPop3Imap = (doc_elem.mAllowPOPIMAPEmail != null) ? intValueToNegativeBoolean(doc_elem.mAllowPOPIMAPEmail.intValue()) : false;
            		p.mDontAllowUnsignedInstallationPackages = (doc_elem.mAllowUnsignedInstallationPackages != null) ? intValueToNegativeBoolean(doc_elem.mAllowUnsignedInstallationPackages.intValue()) : false;
           		
            		// Only a value of exactly 1 turns manual sync while roaming on; missing or
            		// other values give false.
            		p.mRequireManualSyncWhenRoaming = (doc_elem.mRequireManualSyncWhenRoaming != null) ? intValueToBoolean(doc_elem.mRequireManualSyncWhenRoaming.intValue()) : false;
        			    
            		// From here on, fields are only overwritten when the element is present, so
            		// defaults already in p, including mRequireEncryption, survive when the server
            		// omits them.
            		if (doc_elem.mMaxAttachmentSize != null) p.mMaxAttachmentSize = Integer.parseInt(doc_elem.mMaxAttachmentSize.value());
            		
            		if (doc_elem.mMaxEmailBodyTruncationSize != null) p.mMaxTextTruncationSize = Integer.parseInt(doc_elem.mMaxEmailBodyTruncationSize.value());
            		
            		if (doc_elem.mMaxEmailHTMLBodyTruncationSize != null) p.mMaxHtmlTruncationSize = Integer.parseInt(doc_elem.mMaxEmailHTMLBodyTruncationSize.value());
            		
            		if (doc_elem.mMaxEmailAgeFilter != null) p.mMaxEmailLookback = Integer.parseInt(doc_elem.mMaxEmailAgeFilter.value());
            		
            		if (doc_elem.mMaxCalendarAgeFilter != null) p.mMaxCalendarLookback = doc_elem.mMaxCalendarAgeFilter.enumValue();
            		
            		if (doc_elem.mPasswordRecoveryEnabled != null) p.mPasswordRecoveryEnabled = intValueToBoolean(doc_elem.mPasswordRecoveryEnabled.intValue());
            			
            		if (doc_elem.mRequireDeviceEncryption != null) p.mRequireEncryption = intValueToBoolean(doc_elem.mRequireDeviceEncryption.intValue());
            		
            		if (doc_elem.mAllowBluetooth != null) p.mAllowBluetooth = Integer.parseInt(doc_elem.mAllowBluetooth.value());
            		
            		if (doc_elem.mRequireEncryptedSMIMEMessages != null) p.mRequireEncryptedSMIMEMessages = intValueToBoolean(doc_elem.mRequireEncryptedSMIMEMessages.intValue());
            		
            		if (doc_elem.mAllowSMIMESoftCerts != null) p.mAllowSMIMESoftCerts = intValueToBoolean(doc_elem.mAllowSMIMESoftCerts.intValue());
            		
            		if (doc_elem.mAllowSMIMEEncryptionAlgorithmNegotiation != null) p.mAllowSMIMEEncryptionAlgorithmNegotiation = doc_elem.mAllowSMIMEEncryptionAlgorithmNegotiation.enumValue();
            		
            		if (doc_elem.mRequireSignedSMIMEMessages != null) p.mRequireSignedSMIMEMessages = intValueToBoolean(doc_elem.mRequireSignedSMIMEMessages.intValue());
            		
            		if (doc_elem.mRequireSignedSMIMEAlgorithm != null) p.mRequireSignedSMIMEAlgorithm = doc_elem.mRequireSignedSMIMEAlgorithm.enumValue();
            		
            		if (doc_elem.mRequireEncryptionSMIMEAlgorithm != null) p.mRequireEncryptionSMIMEAlgorithm = doc_elem.mRequireEncryptionSMIMEAlgorithm.enumValue();
            		       		
            		p.mRequireEncryptionExternal = storage_encryption;
            	}
            }
        }
	}
	
	/**
	 * Maps an allow flag to a deny flag: 1 gives false, and any other value, such as 0 or 2, gives
	 * true.
	 */
	private boolean intValueToNegativeBoolean(int value) {
        return value != 1;
    }
	
	/**
	 * True only for exactly 1; 0, 2 or negative values give false.
	 */
	private boolean intValueToBoolean(int value) {
        return value == 1;
    }
	
    /**
     * Generate a com.android.emailcommon.provider.Policy object based on the policies
     * returned by the server.
     */
    public Policy createPolicy() {
        // Builds the Policy from the getters; the password-specific fields are only filled when a
        // password is enabled, and the extension settings are applied last.
        Policy p = new Policy();

        boolean alphaPass = isAlphanumericDevicePasswordRequired();
        boolean password = isDevicePasswordEnabled();
        boolean remoteWipe = isRemoteWipeRequested();
        int iActivityTime = getMaxInactivityTimeDeviceLock();
        
        // Set regardless of whether a password is enabled.
        p.mMaxScreenLockTime = iActivityTime;
        
        // 0: no password, 1: simple password, 2: alphanumeric password
        p.mPasswordMode =
            (!password)
                ? 0
                : (alphaPass)
                    ? 2
                    : 1;
        p.mRequireRemoteWipe = remoteWipe;

        // Without a password these fields keep whatever values a new Policy starts with, and the
        // expiration and history getters would return 0 anyway.
        if (password) {
            p.mPasswordMinLength = getMinDevicePasswordLength();
            p.mPasswordComplexChars = getMinDevicePasswordComplexCharacters();
            p.mPasswordExpirationDays = getDevicePasswordExpiration();
            p.mPasswordHistory = getDevicePasswordHistory();
            p.mPasswordMaxFails = getMaxDevicePasswordFailedAttempts();
            p.mAlphanumericDevicePasswordRequired = isAlphanumericDevicePasswordRequired();
        }
        
        // Runs last so its per-field writes, including mRequireEncryption when the server sends
        // RequireDeviceEncryption, are not overwritten by the steps above.
        setExtensionSecurity(p);

        return p;
    }
    
    
}
