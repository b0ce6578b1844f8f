/*
 * Sends SNMP v1 GET or GETNEXT requests to one host, one request per input model, and collects the
 * replies. Both write methods loop over the inputs and call the static startSNMPDiscovery for each
 * one. writeDataSync stops at the first reply whose value string is null, "Null" or empty.
 * writeDataSyncStandardTemplate drops such replies and keeps going. Both methods reassign the
 * instance fields mResponseArray and msSnmpResponse, so concurrent calls on one instance share
 * them. startSNMPDiscovery opens a fresh UDP transport for each request and closes it before it
 * returns.
 */
package discovery;

import android.os.StrictMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

	public class CSUDPSocket {

	    /**
	     * Per-attempt timeout passed to CommunityTarget.setTimeout, which SNMP4J reads as
	     * milliseconds. With retries set to 1, a silent host costs about 2 × 400 = 800 ms for that
	     * OID.
	     */
	    private static int SOCKET_TIMEOUT = 400;
	    
	    /**
	     * Holds the most recent reply and is overwritten on every loop iteration in both write
	     * methods.
	     */
	    private MSSnmpResponse msSnmpResponse = new MSSnmpResponse();
	    
	    /**
	     * Host used for every request sent by the write methods.
	     */
	    public String ipAddress;
	    public int port;
	    
	    /**
	     * Replaced by a new list at the start of each write call, so a list returned earlier is
	     * not modified by a later call.
	     */
	    private List<MSSnmpResponse> mResponseArray;
	    
	    public CSUDPSocket(String ip, int port) {
	    	
	        this.ipAddress = ip;
	        this.port = port;
	        
	    }
	    
	    /**
	     * Example: for inputs A, B and C where B's reply has an empty value, the result is [A] and
	     * C is never sent.
	     */
	    public List <MSSnmpResponse> writeDataSync(List<MSInputModel> inputModel) {
	    	mResponseArray = new ArrayList<MSSnmpResponse>();
	    	String oid, requestType, community; int retries;
	    	for(MSInputModel temp : inputModel) {
	    		oid = temp.getOid();
	    		requestType = temp.getRequestType();
	    		community = temp.getCommunity();
	    		retries = temp.getRetries();
	    		
	    		// The permit-all policy lets the blocking UDP exchange run even on the main
	    		// thread. It is set on the calling thread and stays in force after the method
	    		// returns.
	    		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	    	    StrictMode.setThreadPolicy(policy);
	    	    
	    	    // On a timeout or exception, startSNMPDiscovery returns a response whose setters
	    	    // were never called, and that response reaches the empty checks below.
	    	    msSnmpResponse = startSNMPDiscovery(ipAddress, oid, requestType, community, retries);
				
	    	    // Stop at the first empty response
	    	    if(msSnmpResponse.getoidStrResponse() == null) {
	    	    	return mResponseArray;
	    	    }
	    	    // The literal text "Null" is treated like the empty string, and the comparison is
	    	    // case-sensitive.
	    	    if(msSnmpResponse.getoidStrResponse().equals("Null") || msSnmpResponse.getoidStrResponse().equals("")) {
	    	    	return mResponseArray;
	    	    }
	    	    	    	    
	    	    
	    	    mResponseArray.add(msSnmpResponse);
	    	
	    	}
	    	
	    	return mResponseArray;
	    }
	    
	    /**
	     * Example: for inputs A, B and C where B's reply has an empty value, the result is [A, C].
	     */
	    public List <MSSnmpResponse> writeDataSyncStandardTemplate(List<MSInputModel> inputModel) {
	    	mResponseArray = new ArrayList<MSSnmpResponse>();
	    	String oid, requestType, community; int retries;
	    	for(MSInputModel temp : inputModel) {
	    		oid = temp.getOid();
	    		requestType = temp.getRequestType();
	    		community = temp.getCommunity();
	    		retries = temp.getRetries();
	    		
	    		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	    	    StrictMode.setThreadPolicy(policy);
	    	    
	    	    msSnmpResponse = startSNMPDiscovery(ipAddress, oid, requestType, community, retries);
				
	    	    // Skip empty responses
	    	    if(msSnmpResponse.getoidStrResponse() == null) {
	    	    	continue;
	    	    }
	    	    if(msSnmpResponse.getoidStrResponse().equals("Null") || msSnmpResponse.getoidStrResponse().equals("")) {
	    	    	continue;
	    	    }
	    	    	    	    
	    	    
	    	    mResponseArray.add(msSnmpResponse);
	    	
	    	}
	    	
	    	return mResponseArray;
	    }
	    
	    
	    
	    /**
	     * The request type picks GET only when it equals "GET" ignoring case; any other string
	     * sends GETNEXT. A null request type throws inside the try, so the method returns an empty
	     * response. Failures are printed and never thrown.
	     */
	    public static MSSnmpResponse startSNMPDiscovery(String tempipAddress, String oid, String requestType, String community, int retries) {
	    	
	    	MSSnmpResponse msSnmpResponse = new MSSnmpResponse();
	    	
	        Snmp snmp = null;
	        try {
	            TransportMapping<UdpAddress> transport = new DefaultUdpTransportMapping();
	            snmp = new Snmp(transport);
	            // The transport must be listening before the request is sent, or the reply cannot
	            // be received.
	            snmp.listen();

	            // The SNMP port is always the standard 161 here, whatever the port field holds.
	            String address = "udp:" + tempipAddress + "/" + SnmpConstants.DEFAULT_COMMAND_RESPONDER_PORT;
	            
	            Address targetAddress = GenericAddress.parse(address);
	            // Setting up target
	            CommunityTarget target = new CommunityTarget();
	            target.setCommunity(new OctetString(community));
	            target.setAddress(targetAddress);
	            target.setTimeout(SOCKET_TIMEOUT);
	            target.setVersion(SnmpConstants.version1);
	            target.setRetries(retries);
	            // Creating PDU
	            PDU pdu = new PDU();
	            // Only the first binding of the reply is read below, so each request carries
	            // exactly one OID.
	            pdu.add(new VariableBinding(new OID(oid)));

	            // Sending the PDU
	            ResponseEvent response;
	            
	            if(requestType.equalsIgnoreCase("GET")) {
	            	pdu.setType(PDU.GET);
		            response = snmp.get(pdu, target);
	            } else {
	            	pdu.setType(PDU.GETNEXT);
	            	response = snmp.getNext(pdu, target);
	            }
	            
	            
	            // SNMP4J reports a timeout as a null response PDU, which leaves the returned
	            // object unset.
	            if (response != null) {
	            	
	            	System.out.println("RESPONSE   : "+ response.getResponse());
	            	
	                PDU responsePDU = response.getResponse();

	                if (responsePDU != null) {

	                    // The OID is taken from the reply, not from the input, because a GETNEXT
	                    // answers with the following OID. The error status is stored, but the
	                    // value is set whatever that status is.
	                    String res = responsePDU.get(0).getVariable().toString();
	                    int error = response.getResponse().getErrorStatus();
	                    
	                    String strResponsebyOid = responsePDU.getVariableBindings().firstElement().toString();
		                	
		            	// Keep only the OID part of "oid = value"
		            	if(strResponsebyOid.contains("=")) {
	                	   // Example: "1.3.6.1.2.1.1.1.0 = abc" becomes "1.3.6.1.2.1.1.1.0 " with
	                	   // a trailing space, which is why callers trim the OID.
	                	   int len = strResponsebyOid.indexOf("=");
	                	   strResponsebyOid = strResponsebyOid.substring(0, len); 
	                	} 
	                    
	                    msSnmpResponse.setOid(strResponsebyOid);
		                msSnmpResponse.setError(error);
		                msSnmpResponse.setoidStrResponse(res);

	                }
	            }

	        } catch (IOException e) {
	            // The exception is only printed; the partly filled or empty response is still
	            // returned below.
	            e.printStackTrace();
	        } catch (Exception e) {
	            e.printStackTrace();
	        } finally {
	            // Closed on every path, so a failure after listen leaves no socket or listener thread.
	            if (snmp != null) {
	                try {
	                    snmp.close();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	            }
	        }
			return msSnmpResponse;

	    }
	    
	
	}
