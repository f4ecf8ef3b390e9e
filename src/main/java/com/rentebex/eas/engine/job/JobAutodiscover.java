/*
 * Finds the ActiveSync server for a login by sending Autodiscover requests. The constructor splits
 * the login at '@' and prepares one shared Properties set and one request element. run tries the
 * domain and then autodiscover.<domain>, each first directly and, after a non-HTTP failure,
 * through the proxy. The first reply naming a mobile-sync server becomes a HostAuth returned in a
 * Bundle with error code -1; otherwise the Bundle carries an error code. changeHostUrl and
 * makeCommand both write into the shared properties, so each host is set before its command is
 * built.
 */
package com.rentebex.eas.engine.job;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.HostAuth;
import com.rentebex.eas.engine.job.adapter.EasCommonException;
import com.rentebex.eas.engine.protocol.EAS;
import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.client.response.ResponseAutodiscover;
import com.rentebex.eas.engine.protocol.command.CommandAutodiscover;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.AutoDiscover.AcceptableResponseSchemaElement;
import com.rentebex.eas.engine.protocol.namespace.AutoDiscover.AutoDiscoverElement;
import com.rentebex.eas.engine.protocol.namespace.AutoDiscover.EmailAddressElement;
import com.rentebex.eas.engine.protocol.namespace.AutoDiscover.RequestElement;
import com.rentebex.eas.engine.protocol.namespace.AutoDiscover.ResponseElement;
import com.rentebex.eas.engine.protocol.namespace.AutoDiscover.ServerElement;
import com.rentebex.eas.engine.protocol.namespace.AutoDiscover.TypeElement;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;

import java.util.Properties;
import java.util.Vector;

import junit.framework.Assert;

import org.apache.http.client.HttpResponseException;

public class JobAutodiscover
{
    private final Context context;
    private String userName;
    private String password;
    private String domain;
    private String user;
    
    /**
     * Shared by every attempt; Host and UseProxy are rewritten before each command.
     */
    private Properties properties;
    /**
     * Built once in prepare and reused for every host.
     */
    private TopLevelElement elements;

     public JobAutodiscover(Context context, String userName, String password, boolean useFullName)
         throws RemoteException
     {
         // An empty login or password fails at once, before prepare runs.
         if(TextUtils.isEmpty(userName) || TextUtils.isEmpty(password))
             throw new RemoteException();
         
         this.context = context;
         this.userName = userName;
         this.password = password;
         // prepare must finish here because makeCommand asserts its results.
         this.prepare(useFullName);
     }
 
     private void prepare(boolean useFullName)
         throws RemoteException
     {
         // A login without '@' throws RemoteException, so the object is never created.
         int domainIndex = indexDomainName(userName);
         domain = getDomain(userName, domainIndex);       
         // With useFullName the whole login is sent as user, otherwise only the part before '@';
         // the same value becomes the HostAuth login in parseElement.
         user = useFullName ? userName : getName(userName, domainIndex);  
         
         properties = getAccountProperty(userName, user, password);
         elements = makeElement(userName);
     }
      
     static int indexDomainName(String username)
         throws RemoteException
     {
         // indexOf finds the first '@': for "ab@cd@ef" the index is 2, the name "ab" and the
         // domain "cd@ef".
         int domainIndex = username.indexOf('@');
         if(domainIndex < 0)
             throw new RemoteException();

         return domainIndex;
    }
    
    static String getName(String username, int domainIndex)
    {
        return username.substring(0, domainIndex);
    }
    
    static String getDomain(String username, int domainIndex)
    {
        return username.substring(domainIndex + 1);
    }
    
    static Properties getAccountProperty(String emailAddress, String user, String pass)
    {
        Properties property = new Properties();

        property.setProperty("EmailAddress", emailAddress);
        property.setProperty("User", user);
        property.setProperty("Password", pass);
        // The protocol version is fixed at 12.0 for discovery, and SSL is requested.
        property.setProperty("MS-ASProtocolVersion", EASVersion.EAS_12_0.toString());
        property.setProperty("UseSSL", "T");
        property.setProperty("UseTrustSSL", "T");
        
        return property;
    }
    
    static AutoDiscoverElement makeElement(String emailAddress)
    {
        EmailAddressElement emailAddressElement = new EmailAddressElement(emailAddress);
        // A single request, asking for the mobile-sync response schema.
        RequestElement[] requestsElement = {
                new RequestElement(emailAddressElement, AcceptableResponseSchemaElement.AUTODISCOVER_MOBILE_SYNC_RESPONSE_SCHEMA_2006)};
        
        return new AutoDiscoverElement(requestsElement);
    }
    
