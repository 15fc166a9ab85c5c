/*
 * Parcelable record of a login result: account id, session cookie value, auth status, ticket and
 * server message. writeToParcel and the parcel constructor use the same fixed field order, so they
 * must change together.
 */
package httpsession;

import android.os.Parcel;
import android.os.Parcelable;

public class SessionInfo implements Parcelable {
	private String accountId;
	private String sid;
	private String message;
	/**
	 * Stays -1 until a login attempt sets it; SessionManager treats only 0 as a valid session and
	 * uses -2, -3 and -4 for failures.
	 */
	private int auth = -1;
	private int ticket;

	public static final Parcelable.Creator<SessionInfo> CREATOR = new Parcelable.Creator<SessionInfo>() {

		public SessionInfo createFromParcel(Parcel source) {
			return new SessionInfo(source);
		}

		public SessionInfo[] newArray(int size) {
			return new SessionInfo[size];
		}
	};

	/**
	 * Reads in the order writeToParcel writes: accountId, sid, auth, ticket, message.
	 */
	private SessionInfo(Parcel dest) {

		accountId = dest.readString();
		sid = dest.readString();
		auth = dest.readInt();
		ticket = dest.readInt();
		message = dest.readString();
	}

	public SessionInfo() {

	}

	public String getAccountId() {

		return accountId;
	}

	public int getAuth() {

		return auth;
	}

	public String getMessage() {

		return message;
	}

	public int getTicket() {

		return ticket;
	}

	public int describeContents() {
		return 0;
	}

	public void setAccountId(String id) {

		accountId = id;
	}

	public void setAuth(int value) {

		auth = value;
	}

	public void setMessage(String value) {

		message = value;
	}

	public void setSid(String value) {

		sid = value;
	}

	public void setTicket(int value) {

		ticket = value;
	}

	public String toString() {

		// Null strings print as none: a new object gives " accountId:none sid:none auth:-1
		// ticket:0 message:none".
		StringBuffer result = new StringBuffer();

		result.append(" accountId:");
		if (null != accountId) result.append(accountId); else result.append("none");

		result.append(" sid:");
		if (null != sid) result.append(sid); else result.append("none");

		result.append(" auth:");
		result.append(Integer.toString(auth));

		result.append(" ticket:");
		result.append(Integer.toString(ticket));

		result.append(" message:");
		if (null != message) result.append(message); else result.append("none");

		return result.toString();
	}

	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(accountId);
		dest.writeString(sid);
		dest.writeInt(auth);
		dest.writeInt(ticket);
		dest.writeString(message);
	}
}
