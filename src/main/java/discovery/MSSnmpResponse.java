package discovery;

/**
 * One SNMP answer: the OID as the response names it, its value as text and the PDU's error status.
 */
public class MSSnmpResponse {

	String oid;
	String oidStrResponse;
	int error;

	public String getOid() {
		return oid;
	}

	public void setOid(String oid) {
		this.oid = oid;
	}

	public String getoidStrResponse() {
		return oidStrResponse;
	}

	public void setoidStrResponse(String oidStrResponse) {
		this.oidStrResponse = oidStrResponse;
	}

	public void setError(int error) {
		this.error = error;
	}
}
