/*
 * Runs a one-time-passcode step inside an identity provider's authentication flow, serving both
 * HTML form posts and authentication API calls. configure reads the adapter settings, binds the
 * configured data store to a JDBC, LDAP or custom-driver helper, and builds notification publisher
 * rows keyed by upper-cased message key. Each lookupAuthN call loads the user's devices from
 * chained attributes or the data store, derives a status from state kept per transaction by
 * TransactionalStateSupportHelper, and hands the request to one handler. When the returned status
 * is no longer IN_PROGRESS, that state is cleared. The passcode is rebuilt from the tracking ID, a
 * stored nonce and a hex secret, so sending and checking compute the same value without storing
 * it.
 */
package com.teltatec.adapters.otpadapter;

import com.teltatec.access.DataSourceAccessor;
import com.teltatec.adapters.otpadapter.api.MaskedDevice;
import com.teltatec.adapters.otpadapter.api.OtpAdapterAuthnApiSupport;
import com.teltatec.adapters.otpadapter.api.StateSpec;
import com.teltatec.adapters.otpadapter.configuration.OTPAdapterConfiguration;
import com.teltatec.adapters.otpadapter.datastore.jdbc.JDBCUtil;
import com.teltatec.adapters.otpadapter.datastore.ldap.DefaultDirContextFactory;
import com.teltatec.adapters.otpadapter.datastore.ldap.DefaultLdapDao;
import com.teltatec.adapters.otpadapter.datastore.ldap.DirContextFactory;
import com.teltatec.adapters.otpadapter.datastore.ldap.LDAPUtil;
import com.teltatec.adapters.otpadapter.datastore.ldap.LdapDao;
import com.teltatec.adapters.otpadapter.datastore.p14c.P14CUtil;
import com.teltatec.adapters.otpadapter.datastore.restapi.RESTAPIUtil;
import com.teltatec.adapters.otpadapter.exception.OtpResendLimitException;
import com.teltatec.adapters.otpadapter.otp.OtpGenerator;
import com.teltatec.adapters.otpadapter.otp.OtpValidator;
import com.teltatec.adapters.otpadapter.template.OtpAdapterTemplateSupport;
import com.teltatec.adapters.otpadapter.template.TemplateHelper;
import com.teltatec.adapters.otpadapter.template.TemplateParameter;
import com.teltatec.adapters.otpadapter.util.CryptoUtil;
import com.teltatec.adapters.otpadapter.util.DeviceData;
import com.teltatec.adapters.otpadapter.util.DeviceTranslator;
import com.teltatec.adapters.otpadapter.util.DeviceUtils;
import com.teltatec.adapters.otpadapter.util.LanguagePackMessagesSupport;
import com.teltatec.adapters.otpadapter.util.TransactionalStateSupportHelper;
import com.teltatec.locale.LocaleUtil;
import com.teltatec.sdk.AuthnAdapterResponse;
import com.teltatec.sdk.IdpAuthenticationAdapterV2;
import com.teltatec.sdk.api.authn.AuthnApiPlugin;
import com.teltatec.sdk.api.authn.common.CommonErrorDetailSpec;
import com.teltatec.sdk.api.authn.common.CommonErrorSpec;
import com.teltatec.sdk.api.authn.common.CommonStateSpec;
import com.teltatec.sdk.api.authn.exception.AuthnErrorException;
import com.teltatec.sdk.api.authn.model.AuthnError;
import com.teltatec.sdk.api.authn.model.AuthnErrorDetail;
import com.teltatec.sdk.api.authn.model.Device;
import com.teltatec.sdk.api.authn.model.ResourceRef;
import com.teltatec.sdk.api.authn.model.action.CheckOtp;
import com.teltatec.sdk.api.authn.model.action.SelectDevice;
import com.teltatec.sdk.api.authn.spec.AuthnErrorDetailSpec;
import com.teltatec.sdk.api.authn.spec.AuthnStateSpec;
import com.teltatec.sdk.api.authn.spec.PluginApiSpec;
import com.teltatec.sdk.api.authn.util.AuthnApiSupport;
import com.teltatec.sdk.api.authn.util.ParamMapping;
import com.teltatec.sdk.notification.NotificationPublisherPlugin;
import com.teltatec.sdk.notification.PublishResult;
import com.teltatec.sdk.template.TemplateRendererUtilException;
import com.teltatec.sources.CustomDataSourceDriver;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.shaded.otpadapter.adptlogger.AdptLogger;
import org.shaded.otpadapter.adptlogger.LoggerConfiguration;
import org.shaded.otpadapter.apache.commons.codec.DecoderException;
import org.shaded.otpadapter.apache.commons.codec.binary.Hex;
import org.shaded.otpadapter.apache.commons.lang3.ArrayUtils;
import org.shaded.otpadapter.apache.commons.lang3.StringUtils;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.attribute.AttributeValue;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.conf.Row;
import org.sourceid.saml20.adapter.conf.Table;
import org.sourceid.saml20.adapter.idp.authn.AuthnPolicy;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;
import org.sourceid.saml20.domain.CustomDataSource;
import org.sourceid.saml20.domain.DataSource;
import org.sourceid.saml20.domain.datasource.info.LdapInfo;
import org.sourceid.saml20.domain.mgmt.DataSourceManager;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;
import org.sourceid.saml20.domain.mgmt.NotificationPublisherPluginManager;

/**
 * Serves as both the classic adapter and an authentication API plugin; getApiSpec publishes the
 * API states, and lookupAuthN answers both kinds of request, telling them apart with
 * authnApiSupport.isApiRequest.
 */
public class OTPIdpAdapter implements IdpAuthenticationAdapterV2, AuthnApiPlugin {

  /**
   * Shared by every instance; the logger's configuration is built once, in OTPAdapterLogger's
   * static block.
   */
  private static final OTPAdapterLogger LOG = new OTPAdapterLogger();
  /**
   * Pairs each failure code with the API error detail and the template message key used to report
   * it; the static block registers only OTP_ATTEMPTS_LIMIT, the only code this class stores.
   */
  private static final Map<MfaFailure.Code, MfaFailure> MFA_FAILURE_CODE_MAP;
  /**
   * Reads the selected device either from the form parameter named by
   * TemplateParameter.SELECTED_DEVICE_ID or from the SelectDevice API body, so the handlers need
   * not know which channel was used.
   */
  private static final ParamMapping<SelectDevice, ResourceRef> SELECTED_DEVICE_REF_PARAM_MAPPING;
  /**
   * Reads the submitted passcode from the form parameter or the CheckOtp body; the value is a
   * String on both sides, so no conversion is applied.
   */
  private static final ParamMapping<CheckOtp, String> OTP_PARAM_MAPPING;
  /**
   * configure compares a custom data source's driver class name with this value to choose
   * P14CUtil.
   */
  public static String P14C_DRIVER_CLASS_NAME = "com.teltatec.plugins.datastore.p14c.PingOneForCustomersDataStore";
  /**
   * Checked after the P14C name, so a custom driver matching neither name leaves both flags false
   * and getUserInfoFromDataStore returns an empty map.
   */
  public static String REST_API_DRIVER_CLASS_NAME = "com.teltatec.pf.datastore.other.RestDataSourceDriver";
  /**
   * Holds the publisher rows in table order; retrievePreferredDevice walks it in that order for
   * the use-first device selection mode.
   */
  ArrayList<NotificationPublisherRowData> notificationPublisherList = new ArrayList<>();
  Configuration configuration;
  DataSource.DSType dataSourceType;
  /**
   * Overwritten by configure; when true, devices come from the chained attributes passed into
   * lookupAuthN instead of a data store query.
   */
  boolean useChainedAttributes = true;
  /**
   * Set only when a data source with the configured ID exists; getUserInfoFromDataStore branches
   * on dataSourceType, which is set in the same step.
   */
  String dataSourceId;
  String deviceSelection;
  String userPreferenceDatasourceAttribute;
  /**
   * Read in configure; the JDBC path reads the same field again from configuration when it builds
   * the query.
   */
  String datastoreSearchFilter;
  /**
   * At most one of these four helpers is built in configure, the one matching the configured data
   * source type and driver.
   */
  JDBCUtil jdbcUtil;
  LDAPUtil ldapUtil;
  P14CUtil p14CUtil;
  RESTAPIUtil restapiUtil;
  private final AuthnApiSupport authnApiSupport = AuthnApiSupport.getDefault();
  private final OtpAdapterAuthnApiSupport otpAdapterAuthnApiSupport = new OtpAdapterAuthnApiSupport();
  private int otpLength;
  private int maxOtpAttempts;
  /**
   * sendOtp compares the per-device resend count with this value before counting a resend.
   */
  private int maxOtpResends;
  private boolean showSuccessScreens;
  private boolean showErrorScreens;
  /**
   * Hex text; generateOtp decodes it on each call, so a value that is not valid hex raises
   * DecoderException, which lookupAuthN turns into AuthnAdapterException.
   */
  private String otpGeneratorSecret;
  private boolean isDatastoreP14C = false;
  private boolean isDatastoreRESTAPI = false;
  /**
   * Set to true by configure so that the next device lookup ignores cached device data;
   * getDeviceData clears it after one load, and from then on each transaction reuses the device
   * data stored in its own state.
   */
  private boolean reloadDevices;
  /**
   * Decides whether a user with no devices is blocked or let through; compared against
   * Constants.UNPAIRED_USERS_BLOCK_USER.
   */
  private String unpairedUsersFailureMode;
  private String authenticationErrorFailureMode;
  /**
   * Maps a message key to the data store attribute that holds that contact; DeviceTranslator uses
   * it to turn a result map into devices.
   */
  private Map<String, String> messageKeyToAttributeMap;
  /**
   * Used both by the template support and by handleContinueAuthenticationRequest to report the OTP
   * method for the selected device type.
   */
  private Map<String, String> deviceTypeToMessageKeyMap;
  private OtpAdapterTemplateSupport otpAdapterTemplateSupport;

