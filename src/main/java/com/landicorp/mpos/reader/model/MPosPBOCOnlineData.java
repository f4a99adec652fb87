/*
 * Holds the tlvs list as assigned; each entry's getBytes gives its encoded form.
 */
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.util.BERTLV;

import java.util.List;

/** The host's answer to an online request, as TLVs. */
public class MPosPBOCOnlineData {
	public List<BERTLV> tlvs;
}
