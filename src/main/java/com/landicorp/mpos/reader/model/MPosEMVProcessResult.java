/*
 * Outcome of the EMV process step: which cardholder verification the card asks for, or
 * IC_FALL_BACK, plus the PAN as a string. Both stay null until their setters run.
 */
package com.landicorp.mpos.reader.model;

public class MPosEMVProcessResult {
	public static enum CardHolderAuthentication {
		ONLINE_PIN_AUTH, OFFLINE_PIN_AUTH, CREDENTIAL_AUTH, IC_FALL_BACK
	}

	private CardHolderAuthentication mAuthentication;
	private String mPan;

	public CardHolderAuthentication getAuthentication() {
		return mAuthentication;
	}

	public void setAuthentication(CardHolderAuthentication authentication) {
		mAuthentication = authentication;
	}

	public String getPan() {
		return mPan;
	}

	public void setPan(String pan) {
		mPan = pan;
	}
}
