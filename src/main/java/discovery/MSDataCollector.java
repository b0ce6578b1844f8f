/*
 * Collects SNMP values for one tag of a device template and returns them keyed by the template's
 * field names. getFromTag checks network state through CSWiFiUtils and, when WiFi is reported
 * available, runs getData. getData resolves a template from the OEM and model identifiers through
 * MSJson, fetches that tag's name-to-OID dictionary and passes it to getResponseOidFromDict. That
 * method sends plain OIDs as one batch through MSSnmpConnector and expands OIDs containing "*" by
 * walking forward from a base OID. It then maps each reply back onto a key. initWithIPAddress must
 * be called first, because it creates the json and connector fields used by every query.
 */
package discovery;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class MSDataCollector {

	private String IPAddress;
	private MSJson json;
	private CSWiFiUtils csWiFiUtils;
	private MSSnmpConnector connector;
	
	/**
	 * Community string placed in every input model this class builds.
	 */
	private String communityName;
	/**
	 * Batch size for the star-OID walk; a batch that returns fewer replies than this ends the
	 * walk.
	 */
	Integer MAX_PACKET_COUNT = 5;
	
	public MSDataCollector DataCollection = null;
	
	
	public MSDataCollector() {
		
	}
	
	
	/**
	 * Must be called before getFromTag. Calling it again replaces the connector, so later queries
	 * go to the new address and community.
	 */
	public void initWithIPAddress(Context context, String IPAddress, String communityName) {
		
		json = new MSJson(context);
		
		this.IPAddress = IPAddress;
		this.communityName = communityName;
		connector = new MSSnmpConnector(IPAddress, communityName);
		
	}
	
	
	/**
	 * Zero-retry variant, used for tags other than "discovery" and "discoveryExt".
	 */
	private LinkedHashMap <String, String>getResponseOidFromDict(LinkedHashMap<String, String>dictionary) {
		
		return getResponseOidFromDict(dictionary, 0);
	}
	
	/**
	 * The result is a LinkedHashMap filled in reply order: all star-OID results come first, then
	 * the plain OIDs. It does not follow the order of the dictionary.
	 */
	private LinkedHashMap <String, String>getResponseOidFromDict(LinkedHashMap<String, String>dictionary, int retries) {
		
		List <MSInputModel>inputArray = new ArrayList<MSInputModel>();
		LinkedHashMap <String, String> oidResponseDictionary = new LinkedHashMap<String, String>();
		
		
		List<MSSnmpResponse> oidResponseArray = new ArrayList<MSSnmpResponse>();
		List<MSSnmpResponse> baseOidResponseArray = new ArrayList<MSSnmpResponse>();
		List <MSSnmpResponse> standardResponseArray = new ArrayList<MSSnmpResponse>();
		
		List<MSSnmpResponse> oidResponseTempArray = new ArrayList<MSSnmpResponse>();
		
		
        Set<String> keys = dictionary.keySet();

		
        for (String key : keys) {
            String oid = dictionary.get(key);
            if(oid.contains("*")){
            	
            	// Every "*" is removed, so "1.3.6.1.2.1.2.2.1.2.*" becomes "1.3.6.1.2.1.2.2.1.2."
            	// and keeps its trailing dot.
            	String oidWithoutStar = oid.replace("*","");
            	oidResponseTempArray = getOidValuesFromBaseOid(oidWithoutStar);
            	baseOidResponseArray.addAll(oidResponseTempArray);
            	
            } else {
            	
            	// Plain OIDs are collected here and sent together in one batch with the given
            	// retry count.
            	MSInputModel temp = new MSInputModel(oid, "get", communityName, 1, retries);
                inputArray.add(temp);
                
            }
        }
		
        // Getting data from non star oids
        if(inputArray.size() != 0){
        	// The connector is called only when at least one plain OID exists; otherwise the
        	// standard list stays empty.
        	standardResponseArray = connector.getOidSNMPResponseStandardTemplate(inputArray);
		}
        

        
        oidResponseArray.addAll(baseOidResponseArray);
        oidResponseArray.addAll(standardResponseArray);
        
        if(oidResponseArray.size() != 0){
        	// Each reply is compared against every key in dictionary order. A star key whose base
        	// occurs in the reply OID claims the reply and ends the scan, so the first such key
        	// wins. Plain keys do not end the scan, so several keys with the same OID all receive
        	// the value.
        	for(MSSnmpResponse tempResponse : oidResponseArray) {
        		if(tempResponse != null){
                	String tempResponseOid = tempResponse.getOid();
                	Set<String> tempOidResponseDictionary = dictionary.keySet();
                	for (String key : tempOidResponseDictionary) {
                		String oid = dictionary.get(key);
                		if(dictionary.get(key).contains("*")){
                            String oidWithoutStar = dictionary.get(key).replace("*","");
                            // Uses contains, not startsWith, so the base matches anywhere in the
                            // reply OID.
                            if(tempResponse.oid.contains(oidWithoutStar) == true) {
                                if(tempResponse.oidStrResponse!= null) {
                                    // Key gets the OID suffix after the base OID appended
                                    int strlength = oidWithoutStar.length();
                                    // Example: base "1.3.6.1.2.1.2.2.1.2." and reply OID
                                    // "1.3.6.1.2.1.2.2.1.2.3 " trim to suffix "3", so key
                                    // "ifDescr" is stored as "ifDescr3".
                                    String partialString = tempResponse.oid.trim().substring(strlength);
                                    String modifiedKeyString = key+partialString;
                                    oidResponseDictionary.put(modifiedKeyString, tempResponse.oidStrResponse);
                                }
                            	break;
                            }
                            
                    	} else {                            
                            // A GET reply carries the requested OID, so trimmed case-insensitive
                            // equality pairs it with its key.
                            if(oid.trim().equalsIgnoreCase(tempResponseOid.trim())){                                
                                    oidResponseDictionary.put(key, tempResponse.oidStrResponse);
                            }
                    	}


        			}
                }
        	}
        }
        
        return oidResponseDictionary;
    }
	
	
	/**
	 * First fetches initial replies for the base through connector.getOid. From each reply that
	 * lies under the base, it requests consecutive OIDs in batches of MAX_PACKET_COUNT. The walk
	 * assumes the last components are consecutive numbers.
	 */
	private List <MSSnmpResponse> getOidValuesFromBaseOid(String baseOid) {
		
		List <MSInputModel> inputArray = new ArrayList<MSInputModel>();
		
		List <MSSnmpResponse>  snmpResponseArray = new  ArrayList<MSSnmpResponse>();
		int requestType = 2;
		int packetCount   = 2;
		
		// Get the first packets for the star OIDs
		snmpResponseArray	= connector.getOid(baseOid, requestType, packetCount);
		
		
        List<MSSnmpResponse> oidResponseArray = new ArrayList<MSSnmpResponse>();
        List<MSSnmpResponse> tempArray = new ArrayList<MSSnmpResponse>();
        
        // Get the first packets.
        if(snmpResponseArray.size() != 0)  {
        	
            for (MSSnmpResponse snmpResponse : snmpResponseArray) {
            	
            	if(snmpResponse != null){
            		// Every non-null reply is kept, even one that fails the check below and so is
            		// not walked from.
            		oidResponseArray.add(snmpResponse);
	            	if((snmpResponse.oid != null) && (snmpResponse.oidStrResponse != null) && (snmpResponse.oid.contains(baseOid))) {
	            		
	            		// lastIndexOf('.') lands before any trailing space, so the prefix is
	            		// correct even though this OID is untrimmed.
	            		String firstComponent  =  snmpResponse.oid.substring(0, snmpResponse.oid.lastIndexOf('.'));
	            		String oid = snmpResponse.oid;
	                     if(oid != null){
	                            oid = oid.trim();
	                    }
	                    // Trimming first matters: "…2.3 " would not parse. A non-numeric last
	                    // component throws NumberFormatException out of this method.
	                    int	 lastComponent = Integer.parseInt(oid.substring(oid.lastIndexOf('.')+1));
	
		                // Fetch the following OIDs in batches until a batch comes back incomplete
		                do {
		                	
		                    inputArray = new ArrayList<MSInputModel>();
		                    
		                    // Example: from last component 3, the first batch asks for .4 through
		                    // .8 and the next for .9 through .13.
		                    for(int i = 0; i < MAX_PACKET_COUNT; i++) {
			                	lastComponent += 1;
			                    String nextOid   = firstComponent + "." + lastComponent;
			                    MSInputModel inputModel = new MSInputModel(nextOid, "get", communityName, 2);
			                    inputArray.add(inputModel);
		                    }
		                    
		                    
		                    
		                    // Get the packet responses for next prefetched OIDs
		                    tempArray = connector.getOidSNMPResponse(inputArray);
		                    
		                    
		                    if(tempArray != null)
		                    	oidResponseArray.addAll(tempArray);
		                    
	
		                } while(tempArray.size() == MAX_PACKET_COUNT);
	
	            		
	            		
	            	}
	            	
            	}
            	 
            }
        }

        
        return oidResponseArray;
	}
	
	
	/**
	 * The result depends only on the "wifi" check: both branches call LockDiscoveryThread when
	 * WiFi is reported available and return an empty map otherwise. The "Mobile" result does not
	 * change the outcome.
	 */
	public LinkedHashMap<String, String> getFromTag(Context context, String tagName, String deviceOEMId, String deviceModelId) {
		
		LinkedHashMap <String, String> oidResponseDictionary = new LinkedHashMap<String, String>();
		
		// A new CSWiFiUtils is created on every call and stored in the field.
		csWiFiUtils = new CSWiFiUtils();
		
	
		if((csWiFiUtils.isNetworkAvailable(context, "Mobile") != false) ) {
				if(csWiFiUtils.isNetworkAvailable(context, "wifi") != false) {
				
				oidResponseDictionary = LockDiscoveryThread(tagName, deviceOEMId, deviceModelId);
				
			} else {
				
			}
		
		} else {
			if(csWiFiUtils.isNetworkAvailable(context, "wifi") != false) {
				oidResponseDictionary = LockDiscoveryThread(tagName, deviceOEMId, deviceModelId);
			} else {
				
			}
			
		}
		
	return oidResponseDictionary;
	
	}
	
	/**
	 * Runs getData on the caller's thread and returns its result unchanged.
	 */
	LinkedHashMap <String, String> LockDiscoveryThread(String tagName, String deviceOEMId, String deviceModelId ) {

		return getData(tagName, deviceOEMId, deviceModelId);
	}
	
	/**
	 * A null tagName throws on the first equals call.
	 */
	private LinkedHashMap <String, String> getData(String tagName, String deviceOEMId, String deviceModelId){
		
		LinkedHashMap<String,String> dictionary = new LinkedHashMap<String,String>();
		LinkedHashMap<String,String> oidResponseDictionary =  new LinkedHashMap<String,String>();
		if(!tagName.equals("discovery")){
			// When either identifier is missing for a tag other than "discovery", the
			// "discoveryExt" tag is queried first with one retry to learn both identifiers.
			if((deviceOEMId == null) || (deviceModelId == null)) {
				// Get the deviceOEM and deviceModel from Discovery tag
				String templateName = json.getTemplateForDeviceOEMId(deviceOEMId,deviceModelId);

				dictionary = json.getJsonForTagName("discoveryExt", templateName);

				oidResponseDictionary =  getResponseOidFromDict(dictionary, 1);


				// Both identifiers are replaced by the discovered values, which are null if no
				// reply was mapped to those keys.
				deviceOEMId = oidResponseDictionary.get("DeviceOEMIdentifier");
				deviceModelId = oidResponseDictionary.get("DeviceModelIdentifier");
			}
		}


		String templateName = json.getTemplateForDeviceOEMId(deviceOEMId ,deviceModelId);


		// Get the json data for a specific tag.

		dictionary = json.getJsonForTagName(tagName, templateName);

		// Get response for oids

		if(tagName.equals("discoveryExt")|| tagName.equals("discovery")){
			// Discovery tags are queried with one retry; all other tags use zero retries.
			oidResponseDictionary = getResponseOidFromDict(dictionary, 1);
		}
		else {
			oidResponseDictionary = getResponseOidFromDict(dictionary);
		}

		// For "discoveryExt", a second template is resolved from the identifiers just read, and
		// its results are merged in.
		if(tagName.equals("discoveryExt")){
			
			String tempDeviceOEMId = oidResponseDictionary.get("DeviceOEMIdentifier");
			String tempDeviceModelId = oidResponseDictionary.get("DeviceModelIdentifier");
			
			String tempTemplateName = json.getTemplateForDeviceOEMId(tempDeviceOEMId, tempDeviceModelId);
			// When no template matches the discovered identifiers, the first results are returned
			// without a merge.
			if(tempTemplateName != null) {
				LinkedHashMap<String,String> tempDictionary = json.getJsonForTagName(tagName, tempTemplateName);
				
				LinkedHashMap<String,String> tempOidResponseDictionary =  getResponseOidFromDict(tempDictionary, 1);
				
				Set<String> keys = tempOidResponseDictionary.keySet();
				
				// put overwrites values for keys already present, keeping their position, and
				// appends new keys at the end.
				for (String key : keys) {
					String value = tempOidResponseDictionary.get(key);
					oidResponseDictionary.put(key, value);
				}
				
			}
			

		}
		return oidResponseDictionary;

	}
	
	
	
}
