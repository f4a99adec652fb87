/*
 * Outcome of starting an EMV trade: selection finished, a manual choice among the candidate AIDs
 * is needed, or the card fell back. The AID list is kept as assigned.
 */
package com.landicorp.mpos.reader.model;

import java.util.List;

public class MPosSelectApplicationResult {
	public static enum SelectApplication {
		SELECT_COMPLETE, SELECT_MANUAL, IC_CARD_FALLBACK
	}

	private SelectApplication mResult;
	private List<MPosCandidateAID> mAids;

	public SelectApplication getResult() {
		return mResult;
	}

	public void setResult(SelectApplication result) {
		mResult = result;
	}

	public List<MPosCandidateAID> getAids() {
		return mAids;
	}

	public void setAids(List<MPosCandidateAID> aids) {
		mAids = aids;
	}
}
