/*
 * Outcome of continuing an EMV trade: approved, denied or needing an online request, plus DOL
 * bytes. Both fields stay null until their setters run.
 */
package com.landicorp.mpos.reader.model;

public class MPosEMVContinueTradeResult {
	public static enum EMVContinueTradeOption {
		APPROVE, DENIAL, ONLINE_REQUEST
	}

	private EMVContinueTradeOption mOption;
	private byte[] mDol;

	public EMVContinueTradeOption getOption() {
		return mOption;
	}

	public void setOption(EMVContinueTradeOption option) {
		mOption = option;
	}

	public byte[] getDol() {
		return mDol;
	}

	public void setDol(byte[] dol) {
		mDol = dol;
	}
}
