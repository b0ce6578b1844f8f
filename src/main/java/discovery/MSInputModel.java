package discovery;

/**
 * One SNMP request to send: the OID, "get" or another type (sent as GETNEXT), the community and the
 * number of retries.
 */
public class MSInputModel {

	private String oid;
	private String requestType;
	private String community;
	private int packetCount;
	private int retries;

	public MSInputModel(String oid, String requestType, String community, int packetCount, int retries) {
		this.oid = oid;
		this.requestType = requestType;
		this.community = community;
		this.packetCount = packetCount;
		this.retries = retries;
	}

	public MSInputModel(String oid, String requestType, String community, int packetCount) {
		this(oid, requestType, community, packetCount, 0);
	}

	public String getOid() {
		return oid;
	}

	public String getRequestType() {
		return requestType;
	}

	public String getCommunity() {
		return community;
	}

	public int getRetries() {
		return retries;
	}
}
