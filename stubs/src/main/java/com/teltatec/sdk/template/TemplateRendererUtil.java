/* Stand-in for the host's SDK: renders a Velocity template found on the classpath into the response. */
package com.teltatec.sdk.template;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class TemplateRendererUtil {

    private static final VelocityEngine ENGINE;

    static {
        Properties properties = new Properties();
        properties.setProperty("resource.loaders", "classpath");
        properties.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        ENGINE = new VelocityEngine(properties);
        ENGINE.init();
    }

    public static void render(HttpServletRequest req, HttpServletResponse resp, String templateName,
            Map<String, Object> params) throws TemplateRendererUtilException {
        try {
            Template template = ENGINE.getTemplate(templateName, "UTF-8");
            resp.setContentType("text/html; charset=UTF-8");
            template.merge(new VelocityContext(params), resp.getWriter());
            resp.getWriter().flush();
        } catch (IOException | RuntimeException e) {
            throw new TemplateRendererUtilException("Could not render " + templateName, e);
        }
    }
}
