/*
 * Stand-in for the MoPub ad SDK's consent states (an ad service, not rebuilt here).
 */
package com.mopub.common.privacy;

public enum ConsentStatus { UNKNOWN, EXPLICIT_NO }
