/*
 * Plain holder; the public tlvs list is stored as assigned, not copied here.
 */
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.util.BERTLV;

import java.util.List;

/** An EMV application's parameters (AID 9F06 and the rest), as TLVs. */
public class MPosAID {
	public List<BERTLV> tlvs;
}
