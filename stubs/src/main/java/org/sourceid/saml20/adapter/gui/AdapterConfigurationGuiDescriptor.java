/* Stand-in for the host's SDK: a plug-in's configuration screen, and (host side) saving values entered on it. */
package org.sourceid.saml20.adapter.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.conf.Field;
import org.sourceid.saml20.adapter.conf.Row;
import org.sourceid.saml20.adapter.conf.Table;
import org.sourceid.saml20.adapter.gui.validation.ConfigurationValidator;
import org.sourceid.saml20.adapter.gui.validation.FieldValidator;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;

public class AdapterConfigurationGuiDescriptor {

    private String description;
    private final List<TableDescriptor> tables = new ArrayList<>();
    private final List<FieldDescriptor> fields = new ArrayList<>();
    private final List<FieldDescriptor> advancedFields = new ArrayList<>();
    private final List<ActionDescriptor> actions = new ArrayList<>();
    private final List<ConfigurationValidator> validators = new ArrayList<>();

    public void setDescription(String description) {
        this.description = description;
    }

    public void addTable(TableDescriptor table) {
        tables.add(table);
    }

    public void addField(FieldDescriptor field) {
        fields.add(field);
    }

    public void addAdvancedField(FieldDescriptor field) {
        advancedFields.add(field);
    }

    public void addAction(ActionDescriptor action) {
        actions.add(action);
    }

    public void addValidator(ConfigurationValidator validator) {
        validators.add(validator);
    }

    public String getDescription() {
        return description;
    }

    public List<TableDescriptor> getTables() {
        return tables;
    }

    public List<FieldDescriptor> getFields() {
        return fields;
    }

    public List<FieldDescriptor> getAdvancedFields() {
        return advancedFields;
    }

    public List<ActionDescriptor> getActions() {
        return actions;
    }

    /**
     * Host side: saves values as the admin screen does. A field left out takes its default value;
     * every field's validators run on its value, then the configuration validators. The first
     * refusal is thrown.
     */
    public Configuration save(Map<String, String> fieldValues, Map<String, List<Map<String, String>>> tableRows)
            throws ValidationException {
        List<Table> savedTables = new ArrayList<>();
        for (TableDescriptor table : tables) {
            List<Row> rows = new ArrayList<>();
            for (Map<String, String> rowValues : tableRows.getOrDefault(table.getName(), Collections.emptyList())) {
                rows.add(new Row(validate(table.getRowFields(), rowValues)));
            }
            savedTables.add(new Table(table.getName(), rows));
        }
        List<FieldDescriptor> allFields = new ArrayList<>(fields);
        allFields.addAll(advancedFields);
        Configuration configuration = new Configuration(validate(allFields, fieldValues), savedTables);
        for (ConfigurationValidator validator : validators) {
            validator.validate(configuration);
        }
        return configuration;
    }

    private static List<Field> validate(List<FieldDescriptor> descriptors, Map<String, String> values)
            throws ValidationException {
        List<Field> saved = new ArrayList<>();
        for (FieldDescriptor descriptor : descriptors) {
            String name = descriptor.getName();
            Field field = new Field(name, values.containsKey(name) ? values.get(name) : descriptor.getDefaultValue());
            for (FieldValidator validator : descriptor.getValidators()) {
                validator.validate(field);
            }
            saved.add(field);
        }
        return saved;
    }
}
