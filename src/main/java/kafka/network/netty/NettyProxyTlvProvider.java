/*
 * Collects proxy protocol TLVs that arrive as strings, parses each one through the supplied
 * parser, and answers lookups by TLV type from a map.
 */
package kafka.network.netty;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.kafka.common.network.ProxyTlv;
import org.apache.kafka.common.network.ProxyTlvParser;
import org.apache.kafka.common.network.ProxyTlvProvider;
import org.apache.kafka.common.network.ProxyTlvType;
import org.slf4j.Logger;

public class NettyProxyTlvProvider implements ProxyTlvProvider {
    private final Map<ProxyTlvType, ProxyTlv> tlvs = new HashMap<>();
    private final Logger log;
    private final ProxyTlvParser parser;

    public NettyProxyTlvProvider(Logger log, ProxyTlvParser parser) {
        this.log = log;
        this.parser = parser;
    }

    /**
     * Null or empty values are logged and dropped. Otherwise the text is encoded as UTF-8, parsed,
     * and stored under the type the parser reports, so a later TLV of the same type replaces the
     * earlier one. Parse failures are logged as warnings and swallowed.
     */
    public void addTlv(int tlvType, String value) {
        if (value == null || value.isEmpty()) {
            log.debug("Received empty TLV bytes for type {}", tlvType);
            return;
        }
        try {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            Optional<ProxyTlv> optionalTlv = parser.parse(log, tlvType, bytes);

            optionalTlv.ifPresent(proxyTlv -> {
                tlvs.put(proxyTlv.type(), proxyTlv);
                log.debug("Parsed TLV type {} with bytes '{}'", tlvType, value);
            });
        } catch (Exception e) {
            log.warn("Failed to parse TLV type {} with bytes '{}'", tlvType, value, e);
        }
    }

    @Override
    public ProxyTlv tlv(ProxyTlvType type) {
        // Returns null when no TLV of that type was stored.
        return tlvs.get(type);
    }
}
