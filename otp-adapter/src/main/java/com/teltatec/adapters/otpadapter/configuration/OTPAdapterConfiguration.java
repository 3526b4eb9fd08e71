/*
 * Builds the admin configuration screen for the OTP adapter and provides static getters that read
 * saved values back out of a Configuration. Most field and table descriptors are created once in
 * the static initializer and shared by every descriptor that makeAdapterConfigurationGuiDescriptor
 * assembles, while the secret field is built anew on each call. Each nested descriptor class sets
 * its own defaults and validators, and several expose a static getter keyed by the same Constants
 * name the field is saved under. Rules that span several fields live in
 * OTPAdapterConfigurationValidator, which is attached as the last step.
 */
package com.teltatec.adapters.otpadapter.configuration;

import com.teltatec.adapters.otpadapter.Constants;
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

public class OTPAdapterConfiguration {
	/**
	 * Matches any reflected method named setHidden whatever its parameters; it is shared by the
	 * startup probe and by OtpGeneratorSecretField.setHidden.
	 */
	private static final Predicate<Method> isSetHiddenMethod = method -> "setHidden".equals(method.getName());
	/**
	 * True when the FieldDescriptor class loaded at runtime has a public setHidden method; it
	 * decides whether the secret field is hidden or instead made required.
	 */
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
		// getMethods returns only public methods, inherited ones included, so the probe finds
		// setHidden wherever it is declared in the hierarchy. The flag is set here, before any
		// OtpGeneratorSecretField constructor can read it.
		Method[] methods = FieldDescriptor.class.getMethods();
		isSetHiddenMethodPresent = Arrays.stream(methods).anyMatch(isSetHiddenMethod);
		// These instances are built once per class load and reused, so every descriptor returned
		// later shares the same field objects and their defaults.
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
		// Assembles a new descriptor on each call in this order: the publisher table, the basic
		// fields, a test action, the advanced fields and finally the configuration validator. The
		// static descriptors are reused, while the descriptor itself and the secret field are new
		// each time.
		AdapterConfigurationGuiDescriptor adapterConfigurationGuiDescriptor = new AdapterConfigurationGuiDescriptor();
		adapterConfigurationGuiDescriptor.setDescription(Constants.ADAPTER_DESCRIPTION);

		adapterConfigurationGuiDescriptor.addTable(NOTIFICATION_PUBLISHER_TABLE);
		adapterConfigurationGuiDescriptor.addField(DEVICE_SELECTION_PROMPT_FIELD);
		adapterConfigurationGuiDescriptor.addField(USER_PREFERRED_METHOD_ATTRIBUTE_FIELD);
		adapterConfigurationGuiDescriptor.addField(USER_INFO_DATA_STORE);
		adapterConfigurationGuiDescriptor.addField(SEARCH_STRING_FIELD);
		adapterConfigurationGuiDescriptor.addField(BASE_DN_FIELD);
		adapterConfigurationGuiDescriptor.addField(TEST_USERID_FIELD);
		adapterConfigurationGuiDescriptor.addField(UNPAIRED_USERS_FAILURE_MODE_FIELD);
		adapterConfigurationGuiDescriptor.addField(AUTHENTICATION_ERROR_FAILURE_MODE_FIELD);
		adapterConfigurationGuiDescriptor.addAction(new ActionDescriptor(Constants.VALIDATE_DATA_STORE_QUERY_ACTION_NAME, Constants.VALIDATE_DATA_STORE_QUERY_ACTION_DESC, new TestSearchStringAction()));

		adapterConfigurationGuiDescriptor.addAdvancedField(OTP_LENGTH_FIELD);
		adapterConfigurationGuiDescriptor.addAdvancedField(MAX_OTP_ATTEMPTS_FIELD);
		adapterConfigurationGuiDescriptor.addAdvancedField(MAX_OTP_RESENDS_FIELD);
		adapterConfigurationGuiDescriptor.addAdvancedField(SHOW_SUCCESS_SCREENS_FIELD);
		adapterConfigurationGuiDescriptor.addAdvancedField(SHOW_ERROR_SCREENS_FIELD);
		adapterConfigurationGuiDescriptor.addAdvancedField(SEARCH_SCOPE_FIELD);
		// Created per call, so CryptoUtil.generateAdapterSecret runs each time a descriptor is
		// made and supplies this instance's default.
		adapterConfigurationGuiDescriptor.addAdvancedField(new OtpGeneratorSecretField());