  static {
    // An EnumMap keeps lookups keyed by the enum constant; a code with no entry gives null.
    MFA_FAILURE_CODE_MAP = new EnumMap<>(MfaFailure.Code.class);
    // The attempts-limit failure carries the API error detail for the JSON reply and the message
    // key for the HTML error page.
    MFA_FAILURE_CODE_MAP.put(
        MfaFailure.Code.OTP_ATTEMPTS_LIMIT,
        new MfaFailure(CommonErrorDetailSpec.OTP_ATTEMPTS_LIMIT, "otp.attempts.limit"));

    // The two functions read the device reference from the API model and build one from a plain
    // form value.
    SELECTED_DEVICE_REF_PARAM_MAPPING = new ParamMapping<>(
        TemplateParameter.SELECTED_DEVICE_ID.toString(),
        SelectDevice.class,
        SelectDevice::getDeviceRef,
        (String selectedDeviceId) -> {
          // A form sends only the device ID text, so it is wrapped in a ResourceRef to match what
          // the API body yields.
          ResourceRef ref = new ResourceRef();
          ref.setId(selectedDeviceId);
          return ref;
        });

    // Function.identity() passes the form text through unchanged.
    OTP_PARAM_MAPPING = new ParamMapping<>(
        TemplateParameter.OTP.toString(),
        CheckOtp.class,
        CheckOtp::getOtp,
        Function.identity());

  }

  /**
   * Keyed by the upper-cased message key; retrievePreferredDevice looks it up with the upper-cased
   * preference value, and sendOtp with device.getType().
   */
  Map<String, NotificationPublisherRowData> notificationPublisherTableLookup;

  /**
   * Handles one step of the flow: it loads devices, returns early for users with no device,
   * computes the status, runs the matching handler, and clears transaction state in finally once
   * the flow is complete.
   */
  @Override
  public AuthnAdapterResponse lookupAuthN(HttpServletRequest req, HttpServletResponse resp,
                                          Map<String, Object> inParameters) throws AuthnAdapterException, IOException {
    // The user ID must be mapped into the adapter's input; it is used for the data store lookup
    // and returned as the username attribute.
    String username = (String) inParameters.get("com.teltatec.adapter.input.parameter.userid");

    if (StringUtils.isBlank(username)) {
      throw new AuthnAdapterException(
          "Incoming user ID must be mapped to this authentication source.");
    }

    // Left null when a handler throws something other than AuthnErrorException; isFlowComplete
    // treats null as complete, so state is still cleared in finally.
    AuthnAdapterResponse authnAdapterResponse = null;

    // The tracking ID is part of the OTP moving factor, so a code generated for one tracking ID
    // does not match under another.
    String tid = (String) inParameters.get("com.teltatec.adapter.input.parameter.tracking.id");
    String resumePath = (String) inParameters.get("com.teltatec.adapter.input.parameter.resume.path");

    // Wraps the request, response and resume path; every per-transaction value below (selected
    // device, nonce, counters, verified flag, failure code) is read and written through it.
    TransactionalStateSupportHelper transactionalStateSupportHelper = new TransactionalStateSupportHelper(req, resp, resumePath);

    DeviceData deviceData;
    // With chained attributes off, the username drives a data store query; with them on, the
    // username is not passed and the chained attribute map is read instead.
    if (!useChainedAttributes) {
      deviceData = getDeviceData(null, username, transactionalStateSupportHelper);
    } else {
      // The chained attribute map is cast unchecked; getDeviceDataFromChainedAttributes expects
      // its values to be AttributeValue.
      Map<String, Object> chainedAttributes = (Map<String, Object>) inParameters.get("com.teltatec.adapter.input.parameter.chained.attributes");
      deviceData = getDeviceData(chainedAttributes, null, transactionalStateSupportHelper);
    }
    List<Device> devices = deviceData.getDevices();
    // A user with no contact attribute values ends here, before any status is computed, so no
    // passcode is ever sent.
    if (devices.isEmpty()) {
      LOG.debug("No devices for user " + username + ".");
      authnAdapterResponse = new AuthnAdapterResponse();
      // In block mode the result is FAILURE with no attributes; otherwise the user passes with
      // SUCCESS and an empty OTP method and target.
      if (Constants.UNPAIRED_USERS_BLOCK_USER.equals(unpairedUsersFailureMode)) {
        authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
        authnAdapterResponse.setAttributeMap(Collections.emptyMap());
      } else {
        authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);
        // For example, user jdoe with no devices in pass-through mode yields status success,
        // username jdoe, and empty strings for method and target.
        authnAdapterResponse.setAttributeMap(fulfillAttributeMap(username, "", ""));
      }
      return authnAdapterResponse;
    }

    Device preferredDevice = deviceData.getPreferredDevice();

    try {
      // Computed before dispatch because the API post validator and the default status handler
      // both need it.
      String status = getStatus(transactionalStateSupportHelper, devices, preferredDevice);
      // For an API non-GET call, isValidOtpAdapterAuthnApiPost checks the post against the current
      // status; when the check fails, no handler runs and the flow stays IN_PROGRESS.
      if (authnApiSupport.isApiRequest(req) && !req.getMethod().equals("GET") && !otpAdapterAuthnApiSupport.isValidOtpAdapterAuthnApiPost(req, resp, status)) {
        authnAdapterResponse = new AuthnAdapterResponse();
        authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
      } else if (isSelectDeviceRequest(req)) {
        authnAdapterResponse = handleSelectDeviceRequest(req, resp, inParameters, transactionalStateSupportHelper, devices, username, tid);
      } else if (isCheckOtpRequest(req)) {
        authnAdapterResponse = handleCheckOtpRequest(req, resp, inParameters, transactionalStateSupportHelper, devices, tid, username);
      } else if (isResendOtpRequest(req)) {
        authnAdapterResponse = handleResendOtpRequest(req, resp, inParameters, transactionalStateSupportHelper, devices, username, tid);
      } else if (isContinueAuthenticationRequest(req) && otpVerified(transactionalStateSupportHelper)) {
        authnAdapterResponse = handleContinueAuthenticationRequest(transactionalStateSupportHelper, username);
      } else if (isCancelAuthnRequest(req)) {
        authnAdapterResponse = handleCancelAuthnRequest();
      } else {
        authnAdapterResponse = handleStatusRequest(req, resp, inParameters, transactionalStateSupportHelper, status, devices, preferredDevice, username, tid);
      }
    } catch (AuthnErrorException e) {
      authnAdapterResponse = handleAuthnErrorException(req, resp, e);
      // finally still runs after this return, but isFlowComplete is false for IN_PROGRESS, so
      // state is kept.
      return authnAdapterResponse;
    } catch (DecoderException | NoSuchAlgorithmException | InvalidKeyException e) {
      throw new AuthnAdapterException("An unexpected error occurred while generating the OTP.", e);
    } finally {
      // Runs on success, failure, and thrown exceptions alike; only a response that is still
      // IN_PROGRESS keeps the per-device counters and nonce.
      if (isFlowComplete(authnAdapterResponse)) {
        // The per-device entries (sent flag, resend count) are keyed by device ID, so cleanup
        // needs the IDs of every device loaded in this call.
        List<String> deviceIds = devices.stream().map(Device::getId).collect(Collectors.toList());
        transactionalStateSupportHelper.cleanup(deviceIds);
      }
    }

