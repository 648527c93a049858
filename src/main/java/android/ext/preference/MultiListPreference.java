/*
 * A ListPreference that stores several choices as one comma-joined string of entry values. Opening
 * the dialog rebuilds checkbox states from the stored string into m_indexes, and checkbox clicks
 * update that array. On OK the checked values are joined in entry order and saved if the change
 * listener accepts them.
 */
package android.ext.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class MultiListPreference extends ListPreference
{
	// Members
	
    private boolean[] m_indexes;
    
    // Constructors
    
    public MultiListPreference(Context context) 
    {
    	super(context);
    }
    
    public MultiListPreference(Context context, AttributeSet attrs) 
    {
    	super(context, attrs);
    }
	
    // Operations
    
    private void prepareIndexes(CharSequence[] entryValues, String[] values)
    {
        // A fresh array is built on each dialog opening, so checkbox edits from a cancelled dialog
        // never carry over.
        m_indexes = new boolean[entryValues.length];
        if (values != null && values.length != 0)
        	for (int i = 0; i < entryValues.length; i++)
        	{
	    		CharSequence entryValue = entryValues[i];
	        	// Matching uses exact string equality. Example: entryValues {a,b,c} and stored
	        	// "c,a" give {true,false,true}, which is saved back as "a,c". A stored value not
	        	// among entryValues is dropped at the next save.
	        	for (String value : values)
	        		if (entryValue.equals(value)) m_indexes[i] = true;
        	}
    }
    
    // Overrides
    
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();
 
        // Both arrays must exist and have equal lengths, since positions in m_indexes index both.
        if (entries == null || entryValues == null || entries.length != entryValues.length )
        	throw new IllegalStateException("MultiListPreference requires an entries array and an entryValues array which are both the same length.");
        
        builder.setTitle(getTitle());
        prepareIndexes(entryValues, getValues());
    
        builder.setMultiChoiceItems(entries, m_indexes, new DialogInterface.OnMultiChoiceClickListener()
        	{
        		public void onClick(DialogInterface dialog, int which, boolean isChecked)
        		{
        			m_indexes[which] = isChecked;
        		}
        	});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) 
	{
		if (positiveResult)
		{
            CharSequence[] entryValues = getEntryValues();
            
            String value = concat(entryValues, m_indexes);
            
            // With nothing checked the saved value is the empty string, which getValues reports as
            // null.
            if (callChangeListener(value)) this.setValue(value);
		}
	}
	
	// Setters & getters
	
	public void setDefaultValues(String[] values)
	{
		SharedPreferences prefs = getSharedPreferences();
		// Writes only when no value is stored under this key yet, so choices the user already
		// saved are kept.
		if (!prefs.contains(getKey())) setValues(values);
	}

	public void setValues(String[] values)
	{
		// A null index array selects every element, so all given values are joined. A value that
		// itself contains a comma comes back from getValues as several items.
		setValue(concat(values, null));
	}
	
	public String[] getValues()
	{
		String value = getValue();
        return value != null && value.length() != 0 ? split(value) : null;
	}
	
	// Tools
	
    private static String concat(CharSequence[] entryValues, boolean[] indexes)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < entryValues.length; i++)
            if (indexes == null || indexes[i])
	            {
        		if (buf.length() > 0) buf.append(',');
        		buf.append(entryValues[i]);
	            }
        return buf.toString();
    }

    private static String[] split(String value)
    {
    	// String.split drops trailing empty strings, so "a,b," yields {a,b}.
    	return value.split(",");
    }
}
