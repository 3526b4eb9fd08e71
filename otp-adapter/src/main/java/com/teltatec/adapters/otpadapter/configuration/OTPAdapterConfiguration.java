package com.teltatec.adapters.otpadapter.configuration;

import com.teltatec.adapters.otpadapter.util.CryptoUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.shaded.otpadapter.apache.commons.lang3.StringUtils;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.conf.Field;
import org.sourceid.saml20.adapter.gui.AbstractSelectionFieldDescriptor;
import org.sourceid.saml20.adapter.gui.ActionDescriptor;
import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;
import org.sourceid.saml20.adapter.gui.CheckBoxFieldDescriptor;
import org.sourceid.saml20.adapter.gui.CustomSourceFieldDescriptor;
import org.sourceid.saml20.adapter.gui.FieldDescriptor;
import org.sourceid.saml20.adapter.gui.NotificationSenderFieldDescriptor;
import org.sourceid.saml20.adapter.gui.RadioGroupFieldDescriptor;
import org.sourceid.saml20.adapter.gui.TableDescriptor;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;
import org.sourceid.saml20.adapter.gui.validation.FieldValidator;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;
import org.sourceid.saml20.adapter.gui.validation.impl.IntegerValidator;
import org.sourceid.saml20.adapter.gui.validation.impl.RequiredFieldValidator;
import org.sourceid.saml20.domain.ConfigurablePluginInstance;
import org.sourceid.saml20.domain.DataSource;
import org.sourceid.saml20.domain.mgmt.DataSourceManager;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;
import org.sourceid.saml20.domain.mgmt.NotificationPublisherPluginManager;

/**
 * Builds the adapter's admin GUI descriptor and its fields. Most field instances are created once
 * per class load and shared by every descriptor built afterwards. Fields are looked up in a
 * Configuration by their display names, so renaming a field's first constructor argument changes
 * the stored key and breaks the matching getter.
 */
public class OTPAdapterConfiguration {
	/**
	 * Declared before the static block so it is already initialized when the block runs; static
	 * initializers execute in textual order.
	 */
	private static final Predicate<Method> isSetHiddenMethod = method -> "setHidden".equals(method.getName());
	private static final boolean isSetHiddenMethodPresent;

	private static final NotificationPublisherTable NOTIFICATION_PUBLISHER_TABLE;
	private static final UserInfoDataStore USER_INFO_DATA_STORE;
	private static final SearchStringField SEARCH_STRING_FIELD;
	private static final RadioGroupFieldDescriptor DEVICE_SELECTION_PROMPT_FIELD;
	private static final BaseDNField BASE_DN_FIELD;

	private static final TestUserIDField TEST_USERID_FIELD;
	private static final OtpLengthField OTP_LENGTH_FIELD;
	private static final UnpairedUsersFailureModeField UNPAIRED_USERS_FAILURE_MODE_FIELD;
	private static final AuthenticationErrorFailureModeField AUTHENTICATION_ERROR_FAILURE_MODE_FIELD;
	private static final MaxOtpAttemptsField MAX_OTP_ATTEMPTS_FIELD;
	private static final MaxOtpResendsField MAX_OTP_RESENDS_FIELD;
	private static final ShowSuccessScreensField SHOW_SUCCESS_SCREENS_FIELD;
	private static final ShowErrorScreensField SHOW_ERROR_SCREENS_FIELD;
	private static final UserPreferredMethodAttributeField USER_PREFERRED_METHOD_ATTRIBUTE_FIELD;
	private static final RadioGroupFieldDescriptor SEARCH_SCOPE_FIELD;
	static {
		// getMethods() covers public methods, including inherited ones. The result is cached once
		// so each OtpGeneratorSecretField knows whether hiding is possible without scanning again.
		Method[] methods = FieldDescriptor.class.getMethods();
		isSetHiddenMethodPresent = Arrays.stream(methods).anyMatch(isSetHiddenMethod);
		NOTIFICATION_PUBLISHER_TABLE = new NotificationPublisherTable();

		USER_INFO_DATA_STORE = new UserInfoDataStore();
		SEARCH_STRING_FIELD = new SearchStringField();
		DEVICE_SELECTION_PROMPT_FIELD = DeviceSelectionField.getDeviceSelectionField();
		BASE_DN_FIELD = new BaseDNField();

		TEST_USERID_FIELD = new TestUserIDField();
		OTP_LENGTH_FIELD = new OtpLengthField();
		UNPAIRED_USERS_FAILURE_MODE_FIELD = new UnpairedUsersFailureModeField();
		AUTHENTICATION_ERROR_FAILURE_MODE_FIELD = new AuthenticationErrorFailureModeField();
		MAX_OTP_ATTEMPTS_FIELD = new MaxOtpAttemptsField();
		MAX_OTP_RESENDS_FIELD = new MaxOtpResendsField();
		SHOW_SUCCESS_SCREENS_FIELD = new ShowSuccessScreensField();
		SHOW_ERROR_SCREENS_FIELD = new ShowErrorScreensField();
		USER_PREFERRED_METHOD_ATTRIBUTE_FIELD = new UserPreferredMethodAttributeField();
		SEARCH_SCOPE_FIELD = LDAPSearchScopeField.getLDAPSearchScopeField();
	}

