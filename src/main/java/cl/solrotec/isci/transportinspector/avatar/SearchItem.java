/*
 * Represents one search result as a line. The result carries a label shown as its title, a color,
 * a group/item subtitle and a level. The level picks its icon through BusIcons at each getIcon
 * call. The item can be written to and rebuilt from a Parcel. When the result is selected, it
 * hands itself to the listener as a line.
 */
package cl.solrotec.isci.transportinspector.avatar;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.content.ContextCompat;

import cl.solrotec.isci.transportinspector.TranSappApplication;
import cl.solrotec.isci.transportinspector.search.SearchResult;
import cl.solrotec.isci.transportinspector.search.SearchSelectionListener;

public class SearchItem implements SearchResult, Parcelable
{
	private final String label;
	private String color;
	/**
	 * Returns the same value as getTitle.
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Defaults to "I" for items built by the public constructor. It is public and mutable, and it
	 * is carried across parcelling.
	 */
	public String code = "I";

	private final String group;
	private final String item;
	/**
	 * The public constructor always sets this to "right". Only the Parcel constructor can give it
	 * another value.
	 */
	private String side;
	/**
	 * Both constructors overwrite the 0 default, the public one from its argument and the Parcel
	 * one from the stream.
	 */
	private int level = 0;

	public SearchItem(String label, String color, String group, String item, int level){
		this.label = label;
		this.color = color;
		this.group = group;
		this.item = item;
		this.side = "right";
		this.level = level;
	}


	@Override
	public Drawable getIcon(){
		// The drawable is fetched through the application context on every call and is not cached.
		// A different level gives a different icon.
		return ContextCompat.getDrawable(TranSappApplication.getAppContext(), BusIcons.BusIconLookup.getBusActiveIcon(getLevel()));
	}

	/**
	 * Joins group and item with a slash, for example "A/B".
	 */
	@Override
	public String getSubtitle() {
		return String.format("%s/%s", this.group, this.item);
	}

	public String getColor(){
		return this.color;
	}

	public int getLevel(){
		return this.level;
	}


	@Override
	public String getTitle() {
		return this.label;
	}

	@Override
	public int describeContents() {
		// 0 declares that the parcel holds no file descriptors.
		return 0;
	}

	/**
	 * Field order here must match the read order in SearchItem(Parcel). level is written last, so
	 * an item rebuilt from a parcel keeps its level and its icon.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.label);
		dest.writeString(this.color);
		dest.writeString(this.group);
		dest.writeString(this.item);
		dest.writeString(this.side);
		dest.writeString(this.code);
		dest.writeInt(this.level);
	}

	/**
	 * Android uses this static field to rebuild items from a Parcel and to size arrays of them.
	 */
	public static final Creator<SearchItem> CREATOR = new Creator<SearchItem>() {
		@Override
		public SearchItem createFromParcel(Parcel source) {
			return new SearchItem(source);
		}

		@Override
		public SearchItem[] newArray(int size) {
			return new SearchItem[size];
		}
	};

	@Override
	public void onSelected(SearchSelectionListener listener) {
		// Always reports the item through onLineSelected, whatever its group or code.
		listener.onLineSelected(this);
	}

	/**
	 * Reads the seven fields in exactly the order writeToParcel wrote them. A mismatch would swap
	 * the strings between fields or misread the level int.
	 */
	protected SearchItem(Parcel in)
	{
		this.label = in.readString();
		this.color = in.readString();
		this.group = in.readString();
		this.item = in.readString();
		this.side = in.readString();
		this.code = in.readString();
		this.level = in.readInt();
	}
}
