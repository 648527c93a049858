/*
 * Lets an arbitrary object cross a Parcel by writing only an int id that indexes a process-wide
 * static table. Each reference is also filed under the Context that created it, and clearContext
 * drops that context's values. Reading a parcel back fails if its value is no longer in the table.
 */
package android.ext.os;

import android.content.Context;
import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;

public class ParcelableReference implements Parcelable 
{
	// Class members
	
	private static final HashMap<Context, ArrayList<ParcelableReference>> REFS = new HashMap<Context, ArrayList<ParcelableReference>>();
	private static int IDS = 0;
	private static SparseArray VALUES = new SparseArray();
	
	// Members
	
	private int id;
	
	// Constructor

	public ParcelableReference(Context context, Object value)
	{
		// Ids grow by one for each new reference within the process.
		id = IDS++;
		VALUES.put(id, value);
		
		ArrayList<ParcelableReference> refs = REFS.get(context);
		if (refs == null)
		{
			refs = new ArrayList<ParcelableReference>();
			REFS.put(context, refs);
		}
		
		refs.add(this);
	}

	private ParcelableReference(int id)
	{
		// Fails when clearContext already dropped the value. Any negative index means the key is
		// missing, not only -1.
		if (VALUES.indexOfKey(id) < 0) throw new BadParcelableException("Unreferenced ID #" + id);
		this.id = id;
	}
	
	// Operations
	
	public Object get() { return VALUES.get(id); }
	
	public static void clearContext(Context context)
	{
		ArrayList<ParcelableReference> refs = REFS.remove(context);
		// Only the values are dropped; surviving reference objects keep their id, and get() on
		// them then returns null, as SparseArray does for a missing key.
		if (refs != null) for (ParcelableReference ref : refs) VALUES.remove(ref.id);
	}
	
    // Parcelable
    
	public int describeContents()
	{
		return 0;
	}

	public void writeToParcel(Parcel out, int flags)
	{
		out.writeInt(id);
	}

	public static final Parcelable.Creator<ParcelableReference> CREATOR = new Parcelable.Creator<ParcelableReference>()
	{
		public ParcelableReference createFromParcel(Parcel in)
		{
			final int id = in.readInt();
			// The restored reference shares the id but is not added to REFS, so its value
			// disappears when the creating context is cleared.
			return new ParcelableReference(id);
		}

		public ParcelableReference[] newArray(int size)
		{
			return new ParcelableReference[size];
		}
	};
}
