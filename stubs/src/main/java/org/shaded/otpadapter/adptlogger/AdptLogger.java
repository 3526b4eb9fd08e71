/* Stand-in for the host's SDK: a logger that prefixes messages with the product code. */
package org.shaded.otpadapter.adptlogger;

import org.shaded.otpadapter.apache.commons.logging.Log;
import org.shaded.otpadapter.apache.commons.logging.LogFactory;

public class AdptLogger {

    private final Log log;
    private final String prefix;

    public AdptLogger(String name, LoggerConfiguration configuration) {
        this.log = LogFactory.getLog(name);
        String productCode = configuration.getProductCode();
        this.prefix = productCode.isEmpty() ? "" : "[" + productCode + "] ";
    }

    public void debug(String message) {
        log.debug(prefix + message);
    }

    public Log getLogger() {
        return log;
    }
}