	/**
	 * create and return the {@link AdapterConfigurationGuiDescriptor}
	 *
	 * @return the {@link AdapterConfigurationGuiDescriptor}
	 */
	public static AdapterConfigurationGuiDescriptor makeAdapterConfigurationGuiDescriptor() {
		AdapterConfigurationGuiDescriptor adapterConfigurationGuiDescriptor = new AdapterConfigurationGuiDescriptor();
		adapterConfigurationGuiDescriptor.setDescription("The One-Time Passcode IdP Adapter works with a variety of notification publishers "
				+ "to send one-time passcodes for multi-factor authentication.");

		adapterConfigurationGuiDescriptor.addTable(NOTIFICATION_PUBLISHER_TABLE);
		adapterConfigurationGuiDescriptor.addField(DEVICE_SELECTION_PROMPT_FIELD);
		adapterConfigurationGuiDescriptor.addField(USER_PREFERRED_METHOD_ATTRIBUTE_FIELD);
		adapterConfigurationGuiDescriptor.addField(USER_INFO_DATA_STORE);
		adapterConfigurationGuiDescriptor.addField(SEARCH_STRING_FIELD);
		adapterConfigurationGuiDescriptor.addField(BASE_DN_FIELD);
		adapterConfigurationGuiDescriptor.addField(TEST_USERID_FIELD);
		adapterConfigurationGuiDescriptor.addField(UNPAIRED_USERS_FAILURE_MODE_FIELD);
		adapterConfigurationGuiDescriptor.addField(AUTHENTICATION_ERROR_FAILURE_MODE_FIELD);
		adapterConfigurationGuiDescriptor.addAction(new ActionDescriptor("Test Connection", "Validate your data store search string by searching for the \"Test User ID\" defined on the \"IdP Adapter\" tab.", new TestSearchStringAction()));

		adapterConfigurationGuiDescriptor.addAdvancedField(OTP_LENGTH_FIELD);
		adapterConfigurationGuiDescriptor.addAdvancedField(MAX_OTP_ATTEMPTS_FIELD);
		adapterConfigurationGuiDescriptor.addAdvancedField(MAX_OTP_RESENDS_FIELD);
		adapterConfigurationGuiDescriptor.addAdvancedField(SHOW_SUCCESS_SCREENS_FIELD);
		adapterConfigurationGuiDescriptor.addAdvancedField(SHOW_ERROR_SCREENS_FIELD);
		adapterConfigurationGuiDescriptor.addAdvancedField(SEARCH_SCOPE_FIELD);
		// A new instance is made per call rather than held in a static field, because its default
		// value is a generated secret.
		adapterConfigurationGuiDescriptor.addAdvancedField(new OtpGeneratorSecretField());

		// Runs after per-field validators and checks rules that span several fields.
		adapterConfigurationGuiDescriptor.addValidator(new OTPAdapterConfigurationValidator());

		return adapterConfigurationGuiDescriptor;
	}

