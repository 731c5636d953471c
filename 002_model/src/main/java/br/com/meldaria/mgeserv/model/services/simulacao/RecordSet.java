/*
 * In-memory table of rows, each a map from column name to RecordColumn, read and written through
 * one shared cursor, currentIndex. Callers position it with append, goToStart and next, or
 * goToRow, and then get, set and the typed readers act on that row. Columns keep an original
 * string and a dirty flag.
 */
package br.com.meldaria.mgeserv.model.services.simulacao;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordSet
{
	/**
	 * A value of -1 means before the first row, get and set reject it, and next moves it to 0.
	 */
	public int currentIndex = -1;
	
	public List<Map<String, RecordColumn>> rows = new ArrayList<Map<String, RecordColumn>>();

	public void append()
	{
		// The cursor is set to rows.size() before the add, so with two rows it lands on index 2,
		// which becomes the new row.
		goToRow( rows.size() );
		rows.add( new HashMap<String, RecordSet.RecordColumn>() );
	}

	public void goToStart()
	{
		goToRow( -1 );
	}
	
	public void goToRow( int index )
	{
		currentIndex = index;
	}

	public Object get( String name )
	{
		valPosition();

		Map<String, RecordColumn> column = rows.get(currentIndex);

		if (column.containsKey(name))
		{
			return column.get(name).value;
		}

		return null;
	}

	public BigDecimal asBigDecimal( String name )
	{
		Object value = get( name );
		
		// Non-BigDecimal values are parsed from their string form, so Integer 5 gives 5, while
		// text that fails to parse, such as "abc", yields null instead of an exception.
		if (!(value instanceof BigDecimal) && (value != null) )
		{
			BigDecimal bValue = null;
			
			try
			{
				bValue = new BigDecimal( String.valueOf( value ) );
			}			
			catch (Exception e)
			{
			}
			
			return bValue;
		}
		
		return (BigDecimal)value;		
	}
	
	public int asInt( String name )
	{
		BigDecimal b = asBigDecimal( name );
		// Missing, null or unparseable values read as 0, and intValue truncates, so 2.9 gives 2.
		return (b == null) ? 0 : b.intValue();
	}

	public double asDouble( String name )
	{
		BigDecimal b = asBigDecimal( name );
		return (b == null) ? 0 : b.doubleValue();
	}
	
	private void valPosition()
	{
		if (currentIndex < 0)
		{
			java.lang.IllegalStateException e = new java.lang.IllegalStateException( "RecordSet: posição inválida" );
			throw (java.lang.IllegalStateException) SKError.registry(TSLevel.ERROR, "SVC_E00412", e);
		}
	}

	/**
	 * The cursor steps back one, so the next call to next() moves onto the row that followed the
	 * removed one.
	 */
	public void removeRow()
	{
		rows.remove( currentIndex ); 
		currentIndex--;
	}

	public void set( String name, Object val )
	{
		RecordColumn c = set( name, val, null );
		c.isDirty = true;
	}

	public RecordColumn set( String name, Object val, String origValue )
	{
		valPosition();

		Map<String, RecordColumn> column = rows.get(currentIndex);

		RecordColumn c = null;
		
		if (column.containsKey(name))
		{
			c = column.get(name);
			c.setValue( val );
		}
		else
		{
			c = new RecordColumn( val, origValue );
			column.put(name, c);
		}

		return c;
	}

	/**
	 * It looks at origValue rather than value and skips the cursor check, so at -1 rows.get throws
	 * IndexOutOfBoundsException.
	 */
	public boolean isNull(String fieldName)
	{
		Map<String, RecordColumn> column = rows.get(currentIndex);
		RecordColumn c = column.get(fieldName);
		
		if (c != null)
		{
			return StringUtils.getEmptyAsNull(c.origValue) == null;
		}
		
		return true;
	}

	public boolean next()
	{
		if (currentIndex < rows.size() - 1)
		{
			currentIndex++;
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public static class RecordColumn
	{
		public Object value;
		public String origValue;
		public boolean isDirty;

		public RecordColumn(Object value, String origValue)
		{
			this.value = value;
			this.origValue = origValue;
		}

		public void setValue( Object value )
		{
			this.value = value;
			isDirty = true;
		}
	}
}
