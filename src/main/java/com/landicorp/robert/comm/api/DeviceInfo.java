/*
 * Carries one found device's channel, name and identifier from searchDevices to its listener, and
 * can travel through a Parcel. writeToParcel and CREATOR.createFromParcel must use the same field
 * order: the channel as a Serializable, then the name, then the identifier. Changing the order on
 * one side only would mix the fields up.
 */
package com.landicorp.robert.comm.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;

public class DeviceInfo implements Parcelable{
	private DeviceCommunicationChannel mDevChannel;
	private String mName;
	private String mIdentifier;

	/**
	 * All fields start null, and an audio-jack entry from searchDevices keeps its name and
	 * identifier null.
	 */
	public DeviceInfo(){
		mDevChannel = null;
		mName = null;
		mIdentifier = null;
	}
	
	public String getName() {
		return mName;
	}

	public void setName(String Name) {
		mName = Name;
	}

	public String getIdentifier() {
		return mIdentifier;
	}

	public void setIdentifier(String Identifier) {
		mIdentifier = Identifier;
	}

	public DeviceCommunicationChannel getDevChannel() {
		return mDevChannel;
	}

	public void setDevChannel(DeviceCommunicationChannel DevChannel) {
		mDevChannel = DevChannel;
	}
	
	public static final Parcelable.Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {  
        @Override  
        public DeviceInfo[] newArray(int size) {  
            return new DeviceInfo[size];  
        }  
          
        @Override  
        public DeviceInfo createFromParcel(Parcel source) {  
        	DeviceInfo devInfo = new DeviceInfo();
        	// Read order mirrors writeToParcel, and a null channel written as a Serializable comes
        	// back null.
        	devInfo.setDevChannel((DeviceCommunicationChannel)source.readSerializable());
        	devInfo.setName(source.readString());
        	devInfo.setIdentifier(source.readString());
            return devInfo;  
        }  
    };
	
	@Override
	public int describeContents() {
		 return 0;
	}  
 
    @Override  
    public void writeToParcel(Parcel dest, int flags) {  
    	dest.writeSerializable(mDevChannel);
    	dest.writeString(mName);
    	dest.writeString(mIdentifier);
    }

}
