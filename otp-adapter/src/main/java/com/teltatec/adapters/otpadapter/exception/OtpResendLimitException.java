package com.teltatec.adapters.otpadapter.exception;

/**
 * Exception indicating that another OTP could not be generated and sent because of the resend limit.
 */
public class OtpResendLimitException extends Exception {

}