    return authnAdapterResponse;
  }

  /**
   * The legacy lookup entry point is not used by this adapter and returns null.
   */
  @Override
  public Map lookupAuthN(HttpServletRequest req, HttpServletResponse resp, String partnerSpEntityId, AuthnPolicy authnPolicy, String resumePath) throws AuthnAdapterException, IOException {
    return null;
  }

  /**
   * Nothing is held per session here, so logout just reports success.
   */
  @Override
  public boolean logoutAuthN(Map authnIdentifiers, HttpServletRequest req, HttpServletResponse resp, String resumePath) throws AuthnAdapterException, IOException {
    return true;
  }

  @Override
  public Map<String, Object> getAdapterInfo() {
    return null;
  }

  @Override
  public IdpAuthnAdapterDescriptor getAdapterDescriptor() {
    // The core attribute contract comes from Constants.DEFAULT_ATTR_CONTRACT; fulfillAttributeMap
    // fills these same attribute names.
    Set<String> coreContractAttributes = new HashSet<>(Arrays.asList(Constants.DEFAULT_ATTR_CONTRACT));
    return new IdpAuthnAdapterDescriptor(
        this,
        Constants.ADAPTER_NAME,
        coreContractAttributes,
        true,
        OTPAdapterConfiguration.makeAdapterConfigurationGuiDescriptor(),
        false);
  }

  /**
   * Must run before lookupAuthN: it sets every field that the request handlers read, including the
   * data store helper, the publisher lookup and the failure modes.
   */
  @Override
  public void configure(Configuration configuration) {
    otpLength = OTPAdapterConfiguration.OtpLengthField.getOtpLength(configuration);
    maxOtpAttempts =
        OTPAdapterConfiguration.MaxOtpAttemptsField.getMaxOtpAttempts(configuration);
    maxOtpResends = OTPAdapterConfiguration.MaxOtpResendsField.getMaxOtpResends(configuration);

    showSuccessScreens = OTPAdapterConfiguration.ShowSuccessScreensField.showSuccessScreens(configuration);
    showErrorScreens = OTPAdapterConfiguration.ShowErrorScreensField.showErrorScreens(configuration);
    otpGeneratorSecret = OTPAdapterConfiguration.OtpGeneratorSecretField.getOtpGeneratorSecret(configuration);

    messageKeyToAttributeMap =
        OTPAdapterConfiguration.NotificationPublisherTable.getMessageKeyToAttributeMap(configuration);
    deviceTypeToMessageKeyMap =
        OTPAdapterConfiguration.NotificationPublisherTable.deviceTypeToMessageKeyMap(configuration);
    // Template support receives the device type to message key map so it can label masked devices
    // on rendered pages.
    otpAdapterTemplateSupport = new OtpAdapterTemplateSupport(deviceTypeToMessageKeyMap);

    this.configuration = configuration;
    this.deviceSelection = configuration.getFieldValue(Constants.DEVICE_SELECTION_FIELD);
    this.userPreferenceDatasourceAttribute = configuration.getFieldValue(Constants.USER_PREFERENCE_DATASTORE_ATTR_FIELD);

    // This field holds either the chained-attributes marker or a data source ID; the ID is matched
    // against the data source list below.
    String attributeSource = configuration.getFieldValue(Constants.USERINFO_DATA_STORE_FIELD);
    if (attributeSource.equals(Constants.ATTRIBUTE_SOURCE_CHAINED_ATTRIBUTES)) {
      this.useChainedAttributes = true;
    } else {
      this.useChainedAttributes = false;
    }
    String configuredDatasourceId = configuration.getFieldValue(Constants.USERINFO_DATA_STORE_FIELD);
    this.datastoreSearchFilter = configuration.getFieldValue(Constants.SEARCH_STRING_FIELD);

    // Data sources are fetched from the management factory on each configure call.
    DataSourceManager dataSourceManager = MgmtFactory.getDataSourceManager();

    this.notificationPublisherTableLookup = new HashMap<>();
    Collection<DataSource> custDataSources = dataSourceManager.getAllDataSources();
    // Only the data source whose ID equals the configured value sets dataSourceType; with no
    // match, no helper is built and the type field keeps its previous value.
    for (DataSource ds : custDataSources) {
      String dsId = ds.getId();
      if (dsId.equals(configuredDatasourceId)) {
        this.dataSourceType = ds.getDSType();
        this.dataSourceId = configuredDatasourceId;
        if (this.dataSourceType == DataSource.DSType.JDBC) {
          jdbcUtil = new JDBCUtil(this.dataSourceId);
        } else if (this.dataSourceType == DataSource.DSType.LDAP) {
          DirContextFactory dirContextFactory = new DefaultDirContextFactory();
          LdapDao ldapDao = new DefaultLdapDao(dirContextFactory);
          LdapInfo ldapInfo = new DataSourceAccessor().getLdapInfo(this.dataSourceId);
          ldapUtil = new LDAPUtil(ldapDao, ldapInfo, configuration);
        } else if (this.dataSourceType == DataSource.DSType.Other) {
          CustomDataSource customDataSource = dataSourceManager.getCustomDataSource(this.dataSourceId);
          CustomDataSourceDriver attrDriver = customDataSource.getDriver();
          // The driver may not be loaded yet, so loading is triggered once and the driver is read
          // again.
          if (attrDriver == null) {
            dataSourceManager.loadCustomDataSourceDriver(customDataSource);
            attrDriver = customDataSource.getDriver();
          }
          if (attrDriver != null && customDataSource.getDriverClassName().equals(P14C_DRIVER_CLASS_NAME)) {
            p14CUtil = new P14CUtil(this.dataSourceId, configuration);
            this.isDatastoreP14C = true;
          } else if (attrDriver != null && customDataSource.getDriverClassName().equals(REST_API_DRIVER_CLASS_NAME)) {
            restapiUtil = new RESTAPIUtil(this.dataSourceId, configuration);
            this.isDatastoreRESTAPI = true;
          }
        }
      }
    }

    // Each row ties a publisher plugin to a message key and the data store attribute holding that
    // contact.
    Table publishersTable = configuration.getTable(Constants.NOTIFICATION_PUBLISHER_TABLE_NAME);
    NotificationPublisherPluginManager notificationPublisherPluginManager =
        MgmtFactory.getNotificationPublisherPluginManager();

    for (Row publisherRow : publishersTable.getRows()) {
      String notificationPublisherDesc = publisherRow.getFieldValue(Constants.TABLE_PUBLISHER_FIELD);
      String messageKey = publisherRow.getFieldValue(Constants.TABLE_MESSAGE_KEY_FIELD);
      String dsContactAttrName = publisherRow.getFieldValue(Constants.TABLE_DATASTORE_CONTACT_ATTRIBUTE_FIELD);
      // The plugin is resolved by the description stored in the row; getNotificationSenderPlugin
      // may return null, and invokeNotificationPublisher then declines to send.
      NotificationPublisherPlugin notificationPublisherPlugin =
          notificationPublisherPluginManager.getNotificationSenderPlugin(notificationPublisherDesc);
      NotificationPublisherRowData rowData = new NotificationPublisherRowData();
      rowData.setNotificationPublisherPlugin(notificationPublisherPlugin);
      rowData.setMessageKey(messageKey);
      rowData.setDatastoreAttributeName(dsContactAttrName);
      // The message template is derived from the message key and later passed to the plugin as its
      // template setting.
      String templateFile = TemplateHelper.getTemplateFile(messageKey);
      rowData.setConfigurationTemplate(templateFile);
      // Upper-casing the key lets a preference value such as sms match a row whose key is SMS.
      this.notificationPublisherTableLookup.put(messageKey.toUpperCase(), rowData);
      this.notificationPublisherList.add(rowData);
    }

    // Forces the first lookup after reconfiguration to load fresh device data instead of reusing
    // cached device data.
    reloadDevices = true;

    unpairedUsersFailureMode = OTPAdapterConfiguration.UnpairedUsersFailureModeField.getUnpairedUsersFailureMode(configuration);
    authenticationErrorFailureMode = OTPAdapterConfiguration.AuthenticationErrorFailureModeField.getAuthenticationErrorFailureMode(configuration);

  }

  @Override
  public PluginApiSpec getApiSpec() {
    // The API spec lists the states this adapter can report, as supplied by
    // OtpAdapterAuthnApiSupport.
    List<AuthnStateSpec<?>> authnStateSpecs = OtpAdapterAuthnApiSupport.getAuthnStateSpecs();

    return new PluginApiSpec(authnStateSpecs);
  }

  /**
   * Returns the device data cached in transaction state unless a reload is pending; after a load
   * the data is stored back, so later steps in the same transaction see the same device list and
   * IDs.
   */
  private DeviceData getDeviceData(Map<String, Object> chainedAttributes, String username,
                                   TransactionalStateSupportHelper transactionalStateSupportHelper) {
    DeviceData deviceData = transactionalStateSupportHelper.getDeviceData();

    // A null chainedAttributes argument selects the data store path; lookupAuthN passes null
    // exactly when chained attributes are turned off.
    if (reloadDevices || deviceData == null) {
      if (chainedAttributes == null) {
        deviceData = lookupDeviceData(username);
      } else {
        deviceData = getDeviceDataFromChainedAttributes(chainedAttributes);
      }
      transactionalStateSupportHelper.setDeviceData(deviceData);
      reloadDevices = false;
    }

    return deviceData;
  }

  /**
   * Builds the same attribute-to-value map a data store query would return, taken from chained
   * attributes, so device translation is shared with the data store path.
   */
  private DeviceData getDeviceDataFromChainedAttributes(Map<String, Object> chainedAttributes) {
    Map<String, String> dataStoreResult = new HashMap<>();

    // get attributes to retrieve from notification publisher attribute contact mappings
    Table publishersTable = configuration.getTable(Constants.NOTIFICATION_PUBLISHER_TABLE_NAME);

    // One contact attribute is read per publisher row; an attribute absent from the chained map
    // yields no entry and so no device.
    for (Row publisherRow : publishersTable.getRows()) {
      String dataStoreContactAttribute = publisherRow.getFieldValue(Constants.TABLE_DATASTORE_CONTACT_ATTRIBUTE_FIELD);

      // search the specified attributes name in the chained attributes input parameters
      AttributeValue chainedAttributeValue = (AttributeValue) chainedAttributes.get(dataStoreContactAttribute);

      if (chainedAttributeValue != null) {
        String dataStoreContactAttributeValue = chainedAttributeValue.getValue();
        // Blank values are skipped, so an empty phone or email attribute does not produce a
        // device.
        if (!StringUtils.isBlank(dataStoreContactAttributeValue)) {
          dataStoreResult.put(dataStoreContactAttribute, dataStoreContactAttributeValue);
        }
      }
    }

    // The preference attribute is copied too, so retrievePreferredDevice can read it from the same
    // map.
    if (StringUtils.isNotBlank(userPreferenceDatasourceAttribute)) {
      AttributeValue chainedAttributeValue = (AttributeValue) chainedAttributes.get(userPreferenceDatasourceAttribute);
      if (chainedAttributeValue != null) {
        String userPreferenceDatasourceAttributeValue = chainedAttributeValue.getValue();
        if (!StringUtils.isBlank(userPreferenceDatasourceAttributeValue)) {
          dataStoreResult.put(userPreferenceDatasourceAttribute, userPreferenceDatasourceAttributeValue);
        }
      }
    }

    // Devices are translated first because the preferred device is chosen from this list.
    List<Device> devices = retrieveDevices(dataStoreResult);

    Device preferredDevice = retrievePreferredDevice(dataStoreResult, devices);

    return new DeviceData(devices, preferredDevice);
  }

  /**
   * Data store path: queries by user ID, then translates devices and picks the preferred one
   * exactly as the chained path does.
   */
  private DeviceData lookupDeviceData(String username) {
    Map<String, String> dataStoreResult = getUserInfoFromDataStore(username);
    List<Device> devices = retrieveDevices(dataStoreResult);

    Device preferredDevice = retrievePreferredDevice(dataStoreResult, devices);

    return new DeviceData(devices, preferredDevice);
  }

  private List<Device> retrieveDevices(Map<String, String> dataStoreResult) {
    // A new translator is built per call from the message key to attribute map, so it reflects the
    // latest configuration.
    DeviceTranslator deviceTranslator = new DeviceTranslator(messageKeyToAttributeMap);
    return deviceTranslator.translateFromResultMap(dataStoreResult);
  }

  /**
   * Picks the device to use without asking the user; a null result with more than one device makes
   * getStatus ask the user to choose.
   */
  private Device retrievePreferredDevice(Map<String, String> dataStoreResult, List<Device> devices) {
    if (StringUtils.isNotBlank(userPreferenceDatasourceAttribute) &&
        StringUtils.isNotBlank(dataStoreResult.get(userPreferenceDatasourceAttribute))) {
      // The stored preference is upper-cased to match the lookup keys; for example, a preference
      // of email becomes EMAIL and is honoured only if a publisher row has that key.
      String deviceType = dataStoreResult.get(userPreferenceDatasourceAttribute).toUpperCase();
      NotificationPublisherRowData notificationPublisherRowData = notificationPublisherTableLookup.get(deviceType);

      if (notificationPublisherRowData != null) {
        return DeviceUtils.fromDeviceType(devices, deviceType);
      } else {
        LOG.debug("No preferred device selected. No matching notification publisher was found for device type: ["
            + deviceType + "] for user preference data source attribute: " + userPreferenceDatasourceAttribute);
      }
    }
    // In use-first mode, rows are scanned in table order and the first row type the user has a
    // device for wins; for example, with rows SMS then EMAIL and only an email device, EMAIL is
    // chosen.
    if (Constants.DEVICE_SELECTION_USE_FIRST.equals(deviceSelection)) {
      String deviceType = null;
      for (NotificationPublisherRowData row : notificationPublisherList) {
        String key = row.getMessageKey().toUpperCase();
        Device device = DeviceUtils.fromDeviceType(devices, key);
        if (device != null) {
          deviceType = row.getMessageKey().toUpperCase();
          break;
        }
      }
      return DeviceUtils.fromDeviceType(devices, deviceType);
    }
    // Any other selection mode leaves the choice to the user when there are several devices.
    return null;

  }

  /**
   * Returns attribute name to value pairs for the user from whichever data store configure bound;
   * an unmatched type leaves the map empty.
   */
  private Map<String, String> getUserInfoFromDataStore(String userId) {

    HashMap<String, String> result = new HashMap<>();
    if (dataSourceType == DataSource.DSType.JDBC) {
      String configuredQueryWithPattern = configuration.getFieldValue(Constants.SEARCH_STRING_FIELD);
      JDBCUtil.PreparedStatementInfo psInfo = jdbcUtil.getPreparedStatementInfo(configuredQueryWithPattern);
      // bind the user ID to every placeholder of the prepared statement
      List<String> substitutedParamValues = new ArrayList<>();
      // Every placeholder gets the same user ID; for example, a query with two question marks is
      // bound as (userId, userId).
      for (int i = 0; i < psInfo.getParameterCount(); i++) {
        substitutedParamValues.add(userId);
      }
      result = jdbcUtil.getDataFromJDBCDataSourceWithPreparedStatement(
          psInfo.getPreparedStatement(),
          substitutedParamValues);
    } else if (dataSourceType == DataSource.DSType.LDAP) {
      result = ldapUtil.getDataFromLDAPDataSource(userId);
    } else if (dataSourceType == DataSource.DSType.Other) {
      // A custom data store with neither recognized driver returns the empty map, which yields no
      // devices.
      if (isDatastoreP14C) {
        result = p14CUtil.getDataFromP14CDataSource(userId);
      } else if (isDatastoreRESTAPI) {
        result = restapiUtil.getDataFromRESTAPIDataSource(userId);
      }
    }
    return result;
  }

  /**
   * The nonce is created once per transaction and then reused, so every send and every check in
   * the flow derive the same passcode.
   */
  private String getNonce(TransactionalStateSupportHelper transactionalStateSupportHelper) {
    String nonce = transactionalStateSupportHelper.getNonce();
    if (nonce == null) {
      nonce = CryptoUtil.generateNonce();
      transactionalStateSupportHelper.setNonce(nonce);
    }
    return nonce;
  }

  /**
   * Builds the moving factor from the tracking ID bytes followed by the decoded nonce bytes, then
   * derives an OTP of the configured length with the decoded secret.
   */
  private String generateOtp(String tid, String nonce) throws DecoderException, InvalidKeyException,
      NoSuchAlgorithmException {
    byte[] nonceBytes = Hex.decodeHex(nonce);
    // getBytes uses the platform default charset; for example, a 3-character ASCII tracking ID and
    // a 16-hex-digit nonce give 3 + 8 = 11 bytes.
    byte[] movingFactorBytes = ArrayUtils.addAll(tid.getBytes(), nonceBytes);
    byte[] secretBytes = Hex.decodeHex(otpGeneratorSecret);

    return OtpGenerator.generateOtp(secretBytes, movingFactorBytes, otpLength);
  }

  /**
   * Looks up the publisher row by the device type and hands it the passcode, the device target and
   * the user's locale tag; a failed publish is only logged, so the flow still shows the OTP entry
   * page.
   */
  private void sendOtp(HttpServletRequest req, String otp, Device device) {
    String deviceType = device.getType();

    String deviceTarget = device.getTarget();
    // The locale is sent as a language tag so the publisher can localize the message.
    String locale = LocaleUtil.getUserLocale(req).toLanguageTag();

    NotificationPublisherRowData notificationPublisherRowData = notificationPublisherTableLookup.get(deviceType);
    LOG.debug("Initiating OTP for device: " + deviceType);

    boolean otpSendSuccessful = invokeNotificationPublisher(notificationPublisherRowData, deviceTarget, locale, otp);
    if (!otpSendSuccessful) {
      LOG.debug("Unable to publish OTP for device type " + deviceType);
    }
  }

  /**
   * Returns true only when the plugin reports SUCCESS; it sends nothing when the plugin is missing
   * or the passcode or destination is blank.
   */
  private boolean invokeNotificationPublisher(NotificationPublisherRowData notificationPublisherRowData,
                                              String destinationAddress, String localeConfig, String otpPassCode) {
    NotificationPublisherPlugin notificationPublisherPlugin = notificationPublisherRowData.getNotificationPublisherPlugin();
    if ((notificationPublisherPlugin != null) && (!StringUtils.isBlank(otpPassCode)) && (!StringUtils.isBlank(destinationAddress))) {
      // The passcode travels in the data map, while routing details (destination, locale,
      // template, event type) travel in the configuration map.
      Map<String, String> data = new HashMap<>();
      data.put(Constants.NotificationPluginData.OTP.value, otpPassCode);

      Map<String, String> configuration = new HashMap<>();
      configuration.put("com.teltatec.notification.config.destination.address",
          destinationAddress);
      configuration.put(Constants.NotificationPluginData.LOCALE_CONFIG.value, localeConfig);
      configuration.put(Constants.NotificationPluginData.MESSAGE_TEMPLATE_CONFIG.value,
          notificationPublisherRowData.getConfigurationTemplate());
      configuration.put(Constants.NotificationPluginData.EVENT_TYPE_CONFIG.value, Constants.NOTIFICATION_PUBLISHER_EVENT_SEND_OTP);

      PublishResult publishResult = notificationPublisherPlugin.publishNotification(
          Constants.NOTIFICATION_PUBLISHER_EVENT_SEND_OTP,
          data,
          configuration);
      if (publishResult.getNotificationStatus() == PublishResult.NOTIFICATION_STATUS.SUCCESS) {
        return true;
      } else {
        return false;
      }
    }

    LOG.debug("Could not invoke notification plugin");
    return false;
  }

  /**
   * A missing count is read as zero, so the first check in a transaction starts from 0.
   */
  private int getOtpAttempts(TransactionalStateSupportHelper transactionalStateSupportHelper) {
    Integer otpAttempts = transactionalStateSupportHelper.getOtpAttempts();
    if (otpAttempts == null) {
      otpAttempts = 0;
    }
    return otpAttempts;
  }

  /**
   * The count is read, incremented and written back; the sequence does not lock shared state.
   */
  private void incrementOtpAttempts(TransactionalStateSupportHelper transactionalStateSupportHelper) {
    int otpAttempts = getOtpAttempts(transactionalStateSupportHelper);
    otpAttempts++;
    transactionalStateSupportHelper.setOtpAttempts(otpAttempts);
  }

  /**
   * Tracked per device, so switching devices sends a first passcode without counting it as a
   * resend.
   */
  private boolean otpSent(TransactionalStateSupportHelper transactionalStateSupportHelper, String deviceId) {
    Boolean otpSent = transactionalStateSupportHelper.getOtpSent(deviceId);
    if (otpSent == null) {
      otpSent = false;
    }
    return otpSent;
  }

  /**
   * Also per device; cleanup in lookupAuthN removes these entries by device ID.
   */
  private int getOtpResends(TransactionalStateSupportHelper transactionalStateSupportHelper, String deviceId) {
    Integer otpResends = transactionalStateSupportHelper.getOtpResends(deviceId);
    if (otpResends == null) {
      otpResends = 0;
    }
    return otpResends;
  }

  private void incrementOtpResends(TransactionalStateSupportHelper transactionalStateSupportHelper, String deviceId) {
    int otpResends = getOtpResends(transactionalStateSupportHelper, deviceId);
    otpResends++;
    transactionalStateSupportHelper.setOtpResends(otpResends, deviceId);
  }

  /**
   * Stays false until handleCheckOtpRequest accepts a passcode.
   */
  private boolean otpVerified(TransactionalStateSupportHelper transactionalStateSupportHelper) {
    Boolean otpVerified = transactionalStateSupportHelper.getOtpVerified();
    if (otpVerified == null) {
      otpVerified = false;
    }
    return otpVerified;
  }

  /**
   * Recomputes the expected passcode from the same tracking ID and nonce used when sending, then
   * compares it with the user's input.
   */
  private boolean isInvalidOtp(String tid, String nonce, String actualOtp) throws NoSuchAlgorithmException,
      InvalidKeyException, DecoderException {
    String expectedOtp = generateOtp(tid, nonce);
    return !OtpValidator.isValidOtp(expectedOtp, actualOtp);
  }

  /**
   * Renders the page or API response for the current status and always returns IN_PROGRESS, except
   * when a resend-limit result is returned from the first send.
   */
  private AuthnAdapterResponse handleStatusRequest(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> inParameters, TransactionalStateSupportHelper transactionalStateSupportHelper, String status, List<Device> devices, Device preferredDevice, String username, String tid) throws IOException, InvalidKeyException, NoSuchAlgorithmException, AuthnErrorException, DecoderException {
    if (StateSpec.DEVICE_SELECTION_REQUIRED.getStatus().equals(status)) {
      List<MaskedDevice> maskedDevices = DeviceUtils.maskDevices(devices);
      if (authnApiSupport.isApiRequest(req)) {
        otpAdapterAuthnApiSupport.writeDeviceSelectionRequiredResponse(req, resp, username, maskedDevices);
      } else {
        otpAdapterTemplateSupport.renderDeviceSelectionTemplate(req, resp, inParameters, maskedDevices);
      }
    } else if (StateSpec.OTP_REQUIRED.getStatus().equals(status)) {
      // A null reference means the OTP-required state was reached without an explicit choice, so
      // the preferred device, or else the only device, is picked and the passcode is sent once.
      ResourceRef selectedDeviceRef = transactionalStateSupportHelper.getSelectedDeviceRef();
      if (selectedDeviceRef == null) {
        String id;
        if (preferredDevice == null) {
          selectedDeviceRef = new ResourceRef();
          // getStatus gives OTP_REQUIRED with no preference only when there is at most one device,
          // and devices is non-empty here, so index 0 is that device.
          id = devices.get(0).getId();
        } else {
          selectedDeviceRef = new ResourceRef();
          id = preferredDevice.getId();
        }
        selectedDeviceRef.setId(id);
        // Stored before sending because sendOtp reads the selection from transaction state.
        transactionalStateSupportHelper.setSelectedDeviceRef(selectedDeviceRef);
        try {
          sendOtp(req, transactionalStateSupportHelper, devices, tid);
        } catch (OtpResendLimitException ignored) {
          Device selectedDevice = DeviceUtils.fromSelectedDeviceRef(devices, selectedDeviceRef);
          MaskedDevice maskedSelectedDevice = MaskedDevice.fromDevice(selectedDevice);
          return handleOtpResendLimitException(req, resp, inParameters, maskedSelectedDevice);
        }
      }
      // API replies list every masked device, while the HTML page shows only the selected one.
      List<MaskedDevice> maskedDevices = DeviceUtils.maskDevices(devices);
      if (authnApiSupport.isApiRequest(req)) {
        otpAdapterAuthnApiSupport.writeOtpRequiredResponse(req, resp, username, maskedDevices, selectedDeviceRef);
      } else {
        Device selectedDevice = DeviceUtils.fromSelectedDeviceRef(devices, selectedDeviceRef);
        MaskedDevice maskedSelectedDevice = MaskedDevice.fromDevice(selectedDevice);
        otpAdapterTemplateSupport.renderOtpRequiredTemplate(req, resp, inParameters, maskedSelectedDevice);
      }
    } else if (CommonStateSpec.OTP_VERIFIED.getStatus().equals(status)) {
      if (authnApiSupport.isApiRequest(req)) {
        otpAdapterAuthnApiSupport.writeOtpVerifiedResponse(req, resp);
      } else {
        otpAdapterTemplateSupport.renderOtpVerifiedResponse(req, resp, inParameters);
      }
    } else if (CommonStateSpec.MFA_FAILED.getStatus().equals(status)) {
      // The failure code was stored by handleCheckOtpRequest; the map turns it into the API error
      // detail or the template message key.
      MfaFailure.Code mfaFailureCode = transactionalStateSupportHelper.getMfaFailureCode();
      MfaFailure mfaFailure = MFA_FAILURE_CODE_MAP.get(mfaFailureCode);

      if (authnApiSupport.isApiRequest(req)) {
        AuthnErrorDetailSpec authnErrorDetailSpec = mfaFailure.getAuthnErrorDetailSpec();
        String code = authnErrorDetailSpec.getCode();
        String message = authnErrorDetailSpec.getMessage();
        String userMessageKey = authnErrorDetailSpec.getUserMessageKey();
        String userMessage = LanguagePackMessagesSupport.getOtpAdapterMessage(req, userMessageKey);
        otpAdapterAuthnApiSupport.writeMfaFailedResponse(req, resp, code, message, userMessage);
      } else {
        otpAdapterTemplateSupport.renderMfaFailedResponse(req, resp, inParameters,
            mfaFailure.getErrorMessageKey());
      }
    }

    AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
    authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
    return authnAdapterResponse;
  }

  /**
   * Derives the state from transaction data: with no selection it is device selection when there
   * are several devices and no preferred one, and OTP required otherwise; with a selection the
   * order of checks is verified, then failed, then OTP required.
   */
  private String getStatus(TransactionalStateSupportHelper transactionalStateSupportHelper, List<Device> devices, Device preferredDevice) {
    String status;
    ResourceRef selectedDeviceRef = transactionalStateSupportHelper.getSelectedDeviceRef();
    if (selectedDeviceRef == null) {
      // For example, two devices and no preference give DEVICE_SELECTION_REQUIRED, while one
      // device, or two with a preferred one, give OTP_REQUIRED.
      if (devices.size() > 1 && preferredDevice == null) {
        status = StateSpec.DEVICE_SELECTION_REQUIRED.getStatus();
      } else {
        status = StateSpec.OTP_REQUIRED.getStatus();
      }
    } else if (otpVerified(transactionalStateSupportHelper)) {
      status = CommonStateSpec.OTP_VERIFIED.getStatus();
    } else if (transactionalStateSupportHelper.getMfaFailureCode() != null) {
      status = CommonStateSpec.MFA_FAILED.getStatus();
    } else {
      status = StateSpec.OTP_REQUIRED.getStatus();
    }
    return status;
  }

  /**
   * Sends the passcode to the selected device and counts resends: the first send sets the
   * per-device sent flag, and each later send increments the resend count until it equals
   * maxOtpResends.
   */
  private void sendOtp(HttpServletRequest req, TransactionalStateSupportHelper transactionalStateSupportHelper, List<Device> devices, String tid) throws NoSuchAlgorithmException, InvalidKeyException, DecoderException, OtpResendLimitException {
    ResourceRef selectedDeviceRef = transactionalStateSupportHelper.getSelectedDeviceRef();
    Device device = DeviceUtils.fromSelectedDeviceRef(devices, selectedDeviceRef);
    if (otpSent(transactionalStateSupportHelper, device.getId())) {
      int otpResends = getOtpResends(transactionalStateSupportHelper, device.getId());
      // For example, with maxOtpResends 2, the first call marks the device sent, the next two
      // raise the count to 1 and then 2, and the fourth call throws without sending.
      if (otpResends == maxOtpResends) {
        throw new OtpResendLimitException();
      } else {
        incrementOtpResends(transactionalStateSupportHelper, device.getId());
      }
    } else {
      transactionalStateSupportHelper.setOtpSent(true, device.getId());
    }
    // The nonce is fetched, or created, only after the limit check, so a refused resend leaves
    // transaction state unchanged apart from the counters.
    String nonce = getNonce(transactionalStateSupportHelper);
    String otp = generateOtp(tid, nonce);
    sendOtp(req, otp, device);
  }

  /**
   * A request counts as device selection if either the form support or the API support recognizes
   * it.
   */
  private boolean isSelectDeviceRequest(HttpServletRequest req) {
    return otpAdapterTemplateSupport.isSelectDeviceRequest(req)
        || otpAdapterAuthnApiSupport.isSelectDeviceRequest(req);
  }

  /**
   * Validates the chosen device, stores it, sends the passcode and shows the OTP entry step; an
   * invalid choice is reported differently for API calls and form posts.
   */
  private AuthnAdapterResponse handleSelectDeviceRequest(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> inParameters, TransactionalStateSupportHelper transactionalStateSupportHelper, List<Device> devices, String username, String tid) throws AuthnErrorException, IOException, NoSuchAlgorithmException, InvalidKeyException, DecoderException {
    ResourceRef selectedDeviceRef = SELECTED_DEVICE_REF_PARAM_MAPPING.getValue(req);

    // isValidDevice checks the reference against the devices loaded for this transaction.
    if (!DeviceUtils.isValidDevice(devices, selectedDeviceRef)) {
      // API callers get a validation error carrying the invalid-device detail; lookupAuthN writes
      // it and keeps the flow IN_PROGRESS.
      if (authnApiSupport.isApiRequest(req)) {
        AuthnError authnError = CommonErrorSpec.VALIDATION_ERROR.makeInstance();
        authnError.setDetails(Collections.singletonList(CommonErrorDetailSpec.INVALID_DEVICE.makeInstance()));
        throw new AuthnErrorException(authnError);
      } else {
        // An empty ID from the form means nothing was chosen, so the stored selection is removed
        // and the device list is shown again.
        if (selectedDeviceRef.getId().isEmpty()) {
          // re-render device-selection screen
          transactionalStateSupportHelper.removeSelectedDeviceRef();
          List<MaskedDevice> maskedDevices = DeviceUtils.maskDevices(devices);
          otpAdapterTemplateSupport.renderDeviceSelectionTemplate(req, resp, inParameters, maskedDevices);
          AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
          authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
          return authnAdapterResponse;
        } else {
          // A non-empty ID that matches no device ends the flow with FAILURE, which also clears
          // transaction state.
          LOG.getLogger().error(
              "An invalid device ID was selected. Please ensure that the device selection logic is not modified during customization.");
          AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
          authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
          return authnAdapterResponse;
        }
      }
    }

    // The selection must be stored before sendOtp, which reads it back from transaction state to
    // find the device.
    transactionalStateSupportHelper.setSelectedDeviceRef(selectedDeviceRef);
    try {
      sendOtp(req, transactionalStateSupportHelper, devices, tid);
    } catch (OtpResendLimitException ignored) {
      Device selectedDevice = DeviceUtils.fromSelectedDeviceRef(devices, selectedDeviceRef);
      MaskedDevice maskedSelectedDevice = MaskedDevice.fromDevice(selectedDevice);
      return handleOtpResendLimitException(req, resp, inParameters, maskedSelectedDevice);
    }
    List<MaskedDevice> maskedDevices = DeviceUtils.maskDevices(devices);

    if (authnApiSupport.isApiRequest(req)) {
      otpAdapterAuthnApiSupport.writeOtpRequiredResponse(req, resp, username, maskedDevices,
          selectedDeviceRef);
    } else {
      Device selectedDevice = DeviceUtils.fromSelectedDeviceRef(devices, selectedDeviceRef);
      MaskedDevice maskedSelectedDevice = MaskedDevice.fromDevice(selectedDevice);
      otpAdapterTemplateSupport.renderOtpRequiredTemplate(req, resp, inParameters, maskedSelectedDevice);
    }

    AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
    authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
    return authnAdapterResponse;
  }

  private boolean isCheckOtpRequest(HttpServletRequest req) {
    return otpAdapterTemplateSupport.isCheckOtpRequest(req)
        || otpAdapterAuthnApiSupport.isCheckOtpRequest(req);
  }

  /**
   * Counts the attempt, accepts a matching passcode when no failure is recorded, and otherwise
   * reports either the attempts limit or an invalid passcode.
   */
  private AuthnAdapterResponse handleCheckOtpRequest(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> inParameters, TransactionalStateSupportHelper transactionalStateSupportHelper, List<Device> devices, String tid, String username) throws AuthnErrorException, IOException, NoSuchAlgorithmException, InvalidKeyException, DecoderException {
    String otp = OTP_PARAM_MAPPING.getValue(req);
    String nonce = getNonce(transactionalStateSupportHelper);

    // Attempts stop growing once a failure code is set, so the count stays at the limit.
    if (transactionalStateSupportHelper.getMfaFailureCode() == null) {
      incrementOtpAttempts(transactionalStateSupportHelper);
    }
    // A recorded failure blocks success, so even a correct passcode entered after the limit is
    // rejected.
    if (transactionalStateSupportHelper.getMfaFailureCode() == null && !isInvalidOtp(tid, nonce, otp)) {
      // The verified flag lets a later continue request finish the flow and makes getStatus report
      // OTP_VERIFIED.
      transactionalStateSupportHelper.setOtpVerified(true);
      if (authnApiSupport.isApiRequest(req)) {
        otpAdapterAuthnApiSupport.writeOtpVerifiedResponse(req, resp);
      } else {
        if (showSuccessScreens) {
          otpAdapterTemplateSupport.renderOtpVerifiedResponse(req, resp, inParameters);
        } else {
          // With success screens off, a form post finishes the flow at once and returns SUCCESS
          // with the output attributes.
          return handleContinueAuthenticationRequest(transactionalStateSupportHelper, username);
        }
      }

      AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
      authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
      return authnAdapterResponse;
    }

    // OTP was invalid
    int otpAttempts = getOtpAttempts(transactionalStateSupportHelper);
    // For example, with maxOtpAttempts 3, the third wrong passcode brings the count to 3 and
    // records the failure; because the count no longer grows, every later check comes back here
    // and repeats the failure reply.
    if (otpAttempts == maxOtpAttempts) {
      transactionalStateSupportHelper.setMfaFailureCode(MfaFailure.Code.OTP_ATTEMPTS_LIMIT);

      MfaFailure mfaFailure = MFA_FAILURE_CODE_MAP.get(MfaFailure.Code.OTP_ATTEMPTS_LIMIT);

      if (authnApiSupport.isApiRequest(req)) {
        AuthnErrorDetailSpec authnErrorDetailSpec = mfaFailure.getAuthnErrorDetailSpec();
        String code = authnErrorDetailSpec.getCode();
        String message = authnErrorDetailSpec.getMessage();
        String userMessageKey = authnErrorDetailSpec.getUserMessageKey();
        String userMessage = LanguagePackMessagesSupport.getOtpAdapterMessage(req, userMessageKey);
        otpAdapterAuthnApiSupport.writeMfaFailedResponse(req, resp, code, message, userMessage);
      } else {
        // With error screens off, a form post ends the flow with FAILURE, which clears transaction
        // state; with them on, the error page is shown and the flow stays IN_PROGRESS.
        if (showErrorScreens) {
          otpAdapterTemplateSupport.renderMfaFailedResponse(req, resp, inParameters,
              mfaFailure.getErrorMessageKey());
        } else {
          AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
          authnAdapterResponse.setErrorMessage(
              "The user performed too many unsuccessful passcode attempts.");
          authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
          return authnAdapterResponse;
        }
      }

      AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
      authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
      return authnAdapterResponse;
    } else {
      if (authnApiSupport.isApiRequest(req)) {
        AuthnError authnError = CommonErrorSpec.INVALID_REQUEST.makeInstance();
        AuthnErrorDetail authnErrorDetail = CommonErrorDetailSpec.INVALID_OTP.makeInstance();
        String userMessage = LanguagePackMessagesSupport.getOtpAdapterMessage(req, "authn.api.invalid.otp");
        authnErrorDetail.setUserMessage(userMessage);
        authnError.setDetails(Collections.singletonList(authnErrorDetail));
        throw new AuthnErrorException(authnError);
      } else {
        ResourceRef selectedDeviceRef = transactionalStateSupportHelper.getSelectedDeviceRef();
        Device selectedDevice = DeviceUtils.fromSelectedDeviceRef(devices, selectedDeviceRef);
        MaskedDevice maskedSelectedDevice = MaskedDevice.fromDevice(selectedDevice);
        otpAdapterTemplateSupport.renderOtpRequiredTemplate(req, resp, inParameters,
            maskedSelectedDevice, "invalid.otp");
      }

      AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
      authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
      return authnAdapterResponse;
    }
  }

  /**
   * A resend is recognized by either the API support or the form support.
   */
  private boolean isResendOtpRequest(HttpServletRequest req) {
    return otpAdapterAuthnApiSupport.isResendOtpRequest(req)
        || otpAdapterTemplateSupport.isResendOtpRequest(req);
  }

  /**
   * Sends the passcode again to the device already selected in this transaction and shows the
   * entry step; sendOtp enforces the resend limit.
   */
  private AuthnAdapterResponse handleResendOtpRequest(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> inParameters, TransactionalStateSupportHelper transactionalStateSupportHelper, List<Device> devices, String username, String tid) throws AuthnErrorException, NoSuchAlgorithmException, InvalidKeyException, DecoderException, IOException, AuthnAdapterException {
    ResourceRef selectedDeviceRef = transactionalStateSupportHelper.getSelectedDeviceRef();
    // If the stored selection no longer matches the loaded devices, the exception leaves the
    // response null, so lookupAuthN's finally clears the transaction state.
    if (!DeviceUtils.isValidDevice(devices, selectedDeviceRef)) {
      throw new AuthnAdapterException(
          "The selected device is invalid due to a configuration change.");
    }

    try {
      sendOtp(req, transactionalStateSupportHelper, devices, tid);
    } catch (OtpResendLimitException ignored) {
      Device selectedDevice = DeviceUtils.fromSelectedDeviceRef(devices, selectedDeviceRef);
      MaskedDevice maskedSelectedDevice = MaskedDevice.fromDevice(selectedDevice);
      return handleOtpResendLimitException(req, resp, inParameters, maskedSelectedDevice);
    }

    List<MaskedDevice> maskedDevices = DeviceUtils.maskDevices(devices);
    if (authnApiSupport.isApiRequest(req)) {
      otpAdapterAuthnApiSupport.writeOtpRequiredResponse(req, resp, username, maskedDevices,
          selectedDeviceRef);
    } else {
      Device selectedDevice = DeviceUtils.fromSelectedDeviceRef(devices, selectedDeviceRef);
      MaskedDevice maskedSelectedDevice = MaskedDevice.fromDevice(selectedDevice);
      otpAdapterTemplateSupport.renderOtpRequiredTemplate(req, resp, inParameters, maskedSelectedDevice);
    }

    AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
    authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
    return authnAdapterResponse;
  }

  private boolean isCancelAuthnRequest(HttpServletRequest req) {
    return otpAdapterAuthnApiSupport.isCancelAuthnRequest(req)
        || otpAdapterTemplateSupport.isCancelAuthnRequest(req);
  }

  /**
   * Cancelling ends the flow with FAILURE and an error message; no response body is written here.
   */
  private AuthnAdapterResponse handleCancelAuthnRequest() {
    AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
    authnAdapterResponse.setErrorMessage("User cancelled authentication.");
    authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
    return authnAdapterResponse;
  }

  private boolean isContinueAuthenticationRequest(HttpServletRequest req) {
    return otpAdapterAuthnApiSupport.isContinueAuthenticationRequest(req)
        || otpAdapterTemplateSupport.isContinueAuthenticationRequest(req);
  }

  /**
   * Builds the SUCCESS response with output attributes from the device data and selection kept in
   * transaction state, so it must run before lookupAuthN's cleanup clears them.
   */
  private AuthnAdapterResponse handleContinueAuthenticationRequest(TransactionalStateSupportHelper transactionalStateSupportHelper, String username) {
    AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
    authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);
    // setting out parameters
    DeviceData deviceData = transactionalStateSupportHelper.getDeviceData();
    ResourceRef selectedDeviceRef = transactionalStateSupportHelper.getSelectedDeviceRef();
    Device selectedDevice = DeviceUtils.fromSelectedDeviceRef(deviceData.getDevices(), selectedDeviceRef);
    // The OTP method reported is the message key mapped from the selected device's type.
    String otpMethod = deviceTypeToMessageKeyMap.get(selectedDevice.getType());
    authnAdapterResponse.setAttributeMap(fulfillAttributeMap(username, otpMethod, selectedDevice.getTarget()));
    return authnAdapterResponse;
  }

  /**
   * Writes the validation error carried by the exception as the API error body; the flow stays
   * IN_PROGRESS so the client can retry.
   */
  private AuthnAdapterResponse handleAuthnErrorException(HttpServletRequest req, HttpServletResponse resp, AuthnErrorException e) throws IOException {
    authnApiSupport.writeErrorResponse(req, resp, e.getValidationError());
    AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
    authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
    return authnAdapterResponse;
  }

  /**
   * API callers get an OTP-resend-limit error by exception, which lookupAuthN catches and writes;
   * form users see the OTP entry page again with the otp.resend.limit message, keeping the flow
   * IN_PROGRESS.
   */
  private AuthnAdapterResponse handleOtpResendLimitException(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> inParameters, MaskedDevice maskedSelectedDevice) throws AuthnErrorException, TemplateRendererUtilException {
    if (authnApiSupport.isApiRequest(req)) {
      AuthnError authnError = CommonErrorSpec.INVALID_REQUEST.makeInstance();
      AuthnErrorDetail authnErrorDetail = CommonErrorDetailSpec.OTP_RESEND_LIMIT
          .makeInstance();
      String userMessage = LanguagePackMessagesSupport.getOtpAdapterMessage(req,
          "authn.api.otp.resend.limit");
      authnErrorDetail.setUserMessage(userMessage);
      authnError.setDetails(Collections.singletonList(authnErrorDetail));
      throw new AuthnErrorException(authnError);
    } else {
      otpAdapterTemplateSupport.renderOtpRequiredTemplate(req, resp, inParameters,
          maskedSelectedDevice,
          "otp.resend.limit");
    }

    AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
    authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
    return authnAdapterResponse;
  }

  /**
   * Fills the adapter's output contract; for example, after verifying an SMS device this gives
   * status success, the mapped OTP method, the device target and the username.
   */
  private Map<String, Object> fulfillAttributeMap(String username, String otpMethod, String otpTarget) {
    Map<String, Object> attributeMap = new HashMap<>();
    attributeMap.put(Constants.AttributeContract.STATUS.value, "success");
    attributeMap.put(Constants.AttributeContract.OTP_METHOD.value, otpMethod);
    attributeMap.put(Constants.AttributeContract.OTP_TARGET.value, otpTarget);
    attributeMap.put(Constants.AttributeContract.USERNAME.value, username);
    return attributeMap;
  }

  /**
   * A null response counts as complete, which covers handler exceptions; any non-IN_PROGRESS
   * status, SUCCESS or FAILURE, also ends the flow.
   */
  private boolean isFlowComplete(AuthnAdapterResponse authnAdapterResponse) {
    return authnAdapterResponse == null
        || !AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS.equals(
        authnAdapterResponse.getAuthnStatus());
  }

  /**
   * Logger bound to this adapter's class name and to the configuration built for the product code.
   */
  private static class OTPAdapterLogger extends AdptLogger {
    private static final String PRODUCT_CODE = "OTPADPT";

    static {
      // Runs once when the class loads, so the logger configuration exists before the constructor
      // asks for it.
      new LoggerConfiguration.LoggerConfigurationBuilder(PRODUCT_CODE).build();
    }

    private OTPAdapterLogger() {
      super(OTPIdpAdapter.class.getName(), LoggerConfiguration.getInstance());
    }
  }

  /**
   * One publisher table row as resolved in configure: the plugin to call, the data store contact
   * attribute, the message key, and the template derived from that key.
   */
  private static class NotificationPublisherRowData {

    NotificationPublisherPlugin notificationPublisherPlugin;
    String datastoreAttributeName;
    String messageKey;
    String configurationTemplate;

    public String getMessageKey() {
      return messageKey;
    }

    public void setMessageKey(String messageKey) {
      this.messageKey = messageKey;
    }

    public NotificationPublisherPlugin getNotificationPublisherPlugin() {
      return notificationPublisherPlugin;
    }

    public void setNotificationPublisherPlugin(NotificationPublisherPlugin notificationPublisherPlugin) {
      this.notificationPublisherPlugin = notificationPublisherPlugin;
    }

    public String getDatastoreAttributeName() {
      return datastoreAttributeName;
    }

    public void setDatastoreAttributeName(String datastoreAttributeName) {
      this.datastoreAttributeName = datastoreAttributeName;
    }

    public String getConfigurationTemplate() {
      return configurationTemplate;
    }

    public void setConfigurationTemplate(String configurationTemplate) {
      this.configurationTemplate = configurationTemplate;
    }
  }

}
