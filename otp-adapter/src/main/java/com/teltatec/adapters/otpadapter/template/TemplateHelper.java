/*
 * Builds a template file name by appending ".otp.adapter.template.html" to a key, so "login"
 * becomes "login.otp.adapter.template.html".
 */
package com.teltatec.adapters.otpadapter.template;

public class TemplateHelper {

    private static String TEMPLATE_FILE_SUFFIX = ".otp.adapter.template.html";

    public static String getTemplateFile(String key) {

        String templateFile = key + TEMPLATE_FILE_SUFFIX;

        if (templateFile == null) {
            templateFile = key;
        }

        return templateFile;
    }

}
