package discovery;

import java.util.ArrayList;
import java.util.List;

import org.snmp4j.mp.SnmpConstants;

/**
 * Sends SNMP requests to one device through CSUDPSocket.
 */
public class MSSnmpConnector {

	/** Request type for a single get; any other value walks with GETNEXT. */
	private static final int REQUEST_GET = 1;

	private String ipAddress;
	private String community;

	public MSSnmpConnector(String ipAddress, String community) {
		this.ipAddress = ipAddress;
		this.community = community;
	}

	/** Stops at the first request that gets no value. */
	public List<MSSnmpResponse> getOidSNMPResponse(List<MSInputModel> inputArray) {
		return new CSUDPSocket(ipAddress, SnmpConstants.DEFAULT_COMMAND_RESPONDER_PORT).writeDataSync(inputArray);
	}

	/** Skips requests that get no value and goes on with the rest. */
	public List<MSSnmpResponse> getOidSNMPResponseStandardTemplate(List<MSInputModel> inputArray) {
		return new CSUDPSocket(ipAddress, SnmpConstants.DEFAULT_COMMAND_RESPONDER_PORT).writeDataSyncStandardTemplate(inputArray);
	}

	/**
	 * Asks for up to packetCount OIDs, each request starting from the OID the previous answer named,
	 * so a GETNEXT request type walks the first entries from baseOid; it stops at the first request
	 * that gets no value.
	 */
	public List<MSSnmpResponse> getOid(String baseOid, int requestType, int packetCount) {
		List<MSSnmpResponse> responses = new ArrayList<MSSnmpResponse>();
		String oid = baseOid;
		String type = requestType == REQUEST_GET ? "get" : "getnext";
		for (int i = 0; i < packetCount; i++) {
			MSSnmpResponse response = CSUDPSocket.startSNMPDiscovery(ipAddress, oid, type, community, 1);
			String value = response.getoidStrResponse();
			if (response.getOid() == null || value == null || value.equals("Null") || value.equals("")) {
				break;
			}
			responses.add(response);
			oid = response.getOid().trim();
		}
		return responses;
	}
}
