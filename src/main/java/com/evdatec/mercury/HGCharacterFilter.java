/*
 * Input filter keeping an insertion only if every character is in the valid list; a null or empty
 * list allows all.
 */
package com.evdatec.mercury;

import android.text.InputFilter;
import android.text.Spanned;

public class HGCharacterFilter implements InputFilter 
{
	String	m_validCharacterList = null;
	
	public HGCharacterFilter() {
		super();
	}
	
	public void setValidCharacterList( String validCharacterList ) {
		m_validCharacterList = validCharacterList;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,	Spanned dest, int dstart, int dend) {
		
		if ( m_validCharacterList == null || m_validCharacterList.length() == 0 ) {
			return null;
		}
		
		for (int i=start; i<end; i++) {
			// One invalid character drops the whole span: "a1" with list "abc" inserts nothing.
			if ( m_validCharacterList.contains( source.subSequence( i, i + 1 ) ) == false ) {
				return "";
			}
		}
		return null;
	}

}
