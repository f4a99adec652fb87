/*
 * Serial numbers and software versions are strings, while the EMV parameter and public key
 * versions stay raw bytes.
 */
package com.landicorp.mpos.reader.model;

public class MPosDeviceInfo {
	public String deviceSN;
	public String pinpadSN;
	public String userSoftVer;
	public String ctrlSoftVer;
	public String bootSoftVer;
	public String filesysSoftVer;
	public String hardwareVer;
	public String hardwareSN;
	public byte[] emvParamVersion;
	public byte[] publicKeyVersion;
}
