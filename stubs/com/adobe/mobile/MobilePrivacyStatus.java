/*
 * Stand-in for the Adobe Mobile analytics SDK's com.adobe.mobile.MobilePrivacyStatus, which is
 * not served: opted in (hits are sent), opted out (hits are dropped) or unknown (hits wait for
 * the choice).
 */
package com.adobe.mobile;

public enum MobilePrivacyStatus {
    MOBILE_PRIVACY_STATUS_OPT_IN,
    MOBILE_PRIVACY_STATUS_OPT_OUT,
    MOBILE_PRIVACY_STATUS_UNKNOWN
}