	public static class SearchStringField extends TextFieldDescriptor {
		public SearchStringField() {
			super("Search String",
					"The string that the adapter uses to search the data store to find the user.\n\n"
							+ "For JDBC, enter a \"select\" statement. For example, \"select email, phone from <db.table> where username=${userid}\".\n\n"
							+ "For LDAP, enter an LDAP filter. For example, \"sAMAccountName=${userid}\".\n\n"
							+ "For a PingOne for Customers data store, enter the attribute. For example, \"username=${userid}\" or \"id=${userid}\".\n\n"
							+ "For REST API data stores, enter the resource path that is appended to the base URL of the REST API data store.\n"
							+ "For example, \"/users?uid=${userid}\".\n\n"
							+ "The ${userid} variable contains the user ID. Your adapter instance receives this from earlier in your PingFederate "
							+ "authentication flow.");
		}
	}

	public static class BaseDNField extends TextFieldDescriptor {
		public BaseDNField() { super("Base DN", "The base DN that the adapter uses when connecting to an LDAP data store."); }
	}

	public static class TestUserIDField extends TextFieldDescriptor {
		public TestUserIDField() {
			super("Test User ID", "The user ID used to test the configuration on the 'Actions' tab.");
		}
	}

	public static class UserPreferredMethodAttributeField extends TextFieldDescriptor {
		public UserPreferredMethodAttributeField() {
			super("Preferred Delivery Method Attribute", "The source attribute that contains the user's preferred one-time passcode delivery "
					+ "method. If the value matches one of the 'Language Properties and Templates Keys' in the 'Notification Delivery Methods' "
					+ "table, the adapter selects that method first. If the user has a valid preferred delivery method attribute, it overrides "
					+ "the 'Automatic' and 'User Choice' options above.");
		}
	}

	public static class DeviceSelectionField {
		/**
		 * The option values double as the stored values, so code reading this field compares
		 * against "Automatic" or "User Choice" exactly.
		 */
		public static RadioGroupFieldDescriptor getDeviceSelectionField() {
			List<AbstractSelectionFieldDescriptor.OptionValue> deviceSelectionOptions = new ArrayList<>(2);
			deviceSelectionOptions.add(new AbstractSelectionFieldDescriptor.OptionValue("Automatic", "Automatic"));
			deviceSelectionOptions.add(new AbstractSelectionFieldDescriptor.OptionValue("User Choice", "User Choice"));

			RadioGroupFieldDescriptor deviceSelectionDesc = new RadioGroupFieldDescriptor("Device Selection",
					"'Automatic' \u2013 The adapter uses the first delivery method in the Notification Delivery Methods list "
							+ "for which the user is registered.\n\n'User Choice' \u2013 The adapter prompts the user to choose the delivery method.",
					deviceSelectionOptions);
			deviceSelectionDesc.setDefaultValue("User Choice");
			return deviceSelectionDesc;
		}
   }

	public static class LDAPSearchScopeField {
		public static RadioGroupFieldDescriptor getLDAPSearchScopeField() {
			List<AbstractSelectionFieldDescriptor.OptionValue> scopeOptions = new ArrayList<AbstractSelectionFieldDescriptor.OptionValue>(2);
			scopeOptions.add(new AbstractSelectionFieldDescriptor.OptionValue("Single level", "Single level"));
			scopeOptions.add(new AbstractSelectionFieldDescriptor.OptionValue("Include subtree", "Include subtree"));

			RadioGroupFieldDescriptor searchScopeOptions = new RadioGroupFieldDescriptor("LDAP Search Scope",
					"\"Single level\" searches the immediate children of the base object, but excludes the base object itself.\n\n"
							+ "\"Include subtree\" (default) searches all child objects as well as the base object.",
					scopeOptions);
			searchScopeOptions.setDefaultValue("Include subtree");
			return searchScopeOptions;
		}
	}

	/**
	 * Field allowing the administrator to select the data source for adapter user information.
	 */
	public static class UserInfoDataStore extends CustomSourceFieldDescriptor {

		public UserInfoDataStore() {
			super("Attribute Source",
					"The source of the preferred delivery method and contact attributes.\n"
							+ "Select a data store, or select \u2018Chained Attributes\u2019 if the adapter receives the attributes from earlier in the "
							+ "authentication flow.");
			setDefaultValue("Chained Attributes");
			addValidator(new RequiredFieldValidator());
		}
		
