package com.galnevik.sellanor;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The parsed answer of the "reg" endpoint. An "unchanged" answer carries only dataHash, with a
 * null token and serversMap.
 */
public class ServAnswer {

    public String token;
    public int dataHash;
    public int upgradeMode;
    /**
     * Keyed by server name.
     */
    public HashMap<String, ServerDescription> serversMap;

    public ServAnswer() {
    }

    /**
     * Parcelable for the saved state list, Serializable for the HashMap handed to the country list.
     */
    public static class ServerDescription implements Parcelable, Serializable {

        private static final long serialVersionUID = 1L;

        public String name;
        public String url;
        public String flagName;
        public int accessLevel;
        /**
         * Position in the server array of the answer.
         */
        public int num;

        public ServerDescription() {
        }

        protected ServerDescription(Parcel in) {
            name = in.readString();
            url = in.readString();
            flagName = in.readString();
            accessLevel = in.readInt();
            num = in.readInt();
        }

        // Same field order as the Parcel constructor reads.
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(url);
            dest.writeString(flagName);
            dest.writeInt(accessLevel);
            dest.writeInt(num);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<ServerDescription> CREATOR = new Creator<ServerDescription>() {
            @Override
            public ServerDescription createFromParcel(Parcel in) {
                return new ServerDescription(in);
            }

            @Override
            public ServerDescription[] newArray(int size) {
                return new ServerDescription[size];
            }
        };

        @Override
        public String toString() {
            return num + ": " + name + " (access " + accessLevel + ") " + url;
        }
    }
}
