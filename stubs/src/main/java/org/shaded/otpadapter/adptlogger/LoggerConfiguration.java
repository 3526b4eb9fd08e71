/* Stand-in for the host's SDK: the product logging configuration. */
package org.shaded.otpadapter.adptlogger;

public class LoggerConfiguration {

    private static volatile LoggerConfiguration instance;

    private final String productCode;

    private LoggerConfiguration(String productCode) {
        this.productCode = productCode;
    }

    /** The configuration built last, or a default one when none was built. */
    public static LoggerConfiguration getInstance() {
        LoggerConfiguration current = instance;
        return current == null ? new LoggerConfiguration("") : current;
    }

    public String getProductCode() {
        return productCode;
    }

    public static class LoggerConfigurationBuilder {

        private final String productCode;

        public LoggerConfigurationBuilder(String productCode) {
            this.productCode = productCode;
        }

        public LoggerConfiguration build() {
            instance = new LoggerConfiguration(productCode);
            return instance;
        }
    }
}
