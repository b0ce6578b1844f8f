package printer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Stand-in for a network printer: a small SNMP v1/v2c agent on this machine that answers GET and
 * GETNEXT for the community "public" from a data file of "OID = value" lines, where a value is
 * text, "hex:" and colon-separated bytes, or "oid:" and an OID.
 */
public class SnmpPrinter implements CommandResponder {

    private final TreeMap<OID, Variable> values = new TreeMap<OID, Variable>();
    private Snmp snmp;

    public SnmpPrinter(Path dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            int eq = line.indexOf(" = ");
            if (line.startsWith("#") || eq < 0) {
                continue;
            }
            String value = line.substring(eq + 3);
            Variable variable = value.startsWith("hex:") ? OctetString.fromHexString(value.substring(4))
                    : value.startsWith("oid:") ? new OID(value.substring(4)) : new OctetString(value);
            values.put(new OID(line.substring(0, eq).trim()), variable);
        }
    }

    /** Listens on the given UDP address, such as "127.0.0.1/161". */
    public void start(String address) throws IOException {
        snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(address)));
        snmp.addCommandResponder(this);
        snmp.listen();
    }

    public void stop() throws IOException {
        snmp.close();
    }

    @Override
    public void processPdu(CommandResponderEvent event) {
        PDU request = event.getPDU();
        // Any other request type, including v2c GETBULK and SET, gets no reply at all, where a
        // standard agent answers GETBULK and rejects SET with an error status.
        if (request == null || !"public".equals(new String(event.getSecurityName(), StandardCharsets.UTF_8))
                || (request.getType() != PDU.GET && request.getType() != PDU.GETNEXT)) {
            return;
        }
        PDU response = (PDU) request.clone();
        response.setType(PDU.RESPONSE);
        for (int i = 0; i < response.size(); i++) {
            VariableBinding binding = response.get(i);
            Map.Entry<OID, Variable> found = request.getType() == PDU.GET
                    ? (values.containsKey(binding.getOid()) ? values.ceilingEntry(binding.getOid()) : null)
                    : values.higherEntry(binding.getOid());
            // A miss fails the whole PDU with the v1 noSuchName status even for v2c, where the v2c
            // protocol has the agent put noSuchObject, noSuchInstance or endOfMibView in the
            // binding instead.
            if (found == null) {
                response.setErrorStatus(PDU.noSuchName);
                response.setErrorIndex(i + 1);
                break;
            }
            binding.setOid(found.getKey());
            binding.setVariable(found.getValue());
        }
        try {
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
                    event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(), response,
                    event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
            event.setProcessed(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Serves the data file named first (stubs/printer/printer.txt by default) on 127.0.0.1, port 161. */
    public static void main(String[] args) throws Exception {
        SnmpPrinter printer = new SnmpPrinter(Paths.get(args.length > 0 ? args[0] : "stubs/printer/printer.txt"));
        printer.start(args.length > 1 ? args[1] : "127.0.0.1/161");
        System.out.println("Printer answering SNMP on " + (args.length > 1 ? args[1] : "127.0.0.1/161"));
        Thread.currentThread().join();
    }
}