		/**
		 * The list is rebuilt on each call, so data stores added or removed since the last call
		 * show up. "Chained Attributes" is inserted first but then sorted along with everything
		 * else, so its final position depends on the name comparator, not on the insert. Data
		 * store options store the data source id and display its description.
		 */
		public List<OptionValue> getOptionValues() {
			optionValues = new ArrayList<>();
	    	
			final OptionValue chainedAttributeOption = new OptionValue("Chained Attributes", "Chained Attributes");
			optionValues.add(0, chainedAttributeOption);
			
		    DataSourceManager dataSourceManager = MgmtFactory.getDataSourceManager();
	        Collection<DataSource> custDataSources = dataSourceManager.getAllDataSources();
	        
	        for (DataSource ds : custDataSources) {
	            String description = ds.getDescription();
	            String id = ds.getId();
	            final OptionValue ov = new OptionValue(description, id);
                optionValues.add(ov);
	        }
	        
	        optionValues.sort(OptionValue.NAME_COMPARATOR);
	        
	        return optionValues;
	    }
	}

	public static class UnpairedUsersFailureModeField extends RadioGroupFieldDescriptor {
		/**
		 * Index 0 is the default, so reordering this array changes the default failure mode.
		 */
		private static String[] OPTION_VALUES = { "Block User", "Bypass Authentication" };

		public UnpairedUsersFailureModeField() {
			super("Failure Mode", "This setting determines whether the adapter should block the user's sign-on attempt or bypass "
					+ "the one-time passcode requirement when the adapter can't find the user or contact information in the data store "
					+ "or chained attributes.", OPTION_VALUES);
			setDefaultValue(OPTION_VALUES[0]);
		}

		public static String getUnpairedUsersFailureMode(Configuration configuration) {
			return configuration.getFieldValue("Failure Mode");
		}
	}

	public static class AuthenticationErrorFailureModeField extends RadioGroupFieldDescriptor {
		/**
		 * Index 0 ("Continue") is the default. Reordering the array changes it.
		 */
		private static String[] OPTION_VALUES = { "Continue", "Fail" };

		public AuthenticationErrorFailureModeField() {
			super("Notification Publisher Failure Mode", "Determines whether the user authentication continues or fails when the "
					+ "notification publisher fails for the selected delivery method", OPTION_VALUES);
			setDefaultValue(OPTION_VALUES[0]);
		}

		public static String getAuthenticationErrorFailureMode(Configuration configuration) {
			return configuration.getFieldValue("Notification Publisher Failure Mode");
		}
	}

	public static class NotificationPublisherTable extends TableDescriptor {
		public NotificationPublisherTable() {
			super("Notification Delivery Methods","This table allows you to assign contact information and a message template to a notification "
					+ "publisher. This allows you to define a variety of notification delivery methods. Arrange the methods in the sequence "
					+ "that you want the adapter to follow.");

			final CustomNotificationSenderFieldDescriptor notificationPublisherFieldDescriptor =
					new CustomNotificationSenderFieldDescriptor("Notification Publisher", "The notification publisher that sends the "
							+ "one-time passcode to the user." );
			notificationPublisherFieldDescriptor.addValidator(new RequiredFieldValidator());
			// Runs in addition to the required validator and also rejects whitespace-only values,
			// which StringUtils.isBlank treats as blank.
			notificationPublisherFieldDescriptor.addValidator(new FieldValidator() {
		         public void validate(Field field) throws ValidationException {
		             if (StringUtils.isBlank(field.getValue())) {
		                 throw new ValidationException("'Notification Publisher' is required.");
		             }
		         }
		     });
			addRowField(notificationPublisherFieldDescriptor);

			final TextFieldDescriptor dataStoreContactAttributeFieldDescriptor = new TextFieldDescriptor("Contact Attribute", "The attribute "
					+ "that the notification publisher uses to contact the user. For example, 'email', or 'phone'. This attribute can be from a "
					+ "data store or from an earlier source in the authentication flow.");
			dataStoreContactAttributeFieldDescriptor.addValidator(new RequiredFieldValidator());
			addRowField(dataStoreContactAttributeFieldDescriptor);

			final TextFieldDescriptor messageKeyFieldDescriptor = new TextFieldDescriptor("Language Properties and Templates Key", "This value "
					+ "is the prefix for messages in the included 'pingfederate-otp-adapter-messages.properties' language pack file. For "
					+ "example, 'sms' in 'sms.otp.adapter.device.selection.template.message'. It is also used as the prefix for the "
					+ "template file that defines the email message body when using the SMTP Notification Publisher. For example, "
					+ "'pingfederate.smtp' in 'pingfederate.smtp.otp.adapter.template.html'.");
			messageKeyFieldDescriptor.addValidator(new RequiredFieldValidator());
			addRowField(messageKeyFieldDescriptor);
		}