		// Added after every field so it can check combinations, such as the search string only
		// being needed when a data source rather than chained attributes is chosen.
		adapterConfigurationGuiDescriptor.addValidator(new OTPAdapterConfigurationValidator());

		return adapterConfigurationGuiDescriptor;
	}

	/**
	 * Optional at field level; OTPAdapterConfigurationValidator requires it whenever a selection
	 * other than chained attributes is made.
	 */
	public static class SearchStringField extends TextFieldDescriptor {
		public SearchStringField() {
			super(Constants.SEARCH_STRING_FIELD,
					Constants.SEARCH_STRING_FIELD_DESC);
		}
	}

	/**
	 * Optional at field level; OTPAdapterConfigurationValidator requires it only when the selected
	 * data source is of LDAP type.
	 */
	public static class BaseDNField extends TextFieldDescriptor {
		public BaseDNField() { super(Constants.BASE_DN_FIELD, Constants.BASE_DN_FIELD_DESC); }
	}

	public static class TestUserIDField extends TextFieldDescriptor {
		public TestUserIDField() {
			super(Constants.VALIDATE_DATA_STORE_TEST_USERID_KEY_FIELD, Constants.VALIDATE_DATA_STORE_TEST_USERID_KEY_FIELD_DESC);
		}
	}

	public static class UserPreferredMethodAttributeField extends TextFieldDescriptor {
		public UserPreferredMethodAttributeField() {
			super(Constants.USER_PREFERENCE_DATASTORE_ATTR_FIELD, Constants.USER_PREFERENCE_DATASTORE_ATTR_FIELD_DESC);
		}
	}

	public static class DeviceSelectionField {
		public static RadioGroupFieldDescriptor getDeviceSelectionField() {
			// The option label and the stored value are the same constant, so the saved value is
			// the displayed text. The default prompts for a selection rather than using the first
			// device.
			List<AbstractSelectionFieldDescriptor.OptionValue> deviceSelectionOptions = new ArrayList<>(2);
			deviceSelectionOptions.add(new AbstractSelectionFieldDescriptor.OptionValue(Constants.DEVICE_SELECTION_USE_FIRST, Constants.DEVICE_SELECTION_USE_FIRST));
			deviceSelectionOptions.add(new AbstractSelectionFieldDescriptor.OptionValue(Constants.DEVICE_SELECTION_PROMPT_SELECTION, Constants.DEVICE_SELECTION_PROMPT_SELECTION));

			RadioGroupFieldDescriptor deviceSelectionDesc = new RadioGroupFieldDescriptor(Constants.DEVICE_SELECTION_FIELD,
					Constants.DEVICE_SELECTION_FIELD_DESC,
					deviceSelectionOptions);
			deviceSelectionDesc.setDefaultValue(Constants.DEVICE_SELECTION_PROMPT_SELECTION);
			return deviceSelectionDesc;
		}
   }

	public static class LDAPSearchScopeField {
		public static RadioGroupFieldDescriptor getLDAPSearchScopeField() {
			// As with device selection, label and value are identical; subtree is the default and
			// one-level is the only alternative.
			List<AbstractSelectionFieldDescriptor.OptionValue> scopeOptions = new ArrayList<AbstractSelectionFieldDescriptor.OptionValue>(2);
			scopeOptions.add(new AbstractSelectionFieldDescriptor.OptionValue(Constants.LDAP_SEARCH_SCOPE_ONE_LEVEL_SCOPE, Constants.LDAP_SEARCH_SCOPE_ONE_LEVEL_SCOPE));
			scopeOptions.add(new AbstractSelectionFieldDescriptor.OptionValue(Constants.LDAP_SEARCH_SCOPE_SUBTREE_SCOPE, Constants.LDAP_SEARCH_SCOPE_SUBTREE_SCOPE));

			RadioGroupFieldDescriptor searchScopeDesc = new RadioGroupFieldDescriptor(Constants.LDAP_SEARCH_SCOPE_FIELD,
					Constants.LDAP_SEARCH_SCOPE_FIELD_DESC,
					scopeOptions);
			searchScopeDesc.setDefaultValue(Constants.LDAP_SEARCH_SCOPE_SUBTREE_SCOPE);
			return searchScopeDesc;
		}
	}

	/**
	 * Field allowing the administrator to select the data source for adapter user information.
	 */
	public static class UserInfoDataStore extends CustomSourceFieldDescriptor {

		/**
		 * Defaults to the chained-attributes option, which the configuration validator exempts
		 * from needing a search string; RequiredFieldValidator keeps the choice from being blank.
		 */
		public UserInfoDataStore() {
			super(Constants.USERINFO_DATA_STORE_FIELD,
					Constants.USERINFO_DATA_STORE_FIELD_DESC);
			setDefaultValue(Constants.ATTRIBUTE_SOURCE_CHAINED_ATTRIBUTES);
			addValidator(new RequiredFieldValidator());
		}
		
		/**
		 * Rebuilds the inherited optionValues list on each call, so data sources added or removed
		 * since the last render appear without recreating the descriptor. Each source is shown by
		 * its description and saved by its id.
		 */
		public List<OptionValue> getOptionValues() {
			optionValues = new ArrayList<>();
	    	
			final OptionValue chainedAttributeOption = new OptionValue(Constants.ATTRIBUTE_SOURCE_CHAINED_ATTRIBUTES, Constants.ATTRIBUTE_SOURCE_CHAINED_ATTRIBUTES);
			// Inserting at index 0 does not keep this option first, because the sort below orders
			// every option, this one included, by name.
			optionValues.add(0, chainedAttributeOption);
			
		    DataSourceManager dataSourceManager = MgmtFactory.getDataSourceManager();
	        Collection<DataSource> custDataSources = dataSourceManager.getAllDataSources();
	        
	        for (DataSource ds : custDataSources) {
	            String description = ds.getDescription();
	            String id = ds.getId();
	            final OptionValue ov = new OptionValue(description, id);
                optionValues.add(ov);
	        }
	        
	        // Sorting is by display name only, so the saved ids play no part in the order.
	        optionValues.sort(OptionValue.NAME_COMPARATOR);
	        
	        return optionValues;
	    }
	}

	public static class UnpairedUsersFailureModeField extends RadioGroupFieldDescriptor {
		/**
		 * The first entry doubles as the default, so reordering this array changes which mode new
		 * configurations start with.
		 */
		private static String[] OPTION_VALUES = { Constants.UNPAIRED_USERS_BLOCK_USER, Constants.UNPAIRED_USERS_BYPASS_AUTHENTICATION };

		public UnpairedUsersFailureModeField() {
			super(Constants.UNPAIRED_USERS_FAILURE_MODE_FIELD, Constants.UNPAIRED_USERS_FAILURE_MODE_DESC, OPTION_VALUES);
			setDefaultValue(OPTION_VALUES[0]);
		}

		/**
		 * Returns the raw saved option string, which callers compare with the Constants values
		 * listed above.
		 */
		public static String getUnpairedUsersFailureMode(Configuration configuration) {
			return configuration.getFieldValue(Constants.UNPAIRED_USERS_FAILURE_MODE_FIELD);
		}
	}

	public static class AuthenticationErrorFailureModeField extends RadioGroupFieldDescriptor {
		/**
		 * As with the unpaired-users field, the first entry, continue on error, is the default.
		 */
		private static String[] OPTION_VALUES = { Constants.AUTHENTICATION_ERROR_CONTINUE, Constants.AUTHENTICATION_ERROR_FAIL };

		public AuthenticationErrorFailureModeField() {
			super(Constants.AUTHENTICATION_ERROR_FAILURE_MODE_FIELD, Constants.AUTHENTICATION_ERROR_FAILURE_MODE_DESC, OPTION_VALUES);
			setDefaultValue(OPTION_VALUES[0]);
		}

		public static String getAuthenticationErrorFailureMode(Configuration configuration) {
			return configuration.getFieldValue(Constants.AUTHENTICATION_ERROR_FAILURE_MODE_FIELD);
		}
	}

	public static class NotificationPublisherTable extends TableDescriptor {
		public NotificationPublisherTable() {
			// Each row pairs a publisher instance with a data store contact attribute and a
			// message key, and all three columns are required in every row. The configuration
			// validator separately demands at least one row and unique keys.
			super(Constants.NOTIFICATION_PUBLISHER_TABLE_NAME,Constants.NOTIFICATION_PUBLISHER_TABLE_NAME_DESC);

			final CustomNotificationSenderFieldDescriptor notificationPublisherFieldDescriptor =
					new CustomNotificationSenderFieldDescriptor(Constants.TABLE_PUBLISHER_FIELD, Constants.TABLE_PUBLISHER_FIELD_DESC);
			notificationPublisherFieldDescriptor.addValidator(new RequiredFieldValidator());
			// Rejects null, empty or whitespace-only values with a message that names
			// 'Notification Publisher'.
			notificationPublisherFieldDescriptor.addValidator(new FieldValidator() {
		         public void validate(Field field) throws ValidationException {
		             if (StringUtils.isBlank(field.getValue())) {
		                 throw new ValidationException("'Notification Publisher' is required.");
		             }
		         }
		     });
			addRowField(notificationPublisherFieldDescriptor);

			final TextFieldDescriptor dataStoreContactAttributeFieldDescriptor = new TextFieldDescriptor(Constants.TABLE_DATASTORE_CONTACT_ATTRIBUTE_FIELD, Constants.TABLE_DATASTORE_CONTACT_ATTRIBUTE_FIELD_DESC);
			dataStoreContactAttributeFieldDescriptor.addValidator(new RequiredFieldValidator());
			addRowField(dataStoreContactAttributeFieldDescriptor);

			final TextFieldDescriptor messageKeyFieldDescriptor = new TextFieldDescriptor(Constants.TABLE_MESSAGE_KEY_FIELD, Constants.TABLE_MESSAGE_KEY_FIELD_DESC);
			messageKeyFieldDescriptor.addValidator(new RequiredFieldValidator());
			addRowField(messageKeyFieldDescriptor);
		}

		/**
		 * Maps each row's message key to its contact attribute, keeping row order through
		 * LinkedHashMap. If two rows share a key, the merge function keeps the later row's
		 * attribute; for example, rows (sms, mobile) and (sms, phone) give {sms=phone}.
		 */
		public static Map<String,String> getMessageKeyToAttributeMap(Configuration configuration) {
			return configuration.getTable(Constants.NOTIFICATION_PUBLISHER_TABLE_NAME).getRows().stream().collect(Collectors.toMap(
							row -> row.getFieldValue(Constants.TABLE_MESSAGE_KEY_FIELD),
							row -> row.getFieldValue(Constants.TABLE_DATASTORE_CONTACT_ATTRIBUTE_FIELD),
							(x,y) -> y,
							LinkedHashMap::new));
		}

		/**
		 * Keys are the message key in upper case and values are the key as typed, so a row keyed
		 * sms yields SMS -> sms. No merge function is given, so rows whose keys match only after
		 * upper-casing make Collectors.toMap throw IllegalStateException; the validator rejects
		 * only exact duplicates.
		 */
		public static Map<String,String> deviceTypeToMessageKeyMap(Configuration configuration ) {
			return configuration.getTable(Constants.NOTIFICATION_PUBLISHER_TABLE_NAME).getRows().stream().collect(Collectors.toMap(
						row -> row.getFieldValue(Constants.TABLE_MESSAGE_KEY_FIELD).toUpperCase(),
						row -> row.getFieldValue(Constants.TABLE_MESSAGE_KEY_FIELD)));
		}

	}

	/**
	 * OTP Length field.
	 */
	public static class OtpLengthField extends TextFieldDescriptor {
		/**
		 * The default equals the lower bound, so a new configuration starts at a length of 6, and
		 * IntegerValidator keeps saved values between 6 and 8.
		 */
		private static final int LOWER_BOUND = 6;
		private static final int UPPER_BOUND = 8;

		public OtpLengthField() {
			super(Constants.OTP_LENGTH_FIELD, Constants.OTP_LENGTH_DESC);
			setDefaultValue(String.valueOf(LOWER_BOUND));

			addValidator(new RequiredFieldValidator());
			addValidator(new IntegerValidator(LOWER_BOUND, UPPER_BOUND));
		}

		/**
		 * Reads the value with getIntFieldValue and relies on the field's integer validator having
		 * accepted only whole numbers.
		 */
		public static int getOtpLength(Configuration configuration) {
			return configuration.getIntFieldValue(Constants.OTP_LENGTH_FIELD);
		}
	}

	public static class MaxOtpAttemptsField extends TextFieldDescriptor {
		/**
		 * The default of 3 lies inside the validated range of 1 to 7.
		 */
		private static final String DEFAULT_MAX_OTP_ATTEMPTS = "3";
		private static final int MIN_MAX_OTP_ATTEMPTS = 1;
		private static final int MAX_MAX_OTP_ATTEMPTS = 7;

		public MaxOtpAttemptsField() {
			super(Constants.MAX_OTP_ATTEMPTS_FIELD, Constants.MAX_OTP_ATTEMPTS_DESC);
			setDefaultValue(DEFAULT_MAX_OTP_ATTEMPTS);

			addValidator(new RequiredFieldValidator());
			addValidator(new IntegerValidator(MIN_MAX_OTP_ATTEMPTS, MAX_MAX_OTP_ATTEMPTS));
		}

		public static int getMaxOtpAttempts(Configuration configuration) {
			return configuration.getIntFieldValue(Constants.MAX_OTP_ATTEMPTS_FIELD);
		}
	}

	public static class MaxOtpResendsField extends TextFieldDescriptor {
		 /**
		  * The default of 15 lies inside the validated range of 1 to 50.
		  */
		 private static final String DEFAULT_MAX_OTP_RESENDS = "15";
		 private static final int MIN_MAX_OTP_RESENDS = 1;
		 private static final int MAX_MAX_OTP_RESENDS = 50;

		 public MaxOtpResendsField() {
            super(Constants.MAX_OTP_RESENDS_FIELD, Constants.MAX_OTP_RESENDS_DESC);
            setDefaultValue(DEFAULT_MAX_OTP_RESENDS);

            addValidator(new RequiredFieldValidator());
            addValidator(new IntegerValidator(MIN_MAX_OTP_RESENDS, MAX_MAX_OTP_RESENDS));
        }

		 public static int getMaxOtpResends(Configuration configuration) {
			 return configuration.getIntFieldValue(Constants.MAX_OTP_RESENDS_FIELD);
		 }
	}

	public static class ShowSuccessScreensField extends CheckBoxFieldDescriptor {
		public ShowSuccessScreensField() {
			super(Constants.SHOW_SUCCESS_SCREENS_FIELD, Constants.SHOW_SUCCESS_SCREENS_DESC);

			addValidator(new RequiredFieldValidator());
			// Checked by default; the getter reads it back with getBooleanFieldValue under the
			// same field name.
			setDefaultValue(true);
		}

		public static boolean showSuccessScreens(Configuration configuration) {
			return configuration.getBooleanFieldValue(Constants.SHOW_SUCCESS_SCREENS_FIELD);
		}
	}

	public static class ShowErrorScreensField extends CheckBoxFieldDescriptor {
		public ShowErrorScreensField() {
			super(Constants.SHOW_ERROR_SCREENS_FIELD, Constants.SHOW_ERROR_SCREENS_DESC);

			addValidator(new RequiredFieldValidator());
			// Like the success screens field, this one defaults to checked.
			setDefaultValue(true);
		}

		public static boolean showErrorScreens(Configuration configuration) {
			return configuration.getBooleanFieldValue(Constants.SHOW_ERROR_SCREENS_FIELD);
		}
	}

	public static class OtpGeneratorSecretField extends TextFieldDescriptor {
		public OtpGeneratorSecretField() {
			super(Constants.OTP_GENERATOR_SECRET_FIELD, Constants.OTP_GENERATOR_SECRET_FIELD_DESC, true);
			// Each instance takes its default from a fresh call to
			// CryptoUtil.generateAdapterSecret.
			setDefaultValue(CryptoUtil.generateAdapterSecret());
			// When setHidden is available, the field is hidden and relies on its generated
			// default. Otherwise the field stays visible, and RequiredFieldValidator stops an
			// administrator from saving it empty.
			if (isSetHiddenMethodPresent) {
				setHidden();
			} else {
				addValidator(new RequiredFieldValidator());
			}
		}
		public static String getOtpGeneratorSecret(Configuration configuration) {
			return configuration.getFieldValue(Constants.OTP_GENERATOR_SECRET_FIELD);
		}

		// setHidden is not available on every FieldDescriptor version, so it is invoked reflectively
		private void setHidden() {
			// getMethods lists only public methods, so this private no-argument method is never
			// matched, and the first public method named setHidden is invoked with true.
			Method[] methods = this.getClass().getMethods();
			Arrays.stream(methods)
					.filter(isSetHiddenMethod).findFirst()
					.ifPresent(method -> {
						// Reflection failures are swallowed. The field then stays visible, and
						// because the required validator was skipped on this path, it has no
						// required check either.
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
            // Lists every notification publisher plugin instance by name, with its id as the saved
            // value, rebuilt on each call and sorted by name. With no instances the list is empty,
            // so no row can pass the table's required publisher checks.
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
