/*
 * Holds one ticket's images, selection, play and close dates, payment state and notification data,
 * and moves it between Android components as a Parcel. writeToParcel and the private Parcel
 * constructor must write and read the same fields in the same order, with a length sent ahead of
 * the selection and item arrays. Paid state combines the paid flag with how many values are
 * selected compared with the image count, and isSelectable builds on that to refuse values already
 * picked.
 */
package app.ticket;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class Ticket implements Parcelable
{
	private String setId;
	private String sealId;
	/**
	 * Untyped list whose entries are read as strings; its size is the number of selections
	 * isAllSelected needs.
	 */
	private ArrayList images;
	private Date played;
	private Date closed;
	/**
	 * Values already chosen; a Parcel round trip turns an empty array into null, and the other
	 * methods treat null as no selection.
	 */
	private int selected[];
	private String game;
	private String serialNo;
	private List items;
	/**
	 * 1 marks the ticket as paid; any other value leaves isPaid to depend on the selection count
	 * alone.
	 */
	private int paid;
	private int ticket;
	private String notificationUrl;
	private String notificationBannerUrl;
	private String error;
	private String errorMsg;
	private int type;
	private int quantity;
	
	/*
	 * Constructor
	 */
	public Ticket(String sealID) {this.sealId = sealID;}

	
	/*
	 * Parcelable functions
	 */
	private Ticket(Parcel in)
	{
		int len;
		
		setId = in.readString();
		sealId = in.readString();
		images = new ArrayList();
		in.readStringList(images);
		type = in.readInt();
		// Dates are written as Serializable objects, so they are cast back here in the same order
		// they were written.
		played = (Date) in.readSerializable();
		closed = (Date) in.readSerializable();
		len = in.readInt();
		// A zero length means no array follows, so selected stays null rather than an empty array.
		if (len != 0)
		{
			selected = new int[len];
			in.readIntArray(selected);
		}
		game = in.readString();
		serialNo = in.readString(); 
		
		// The count written ahead sizes the array that readStringArray fills; Arrays.asList then
		// gives a fixed-size list, so add or remove on items after unparcelling throws
		// UnsupportedOperationException.
		len = in.readInt();
		String[] deserializedItems = new String[len];
		in.readStringArray(deserializedItems);
		items = Arrays.asList(deserializedItems);
		
		paid = in.readInt();
		ticket = in.readInt();
		quantity = in.readInt();
		notificationUrl = in.readString();
		notificationBannerUrl = in.readString();
		
		error = in.readString();
		errorMsg = in.readString();
	}

	@Override
	public int describeContents() {return 0;}

	/**
	 * Android reads this static field to rebuild Tickets from a Parcel; it hands each Parcel to
	 * the private constructor.
	 */
	public static final Creator<Ticket> CREATOR = new Creator<Ticket>(){

		@Override
		public Ticket createFromParcel(Parcel source)
		{
			return new Ticket(source);
		}

		@Override
		public Ticket[] newArray(int size) {return new Ticket[size];}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		int len;
		
		dest.writeString(setId);
		dest.writeString(sealId);
		dest.writeStringList(images);
		dest.writeInt(type);
		dest.writeSerializable(played);
		dest.writeSerializable(closed);
		// A null selection is sent as length 0, the same as an empty one.
		len = 0;
		if (selected != null)
			len = selected.length;
		dest.writeInt(len);
		// the reader skips the array when the length is 0
		if (len > 0)
			dest.writeIntArray(selected);
		dest.writeString(game);
		dest.writeString(serialNo);
		// The count goes before the array because the reader allocates its array from this number
		// before reading the strings.
		int count = items.size();
		dest.writeInt(count);
		dest.writeStringArray((String []) items.toArray(new String[0])); 
		dest.writeInt(paid);
		dest.writeInt(ticket);
		dest.writeInt(quantity);
		dest.writeString(notificationUrl);
		dest.writeString(notificationBannerUrl);
		
		dest.writeString(error);
		dest.writeString(errorMsg);
	}

	
	/*
	 * Getter
	 */
	public Date getClosed() {return closed;}
	public String getError() {return error;}
	public String getErrorMsg() {return errorMsg;}
	public List getItems() {return items;}
	/**
	 * Returns null when no images are set or the index is at or past the end.
	 */
	public String getImage(int index) {return (images != null && index < images.size() ? (String)images.get(index) : null);}
	public int getImageCount() {return (images != null ? images.size() : 0);}
	public ArrayList getImages() {return images;}
	public String getNotificationBannerUrl() {return notificationBannerUrl;}
	public String getNotificationUrl() {return notificationUrl;}
	public Date getPlayed() {return played;}
	public int getType() {return type;};
	public int getQuantity() {return quantity;}
	public String getSealId() {return sealId;}
	public int[] getSelected() {return selected;}
	public int getTicket() {return ticket;}
	/**
	 * True once at least as many values are selected as there are images, e.g. 3 selections
	 * against 3 images.
	 */
	public boolean isAllSelected() {return (selected != null && selected.length >= images.size());}
	public boolean hasError() {return (error != null);}
	/**
	 * Refuses every value once paid; otherwise refuses only values already in selected. Example
	 * with 3 images and paid 0: selected {2, 5} gives false for 5 and true for 4; selected {1, 2,
	 * 3} gives false for every value because isAllSelected makes isPaid true.
	 */
	public boolean isSelectable(int selectValue)
	{
		boolean result;
		
		if (isPaid())
			result = false;
		else
			{
				result = true;
				int tmp[] = getSelected();
				if (tmp != null)
					for (int value : tmp)
						if (selectValue == value)
							result = false;
			}
		return (result);
	}
	public boolean isPaid() {return (1 == paid || isAllSelected());}
	
	@Override
	public String toString()
	{
		// Builds a one-line debug string that writes none for each null text, list or date; a null
		// selection prints nothing after its label, and type and quantity are not included.
		StringBuffer sb = new StringBuffer("setID:");
		if (setId != null)
			sb.append(setId);
		else
			sb.append("none");
		sb.append(" sealID:");
		if (sealId != null)
			sb.append(sealId);
		else
			sb.append("none");
		sb.append(" images:");
		if (images != null)
			for (Iterator it = images.iterator(); it.hasNext(); )
				sb.append("[" + (String) it.next() + "]");
		else
			sb.append("none");
		sb.append(" played:");
		if (played != null)
			sb.append(played.toString());
		else
			sb.append("none");
		sb.append(" closed:");
		if (closed != null)
			sb.append(closed.toString());
		else
			sb.append("none");
		sb.append(" selected:");
		if (selected != null)
		{
			int len = selected.length;
			for (int i = 0; i < len; ++i)
				sb.append("[" + Integer.toString(selected[i]) + "]");
		}
		sb.append(" game:");
		if (game != null)
			sb.append(game);
		else
			sb.append("none");
		sb.append(" serialNo:");
		if (serialNo != null)
			sb.append(serialNo);
		else
			sb.append("none");
		sb.append(" paid:");
		sb.append(Integer.toString(paid));
		sb.append(" ticket:");
		sb.append(Integer.toString(ticket));
		sb.append(" notificationUrl:");
		if (notificationUrl != null)
			sb.append(notificationUrl);
		else
			sb.append("none");
		sb.append(" notificationBannerUrl:");
		if (notificationBannerUrl != null)
			sb.append(notificationBannerUrl);
		else
			sb.append("none");
		sb.append(" error:");
		if (error != null)
			sb.append(error);
		else
			sb.append("none");
		sb.append(" errorMsg:");
		if (errorMsg != null)
			sb.append(errorMsg);
		else
			sb.append("none");
		return sb.toString();
	}

	/*
	 * Setter
	 */
	public void setClosed(Date closed) {this.closed = closed;}
	public void setError(String error) {this.error = error;}
	public void setErrorMsg(String errorMsg) {this.errorMsg = errorMsg;}
	public void setGame(String game) {this.game = game;}
	public void setItems(List items) {this.items = items;}
	public void setImages(ArrayList images) {this.images = images;}
	public void setNotificationBannerUrl(String notificationBannerUrl) {this.notificationBannerUrl = notificationBannerUrl;}
	public void setNotificationUrl(String notificationUrl) {this.notificationUrl = notificationUrl;}
	public void setPlayed(Date played) {this.played = played;}
	public void setPaid(int paid) {this.paid = paid;}
	public void setType(int type) {this.type = type;};
	public void setQuantity(int quantity) {this.quantity = quantity;}
	public void setSelected(int[] selected) {this.selected = selected;}
	public void setSerialNo(String serialNo) {this.serialNo = serialNo;}
	public void setSetId(String setId) {this.setId = setId;}
	public void setTicket(int ticket) {this.ticket = ticket;}

	/*
	 * check an image is a video
	 */
	public int isVideoAt(int index) {
		// Returns 1 only when the entry ends in lowercase .mp4, so .MP4 gives 0, as does an index
		// with no entry.
		String tmp = getImage(index);
		return (tmp != null && tmp.endsWith(".mp4") ? 1 : 0);
	}
}