		/**
		 * The LinkedHashMap keeps the table's row order, which is the delivery order
		 * administrators arrange. If a key repeats, the later row's contact attribute wins. The
		 * validator rejects duplicate keys on save.
		 */
		public static Map<String,String> getMessageKeyToAttributeMap(Configuration configuration) {
			return configuration.getTable("Notification Delivery Methods").getRows().stream().collect(Collectors.toMap(
							row -> row.getFieldValue("Language Properties and Templates Key"),
							row -> row.getFieldValue("Contact Attribute"),
							(x,y) -> y,
							LinkedHashMap::new));
		}

		/**
		 * Keys are upper-cased message keys. For example, a row key "sms" maps "SMS" to "sms".
		 * Collectors.toMap without a merge function throws IllegalStateException when two keys
		 * differ only in case, such as "sms" and "SMS", because they collide after upper-casing.
		 * The duplicate check in the validator is case-sensitive and does not catch this. Row
		 * order is not kept.
		 */
		public static Map<String,String> deviceTypeToMessageKeyMap(Configuration configuration ) {
			return configuration.getTable("Notification Delivery Methods").getRows().stream().collect(Collectors.toMap(
						row -> row.getFieldValue("Language Properties and Templates Key").toUpperCase(),
						row -> row.getFieldValue("Language Properties and Templates Key")));
		}

	}

	/**
	 * OTP Length field.
	 */
	public static class OtpLengthField extends TextFieldDescriptor {
		/**
		 * The valid range is 6 to 8 digits inclusive, and the default is the lower bound, 6.
		 */
		private static final int LOWER_BOUND = 6;
		private static final int UPPER_BOUND = 8;

		public OtpLengthField() {
			super("OTP Length", "Length of the one-time passcode generated by the adapter.");
			setDefaultValue(String.valueOf(LOWER_BOUND));

			addValidator(new RequiredFieldValidator());
			addValidator(new IntegerValidator(LOWER_BOUND, UPPER_BOUND));
		}

		public static int getOtpLength(Configuration configuration) {
			// getIntFieldValue relies on the integer validator having accepted the stored value.
			return configuration.getIntFieldValue("OTP Length");
		}
	}

	public static class MaxOtpAttemptsField extends TextFieldDescriptor {
		/**
		 * The default of 3 must stay within the validator range of 1 to 7.
		 */
		private static final String DEFAULT_MAX_OTP_ATTEMPTS = "3";
		private static final int MIN_MAX_OTP_ATTEMPTS = 1;
		private static final int MAX_MAX_OTP_ATTEMPTS = 7;

		public MaxOtpAttemptsField() {
			super("Max OTP Attempts", "The maximum number of times the user is allowed to try entering the one-time passcode before authentication fails.");
			setDefaultValue(DEFAULT_MAX_OTP_ATTEMPTS);

			addValidator(new RequiredFieldValidator());
			addValidator(new IntegerValidator(MIN_MAX_OTP_ATTEMPTS, MAX_MAX_OTP_ATTEMPTS));
		}

		public static int getMaxOtpAttempts(Configuration configuration) {
			return configuration.getIntFieldValue("Max OTP Attempts");
		}
	}

	public static class MaxOtpResendsField extends TextFieldDescriptor {
		 /**
		  * The default of 15 must stay within the validator range of 1 to 50. The limit applies
		  * per delivery method.
		  */
		 private static final String DEFAULT_MAX_OTP_RESENDS = "15";
		 private static final int MIN_MAX_OTP_RESENDS = 1;
		 private static final int MAX_MAX_OTP_RESENDS = 50;

