/*
 * Outcome of completing an EMV trade: the AC decision, or IC_TRADE_FAILED, plus the response DOL
 * bytes; both stay null until set.
 */
package com.landicorp.mpos.reader.model;

public class MPosEMVCompleteResult {
	public static enum AC {
		AC_APPROVE, AC_DENIAL, IC_TRADE_FAILED
	}

	private AC mAc;
	private byte[] mResponDOL;

	public AC getAc() {
		return mAc;
	}

	public void setAc(AC ac) {
		mAc = ac;
	}

	public byte[] getResponDOL() {
		return mResponDOL;
	}

	public void setResponDOL(byte[] responDOL) {
		mResponDOL = responDOL;
	}
}