    EASCommandBase makeCommand(boolean useProxy)
    	throws HttpResponseException, Exception
    {
        Assert.assertTrue(properties != null);
        Assert.assertTrue(elements != null);
        CommandAutodiscover command = null;
        
        // Written on every call, so the direct and proxy attempts for one host share all other
        // properties.
        properties.setProperty("UseProxy", useProxy ? "T" : "F");
        try
        {
            command = new CommandAutodiscover(context, properties, (AutoDiscoverElement)elements);
        }
        catch (HttpResponseException e)
        {
        	throw e;
        }
        catch (Exception e1)
        {
        	throw e1;
        }
        
        return command;
    }
    
    HostAuth parseElement(ResponseElement[] elements)
    {
        if(elements != null)
        {
            for(ResponseElement element: elements)
            {
                // Only the first response with a MOBILE_SYNC server and URL is used; later
                // responses are not read.
                ServerElement server = element.getServer(TypeElement.MOBILE_SYNC);
                if(server != null &&server.mType == TypeElement.MOBILE_SYNC && server.mUrl !=null)
                {
                    String url = server.mUrl.value(); 
                    String hostAddress = url.replaceAll("https://|http://", "").replace(EAS.ACTIVESYNC_PATH, "");

                    HostAuth hostAuth = new HostAuth();
                    hostAuth.mAddress = hostAddress;
                    hostAuth.mLogin = user;
                    hostAuth.mPassword = password;
                    // The port is set to 443; a port written in the URL stays inside mAddress.
                    hostAuth.mPort 	   = 443;
                    hostAuth.mProtocol = "eas";
                    hostAuth.mFlags = 13;
                    
                    return hostAuth;
                }
            }
        }
        
        // Null when no response has a MOBILE_SYNC server with a URL. run then tries the next host,
        // and reports success if no host has one.
        return null;
    }
 
   public Bundle run() throws RemoteException
   {   
       if(TextUtils.isEmpty(userName)) throw new RemoteException();
       
       // Holds the result of the last attempt caught by the outer catch; 1 means no attempt got
       // there.
       int ret = 1;
    	
       Bundle bundle = new Bundle(); 
       
       // Hosts are tried in order, the domain first. The first response with a mobile-sync server
       // ends the loop.
       Vector<String> hosts = getRequiredDomainList(domain);
       for(String host : hosts)
       {	
    	   changeHostUrl(host);
    	   CommandAutodiscover command = null;
    	   ResponseAutodiscover response = null;
    	   
            try
            {
                try
                {
                    //非代理方式，也就是直接連接
                    command = (CommandAutodiscover)makeCommand(false);
                    response = command.sendCommand();
                }
                catch(HttpResponseException e)
                {
                    // authentication failed: stop and report it
                    if (e.getStatusCode() == 401)
                    {
                        // After a 401 on a direct attempt the second host is not tried.
                        bundle.putInt("autodiscover_error_code", 11);
                        return bundle;
                    }
                    // other http errors: go on with the next host, no proxy
                    bundle.putInt("autodiscover_error_code", MessagingException.convertRentebexToNativeCode(e.getStatusCode()));
                    continue;
                }
                catch(Exception e)
                {
                    // retry through the proxy
                    command = (CommandAutodiscover)makeCommand(true);
                    // An HTTP or other failure of the proxy attempt skips the 401 check and goes
                    // to the outer catch.
                    response = command.sendCommand();
                }
               
                // A null response fails with a JUnit Error, which no catch here takes, so it
                // leaves run.
                Assert.assertNotNull(response);
                ResponseElement[] elements = response.getResponseElement();
                // resolve the response...     
                HostAuth hostAuth = parseElement(elements);
                // Stored even when null, and the code is set to -1 before the null check, so a
                // host whose reply names no server leaves -1 unless a later failure changes it.
                bundle.putParcelable("autodiscover_host_auth", hostAuth);
                
                
                bundle.putInt("autodiscover_error_code", -1);
                if (hostAuth == null)
                    continue;
                return bundle;
    		}
    		catch(Exception exception)
    		{
                // The loop then goes on to the next host.
                ret = EasCommonException.handleException(context, "AutodiscoverJob", exception);
    		}
        }
      	
    	// Trace: the domain fails through the proxy and sets ret, then autodiscover.<domain>
    	// replies without a server and writes -1; ret is not 1, so the converted ret replaces -1.
    	if(ret != 1) bundle.putInt("autodiscover_error_code", MessagingException.convertRentebexToNativeCode(ret));
    	return bundle;
    }
   
   private void changeHostUrl(String url)
   {
	   properties.setProperty("Host", url);
   }
    
   private Vector<String> getRequiredDomainList(String domain)
   {
	   Vector<String> domainList = new Vector<String>();
	   
	   // The bare domain is tried before autodiscover.<domain>.
	   domainList.add(domain);
	   domainList.add("autodiscover." + domain);
	   
	   return domainList;
   }
}
