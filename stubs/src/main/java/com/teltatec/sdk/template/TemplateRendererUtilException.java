/* Stand-in for the host's SDK: a page that could not be rendered. */
package com.teltatec.sdk.template;

import java.io.IOException;

public class TemplateRendererUtilException extends IOException {

    public TemplateRendererUtilException(String message, Throwable cause) {
        super(message, cause);
    }
}