		 public MaxOtpResendsField() {
            super("Max OTP Resends", "The maximum number of times the user is allowed to request a one-time password to be re-sent to each delivery method.");
            setDefaultValue(DEFAULT_MAX_OTP_RESENDS);

            addValidator(new RequiredFieldValidator());
            addValidator(new IntegerValidator(MIN_MAX_OTP_RESENDS, MAX_MAX_OTP_RESENDS));
        }

		 public static int getMaxOtpResends(Configuration configuration) {
			 return configuration.getIntFieldValue("Max OTP Resends");
		 }
	}

	public static class ShowSuccessScreensField extends CheckBoxFieldDescriptor {
		public ShowSuccessScreensField() {
			super("Show Success Screens", "Choose whether or not to show success screens to the user.");

			addValidator(new RequiredFieldValidator());
			setDefaultValue(true);
		}

		public static boolean showSuccessScreens(Configuration configuration) {
			return configuration.getBooleanFieldValue("Show Success Screens");
		}
	}

	public static class ShowErrorScreensField extends CheckBoxFieldDescriptor {
		public ShowErrorScreensField() {
			super("Show Error Screens", "Choose whether or not to show error screens to the user.");

			addValidator(new RequiredFieldValidator());
			setDefaultValue(true);
		}

		public static boolean showErrorScreens(Configuration configuration) {
			return configuration.getBooleanFieldValue("Show Error Screens");
		}
	}

	public static class OtpGeneratorSecretField extends TextFieldDescriptor {
		public OtpGeneratorSecretField() {
			// The trailing true is the third argument of TextFieldDescriptor.
			super("OTP Generator Secret", "This value is auto-generated. Do not update this field value.", true);
			// A random secret is generated each time this field is constructed. Once a
			// configuration is saved, the stored value is what getOtpGeneratorSecret returns, so
			// changing it changes the secret used by the adapter.
			setDefaultValue(CryptoUtil.generateAdapterSecret());
			// A hidden field gets no required validator. When hiding is unavailable, the field
			// stays visible and must not be left empty.
			if (isSetHiddenMethodPresent) {
				setHidden();
			} else {
				addValidator(new RequiredFieldValidator());
			}
		}
		public static String getOtpGeneratorSecret(Configuration configuration) {
			return configuration.getFieldValue("OTP Generator Secret");
		}

		// setHidden is not available on every FieldDescriptor version, so it is invoked reflectively
		private void setHidden() {
			// Looked up on the runtime class, so an inherited public setHidden is found too. The
			// first method named setHidden is invoked with a single boolean argument.
			Method[] methods = this.getClass().getMethods();
			Arrays.stream(methods)
					.filter(isSetHiddenMethod).findFirst()
					.ifPresent(method -> {
						try {
							method.invoke(this, true);
						} catch (IllegalAccessException | InvocationTargetException ignore) {}
					});
		}
	}

    public static class CustomNotificationSenderFieldDescriptor extends NotificationSenderFieldDescriptor {
    	public static final String DESC_FIELD_NOTIFICATION_SENDER = "Optionally associate this instance with a notification delivery mechanism.";
        public static final String FIELD_NOTIFICATION_SENDER_INSTANCE = "Notification Publisher";

		public CustomNotificationSenderFieldDescriptor(String name, String description) {
			super(name, description);
		}
		
		@Override
        public List<OptionValue> getOptionValues() {
            NotificationPublisherPluginManager notificationMgr = MgmtFactory.getNotificationPublisherPluginManager();
            
            optionValues = new ArrayList<>(); 
            
            for (ConfigurablePluginInstance pluginInstance : notificationMgr.getInstances()) {
            	
            	String value = pluginInstance.getId();
            	String optionName = pluginInstance.getName();
            	OptionValue ov = new OptionValue(optionName, value);        		
        		optionValues.add(ov);
            }
            
            optionValues.sort(OptionValue.NAME_COMPARATOR);
            
            return optionValues;
		}
	}
}
